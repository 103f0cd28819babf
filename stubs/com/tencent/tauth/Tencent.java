// Stand-in for the QQ open SDK's Tencent class (QQ login and share). There is no QQ here: login,
// share and user-info requests are answered with onError on the main looper, and the session is
// never valid, so no sign-in can come from this class.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import java.util.HashMap;

public class Tencent {
    /** The error code reported for every request. */
    private static final int ERROR_NOT_AVAILABLE = -1;

    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context, String authorities) {
        return new Tencent(appId);
    }

    public static void setIsPermissionGranted(boolean granted) {
    }

    /** Posts listener.onError(error) to the main looper; a null listener is skipped. */
    private static void reportError(final IUiListener listener, String message) {
        if (listener == null) {
            return;
        }
        final UiError error = new UiError(ERROR_NOT_AVAILABLE, message, null);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }

    public void login(Activity activity, IUiListener listener, HashMap<String, Object> params) {
        reportError(listener, "QQ login is not available in this build");
    }

    public void logout(Context context) {
        token.setAccessToken(null, null);
        token.setOpenId(null);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public QQToken getQQToken() {
        return token;
    }

    /** No QQ login can have happened here, so there is never a valid session. */
    public boolean isSessionValid() {
        return false;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        reportError(listener, "QQ share is not available in this build");
    }

    /** No QQ activity is ever started, so no result is handled. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}
