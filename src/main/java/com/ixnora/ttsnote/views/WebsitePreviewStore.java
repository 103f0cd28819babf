/*
 * Saves and deletes small PNG snapshots of a WebView, one per URL, in a website_previews folder
 * under the app's files directory, named by the SHA-1 hex of the trimmed URL. Callers register the
 * page on screen with setActiveSession, then either schedule a delayed capture through a
 * main-looper handler or capture the registered view at once. clearActiveSession drops the
 * registration and any pending capture. All state is static and shared: the active URL, a weak
 * reference to its WebView so the view can still be collected, and the one pending Runnable.
 */
package com.ixnora.ttsnote.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;

import util.Logger;

public final class WebsitePreviewStore {
    /**
     * Longest side, in pixels, of a saved preview; larger captures are scaled down to it.
     */
    private static final int IMAGE_MAX_SIZE = 256;
    /**
     * Delay in milliseconds before a scheduled capture runs.
     */
    private static final int DELAYED_CAPTURE_MS = 400;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Stored trimmed, so isActiveUrl trims the URL it compares against as well.
     */
    private static volatile String activeUrl;
    private static WeakReference<WebView> activeViewRef;
    private static Runnable pendingCapture;

    public static void setActiveSession(String url, WebView webView) {
        activeUrl = trimUrl(url);
        activeViewRef = webView == null ? null : new WeakReference<>(webView);
    }

    public static String getPreviewPath(Context context, String url) {
        File target = getPreviewFile(context, url);
        // Returns an empty string unless a non-empty preview file already exists for the URL.
        return target != null && target.isFile() && target.length() > 0 ? target.getAbsolutePath() : "";
    }

    public static boolean isActiveUrl(String url) {
        return !TextUtils.isEmpty(url) && !TextUtils.isEmpty(activeUrl) && activeUrl.equals(trimUrl(url));
    }

    public static void scheduleCapture(Context context, WebView webView, String url) {
        if (context == null || webView == null || TextUtils.isEmpty(url)) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        final String targetUrl = trimUrl(url);

        // Only the most recent capture request is kept
        handler.removeCallbacks(pendingCapture);
        pendingCapture = () -> captureNow(appContext, webView, targetUrl);
        // Off the main thread, the delay starts only when the main thread runs the outer post, and
        // the inner lambda reads pendingCapture then, scheduling whichever capture is latest at
        // that moment.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            handler.postDelayed(pendingCapture, DELAYED_CAPTURE_MS);
        } else {
            handler.post(() -> handler.postDelayed(pendingCapture, DELAYED_CAPTURE_MS));
        }
    }

    public static void captureActiveIfPossible(Context context) {
        if (context == null || TextUtils.isEmpty(activeUrl) || activeViewRef == null) {
            return;
        }
        WebView webView = activeViewRef.get();
        if (webView != null) {
            captureNow(context.getApplicationContext(), webView, activeUrl);
        }
    }

    /**
     * Skips views not yet laid out, with zero width or height. Draws the whole view into an
     * ARGB_8888 bitmap, scales it so the longer side is at most 256 pixels, and overwrites the
     * URL's file. Any failure, out-of-memory errors included since Throwable is caught, is logged
     * and swallowed.
     */
    public static void captureNow(Context context, WebView webView, String url) {
        if (context == null || webView == null || TextUtils.isEmpty(url)) {
            return;
        }
        int width = webView.getWidth();
        int height = webView.getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        try {
            Bitmap source = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            webView.draw(new Canvas(source));
            Bitmap scaled = scaleBitmap(source);
            // The source is recycled only when scaling produced a new bitmap, because scaleBitmap
            // returns the same object for small captures.
            if (scaled != source && !source.isRecycled()) {
                source.recycle();
            }
            File target = getPreviewFile(context, url);
            if (target == null) {
                if (scaled != null && !scaled.isRecycled()) {
                    scaled.recycle();
                }
                return;
            }
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            try (FileOutputStream fos = new FileOutputStream(target, false)) {
                // PNG is lossless, so the encoder ignores the quality argument.
                scaled.compress(Bitmap.CompressFormat.PNG, 92, fos);
                fos.flush();
            } finally {
                if (!scaled.isRecycled()) {
                    scaled.recycle();
                }
            }
            Logger.log("website preview saved url=" + url + ",path=" + target.getAbsolutePath() + ",active=" + isActiveUrl(url));
        } catch (Throwable e) {
            Logger.log("website preview capture failed: " + e.getMessage());
        }
    }

    public static void clearActiveSession() {
        activeUrl = null;
        activeViewRef = null;
        handler.removeCallbacks(pendingCapture);
        pendingCapture = null;
    }

    public static void deletePreview(Context context, String url) {
        File target = getPreviewFile(context, url);
        if (target != null && target.exists()) {
            boolean deleted = target.delete();
            if (!deleted) {
                Logger.log("website preview delete failed: " + target.getAbsolutePath());
            }
        }
    }

    /**
     * Only builds the path; the directory may not exist yet, and captureNow creates it before
     * writing.
     */
    private static File getPreviewFile(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return null;
        }
        File dir = new File(context.getFilesDir(), "website_previews");
        return new File(dir, previewFileName(url));
    }

    private static String trimUrl(String url) {
        return url == null ? "" : url.trim();
    }

    private static String previewFileName(String url) {
        return sha1Hex(trimUrl(url)) + ".png";
    }

    /**
     * Keeps the aspect ratio: a 1080x1920 capture gives largest 1920 and ratio 256/1920 ≈ 0.1333,
     * so the result is 144x256.
     */
    private static Bitmap scaleBitmap(Bitmap source) {
        if (source == null) {
            return null;
        }
        int largest = Math.max(source.getWidth(), source.getHeight());
        if (largest <= IMAGE_MAX_SIZE) {
            return source;
        }
        float ratio = IMAGE_MAX_SIZE / (float) largest;
        int width = Math.max(1, Math.round(source.getWidth() * ratio));
        int height = Math.max(1, Math.round(source.getHeight() * ratio));
        return Bitmap.createScaledBitmap(source, width, height, true);
    }

    /**
     * If SHA-1 or UTF-8 is unavailable, falls back to the hex of String.hashCode, which gives a
     * different file name for the same URL than the SHA-1 name.
     */
    private static String sha1Hex(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = digest.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // A negative byte is formatted as its unsigned value, so each byte gives exactly
                // two hex digits and a SHA-1 name has 40.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return Integer.toHexString(text.hashCode());
        }
    }
}
