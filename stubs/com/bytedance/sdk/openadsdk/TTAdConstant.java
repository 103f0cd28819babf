// Stand-in for the ByteDance ad SDK's TTAdConstant: only the ad scene the callers name.
package com.bytedance.sdk.openadsdk;

public final class TTAdConstant {
    private TTAdConstant() {
    }

    public enum RitScenes {
        CUSTOMIZE_SCENES
    }
}
