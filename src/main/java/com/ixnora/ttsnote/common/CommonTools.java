/*
 * Static helpers used across the app. They cover caller-tagged debug logging, one shared progress
 * dialog, toast requests sent as broadcasts, and character filters that clean text for file names
 * and speech. They also cover database lookups of generated audio, bitmap decoding, compression
 * and rotation, audio-output and Bluetooth checks, vibration, and skin-aware drawables and WebView
 * dark mode. The methods share static state: the current progress dialog and its message throttle,
 * one named timer, and a cached vibrator. ShowProgressDialog must run before SetDialogMessage or
 * HideProgressDialog can act, and startTimer must run before getDuration.
 */
package com.ixnora.ttsnote.common;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.TtsNoteApplication;
import com.ixnora.ttsnote.db.DbHelper;
import com.ixnora.ttsnote.engine.ListAdapter;
import com.ixnora.ttsnote.engine.PrefsHelper;
import com.ixnora.ttsnote.engine.tts.AudioText;
import com.ixnora.ttsnote.engine.tts.TtsFile;
import com.ixnora.ttsnote.engine.tts.VoiceType;
import com.ixnora.ttsnote.models.Note;
import com.sp.ispeecher.Tools.FileBrowse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import skin.support.SkinCompatManager;
import skin.support.content.res.SkinCompatResources;

/**
 * Every member is static, so the dialog, timer and vibrator fields are process-wide and shared by
 * all callers and threads.
 */
public class CommonTools {

	private static Vibrator mVibrator;

	/**
	 * Set only from the dialog-creation callback and cleared by HideProgressDialog; a non-null
	 * showing value blocks a second dialog.
	 */
	private static Dialog mProcessDialog = null;
	private static String sTimer = "";
	private static long lStartTime = 0;

	private final boolean bHideProgressDialog = false;
	/**
	 * Threshold for Log(String, int): messages with a level below 4 are dropped, and the
	 * one-argument Log always passes exactly this level.
	 */
	private static final int mLoglevel = 4;
	private static boolean mActivityLock = false;
	/**
	 * Timestamp of the last forwarded dialog message, used by SetDialogMessage to throttle
	 * updates.
	 */
	private static long dialogtime = 0;
	/**
	 * Byte-size thresholds for getFileSizeString; 1024 cubed is 1073741824, which still fits in an
	 * int.
	 */
	public static int sizeK = 1024;
	public static int sizeM = 1024 * 1024;
	public static int sizeG = 1024 * 1024 * 1024;

	/**
	 * Frame 0 is this method, 1 is Log(String, int) and 2 is its direct caller, so index 3 names
	 * the caller's caller. That is the real call site when logging goes through Log(String),
	 * MonkeyLog or PerfLog, but one frame too high when Log(String, int) is called directly.
	 */
	private static String DebugInfo() {
		StackTraceElement[] stacks = new Exception().getStackTrace();
		int nLevel = 3;
		return stacks[nLevel].getMethodName() + "," + stacks[nLevel].getLineNumber() + ","
				+ Thread.currentThread().getName() + " ";
	}

	public static boolean GetMonkeyMode() {
		return ActivityManager.isUserAMonkey();
	}

	public static void Log(String s) {
		Log(s, mLoglevel);
	}

	/**
	 * Uses reflection on the toast's private "mTN" object to wrap its "mHandler" in HandlerProxy.
	 * If either field is absent or inaccessible, the exception is caught and the toast is left as
	 * it was.
	 */
	public static void hookToast(Toast t) {
		try {
			Field field;
			field = Toast.class.getDeclaredField("mTN");
			field.setAccessible(true);
			Object obj = field.get(t);
			field = obj.getClass().getDeclaredField("mHandler");
			field.setAccessible(true);
			field.set(obj, new HandlerProxy((Handler) field.get(obj)));
		} catch (NoSuchFieldException | IllegalAccessException e) {

		}
	}

	public static void MonkeyLog(String s) {
		if (GetMonkeyMode())
			Log(s, mLoglevel);
	}

	public static void PerfLog(String s) {
		// Performance lines are written only in debuggable builds, and they use the
		// application-wide context.
		if (isApkInDebug(TtsNoteApplication.APP_CONTEXT))
			Log("perf," + s, mLoglevel);
	}

	/**
	 * Forwards every message to the wrapped handler, but swallows WindowManager.BadTokenException,
	 * which is thrown when the toast's window token is no longer valid.
	 */
	private static class HandlerProxy extends Handler {
		private final Handler mHandler;

		public HandlerProxy(Handler h) {
			mHandler = h;
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				mHandler.handleMessage(msg);
			} catch (WindowManager.BadTokenException e) {
			}
		}
	}

	public static void Log(String s, int i) {
		if (i >= mLoglevel)
			Log.d("TtsNote", DebugInfo() + s);
	}

	/**
	 * Reads frame 2 of the exception's own stack trace, returning -1 only when the trace is empty.
	 */
	public static int line(Exception e) {
		StackTraceElement[] stacks = e.getStackTrace();
		if (stacks == null || stacks.length == 0)
			return -1;
		return stacks[2].getLineNumber();
	}

	public static String fun(Exception e) {
		StackTraceElement[] stacks = e.getStackTrace();
		if (stacks == null)
			return "";
		return stacks[2].getMethodName();
	}

	public static File getAppDir(Context c) {
		// The root directory comes from FileBrowse.SD_ROOT and is created on demand; the Context
		// argument is not used.
		File file1 = new File(FileBrowse.SD_ROOT);
		if (!file1.exists())
			file1.mkdirs();
		return file1;
	}

	public static File getAppRecordDir(Context c) {
		File file = getAppDir(c);
		// The recordings folder sits below the app root and is created with mkdirs if it is
		// missing.
		File file1 = new File(file.getAbsolutePath(), "wxr/record/");
		if (!file1.exists())
			file1.mkdirs();
		return file1;
	}


	public static synchronized int getVoiceLineWight(Context context, int current) {
		// Worked values in dp: current 2 gives 90; current 5 gives 90 + 40 = 130; current 25 gives
		// 90 + 20 + 80 = 190. The result is then converted to pixels.
		int width = 0;
		if (current <= 2)
			width = 80 + 10;
		else if (current <= 10)
			width = 80 + 10 + current * 8;
		else
			width = 80 + 10 + (current / 10) * 10 + 80;
		width = dip2px(context, width);
		return width;
	}

	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel. For example, 10 dp at
		// density 2.75 gives 27.5 + 0.5, which truncates to 28.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	public static boolean hasAudioFile(int anchor, String key_content) {
		// The audio counts as present only if the database has a record and its mp3 path still
		// exists on disk.
		TtsFile ttsfile = DbHelper.getInstance().getTtsFile(anchor, key_content);
		if (ttsfile != null) {
			File file = new File(ttsfile.getMp3File());
			return file.exists();
		}

		return false;
	}

	public static void deleteAudioFile(int anchor, String key_content) {

		TtsFile ttsfile = DbHelper.getInstance().getTtsFile(anchor, key_content);
		if (ttsfile != null) {
			// Only the database record is passed to deleteTtsFile; this method never touches the
			// mp3 file itself.
			DbHelper.getInstance().deleteTtsFile(ttsfile);
		}
	}

	public static boolean hasAudioFile(Note note, boolean subTitle) {
		boolean exist = false;
		if (note == null)
			return false;
		String noteCont = note.getContent();
		// Anchor 1000 is checked against the whole note content as one key. The same number is
		// what getAnchorID returns for its fixed recording name.
		if (note.getAnchorID() == 1000) {
			TtsFile ttsfile = DbHelper.getInstance().getTtsFile(note.getAnchorID(), noteCont);
			if (ttsfile != null) {
				File file = new File(ttsfile.getMp3File());
				exist = file.exists();
			}

			return exist;
		}
		// For other anchors with subTitle set, the result is false without any lookup.
		if (subTitle)
			return false;
		AudioText audioText = new AudioText(noteCont);
		String oneline = audioText.nextLine();
		// Each line from AudioText is looked up separately until nextLine returns null. The OR
		// means one existing mp3 is enough to return true.
		while (oneline != null) {
			TtsFile ttsfile = DbHelper.getInstance().getTtsFile(note.getAnchorID(), oneline);
			if (ttsfile != null) {
				File file = new File(ttsfile.getMp3File());
				exist |= file.exists();
			}
			oneline = audioText.nextLine();
		}

		return exist;
	}

	public static TtsFile getAudioFile(int anchor, String text) {

		TtsFile ttsfile = DbHelper.getInstance().getTtsFile(anchor, text);
		return ttsfile;
	}

	public static int getAnchorID(String anchorName) {
		if (anchorName != null) {
			// Returns 1000 for one fixed name. Otherwise it tries a VoiceType description match,
			// and any name that matches nothing falls through to the default anchor number from
			// preferences.
			if (anchorName.compareTo("\u6211\u7684\u5f55\u97f3") == 0) {
				return 1000;
			}
			for (VoiceType val : VoiceType.values()) {
				if (val.getDesc().compareTo(anchorName) == 0) {
					return val.getNum();
				}
			}
		} else {
			PrefsHelper.getInstance().GetDefaultAnchor();
		}
		return PrefsHelper.getInstance().GetDefaultAnchorNo();
	}

	public static String trimAllForFile(String s) {
		if (s == null)
			return "";
		String temp = "";
		int count = s.length();
		for (int i = 0; i < count; i++) {

			char c = s.charAt(i);
			// Drops whitespace and control characters (anything at or below a space), the
			// ideographic space 0x3000, and the listed ASCII and full-width symbols. Each drop is
			// logged at level 2, which is below the threshold, so nothing is printed.
			if (c <= ' ' || c == 0x3000 || c == '\'' || c == '-' || c == '%' || c == '^' || c == '+' || c == '('
					|| c == ')' || c == '.' || c == '=' || c == '*' || c == '）' || c == '（' || c == '_' || c == '@'
					|| c == '/' || c == '$' || c == '&' || c == '￥' || c == ',' || c == '，' || c == '\"' || c == '“'
					|| c == '”' || c == ';' || c == '﹉' || c == '\\') {
				Log("c = " + c + ",num = " + (int) c, 2);
			} else {
				temp += c;
			}
		}
		return temp;
	}

	public static String trimPunctuation(String s) {

		String temp = "";
		if (s == null || s.length() == 0)
			return temp;

		int count = s.length();
		for (int i = 0; i < count; i++) {

			char c = s.charAt(i);
			// The character set is close to trimAllForFile's, but it differs in a few characters.
			// Each removal is logged at the default level, so it does reach the log.
			if (c <= ' ' || c == 0x3000 || c == '\'' || c == '-' || c == '%' || c == '^' || c == '+' || c == '('
					|| c == ')' || c == '.' || c == '=' || c == '*' || c == '）' || c == '（' || c == '_' || c == '@'
					|| c == '/' || c == '$' || c == '&' || c == '￥' || c == '\"' || c == '“' || c == '”' || c == '\n'
					|| c == ',' || c == '，') {
				Log("c = " + c + ",num = " + (int) c);
			} else {
				temp += c;
			}
		}
		return temp;
	}

	public static String trimAll(String s, boolean editorModle) {
		if (s == null)
			return "";
		String temp = "";
		int count = s.length();
		for (int i = 0; i < count; i++) {

			char c = s.charAt(i);
			// In editor mode the listed characters become spaces, so the length is preserved.
			// Otherwise only whitespace, 0x3000, apostrophes and hyphens are removed outright. For
			// example, "a-b" becomes "a b" in editor mode and "ab" otherwise.
			if (editorModle) {
				if (c <= ' ' || c == 0x3000 || c == '\'' || c == '-' || c == '^' || c == '+' || c == '(' || c == ')'
						|| c == '*' || c == '）' || c == '（' || c == '_' || c == '@' || c == '$' || c == '&' || c == '￥'
						|| c == '\"' || c == '“' || c == '”' || c == '\n') {
					c = ' ';
				}
			} else {
				if (c <= ' ' || c == 0x3000 || c == '\'' || c == '-') {
					continue;
				}
			}
			temp += c;
		}
		return temp;
	}

	public static String trim(String s) {
		if (s == null)
			return "";
		int start = 0;
		int end = s.length();
		int count = end;

		// trim left
		char c = 0;
		while (start < count) {
			c = s.charAt(start);
			if (c > ' ' && c != 0x3000)
				break;
			start++;
		}
		// trim right
		while (start < end) {
			c = s.charAt(end - 1);
			if (c > ' ' && c != 0x3000)
				break;
			end--;
		}
		// substring if needed
		if ((start > 0) || (end < count))
			s = s.substring(start, end);
		return s;

	}

	public static void ShowProgressDialog(Activity contextPassed, final int nTimeLimit,
			DialogInterface.OnKeyListener l) {
		// Short operations of 10 or less (the value is only compared here) show no dialog at all.
		// The showing check below keeps at most one dialog open.
		if (nTimeLimit <= 10)
			return;
		if (mProcessDialog != null && mProcessDialog.isShowing())
			return;
		CommonProgressDialog.createLoadingDialog(contextPassed, "请稍候...", new CommonProgressDialog.DialogCallback() {
			@Override
			public void UpdateDialog(Dialog m_Dialog) {
				// The dialog cannot be dismissed by back or outside taps; only a supplied key
				// listener or HideProgressDialog can end it.
				m_Dialog.setCancelable(false);
				if (l != null)
					m_Dialog.setOnKeyListener(l);
				Log("Show alert");

				m_Dialog.show();
				// The shared field is set only once the dialog is shown, so a caller hiding before
				// this callback runs finds no dialog to dismiss.
				mProcessDialog = m_Dialog;

			}
		});
	}

	public static void SetDialogMessage(Activity contextPassed, final String str, int countDown) {
		if (mProcessDialog == null)
			return;
		if (!mProcessDialog.isShowing())
			return;
		// at most one update per 100 ms
		if (System.currentTimeMillis() - dialogtime > 100) {
			// The message is posted to the UI thread because callers may report progress from
			// background threads. The countDown argument is not read.
			contextPassed.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					CommonProgressDialog.UpdateMessage(str);
				}
			});
			dialogtime = System.currentTimeMillis();
		}
	}

	public static void showLongToast(CharSequence text) {
		// Unlike showToast, there is no null check here, so a null text throws on toString.
		boolean longTime = true;
		SendToastBroadcast(text.toString(), longTime);
	}

	public static void showToast(CharSequence text) {
		if (text == null)
			return;
		boolean longTime = false;
		SendToastBroadcast(text.toString(), longTime);
	}

	public static void SendToastBroadcast(String msg, boolean longTime) {
		if (GetMonkeyMode())
			Log(msg);
		// setAction replaces the constructor's action, so the broadcast goes out as
		// "action_toastmessage", with the text and duration flag as extras.
		Intent intent = new Intent("action_set_word");
		intent.setAction("action_toastmessage");
		intent.putExtra("intent_toast_long_time", longTime);
		intent.putExtra("intent_toast_message", msg);
		TtsNoteApplication.APP_CONTEXT.sendBroadcast(intent);
	}

	private static void HideDialog(Dialog contextPassed) {
		// Dismisses only when the dialog's base context is an Activity that is neither finishing
		// nor destroyed. In any other case the dialog is left alone.
		if (contextPassed != null && contextPassed.isShowing()) {
			// 关闭之前，判断是否存在
			ContextWrapper cw = (ContextWrapper) contextPassed.getContext();
			Context ctx = cw.getBaseContext();
			if (ctx instanceof Activity) {
				Activity a = (Activity) ctx;
				if (!a.isFinishing() && !a.isDestroyed()) {
					contextPassed.dismiss();
					Log("Hide alert");
				}
			}
		}
	}

	public static void HideProgressDialog(final Activity contextPassed) {
		contextPassed.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The Handler is created inside the UI-thread runnable, so it binds to the main
				// looper. The 1000 ms delay keeps the dialog on screen a little longer after the
				// work ends. The shared field is cleared even when HideDialog chose not to
				// dismiss.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						PerfLog("HideProgressDialog");
						HideDialog(mProcessDialog);
						mProcessDialog = null;
					}
				}, 1000);
			}
		});

	}

	public static boolean isBTConnected(Context context) {
		boolean isBlutoothHeadsetconnected = false;
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null) {
			// On Android 12 and above, without BLUETOOTH_CONNECT this reports false even if a headset is connected.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
					&& ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
			int a2dp = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);                    //可操控蓝牙设备，如带播放暂停功能的蓝牙耳机
			int headset = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);                //蓝牙头戴式耳机，支持语音输入输出
			int health = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);                    //蓝牙穿戴式设备
			// Connected on any one of the A2DP, headset or health profiles counts as true.
			if (mBluetoothAdapter != null && (a2dp == BluetoothProfile.STATE_CONNECTED
					|| headset == BluetoothProfile.STATE_CONNECTED ||
					health == BluetoothProfile.STATE_CONNECTED)) {
				isBlutoothHeadsetconnected = true;
			}
		}
		return isBlutoothHeadsetconnected;
	}

	public static boolean isApkInDebug(Context context) {
		try {
			ApplicationInfo info = context.getApplicationInfo();
			// True only when the installed application carries FLAG_DEBUGGABLE; any exception
			// while reading it yields false.
			return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A plain global flag with no synchronization; its meaning is defined by the callers that set
	 * and read it.
	 */
	public static void SetActivityLock(boolean b) {
		mActivityLock = b;
	}

	public static boolean GetActivityLock() {
		return mActivityLock;
	}

	public static boolean ValidateEmailAddress(String Email) {
		String check = "^[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$";
		return Email.matches(check);

	}

	public static Bitmap getBitmapFormUri(Activity ac, Uri uri) {
		Bitmap bitmap = null;
		try {
			InputStream input = ac.getContentResolver().openInputStream(uri);
			BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
			// The first pass decodes only the dimensions, so the stream is opened a second time
			// for the real decode.
			onlyBoundsOptions.inJustDecodeBounds = true;
			onlyBoundsOptions.inDither = true;
			onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
			BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
			input.close();
			int originalWidth = onlyBoundsOptions.outWidth;
			int originalHeight = onlyBoundsOptions.outHeight;
			if ((originalWidth == -1) || (originalHeight == -1))
				return null;
			// 图片分辨率以480x800为标准
			float hh = 800f;
			float ww = 480f;
			// 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
			int be = 1;// be=1表示不缩放
			// The sample factor comes from the longer side against 480x800. For example, 1920x1080
			// gives 1920 / 480 = 4. A square image matches neither branch and stays at 1, as does
			// any image already within bounds.
			if ((originalWidth > originalHeight) && (originalWidth > ww)) {
				be = (int) (originalWidth / ww);
			} else if ((originalWidth < originalHeight) && (originalHeight > hh)) {
				be = (int) (originalHeight / hh);
			}
			if (be <= 0)
				be = 1;
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			bitmapOptions.inSampleSize = be;// 设置缩放比例
			bitmapOptions.inDither = true;// optional
			bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;// optional
			input = ac.getContentResolver().openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
			input.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * 根据路径保存Bitmap
	 *
	 * @param bitmapSave
	 * @param fileurl
	 */
	public static void SaveBitmap(Bitmap bitmapSave, String fileurl) {
		try {
			File file = new File(fileurl);
			try (FileOutputStream out = new FileOutputStream(file)) {
				// Encodes as JPEG at quality 100, whatever the file extension. Errors are printed
				// and not rethrown.
				bitmapSave.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 质量压缩 保持到100KB以下
	 *
	 * @param image
	 * @return
	 */
	public static Bitmap compressImage(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos); // 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中

		int options = 100;
		// The loop re-encodes at quality 100, then 90, 80 and so on, until the data is at most 100
		// KB (integer KB division) or the quality-0 pass has run. The last encoding is then
		// decoded back into a new Bitmap.
		while (baos.toByteArray().length / 1024 > 100 && options >= 0) { // 循环判断如果压缩后图片是否大于100kb,大于继续压缩
			baos.reset(); // 重置baos即清空baos
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
			options -= 10;// 每次都减少10
		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
		image = BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片
		return image;
	}

	public static int getBitmapDegree(String path) {
		int degree = 0;
		try {
			// 从指定路径下读取图片，并获取其EXIF信息
			ExifInterface exifInterface = new ExifInterface(path);
			// 获取图片的旋转信息
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			// Only the three pure rotation tags map to degrees. Flipped, transposed or unknown
			// orientations, and an unreadable file, all give 0.
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	/**
	 * 旋转图片的角度
	 *
	 * @param bm
	 * @param degree
	 * @return
	 */
	public static Bitmap rotateBitmapByDegree(Bitmap bm, int degree) {
		Bitmap returnBm = null;
		// 根据旋转角度，生成旋转矩阵
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		try {
			// 将原始图片按照旋转矩阵进行旋转，并得到新的图片
			returnBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
		} catch (OutOfMemoryError e) {
		}
		if (returnBm == null) {
			returnBm = bm;
		}
		if (bm != returnBm) {
			bm.recycle();
		}
		return returnBm;
	}

	public static void ShowEditor(Context mainActivity, int anchor, String textContent, CommonAlert.ISaveNote listener) {
		// The empty strings and false go straight to the CommonAlert constructor; the editor
		// content and anchor are supplied through SetEditor before showing.
		CommonAlert alert = new CommonAlert(mainActivity, "", "", "", false);
		alert.SetEditor(textContent, anchor, listener);
		Log("show alert");
		alert.Show();
	}

	public static int GetCurrentDay() {
		Calendar calendar = Calendar.getInstance();
		// Day of the month (1 to 31) in the default time zone.
		int day = calendar.get(Calendar.DATE);
		return day;
	}

	public static String getDirName(String foldName) {
		// Keeps the trailing slash. For example, "a/b/c.mp3" gives "a/b/", and a name without "/"
		// gives null, so PrepareDir needs a path containing a slash.
		int posA = foldName.lastIndexOf("/");
		if (posA != -1)
			return foldName.substring(0, posA + 1);
		return null;
	}

	public static void PrepareDir(String fname) {
		File fdir = new File(getDirName(fname));
		if (!fdir.exists())
			fdir.mkdirs();
	}

	public static boolean HasChinese(String s) {
		// Looks for at least one character in the common CJK ideograph block.
		Pattern pat = Pattern.compile("[\u4e00-\u9fa5]");
		Matcher matcher = pat.matcher(s);
		boolean flag = false;
		if (matcher.find())
			flag = true;
		return flag;
	}

	public static boolean checkIsWired(Context mContext) {
		AudioManager mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		boolean isWiredConnected = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			AudioDeviceInfo[] audioDevices = mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
			for (AudioDeviceInfo deviceInfo : audioDevices) {
				// Wired headphones or headset end the scan as true. So do Bluetooth A2DP, SCO and
				// telephony outputs, so a true result means any non-speaker route listed here.
				if (deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
						|| deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
					isWiredConnected = true;
					break;
				}
				if (deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
						|| deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
						|| deviceInfo.getType() == AudioDeviceInfo.TYPE_TELEPHONY) {
					isWiredConnected = true;
					break;
				}
			}
		} else {
			// Before API 23 the same wider meaning is built from the legacy wired and Bluetooth
			// flags.
			isWiredConnected = mAudioManager.isWiredHeadsetOn();
			if (mAudioManager.isBluetoothScoOn() || mAudioManager.isBluetoothA2dpOn())
				isWiredConnected = true;
		}
		return isWiredConnected;
	}

	public static void NotifyAdapter(Activity ac, ListAdapter lstAdapter) {
		if (lstAdapter != null)
			lstAdapter.NotifyList();
	}

	public static String shellExec(String cmd) {

		Runtime runtime = Runtime.getRuntime();
		try {
			// Reads the command's standard output until end of stream and returns it. On
			// IOException the trace is printed and null is returned.
			Process process = runtime.exec(cmd);
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			int read;
			char[] buffer = new char[1024];
			StringBuffer output = new StringBuffer();
			while ((read = reader.read(buffer)) != -1) {
				output.append(buffer, 0, read);
			}
			reader.close();

			Log.i("shell", "shellExec: " + output);

			return output.toString();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;

	}

	/***
	 * 获取相应权限
	 *
	 * @return
	 */
	public static String getStoragePermissionString() {
		String sdPermission = "";
		// From API 30 this returns the all-files access permission; earlier versions get the
		// write-storage permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {//Android 11
			sdPermission =  "android.permission.MANAGE_EXTERNAL_STORAGE" ;//访问外部存储权限用于11及以上版本读取外部存储,(android 11 以上)可以管理所有文件访问
		} else {
			sdPermission =  "android.permission.WRITE_EXTERNAL_STORAGE" ;
		}
		return sdPermission;
	}
	/**
	 * 根据传入的 SVG，生成一个新的 Drawable 并着色
	 *
	 * @param resId    Drawable 对应的资源 Id
	 * @param colorRes 着色使用的颜色值
	 * @return 经过 tint 处理的 Drawable
	 */
	public static VectorDrawableCompat RenderSVG(Context context, int resId, int colorRes) {
		VectorDrawableCompat vdc = VectorDrawableCompat.create(context.getResources(), resId, context.getTheme());
		// colorRes goes straight to setTint, so it must be a resolved color int, not a resource
		// ID.
		vdc.setTint(colorRes);
		return vdc;
	}

	public static VectorDrawableCompat RenderSVG(Context context, int resId) {
		VectorDrawableCompat vdc = VectorDrawableCompat.create(context.getResources(), resId, context.getTheme());
		// The tint is the skin's current buttonBackground color, so the icon follows skin changes
		// each time it is rendered.
		vdc.setTint(SkinCompatResources.getColor(context, R.color.buttonBackground));
		return vdc;
	}

	public static void SetSkinDrawable(Context context, ImageButton btn, int resId) {
		btn.setImageDrawable(SkinCompatResources.getDrawable(context, resId));
	}

	public static void SetSkinVectorDrawable(Context context, ImageButton btn, int resId) {
		btn.setImageDrawable(RenderSVG(context, resId));
	}

	public static void SetWebViewDarkMode(WebView wvContent) {
		WebSettings settings = wvContent.getSettings();
		// On WebViews without FORCE_DARK support the settings are left untouched. Otherwise only
		// the skin named "black" turns forced dark on.
		if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
			String skinName = SkinCompatManager.getInstance().getCurSkinName();
			if (skinName.equals("black")) {
				WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_ON);
			} else
				WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_OFF);
		}
	}

	/**
	 * Fixed feature switch; callers always get false.
	 */
	public static boolean isTraceEnable()
	{
		return false;
	}

	/**
	 * 一般震动提示
	 */
	public static void Vibrate(Context context, int milliseconds) {
		// The first context's vibrator service is cached in the static field and reused for all
		// later calls.
		if (mVibrator == null) {
			mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		}
		if (mVibrator != null) {
			mVibrator.vibrate(milliseconds);
		}
	}

	/**
	 * 按 pattern 震动一次（不重复），pattern 中依次为等待和震动的毫秒数
	 */
	public static void Vibrate(Context context, long[] pattern) {
		if (mVibrator == null) {
			mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		}
		if (mVibrator != null) {
			mVibrator.vibrate(pattern, -1);
		}
	}

	/**
	 * 双重震动 适用于最终结果提示
	 */
	public static void VibrateDouble(Context context) {
		//震动两次，每次 100ms，间隔震动时间 50ms
		long[] pattern = {20, 100, 50, 100};
		Vibrate(context, pattern);
	}

	/**
	 * 单次震动提示
	 */
	public static void VibrateSingle(Context context) {
		//等待 20ms 后震动 50ms
		long[] pattern = {20, 50};
		Vibrate(context, pattern);
	}

	/**
	 * 一般震动提示
	 */
	public static void VibrateShort(Context context) {
		//等待 20ms 后震动 15ms
		long[] pattern = {20, 15};
		Vibrate(context, pattern);
	}

	/**
	 * Only one timer exists: a new startTimer overwrites the name and start time of any running
	 * one.
	 */
	public static void startTimer(String name) {
		sTimer = name;
		lStartTime = System.currentTimeMillis();
	}

	public static void getDuration() {
		// Logs the elapsed milliseconds since the last startTimer, and only in debuggable builds,
		// because it goes through PerfLog.
		PerfLog(sTimer + " duration:" + (System.currentTimeMillis() - lStartTime));
	}

	public static SpannableString getHighLightKeyWord(int color, String content, String matchStr) {
		SpannableString ss = new SpannableString(content);
		// matchStr is compiled as a regular expression, so characters such as "." or "(" act as
		// regex syntax. Every match gets its own color span.
		Pattern p = Pattern.compile(matchStr);
		Matcher m = p.matcher(ss);
		while (m.find()) {
			int start = m.start();
			int end = m.end();
			ss.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return ss;
	}

	/**
	 * Fixed feature switches; each returns a constant, so changing behavior means editing the
	 * return value.
	 */
	public static boolean isAsyncInflater()
	{
		return true;
	}

	public static boolean isKuaishouLianmengAD()
	{
		return true;
	}

	public static boolean isChuanShanjiaAD()
	{
		return false;
	}

	public static String getByteString(byte[] bdata)
	{
		String sStr = "";
		// Formats exactly the first 32 bytes as uppercase hex without zero padding, so bdata must
		// hold at least 32 bytes. For example, 0x0A becomes "A," and 0xFF becomes "FF,".
		for (int i=0; i<32; i++)
		{
			sStr += Integer.toHexString(bdata[i]&0xff).toUpperCase(Locale.ROOT) + ",";
		}
		return sStr;
	}

	public static String getFileSizeString(String szView)
	{
		if (szView == null || szView.length() == 0)
			return "";
		// The input must parse as a number, or NumberFormatException is thrown. For example,
		// "1536" gives "1KB" (truncated), and "3145728" gives "3.0MB". The default locale decides
		// the decimal separator.
		float fView = Float.parseFloat(szView);
		if (fView < sizeK) {
			return String.format("%d", (int)fView) + "B";
		} else if (fView < sizeM) {
			return String.format("%d", (int)(fView/sizeK)) + "KB";
		} else if (fView < sizeG) {
			return String.format("%.1f",fView/sizeM) + "MB";
		} else {
			return String.format("%.1f",fView/sizeG) + "GB";
		}
	}

}
