/*
 * Debug overlay that shows how a meaning bubble sits relative to its word. On each draw it reads
 * the bubble's current position and geometry and draws, in the same coordinates as the entry and
 * the bubble's getX/getY, the word box, the bubble's scaled bounds (dashed), the occupied rect the
 * bubble reports, horizontal lines at the bubble's body bottom, its arrow tip and the word top,
 * and a vertical line at the anchor X from tip to word top. Two text lines then report the
 * measured gaps against targetGap and the raw values behind them. Nothing is recomputed until the
 * view is invalidated.
 */
package com.ixnora.ttsnote.views.wordmeaning;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import util.Logger;

public final class WordBubblePlacementDebugView extends View {
    private final WordMeaningOverlayEntry entry;
    private final WordMeaningBubble bubble;
    /**
     * Used only for display, as the "want" value in the gap label.
     */
    private final int targetGap;
    private final Paint wordBoxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint occupiedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint wordTopPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bodyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint anchorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF occupiedRect = new RectF();

    public WordBubblePlacementDebugView(
            Context context,
            WordMeaningOverlayEntry entry,
            WordMeaningBubble bubble,
            int targetGap
    ) {
        super(context);
        this.entry = entry;
        this.bubble = bubble;
        this.targetGap = targetGap;
        setWillNotDraw(false);
        setClickable(false);
        setFocusable(false);

        // A 4dp-on, 4dp-off dash used only for the bubble outline, to tell it apart from the solid
        // occupied rect.
        float dashPx = Logger.dpToPx(context, 4f);
        DashPathEffect dashPathEffect = new DashPathEffect(new float[]{dashPx, dashPx}, 0f);
        wordBoxPaint.setStyle(Paint.Style.STROKE);
        wordBoxPaint.setStrokeWidth(Logger.dpToPx(context, 3f));
        wordBoxPaint.setColor(Color.parseColor("#FFFF5722"));

        bubblePaint.setStyle(Paint.Style.STROKE);
        bubblePaint.setStrokeWidth(Logger.dpToPx(context, 2f));
        bubblePaint.setColor(Color.parseColor("#FF1565C0"));
        bubblePaint.setPathEffect(dashPathEffect);

        occupiedPaint.setStyle(Paint.Style.STROKE);
        occupiedPaint.setStrokeWidth(Logger.dpToPx(context, 2f));
        occupiedPaint.setColor(Color.parseColor("#FF00838F"));

        tipPaint.setStyle(Paint.Style.STROKE);
        tipPaint.setStrokeWidth(Logger.dpToPx(context, 2f));
        tipPaint.setColor(Color.parseColor("#FF7B1FA2"));

        wordTopPaint.setStyle(Paint.Style.STROKE);
        wordTopPaint.setStrokeWidth(Logger.dpToPx(context, 2f));
        wordTopPaint.setColor(Color.parseColor("#FF2E7D32"));

        bodyPaint.setStyle(Paint.Style.STROKE);
        bodyPaint.setStrokeWidth(Logger.dpToPx(context, 2f));
        bodyPaint.setColor(Color.parseColor("#FF6A1B9A"));

        anchorPaint.setStyle(Paint.Style.STROKE);
        anchorPaint.setStrokeWidth(Logger.dpToPx(context, 2f));
        anchorPaint.setColor(Color.parseColor("#FFF9A825"));

        labelPaint.setAntiAlias(true);
        labelPaint.setColor(Color.parseColor("#FFD32F2F"));
        labelPaint.setTextSize(Logger.dpToPx(context, 11f));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Either being null leaves the overlay blank rather than failing.
        if (entry == null || bubble == null) {
            return;
        }
        canvas.drawRect(
                entry.wordLeft,
                entry.wordTop,
                entry.wordRight,
                entry.wordBottom,
                wordBoxPaint
        );
        float bubbleLeft = bubble.getX();
        float bubbleTop = bubble.getY();
        // The size is multiplied by the bubble's scale factors, whereas appendOccupiedRect uses
        // the unscaled size, so the dashed and solid rectangles differ whenever the scale is not
        // 1.
        float bubbleRight = bubbleLeft + (bubble.getWidth() * bubble.getScaleX());
        float bubbleBottom = bubbleTop + (bubble.getHeight() * bubble.getScaleY());
        canvas.drawRect(bubbleLeft, bubbleTop, bubbleRight, bubbleBottom, bubblePaint);

        // Cleared first so the rect stays empty if the bubble writes nothing; otherwise it becomes
        // the bubble's body minus the arrow band.
        occupiedRect.setEmpty();
        bubble.appendOccupiedRect(occupiedRect);
        canvas.drawRect(occupiedRect, occupiedPaint);

        // With the arrow below, the tip is the view bottom and the body bottom lies arrowHeight
        // above it; with the arrow on top, the tip is the view top and the body bottom is the view
        // bottom.
        float tipY = bubble.getArrowTipHostY();
        float bodyY = bubble.getVisibleBodyBottomHostY();
        float wordTopY = entry.wordTop;
        float anchorX = entry.anchorX;
        canvas.drawLine(0f, bodyY, getWidth(), bodyY, bodyPaint);
        canvas.drawLine(0f, tipY, getWidth(), tipY, tipPaint);
        canvas.drawLine(0f, wordTopY, getWidth(), wordTopY, wordTopPaint);
        canvas.drawLine(anchorX, tipY, anchorX, wordTopY, anchorPaint);
        // Gaps are positive when a line lies above the word top: with wordTop 500, tipY 490 and
        // bodyY 480 the label reads tipGap=10 bodyGap=20px.
        String text = "tipGap="
                + Math.round(wordTopY - tipY)
                + " bodyGap="
                + Math.round(wordTopY - bodyY)
                + "px want="
                + targetGap;
        // Placed just right of the anchor line, with the baseline halfway between the tip and the
        // word top.
        canvas.drawText(
                text,
                anchorX + Logger.dpToPx(getContext(), 6f),
                (tipY + wordTopY) / 2f,
                labelPaint
        );
        String detail = entry.matchedWordKey
                + " wordTop="
                + entry.wordTop
                + " tipY="
                + Math.round(tipY)
                + " bodyBottom="
                + Math.round(bodyY)
                + " bubbleTop="
                + Math.round(bubbleTop)
                + " occBottom="
                + Math.round(occupiedRect.bottom);
        // The baseline is 8px above the word top, but never higher than one text size, so the
        // detail line stays on screen for words near the top.
        canvas.drawText(
                detail,
                8f,
                Math.max(labelPaint.getTextSize(), wordTopY - 8f),
                labelPaint
        );
    }
}
