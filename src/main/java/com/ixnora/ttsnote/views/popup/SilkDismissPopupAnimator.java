/*
 * Replaces a popup's dismissal with a cloth effect: the popup is drawn into a bitmap, and an
 * overlay view bends that bitmap on a vertex mesh that is pulled toward a sink point just outside
 * one edge. The overlay is removed and the bitmap recycled when the progress animator ends or is
 * cancelled. initAnimator records the shown translation and moves the view off screen, so it must
 * run before animateShow slides the view back. Dismissal falls back to a plain vertical slide when
 * the effect is disabled, the view has no size, the snapshot throws or there is no parent.
 * chooseContactSink keeps its phase in a static field, so every instance shares it.
 */
package com.ixnora.ttsnote.views.popup;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixnora.xpopup.enums.PopupAnimation;

import animator.BasePopupAnimator;

import static java.lang.Math.atan2;
import static java.lang.Math.hypot;
import static java.lang.Math.max;
import static java.lang.Math.min;

public class SilkDismissPopupAnimator extends BasePopupAnimator {
    /**
     * Set through setDisableSilkAnimation; when true, dismissal always takes the slide path with a
     * 200 ms duration.
     */
    private boolean silkAnimationDisabled = false;
    /**
     * A value of -1 means no phase has been picked yet; after that it holds the last phase in [0,
     * 1), shared by all animators in the process.
     */
    private static float sinkPhase = -1f;

    /**
     * Captured in initAnimator as the resting position that animateShow returns the view to.
     */
    private float startTranslationX, startTranslationY;
    /**
     * When non-null, this view is the parent for the overlay and the height reference for sliding
     * off screen; otherwise the target's own parent is used.
     */
    private final View containerView;
    private SilkClothOverlayView clothView;
    private ValueAnimator progressAnimator;
    /**
     * Owned by this animator from animateDismiss until releaseOverlay recycles it.
     */
    private Bitmap snapshot;

    public SilkDismissPopupAnimator(View targetView, int animationDuration, PopupAnimation popupAnimation, View containerView) {
        super(targetView, animationDuration, popupAnimation);
        this.containerView = containerView;
    }

    /**
     * Picks a point just outside the popup's bottom (or top) edge toward which the cloth is pulled.
     * Successive calls move the point around the edge so that consecutive dismissals differ.
     */
    public static float[] chooseContactSink(float left, float top, float right, float bottom, boolean fromTop, float density) {
        // Clamped to at least 1 so a collapsed rectangle still yields a point.
        float width = max(1f, right - left), height = max(1f, bottom - top);
        float out = 10f * density, phase;
        if (sinkPhase < 0f) phase = (float) Math.random();
        else {
            // Advances by a random step in [0.25, 0.75) and wraps, so the next sink lands well
            // away from the last one; for example 0.9 + 0.4 = 1.3 wraps to 0.3.
            phase = sinkPhase + ((float) Math.random() * 0.5f + 0.25f);
            if (phase >= 1f) phase -= 1f;
        }
        sinkPhase = phase;
        // How far the path climbs the side edges: 45% of the height, capped at 160 dp; a 400 px
        // popup at density 2 gives min(180, 320) = 180.
        float bottomOut = min(height * 0.45f, density * 160f);
        float x, y;
        // Phase maps onto a U-shaped path: [0, 0.1) runs down the left side, [0.1, 0.85) runs left
        // to right 10 dp below the bottom edge, and [0.85, 1) climbs the right side; phase 0.475
        // gives t = 0.5, so x is the horizontal centre.
        if (!fromTop) {
            if (phase < 0.1f) {
                float t = phase / 0.1f;
                x = left - out;
                y = bottom - bottomOut * (1f - t);
            } else if (phase < 0.85f) {
                float t = (phase - 0.1f) / 0.75f;
                x = left + width * t;
                y = bottom + out;
            } else {
                float t = (phase - 0.85f) / 0.15f;
                x = right + out;
                y = bottom - bottomOut * t;
            }
        } else {
            if (phase < 0.1f) {
                float t = phase / 0.1f;
                x = left - out;
                y = top + bottomOut * (1f - t);
            } else if (phase < 0.85f) {
                float t = (phase - 0.1f) / 0.75f;
                x = left + width * t;
                y = top - out;
            } else {
                float t = (phase - 0.85f) / 0.15f;
                x = right + out;
                y = top + bottomOut * t;
            }
        }
        return new float[]{x, y};
    }

    /**
     * Called on both end and cancel, so the overlay never stays in the parent after the animator
     * stops.
     */
    private void onDismissFinished() {
        releaseOverlay();
    }

    @Override
    public void initAnimator() {
        if (targetView == null) return;
        targetView.setVisibility(View.VISIBLE);
        startTranslationX = targetView.getTranslationX();
        startTranslationY = targetView.getTranslationY();
        // Starts the view off screen so that the following animateShow slides it in.
        setInitialTranslation();
    }

    private void setInitialTranslation() {
        if (targetView == null) return;
        View base = containerView != null ? containerView : (View) targetView.getParent();
        // Moves the view up by its bottom coordinate, so its bottom edge sits at the parent's top;
        // getBottom 300 gives translation -300.
        if (popupAnimation == PopupAnimation.TranslateFromTop) {
            targetView.setTranslationY(-targetView.getBottom());
            return;
        }
        // Otherwise the view's top is pushed to the base's measured height, just below its visible
        // area; the target's own height stands in when there is no base.
        int viewHeight = base != null ? base.getMeasuredHeight() : targetView.getHeight();
        targetView.setTranslationY(viewHeight - targetView.getTop());
    }

    /**
     * Nulls both fields after releasing them, so a second call does nothing.
     */
    private void releaseOverlay() {
        if (clothView != null) {
            ViewGroup oldParent = (ViewGroup) clothView.getParent();
            if (oldParent != null) oldParent.removeView(clothView);
            clothView = null;
        }
        if (snapshot != null && !snapshot.isRecycled()) {
            snapshot.recycle();
            snapshot = null;
        }
    }

    private void animateSlideOut() {
        if (targetView == null) return;
        View base = containerView != null ? containerView : (View) targetView.getParent();
        // Same off-screen positions as setInitialTranslation, except that with no base the
        // translation is simply the view's height.
        float targetY = popupAnimation == PopupAnimation.TranslateFromTop ?
                -targetView.getBottom() : (base != null ? (base.getMeasuredHeight() - targetView.getTop()) : targetView.getHeight());
        int duration = silkAnimationDisabled ? 200 : animationDuration;
        trackPropertyAnimator(targetView.animate().translationY(targetY).setInterpolator(new FastOutSlowInInterpolator()).setDuration(duration)).start();
    }

    private void updateOverlayProgress(ValueAnimator animation) {
        // progressAnimator runs from 0 to 1, so this value is always a Float in that range.
        float progress = (Float) animation.getAnimatedValue();
        if (clothView != null) clothView.setProgress(progress);
    }

    @Override
    public void animateShow() {
        if (targetView == null) return;
        targetView.setVisibility(View.VISIBLE);
        trackPropertyAnimator(targetView.animate()
                .translationX(startTranslationX)
                .translationY(startTranslationY)
                .setInterpolator(new FastOutSlowInInterpolator())
                .setDuration(animationDuration)
                .withLayer()).start();
    }

    @Override
    public void animateDismiss() {
        if (skipDismiss) return;
        // A zero-sized view cannot be captured into a bitmap, so these cases skip straight to the
        // slide.
        if (silkAnimationDisabled || targetView == null || targetView.getWidth() <= 0 || targetView.getHeight() <= 0) {
            animateSlideOut();
            return;
        }

        // Catching Throwable also covers an OutOfMemoryError raised while allocating the full-size
        // ARGB bitmap.
        try {
            snapshot = Bitmap.createBitmap(targetView.getWidth(), targetView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas snapCanvas = new Canvas(snapshot);
            targetView.draw(snapCanvas);
        } catch (Throwable t) {
            animateSlideOut();
            return;
        }

        // The container, when given, must be a ViewGroup, because the overlay is added to it.
        ViewGroup parent = (ViewGroup) (containerView != null ? containerView : targetView.getParent());
        if (parent == null) {
            animateSlideOut();
            return;
        }

        // Converts the popup's bounds into the parent's coordinates, which are the coordinates the
        // full-size overlay draws in; a target at screen (40, 600) inside a parent at (0, 80)
        // gives left 40, top 520.
        int[] targetPos = new int[2], parentPos = new int[2];
        targetView.getLocationOnScreen(targetPos);
        parent.getLocationOnScreen(parentPos);
        float left = targetPos[0] - parentPos[0], top = targetPos[1] - parentPos[1];
        float right = left + targetView.getWidth(), bottom = top + targetView.getHeight();

        float density = targetView.getResources().getDisplayMetrics().density;
        float[] sink = chooseContactSink(left, top, right, bottom, popupAnimation == PopupAnimation.TranslateFromTop, density);
        float pivotX = sink[0];
        float pivotY = sink[1];

        clothView = new SilkClothOverlayView(targetView.getContext());
        clothView.init(snapshot, left, top, right, bottom, pivotX, pivotY);

        // INVISIBLE keeps the popup's layout space but hides it, so only the bent snapshot is
        // seen.
        targetView.setVisibility(View.INVISIBLE);
        parent.addView(clothView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Drives the mesh from 0 to 1 over animationDuration; the listeners below release the
        // overlay and bitmap when it stops.
        progressAnimator = ValueAnimator.ofFloat(0f, 1f);
        progressAnimator.setDuration(animationDuration);
        progressAnimator.setInterpolator(new FastOutSlowInInterpolator());
        progressAnimator.addUpdateListener(SilkDismissPopupAnimator.this::updateOverlayProgress);
        progressAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                onDismissFinished();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                onDismissFinished();
            }
        });
        trackAnimator(progressAnimator).start();
    }

    public void setDisableSilkAnimation(boolean disable) {
        silkAnimationDisabled = disable;
        // Also overwrites animationDuration with 200 or 500 ms, replacing whatever the constructor
        // received.
        animationDuration = silkAnimationDisabled ? 200 : 500;
    }

    public boolean isSilkAnimationDisabled() {
        return silkAnimationDisabled;
    }

    /**
     * Full-size view that draws the snapshot through drawBitmapMesh; setProgress has no visible
     * effect until init has supplied a bitmap.
     */
    public static class SilkClothOverlayView extends View {
        /**
         * A 36×36 cell grid has 37×37 = 1369 vertices.
         */
        private static final int GRID = 36, MESH_COUNT = (GRID + 1) * (GRID + 1);
        private final Paint paint;
        /**
         * gridVerts keeps the flat rest positions and meshVerts the bent ones, both stored as
         * interleaved x, y pairs.
         */
        private final float[] meshVerts = new float[MESH_COUNT * 2];
        private final float[] gridVerts = new float[MESH_COUNT * 2];
        private final int[] meshColors = new int[MESH_COUNT];
        private Bitmap image;
        private float pivotX, pivotY, maxRadius = 1f, waveScale, progress = 0f, pivotAngle;

        public SilkClothOverlayView(Context context) {
            super(context);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            paint.setDither(true);
            // Together with onTouchEvent returning true, the overlay consumes every touch while
            // the cloth animates, so views beneath it get none.
            setClickable(true);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return true;
        }

        public void setProgress(float p) {
            // Clamped to [0, 1]; mesh work stops once the bitmap is recycled, which releaseOverlay
            // does after removing this view.
            progress = max(0f, min(1f, p));
            if (image != null && !image.isRecycled()) {
                updateMesh();
                invalidate();
            }
        }

        public void init(Bitmap image, float left, float top, float right, float bottom, float pivotX, float pivotY) {
            this.image = image;
            this.pivotX = pivotX;
            this.pivotY = pivotY;

            // Upper bound of the sideways wave offset: 36 dp.
            waveScale = 36f * getResources().getDisplayMetrics().density;
            float width = max(1f, right - left), height = max(1f, bottom - top);
            float cx = left + width * 0.5f, cy = top + height * 0.5f;
            float pivotDist = (float) hypot(pivotX - cx, pivotY - cy);
            // Direction from the rectangle's centre to the pivot; the folds are laid out relative
            // to this angle, and it is 0 when the pivot sits at the centre.
            pivotAngle = pivotDist > 0.001f ? (float) atan2(pivotY - cy, pivotX - cx) : 0f;

            float tl = (float) hypot(pivotX - left, pivotY - top);
            float tr = (float) hypot(pivotX - right, pivotY - top);
            float bl = (float) hypot(pivotX - left, pivotY - bottom);
            float br = (float) hypot(pivotX - right, pivotY - bottom);

            // Distance to the farthest corner, used to scale each vertex's distance from the pivot
            // into [0, 1].
            maxRadius = max(max(tl, tr), max(bl, br));
            if (maxRadius <= 0.001f) maxRadius = 1f;

            // Rows run top to bottom with GRID + 1 vertices each, the order drawBitmapMesh
            // expects; white colours leave the bitmap unchanged at rest.
            int index = 0;
            for (int y = 0; y <= GRID; y++) {
                float py = top + (y / (float) GRID) * height;
                for (int x = 0; x <= GRID; x++) {
                    float px = left + (x / (float) GRID) * width;
                    gridVerts[index * 2] = px;
                    gridVerts[index * 2 + 1] = py;
                    meshVerts[index * 2] = px;
                    meshVerts[index * 2 + 1] = py;
                    meshColors[index] = Color.WHITE;
                    index++;
                }
            }
            setLayerType(LAYER_TYPE_HARDWARE, null);
            invalidate();
        }

        // Pulls every vertex toward the sink point, folding the cloth with a wave and shading the folds.
        private void updateMesh() {
            // The wave strength is sin(π·progress^0.75), rising from 0 to 1 and back to 0 with its
            // peak near progress 0.397, so the mesh is flat at both ends.
            double density = Math.pow(progress, 0.75);
            float breath = (float) Math.sin(density * Math.PI);
            float time = progress * 11f;

            int index = 0;
            for (int y = 0; y <= GRID; y++) {
                for (int x = 0; x <= GRID; x++) {
                    float ox = gridVerts[index * 2], oy = gridVerts[index * 2 + 1];
                    float props = pivotX - ox, propy = pivotY - oy;
                    float radius = (float) hypot(props, propy);

                    // A vertex lying on the pivot has no direction, so it is pinned there
                    // unshaded.
                    if (radius < 0.001f) {
                        meshVerts[index * 2] = pivotX;
                        meshVerts[index * 2 + 1] = pivotY;
                        meshColors[index] = Color.argb(255, 255, 255, 255);
                        index++;
                        continue;
                    }

                    // Farther vertices start later: at ratio 1 the lag is 0.28, so progress 0.64
                    // gives keep ≈ 0.5, pow ≈ 0.287, and the vertex keeps about 71% of its
                    // distance; at progress 1 keep is about 0.9999 and vertices collapse onto the
                    // pivot.
                    float ratio = min(1f, radius / maxRadius);
                    double atom = atan2(propy, props);
                    float lag = 0.28f * ratio;
                    float keep = max(0f, min(1f, (progress - lag) / (1f - lag + 0.0001f)));
                    float pow = (float) Math.pow(keep, 1.8);

                    float distLeft = radius * (1f - pow);
                    // Wrapping into [-π, π] makes the turn take the short way; angLeft then turns
                    // the vertex's direction up to 75% toward pivotAngle as keep grows.
                    float ang = pivotAngle - (float) atom;

                    while (ang > (float) Math.PI) ang -= (float) (2 * Math.PI);
                    while (ang < -(float) Math.PI) ang += (float) (2 * Math.PI);
                    float angLeft = (float) atom + ang * (0.75f * (float) Math.pow(keep, 1.2));
                    float currentX = pivotX - distLeft * (float) Math.cos(angLeft);
                    float currentY = pivotY - distLeft * (float) Math.sin(angLeft);

                    // (perCons, perSent) is perpendicular to the pull direction and carries the
                    // sideways wave displacement.
                    float cosDir = (float) Math.cos(angLeft), sinDir = (float) Math.sin(angLeft);
                    float perCons = -sinDir, perSent = cosDir;

                    // Angle around the pivot relative to pivotAngle, wrapped, so the folds fan out
                    // symmetrically from the pull direction.
                    float degellight = (float) atom - pivotAngle;
                    while (degellight > (float) Math.PI) degellight -= (float) (2 * Math.PI);
                    while (degellight < -(float) Math.PI) degellight += (float) (2 * Math.PI);

                    float curving = time + ratio * 5f;
                    // Three sinusoids weighted 0.6, 0.25 and 0.15 keep the magnitude within [-1,
                    // 1].
                    float magnitude = 0.6f * (float) Math.sin(7f * degellight + curving) + 0.25f * (float) Math.sin(14f * degellight - curving * 1.3f + 1.2f) + 0.15f * (float) Math.cos(degellight * 3.5f + curving * 0.5f);
                    float fold = min(1f, distLeft / maxRadius);
                    // sin(π·fold) peaks halfway along the pull, so waves are strongest
                    // mid-distance and fade near the pivot; 30% of the envelope stays linear in
                    // distance.
                    float angle = (float) Math.sin(fold * Math.PI);
                    float amplitude = waveScale * breath * (0.3f * fold + 0.7f * angle);
                    float drag = amplitude * magnitude;
                    float localRipple = Math.abs(magnitude) * amplitude * 0.35f;
                    meshVerts[index * 2] = currentX + perCons * drag - perSent * localRipple;
                    meshVerts[index * 2 + 1] = currentY + perSent * drag - sinDir * localRipple;

                    // Shade is clamped to [0.55, 1.4]; at or below 1 the red and green channels
                    // darken and blue is kept 4% higher, so 0.8 gives (204, 204, 212), while
                    // values above 1 stay white because colour modulation cannot brighten the
                    // bitmap.
                    float shade = max(0.55f, min(1.4f, 1f + 0.42f * magnitude * breath));
                    int r, g, b;
                    if (shade <= 1f) {
                        r = g = Math.round(255f * shade);
                        b = Math.round(255f * min(1.0f, shade * 1.04f));
                    } else {
                        r = 255;
                        g = 255;
                        b = 255;
                    }
                    meshColors[index] = Color.argb(255, r, g, b);
                    index++;
                }
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (image != null && !image.isRecycled()) {
                // meshColors multiply the bitmap's pixels per vertex, which is how the fold
                // shading appears.
                canvas.drawBitmapMesh(image, GRID, GRID, meshVerts, 0, meshColors, 0, paint);
            }
        }
    }
}
