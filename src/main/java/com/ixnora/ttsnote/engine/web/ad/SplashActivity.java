/*
 * Runs the splash screen: it either shows a splash ad or forwards to the main screen. onCreate
 * first closes a duplicate launcher start when the activity is not the task root, then reads the
 * slot ID and display flags from the intent. It then calls loadSplashAd, which skips the ad unless
 * PreferenceStore enables it or the screen was opened from settings. A load or render failure, a
 * finishing activity, or a resume after being stopped all go to the main screen through
 * MainNavigator. A shown ad passes its close event to SplashAdCallback, which either finishes the
 * activity or starts the main intent.
 */
package com.ixnora.ttsnote.engine.web.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import adsupport.AdManagerHolder;
import adsupport.MainNavigator;
import adsupport.SplashAdSettings;
import common.ToastUtil;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.views.BaseActivity;

import util.Logger;
import prefs.PreferenceStore;

import java.lang.ref.WeakReference;

public class SplashActivity extends BaseActivity {
    private TTAdNative adNative;
    private FrameLayout splashContainer;
    /**
     * Used unless the intent carries a non-empty splash_rit.
     */
    private String splashRit = "YOUR_SPLASH_CODE_ID";
    private boolean isExpress = false;
    private boolean isHalfSize = false;
    private boolean isClickEye = false;

    //是否从设置页打开
    private boolean openSettings = false;
    private LinearLayout bottomContainer;
    private FrameLayout secondaryContainer;
    /**
     * Set in onStop and checked in onResume.
     */
    private boolean stopped;
    private Activity activity = null;
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        activity = this;
        ToastUtil.debugLog("SplashActivity onCreate start");

        Intent intent = getIntent();
        //非任务栈根部且由桌面图标重新启动时直接关闭
        if (!this.isTaskRoot()) {
            // A task already exists below this screen, so a fresh launcher start finishes here,
            // before any layout or ad work.
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                Logger.debug("Reenter fail,finish" );
                finish();
                return;
            }
        }

        AdManagerHolder.get().requestPermissionIfNecessary(this);

        // Read before loadSplashAd, because it decides whether a disabled splash ad is still
        // loaded.
        openSettings = intent.getBooleanExtra("intent_settings_splash", false);

        setContentView(R.layout.activity_splash_demo);
        splashContainer = (FrameLayout) findViewById(R.id.splash_container);
        bottomContainer = (LinearLayout) findViewById(R.id.ll_splash_logo_container);
        secondaryContainer = (FrameLayout) findViewById(R.id.fl_splash_second_container);
        adNative = AdManagerHolder.get().createAdNative(this);
        // Must run before loadSplashAd so that splashRit and isExpress are already set when the
        // slot is built.
        readIntentExtras();
        Logger.debug("loadSplashAd,version = " + TTAdSdk.getAdManager().getSDKVersion() );
        loadSplashAd();
    }

    /**
     * 读取intent透传参数
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        String id = intent.getStringExtra("splash_rit");
        if (!TextUtils.isEmpty(id)) {
            splashRit = id;
        }
        isExpress = intent.getBooleanExtra("is_express", false);
        isHalfSize = intent.getBooleanExtra("is_half_size", false);
        isClickEye = intent.getBooleanExtra("is_splash_click_eye", false);
    }

    /**
     * 加载开屏广告
     **/
    private void loadSplashAd() {
        // This runs on every call, including the early return to the main screen below.
        SplashAdSettings.getInstance().setEnabled(false);
        AdSlot adSlot = null;
        AdSlot.Builder adSlotBuilder = new AdSlot.Builder()
                .g(splashRit);
        // Both branches request 1080 by 1920: express slots as a view size, the others as an image
        // size.
        if (isExpress) {
            adSlotBuilder.setExpressViewAcceptedSize(1080, 1920);
        } else {
            adSlotBuilder.setImageAcceptedSize(1080, 1920);
        }
        adSlot = adSlotBuilder.build();

        // Built before the enable check, so it exists even when the ad is skipped.
        CSJSplashAd.SplashAdListener adLoadListener = new SplashAdCallback(this, isClickEye);

        //未开启开屏广告且不是从设置页打开时不加载,直接进入主界面
        if (!PreferenceStore.getInstance().isSplashAdEnabled() && !openSettings) {
            MainNavigator.goToMain(activity);
            return;
        }

        adNative.loadSplashAd(adSlot, new TTAdNative.CSJSplashAdListener() {
            @Override
            public void onSplashLoadFail(CSJAdError error) {
                MainNavigator.goToMain(activity);
            }

            @Override
            public void d(CSJSplashAd ad) {
                // A null ad returns without navigating, leaving this screen in place.
                if (ad == null) {
                    return;
                }
                ad.setSplashAdListener(adLoadListener);
                // A missing container or a finishing activity goes to the main screen instead of
                // showing the ad.
                if (splashContainer == null || isFinishing()) {
                    MainNavigator.goToMain(activity);
                    return;
                }
                // Clears the container first so the ad view is its only child.
                splashContainer.removeAllViews();
                ad.showSplashView(splashContainer);
            }

            @Override
            public void a(CSJSplashAd ad) {
                Logger.debug("");
            }

            @Override
            public void onSplashRenderFail(CSJSplashAd ad, CSJAdError error) {
                MainNavigator.goToMain(activity);
            }

        }, 3000);
    }

    /**
     * Handles the splash close event. It keeps the activity in two ways: the strong field to read
     * the intent and finish, and the weak reference for navigating to the main screen.
     */
    public static class SplashAdCallback implements CSJSplashAd.SplashAdListener {
        private final Activity activity;
        private final boolean clickEye;

        public SplashAdCallback(Activity activity, boolean clickEye) {
            this.activityRef = new WeakReference<Activity>(activity);
            this.activity = activity;
            this.clickEye = clickEye;
        }

        public WeakReference activityRef;

        @Override
        public void b(CSJSplashAd ad) {
            Logger.debug("");
        }

        @Override
        public void a(CSJSplashAd ad) {
            Logger.debug("");
        }

        @Override
        public void onSplashAdClose(CSJSplashAd ad, int closeType) {
            // A close with type 1 from settings only finishes. Type 2 from settings grants a
            // reward, raises SPLASH_CLICK_COUNT (for example 4 becomes 5) and finishes. Every
            // other case goes to the main screen.
            Intent intent = activity.getIntent();
            boolean isOpened = intent.getBooleanExtra("intent_settings_splash", false);
            //从设置页打开时只关闭当前页，不进入主页
            if (closeType == 1) {
                if (isOpened) {
                    activity.finish();
                    return;
                }
            } else if (closeType == 2 && isOpened) {
                PreferenceStore.getInstance().grantReward();
                int openValue = PreferenceStore.getInt(PreferenceStore.SPLASH_CLICK_COUNT, 0);
                PreferenceStore.putInt(PreferenceStore.SPLASH_CLICK_COUNT, openValue + 1);
                activity.finish();
                return;
            }
            jumpToMain();
        }

        private void jumpToMain() {
            // Once the referenced activity is cleared, no navigation happens.
            if (this.activityRef.get() == null) {
                return;
            }
            // Starts the main intent, then finishes the splash so it leaves the back stack.
            Intent home = ToastUtil.createMainIntent((Context) this.activityRef.get());
            ((Activity) this.activityRef.get()).startActivity(home);
            ((Activity) this.activityRef.get()).finish();
        }
    }

    @Override
    public void onResume() {
        // Returning after onStop, for example after leaving during the ad, goes straight to the
        // main screen instead of resuming the splash.
        if (stopped) {
            MainNavigator.goToMain(activity);
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }
}
