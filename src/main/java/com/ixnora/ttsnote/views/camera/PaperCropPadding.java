/*
 * Builds a padded copy of a photo so that crop corners falling outside the image get real pixels
 * to sit on. computePadding finds how far the finite corners, widened by a margin, reach past the
 * pixel range, and apply turns that into a larger bitmap. apply fills the new bitmap with the pad
 * color, draws the source at the left/top offset and shifts the corners by the same offset. When
 * no padding is needed, or the padded size would pass the cap, apply returns the source bitmap and
 * unshifted corner copies with padded false.
 */
package com.ixnora.ttsnote.views.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

/**
 * When quad corners lie outside the image bounds, this helper draws the full original
 * bitmap into a larger canvas filled with a pad color and translates the corners into
 * that canvas. Padding is only added on the sides the corners (plus a margin) extend past.
 */
public final class PaperCropPadding {

    public static final int DEFAULT_MARGIN_PX = 55;
    /**
     * Cap on each side of the padded bitmap; a larger result makes apply fall back to the unpadded
     * source.
     */
    private static final int MAX_DIMENSION_PX = 8000;
    /** Dark gray (0xFF262626). */
    public static final int DEFAULT_PAD_COLOR = -14277082;

    /**
     * padLeft and padTop are the offset added to every corner, so subtracting them maps a point in
     * the padded bitmap back to the source.
     */
    public static final class Result {
        public final Bitmap bitmap;
        public final PointF[] corners;
        public final boolean padded;
        public final int padLeft, padTop, padRight, padBottom;

        Result(Bitmap bitmap, PointF[] corners, boolean padded, int l, int t, int r, int b) {
            this.bitmap = bitmap;
            this.corners = corners;
            this.padded = padded;
            this.padLeft = l;
            this.padTop = t;
            this.padRight = r;
            this.padBottom = b;
        }
    }

    /**
     * @return padding as {left, top, right, bottom} in pixels; all zero if the input is invalid
     *         or no finite corner lies outside the image
     */
    static int[] computePadding(float[] pts, int w, int h, int margin) {
        // Fewer than eight values, or an image under 2 px on either side, yields no padding.
        if (pts == null || pts.length < 8 || w < 2 || h < 2) {
            return new int[]{0, 0, 0, 0};
        }
        // Bounds start at the image's pixel range, so minX and minY are never above 0 and maxX and
        // maxY never below the last pixel index.
        double minX = 0;
        double minY = 0;
        double maxX = w - 1.0;
        double maxY = h - 1.0;
        boolean outside = false;
        boolean any = false;
        for (int i = 0; i < 4; i++) {
            float x = pts[i * 2], y = pts[i * 2 + 1];
            // Non-finite corners are skipped here; if every corner is non-finite, no padding is
            // computed.
            if (!Float.isFinite(x) || !Float.isFinite(y)) {
                continue;
            }
            any = true;
            // A corner exactly on the last pixel index, such as x == w - 1, counts as inside.
            if (x < 0f || y < 0f || x > w - 1f || y > h - 1f) {
                outside = true;
            }
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
        }
        if (!any || !outside) {
            return new int[]{0, 0, 0, 0};
        }
        // Worked example with w=100, h=80, margin 55 and one corner at x=-10: L=65, while T, R and
        // B each come out at 55 because the bounds started at the image edges. Once any corner is
        // outside, every side gets at least the margin.
        double m = Math.max(0, margin);
        double pl = Math.floor(minX - m);
        double pt = Math.floor(minY - m);
        double pr = Math.ceil(maxX + m);
        double pb = Math.ceil(maxY + m);
        int L = (int) Math.max(0, Math.round(-pl));
        int T = (int) Math.max(0, Math.round(-pt));
        int R = (int) Math.max(0, Math.round(pr - (w - 1)));
        int B = (int) Math.max(0, Math.round(pb - (h - 1)));
        return new int[]{L, T, R, B};
    }

    /**
     * Uses DEFAULT_MARGIN_PX and DEFAULT_PAD_COLOR.
     */
    public static Result apply(Bitmap src, PointF[] corners) {
        return apply(src, corners, DEFAULT_MARGIN_PX, DEFAULT_PAD_COLOR);
    }

    private static PointF[] toPointArray(float[] flat) {
        PointF[] out = new PointF[4];
        for (int i = 0; i < 4; i++) {
            out[i] = new PointF(flat[i * 2], flat[i * 2 + 1]);
        }
        return out;
    }

    private static float[] toFloatArray(PointF[] c) {
        float[] f = new float[8];
        for (int i = 0; i < 4; i++) {
            PointF p = c[i];
            if (p == null) {
                return null;
            }
            f[i * 2] = p.x;
            f[i * 2 + 1] = p.y;
        }
        return f;
    }

    /**
     * Returns null when src or corners is null, when fewer than four corners are given, or when
     * any of the first four is null; corners past the fourth are ignored.
     */
    public static Result apply(Bitmap src, PointF[] corners, int margin, int padColor) {
        if (src == null || corners == null || corners.length < 4) {
            return null;
        }
        float[] flat = toFloatArray(corners);
        if (flat == null) {
            return null;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        int[] pd = computePadding(flat, w, h, margin);
        int pl = pd[0];
        int pt = pd[1];
        int pr = pd[2];
        int pb = pd[3];
        if (pl == 0 && pt == 0 && pr == 0 && pb == 0) {
            // Corners are always returned as new PointF objects, never the caller's array.
            return new Result(src, toPointArray(flat), false, 0, 0, 0, 0);
        }
        int nw = w + pl + pr;
        int nh = h + pt + pb;
        if (nw > MAX_DIMENSION_PX || nh > MAX_DIMENSION_PX) {
            return new Result(src, toPointArray(flat), false, 0, 0, 0, 0);
        }
        // Falls back to ARGB_8888 when the source reports no config.
        Bitmap.Config cfg = src.getConfig() != null ? src.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap out = Bitmap.createBitmap(nw, nh, cfg);
        Canvas c = new Canvas(out);
        // A pad color of 0, which is fully transparent, is replaced with opaque black.
        if (padColor == 0) {
            padColor = 0xFF000000;
        }
        c.drawColor(padColor);
        c.drawBitmap(src, pl, pt, null);
        // Corners move by the same left/top amount the source is drawn at, so they keep pointing
        // at the same image content.
        float[] q = flat.clone();
        for (int i = 0; i < 4; i++) {
            q[i * 2] += pl;
            q[i * 2 + 1] += pt;
        }
        return new Result(out, toPointArray(q), true, pl, pt, pr, pb);
    }
}
