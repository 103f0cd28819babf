/*
 * Converts dp to pixels through CommonTools.dip2px; all three methods return the same value for
 * the same arguments.
 */
package util;

import android.content.Context;

import com.ixnora.ttsnote.common.CommonTools;

/** dp to pixels. */
public class DisplayUtil {

    public static int dpToPx(Context context, float dp) {
        return CommonTools.dip2px(context, dp);
    }

    public static int getDimenPx(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int toPx(Context context, float dp) {
        return dpToPx(context, dp);
    }
}
