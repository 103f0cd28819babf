// Stand-in for the ByteDance ad SDK's TTAdManager: creates ad loaders that never load an ad.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {
    TTAdManager() {
    }

    public String getSDKVersion() {
        return "stand-in (no ads)";
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative();
    }

    /** There is no ad SDK here that would need permissions. */
    public void requestPermissionIfNecessary(Context context) {
    }
}
