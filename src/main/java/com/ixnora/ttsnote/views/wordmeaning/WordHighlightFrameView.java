/*
 * Draws a red rectangular outline exactly around its own bounds as a non-interactive overlay.
 */
package com.ixnora.ttsnote.views.wordmeaning;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import util.Logger;

public final class WordHighlightFrameView extends View {
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WordHighlightFrameView(Context context) {
        super(context);
        setWillNotDraw(false);
        setClickable(false);
        setFocusable(false);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.RED);
        framePaint.setStrokeWidth(Math.max(1f, Logger.dpToPx(context, 1f)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by half the stroke width keeps the centred stroke wholly inside the view: a
        // 3px stroke is inset 1.5px and covers pixels 0 to 3. The stroke is never thinner than
        // 1px.
        float drawInset = framePaint.getStrokeWidth() / 2f;
        canvas.drawRect(
                drawInset,
                drawInset,
                getWidth() - drawInset,
                getHeight() - drawInset,
                framePaint
        );
    }
}
