/*
 * Draws a vertical rounded bar at the left edge of a list item to mark it as highlighted.
 * setHighlightState is the entry point. With animation, a show animator grows progress from its
 * current value to 1 and then hands over to an endless pulse that changes alpha and width. Without
 * animation, the bar jumps straight to full height and starts the pulse. progress, alpha and
 * widthScale are shared state written by the animators and read by onDraw, and every start path
 * cancels the running animators first.
 */
package com.ixnora.ttsnote.views.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import util.DisplayUtil;

public class FlatListLeftBarView extends View {
    /**
     * The paint and rectangle are reused on every draw, so onDraw allocates nothing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF barRect = new RectF();

    private int color;
    /**
     * Fraction of the view height the bar covers: 0 means nothing is drawn, 1 means full height.
     * It also scales the paint alpha.
     */
    private float progress = 0f;
    private int barWidth;
    private int cornerRadius;

    private ValueAnimator showAnimator;
    private ValueAnimator pulseAnimator;

    /**
     * Pulse multipliers. Both are reset to 1 whenever the pulse is cancelled, so a static bar is
     * drawn at full opacity and width.
     */
    private float alpha = 1f;
    private float widthScale = 1f;

    public FlatListLeftBarView(Context context) {
        super(context);
        init();
    }

    public FlatListLeftBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The bar is 4dp wide and at least 1px, so it cannot round down to zero width.
        barWidth = Math.max(1, DisplayUtil.dpToPx(getContext(), 4));
        cornerRadius = DisplayUtil.dpToPx(getContext(), 2);
        // Without this, a plain View may skip onDraw entirely.
        setWillNotDraw(false);
    }

    private void updateProgress(ValueAnimator animation) {
        progress = (float) animation.getAnimatedValue();
        invalidate();
    }

    private void updatePulse(ValueAnimator animation) {
        float value = (float) animation.getAnimatedValue();
        // The pulse value 0..1 maps alpha to 0.5..1 and width to 0.86..1. For example, value 0.5
        // gives alpha 0.75 and widthScale 0.93.
        alpha = 0.5f + (value * 0.5f);
        widthScale = 0.86f + (value * 0.14f);
        invalidate();
    }

    private void startShow() {
        cancelPulse();
        cancelShow();

        // Growth resumes from the current progress, and the duration shrinks with the remaining
        // distance. For example, progress 0.25 gives (1 - 0.25) * 280 = 210 ms.
        float current = progress;
        showAnimator = ValueAnimator.ofFloat(current, 1f);
        showAnimator.setDuration((long) ((1f - current) * 280f));
        showAnimator.setInterpolator(new DecelerateInterpolator());
        showAnimator.addUpdateListener(animation -> updateProgress(animation));
        showAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Once growth finishes, progress is pinned at exactly 1 and the pulse takes over.
                progress = 1f;
                startPulse();
            }
        });
        showAnimator.start();
    }

    private void startPulse() {
        cancelPulse();
        pulseAnimator = ValueAnimator.ofFloat(0f, 1f);
        pulseAnimator.setDuration(1100L);
        // An infinite REVERSE repeat runs the value 0→1→0, with each leg lasting 1100 ms.
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
        pulseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        pulseAnimator.addUpdateListener(animation -> updatePulse(animation));
        pulseAnimator.start();
    }

    private void cancelPulse() {
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
        alpha = 1f;
        widthScale = 1f;
    }

    private void cancelShow() {
        if (showAnimator != null) {
            showAnimator.cancel();
            showAnimator = null;
        }
    }

    /**
     * There are three cases. Not highlighted resets everything and hides the view. Animate with
     * progress below 1 grows the bar. Animate=false snaps to full height and pulses. Animate with
     * progress already at 1 only updates the colour and visibility and leaves the animators as
     * they are.
     */
    public void setHighlightState(boolean highlighted, int highlightColor, boolean animate) {
        if (!highlighted) {
            stopAllAnimators();
            progress = 0f;
            alpha = 1f;
            widthScale = 1f;
            setVisibility(GONE);
            return;
        }

        color = highlightColor;
        setVisibility(VISIBLE);
        if (animate && progress < 1f) {
            startShow();
            return;
        }

        if (!animate) {
            cancelShow();
            progress = 1f;
            startPulse();
            invalidate();
        }
    }

    public void stopAllAnimators() {
        cancelShow();
        cancelPulse();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Animators are stopped before detaching so they no longer drive invalidate() on a view
        // that is leaving the window.
        stopAllAnimators();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A colour of 0 is fully transparent, so drawing is skipped.
        if (progress <= 0f || color == 0) {
            return;
        }

        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }

        float scaledWidth = barWidth * widthScale;
        float clampedProgress = progress;
        float barHeight = height * clampedProgress;
        // The bar grows outward from the vertical centre. For example, height 100 and progress 0.4
        // give barHeight 40, top 30 and bottom 70.
        float top = (height - barHeight) * 0.5f;
        float bottom = top + barHeight;

        barRect.set(0, top, scaledWidth, bottom);

        paint.setColor(color);
        // The pulse alpha and the progress are combined so the bar fades in while it grows. For
        // example, alpha 0.75 and progress 1 give paint alpha 191.
        paint.setAlpha((int) (255 * alpha * Math.min(1f, clampedProgress)));
        canvas.drawRoundRect(barRect, cornerRadius, cornerRadius, paint);
    }
}
