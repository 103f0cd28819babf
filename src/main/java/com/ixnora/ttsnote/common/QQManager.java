/*
 * Wraps the Tencent QQ SDK for login, logout, restoring a session from a token JSON, and sharing a
 * link or a local file. The constructor builds the SDK instance and stores it in the static
 * mTencent field, which every QQManager shares, so the most recently built instance replaces
 * earlier ones. login, getQQToken, isSessionValid and shareText all use mTencent without a null
 * check, so a QQManager must be constructed first. Only logout checks for null.
 */
package com.ixnora.ttsnote.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.ixnora.ttsnote.utils.StorageHelper;
import com.tencent.connect.auth.QQToken;
import com.tencent.connect.common.Constants;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class QQManager {

    public static final String APP_ID = "YOUR_QQ_APP_ID";
    public static final String APP_AUTHORITIES = "com.ixnora.ttsnote.login.fileprovider";

    public static final String WX_APP_ID = "YOUR_WX_APP_ID";

    /**
     * mTencent and mOpenId are static and outlive any one QQManager, while mActivity belongs to
     * each instance and is used for file URIs and starting the share activity.
     */
    private static Tencent mTencent;
    private static String mOpenId = "";
    private Activity mActivity;

    public QQManager(Activity activity){
        mActivity = activity;
        // Tencent类是SDK的主要类
        mTencent = Tencent.createInstance(APP_ID, activity, APP_AUTHORITIES);
        Tencent.setIsPermissionGranted(true);
    }

    public void login(Activity activity, IUiListener loginListener){
        HashMap<String, Object> input = new HashMap<String, Object>();
        // Scope "all" asks for every permission, and the two flags turn off QR-code login and the
        // download prompt.
        input.put(Constants.KEY_SCOPE, "all");
        input.put(Constants.KEY_QRCODE, false);
        input.put(Constants.KEY_ENABLE_SHOW_DOWNLOAD_URL, false);// 不显示Qzone应用下载引导
        mTencent.login(activity, loginListener, input);
    }

    public void logout(Activity activity){
        if (mTencent != null){
            mTencent.logout(activity);
        }
    }

    public void initOpenidAndToken(JSONObject jsonObject) {
        try {
            String token = jsonObject.getString("access_token");
            String expires = jsonObject.getString("expires_in");
            mOpenId = jsonObject.getString("openid");
            // The token is set only when all three fields are non-empty. Because mOpenId is
            // assigned before this check, an empty token still leaves mOpenId updated while the
            // SDK keeps its old session. Any missing key throws out of getString and is swallowed,
            // leaving the SDK unchanged.
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
                    && !TextUtils.isEmpty(mOpenId)) {
                mTencent.setAccessToken(token, expires);
                mTencent.setOpenId(mOpenId);
            }
        } catch(Exception e) {
        }
    }

    public QQToken getQQToken(){
        return mTencent.getQQToken();
    }

    public boolean isSessionValid(){
        return mTencent.isSessionValid();
    }

    public void shareText(Activity activity){
        Bundle params = new Bundle();
        params.putString("title", "动听笔记");
        params.putString("summary", "发现一款好用的软件,快来试试吧.");
        params.putString("targetUrl", "https://m.pp.cn/detail.html?appid=YOUR_APP_ID");
        File file = new File("/sdcard/Download/ic_doc_apk.png");
        FileProvider.getUriForFile(mActivity, "com.ixnora.ttsnote.fileprovider", file);

        params.putString("imageLocalUrl", "/sdcard/Download/ic_doc_apk.png");
        params.putString("imageUrl", "/sdcard/Download/ic_doc_apk.png");
        params.putString("appName", "动听笔记");
        mTencent.shareToQQ(activity, params, null); // 不需要分享回调，传入null
    }

    public void shareFile(String filePath){
        File file = new File(filePath);
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                FileProvider.getUriForFile(mActivity.getApplicationContext(),"com.ixnora.ttsnote.fileprovider", file)
                : Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType(StorageHelper.getMimeType(filePath));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // If no installed app handles ACTION_SEND for this MIME type, nothing is started and the
        // call returns silently.
        if (intent.resolveActivity(mActivity.getPackageManager()) != null){
            mActivity.startActivity(intent);
        }
    }

    public void shareAudio(String filePath){
    }
}
