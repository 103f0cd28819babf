// Stand-in for MuPDF's Page: its bounds from the /MediaBox; no text, and a blank (white)
// rendering.
package com.artifex.mupdf.fitz;

public class Page {
    private final Rect bounds;

    Page(Rect bounds) {
        this.bounds = bounds;
    }

    public Rect getBounds() {
        return new Rect(bounds.x0, bounds.y0, bounds.x1, bounds.y1);
    }

    /** The page's text, images and vectors: none here. */
    public StructuredText toStructuredText(String options) {
        return new StructuredText();
    }

    /** A white pixmap of the page bounds transformed by the matrix. */
    public Pixmap toPixmap(Matrix ctm, ColorSpace colorSpace, boolean alpha) {
        float[] xs = new float[4];
        float[] ys = new float[4];
        float[][] corners = {{bounds.x0, bounds.y0}, {bounds.x1, bounds.y0}, {bounds.x0, bounds.y1}, {bounds.x1, bounds.y1}};
        for (int i = 0; i < 4; i++) {
            xs[i] = corners[i][0] * ctm.a + corners[i][1] * ctm.c + ctm.e;
            ys[i] = corners[i][0] * ctm.b + corners[i][1] * ctm.d + ctm.f;
        }
        int x0 = (int) Math.floor(Math.min(Math.min(xs[0], xs[1]), Math.min(xs[2], xs[3])));
        int y0 = (int) Math.floor(Math.min(Math.min(ys[0], ys[1]), Math.min(ys[2], ys[3])));
        int x1 = (int) Math.ceil(Math.max(Math.max(xs[0], xs[1]), Math.max(xs[2], xs[3])));
        int y1 = (int) Math.ceil(Math.max(Math.max(ys[0], ys[1]), Math.max(ys[2], ys[3])));
        Pixmap pixmap = new Pixmap(colorSpace, x0, y0, x1 - x0, y1 - y0, alpha);
        pixmap.clear(255);
        return pixmap;
    }

    public void destroy() {
    }
}
