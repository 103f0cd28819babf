// Stand-in for the Xiaomi MiMo ad SDK's SplashAd. No ad is ever loaded: loads answer
// onAdLoadFailed (and a show, which needs a loaded ad, answers onAdRenderFailed), posted to the
// main looper, so the splash screen moves on.
package com.miui.zeus.mimo.sdk;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.Map;

public class SplashAd {
    private static final int NO_AD = -1;

    public void setMute(boolean mute) {
    }

    public void loadAd(String tagId, final SplashAdLoadListener listener) {
        final String message = "no ad SDK in this build, tag " + tagId;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdLoadFailed(NO_AD, message);
            }
        });
    }

    public void showAd(ViewGroup container, final SplashAdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdRenderFailed(NO_AD, "no ad loaded");
            }
        });
    }

    /** Extra data of the loaded ad (such as "price"): none, as nothing is loaded. */
    public Map<String, Object> getMediaExtraInfo() {
        return Collections.emptyMap();
    }

    public void destroy() {
    }

    public interface SplashAdListener {
        void onAdDismissed();

        void onAdLoaded();

        void onAdShow();

        void onAdRenderFailed(int errorCode, String errorMessage);

        void onAdLoadFailed(int errorCode, String errorMessage);

        void onAdClick();
    }

    public interface SplashAdLoadListener {
        void onAdLoadFailed(int errorCode, String errorMsg);

        void onAdRequestSuccess();

        void onAdLoaded();
    }
}
