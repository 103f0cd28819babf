// Stand-in for MuPDF's Pixmap: a rectangle of pixels at an origin, n bytes per pixel (the colour
// components, then alpha when present), rows of stride bytes. Images are encoded with Android's
// Bitmap.
package com.artifex.mupdf.fitz;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Pixmap {
    private final ColorSpace colorSpace;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final boolean alpha;
    private final byte[] samples;

    public Pixmap(ColorSpace colorSpace, int x, int y, int width, int height, boolean alpha) {
        this.colorSpace = colorSpace;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.alpha = alpha;
        this.samples = new byte[width * height * getNumberOfComponents()];
    }

    /** Sets every colour component to value and alpha to opaque. */
    void clear(int value) {
        int n = getNumberOfComponents();
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (byte) (alpha && i % n == n - 1 ? 255 : value);
        }
    }

    /** Sets the pixels from non-premultiplied ARGB, one int a pixel (alpha is kept only with alpha). */
    void setArgb(int[] argb) {
        int n = getNumberOfComponents();
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            int o = i * n;
            int a = c >>> 24;
            int k = alpha ? a : 255;
            samples[o] = (byte) ((c >> 16 & 0xFF) * k / 255);
            samples[o + 1] = (byte) ((c >> 8 & 0xFF) * k / 255);
            samples[o + 2] = (byte) ((c & 0xFF) * k / 255);
            if (alpha) {
                samples[o + 3] = (byte) a;
            }
        }
    }

    public byte[] getSamples() {
        return samples;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getStride() {
        return width * getNumberOfComponents();
    }

    /** Colour components plus alpha. */
    public int getNumberOfComponents() {
        return colorSpace.components + (alpha ? 1 : 0);
    }

    public boolean getAlpha() {
        return alpha;
    }

    public ColorSpace getColorSpace() {
        return colorSpace;
    }

    /** A copy in the given colour space, with or without alpha (dropped alpha is lost). */
    public Pixmap convertToColorSpace(ColorSpace target, ColorSpace proof, Object defaultColorSpaces, int intent,
                                      boolean keepAlpha) {
        // Here proof, defaultColorSpaces and intent are ignored, and the red, green and blue
        // values from toArgb are copied unchanged into the first three components of the target.
        // MuPDF instead converts between the two colour spaces.
        Pixmap out = new Pixmap(target, x, y, width, height, keepAlpha);
        int[] argb = toArgb();
        int n = out.getNumberOfComponents();
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            int o = i * n;
            out.samples[o] = (byte) (c >> 16);
            out.samples[o + 1] = (byte) (c >> 8);
            out.samples[o + 2] = (byte) c;
            if (keepAlpha) {
                out.samples[o + 3] = (byte) (c >>> 24);
            }
        }
        return out;
    }

    public void saveAsPNG(String path) {
        writeFile(path, Bitmap.CompressFormat.PNG, 100);
    }

    public void saveAsJPEG(String path, int quality) {
        writeFile(path, Bitmap.CompressFormat.JPEG, quality);
    }

    public Buffer asPNG() {
        return encode(Bitmap.CompressFormat.PNG, 100);
    }

    /**
     * Here invertCmyk is ignored, and the JPEG is encoded from ARGB like every other output.
     */
    public Buffer asJPEG(int quality, boolean invertCmyk) {
        return encode(Bitmap.CompressFormat.JPEG, quality);
    }

    /**
     * Here there is nothing to free, and the samples are left to the garbage collector, whereas
     * MuPDF's destroy releases the native pixmap.
     */
    public void destroy() {
    }

    private void writeFile(String path, Bitmap.CompressFormat format, int quality) {
        try (OutputStream out = new FileOutputStream(path)) {
            compress(out, format, quality);
        } catch (IOException e) {
            throw new RuntimeException("cannot write " + path, e);
        }
    }

    private Buffer encode(Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        compress(out, format, quality);
        return new Buffer(out.toByteArray());
    }

    private void compress(OutputStream out, Bitmap.CompressFormat format, int quality) {
        Bitmap bitmap = Bitmap.createBitmap(toArgb(), width, height, Bitmap.Config.ARGB_8888);
        try {
            if (!bitmap.compress(format, quality, out)) {
                throw new RuntimeException("cannot encode pixmap as " + format);
            }
        } finally {
            bitmap.recycle();
        }
    }

    /** Non-premultiplied ARGB; the samples hold premultiplied colour when there is alpha. */
    int[] toArgb() {
        int n = getNumberOfComponents();
        int[] argb = new int[width * height];
        for (int i = 0; i < argb.length; i++) {
            int o = i * n;
            int r = samples[o] & 0xFF;
            int g = samples[o + 1] & 0xFF;
            int b = samples[o + 2] & 0xFF;
            int a = alpha ? samples[o + 3] & 0xFF : 255;
            if (a != 0 && a != 255) {
                r = Math.min(255, r * 255 / a);
                g = Math.min(255, g * 255 / a);
                b = Math.min(255, b * 255 / a);
            }
            argb[i] = a << 24 | r << 16 | g << 8 | b;
        }
        return argb;
    }
}
