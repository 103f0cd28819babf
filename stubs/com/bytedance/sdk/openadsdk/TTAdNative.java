// Stand-in for the ByteDance ad SDK's TTAdNative ad loader. No ad is ever loaded: every request
// answers with the "no ad" error callback, posted to the main looper as the SDK delivers its
// callbacks there. Nothing here can lead to a reward.
package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;

public class TTAdNative {
    /** The SDK's "no ad filled" error code. */
    private static final int NO_AD = 20001;

    TTAdNative() {
    }

    private static String noAdMessage(AdSlot adSlot) {
        return "无可用广告 (no ad SDK in this build), slot " + (adSlot == null ? null : adSlot.getCodeId());
    }

    public void loadRewardVideoAd(AdSlot adSlot, final RewardVideoAdListener listener) {
        final String message = noAdMessage(adSlot);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(NO_AD, message);
            }
        });
    }

    public void loadSplashAd(AdSlot adSlot, final CSJSplashAdListener listener, int timeoutMs) {
        final CSJAdError error = new CSJAdError(NO_AD, noAdMessage(adSlot));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSplashLoadFail(error);
            }
        });
    }

    /** b is called with the loaded ad, c when its video is cached (the callers' names). */
    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoCached();

        void b(TTRewardVideoAd ad);

        void c(TTRewardVideoAd ad);
    }

    /** a is called when the splash ad loaded, d when it rendered (the callers' names). */
    public interface CSJSplashAdListener {
        void onSplashLoadFail(CSJAdError error);

        void d(CSJSplashAd ad);

        void a(CSJSplashAd ad);

        void onSplashRenderFail(CSJSplashAd ad, CSJAdError error);
    }
}
