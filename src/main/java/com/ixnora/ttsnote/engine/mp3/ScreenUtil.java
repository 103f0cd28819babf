/*
 * Reads screen size and pixel density from the application context's WindowManager and converts
 * between dp and px. Every public method returns 0 for a null context, and the sizes fall back to
 * 0 when no WindowManager is available.
 */
package com.ixnora.ttsnote.engine.mp3;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenUtil {

    private static DisplayMetrics getDisplayMetrics(Context context) {
        // Metrics come from the default display and are read again on every call.
        WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return null;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /**
     * 屏幕宽高
     */
    public static android.graphics.Point getScreenSize(Context context) {
        return new android.graphics.Point(getScreenWidth(context), getScreenHeight(context));
    }

    /**
     * 获得屏幕宽
     */
    public static int getScreenWidth(Context context) {
        if (context == null) return 0;
        DisplayMetrics metrics = getDisplayMetrics(context);
        return metrics == null ? 0 : metrics.widthPixels;
    }

    /**
     * 获得屏幕高
     */
    public static int getScreenHeight(Context context) {
        if (context == null) return 0;
        DisplayMetrics metrics = getDisplayMetrics(context);
        return metrics == null ? 0 : metrics.heightPixels;
    }

    /**
     * 将dp转换为px
     */
    public static int dp2px(Context context, int dp) {
        if (context == null) return 0;
        DisplayMetrics metrics = getDisplayMetrics(context);
        float density = metrics == null ? 0 : metrics.density;
        // Adding 0.5 before truncating rounds to the nearest value: 10 dp at density 2.75 gives
        // 27.5+0.5, so 28 px.
        return (int) (dp * density + 0.5f);
    }

    /**
     * 将px转换为dp
     */
    public static int px2dp(Context context, int px) {
        if (context == null) return 0;
        DisplayMetrics metrics = getDisplayMetrics(context);
        float density = metrics == null ? 0 : metrics.density;
        // The same rounding in reverse: 28 px at density 2.75 gives 10.18+0.5, so 10 dp.
        return (int) (px / density + 0.5f);
    }
}
