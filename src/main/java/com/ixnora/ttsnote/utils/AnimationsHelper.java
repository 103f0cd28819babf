package com.ixnora.ttsnote.utils;

import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.ixnora.ttsnote.R;

/**
 * 用于关键的动画帮助类
 */
public class AnimationsHelper {

    /**
     * Static helpers only.
     */
    private AnimationsHelper() {

    }

    /**
     * Zooms listItemPhoto from the list item's visible bounds to fragmentRoot's bounds.
     * listItemRoot is left at alpha 0 when this returns.
     */
    public static void zoomListItem(Context context, final View listItemRoot, final ImageView listItemPhoto,
                              final View fragmentRoot, AnimatorListenerAdapter listenerAdapter) {
        int mSlideShowDuration = context.getResources().getInteger(R.integer.zooming_view_anim_time);

        // Calculate the starting and ending bounds: from list item to full view.
        final Rect startBounds = new Rect();
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();
        listItemRoot.getGlobalVisibleRect(startBounds);
        fragmentRoot.getGlobalVisibleRect(finalBounds, globalOffset);
        // Both rects become relative to fragmentRoot's origin, so the X/Y values below are in its
        // coordinate space.
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        // Adjust the start bounds to be the same aspect ratio as the final bounds using the
        // "center crop" technique. This prevents undesirable stretching during the animation.
        // Also calculate the start scaling factor (the end scaling factor is always 1.0).
        float startScale;
        // A zero-height rect makes this float division give Infinity or NaN rather than throw. For
        // example, final 1080x1920 gives 0.5625 and start 200x100 gives 2, so the else branch
        // runs: startScale = 200/1080 ≈ 0.185 and heightDiff ≈ (355.6-100)/2 ≈ 127.8.
        float finalRatio = (float) finalBounds.width() / finalBounds.height();
        float startRatio = (float) startBounds.width() / startBounds.height();
        if (finalRatio > startRatio) {
            // Extend start bounds horizontally
            startScale = (float) startBounds.height() / finalBounds.height();
            float widthDiff = (finalBounds.width() * startScale - startBounds.width()) / 2;
            // The compound assignment casts back to int, so the fractional part is truncated.
            startBounds.left -= widthDiff;
            startBounds.right += widthDiff;
        } else {
            // Extend start bounds vertically
            startScale = (float) startBounds.width() / finalBounds.width();
            float heightDiff = (finalBounds.height() * startScale - startBounds.height()) / 2;
            startBounds.top -= heightDiff;
            startBounds.bottom += heightDiff;
        }

        // Hide the thumbnail and show the zoomed-in view. When the animation begins,
        // it will position the zoomed-in view in the place of the thumbnail.

        listItemRoot.setAlpha(0f);
        listItemPhoto.setVisibility(View.VISIBLE);

        // Animate scale and translation to go from thumbnail to full size
        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(listItemPhoto, View.X, startBounds.left, finalBounds.left))
                .with(ObjectAnimator.ofFloat(listItemPhoto, View.Y, startBounds.top, finalBounds.top))
                .with(ObjectAnimator.ofFloat(listItemPhoto, View.SCALE_X, startScale, 1f))
                .with(ObjectAnimator.ofFloat(listItemPhoto, View.SCALE_Y, startScale, 1f));
        set.setDuration(mSlideShowDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(listenerAdapter);
        set.start();
    }

    /**
     * Slides root vertically by its own height. root becomes visible before expanding and GONE
     * after collapsing ends. A height of 0, as before layout, gives no movement.
     */
    public static void expandOrCollapse(final View root, boolean expand) {
        TranslateAnimation animation;
        if (expand) {
            animation = new TranslateAnimation(0, 0, -root.getHeight(), 0);
            root.setVisibility(View.VISIBLE);
        } else {
            animation = new TranslateAnimation(0, 0, 0, -root.getHeight());
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    root.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        // Fixed 300 ms, independent of the zooming_view_anim_time resource.
        animation.setDuration(300);
        animation.setInterpolator(new AccelerateInterpolator((float) 0.5));
        root.startAnimation(animation);
    }
}
