package util;

import android.content.Context;

import com.ixnora.ttsnote.common.CommonTools;
import com.sp.ispeecher.Tools.FileBrowse;

import java.util.Locale;

/** Log lines, dp conversion and the app's temporary folder, over CommonTools and FileBrowse. */
public class Logger {

    public static void d(String s) {
        CommonTools.Log(s);
    }

    public static void debug(String s) {
        CommonTools.Log(s);
    }

    public static void info(String s) {
        CommonTools.Log(s);
    }

    public static void log(String s) {
        CommonTools.Log(s);
    }

    public static void e(String s) {
        CommonTools.Log("error," + s);
    }

    public static void logError(Throwable t) {
        CommonTools.Log("error," + android.util.Log.getStackTraceString(t));
    }

    public static void logException(Throwable t) {
        logError(t);
    }

    public static int dpToPx(Context context, float dp) {
        return CommonTools.dip2px(context, dp);
    }

    public static int dp2px(Context context, float dp) {
        return CommonTools.dip2px(context, dp);
    }

    public static String getStoragePermission() {
        return CommonTools.getStoragePermissionString();
    }

    /** The app's folder on storage; blank until FileBrowse.RootPath has run. */
    public static String cacheRootPath() {
        return FileBrowse.SD_APP_ROOT;
    }

    public static String getTempRoot() {
        return FileBrowse.SD_APP_ROOT;
    }

    /** A position counted in interleaved samples, as m:ss.SSS. */
    public static String formatTime(long samplePos, int sampleRate, int channels) {
        long ms = sampleRate <= 0 || channels <= 0 ? 0 : samplePos * 1000L / ((long) sampleRate * channels);
        return String.format(Locale.US, "%d:%02d.%03d", ms / 60000, ms / 1000 % 60, ms % 1000);
    }

    /** Two bytes of 16-bit little-endian PCM. */
    public static short bytesToShort(byte low, byte high) {
        return (short) ((low & 0xFF) | (high << 8));
    }
}
