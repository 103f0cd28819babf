/*
 * Draws a green ring with a tick inside it, sized from the view's smaller side. mProgress sets how
 * much of the tick's path is drawn. startTickAnim moves mProgress from 0 to 1 and redraws on each
 * frame.
 */
package com.ixnora.ttsnote.views.SweetAlert;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;

/** A green circle in which a tick is drawn stroke by stroke. */
public class SuccessTickView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mTick = new Path();
    private final Path mDrawn = new Path();
    /**
     * This starts at 1, so a view drawn without startTickAnim shows the whole tick.
     */
    private float mProgress = 1f;

    public SuccessTickView(Context context) {
        this(context, null);
    }

    public SuccessTickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(0xFF4CAF50);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Draws the tick from nothing over half a second. */
    public void startTickAnim() {
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f).setDuration(500);
        // Each animation frame stores the new fraction and invalidates the view, so onDraw redraws
        // a longer piece of the tick.
        anim.addUpdateListener(a -> {
            mProgress = (float) a.getAnimatedValue();
            invalidate();
        });
        anim.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float r = Math.min(w, h) / 2f;
        // The stroke is centered on the ring, so a radius of r - r/8 keeps the outer edge inside
        // the view. For a 56 px view: r = 28, stroke 3.5, ring radius 24.5.
        mPaint.setStrokeWidth(r / 8f);
        canvas.drawCircle(w / 2f, h / 2f, r - r / 8f, mPaint);
        mTick.reset();
        mTick.moveTo(w / 2f - r * 0.45f, h / 2f);
        mTick.lineTo(w / 2f - r * 0.1f, h / 2f + r * 0.35f);
        mTick.lineTo(w / 2f + r * 0.5f, h / 2f - r * 0.3f);
        PathMeasure measure = new PathMeasure(mTick, false);
        mDrawn.reset();
        // Copies the first mProgress fraction of the tick's two-stroke length into mDrawn. At 0.5
        // that is half the total length, starting with a moveTo.
        measure.getSegment(0f, measure.getLength() * mProgress, mDrawn, true);
        canvas.drawPath(mDrawn, mPaint);
    }
}
