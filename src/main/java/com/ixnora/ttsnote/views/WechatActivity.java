/*
 * Hosts the main screen: a ViewPager of up to five tab pages with a bottom tab bar and a shared
 * title bar. The pages are note-list pages, an optional Sudoku page and a settings page. initData
 * starts a background thread that sets up TTS, session, permissions and login, then waits for
 * ProcessThread.APP_DATA_LOADED before showing first-login and version prompts on the UI thread.
 * Meanwhile initView inflates the layouts and starts a chain of main-thread runnables that build
 * the fragments one at a time, attach the adapter and restore the saved page. selectPage performs
 * each page switch, keeping mCurrentListFrag and the title bar in step, and TTS callbacks are
 * turned into package-scoped broadcasts.
 */
package com.ixnora.ttsnote.views;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.FrameMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.LayoutInflaterCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.ixnora.ttsnote.ListFragment;
import com.ixnora.ttsnote.ProcessThread;
import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.SettingsFragment;
import com.ixnora.ttsnote.common.CommonAlert;
import com.ixnora.ttsnote.common.CommonTools;
import com.ixnora.ttsnote.common.ConstValue;
import com.ixnora.ttsnote.engine.PrefsHelper;
import com.ixnora.ttsnote.engine.baidutts.LongTextTts;
import com.ixnora.ttsnote.engine.login.LoginManager;
import com.ixnora.ttsnote.engine.login.SessionHandler;
import com.ixnora.ttsnote.engine.recorder.PermissionHelper;
import com.ixnora.ttsnote.engine.tts.TtsCallback;
import com.ixnora.ttsnote.game.SudokuFragment;
import com.ixnora.ttsnote.engine.mp3.ScreenUtil;
import com.ixnora.ttsnote.utils.MD5;
import com.ixnora.ttsnote.views.fragments.FragmentItem;
import com.ixnora.ttsnote.views.fragments.FragmentsManager;
import com.ixnora.xpopup.interfaces.OnSelectListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import skin.support.content.res.SkinCompatResources;
import skin.support.widget.SkinCompatSupportable;

public class WechatActivity extends BaseActivity implements SkinCompatSupportable {

	public static final int REQ_SEARCH_RESULT  = 101; // 跳转到搜索结果页面
	public static final int REQ_CLEAR_UNREAD   = 100; // 清空某个会话的未读提醒

	/**
	 * Back-press counter for the double-press exit in onBackPressed; a timer resets it to 0 two
	 * seconds after the first press.
	 */
	private int exit = 0;
	/**
	 * mFragPosition is the selected page index, -1 until the saved position is restored; mFragMax
	 * is the index of the last page added, the settings page, which TTS callbacks exclude.
	 */
	private int mFragPosition = -1, mFragMax = -1;

	@InjectView(R.id.ll_bottom)                                     LinearLayout          mLlBottom;
	@InjectView(R.id.vp_content)                                    ViewPager             mVpContent;
	@InjectView(R.id.llFirst)                                       ConstraintLayout      mllFirst;
	@InjectView(R.id.llSecond)                                      ConstraintLayout      mllSecond;
	@InjectView(R.id.llThird)                                       ConstraintLayout      mllThird;
	@InjectView(R.id.llFourth)                                      ConstraintLayout      mllFourth;
	@InjectView(R.id.llFifth)                                       ConstraintLayout      mllFifth;

	public boolean prefsChanged = false;

	/**
	 * True only between onResume and onPause; onTtsSentence broadcasts the play position only
	 * while this is false.
	 */
	private boolean     mShowing                = false;
	/**
	 * Inflated settings layout; with async inflation it stays null until its callback runs, so
	 * mFragSettingsRunnable polls for it.
	 */
	private View        mSettingsFragmentView   = null;

	private Boolean mRegisted = false;

	/**
	 * The selected page when it is a ListFragment, otherwise null. Title clicks, menu selections,
	 * back presses and activity results go only to this page.
	 */
	private ListFragment mCurrentListFrag = null;
	
	private  final boolean bCheckLayout = false;

	/**
	 * Set only in onCreate; onResume ends the process if it is still false.
	 */
	private boolean mCorrectRunning = false;
	private FragmentsManager mFragmentsMgr;


	/**
	 * Set while click() changes the page, so onPageSelected, which fires during setCurrentItem,
	 * does not run selectPage a second time with updateSettings true.
	 */
	private boolean mVPClicking = false;
	/**
	 * Times every view the inflater creates and logs the cost, while creation is still done by the
	 * AppCompat delegate so views get their usual substitutions.
	 */
	private void layoutMonitor() {
		LayoutInflaterCompat.setFactory2(getLayoutInflater(), new LayoutInflater.Factory2() {
			@Override
			public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
				long start = System.currentTimeMillis();
				View result = getDelegate().createView(parent, name, context, attrs);
				long cost = System.currentTimeMillis() - start;

				CommonTools.PerfLog("create " + name + " cost:" + cost);
				return result;
			}

			@Override
			public View onCreateView(String name, Context context, AttributeSet attrs) {
				// Do nothing
				return null;
			}
		});
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mCorrectRunning = true;
		CommonTools.PerfLog("WechatActivity start");
		if (CommonTools.isApkInDebug(this))
		{
			CommonTools.GetMonkeyMode();
		}
		super.onCreate(savedInstanceState);

		CommonTools.PerfLog("ShowProgressDialog start");
		CommonTools.ShowProgressDialog(this,100,null);
		CommonTools.PerfLog("ShowProgressDialog complete");
		if (CommonTools.isApkInDebug(this))
		{
			CommonTools.GetMonkeyMode();
		}
		mActivity = this;

		Intent intent = getIntent();
		mRegisted = intent.getBooleanExtra("intent_registed",false);

		CommonTools.PerfLog("WechatActivity end");

	}

	/**
	 * Starts analytics only for non-debug builds outside monkey mode; it is called from the
	 * load-data thread and uses mActivity as its context.
	 */
	private void initUmeng() {
		if ( CommonTools.isApkInDebug(mActivity) == false && !CommonTools.GetMonkeyMode())
		{
			UMConfigure.init(mActivity, "YOUR_UMENG_APP_KEY", "xiaomi",
				UMConfigure.DEVICE_TYPE_PHONE, "");

     		/** 设置页面收集模式*/
			MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);

			/** 设置是否打开debug输出 */
			UMConfigure.setLogEnabled(true);

		}
	}

	/**
	 * Logs per-frame timings on a dedicated HandlerThread. The FrameMetrics object is copied
	 * because the passed one is only valid during the callback. Durations are nanoseconds divided
	 * by 1,000,000, so 16,600,000 ns logs as 16 ms.
	 */
	private void MeasurePerformance()
	{
		HandlerThread mFrameMetricsThread = new HandlerThread("FrameMetrics");
		mFrameMetricsThread.start();
		Handler mFrameMetricsHandler = new Handler(mFrameMetricsThread.getLooper());
		Window.OnFrameMetricsAvailableListener listener = new Window.OnFrameMetricsAvailableListener() {
			@Override
			public void onFrameMetricsAvailable(Window window, FrameMetrics frameMetrics, int dropCountSinceLastInvocation) {
				FrameMetrics metrics = new FrameMetrics(frameMetrics);
				CommonTools.PerfLog("ANIMATION_DURATION : " + metrics.getMetric(FrameMetrics.ANIMATION_DURATION)  / 1000000);
				CommonTools.PerfLog("COMMAND_ISSUE_DURATION : " + metrics.getMetric(FrameMetrics.COMMAND_ISSUE_DURATION)  / 1000000);
				CommonTools.PerfLog("DRAW_DURATION : " + metrics.getMetric(FrameMetrics.DRAW_DURATION) / 1000000);
				CommonTools.PerfLog("INPUT_HANDLING_DURATION : " + metrics.getMetric(FrameMetrics.INPUT_HANDLING_DURATION) / 1000000);
				CommonTools.PerfLog("LAYOUT_MEASURE_DURATION : " + metrics.getMetric(FrameMetrics.LAYOUT_MEASURE_DURATION) / 1000000);
				CommonTools.PerfLog("SWAP_BUFFERS_DURATION : " + metrics.getMetric(FrameMetrics.SWAP_BUFFERS_DURATION) / 1000000);
				CommonTools.PerfLog("SYNC_DURATION : " + metrics.getMetric(FrameMetrics.SYNC_DURATION) / 1000000);
				CommonTools.PerfLog("TOTAL_DURATION : " + metrics.getMetric(FrameMetrics.TOTAL_DURATION) / 1000000);
				CommonTools.PerfLog("UNKNOWN_DELAY_DURATION : " + metrics.getMetric(FrameMetrics.UNKNOWN_DELAY_DURATION) / 1000000);
				CommonTools.PerfLog("VSYNC_TIMESTAMP : " + metrics.getMetric(FrameMetrics.VSYNC_TIMESTAMP) / 1000000);

			}
		};
		// Set a FrameMetricsListener inside an Activity or Window
		Window window = getWindow();

		window.addOnFrameMetricsAvailableListener(listener, mFrameMetricsHandler);
	}
	/**
	 * Maps a tab view to a page index 0 to 4; an unmatched id keeps index 0. The title bar is
	 * shown only for list pages. selectPage runs with updateSettings false, and only when the
	 * index differs from mFragPosition, which onPageSelected has not updated because mVPClicking
	 * is set.
	 */
	public void click(View view) {
		int currentTab = 0;
		mVPClicking = true;
		switch (view.getId()) {
			case R.id.llFirst:
				currentTab = 0;
				break;
			case R.id.llSecond:
				currentTab = 1;
				break;
			case R.id.llThird:
				currentTab = 2;
				break;
			case R.id.llFourth:
				currentTab = 3;
				break;
			case R.id.llFifth:
				currentTab = 4;
				break;
		}


		Fragment frag = mFragmentsMgr.GetFragement(currentTab);
		if ( frag instanceof ListFragment)
		{
			mCommonTitle.SetTitleVisible(View.VISIBLE);
		}else{
			mCommonTitle.SetTitleVisible(View.GONE);
		}


		mVpContent.setCurrentItem(currentTab,true);
		if (mFragPosition != currentTab) {
			selectPage(currentTab, false);
		}
		mVPClicking = false;


	}

	/**
	 * mShowing is raised here and cleared in onPause; it gates the position broadcast in
	 * onTtsSentence.
	 */
	public void onResume() {
		super.onResume();
		if ( mCorrectRunning == false)
		{
			CommonTools.Log("Running state is wrong");
			System.exit(0);
		}
		mShowing = true;
	}
	public void onPause()
	{
		super.onPause();
		mShowing = false;
	}
	@Override
	public void init() {
		registerBroadcastReceiver();
	}

	/**
	 * Logs the MD5 hex digest of the package's first signing certificate, or "No Signature" when
	 * the digest is null.
	 */
	private void getSignature() {
		PackageManager packageManager = getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo("com.ixnora.ttsnote", PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String signature = MD5.hexdigest(packageInfo.signatures[0].toByteArray());
		if ( signature != null){
			CommonTools.Log("Signature:" + signature);
		}else{
			CommonTools.Log("No Signature");
		}

	}
	@Override
	public void initView() {
		mActivity = this;
		CommonTools.PerfLog("start");
		if ( CommonTools.isAsyncInflater() ) {
			AsyncLayoutInflater inflater = new AsyncLayoutInflater(mActivity);
			inflater.inflate(R.layout.activity_newmain, null,new AsyncLayoutInflater. OnInflateFinishedListener() {
				@Override
				public void onInflateFinished(View view, int resid, ViewGroup parent) {
					CommonTools.PerfLog("onInflateFinished");
					setContentView(view);
					CommonTools.PerfLog("setContentView");
					ButterKnife.inject(mActivity);
					CommonTools.PerfLog("inject");
					ll_root = (LinearLayout) findViewById(R.id.ll_root);
					ll_root.setBackgroundColor(SkinCompatResources.getColor(mActivity, R.color.colorPrimary));

					mLlBottom.setBackgroundColor(SkinCompatResources.getColor(mActivity, R.color.colorPrimary));
					initFragment();
					CommonTools.PerfLog("initFragment end");

					InitTitlebar();

				}
			});

			AsyncLayoutInflater settingsInflater = new AsyncLayoutInflater(mActivity);
			settingsInflater.inflate(R.layout.settings_layout, null, new AsyncLayoutInflater.OnInflateFinishedListener() {
				@Override
				public void onInflateFinished(View view, int resid, ViewGroup parent) {
					mSettingsFragmentView = view;
				}
			});
		}else{
			setContentView(R.layout.activity_newmain);
			CommonTools.PerfLog("setContentView sync");
			ButterKnife.inject(this);
			ll_root = (LinearLayout) findViewById(R.id.ll_root);
			mSettingsFragmentView = getLayoutInflater().inflate(R.layout.settings_layout, null);
			CommonTools.PerfLog("postDelayed initFragment start");
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					CommonTools.PerfLog("postDelayed initFragment end");
					initFragment();
					InitTitlebar();
				}
			},1);
		}
		CommonTools.PerfLog("end");
	}

	/**
	 * Returns early when the manager is missing or empty. Out-of-range indexes fall back to 0, so
	 * a saved position of 6 with four pages selects page 0. The old page gets initData(false, …),
	 * playback stops when the page changes, and mCurrentListFrag and title visibility follow the
	 * new page before it gets initData(true, …).
	 */
	private void selectPage(int currentTab,boolean updateSettings) {
		CommonTools.PerfLog("start");
		if (  mFragmentsMgr == null){
			return;
		}
		List<BaseFragment> fragments = mFragmentsMgr.GetFragments();

		if (fragments.size() <=0 )
			return;

		BaseFragment fg;
		if (mFragPosition < 0 || mFragPosition >= fragments.size()) {
			mFragPosition = 0;
		}

		if (currentTab < 0 || currentTab >= fragments.size()) {
			currentTab = 0;
		}

		if ( mFragPosition >=0 ) {
			fragments.get(mFragPosition).initData(false,updateSettings);
		}
		if ( mFragPosition != currentTab )
		{
			// 切换页面时停止播放
			LongTextTts.getInstance().Stop(22);
		}

		mFragPosition = currentTab;

		fg = (BaseFragment) mFragmentsMgr.GetFragement(currentTab);

		boolean bListFrag = (fg instanceof ListFragment);
		if ( bListFrag )
		{
			mCurrentListFrag =(ListFragment)fg;
		}else
		{
			mCurrentListFrag = null;
		}
		if ( bListFrag ) {
			mCommonTitle.SetTitleVisible(View.VISIBLE);
		}else{
			mCommonTitle.SetTitleVisible(View.GONE);
		}
		// Cleared the first time a list page is selected.
		if ( bListFrag && mShowHint )
		{
			mShowHint = false;
		}

		fg.initData(true, updateSettings);

		mFragmentsMgr.Select(currentTab);
		CommonTools.PerfLog("end");
	}

	/**
	 * Puts the Sudoku page in the next free tab slot, shows that tab and records its index in
	 * mFragMax. mFragSettingsRunnable later overwrites mFragMax with the settings slot.
	 */
	private void InitSudokuFragment(){
		/** Initialize the Sudoku game base view */
		FragmentItem fgItem = new FragmentItem();
		fgItem.setTextViews(tvGroups[mFragIdx]);
		llGroups[mFragIdx].setVisibility(View.VISIBLE);
		BaseFragment baseFragment = SudokuFragment.newInstance();
		fgItem.setFragment(baseFragment);
		fgItem.setType(mActivity,5);
		mFragmentsMgr.Add(fgItem);
		mFragMax =mFragIdx ;
		mFragIdx ++;
	}
	/**
	 * The five bottom-tab containers in slot order; filled in initFragment.
	 */
	private ConstraintLayout[] llGroups = null;

	/**
	 * Next fragment type for mFragRunnable to consider, counting 0 to 6; past 6 the chain moves on
	 * to settings.
	 */
	private int mFragTypeIdx = 0;
	/**
	 * For each tab slot, the tvNormal and tvTextNormal views handed to that slot's FragmentItem.
	 */
	private TextView[][] tvGroups = null;
	/**
	 * Next free tab slot; each enabled type takes one slot and settings takes the slot after them.
	 */
	private int mFragIdx = 0;
	/**
	 * Relies on mHandler from initData. It starts the chain mFragRunnable, then
	 * mFragSettingsRunnable, then mFragAdapterRunnable, then mVpContentRunnable, with each step
	 * posted 10 ms apart as its own main-thread message.
	 */
	private void initFragment() {
		CommonTools.PerfLog("initFragment start");
		mFragmentsMgr = new FragmentsManager(mActivity);

		llGroups = new ConstraintLayout[]{mllFirst, mllSecond, mllThird, mllFourth, mllFifth};
		tvGroups = new TextView[llGroups.length][2];


		for (int i = 0; i < llGroups.length; i++) {

			tvGroups[i][0] = (TextView) llGroups[i].findViewById(R.id.tvNormal);
			tvGroups[i][1] = (TextView) llGroups[i].findViewById(R.id.tvTextNormal);

		}
		mHandler.postDelayed(mFragRunnable, 10);
	}
	
	private boolean mShowHint = true;
	/**
	 * An offscreen limit of 5 keeps every page alive, since there are at most five. The saved page
	 * is restored and selected with updateSettings false, then the progress dialog is hidden.
	 */
	private Runnable mVpContentRunnable = new Runnable() { 

		@Override
		public void run() {
			CommonTools.PerfLog("mVpContentRunnable start");
			mVpContent.setOffscreenPageLimit(5);
			mVpContent.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int i) {
					if ( !mVPClicking )
						selectPage(i,true);
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
					mFragmentsMgr.size();
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {
				}

		
			});
			mFragPosition = PrefsHelper.getInstance().GetViewpagePosition();
			mVpContent.setCurrentItem(mFragPosition);
			selectPage(mFragPosition,false);
			CommonTools.HideProgressDialog(mActivity);
			CommonTools.getDuration();
		}
	};
	/**
	 * Builds the adapter from the manager's finished fragment list, so it must run after the
	 * settings page is added.
	 */
	private Runnable mFragAdapterRunnable = new Runnable() {
		@Override
		public void run() {
			CommonTools.PerfLog("mFragAdapterRunnable start");
			mVpContent.setAdapter(new MainPagerAdapter(getSupportFragmentManager(),mFragmentsMgr.GetFragments()));
			mHandler.postDelayed(mVpContentRunnable, 10);
			CommonTools.PerfLog("mFragAdapterRunnable end");
		}
	};

	/**
	 * Re-posts itself every 10 ms until the settings view exists. It then adds the settings page
	 * in slot mFragIdx as the last page and records that index in mFragMax. mFragIdx is not
	 * advanced.
	 */
	private Runnable mFragSettingsRunnable = new Runnable() {
		public void run() {
			if ( mSettingsFragmentView == null) {
				mHandler.postDelayed(mFragSettingsRunnable, 10);
			}else {
				CommonTools.PerfLog("mFragSettingsRunnable start");
				// Initialize setting fragment
				FragmentItem fgItem = new FragmentItem();
				fgItem.setTextViews(tvGroups[mFragIdx]);
				llGroups[mFragIdx].setVisibility(View.VISIBLE);
				BaseFragment baseFragment = SettingsFragment.newInstance(mSettingsFragmentView);
				fgItem.setFragment(baseFragment);
				fgItem.setType(mActivity, 8);
				mFragmentsMgr.Add(fgItem);
				mFragMax = mFragIdx;
				mHandler.postDelayed(mFragAdapterRunnable, 10);
				CommonTools.PerfLog("mFragSettingsRunnable end,fragement size = " + mFragmentsMgr.size());
			}
		}
	};
	/**
	 * Handles one type per run and re-posts itself until the type index passes 6. Character
	 * mFragTypeIdx of the list-settings string enables that type when it is '1', so the string
	 * needs at least seven characters. For "1010010", types 0, 2 and 5 (Sudoku) take slots 0 to 2
	 * and settings takes slot 3. At most four types fit, because settings needs one of the five
	 * slots.
	 */
	private Runnable mFragRunnable = new Runnable() {
		public void run() {
			String strSettings = PrefsHelper.getInstance().GetListSettings();


			/** initialize fragment */
			if (mFragTypeIdx < 7) {
				FragmentItem fgItem = new FragmentItem();
				fgItem.setTextViews(tvGroups[mFragIdx]);
				if  ( strSettings.charAt(mFragTypeIdx) == '1'){
					// type 5 is the sudoku game
					if ( mFragTypeIdx == 5) {
						InitSudokuFragment();
					}else {
						CommonTools.PerfLog("mFragRunnable start");
						llGroups[mFragIdx++].setVisibility(View.VISIBLE);

						/** -----------create fragment-----------  */
						ListFragment baseFragment = ListFragment.newInstance(mFragTypeIdx);
						fgItem.setFragment(baseFragment);
						fgItem.setType(mActivity, mFragTypeIdx);
						baseFragment.SetCommonTitle(mCommonTitle);
						mFragmentsMgr.Add(fgItem);
						// Only the type-0 list page receives the title bar through setTitlebar.
						if ( mFragTypeIdx == 0){
							baseFragment.setTitlebar(mCommonTitle);
						}

						CommonTools.PerfLog("mFragRunnable end,fragment size = " + mFragmentsMgr.size());
					}
				}

				mHandler.postDelayed(this, 10);
			}else{
				mHandler.postDelayed(mFragSettingsRunnable,10);
			}
			mFragTypeIdx ++;
		}
	};


	
	@Override
	public void initListener() {
	}

	/**
	 * Refreshes the settings page's permission view before passing the results to the permission
	 * helper.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		mFragmentsMgr.GetSettingsFragment().UpdatePermissionView();
		mHelper.CheckGranted(permissions,grantResults);
		super.onRequestPermissionsResult(requestCode,permissions,grantResults);
	}

	@Override
	public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
		super.startActivityFromFragment(fragment, intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQ_SEARCH_RESULT:
				break;
			case REQ_CLEAR_UNREAD:
				break;
			// Falls through to REQUEST_DETAIL_SETTING_CODE on purpose, so both codes refresh the
			// permission view.
			case ConstValue.REQUEST_MANAGER_PERM_CODE:

			case ConstValue.REQUEST_DETAIL_SETTING_CODE:
				mFragmentsMgr.GetSettingsFragment().UpdatePermissionView();
				mHelper.requestLastPerm();
				break;
			default:
				break;
		}
		if ( mCurrentListFrag !=null) {
			mCurrentListFrag.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onDestroy() {
		PrefsHelper.getInstance().SetViewpagePosition(mFragPosition);
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if ( mCurrentListFrag !=null) {
			if ( mCurrentListFrag.onBackPressed() == true )
			{
				return;
			}
		}

		if (exit++ == 1) {
			PrefsHelper.getInstance().SetViewpagePosition(mFragPosition);
			System.exit(0);
		} else {
			CommonTools.showToast("再按一次终止程序");
			if (CommonTools.isTraceEnable())
				Debug.stopMethodTracing();
			new Timer().schedule(new TimerTask() {

				@Override
				public void run() {
					exit = 0;
				}
			}, 2000);
		}
	}


	/**
	 * 皮肤切换
	 */
	@Override
	public void applySkin() {
		// Does nothing until app data is loaded; after that it reselects the current page and
		// recolours the title bar, root, bottom bar and pages.
		if ( ProcessThread.APP_DATA_LOADED ){
			selectPage(mFragPosition,false);
			refreshUI();
		}
	}
	private LinearLayout ll_root = null;
	private void refreshUI(){

		// mCommonTitle is null until InitTitlebar runs, so skin changes before then are ignored.
		if ( mCommonTitle == null ){
			return;
		}
		//刷新标题栏
		mCommonTitle.refreshUI();
		ll_root.setBackgroundColor(SkinCompatResources.getColor(mActivity, R.color.colorPrimary));
		//刷新导航栏
		mLlBottom.setBackgroundColor(SkinCompatResources.getColor(mActivity, R.color.windowBackground));
		//刷新各个Fragment
		for (int i = 0; i < mFragmentsMgr.size(); i++) {
			Fragment fragment = mFragmentsMgr.GetFragement(i);
			if (fragment instanceof ListFragment) {
				((ListFragment) fragment).refreshUI();
			} else if (fragment instanceof SettingsFragment) {
				((SettingsFragment) fragment).refreshUI();
			}
		}
	}

	private DynamicReceiver mReceiver;
	/**
	 * Listens for action_load_data and action_toastmessage. On SDK 33 and above the receiver is
	 * registered as not exported, so other apps' broadcasts are not delivered.
	 */
	private void registerBroadcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();

		myIntentFilter.addAction("action_load_data");
		myIntentFilter.addAction("action_toastmessage");

		// Register the receiver.
		mReceiver = new DynamicReceiver();

		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mReceiver, myIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, myIntentFilter);
		}
	}

	private CommonTitle mCommonTitle = null;

	/**
	 * Title-bar button clicks and menu selections are forwarded to the current list page and
	 * dropped when none is selected. It looks up cl_title, so it must run after setContentView.
	 */
	private void InitTitlebar() {
		mCommonTitle = new CommonTitle(this);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				if ( null!=mCurrentListFrag) {
					mCurrentListFrag.OnTitleButtonClick(id);
				}
			}
		};

		mCommonTitle.SetOnClickListener(listener);
		mCommonTitle.SetOnSelectListener(new OnSelectListener() {
			@Override
			public void onSelect(int position, String text) {
				if ( null!=mCurrentListFrag) {
					mCurrentListFrag.onMenuSelect(position, text);
				}
			}
		});

		View viewTitle =findViewById(R.id.cl_title);
		mCommonTitle.InitViews(viewTitle);
		if ( null!=mCurrentListFrag) {
			mCurrentListFrag.CheckPlayStatus();
		}
	}
	
	 /**
	  * Main-looper handler created in initData; it runs the fragment-building runnables.
	  */
	 private  Handler mHandler = null;
     private Runnable mRunnable = null;
	 
	 @Override
	public void initData() {
		 CommonTools.PerfLog("initData start");
	     mHandler = new Handler(Looper.getMainLooper());
	     mRunnable = new Runnable() {
	    	    @Override
				public void run() {
			    CommonTools.PerfLog("APP_DATA_LOADED,wait");

					//初始化TTS
					LongTextTts.getInstance(mActivity);
					//SessionHandler
					mSession = new SessionHandler(mActivity);
					//PermissionHelper
					mHelper = new PermissionHelper(mActivity);

					initUmeng();
					LoginManager.Init(mActivity);

					LongTextTts.getInstance().SetCallback(mTtsCallback);

					while (  ProcessThread.APP_DATA_LOADED == false){
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

		        	 CommonTools.PerfLog("APP_DATA_LOADED");

	        	     mActivity.runOnUiThread(new Runnable()
	        	     {
	        	    	 public void run()
	        	    	 {
	        	    		 if ( mSession.isLoggedIn())
							 {
								 // A stored login time of "0" marks a first login. Confirming the
								 // sync prompt jumps to the last page, the settings page, and
								 // animates its sync button. The login time is then updated on
								 // every logged-in start.
								 if ( PrefsHelper.getInstance().GetLogintime().compareTo("0" ) == 0){
									 CommonAlert alert = new CommonAlert(mActivity,"同步数据","这是您的首次登陆,是否要同步云端数据","同步",false);
									 alert.SetConfirmListener(new CommonAlert.IConfirm() {
										 @Override
										 public void OnConfirm(String[] strings, String strValue,boolean suc,boolean edit) {
											 mVpContent.setCurrentItem(mFragmentsMgr.size() -1);
											 mFragmentsMgr.GetSettingsFragment().AnimateSyncBtn();
										 }
									 });
									 CommonTools.Log("show alert");
									 alert.SetCheckedItem("0");
									 alert.Show();
								 }
								 PrefsHelper.getInstance().UpdateLogintime();
							 }
							 // Shows an update-required alert when the stored minimum version code
							 // exceeds the fixed threshold; confirming it finishes the activity.
							 if ( ( PrefsHelper.getInstance().GetminiversionCode() > 35) && ( PrefsHelper.getInstance().GetminiversionCode() != 0 ) ) {
								 CommonAlert alert = new CommonAlert(mActivity, "动听笔记", "您当前使用的软件较旧,请到应用商店更新成最新版本", "确定", false);
								 alert.SetConfirmListener(new CommonAlert.IConfirm() {

									 @Override
									 public void OnConfirm(String[] strings, String strValue, boolean suc, boolean edit) {
										 finish();
									 }
								 });
								 CommonTools.Log("show alert");
								 alert.SetCheckedItem("0");
								 alert.Show();
							 }
	        	    	 }
	        	     });
					ScreenUtil.getScreenSize(mActivity);
					getSignature();

					CommonTools.getDuration();

	        
	             }
	     };

	     Thread thread = new Thread(mRunnable);
	     thread.setName("load data thread");
	     thread.start();
		 CommonTools.PerfLog("initData end");
	}

	/**
	 * action_load_data hides the progress dialog. action_toastmessage shows the extra text, and
	 * the long-time flag picks 1 (Toast.LENGTH_LONG) over 0 (Toast.LENGTH_SHORT).
	 */
	class DynamicReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("action_load_data".equals(intent.getAction())) {
				CommonTools.HideProgressDialog(mActivity);
			}
			if ("action_toastmessage".equals(intent.getAction())){
				String strMessage = intent.getStringExtra("intent_toast_message");
				boolean longtime = intent.getBooleanExtra("intent_toast_long_time",false);
				int time = 0;
				if ( longtime){
					time = 1;
				}
				CommonTools.Log("show toast");
				Toast toast = Toast.makeText(mActivity,strMessage,time);
				CommonTools.hookToast(toast);

				toast.show();

			}
		}
	}

	//播放进度监听器
	private final TtsCallback mTtsCallback = new TtsCallback() {



		@Override
		public void onTTSExportProcess(String process,int max) {
			CommonTools.SetDialogMessage(mActivity,process,max);
		}

		@Override
		public void onTtsStart( int nState){
		}

		@Override
		public void onTtsStop(int nState, int nID){
			//发到mainactivity播放下一条消息

			Intent intent = new Intent();
			intent.setAction("tts_play");
			intent.setPackage(getPackageName());
			intent.putExtra("tts_play_state", nState);
			intent.putExtra("tts_play_position", nID);

			BaseFragment frag = null;
			if ( mFragPosition != mFragMax && mFragmentsMgr.GetFragement(mFragPosition) instanceof ListFragment ) {
				frag = (ListFragment) mFragmentsMgr.GetFragement(mFragPosition);
			}
			CommonTools.Log("nState = " + nState + ",TTS_PLAY_CONTINUE = 21");
			// 21: continue with the next note
			if ( nState == 21 && frag != null	){
				int playPosition = 0;
				playPosition = ((ListFragment) frag).getNextPlayPosition(nID);
				CommonTools.Log("getTitlePlay = " + LongTextTts.getTitlePlay());

				intent.putExtra("tts_play_newposition", playPosition);
				intent.putExtra("current_fragment",mFragPosition);
				intent.putExtra("tts_play_note", (Parcelable) ((ListFragment) frag).getNote(playPosition));
				sendBroadcast(intent);
			}else{
				LongTextTts.getInstance().SetPlayState(12);
				sendBroadcast(intent);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// 23: network error, 27: playback failed to start
						if ( nState == 23){
							CommonTools.showToast("请检查网络并重试");
							CommonTools.HideProgressDialog(mActivity);
						}else if ( nState == 27 ){
							CommonTools.HideProgressDialog(mActivity);
						}
					}
				});
			}

		}

		@Override
		public void onTtsSentence(int nFragID, int nID){

			BaseFragment frag = null;
			if ( mFragPosition != mFragMax && mFragmentsMgr.GetFragement(mFragPosition) instanceof ListFragment ) {
				frag = (ListFragment) mFragmentsMgr.GetFragement(mFragPosition);
			}
			if (frag == null){
				return;
			}
			((ListFragment)frag).setNotePlayPosition(nFragID,nID);
			//Update UI
			if ( false == mShowing ) {
				Intent intent = new Intent();
				intent.setAction("tts_play_position");
				intent.setPackage(getPackageName());
				intent.putExtra("intent_frag_played_position", nFragID);
				intent.putExtra("intent_playposition", nID);
				sendBroadcast(intent);
			}


		}

		@Override
		public void onTTSExportEnd(){
			CommonTools.Log("onTTSExportEnd");
			Intent intent = new Intent();
			intent.setAction("tts_export");
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		}

		@Override
		public void onTTSPlayProgress( String strSentence,String strWord,int nPosInSentence){
			Intent intent = new Intent();
			intent.setAction("tts_play");
			intent.setPackage(getPackageName());
			intent.putExtra("tts_play_curword", strWord);
			intent.putExtra("tts_play_curindex", nPosInSentence);
			intent.putExtra("tts_play_cursentence", strSentence);
			sendBroadcast(intent);
		}
	};

	/**
	 * Set in onCreate and initView; used as the Context on both the UI thread and the load thread.
	 */
	private Activity 			mActivity;
	private SessionHandler 		mSession;
	/**
	 * Created on the load thread, so permission callbacks need that thread to have run first.
	 */
	public  PermissionHelper    mHelper;

}
