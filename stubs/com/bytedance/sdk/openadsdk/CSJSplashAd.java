// Stand-in for the ByteDance ad SDK's CSJSplashAd. The stand-in loader never produces one; the
// type exists for the callers' listeners.
package com.bytedance.sdk.openadsdk;

import android.view.ViewGroup;

public interface CSJSplashAd {
    void setSplashAdListener(SplashAdListener listener);

    void showSplashView(ViewGroup container);

    /** b and a are the SDK's show and click callbacks (the callers' names). */
    interface SplashAdListener {
        void b(CSJSplashAd ad);

        void a(CSJSplashAd ad);

        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }
}
