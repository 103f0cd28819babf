/*
 * Finds the four corners of a sheet of paper in a photo and warps that region into an upright
 * rectangle. correct() is the entry point. detectCorners shrinks the image to at most 520px on its
 * longer side. findPaperQuad then marks bright, low-saturation pixels as paper using a threshold
 * derived from Otsu's method. It samples the left, right, top and bottom edges row by row and
 * column by column, fits a least-squares line to each edge, and intersects the lines into corners
 * ordered top-left, top-right, bottom-right, bottom-left. The corners are scaled back to full
 * resolution and checked for plausibility. warp() then maps them onto a rectangle through a
 * perspective matrix. When any step finds no usable quad it yields null, and correct() returns the
 * input bitmap instead.
 */
package com.ixnora.ttsnote.views.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 自动检测拍照图片中的纸张四边形，并输出透视矫正后的图片。
 */
public class DocumentPerspectiveCorrector {
    private static final String TAG = "DocumentPerspectiveCorrector";

    /**
     * The first value caps the longer side of the detection copy. The second caps the longer side
     * of the warped output.
     */
    private static final int DETECTION_MAX_SIZE = 520;
    private static final int OUTPUT_MAX_SIZE = 2600;

    public static Bitmap correct(Bitmap bitmap) {
        // Images smaller than 80px in either dimension are returned unchanged.
        if (bitmap == null || bitmap.getWidth() < 80 || bitmap.getHeight() < 80) {
            return bitmap;
        }

        PointF[] corners = detectCorners(bitmap);
        if (corners == null) {
            return bitmap;
        }

        Bitmap corrected = warp(bitmap, corners);
        // The result is either a newly created bitmap or the caller's own input, so callers must
        // handle both.
        return corrected != null ? corrected : bitmap;
    }

    static PointF[] detectCorners(Bitmap source) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        // scale is never above 1, so small images are analysed at native size. For example,
        // 4000x3000 gives scale 0.13 and a working size of 520x390.
        float scale = Math.min(1f, DETECTION_MAX_SIZE / (float) Math.max(sourceWidth, sourceHeight));

        Bitmap working = scale < 1f
                ? Bitmap.createScaledBitmap(
                source,
                Math.max(1, Math.round(sourceWidth * scale)),
                Math.max(1, Math.round(sourceHeight * scale)),
                true)
                : source;

        try {
            PointF[] corners = findPaperQuad(working);
            if (corners == null) {
                return null;
            }

            // Multiplying by the inverse scale maps working-copy coordinates back to the source.
            // For example, x 260 at scale 0.13 becomes 2000.
            float inverseScale = 1f / scale;
            PointF[] scaled = new PointF[4];
            for (int i = 0; i < corners.length; i++) {
                scaled[i] = new PointF(corners[i].x * inverseScale, corners[i].y * inverseScale);
            }
            // Plausibility is checked again against the full-size dimensions.
            return isPlausibleQuad(scaled, sourceWidth, sourceHeight) ? scaled : null;
        } finally {
            // Only the scaled copy is recycled. The caller's source bitmap is left untouched.
            if (working != source) {
                working.recycle();
            }
        }
    }

    private static PointF[] findPaperQuad(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int count = width * height;
        int[] pixels = new int[count];
        // Both arrays are row-major, with the pixel at (x, y) stored at index y * width + x.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        int[] luminance = new int[count];
        int[] histogram = new int[256];
        for (int i = 0; i < count; i++) {
            int y = luminance(pixels[i]);
            luminance[i] = y;
            histogram[y]++;
        }

        // The threshold is Otsu plus 10, clamped to [120, 210]. For example, Otsu 95 gives 120,
        // Otsu 150 gives 160, and Otsu 230 gives 210.
        int paperThreshold = Math.max(120, Math.min(210, otsuThreshold(histogram, count) + 10));
        // A null result means under 8% of the image looks like paper. Otherwise the bounds serve
        // as the fallback rectangle further down.
        PaperBounds bounds = findPaperBounds(luminance, pixels, width, height, paperThreshold);
        if (bounds == null) {
            return null;
        }

        List<RowPoint> leftRows = new ArrayList<>();
        List<RowPoint> rightRows = new ArrayList<>();
        List<ColumnPoint> topColumns = new ArrayList<>();
        List<ColumnPoint> bottomColumns = new ArrayList<>();

        for (int y = 0; y < height; y++) {
            int rowStart = y * width;
            int paperPixels = 0;
            for (int x = 0; x < width; x++) {
                int i = rowStart + x;
                if (isPaperPixel(luminance[i], pixels[i], paperThreshold)) {
                    paperPixels++;
                }
            }
            // Rows with too little paper are skipped. For example, at width 520 a row needs at
            // least 63 paper pixels.
            if (paperPixels < width * 0.12f) {
                continue;
            }

            // Bounds where the cumulative paper pixel count reaches 3% and 97% of the row total
            int minContinuous = Math.max(1, Math.round(paperPixels * 0.03f));
            int maxContinuous = Math.max(1, Math.round(paperPixels * 0.97f));
            int runLength = 0;
            int runStart = -1;
            int leftBound = -1;
            int rightBound = -1;
            // runLength is not reset on non-paper pixels. For example, a row with 200 paper pixels
            // puts the left bound at the 6th paper pixel and the right bound at the 194th.
            for (int x = 0; x < width; x++) {
                int i = rowStart + x;
                if (isPaperPixel(luminance[i], pixels[i], paperThreshold)) {
                    runLength++;
                    if (runStart < 0 && runLength >= minContinuous) {
                        runStart = x;
                    }
                    if (runLength >= maxContinuous) {
                        leftBound = runStart;
                        rightBound = x;
                        break;
                    }
                }
            }
            // Each accepted row contributes one sample to both the left and right edge lists.
            if (leftBound >= 0 && rightBound > leftBound) {
                leftRows.add(new RowPoint(y, leftBound));
                rightRows.add(new RowPoint(y, rightBound));
            }
        }

        // This mirrors the row pass column by column and collects samples for the top and bottom
        // edges.
        for (int x = 0; x < width; x++) {
            int paperPixels = 0;
            for (int y = 0; y < height; y++) {
                int i = y * width + x;
                if (isPaperPixel(luminance[i], pixels[i], paperThreshold)) {
                    paperPixels++;
                }
            }
            if (paperPixels < height * 0.12f) {
                continue;
            }

            int minContinuous = Math.max(1, Math.round(paperPixels * 0.03f));
            int maxContinuous = Math.max(1, Math.round(paperPixels * 0.97f));
            int runLength = 0;
            int runStart = -1;
            int topBound = -1;
            int bottomBound = -1;
            for (int y = 0; y < height; y++) {
                int i = y * width + x;
                if (isPaperPixel(luminance[i], pixels[i], paperThreshold)) {
                    runLength++;
                    if (runStart < 0 && runLength >= minContinuous) {
                        runStart = y;
                    }
                    if (runLength >= maxContinuous) {
                        topBound = runStart;
                        bottomBound = y;
                        break;
                    }
                }
            }
            if (topBound >= 0 && bottomBound > topBound) {
                topColumns.add(new ColumnPoint(x, topBound));
                bottomColumns.add(new ColumnPoint(x, bottomBound));
            }
        }

        // Each edge is fitted independently. A null means too few samples survived for that edge.
        LineX left = fitRowLine(leftRows);
        LineX right = fitRowLine(rightRows);
        LineY top = fitColumnLine(topColumns);
        LineY bottom = fitColumnLine(bottomColumns);

        // If no edge could be fitted, the padded bounding rectangle is used as the quad.
        if (left == null && right == null && top == null && bottom == null) {
            PointF[] fallback = bounds.toCorners();
            return isPlausibleQuad(fallback, width, height) ? fallback : null;
        }

        // A missing edge is replaced by the matching side of the bounds as a slope-0 line. For
        // example, the left edge becomes the vertical line x = bounds.left.
        if (left == null) left = new LineX(0, bounds.left);
        if (right == null) right = new LineX(0, bounds.right);
        if (top == null) top = new LineY(0, bounds.top);
        if (bottom == null) bottom = new LineY(0, bounds.bottom);

        // The corner order TL, TR, BR, BL is the order isPlausibleQuad and perspectiveTransform
        // expect.
        PointF topLeft = intersect(left, top);
        PointF topRight = intersect(right, top);
        PointF bottomRight = intersect(right, bottom);
        PointF bottomLeft = intersect(left, bottom);
        // A corner is null when its two edges are close to parallel.
        if (topLeft == null || topRight == null || bottomRight == null || bottomLeft == null) {
            PointF[] fallback = bounds.toCorners();
            return isPlausibleQuad(fallback, width, height) ? fallback : null;
        }

        PointF[] quad = new PointF[]{topLeft, topRight, bottomRight, bottomLeft};
        if (isPlausibleQuad(quad, width, height)) {
            return quad;
        }

        // A fitted quad that fails the plausibility checks also falls back to the bounding
        // rectangle.
        PointF[] fallback = bounds.toCorners();
        return isPlausibleQuad(fallback, width, height) ? fallback : null;
    }

    /**
     * Counts paper pixels per column and per row, then takes the indices where the cumulative
     * counts reach 1.5% and 98.5% of all paper pixels, so isolated bright spots near the frame do
     * not stretch the box. Each side is padded outward by 1.5% (at least 2px) and clamped inside
     * the image.
     */
    private static PaperBounds findPaperBounds(int[] luminance, int[] pixels, int width, int height, int threshold) {
        int[] columnCounts = new int[width];
        int[] rowCounts = new int[height];
        int paperPixelCount = 0;
        for (int y = 0; y < height; y++) {
            int rowStart = y * width;
            for (int x = 0; x < width; x++) {
                int i = rowStart + x;
                if (isPaperPixel(luminance[i], pixels[i], threshold)) {
                    columnCounts[x]++;
                    rowCounts[y]++;
                    paperPixelCount++;
                }
            }
        }

        // For example, a 520x390 image needs at least 16224 paper pixels.
        if (paperPixelCount < width * height * 0.08f) {
            return null;
        }

        int left = percentileIndex(columnCounts, paperPixelCount, 0.015f);
        int right = percentileIndex(columnCounts, paperPixelCount, 0.985f);
        int top = percentileIndex(rowCounts, paperPixelCount, 0.015f);
        int bottom = percentileIndex(rowCounts, paperPixelCount, 0.985f);

        if (right <= left || bottom <= top) {
            return null;
        }

        // For example, right - left = 400 gives padX = 6.
        int padX = Math.max(2, Math.round((right - left) * 0.015f));
        int padY = Math.max(2, Math.round((bottom - top) * 0.015f));
        return new PaperBounds(
                clamp(left - padX, 0, width - 1),
                clamp(top - padY, 0, height - 1),
                clamp(right + padX, 0, width - 1),
                clamp(bottom + padY, 0, height - 1));
    }

    /**
     * Fits the near-vertical side edges as x in terms of y, so steep edges do not produce huge
     * slopes. Samples outside the 5th–95th percentile of x are dropped as outliers. At least 8
     * samples are required both before and after trimming.
     */
    private static LineX fitRowLine(List<RowPoint> points) {
        if (points.size() < 8) {
            return null;
        }

        List<Integer> xs = new ArrayList<>();
        for (RowPoint point : points) {
            xs.add(point.x);
        }
        Collections.sort(xs);
        // For example, 100 samples give low = xs[5] and high = xs[95].
        int low = xs.get(Math.max(0, Math.round(xs.size() * 0.05f)));
        int high = xs.get(Math.min(xs.size() - 1, Math.round(xs.size() * 0.95f)));

        double sumY = 0;
        double sumX = 0;
        double sumYY = 0;
        double sumYX = 0;
        int count = 0;
        for (RowPoint point : points) {
            if (point.x < low || point.x > high) {
                continue;
            }
            sumY += point.y;
            sumX += point.x;
            sumYY += point.y * point.y;
            sumYX += point.y * point.x;
            count++;
        }
        if (count < 8) {
            return null;
        }

        // The denominator is zero when every sample shares one row. In that case the edge becomes
        // a vertical line at the mean x.
        double denom = count * sumYY - sumY * sumY;
        if (Math.abs(denom) < 1e-6) {
            return new LineX(0, sumX / count);
        }
        // These are ordinary least-squares slope and intercept formulas with y as the independent
        // variable.
        double slope = (count * sumYX - sumY * sumX) / denom;
        double intercept = (sumX - slope * sumY) / count;
        return new LineX(slope, intercept);
    }

    /**
     * Mirror of fitRowLine for the near-horizontal top and bottom edges. It fits y in terms of x
     * after trimming samples outside the 5th–95th percentile of y.
     */
    private static LineY fitColumnLine(List<ColumnPoint> points) {
        if (points.size() < 8) {
            return null;
        }

        List<Integer> ys = new ArrayList<>();
        for (ColumnPoint point : points) {
            ys.add(point.y);
        }
        Collections.sort(ys);
        int low = ys.get(Math.max(0, Math.round(ys.size() * 0.05f)));
        int high = ys.get(Math.min(ys.size() - 1, Math.round(ys.size() * 0.95f)));

        double sumX = 0;
        double sumY = 0;
        double sumXX = 0;
        double sumXY = 0;
        int count = 0;
        for (ColumnPoint point : points) {
            if (point.y < low || point.y > high) {
                continue;
            }
            sumX += point.x;
            sumY += point.y;
            sumXX += point.x * point.x;
            sumXY += point.x * point.y;
            count++;
        }
        if (count < 8) {
            return null;
        }

        // The denominator is zero when all samples share one column. In that case the edge becomes
        // a horizontal line at the mean y.
        double denom = count * sumXX - sumX * sumX;
        if (Math.abs(denom) < 1e-6) {
            return new LineY(0, sumY / count);
        }
        double slope = (count * sumXY - sumX * sumY) / denom;
        double intercept = (sumY - slope * sumX) / count;
        return new LineY(slope, intercept);
    }

    // left: x = slope * y + intercept, top: y = slope * x + intercept
    private static PointF intersect(LineX left, LineY top) {
        // Substituting x = a*y + b into y = c*x + d gives y(1 - a*c) = c*b + d. A near-zero
        // denominator means the two lines are practically parallel.
        double denom = 1 - left.slope * top.slope;
        if (Math.abs(denom) < 1e-6) {
            return null;
        }
        double y = (top.slope * left.intercept + top.intercept) / denom;
        double x = left.slope * y + left.intercept;
        return new PointF((float) x, (float) y);
    }

    /**
     * A pixel counts as paper when it is at or above the threshold and is either very bright or
     * nearly grey. For example, (250,200,150) has luminance 209 and spread 100, so it passes on
     * brightness. (200,120,60) has luminance 137 and spread 140, so it fails even at threshold
     * 120.
     */
    private static boolean isPaperPixel(int luminance, int color, int threshold) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int maxChannel = Math.max(r, Math.max(g, b));
        int minChannel = Math.min(r, Math.min(g, b));
        return luminance >= threshold && (luminance >= 170 || maxChannel - minChannel <= 70);
    }

    private static int luminance(int color) {
        // Integer weights summing to 1000 keep the result in 0..255. For example, pure white gives
        // 255.
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
    }

    /**
     * Returns the level i that maximises the between-class variance of the split at i.
     * weightedCount and weightedSum cover levels 0..i, and the remaining counts cover i+1..255. If
     * every pixel sits on one level, the loop breaks before scoring and the result is 0, which the
     * caller's clamp lifts to 120.
     */
    private static int otsuThreshold(int[] histogram, int total) {
        long sum = 0;
        for (int i = 0; i < histogram.length; i++) {
            sum += (long) i * histogram[i];
        }

        long weightedSum = 0;
        int weightedCount = 0;
        double bestVariance = -1;
        int bestThreshold = 0;
        for (int i = 0; i < histogram.length; i++) {
            weightedCount += histogram[i];
            if (weightedCount == 0) continue;
            int backgroundCount = total - weightedCount;
            if (backgroundCount == 0) break;

            weightedSum += (long) i * histogram[i];
            double backgroundMean = weightedSum / (double) weightedCount;
            double foregroundMean = (sum - weightedSum) / (double) backgroundCount;
            double between = weightedCount * (double) backgroundCount
                    * (backgroundMean - foregroundMean) * (backgroundMean - foregroundMean);
            if (between > bestVariance) {
                bestVariance = between;
                bestThreshold = i;
            }
        }
        return bestThreshold;
    }

    private static int percentileIndex(int[] counts, int total, float percentile) {
        // For example, total 10000 with percentile 0.015 gives target 150. The last index is
        // returned only if the counts never reach the target.
        int target = Math.max(1, Math.round(total * percentile));
        int sum = 0;
        for (int i = 0; i < counts.length; i++) {
            sum += counts[i];
            if (sum >= target) {
                return i;
            }
        }
        return counts.length - 1;
    }

    /**
     * The quad must be inside a margin of 35% beyond each frame edge, cover at least 18% of the
     * image area, have each side longer than 25% of the matching dimension, and be convex. For
     * example, a 520x390 frame needs area above 36504 and widths above 130.
     */
    private static boolean isPlausibleQuad(PointF[] corners, int width, int height) {
        for (PointF corner : corners) {
            if (Float.isNaN(corner.x) || Float.isNaN(corner.y)) {
                return false;
            }
            if (corner.x < -width * 0.35f || corner.x > width * 1.35f
                    || corner.y < -height * 0.35f || corner.y > height * 1.35f) {
                return false;
            }
        }

        float imageArea = width * height;
        if (polygonArea(corners) < imageArea * 0.18f) {
            return false;
        }

        float topWidth = distance(corners[0], corners[1]);
        float bottomWidth = distance(corners[3], corners[2]);
        float leftHeight = distance(corners[0], corners[3]);
        float rightHeight = distance(corners[1], corners[2]);
        return topWidth > width * 0.25f && bottomWidth > width * 0.25f
                && leftHeight > height * 0.25f && rightHeight > height * 0.25f
                && isConvex(corners);
    }

    /**
     * The cross product of each pair of consecutive edges must share one sign and not be near
     * zero. This accepts either winding and rejects self-crossing or degenerate quads.
     */
    private static boolean isConvex(PointF[] corners) {
        float previousSign = 0f;
        for (int i = 0; i < corners.length; i++) {
            PointF previous = corners[i];
            PointF current = corners[(i + 1) % corners.length];
            PointF next = corners[(i + 2) % corners.length];
            float cross = (current.x - previous.x) * (next.y - current.y)
                    - (current.y - previous.y) * (next.x - current.x);
            if (Math.abs(cross) < 0.001f) {
                return false;
            }
            if (previousSign != 0f && Math.signum(cross) != Math.signum(previousSign)) {
                return false;
            }
            previousSign = cross;
        }
        return true;
    }

    /**
     * A looser, size-independent sanity check for warp input: area at least 4 px², every side at
     * least 2px, and convex.
     */
    private static boolean isValidQuad(PointF[] corners) {
        float topWidth = distance(corners[0], corners[1]);
        float bottomWidth = distance(corners[3], corners[2]);
        float leftHeight = distance(corners[0], corners[3]);
        float rightHeight = distance(corners[1], corners[2]);
        return polygonArea(corners) >= 4f
                && topWidth >= 2f && bottomWidth >= 2f
                && leftHeight >= 2f && rightHeight >= 2f
                && isConvex(corners);
    }

    /**
     * Shoelace formula. Taking the absolute value makes the area independent of winding direction.
     */
    private static float polygonArea(PointF[] corners) {
        float area = 0f;
        for (int i = 0; i < corners.length; i++) {
            PointF a = corners[i];
            PointF b = corners[(i + 1) % corners.length];
            area += a.x * b.y - b.x * a.y;
        }
        return Math.abs(area) / 2f;
    }

    private static float distance(PointF a, PointF b) {
        float dx = a.x - b.x;
        float dy = a.y - b.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Writes a timestamped JPEG and a fixed "latest" JPEG under a temp folder in the app's private cache.
     * Any failure is only logged.
     */
    private static void saveDebugBitmap(Bitmap bitmap, String prefix) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        try {
            File baseDir = new File(System.getProperty("java.io.tmpdir"), "temp");
            if (!baseDir.exists()) {
                baseDir.mkdirs();
            }
            // The timestamp has one-second resolution, so two saves within the same second
            // overwrite the same dated file. The latest file is overwritten on every call.
            String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            File dateFile = new File(baseDir, prefix + "_" + ts + ".jpg");
            File latestFile = new File(baseDir, prefix + "_latest.jpg");
            try (FileOutputStream os = new FileOutputStream(dateFile)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, os);
                os.flush();
            }
            try (FileOutputStream os = new FileOutputStream(latestFile)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, os);
                os.flush();
            }
            Log.i(TAG, "投影四边形到矩形图片已保存到: " + dateFile.getAbsolutePath()
                    + " (最新快捷路径: " + latestFile.getAbsolutePath() + ")");
        } catch (Throwable t) {
            Log.e(TAG, "保存图片到temp失败: " + prefix, t);
        }
    }

    /**
     * The output size uses the longer of each pair of opposite sides, capped by OUTPUT_MAX_SIZE.
     * For example, widths 3000 and 2800 with height 4000 give scale 0.65 and an output of
     * 1950x2600.
     */
    private static Bitmap perspectiveTransform(Bitmap source, PointF[] corners) {
        float topWidth = distance(corners[0], corners[1]);
        float bottomWidth = distance(corners[3], corners[2]);
        float leftHeight = distance(corners[0], corners[3]);
        float rightHeight = distance(corners[1], corners[2]);

        int targetWidth = Math.max(1, Math.round(Math.max(topWidth, bottomWidth)));
        int targetHeight = Math.max(1, Math.round(Math.max(leftHeight, rightHeight)));
        float outputScale = Math.min(1f, OUTPUT_MAX_SIZE / (float) Math.max(targetWidth, targetHeight));
        int outputWidth = Math.max(1, Math.round(targetWidth * outputScale));
        int outputHeight = Math.max(1, Math.round(targetHeight * outputScale));

        float[] src = new float[]{
                corners[0].x, corners[0].y,
                corners[1].x, corners[1].y,
                corners[2].x, corners[2].y,
                corners[3].x, corners[3].y
        };
        float[] dst = new float[]{
                0f, 0f,
                outputWidth, 0f,
                outputWidth, outputHeight,
                0f, outputHeight
        };

        Matrix matrix = new Matrix();
        // With four point pairs, setPolyToPoly builds a perspective matrix sending each corner to
        // the matching output corner. It returns false when no such matrix can be built.
        if (!matrix.setPolyToPoly(src, 0, dst, 0, 4)) {
            return null;
        }

        Bitmap output = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // The white fill shows wherever the quad extends beyond the source, since corners may lie
        // up to 35% outside the frame.
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(source, matrix,
                new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
        // Every warped result is also written to disk before it is returned.
        saveDebugBitmap(output, "warped_rect");
        return output;
    }

    /**
     * Rejects null or short input. It copies the first four corners into fresh PointF objects,
     * ignores any extra entries, and returns null if any of the four is null.
     */
    public static Bitmap warp(Bitmap source, PointF[] corners) {
        if (source == null || corners == null || corners.length < 4
                || source.getWidth() < 2 || source.getHeight() < 2) {
            return null;
        }

        PointF[] copy = new PointF[4];
        for (int i = 0; i < 4; i++) {
            if (corners[i] == null) {
                return null;
            }
            copy[i] = new PointF(corners[i].x, corners[i].y);
        }
        return isValidQuad(copy) ? perspectiveTransform(source, copy) : null;
    }

    /**
     * Inclusive pixel rectangle of the detected paper. toCorners emits corners in the same TL, TR,
     * BR, BL order as the fitted quad.
     */
    private static final class PaperBounds {
        final int left;
        final int top;
        final int right;
        final int bottom;

        PaperBounds(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        PointF[] toCorners() {
            return new PointF[]{
                    new PointF(left, top),
                    new PointF(right, top),
                    new PointF(right, bottom),
                    new PointF(left, bottom)
            };
        }
    }

    /**
     * One sample of a side edge: the row and the edge's x position in that row.
     */
    private static final class RowPoint {
        final int y;
        final int x;

        RowPoint(int y, int x) {
            this.y = y;
            this.x = x;
        }
    }

    /**
     * One sample of a top or bottom edge: the column and the edge's y position in that column.
     */
    private static final class ColumnPoint {
        final int x;
        final int y;

        ColumnPoint(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Side edge as a function of y. A slope of 0 gives a vertical line at x = intercept.
     */
    private static final class LineX {
        final double slope;
        final double intercept;

        LineX(double slope, double intercept) {
            this.slope = slope;
            this.intercept = intercept;
        }
    }

    /**
     * Top or bottom edge as a function of x. A slope of 0 gives a horizontal line at y =
     * intercept.
     */
    private static final class LineY {
        final double slope;
        final double intercept;

        LineY(double slope, double intercept) {
            this.slope = slope;
            this.intercept = intercept;
        }
    }
}
