// Stand-in for MuPDF's Page: its bounds (the crop box, else the media box, moved to the origin),
// its structured text (see PageContent), and a rendering of its text and images on white;
// vector graphics are not drawn.
package com.artifex.mupdf.fitz;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class Page {
    private final PdfFile file;
    private final PdfFile.PageInfo info;

    Page(PdfFile file, PdfFile.PageInfo info) {
        this.file = file;
        this.info = info;
    }

    public Rect getBounds() {
        return new Rect(0, 0, info.box[2] - info.box[0], info.box[3] - info.box[1]);
    }

    /** Options as MuPDF's: images and vector boxes are kept with "preserve-images" and "vectors". */
    public StructuredText toStructuredText(String options) {
        String o = options != null ? options : "";
        return new StructuredText(new PageContent(file, info, has(o, "preserve-images"), has(o, "vectors")).blocks);
    }

    private static boolean has(String options, String name) {
        for (String part : options.split(",")) {
            String[] kv = part.trim().split("=", 2);
            if (kv[0].equals(name)) {
                return kv.length == 1 || kv[1].equals("yes");
            }
        }
        return false;
    }

    /** The page bounds transformed by the matrix, drawn on white. */
    public Pixmap toPixmap(Matrix ctm, ColorSpace colorSpace, boolean alpha) {
        Rect b = getBounds();
        float[] xs = new float[4];
        float[] ys = new float[4];
        float[][] corners = {{b.x0, b.y0}, {b.x1, b.y0}, {b.x0, b.y1}, {b.x1, b.y1}};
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
        Bitmap bitmap = Bitmap.createBitmap(pixmap.toArgb(), pixmap.getWidth(), pixmap.getHeight(),
                Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(-x0, -y0);
        android.graphics.Matrix m = new android.graphics.Matrix();
        m.setValues(new float[]{ctm.a, ctm.c, ctm.e, ctm.b, ctm.d, ctm.f, 0, 0, 1});
        canvas.concat(m);
        new PageContent(file, info, true, false).draw(canvas);
        int[] argb = new int[pixmap.getWidth() * pixmap.getHeight()];
        bitmap.getPixels(argb, 0, pixmap.getWidth(), 0, 0, pixmap.getWidth(), pixmap.getHeight());
        bitmap.recycle();
        pixmap.setArgb(argb);
        return pixmap;
    }

    public void destroy() {
    }
}
