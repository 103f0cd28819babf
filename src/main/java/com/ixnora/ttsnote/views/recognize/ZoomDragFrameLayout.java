/*
 * Zooms and pans the first child of this frame with pinch, double tap, drag and the zoom buttons,
 * and passes every other touch through to the children. The fields scale, translationX and
 * translationY hold the shared state, and applyTransformToTarget copies them onto the child.
 * dispatchTouchEvent feeds each event to both gesture detectors first, then decides whether the
 * layout takes the gesture or lets it through. When it takes the gesture, it sends the children a
 * synthetic CANCEL once so they drop pending clicks. Pinch and drag write the fields directly,
 * while double tap and the buttons go through animateZoom, which interpolates them over time.
 */
package com.ixnora.ttsnote.views.recognize;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

public class ZoomDragFrameLayout extends FrameLayout {

    /**
     * Pinch keeps scale in [1, 5] and zoomIn caps it at 5; the translations are in parent pixels
     * and go with a top-left pivot.
     */
    private float scale = 1.f;
    private float translationX = 0.f;
    private float translationY = 0.f;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    /**
     * lastX/lastY are the previous pointer position used for per-move drag deltas; downX/downY are
     * the ACTION_DOWN point used for the touch-slop check.
     */
    private float lastX, lastY;
    /**
     * True once this layout has taken the gesture, either because of multi-touch or because the
     * finger moved past the slop while zoomed; ACTION_DOWN, UP and CANCEL reset it.
     */
    private boolean dragging = false;
    private int touchSlop;
    private float downX, downY;

    /**
     * Only one zoom animation runs at a time: a pinch, a new animateZoom call and a non-animated
     * reset each cancel the running one.
     */
    private ValueAnimator zoomAnimator;

    public ZoomDragFrameLayout(Context context) {
        this(context, null);
    }

    public ZoomDragFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomDragFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDetectors(context);
    }

    /**
     * Получаем целевой view (первый дочерний).
     */
    private View getTargetView() {
        // Only child 0 is transformed; any further children are left as they are.
        return (getChildCount() > 0) ? getChildAt(0) : null;
    }

    /**
     * Корректируем translation так, чтобы не вылезать за рамки.
     */
    private void clampTranslationToBounds() {
        int w = getWidth();
        int h = getHeight();
        // This also covers a view that has not been laid out yet, where the width and height are
        // zero.
        if (w <= 0 || h <= 0 || scale <= 1.f) {
            // Если масштаб <= 1, нет сдвига
            translationX = 0f;
            translationY = 0f;
            return;
        }
        // Логика ограничения смещений
        float minTx = w * (1 - scale);
        float minTy = h * (1 - scale);
        float maxTx = 0f;
        float maxTy = 0f;

        translationX = Math.max(minTx, Math.min(translationX, maxTx));
        translationY = Math.max(minTy, Math.min(translationY, maxTy));
    }

    /**
     * Применяем найденные scale/translationX/Y к дочернему View.
     */
    private void applyTransformToTarget() {
        View target = getTargetView();
        if (target == null) return;

        // A zero pivot makes a child point p appear at tx + scale*p, which is the mapping the
        // focus formulas assume.
        target.setPivotX(0f);
        target.setPivotY(0f);
        target.setScaleX(scale);
        target.setScaleY(scale);

        target.setTranslationX(translationX);
        target.setTranslationY(translationY);
    }

    private void initDetectors(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {

                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float scaleFactor = detector.getScaleFactor();
                        float oldScale = scale;
                        // getScaleFactor is the ratio since the previous scale event, so the scale
                        // builds up multiplicatively over the pinch.
                        float newScale = oldScale * scaleFactor;

                        // Ограничим зум в пределах [1..5]
                        if (newScale < 1.f) newScale = 1.f;
                        if (newScale > 5.f) newScale = 5.f;

                        // At a limit the clamped value equals the old one, so the translation is
                        // left untouched.
                        if (newScale == oldScale) return true; // ничего не меняем

                        // Масштаб вокруг точки "между пальцами"
                        float focusX = detector.getFocusX();
                        float focusY = detector.getFocusY();

                        // The animation is stopped here, or its next frame would overwrite the
                        // values the pinch sets.
                        if (zoomAnimator != null && zoomAnimator.isRunning()) {
                            zoomAnimator.cancel();
                        }
                        // The content point under the focus, (focus - tx)/old, stays under the
                        // focus. For example, focus 100, tx 0 and a zoom from 1 to 2 give tx = 100
                        // - 2*100 = -100, and that point then shows at -100 + 2*100 = 100.
                        float factor = newScale / oldScale;
                        translationX = focusX - factor * (focusX - translationX);
                        translationY = focusY - factor * (focusY - translationY);

                        scale = newScale;

                        clampTranslationToBounds();
                        applyTransformToTarget();

                        return true;
                    }
                });

        gestureDetector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        // Если уже увеличено, то double tap вернёт нас к 1, иначе зумим
                        float targetScale = (scale > 1.3f) ? 1.0f : 2.5f;
                        // Параметры фокуса:
                        float focusX = e.getX();
                        float focusY = e.getY();
                        // Анимируем к targetScale
                        animateZoom(targetScale, focusX, focusY);
                        return true;
                    }
                });
    }

    /**
     * Плавная анимация зума (до новой шкалы).
     * @param newScale целевой масштаб
     * @param focusX точка фокуса по X относительно самого левого угла (0,0)
     * @param focusY точка фокуса по Y
     */
    public void animateZoom(float newScale, float focusX, float focusY) {
        if (zoomAnimator != null && zoomAnimator.isRunning()) {
            zoomAnimator.cancel(); // отменяем старую анимацию
        }

        // Сохраняем стартовые значения
        final float startScale = scale;
        final float startTx = translationX;
        final float startTy = translationY;

        // Считаем итоговые tx, ty, чтобы после анимации они совпали
        float endTx, endTy;
        if (newScale <= 1.f) {
            endTx = 0f;
            endTy = 0f;
        } else {
            // Так же как при pinch, делаем "фокус" по формуле
            float factor = newScale / startScale;
            float w = getWidth();
            float h = getHeight();
            // Пересчитываем:
            endTx = focusX - factor * (focusX - startTx);
            endTy = focusY - factor * (focusY - startTy);

            // Ограничиваем итоговые значения рамками
            float minTx = w * (1 - newScale);
            float minTy = h * (1 - newScale);
            float maxTx = 0;
            float maxTy = 0;
            endTx = Math.max(minTx, Math.min(endTx, maxTx));
            endTy = Math.max(minTy, Math.min(endTy, maxTy));
        }

        // The animator runs a fraction from 0 to 1, and scale and translation are interpolated
        // linearly and separately. The lower bound w(1-s) is linear in s, so if the start and end
        // states are inside the bounds, every frame is too.
        zoomAnimator = ValueAnimator.ofFloat(0f, 1f);
        zoomAnimator.setDuration(250);
        zoomAnimator.setInterpolator(new DecelerateInterpolator());
        final float finalEndTx = endTx;
        final float finalEndTy = endTy;

        zoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = animation.getAnimatedFraction();

                // The last frame has a fraction of 1, so the fields end at exactly newScale and
                // the clamped end translation.
                float curScale = startScale + (newScale - startScale) * progress;
                float curTx   = startTx    + (finalEndTx - startTx) * progress;
                float curTy   = startTy    + (finalEndTy - startTy) * progress;

                scale = curScale;
                translationX = curTx;
                translationY = curTy;

                applyTransformToTarget();
            }
        });

        zoomAnimator.start();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            // если элемент выключен, зум не обрабатываем
            return super.dispatchTouchEvent(ev);
        }

        // Сначала отдаём все жесты детекторам, чтобы не потерять ни один pointer
        scaleDetector.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);

        int action = ev.getActionMasked();

        // Если два и более пальцев — целиком берём под себя (pinch/zoom)
        if (ev.getPointerCount() >= 2) {
            if (!dragging) {
                dragging = true;
                MotionEvent cancelEvent = MotionEvent.obtain(ev);
                cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancelEvent);
                cancelEvent.recycle();
            }
            // During POINTER_UP the lifted pointer is still counted, so this picks another index
            // and moves lastX/lastY to a finger that stays down. A following single-finger drag
            // then starts without a jump, since dragging stays true.
            if (action == MotionEvent.ACTION_POINTER_UP) {
                int remaining = (ev.getActionIndex() == 0) ? 1 : 0;
                lastX = ev.getX(remaining);
                lastY = ev.getY(remaining);
            }
            return true;
        }

        switch(action) {
            case MotionEvent.ACTION_DOWN: {
                downX = ev.getX();
                downY = ev.getY();
                lastX = ev.getX();
                lastY = ev.getY();
                dragging = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Panning only happens above the same 1.05 threshold that isZoomed uses; at or
                // below it, moves go to the children.
                if (scale > 1.05f) {
                    float dx = ev.getX() - lastX;
                    float dy = ev.getY() - lastY;
                    float dist = (float) Math.hypot(ev.getX() - downX, ev.getY() - downY);
                    // The slop is measured from the down point rather than the last move, so small
                    // jitter never adds up to a drag.
                    if (!dragging && dist > touchSlop) {
                        // Считали "настоящим" drag
                        dragging = true;
                        // клоним CANCEL — отменяем клики/лонгпресс у дочерних view
                        MotionEvent cancelEvent = MotionEvent.obtain(ev);
                        cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancelEvent);
                        cancelEvent.recycle();
                    }
                    if (dragging) {
                        // The translation is in parent pixels, so the finger delta is added as it
                        // is, and the clamp then keeps the edges covered.
                        translationX += dx;
                        translationY += dy;
                        clampTranslationToBounds();
                        applyTransformToTarget();
                        lastX = ev.getX();
                        lastY = ev.getY();
                        return true; // «поглощаем» drag
                    }
                }
                // Не начали drag — пробрасываем ACTION_MOVE дочерним!
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // The children already got CANCEL when the drag began, so the UP ending it is
                // swallowed and triggers no click.
                if (dragging) {
                    dragging = false;
                    // Drag завершён, жест поглощён — возвращаем true
                    return true;
                }
                // Если dragging не начинался — пробрасываем AC_UP дочерним! Тогда кнопки работают.
                break;
            }
        }
        // Для всех остальных событий (и для обычных кликов) — всегда super
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Узнать текущий scale
     */
    public float getScale() {
        return scale;
    }

    /**
     * Зум установлен?
     */
    public boolean isZoomed() {
        // A scale within 5% above 1 still counts as not zoomed.
        return (scale > 1.05f);
    }

    /**
     * Сбросить зум.
     * @param animated если true, плавно возвращаемся
     */
    public void resetZoom(boolean animated) {
        if (!animated) {
            if (zoomAnimator != null && zoomAnimator.isRunning()) {
                zoomAnimator.cancel();
            }
            scale = 1.f;
            translationX = 0f;
            translationY = 0f;
            applyTransformToTarget();
        } else {
            // плавно
            animateZoom(1.f, getWidth()/2f, getHeight()/2f);
        }
    }

    /**
     * Увеличить масштаб на 1 шаг + анимировать
     */
    public void zoomIn() {
        float step = 1.35f; // коэффициент увеличения
        // For example, scale 1 becomes 1.35 and 4 becomes 5.4, capped at 5; at 5 the call returns
        // without animating.
        float newScale = Math.min(5.f, scale * step);
        if (newScale == scale) return;

        // Фокус на центр
        animateZoom(newScale, getWidth() / 2f, getHeight() / 2f);
    }

    /**
     * Уменьшить масштаб на 1 шаг + анимировать
     */
    public void zoomOut() {
        float step = 1.35f;
        // For example, scale 2 goes to about 1.48 and is animated, while 1.35 goes to 1.0, which
        // is under 1.05 and leads to an animated full reset.
        float newScale = Math.max(1.f, scale / step);
        if (newScale <= 1.05f) {
            // Сброс до 1 и stop
            resetZoom(true);
            return;
        }
        if (newScale == scale) return;

        animateZoom(newScale, getWidth()/2f, getHeight()/2f);
    }
}
