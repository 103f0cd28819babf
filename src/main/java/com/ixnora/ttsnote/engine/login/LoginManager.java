/*
 * Static front end for QQ sign-in through QQManager and the Tencent SDK. Init must run before
 * LoginQQ, LogoutQQ or initOpenidAndToken, since they use mQQManager without a null check. LoginQQ
 * stores the activity and starts the login, and the host activity's results go through
 * onActivityResult to the SDK. updateUserInfo then requests the profile with the session's token.
 * On completion a new thread downloads and saves the avatar, records the nickname as last user and
 * in SessionHandler, and registers the open id with the server.
 */
package com.ixnora.ttsnote.engine.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.ixnora.ttsnote.common.CommonTools;
import com.ixnora.ttsnote.common.QQManager;
import com.ixnora.ttsnote.engine.PrefsHelper;
import com.ixnora.ttsnote.engine.web.HttpTools;
import com.sp.ispeecher.Tools.FileBrowse;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.DefaultUiListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {

	/**
	 * Reset to false by LoginQQ and set to true once the profile request completes.
	 */
	public static boolean isServerSideLogin = false;
	public static final String WX_ACTION = "action";
	public static final String WX_ACTION_INVITE = "invite";

	public static final String WX_RESULT = "result";
	public static final String WX_RESULT_CODE = "ret";
	public static final String WX_RESULT_MSG = "msg";
	
	/**
	 * Written in updateUserInfo before the profile request, then read by the background thread for
	 * server registration.
	 */
	private static String mOpenId = "";

	public static class ShowMsgActivity {
		public static final String BAThumbData = "showmsg_thumb_data";
		public static final String SMessage = "showmsg_message";
		public static final String STitle = "showmsg_title";
	}

	private static QQManager mQQManager;

	public static void Init(Activity a) {
		mQQManager = new QQManager(a);
	}

	/**
	 * Set only by LoginQQ; the updateUserInfo callbacks use it for dialogs and the session, so
	 * LoginQQ must come first.
	 */
	private static Activity mActivity;

	public static void LoginQQ(Activity a, IUiListener listener) {
		mActivity = a;
		mQQManager.login(a, listener);
		// 标识只是客户端登录
		isServerSideLogin = false;

		Log.d("SDKQQAgentPref", "FirstLaunch_SDK:"
				+ SystemClock.elapsedRealtime());
	}

	public static void LogoutQQ(Activity a) {
		mQQManager.logout(a);
	}

	public static void onActivityResult(int requestCode, int resultCode,
			Intent data, IUiListener listener) {
		// Only request codes 11101 and 10102 are handed to the Tencent SDK; any other result is
		// just logged.
		CommonTools.Log("-->onActivityResult " + requestCode + " resultCode="
				+ resultCode);
		// QQ 登录 / 应用宝 请求码
		if (requestCode == 11101
				|| requestCode == 10102) {
			Tencent.onActivityResultData(requestCode, resultCode, data,
					listener);
		}
	}

	public static void initOpenidAndToken(JSONObject jsonObject) {
		mQQManager.initOpenidAndToken(jsonObject);
	}

	public static void updateUserInfo() {
		// Does nothing if Init never ran or the SDK reports no valid session.
		if (mQQManager != null && mQQManager.isSessionValid()) {
			IUiListener listener = new DefaultUiListener() {

				@Override
				public void onError(UiError e) {
					CommonTools.Log("");
					CommonTools.showToast(e.errorMessage);
					CommonTools.HideProgressDialog(mActivity);
				}

				@Override
				public void onComplete(final Object response) {
					Message msg = new Message();
					msg.obj = response;
					msg.what = 0;
					isServerSideLogin = true;
					// The avatar download, file save and server registration run on a new thread
					// rather than in the SDK callback.
					new Thread() {

						@Override
						public void run() {
							JSONObject json = (JSONObject) response;
							if (json.has("figureurl")) {
								Bitmap bitmap = null;
								String nickname = null;
								// getString throws JSONException when a key is absent, and the
								// catch below shows the message and hides the progress dialog.
								try {
									 bitmap = HttpTools.getbitmap(json.getString("figureurl_qq_2"));
									CommonTools.SaveBitmap(bitmap, FileBrowse.QQ_USER_ICON);
									 nickname = json.getString(
											"nickname");
									Intent intent = new Intent();
									intent.setAction("action_qq_login_success");
									intent.putExtra("action_qq_login_nickname",
											nickname);
									intent.putExtra("action_qq_login_bitmap", bitmap);
									PrefsHelper.getInstance().SetLastUser(nickname);
									
									SessionHandler sessionHandler = new SessionHandler(mActivity);
									// Login type 1 tells SessionHandler.logoutUser to also call
									// LogoutQQ.
									sessionHandler.loginUser(nickname, null, 1);
									HttpTools.RegisteAndLogin(mActivity, mOpenId, nickname);
								} catch (JSONException e) {
									CommonTools.showToast(e.getMessage());
									CommonTools.HideProgressDialog(mActivity);
								}
								
							}
						}
					}.start();
				}

				@Override
				public void onCancel() {
					CommonTools.Log("");
				}
			};
			// Captured before the request so the worker thread can read it when the response
			// arrives.
			mOpenId = mQQManager.getQQToken().getOpenId();
			UserInfo info = new UserInfo(mActivity,
					mQQManager.getQQToken());
			info.getUserInfo(listener);
			CommonTools.Log("");
		}
	}


}
