// Stand-in for FloatingSearchView's Util: only the screen height helper.
package com.arlib.floatingsearchview.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public final class Util {
    private Util() {
    }

    /** The height of the activity's display, in pixels. */
    public static int getScreenHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }
}
