// Stand-in for MuPDF's ColorSpace: only device RGB exists here.
package com.artifex.mupdf.fitz;

public class ColorSpace {
    public static final ColorSpace DeviceRGB = new ColorSpace(3);

    final int components;

    private ColorSpace(int components) {
        this.components = components;
    }

    public boolean isRGB() {
        return components == 3;
    }
}
