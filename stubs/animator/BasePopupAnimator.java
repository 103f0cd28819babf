/*
 * Stand-in for the popup library's animator base class, renamed into animator.BasePopupAnimator:
 * a subclass animates targetView in and out of its popup.
 */
package animator;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewPropertyAnimator;

import com.ixnora.xpopup.enums.PopupAnimation;

public abstract class BasePopupAnimator {
    protected View targetView;
    protected int animationDuration;
    protected PopupAnimation popupAnimation;
    /** When set, animateDismiss leaves the view as it is. */
    protected boolean skipDismiss = false;

    private ValueAnimator trackedAnimator;

    public BasePopupAnimator(View targetView, int animationDuration, PopupAnimation popupAnimation) {
        this.targetView = targetView;
        this.animationDuration = animationDuration;
        this.popupAnimation = popupAnimation;
    }

    /** Puts the view where the show animation starts from. */
    public abstract void initAnimator();

    public abstract void animateShow();

    public abstract void animateDismiss();

    /**
     * A property animation started on the view already replaces the view's earlier ones, so a
     * value animation still running is the only thing left to stop.
     */
    protected ViewPropertyAnimator trackPropertyAnimator(ViewPropertyAnimator animator) {
        stopTrackedAnimator(null);
        return animator;
    }

    /** Stops the value animation tracked before, so a show and a dismissal never run together. */
    protected ValueAnimator trackAnimator(ValueAnimator animator) {
        stopTrackedAnimator(animator);
        trackedAnimator = animator;
        return animator;
    }

    private void stopTrackedAnimator(ValueAnimator next) {
        if (trackedAnimator != null && trackedAnimator != next && trackedAnimator.isRunning()) {
            trackedAnimator.cancel();
        }
        trackedAnimator = null;
    }
}
