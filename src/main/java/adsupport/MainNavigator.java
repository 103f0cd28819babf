package adsupport;

import android.app.Activity;

import common.ToastUtil;

/** Leaves the splash: for the main screen, or back to settings when the splash was opened from there. */
public class MainNavigator {

    public static void goToMain(Activity splash) {
        if (!splash.getIntent().getBooleanExtra("intent_settings_splash", false)) {
            splash.startActivity(ToastUtil.createMainIntent(splash));
        }
        splash.finish();
    }
}
