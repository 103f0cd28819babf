/*
 * Holds an Activity and can open a URL with a view intent through a given Context, so the system
 * picks the app that handles it.
 */
package com.sp.ispeecher.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ApkInstaller {

	private Activity mActivity;

	public ApkInstaller(Activity activity) {
		this.mActivity = activity;
	}

	private boolean processInstall(Context context, String url, String extmsg) {
		Uri uri = Uri.parse(url);
		context.startActivity(new Intent("android.intent.action.VIEW", uri));
		return true;
	}

	public void install() {
	}
}
