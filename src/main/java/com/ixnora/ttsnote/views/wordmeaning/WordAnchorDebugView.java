/*
 * Draws a single marker as a non-interactive overlay: a frame around the view, a filled circle at
 * the anchor, a horizontal line at anchorTopY, and a label listing the raw coordinates. Points are
 * made local by subtracting wordLeft and wordTop, so they line up with the frame only when the
 * view sits at the word's top-left corner and matches its size.
 */
package com.ixnora.ttsnote.views.wordmeaning;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import util.Logger;

public final class WordAnchorDebugView extends View {
    private final WordAnchorDebugMarker marker;
    private final Paint boundsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint anchorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint topLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WordAnchorDebugView(Context context, WordAnchorDebugMarker marker) {
        super(context);
        this.marker = marker;
        // Ensures onDraw is called; not clickable or focusable, so the overlay does not take focus
        // or clicks.
        setWillNotDraw(false);
        setClickable(false);
        setFocusable(false);

        boundsPaint.setStyle(Paint.Style.STROKE);
        boundsPaint.setStrokeWidth(Logger.dpToPx(context, 2f));
        anchorPaint.setStyle(Paint.Style.FILL);
        anchorPaint.setColor(Color.parseColor("#FF1976D2"));
        topLinePaint.setStyle(Paint.Style.STROKE);
        topLinePaint.setStrokeWidth(Logger.dpToPx(context, 2f));
        topLinePaint.setColor(Color.parseColor("#FF2E7D32"));
        labelPaint.setAntiAlias(true);
        labelPaint.setColor(Color.parseColor("#FFD32F2F"));
        labelPaint.setTextSize(Logger.dpToPx(context, 10f));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The frame colour is picked on every draw from the marker's kind.
        int boundsColor = marker.kind == WordAnchorDebugMarker.Kind.SELECTED
                ? Color.parseColor("#FFFF5722")
                : Color.parseColor("#FFE91E63");
        boundsPaint.setColor(boundsColor);
        // Pulls the frame in by one pixel so less of the centred stroke is clipped at the view
        // edge.
        float inset = 1f;
        canvas.drawRect(
                inset,
                inset,
                getWidth() - inset,
                getHeight() - inset,
                boundsPaint
        );

        // Converts host coordinates to view coordinates: an anchor at (130,225) on a box starting
        // at (110,205) is drawn at (20,20).
        float localAnchorX = marker.anchorX - marker.wordLeft;
        float localAnchorY = marker.anchorY - marker.wordTop;
        float localTopY = marker.anchorTopY - marker.wordTop;

        canvas.drawCircle(
                localAnchorX,
                localAnchorY,
                Logger.dpToPx(getContext(), 4f),
                anchorPaint
        );
        canvas.drawLine(0f, localTopY, getWidth(), localTopY, topLinePaint);

        String text = marker.label
                + " LTRB="
                + marker.wordLeft
                + ","
                + marker.wordTop
                + ","
                + marker.wordRight
                + ","
                + marker.wordBottom
                + " anchor="
                + marker.anchorX
                + ","
                + marker.anchorY
                + " top="
                + marker.anchorTopY;
        Rect textBounds = new Rect();
        labelPaint.getTextBounds(text, 0, text.length(), textBounds);
        // The baseline sits 4px above the top line, but never higher than one text size, so with
        // localTopY 0 the baseline falls at the text size and the label stays inside the view.
        canvas.drawText(
                text,
                0f,
                Math.max(labelPaint.getTextSize(), localTopY - 4f),
                labelPaint
        );
    }
}
