/*
 * Home screen widget provider that wires the widget's buttons and forwards their taps to the app's
 * service. onUpdate rebuilds the layout, attaches one pending intent per button, and starts the
 * service with START_ACTION. The play, click, update and speak buttons broadcast back to this same
 * provider, and onReceive passes each of those actions on to the service unchanged.
 */
package com.sp.ispeecher;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.sp.ispeecher.OpenGL.GLActivity;

public class WidgetProvider extends AppWidgetProvider {
	private static final String TAG = "iSpirit";

	/**
	 * These strings serve both as the widget's button broadcasts and as the service intent
	 * actions.
	 */
	public static final String START_ACTION = "com.sp.ispeecher.START_ACTION";
	public final static String PLAY_ACTION = "com.sp.ispeecher.PLAY_ACTION";
	public final static String CLICK_ACTION = "com.sp.ispeecher.CLICK_ACTION";
	public final static String UPDATE_ACTION = "com.sp.ispeecher.UPDATE_ACTION";
	public final static String SPEAK_ACTION = "com.sp.ispeecher.SPEAK_ACTION";

	public IRecallService mRecallService;

	@Override
	// 当小部件被删除时调用,该方法可以调用多次   
	public void onDeleted(Context context, int[] appWidgetIds) {
		 Log.d(TAG, "onDeleted");
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	// 当最后一个该窗口小部件删除时调用该方法  
	public void onDisabled(Context context) {
		 Log.d(TAG, "onDisabled");
		super.onDisabled(context);
	}

	@Override
	// 当该窗口小部件第一次添加到桌面时调用该方法  
	public void onEnabled(Context context) {
		 Log.d(TAG, "onEnabled");
		super.onEnabled(context);
	}

	// 当小部件需要更新时
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		InitWidgetView(context, appWidgetManager);

		
		// 初始化应用程序
		StartService(context, START_ACTION);
		
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	private void InitWidgetView(Context context, AppWidgetManager appWidgetManager) {
		// The layout is pushed to every instance of this provider through its ComponentName, not
		// only to the ids passed to onUpdate.
		ComponentName me = new ComponentName(context, WidgetProvider.class);
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.word_widget);

		// 第一个按钮启动主界面
		Intent startMainActivity = new Intent(context, GLActivity.class);

		PendingIntent pi = PendingIntent.getActivity(context, 0, startMainActivity, 0);
		rv.setOnClickPendingIntent(R.id.icon, pi);



		// 发音按钮
		Intent playintent = new Intent(context, WidgetProvider.class);
		playintent.setAction(PLAY_ACTION);
		// All four broadcasts use request code 0 and differ only in action; since the action takes
		// part in PendingIntent matching, each button keeps its own intent, and
		// FLAG_UPDATE_CURRENT reuses an existing one instead of making another.
		PendingIntent playpi = PendingIntent.getBroadcast(context, 0, playintent, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.play, playpi);

		// 点击查询按钮，进行查词 UI 操作
		Intent clickintent = new Intent(context, WidgetProvider.class);
		clickintent.setAction(CLICK_ACTION);
		PendingIntent clickpi = PendingIntent.getBroadcast(context, 0, clickintent, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.word, clickpi);
		// The word text and its surrounding view fire the same click broadcast.
		rv.setOnClickPendingIntent(R.id.wordview, clickpi);
		

		// 更新按钮
		Intent updateintent = new Intent(context, WidgetProvider.class);
		updateintent.setAction(UPDATE_ACTION);
		PendingIntent updatepi = PendingIntent.getBroadcast(context, 0, updateintent, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.right, updatepi);


		// 语音对话
		Intent SpeakIntent = new Intent(context, WidgetProvider.class);
		SpeakIntent.setAction(SPEAK_ACTION);
		PendingIntent Speakpi = PendingIntent.getBroadcast(context, 0, SpeakIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.voice, Speakpi);


		appWidgetManager.updateAppWidget(me, rv);
	}


	// 服务启动
	private void StartService(Context context, String startId) {

		// The action decides which of the app's services is reached and what it does; a service
		// intent must name its package.
		Intent intent = new Intent();
		intent.setAction(startId);
		intent.setPackage(context.getPackageName());
		context.startService(intent);
	}


	@Override
	public void onReceive(Context context, Intent intent) {

		// Calling super first lets the standard widget broadcasts reach onUpdate, onEnabled and
		// the other callbacks.
		super.onReceive(context, intent);

		// 接收新的 内容，
		String action = intent.getAction();
		// A broadcast without an action has nothing to forward.
		if (action == null)
			return;

		// Only the four button actions reach the service; widget lifecycle broadcasts are handled
		// by super alone.
		if (action.equals(PLAY_ACTION) ||
			action.equals(CLICK_ACTION) ||
			action.equals(UPDATE_ACTION)||
			action.equals(SPEAK_ACTION))
			StartService(context, action);


	}


}
