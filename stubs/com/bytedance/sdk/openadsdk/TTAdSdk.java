// Stand-in for the ByteDance (Pangle/CSJ) ad SDK's TTAdSdk entry point: hands out the one
// stand-in ad manager. No ad network is reached.
package com.bytedance.sdk.openadsdk;

public final class TTAdSdk {
    private static final TTAdManager MANAGER = new TTAdManager();

    private TTAdSdk() {
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }
}
