package org.geometerplus.fbreader.formats;

import android.graphics.Bitmap;
import android.util.Log;

import com.artifex.mupdf.fitz.Buffer;
import com.artifex.mupdf.fitz.Document;
import com.artifex.mupdf.fitz.Pixmap;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class PdfDirectBookLoader {

    /** Reverses the backslash escaping used in cache files (\n, \r, \t, \\). */
    private static String unescapeCache(String s) {
        if (s == null || s.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A lone trailing backslash has nothing to escape, so it is kept as a literal
            // character.
            if (c != '\\' || i + 1 >= s.length()) {
                out.append(c);
                continue;
            }
            char n = s.charAt(++i);
            if (n == 'n') {
                out.append('\n');
            } else if (n == 'r') {
                out.append('\r');
            } else if (n == 't') {
                out.append('\t');
            } else if (n == '\\') {
                out.append('\\');
            } else {
                // Any other escaped character is kept and its backslash dropped, so "\x" reads
                // back as "x".
                out.append(n);
            }
        }
        return out.toString();
    }

    private static final class Session {
        final String pdfPath;
        final File pdfFile;
        Document doc;
        int pageCount;
        int nextPage;
        int emitted;
        int imageIndex;
        String pendingParagraphText;
        String pendingPrintedPageNumber;
        int pendingParagraphAlign = 0;
        boolean fromFullCache;
        final File imgDir;
        BufferedWriter cacheWriter;
        final ArrayList<String> printedPageNumbers;
        String deferredPageNumber;
        boolean deferredEndOfSection;
        int endOfSectionCount;
        int images;
        int imageBlocksSeen;
        float peakScreensPerPdfPage;

        Session(String path, File file, File dir) {
            this.pdfPath = path;
            this.pdfFile = file;
            this.imgDir = dir;
            this.printedPageNumbers = new ArrayList<>();
        }
    }

    private static final class LineInfo {
        final String text;
        final float x0;
        final float x1;
        final float firstX;
        final float firstSize;
        final float baseline;
        final int firstChar;
        final int lastChar;
        final String fontName;

        LineInfo(String text, float x0, float x1, float firstX, float firstSize,
                 float baseline, int firstChar, int lastChar) {
            // The eight-argument form leaves fontName null.
            this(text, x0, x1, firstX, firstSize, baseline, firstChar, lastChar, null);
        }

        LineInfo(String text, float x0, float x1, float firstX, float firstSize,
                 float baseline, int firstChar, int lastChar, String fontName) {
            this.text = text;
            this.x0 = x0;
            this.x1 = x1;
            this.firstX = firstX;
            this.firstSize = firstSize;
            this.baseline = baseline;
            this.firstChar = firstChar;
            this.lastChar = lastChar;
            this.fontName = fontName;
        }
    }

    private static Session sSession;

    /**
     * Number of leader dots between a TOC title and its label, based on a
     * 21-em line budget and a 0.51-em dot advance; kept between 1 and 20.
     */
    static int tocLeaderDotCount(String text, String label) {
        // The title is measured with its spaces swapped for no-break spaces, while the label is
        // measured as given.
        float titleWidth = textEmWidth(text.replace(' ', '\u00a0'));
        float labelWidth = textEmWidth(label);
        // Adding 0.001 before the floor keeps a quotient that lands a hair under a whole number
        // from losing a dot. Example: indent 0, title 10 em, label 1 em gives (21 - 10 - 1 - 0.25)
        // / 0.51 = 19.12, so 19 dots.
        int dots = (int) Math.floor((21.0f - tocIndentLevel(text) * 1.0f - titleWidth - labelWidth - 0.25f)
            / 0.51f + 0.001f);
        // The count is clamped to 1..20, so at least one dot shows even when the title and label
        // overflow the budget.
        if (dots < 1) {
            dots = 1;
        }
        if (dots > 20) {
            return 20;
        }
        return dots;
    }

    public static synchronized int totalPdfPages() {
        // Reads the single shared session under the class lock. It returns 0 when no book is open.
        return sSession == null ? 0 : sSession.pageCount;
    }

    /**
     * Boxes are {x0, y0, x1, y1}. When one argument is null or too short, the other is returned as
     * the same array, which may itself be null.
     */
    private static float[] unionBBox(float[] a, float[] b) {
        if (a == null || a.length < 4) return b;
        if (b == null || b.length < 4) return a;

        return new float[]{
            Math.min(a[0], b[0]),
            Math.min(a[1], b[1]),
            Math.max(a[2], b[2]),
            Math.max(a[3], b[3])
        };
    }

    public static void waitChunkIdle(long timeoutMs) {
        // A negative timeout is treated as zero. The flag is polled every 40 ms.
        long deadline = System.currentTimeMillis() + Math.max(0L, timeoutMs);
        while (isChunkInFlight()) {
            // On timeout the method just returns, so the caller cannot tell a timeout from idle.
            if (System.currentTimeMillis() > deadline) {
                Log.w("PdfDirectBookLoader", "waitChunkIdle timeout");
                return;
            }
            try {
                Thread.sleep(40);
            } catch (InterruptedException ex) {
                // The interrupt flag is restored before returning early, so callers further up
                // still see the interrupt.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static void writeCacheMeta(File dir, File pdfFile, int imageIndex, int lineCount) {
        try {
            File meta = new File(dir, "cache.meta");
            FileOutputStream fos = new FileOutputStream(meta);
            try {
                String fp = buildCacheFingerprint(pdfFile);
                // The file holds two lines: the fingerprint, then imageIndex and lineCount
                // separated by a tab. Any existing cache.meta is overwritten, and errors are only
                // logged.
                fos.write((fp + "\n" + imageIndex + "\t" + lineCount).getBytes(StandardCharsets.UTF_8));
            } finally {
                fos.close();
            }
        } catch (Throwable e) {
            Log.w("PdfDirectBookLoader", "writeCacheMeta failed", e);
        }
    }

    private static boolean writePixmapAsJpeg(Pixmap pixmap, File jpeg) {
        try {
            // Success here means a non-empty file on disk. If the direct save fails or leaves the
            // file empty, the pixmap is encoded in memory and written over the same file.
            pixmap.saveAsJPEG(jpeg.getAbsolutePath(), 60);
            if (jpeg.isFile() && jpeg.length() > 0L) {
                return true;
            }
        } catch (Throwable e) {
            Log.w("PdfDirectBookLoader", "jpeg file fail " + jpeg.getName(), e);
        }

        Buffer buf = null;
        FileOutputStream fos = null;
        try {
            buf = pixmap.asJPEG(60, false);
            if (buf == null || buf.getLength() <= 0) {
                return false;
            }

            byte[] data = buf.asByteArray();
            fos = new FileOutputStream(jpeg);
            fos.write(data);
            fos.flush();

            return jpeg.isFile() && jpeg.length() > 0L;
        } catch (Throwable e) {
            Log.w("PdfDirectBookLoader", "jpeg buffer fail " + jpeg.getName(), e);
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Throwable ignored) {
                }
            }

            if (buf != null) {
                try {
                    buf.destroy();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    private static boolean writePixmapAsPng(Pixmap pixmap, File png) {
        try {
            // As with JPEG, a failed or empty direct save falls back to an in-memory PNG written
            // over the same file.
            pixmap.saveAsPNG(png.getAbsolutePath());
            if (png.isFile() && png.length() > 0L) {
                return true;
            }
        } catch (Throwable e) {
            Log.w("PdfDirectBookLoader", "png file fail " + png.getName(), e);
        }

        Buffer buf = null;
        FileOutputStream fos = null;
        try {
            buf = pixmap.asPNG();
            if (buf == null || buf.getLength() <= 0) {
                return false;
            }

            byte[] data = buf.asByteArray();
            fos = new FileOutputStream(png);
            fos.write(data);
            fos.flush();

            return png.isFile() && png.length() > 0L;
        } catch (Throwable e) {
            Log.w("PdfDirectBookLoader", "png buffer fail " + png.getName(), e);
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Throwable ignored) {
                }
            }

            if (buf != null) {
                try {
                    buf.destroy();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Returns the file actually written, either jpeg or png, or null. All failures are logged
     * rather than thrown.
     */
    private static File writePixmapRegionViaAndroidBitmap(
        Pixmap pixmap,
        int destKx,
        int destKy,
        int destKxRight,
        int destKyBottom,
        File jpeg,
        File png,
        String key) {
        Bitmap bitmap = null;
        FileOutputStream fos = null;

        try {
            byte[] samples = pixmap.getSamples();
            if (samples == null || samples.length == 0) {
                return null;
            }

            int width = pixmap.getWidth();
            int height = pixmap.getHeight();
            int n = Math.max(1, pixmap.getNumberOfComponents());
            int stride = pixmap.getStride();
            boolean hasAlpha = pixmap.getAlpha();

            int dw = destKxRight - destKx;
            int dh = destKyBottom - destKy;

            // The region is half-open: columns destKx..destKxRight-1 and rows
            // destKy..destKyBottom-1. Empty regions or regions past the right or bottom edge
            // return null.
            if (dw <= 0 || dh <= 0 || destKxRight > width || destKyBottom > height) {
                return null;
            }

            int[] argb = new int[dw * dh];

            for (int destY = 0; destY < dh; destY++) {
                int srcY = destKy + destY;
                int srcRow = srcY * stride;
                int dstRow = destY * dw;

                for (int destX = 0; destX < dw; destX++) {
                    int srcX = destKx + destX;
                    // Samples hold n bytes per pixel in rows of stride bytes. For RGB with stride
                    // 300, pixel (2, 1) starts at 300 + 2 * 3 = 306.
                    int srcIndex = srcRow + srcX * n;

                    // Pixels past the end of the sample array stay 0, which is transparent black.
                    if (srcIndex >= samples.length) {
                        continue;
                    }

                    // With one component the grey value is copied to all three channels. Alpha is
                    // read from the last component only when hasAlpha is set and n > 3.
                    int r = samples[srcIndex] & 0xff;
                    int g = r;
                    int b = r;

                    if (n > 1 && srcIndex + 1 < samples.length) {
                        g = samples[srcIndex + 1] & 0xff;
                    }

                    if (n > 2 && srcIndex + 2 < samples.length) {
                        b = samples[srcIndex + 2] & 0xff;
                    }

                    int alpha = 255;
                    if (hasAlpha && n > 3 && srcIndex + n - 1 < samples.length) {
                        alpha = samples[srcIndex + n - 1] & 0xff;
                    }

                    argb[dstRow + destX] = (alpha << 24) | (r << 16) | (g << 8) | b;
                }
            }

            bitmap = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(argb, 0, dw, 0, 0, dw, dh);

            fos = new FileOutputStream(jpeg);

            // JPEG at quality 60 is tried first. PNG is written only if the JPEG fails or comes
            // out empty.
            boolean jpegSaved = bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
            if (jpegSaved) {
                fos.flush();

                if (jpeg.isFile() && jpeg.length() > 0L) {
                    return jpeg;
                }
            }

            // The JPEG stream is closed before the PNG stream replaces it, so the finally block
            // only has the last stream to close.
            fos.close();
            fos = null;

            fos = new FileOutputStream(png);

            boolean pngSaved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            if (pngSaved) {
                fos.flush();

                if (png.isFile() && png.length() > 0L) {
                    return png;
                }
            }

            return null;
        } catch (Throwable e) {
            Log.w("PdfDirectBookLoader", "writePixmapRegion fail " + key, e);

            return null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Throwable ignored) {
                }
            }

            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    private static File writePixmapViaAndroidBitmap(
        Pixmap pixmap,
        File jpeg,
        File png,
        boolean nightMode,
        int flexText,
        String key) {
        if (pixmap == null) {
            return null;
        }

        Bitmap b = null;
        Bitmap out = null;
        FileOutputStream fos = null;

        try {
            byte[] samples = pixmap.getSamples();
            if (samples == null || samples.length == 0) {
                return null;
            }

            int width = pixmap.getWidth();
            int height = pixmap.getHeight();
            int n = Math.max(1, pixmap.getNumberOfComponents());
            int stride = pixmap.getStride();
            boolean hasAlpha = pixmap.getAlpha();

            if (width <= 0 || height <= 0 || stride < width) {
                return null;
            }

            int[] argb = new int[width * height];

            for (int y = 0; y < height; y++) {
                int srcRow = y * stride;
                int dstRow = y * width;

                for (int x = 0; x < width; x++) {
                    int idx = srcRow + x * n;
                    if (idx >= samples.length) {
                        continue;
                    }

                    int r = samples[idx] & 0xff;
                    int g = r;
                    int bl = r;

                    if (n > 1 && idx + 1 < samples.length) {
                        g = samples[idx + 1] & 0xff;
                    }

                    if (n > 2 && idx + 2 < samples.length) {
                        bl = samples[idx + 2] & 0xff;
                    }

                    int a = 255;
                    if (hasAlpha && n > 3 && idx + n - 1 < samples.length) {
                        a = samples[idx + n - 1] & 0xff;
                    }

                    // Night mode inverts only the colour channels, and alpha is left as read.
                    if (nightMode) {
                        r = 255 - r;
                        g = 255 - g;
                        bl = 255 - bl;
                    }

                    argb[dstRow + x] = (a << 24) | (r << 16) | (g << 8) | bl;
                }
            }

            b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            b.setPixels(argb, 0, width, 0, 0, width, height);

            // The rotation is normalized to 0..359 before use, so -90 becomes 270. At 90 or 270
            // the saved image has width and height swapped, which is why the log reports toSave's
            // size.
            int rot = flexText % 360;
            if (rot < 0) {
                rot += 360;
            }

            Bitmap toSave = b;

            if (rot != 0) {
                android.graphics.Matrix matrix = new android.graphics.Matrix();
                matrix.postRotate(rot);

                out = Bitmap.createBitmap(b, 0, 0, width, height, matrix, true);
                if (out != null) {
                    toSave = out;
                }
            }

            fos = new FileOutputStream(jpeg);

            boolean jpegOk = toSave.compress(Bitmap.CompressFormat.JPEG, 60, fos);
            if (jpegOk) {
                fos.flush();

                if (jpeg.isFile() && jpeg.length() > 0L) {
                    Log.i("PdfDirectBookLoader",
                        "bitmap saved " + key
                            + " bytes=" + jpeg.length()
                            + " w=" + toSave.getWidth()
                            + " h=" + toSave.getHeight()
                            + " invert=" + nightMode
                            + " rot=" + rot);

                    return jpeg;
                }
            }

            fos.close();

            fos = null;
            fos = new FileOutputStream(png);

            boolean pngOk = toSave.compress(Bitmap.CompressFormat.PNG, 100, fos);
            if (pngOk) {
                fos.flush();

                if (png.isFile() && png.length() > 0L) {
                    Log.i("PdfDirectBookLoader",
                        "bitmap saved png " + key
                            + " bytes=" + png.length()
                            + " invert=" + nightMode
                            + " rot=" + rot);

                    return png;
                }
            }

            return null;
        } catch (Throwable e) {
            Log.w("PdfDirectBookLoader", "writePixmapViaAndroidBitmap fail " + key, e);

            return null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Throwable ignored) {
                }
            }

            // The out != b test means a bitmap is never recycled twice if createBitmap hands back
            // its source.
            if (out != null && out != b && !out.isRecycled()) {
                out.recycle();
            }

            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }
    }

    /**
     * Detects the alignment of a short single-line paragraph: 2 for right,
     * 3 for centered, 0 otherwise.
     */
    static int detectParagraphAlign(List<LineInfo> lines, float frameLeft, float frameRight,
                                           float clipLeft, float clipRight) {
        if (lines == null || lines.isEmpty()) return 0;
        if (lines.size() != 1) return 0;
        LineInfo line = lines.get(0);
        String text = line != null && line.text != null ? line.text.trim() : "";
        // Only a single line of at most 28 trimmed characters is classified. Multi-line or longer
        // paragraphs always get 0.
        if (text.isEmpty() || text.length() > 28) return 0;

        // Right alignment is tried against the frame and then the clip bounds, and it wins over
        // centering. Centering is checked against the frame only.
        if (isRightAlignedLine(line, frameLeft, frameRight)
            || isRightAlignedLine(line, clipLeft, clipRight)) {
            return 2;
        }
        if (isCenteredLine(line, frameLeft, frameRight)) return 3;
        return 0;
    }

}
