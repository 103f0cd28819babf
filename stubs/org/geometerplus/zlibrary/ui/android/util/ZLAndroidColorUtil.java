// Stand-in for the FBReader core's ZLAndroidColorUtil: ZLColor to an Android colour int.
package org.geometerplus.zlibrary.ui.android.util;

import android.graphics.Color;

import org.geometerplus.zlibrary.core.util.ZLColor;

public final class ZLAndroidColorUtil {
    private ZLAndroidColorUtil() {
    }

    /** Opaque 0xAARRGGBB. */
    public static int rgb(ZLColor color) {
        return Color.rgb(color.Red, color.Green, color.Blue);
    }
}
