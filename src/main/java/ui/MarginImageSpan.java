/*
 * Makes the covered text take the drawable's width plus marginEnd, and draws the drawable
 * vertically centred between the line's top and bottom.
 */
package ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/** Draws a drawable in place of the text it covers, with a margin after it. */
public class MarginImageSpan extends ImageSpan {

    private final int marginEnd;

    public MarginImageSpan(Drawable drawable, int verticalAlignment, int marginEnd) {
        super(drawable, verticalAlignment);
        this.marginEnd = marginEnd;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // The margin only widens the reserved space; draw leaves it empty after the drawable.
        return super.getSize(paint, text, start, end, fm) + marginEnd;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, Paint paint) {
        Drawable d = getDrawable();
        canvas.save();
        // Centred on the line.
        canvas.translate(x, top + (bottom - top - d.getBounds().height()) / 2f);
        d.draw(canvas);
        canvas.restore();
    }
}
