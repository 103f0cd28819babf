/*
 * Gives out the ad SDK's manager, fetched from TTAdSdk on each call.
 */
package adsupport;

import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;

/** The ad SDK's manager. */
public class AdManagerHolder {

    public static TTAdManager get() {
        return TTAdSdk.getAdManager();
    }
}
