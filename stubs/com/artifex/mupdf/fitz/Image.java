// Stand-in for MuPDF's Image: a picture placed on a page, backed by a pixmap.
package com.artifex.mupdf.fitz;

public class Image {
    private final Pixmap pixmap;

    public Image(Pixmap pixmap) {
        this.pixmap = pixmap;
    }

    public Pixmap toPixmap() {
        return pixmap;
    }

    public int getWidth() {
        return pixmap.getWidth();
    }

    public int getHeight() {
        return pixmap.getHeight();
    }

    /** The EXIF-style orientation, 0 for none. */
    public int getOrientation() {
        return 0;
    }
}
