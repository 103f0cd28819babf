/*
 * Splash screen that loads a splash ad into a container when it starts. It opens MainActivity once
 * the ad is dismissed, fails to load or render, or the screen is resumed after a pause. Load and
 * render failures are also reported to PreferenceStore. onAdShow logs how long the ad took to
 * appear, measured from the startTime recorded in onCreate.
 */
package com.xiaomi.ad.demo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixnora.ttsnote.testapp.MainActivity;
import com.miui.zeus.mimo.sdk.SplashAd;

import util.Logger;
import prefs.PreferenceStore;

public class VerticalSplashAdActivity extends AppCompatActivity {

    private static final String TAG = "VerticalSplash";
    private ViewGroup adContainer;
    private SplashAd splashAd;
    /**
     * Set in onPause and checked in onResume, so returning to this screen after leaving it skips
     * the ad and goes straight to MainActivity.
     */
    private boolean paused = false;
    private SharedPreferences privacyPrefs;
    /**
     * Recorded in onCreate just before loading starts. onAdShow subtracts it from the current time
     * to log load-to-show time in milliseconds.
     */
    private long startTime;

    private SplashAd.SplashAdListener splashListener = new SplashAd.SplashAdListener() {
        @Override
        public void onAdDismissed() {
            Log.e(TAG, "onAdDismissed");
            goToMain();
        }

        @Override
        public void onAdLoaded() {
            Log.e(TAG, "onAdLoaded");
        }

        @Override
        public void onAdShow() {
            long showTime = (System.currentTimeMillis() - startTime);
            Log.d(TAG, "Vertical splashAd  ad load success, use time: " + showTime + "ms");
            Log.e(TAG, "onAdShow");
        }

        @Override
        public void onAdRenderFailed(int errorCode, String errorMessage) {
            Log.e(TAG, "onAdRenderFailed");
            PreferenceStore.onAdFailed();
            goToMain();
        }

        @Override
        public void onAdLoadFailed(int errorCode, String errorMessage) {
            Log.e(TAG, "onAdLoadFailed errorCode=" + errorCode + ",errorMessage=" + errorMessage);
            Toast.makeText(VerticalSplashAdActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            PreferenceStore.onAdFailed();
            goToMain();
        }

        @Override
        public void onAdClick() {
            Log.e(TAG, "onAdClick");
        }
    };

    /**
     * Starts MainActivity and finishes this activity, so back navigation does not return to the
     * splash screen.
     */
    private void goToMain() {
        Intent intent = new Intent(VerticalSplashAdActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }


    private void loadSplashAd() {
        getPrivacyPrefs().getString("privacy_value", null);

        Log.i(TAG, "已同意隐私协议，广告已处于可以状态...");

        // A new SplashAd is created for each load and kept in the field, so onDestroy can destroy
        // it.
        splashAd = new SplashAd();
        splashAd.setMute(true);
        splashAd.loadAd("3125ecf6aa9ae28e656aaebabedc7da1", new SplashAd.SplashAdLoadListener() {
            @Override
            public void onAdLoadFailed(int errorCode, String errorMsg) {
                Logger.d("errorCode = " + errorCode + ",errorMsg = " + errorMsg);
                PreferenceStore.onAdFailed();
                goToMain();
            }

            @Override
            public void onAdRequestSuccess() {

            }

            @Override
            public void onAdLoaded() {
                Log.i(TAG, "price====" + splashAd.getMediaExtraInfo().get("price"));
                // The ad is shown only after onAdLoaded and is placed in adContainer, with later
                // events going to splashListener.
                splashAd.showAd(adContainer, splashListener);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vertical_splash_ad_demo);
        adContainer = findViewById(R.id.view_ad_container);
        startTime = System.currentTimeMillis();
        loadSplashAd();
    }

    @Override
    protected void onDestroy() {
        // destroy is wrapped in a try, so an exception from the ad object cannot stop
        // super.onDestroy from running.
        try {
            if(splashAd != null) {
                splashAd.destroy();
            }
        } catch (Exception e) {
            Log.e(TAG, "onDestroy Exception:" + e.getMessage());
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(paused) {
            goToMain();
        }
    }

    /**
     * Opens the private preferences file on first use and caches it, so later calls return the
     * same instance.
     */
    public SharedPreferences getPrivacyPrefs() {
        if(privacyPrefs == null) {
            privacyPrefs = getSharedPreferences("privacy_pfs", Context.MODE_PRIVATE);
        }

        return privacyPrefs;
    }

}
