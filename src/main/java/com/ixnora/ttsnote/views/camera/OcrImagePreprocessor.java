/*
 * Cleans up a camera bitmap before OCR with a chain of pixel passes that process selects: CLAHE
 * contrast equalisation, red-pen repainting, and whitening near long horizontal lines or between
 * pairs of bracket-like vertical strokes. Each public pass reads the pixels into an int array and
 * works on copies. It then writes a new bitmap in the input's config, or ARGB_8888 when that
 * config is null, and recycles its input, so callers must keep only the returned bitmap. The
 * underline and bracket passes share the integral-image adaptive threshold, and the bracket pass
 * adds union-find component labelling to get bounding boxes.
 */
package com.ixnora.ttsnote.views.camera;

import android.graphics.Bitmap;

import java.util.Arrays;

/**
 * 在发送 OCR 之前对 Bitmap 做预处理，减少光照不均、噪点与横线干扰等。
 */
public class OcrImagePreprocessor {

    /**
     * CLAHE：对亮度做分块限制对比度的自适应直方图均衡，再把新旧亮度之差加到 RGB 各通道上。
     *
     * @param bitmap   输入位图（处理后被回收；返回新建的结果位图）
     * @param tileSize 分块边长（像素），如 32
     * @param clipLimit 直方图裁剪倍数，如 2.0，越大对比越强
     */
    public static Bitmap clahe(Bitmap bitmap, int tileSize, float clipLimit) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] gray = new byte[w * h];
        // Luminance is stored as a byte and read back with & 0xFF, so values 128..255 survive the
        // signed cast.
        for (int i = 0; i < pixels.length; i++) gray[i] = (byte) toGray(pixels[i]);

        // Tile counts round up, so edge tiles may be narrower or shorter than tileSize; total
        // below uses the real tile area.
        int nTiles = Math.max(1, (w + tileSize - 1) / tileSize);
        int nTilesH = Math.max(1, (h + tileSize - 1) / tileSize);
        byte[][] tileLut = new byte[nTiles * nTilesH][256];
        for (int ty = 0; ty < nTilesH; ty++) {
            for (int tx = 0; tx < nTiles; tx++) {
                int x0 = tx * tileSize, y0 = ty * tileSize;
                int x1 = Math.min(x0 + tileSize, w), y1 = Math.min(y0 + tileSize, h);
                int total = (x1 - x0) * (y1 - y0);
                int[] hist = new int[256];
                for (int y = y0; y < y1; y++)
                    for (int x = x0; x < x1; x++)
                        hist[gray[y * w + x] & 0xFF]++;
                // The clip height scales with tile area. For a full 32x32 tile with clipLimit 2.0
                // it is round(2 * 1024 / 256) = 8 pixels per bin. The clip is at least 1, so tiny
                // edge tiles still get a usable histogram.
                int clip = Math.max(1, Math.round(clipLimit * total / 256f));
                int excess = 0;
                for (int i = 0; i < 256; i++) {
                    if (hist[i] > clip) {
                        excess += hist[i] - clip;
                        hist[i] = clip;
                    }
                }
                // Counts cut off by the clip are spread back evenly, so the histogram still sums
                // to total. For example, an excess of 300 gives per = 1 and rem = 44, so bins
                // 0..43 get 2 extra counts and the rest get 1.
                int per = excess / 256;
                int rem = excess % 256;
                for (int i = 0; i < 256; i++) {
                    hist[i] += per;
                    if (i < rem) hist[i]++;
                }
                byte[] lut = tileLut[ty * nTiles + tx];
                int cum = 0;
                for (int i = 0; i < 256; i++) {
                    cum += hist[i];
                    // The LUT is the scaled cumulative histogram. Because the counts sum to total,
                    // the top bin maps to 255, and the min only guards rounding.
                    lut[i] = (byte) Math.min(255, Math.round((float) cum * 255f / (float) total));
                }
            }
        }
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Tile centres sit at (t + 0.5) * tileSize. With tileSize 32, y = 48 gives tyf = 1.0,
            // which uses tile row 1 alone (wy = 0). y = 8 clamps to 0, so pixels before the first
            // centre use the first row. The last row pairs with itself through the min on tyi1.
            float tyf = Math.max(0f, y / (float) tileSize - 0.5f);
            int tyi0 = Math.max(0, (int) tyf);
            int tyi1 = Math.min(nTilesH - 1, tyi0 + 1);
            float wy = tyf - tyi0;
            for (int x = 0; x < w; x++) {
                float txf = Math.max(0f, x / (float) tileSize - 0.5f);
                int txi0 = Math.max(0, (int) txf);
                int txi1 = Math.min(nTiles - 1, txi0 + 1);
                float wx = txf - txi0;
                int i = y * w + x;
                int g = gray[i] & 0xFF;
                float p00 = (tileLut[tyi0 * nTiles + txi0][g] & 0xFF);
                float p01 = (tileLut[tyi0 * nTiles + txi1][g] & 0xFF);
                float p10 = (tileLut[tyi1 * nTiles + txi0][g] & 0xFF);
                float p11 = (tileLut[tyi1 * nTiles + txi1][g] & 0xFF);
                // 四个相邻分块查找表的双线性插值
                int newG = Math.round(p00 * (1 - wx) * (1 - wy) + p01 * wx * (1 - wy)
                        + p10 * (1 - wx) * wy + p11 * wx * wy);
                int p = pixels[i];
                int a = (p >> 24) & 0xFF, r = (p >> 16) & 0xFF, g1 = (p >> 8) & 0xFF, b = p & 0xFF;
                // This is the same integer luminance as toGray, so oldL equals the stored gray
                // value. Adding newG - oldL to every channel shifts brightness while keeping the
                // channel differences, and alpha is carried over.
                int oldL = (r * 299 + g1 * 587 + b * 114) / 1000;
                int scale = newG - oldL;
                r = clamp(r + scale, 0, 255);
                g1 = clamp(g1 + scale, 0, 255);
                b = clamp(b + scale, 0, 255);
                out[i] = (a << 24) | (r << 16) | (g1 << 8) | b;
            }
        }
        Bitmap result = Bitmap.createBitmap(w, h, bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888);
        result.setPixels(out, 0, w, 0, 0, w, h);
        bitmap.recycle();
        return result;
    }

    /**
     * Labels foreground with 4-connectivity (left and top neighbours) in one raster pass using
     * union-find. It returns an array indexed by label, where entry l holds x, y, width, height of
     * l's root component. Labels merged into one component repeat the same box, index 0 stays
     * zero, and tmpLabel is overwritten as scratch.
     */
    private static int[] labelComponents(boolean[] mask, int w, int h, int[] tmpLabel) {
        Arrays.fill(tmpLabel, 0);
        // 标签数上限；超出后新出现的连通域像素不再标记
        final int maxLabels = 4096;
        int[] parent = new int[maxLabels];
        for (int i = 0; i < maxLabels; i++) parent[i] = i;
        // Each label has four slots: min x, min y, max x, max y. The mins start at MAX_VALUE so
        // the first pixel sets them, and the maxes start at 0.
        int[] bbox = new int[maxLabels * 4];
        for (int i = 0; i < maxLabels; i++) {
            bbox[i * 4] = Integer.MAX_VALUE;
            bbox[i * 4 + 1] = Integer.MAX_VALUE;
        }
        int nextLabel = 1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                if (!mask[i]) continue;
                int left = (x > 0 && mask[i - 1]) ? tmpLabel[i - 1] : 0;
                int top = (y > 0 && mask[(y - 1) * w + x]) ? tmpLabel[(y - 1) * w + x] : 0;
                int label;
                if (left == 0 && top == 0) {
                    if (nextLabel >= maxLabels) {
                        tmpLabel[i] = 0; // 标签不够了，这个像素跳过
                        continue;
                    }
                    label = nextLabel++;
                } else if (left != 0 && top == 0) label = find(parent, left);
                else if (left == 0) label = find(parent, top);
                else {
                    int ra = find(parent, left), rb = find(parent, top);
                    if (ra != rb) {
                        // union makes rb the root, so ra's box is folded into rb's before label is
                        // taken from the new root.
                        union(parent, ra, rb);
                        int bs = ra * 4, bd = rb * 4;
                        bbox[bd] = Math.min(bbox[bd], bbox[bs]);
                        bbox[bd + 1] = Math.min(bbox[bd + 1], bbox[bs + 1]);
                        bbox[bd + 2] = Math.max(bbox[bd + 2], bbox[bs + 2]);
                        bbox[bd + 3] = Math.max(bbox[bd + 3], bbox[bs + 3]);
                    }
                    label = find(parent, ra);
                }
                tmpLabel[i] = label;
                // 边标记边扩展根标签的外接框
                int pr = find(parent, label);
                if (pr < maxLabels) {
                    int b = pr * 4;
                    if (x < bbox[b]) bbox[b] = x;
                    if (y < bbox[b + 1]) bbox[b + 1] = y;
                    if (x > bbox[b + 2]) bbox[b + 2] = x;
                    if (y > bbox[b + 3]) bbox[b + 3] = y;
                }
            }
        }
        // 按各标签的根输出外接框 (x, y, 宽, 高)
        int[] outBb = new int[nextLabel * 4];
        for (int l = 1; l < nextLabel; l++) {
            int r = find(parent, l);
            if (r >= maxLabels) continue;
            int b = r * 4;
            // A root whose min x is still MAX_VALUE never received a pixel. Its entry stays all
            // zero, and the size filter in clearParenthesisFill rejects it.
            if (bbox[b] == Integer.MAX_VALUE) continue;
            outBb[l * 4] = bbox[b];
            outBb[l * 4 + 1] = bbox[b + 1];
            outBb[l * 4 + 2] = bbox[b + 2] - bbox[b] + 1;
            outBb[l * 4 + 3] = bbox[b + 3] - bbox[b + 1] + 1;
        }
        return outBb;
    }

    /**
     * Erodes and then dilates with a kw x kh rectangle. First a pixel stays only if the whole
     * window around it is foreground, counting out-of-image cells as background. Then the
     * survivors are grown back. Foreground narrower than the kernel disappears. With kh = 1 only
     * horizontal runs at least kw wide remain.
     */
    private static boolean[] closeMask(boolean[] in, int w, int h, int kw, int kh) {
        int rx = kw / 2, ry = kh / 2;
        boolean[] tmp = new boolean[w * h];
        boolean[] out = new boolean[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                boolean keep = true;
                for (int dy = -ry; dy <= ry && keep; dy++)
                    for (int dx = -rx; dx <= rx; dx++) {
                        int yy = y + dy, xx = x + dx;
                        if (yy < 0 || yy >= h || xx < 0 || xx >= w || !in[yy * w + xx]) {
                            keep = false;
                            break;
                        }
                    }
                tmp[y * w + x] = keep;
            }
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                boolean keep = false;
                for (int dy = -ry; dy <= ry && !keep; dy++)
                    for (int dx = -rx; dx <= rx; dx++) {
                        int yy = y + dy, xx = x + dx;
                        if (yy >= 0 && yy < h && xx >= 0 && xx < w && tmp[yy * w + xx]) {
                            keep = true;
                            break;
                        }
                    }
                out[y * w + x] = keep;
            }
        return out;
    }

    /**
     * Returns hue in degrees [0, 360) and saturation and value in [0, 1]. Hue is 0 for greys,
     * where d is about 0. Java's % keeps the sign of a negative operand, so a negative hue is
     * wrapped by adding 360.
     */
    private static float[] rgbToHsv(int r, int g, int b) {
        float rf = r / 255f, gf = g / 255f, bf = b / 255f;
        float max = Math.max(rf, Math.max(gf, bf));
        float min = Math.min(rf, Math.min(gf, bf));
        float d = max - min;
        float h = 0;
        if (d > 1e-6f) {
            if (max == rf) h = 60 * (((gf - bf) / d) % 6);
            else if (max == gf) h = 60 * ((bf - rf) / d + 2);
            else h = 60 * ((rf - gf) / d + 4);
            if (h < 0) h += 360f;
        }
        float s = max < 1e-6f ? 0f : d / max;
        float v = max;
        return new float[]{h, s, v};
    }

    /**
     * Red means hue within 15 degrees of 0, with saturation at least 0.23 and value at least 0.15.
     * For example, (200, 30, 30) gives h = 0, s ≈ 0.85 and v ≈ 0.78, so it counts as red. Greys
     * and near-black pixels are rejected by the s and v limits.
     */
    private static boolean isRedPixel(int p) {
        int r = (p >> 16) & 0xFF;
        int g = (p >> 8) & 0xFF;
        int b = p & 0xFF;
        float[] hsv = rgbToHsv(r, g, b);
        float sThr = 0.23f;
        float vThr = 0.15f;
        if (hsv[1] < sThr || hsv[2] < vThr) return false;
        float h = hsv[0];
        return h <= 15f || h >= 345f;
    }

    /**
     * 依次执行所选的预处理步骤；执行的每一步都会回收其输入位图并返回新位图。
     *
     * @param applyClahe      是否做 CLAHE
     * @param removeRedPen    是否处理红笔
     * @param clearUnderlineFill 是否擦掉长横线附近的填充
     * @param clearParenthesisFill 是否擦掉相邻括号对内部的填充
     */
    public static Bitmap process(
            Bitmap bitmap,
            boolean applyClahe,
            boolean removeRedPen,
            boolean clearUnderlineFill,
            boolean clearParenthesisFill) {
        // A null or recycled bitmap is returned as is. If no flag is set, the same object comes
        // back unrecycled.
        if (bitmap == null || bitmap.isRecycled()) return bitmap;
        Bitmap cur = bitmap;
        // The steps run in this fixed order, and each one consumes the previous output. CLAHE
        // changes colour and brightness before the red test and thresholds see them.
        if (applyClahe) cur = clahe(cur, 32, 2.0f);
        if (removeRedPen) cur = removeRedPen(cur);
        if (clearUnderlineFill) cur = clearUnderlineFill(cur);
        if (clearParenthesisFill) cur = clearParenthesisFill(cur);
        return cur;
    }

    /**
     * 红笔处理：仅对红色笔迹区域做颜色回填（用周边平均色覆盖），不做二值化。
     */
    public static Bitmap removeRedPen(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        boolean[] mask = new boolean[w * h];
        for (int i = 0; i < pixels.length; i++) mask[i] = isRedPixel(pixels[i]);
        // Grows the red mask by 2 pixels in a 5x5 window so anti-aliased pen edges are repainted
        // too.
        boolean[] near = new boolean[mask.length];
        int relax = 2;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                boolean n = false;
                for (int dy = -relax; dy <= relax && !n; dy++)
                    for (int dx = -relax; dx <= relax; dx++) {
                        int nx = x + dx, ny = y + dy;
                        if (nx >= 0 && nx < w && ny >= 0 && ny < h && mask[ny * w + nx]) {
                            n = true;
                            break;
                        }
                    }
                near[y * w + x] = n;
            }
        // Averages are read from the untouched pixels array, so repainting one pixel never affects
        // its neighbours' results.
        int[] out = pixels.clone();
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                if (!near[i]) continue;
                int sumR = 0, sumG = 0, sumB = 0, cnt = 0;
                // The replacement colour is the mean of non-near pixels in the 11x11 window. If
                // every pixel there is near red, cnt stays 0 and the original colour is kept.
                for (int dy = -5; dy <= 5; dy++)
                    for (int dx = -5; dx <= 5; dx++) {
                        int nx = x + dx, ny = y + dy;
                        if (nx < 0 || nx >= w || ny < 0 || ny >= h) continue;
                        int idx = ny * w + nx;
                        if (near[idx]) continue;
                        int p = pixels[idx];
                        sumR += (p >> 16) & 0xFF;
                        sumG += (p >> 8) & 0xFF;
                        sumB += p & 0xFF;
                        cnt++;
                    }
                if (cnt > 0) {
                    int a = (pixels[i] >> 24) & 0xFF;
                    out[i] = (a << 24) | ((sumR / cnt) << 16) | ((sumG / cnt) << 8) | (sumB / cnt);
                }
            }
        Bitmap result = Bitmap.createBitmap(w, h, bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888);
        result.setPixels(out, 0, w, 0, 0, w, h);
        bitmap.recycle();
        return result;
    }

    /**
     * 擦除长横线附近的填充：在自适应阈值得到的前景掩膜中找出足够长的水平连续段，
     * 把该段上方 35 行至下方 5 行的区域涂成白色。
     */
    public static Bitmap clearUnderlineFill(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] gray = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) gray[i] = toGray(pixels[i]);
        boolean[] mask = adaptiveThreshold(gray, w, h, 25, 8);
        // Keeps only horizontal foreground runs at least max(3, w/30) wide. For w = 600 that is a
        // 20-wide kernel, which yields 21 because rx = 10, so text strokes drop out before line
        // detection.
        boolean[] fg = closeMask(mask, w, h, Math.max(3, w / 30), 1);
        int[] out = pixels.clone();
        // A run counts as a line only if it is at least a tenth of the width, for example 100
        // pixels on a 1000-wide image.
        int minRun = w / 10;
        int maxGap = 35;
        int below = 5;
        int padX = 3;
        // Rows 0 and h-1 are never scanned. Each row of a thick line matches separately, so the
        // whitened bands overlap.
        for (int y = 1; y < h - 1; y++) {
            int startX = -1;
            // x runs to w so that a run touching the right edge is closed by the f = false
            // sentinel.
            for (int x = 0; x <= w; x++) {
                boolean f = x < w && fg[y * w + x];
                if (f && startX < 0) startX = x;
                if (!f && startX >= 0) {
                    int len = x - startX;
                    if (len >= minRun) {
                        int fillLo = Math.max(0, y - maxGap);
                        int fillHi = Math.min(h - 1, y + below);
                        for (int fy = fillLo; fy <= fillHi; fy++)
                            for (int fx = Math.max(0, startX - padX); fx < Math.min(w, x + padX); fx++)
                                out[fy * w + fx] = 0xFFFFFFFF;
                    }
                    startX = -1;
                }
            }
        }
        Bitmap result = Bitmap.createBitmap(w, h, bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888);
        result.setPixels(out, 0, w, 0, 0, w, h);
        bitmap.recycle();
        return result;
    }

    /**
     * 基于积分图的局部均值自适应阈值：比邻域均值减 c 更暗的像素标为前景(true)，其余为背景(false)。
     */
    private static boolean[] adaptiveThreshold(int[] gray, int w, int h, int blockSize, int c) {
        // The integral image has an extra zero row and column, so box sums need no edge checks. It
        // uses long because the sums can exceed int range for large images (255 times about 8.4
        // million pixels passes 2^31).
        int half = blockSize / 2;
        int ws = w + 1;
        long[] integralImage = new long[(h + 1) * ws];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int g = gray[y * w + x];
                integralImage[(y + 1) * ws + x + 1] = g + integralImage[y * ws + x + 1]
                        + integralImage[(y + 1) * ws + x] - integralImage[y * ws + x];
            }
        boolean[] out = new boolean[w * h];
        for (int y = 0; y < h; y++) {
            // Windows are clipped at the borders, and count shrinks to match. With blockSize 25 an
            // interior window is 25x25 = 625 pixels, and a corner one is 13x13 = 169.
            int y0 = Math.max(0, y - half), y1 = Math.min(h - 1, y + half);
            for (int x = 0; x < w; x++) {
                int x0 = Math.max(0, x - half), x1 = Math.min(w - 1, x + half);
                long sum = integralImage[(y1 + 1) * ws + x1 + 1] - integralImage[y0 * ws + x1 + 1]
                        - integralImage[(y1 + 1) * ws + x0] + integralImage[y0 * ws + x0];
                int count = (y1 - y0 + 1) * (x1 - x0 + 1);
                // The mean is truncated by integer division before c is subtracted. A pixel is
                // foreground only if it is strictly darker than that.
                int threshold = (int) (sum / count) - c;
                int g = gray[y * w + x];
                out[y * w + x] = g < threshold;
            }
        }
        return out;
    }

    /**
     * The integer weights sum to 1000, so white (255, 255, 255) maps exactly to 255 and black to
     * 0.
     */
    private static int toGray(int argb) {
        int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        return (r * 299 + g * 587 + b * 114) / 1000;
    }

    /**
     * 擦除括号填充：在自适应阈值掩膜的连通域中找出高而窄的竖条（括号），
     * 把同一行上成对竖条之间的区域涂成白色。
     */
    public static Bitmap clearParenthesisFill(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] gray = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) gray[i] = toGray(pixels[i]);
        // This pass uses a smaller offset (6) than the underline pass (8), so fainter strokes also
        // count as foreground.
        boolean[] mask = adaptiveThreshold(gray, w, h, 25, 6);
        int[] tmp = new int[w * h];
        int[] flat = labelComponents(mask, w, h, tmp);
        if (flat == null) return bitmap;
        final int maxBoxes = 512;
        int nBox = flat.length / 4;
        int[] box = new int[maxBoxes * 4];
        int nBox2 = 0;
        // Labels are numbered in raster order of their first pixel. At most 512 candidate boxes
        // are kept, and later ones are ignored.
        for (int l = 1; l < nBox && nBox2 < maxBoxes; l++) {
            int w0 = flat[l * 4], h0 = flat[l * 4 + 1], w0r = flat[l * 4 + 2], h0r = flat[l * 4 + 3];
            // A candidate is 12..120 pixels tall, 2..25 wide and at least twice as tall as wide.
            // For example, 40x8 passes (ratio 5), while 30x20 fails on width.
            if (h0r < 12 || h0r > 120 || w0r < 2 || w0r > 25) continue;
            if ((float) h0r / Math.max(w0r, 1) < 2) continue;
            int b = nBox2 * 4;
            box[b] = w0;
            box[b + 1] = h0;
            box[b + 2] = w0r;
            box[b + 3] = h0r;
            nBox2++;
        }
        int[] out = pixels.clone();
        int pad = 4;
        final int nBoxF = nBox2;
        final float heightMatch = 0.3f;
        // Pairing is greedy. Each box pairs at most once, with the first later box that matches.
        boolean[] paired = new boolean[nBoxF];
        for (int i = 0; i < nBoxF; i++) {
            if (paired[i]) continue;
            int xi = box[i * 4], yi = box[i * 4 + 1], wi = box[i * 4 + 2], hi = box[i * 4 + 3];
            for (int j = i + 1; j < nBoxF; j++) {
                if (paired[j]) continue;
                int xj = box[j * 4], yj = box[j * 4 + 1], wj = box[j * 4 + 2], hj = box[j * 4 + 3];
                int yMin = Math.max(yi, yj), yMax = Math.min(yi + hi, yj + hj);
                // The vertical overlap must be at least 30% of the shorter box. For heights 40 and
                // 30 that means 9 pixels or more.
                if (yMax - yMin < Math.min(hi, hj) * heightMatch) continue;
                // The gap runs from i's right edge to j's left edge. Only a j to the right of i,
                // 10..400 pixels away, qualifies, so repeated boxes of one component never pair
                // with each other.
                int gapL = xi + wi, gapR = xj;
                if (gapR - gapL < 10 || gapR - gapL > 400) continue;

                paired[i] = paired[j] = true;
                // The fill spans the union of both boxes' rows plus 4 pixels above and below, and
                // only the columns strictly between them. The bracket strokes themselves stay.
                int fillTop = Math.max(0, Math.min(yi, yj) - pad);
                int fillBot = Math.min(h - 1, Math.max(yi + hi, yj + hj) + pad);
                int fillX0 = gapL, fillX1 = gapR;
                for (int fy = fillTop; fy <= fillBot; fy++)
                    for (int fx = fillX0; fx < fillX1; fx++)
                        out[fy * w + fx] = 0xFFFFFFFF;
                break;
            }
        }
        Bitmap result = Bitmap.createBitmap(w, h, bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888);
        result.setPixels(out, 0, w, 0, 0, w, h);
        bitmap.recycle();
        return result;
    }

    /**
     * Path halving: each visited node is relinked to its grandparent, so later finds are shorter.
     */
    private static int find(int[] p, int x) {
        while (p[x] != x) {
            p[x] = p[p[x]];
            x = p[x];
        }
        return x;
    }

    /**
     * Puts a's root under b's root, so b's root becomes the root of the merged set.
     */
    private static void union(int[] p, int a, int b) {
        p[find(p, a)] = find(p, b);
    }

    /**
     * Returns v clamped to [lo, hi]. It keeps shifted channel values within 0..255.
     */
    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
