/*
 * Draws tappable question regions over content and reports taps on them. setQuestionBoxes filters
 * and stores the boxes, onDraw paints each one as a tinted rounded rectangle with a plus-sign
 * badge at its center, and onTouchEvent follows one press from down to up through findBoxAt.
 * pressedIndex is the state shared by touch handling and drawing: it selects the darker badge and
 * is reset to -1 whenever a gesture ends or the boxes change.
 */
package com.ixnora.ttsnote.views.recognize;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

public class QuestionBoxOverlayView extends View {

    public static class QuestionBox {
        public final RectF rect;
        public final String text;

        /**
         * The constructor copies rect, so later changes to the caller's RectF do not move the box.
         */
        public QuestionBox(RectF rect, String text) {
            this.rect = new RectF(rect);
            this.text = text;
        }
    }

    public interface OnQuestionBoxClickListener {
        void onQuestionBoxClick(QuestionBox box);
    }

    private final List<QuestionBox> boxes = new ArrayList<>();
    private final Paint borderPaint;
    private final Paint fillPaint;
    private final Paint iconCirclePaint;
    private final Paint iconCrossPaint;
    private final float cornerRadius;
    private final float maxIconRadius;
    private final float minIconRadius;
    private final float touchRadius;
    private final int touchSlop;
    private OnQuestionBoxClickListener clickListener;
    /**
     * Index into boxes of the box under an active press, or -1 when there is none; touchDownX and
     * touchDownY are meaningful only while it is non-negative.
     */
    private int pressedIndex = -1;
    private float touchDownX;
    private float touchDownY;

    public QuestionBoxOverlayView(Context context) {
        this(context, null);
    }

    public QuestionBoxOverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuestionBoxOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        cornerRadius = Density.dip2px(context, 5.0f);
        maxIconRadius = Density.dip2px(context, 18.0f);
        minIconRadius = Density.dip2px(context, 6.0f);
        touchRadius = Density.dip2px(context, 28.0f);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(Density.dip2px(context, 2.0f));
        borderPaint.setColor(Color.rgb(255, 152, 0));

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.argb(24, 255, 152, 0));

        iconCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        iconCirclePaint.setStyle(Paint.Style.FILL);
        iconCirclePaint.setColor(Color.rgb(255, 152, 0));

        iconCrossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        iconCrossPaint.setStyle(Paint.Style.STROKE);
        iconCrossPaint.setStrokeCap(Paint.Cap.ROUND);
        iconCrossPaint.setStrokeWidth(Density.dip2px(context, 3.0f));
        iconCrossPaint.setColor(Color.WHITE);
    }

    public void setOnQuestionBoxClickListener(OnQuestionBoxClickListener listener) {
        clickListener = listener;
    }

    /**
     * Replaces the whole list and skips null entries and boxes without text. The view is clickable
     * only while at least one box remains, and any press in progress is dropped because its index
     * may no longer match.
     */
    public void setQuestionBoxes(List<QuestionBox> questionBoxes) {
        boxes.clear();
        if (questionBoxes != null) {
            for (QuestionBox box : questionBoxes) {
                if (box != null && box.rect != null && !TextUtils.isEmpty(box.text)) {
                    boxes.add(box);
                }
            }
        }
        setClickable(!boxes.isEmpty());
        pressedIndex = -1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < boxes.size(); i++) {
            QuestionBox box = boxes.get(i);
            RectF rect = box.rect;
            // The fill is drawn before the border so the stroke stays on top of the tint.
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, fillPaint);
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, borderPaint);
            drawIndicator(canvas, rect, i == pressedIndex);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (boxes.isEmpty()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                pressedIndex = findBoxAt(event.getX(), event.getY());
                // Returning false on a down event outside every hit area leaves the rest of the
                // gesture to views underneath.
                if (pressedIndex < 0) {
                    return false;
                }
                touchDownX = event.getX();
                touchDownY = event.getY();
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                // Moving more than touchSlop on either axis from the down point cancels the press,
                // so a drag is not reported as a tap.
                if (pressedIndex >= 0
                        && (Math.abs(event.getX() - touchDownX) > touchSlop
                        || Math.abs(event.getY() - touchDownY) > touchSlop)) {
                    pressedIndex = -1;
                    invalidate();
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                int upIndex = findBoxAt(event.getX(), event.getY());
                // The listener fires only when the press survived any movement and the finger
                // lifts over the same box it went down on.
                if (pressedIndex >= 0 && upIndex == pressedIndex && clickListener != null) {
                    clickListener.onQuestionBoxClick(boxes.get(pressedIndex));
                }
                pressedIndex = -1;
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_CANCEL: {
                pressedIndex = -1;
                invalidate();
                return true;
            }
            default:
                return super.onTouchEvent(event);
        }
    }

    private void drawIndicator(Canvas canvas, RectF rect, boolean pressed) {
        float centerX = rect.centerX();
        float centerY = rect.centerY();
        float radius = getIconRadius(rect);
        // The circle paint is shared, so its color is set on every call to tell pressed badges
        // from normal ones.
        iconCirclePaint.setColor(pressed
                ? Color.rgb(230, 126, 0)
                : Color.rgb(255, 152, 0));
        canvas.drawCircle(centerX, centerY, radius, iconCirclePaint);
        // Each arm of the plus sign reaches 48% of the radius from the center.
        float length = radius * 0.48f;
        canvas.drawLine(centerX - length, centerY, centerX + length, centerY, iconCrossPaint);
        canvas.drawLine(centerX, centerY - length, centerX, centerY + length, iconCrossPaint);
    }

    /**
     * The radius is 42% of the rectangle's shorter side, clamped between minIconRadius and
     * maxIconRadius; a 100 by 40 px box gives 16.8 px before clamping.
     */
    private float getIconRadius(RectF rect) {
        float radius = Math.max(minIconRadius, Math.min(rect.width(), rect.height()) * 0.42f);
        return Math.min(maxIconRadius, radius);
    }

    private int findBoxAt(float x, float y) {
        // Searching from the last box means the box drawn last, and so on top, wins where hit
        // areas overlap.
        for (int i = boxes.size() - 1; i >= 0; i--) {
            RectF rect = boxes.get(i).rect;
            float centerX = rect.centerX();
            float centerY = rect.centerY();
            // The hit area is a circle around the center with at least touchRadius, so small boxes
            // stay easy to tap, and parts of a large box outside that circle do not respond.
            float radius = Math.max(touchRadius, getIconRadius(rect));
            float dx = x - centerX;
            float dy = y - centerY;
            if (dx * dx + dy * dy <= radius * radius) {
                return i;
            }
        }
        return -1;
    }
}
