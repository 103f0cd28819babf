/*
 * Switches an editor's bottom bar between two states. Expanded, the bar is full width and shows
 * its content with a right margin. Collapsed, the bar shrinks to its content at the end edge and
 * shows only the toggle button. Entering edit mode shows everything and schedules an automatic
 * collapse, and a click on the toggle runs the caller's action and then flips the state. Each
 * layout change rebuilds the translucent rounded background from the theme values stored by
 * applyTheme and posts an optional chrome listener twice, so observers can re-measure after the
 * 240 ms slide and fade animations.
 */
package com.ixnora.ttsnote.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import common.ToastUtil;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.common.IconTextView;

public class EditorBottomBarController {
    private final LinearLayout rootLayout;
    private final View barView;
    private final ViewGroup contentView;
    private final IconTextView toggleButton;
    private final View[] extraViews;
    private final float density;
    private final float slideDistance;
    private final int contentMarginRight;

    /**
     * Starts true and flips when an animation starts, not when it ends, so isExpanded reports the
     * target state while an animation runs.
     */
    private boolean expanded = true;
    private boolean dark;
    private int cornerRadius;
    private int strokeColor;
    private int tintColor;
    private int alternateColor;
    private Runnable chromeListener;

    /**
     * Kept as one Runnable instance so removeCallbacks can cancel exactly the pending collapse
     * posted by onEnterEditMode.
     */
    private final Runnable autoCollapse = this::animateCollapse;

    public EditorBottomBarController(
            LinearLayout rootLayout,
            View barView,
            ViewGroup contentView,
            IconTextView toggleButton,
            IconTextView extra1,
            IconTextView extra2,
            IconTextView extra3
    ) {
        this.rootLayout = rootLayout;
        this.barView = barView;
        this.contentView = contentView;
        this.toggleButton = toggleButton;
        this.extraViews = new View[]{extra1, extra2, extra3};
        // All sizes are dp turned into pixels; for example at density 2, slideDistance is 112 px,
        // the content margin 150 px and the default corner radius 36 px.
        this.density = barView.getResources().getDisplayMetrics().density;
        this.slideDistance = 56f * density;
        this.contentMarginRight = (int) (75f * density);
        this.cornerRadius = (int) (18f * density);
    }

    public void applyTheme(boolean dark, int strokeColor, int cornerRadius, int tintColor, int alternateColor) {
        this.dark = dark;
        this.strokeColor = strokeColor;
        // The radius arrives in dp and replaces the 18 dp default; for example 12 at density 2.5
        // gives 30 px. The layout is re-applied for the current state so the new colors show at
        // once.
        this.cornerRadius = (int) (cornerRadius * density);
        this.tintColor = tintColor;
        this.alternateColor = alternateColor;
        applyBarLayout(expanded);
    }

    public void bind(Runnable onBottomSelected) {
        if (toggleButton == null) {
            return;
        }
        // The caller's action runs before the bar toggles.
        toggleButton.setOnClickListener(v -> runAndToggle(onBottomSelected, v));
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void onEnterEditMode() {
        // Running fades are stopped before the state is forced to expanded, so they cannot leave
        // the content hidden or offset afterwards.
        cancelAnimations();
        expanded = true;
        showAllViews();
        if (toggleButton != null) {
            toggleButton.setVisibility(View.GONE);
        }
        barView.removeCallbacks(autoCollapse);
        // Removing first keeps repeated entries from stacking collapses; the bar then collapses by
        // itself after 1100 ms unless toggled or exited first.
        barView.postDelayed(autoCollapse, 1100);
    }

    public void onExitEditMode() {
        cancelAnimations();
        // A collapse scheduled on entry must not fire after edit mode has ended.
        barView.removeCallbacks(autoCollapse);
        expanded = true;
        showAllViews();
        if (toggleButton != null) {
            toggleButton.setVisibility(View.GONE);
        }
    }

    public void setOnBarChromeChanged(Runnable listener) {
        chromeListener = listener;
    }

    public void toggleExpanded() {
        // A manual toggle drops the pending auto-collapse, which would otherwise collapse the bar
        // again after the user chose a state.
        barView.removeCallbacks(autoCollapse);
        if (expanded) {
            animateCollapse();
        } else {
            animateExpand();
        }
    }

    private void animateCollapse() {
        cancelAnimations();
        expanded = false;

        // The toggle appears transparent with the left chevron and expand label, and fades in only
        // once the content has slid away.
        if (toggleButton != null) {
            toggleButton.setVisibility(View.VISIBLE);
            toggleButton.setAlpha(0f);
            applyToggleIcon(false);
        }

        final ViewGroup content = contentView;
        // Without content there is nothing to animate, so the bar collapses immediately.
        if (content == null) {
            applyBarLayout(false);
            return;
        }

        content.setVisibility(View.VISIBLE);
        for (View view : extraViews) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }

        // Content fades and slides right by slideDistance over 240 ms; only when that ends is it
        // set GONE and the bar shrunk, so the slide plays inside the full-width bar.
        content.animate()
                .alpha(0f)
                .translationX(slideDistance)
                .setDuration(240)
                .setInterpolator(new DecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        content.setVisibility(View.GONE);
                        applyBarLayout(false);
                        if (toggleButton != null) {
                            toggleButton.animate().alpha(1f).setDuration(240).start();
                        }
                    }
                })
                .start();
    }

    private void animateExpand() {
        cancelAnimations();
        expanded = true;
        // The bar widens before the content animates so the content has room to slide back in.
        applyBarLayout(true);

        final ViewGroup content = contentView;
        if (content == null) {
            return;
        }

        // Content starts transparent and shifted by slideDistance, then animates back to its
        // resting place.
        content.setVisibility(View.VISIBLE);
        content.setAlpha(0f);
        content.setTranslationX(slideDistance);

        for (View view : extraViews) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }

        if (toggleButton != null) {
            toggleButton.setVisibility(View.VISIBLE);
            toggleButton.setAlpha(0f);
            applyToggleIcon(true);
            toggleButton.animate().alpha(1f).setDuration(240).start();
        }

        // setListener(null) clears the collapse end listener left on the view's shared animator,
        // which would otherwise hide the content and shrink the bar when this expand finishes.
        content.animate()
                .alpha(1f)
                .translationX(0f)
                .setDuration(240)
                .setInterpolator(new DecelerateInterpolator())
                .setListener(null)
                .start();
    }

    /**
     * Width and gravity change only when the bar sits in a LinearLayout; padding, background and
     * the content's margin and width always follow the state. At density 3, vertical padding is 24
     * px and horizontal padding is 12 px expanded or 6 px collapsed.
     */
    private void applyBarLayout(boolean expand) {
        ViewGroup.LayoutParams rawParams = barView.getLayoutParams();
        if (rawParams instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rawParams;
            if (expand) {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.gravity = Gravity.NO_GRAVITY;
            } else {
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.gravity = Gravity.END;
            }
            barView.setLayoutParams(params);
        }

        int verticalPaddingPx = (int) (8f * density);
        int horizontalPaddingPx = (int) ((expand ? 4f : 2f) * density);

        barView.setPadding(horizontalPaddingPx, verticalPaddingPx, horizontalPaddingPx, verticalPaddingPx);
        applyBackground(expand);

        final ViewGroup content = contentView;
        if (content != null) {
            // The content's layout params must be MarginLayoutParams for this cast. Expanded
            // content keeps contentMarginRight (75 dp) clear on its right; collapsed content gets
            // zero margin and zero width.
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) content.getLayoutParams();
            if (marginParams != null) {
                marginParams.rightMargin = expand ? contentMarginRight : 0;
                content.setLayoutParams(marginParams);
            }

            ViewGroup.LayoutParams contentParams = content.getLayoutParams();
            if (contentParams != null) {
                contentParams.width = expand ? ViewGroup.LayoutParams.MATCH_PARENT : 0;
                content.setLayoutParams(contentParams);
            }
        }

        barView.requestLayout();
        notifyChromeChanged();
    }

    private void applyToggleIcon(boolean expand) {
        final IconTextView button = toggleButton;
        if (button == null) {
            return;
        }

        // Expanded shows a right chevron with the collapse label, collapsed a left chevron with
        // the expand label, so the button names what the next tap does.
        final @DrawableRes int icon = expand
                ? R.drawable.ic_chevron_right
                : R.drawable.ic_chevron_left;
        final @StringRes int labelRes = expand
                ? R.string.editor_collapse_label
                : R.string.editor_expand_label;

        button.setIconWithDefaultTint(icon);
        button.setText(button.getContext().getString(labelRes));

        final int effectiveTint = tintColor != 0
                ? tintColor
                : ToastUtil.getColor(button.getContext(), R.color.text_on_primary);

        // Only a theme-supplied tint is applied to icon and text
        if (tintColor != 0) {
            button.setIconTinted(icon, effectiveTint);
            button.setTextColor(effectiveTint);
        }
    }

    /**
     * Rebuilt on every layout change: a rounded fill whose alpha byte is 0xCC when expanded and
     * 0xB3 when collapsed, so the collapsed bar is more see-through, with a 1 dp stroke in
     * strokeColor.
     */
    private void applyBackground(boolean expand) {
        final int fillColor;
        if (dark) {
            fillColor = expand ? 0xCC18212C : 0xB318212C;
        } else {
            fillColor = expand ? 0xCCFFFFFF : 0xB3FFFFFF;
        }

        GradientDrawable background = new GradientDrawable();
        background.setColor(fillColor);
        background.setCornerRadius(cornerRadius);
        background.setStroke((int) (1f * density), strokeColor);
        barView.setBackground(background);
    }

    /**
     * In-flight fades on the content and the toggle are stopped before new state is applied.
     */
    private void cancelAnimations() {
        if (contentView != null) {
            contentView.animate().cancel();
        }
        if (toggleButton != null) {
            toggleButton.animate().cancel();
        }
    }

    private void runAndToggle(Runnable action, View ignoredView) {
        if (action != null) {
            action.run();
        }
        toggleExpanded();
    }

    private void notifyChromeChanged() {
        if (chromeListener == null) {
            return;
        }
        // The listener runs once on the next loop pass and again after 280 ms, which is after the
        // 240 ms animations end, so it sees both the new layout and the settled one.
        barView.post(chromeListener);
        barView.postDelayed(chromeListener, 280);
    }

    /**
     * Forces the expanded layout and undoes any alpha or offset that an interrupted collapse left
     * on the content and the extra views.
     */
    private void showAllViews() {
        applyBarLayout(true);
        if (contentView != null) {
            contentView.setVisibility(View.VISIBLE);
            contentView.setAlpha(1f);
            contentView.setTranslationX(0f);
        }
        for (View view : extraViews) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
                view.setAlpha(1f);
                view.setTranslationX(0f);
            }
        }
    }
}
