/*
 * Shows tappable, draggable meaning bubbles for words on top of a FrameLayout, each pointing at
 * its word. show and showWithEntranceStagger clear the overlay, then build bubbles one by one
 * through createBubble, which places each one above or below its word and avoids the rects already
 * taken by earlier bubbles. Every move goes through layoutBubble, which clamps to the container
 * and to the arrow range and lays the view out at once, so later steps can read its position. A
 * dragged bubble snaps beside its word, and its position is kept per page key and reused when the
 * same word's bubble is shown again. Pending staggered reveals, bubbles and debug markers are
 * tracked in lists so that clear can remove them all.
 */
package com.ixnora.ttsnote.views.wordmeaning;

import android.app.Activity;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import util.NoteLauncher;

import com.ixnora.ttsnote.models.Note;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import util.Logger;

/** Overlay host for word bubbles with stable placement per word. */
public final class WordMeaningOverlayHost {

    /**
     * Turned off (false) when a bubble drag or press starts and back on (true) when it ends, so a
     * pull gesture on the host does not take over the drag.
     */
    public interface PullRefreshGuard {
        void setPullRefreshEnabled(boolean enabled);
    }

    private final Activity activity;
    private final FrameLayout container;
    /**
     * Runs the staggered reveal runnables; each one is also put in pendingRunnables so clear can
     * cancel it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Bubbles currently in the container, in creation order. A reveal or nudge acts only on
     * bubbles still in this list.
     */
    private final ArrayList<WordMeaningBubble> bubbles = new ArrayList<>();
    private final ArrayList<View> debugMarkerViews = new ArrayList<>();
    private final ArrayList<View> extraViews = new ArrayList<>();
    private final ArrayList<Runnable> pendingRunnables = new ArrayList<>();

    private String pageKey = "";
    /**
     * Positions that users dragged bubbles to, keyed by the bubble key. They hold only for the
     * current pageKey.
     */
    private final Map<String, PointF> customPositions = new HashMap<>();

    private boolean bringChildToFront;
    private int bubbleElevationDp;
    private PullRefreshGuard pullRefreshGuard;

    public WordMeaningOverlayHost(Activity activity, FrameLayout container) {
        this.activity = activity;
        this.container = container;
        if (container != null) {
            // Lets bubbles draw past the container's edges, for example during the 1.03 scale
            // overshoot of the entrance.
            container.setClipChildren(false);
            container.setClipToPadding(false);
        }
    }

    public boolean hasBubbles() {
        return !bubbles.isEmpty();
    }

    public void setBringChildToFront(boolean bring) {
        bringChildToFront = bring;
    }

    public void setBubbleElevationDp(int dp) {
        // Keeps the pixel value from Logger.dpToPx, not the dp count. Zero or a negative value
        // disables the elevation.
        bubbleElevationDp = dp > 0 ? Logger.dpToPx(activity, dp) : 0;
    }

    public void setPullRefreshGuard(PullRefreshGuard guard) {
        pullRefreshGuard = guard;
    }

    public void setPageKey(String key) {
        // A null key counts as the empty key. Only a real change of key drops the saved drag
        // positions, so setting the same key again keeps them.
        String next = key != null ? key : "";
        if (!next.equals(pageKey)) {
            pageKey = next;
            customPositions.clear();
        }
    }

    public void resetCustomPositions() {
        customPositions.clear();
    }

    public void hideForScroll() {
        clear();
    }

    public void clear() {
        if (container == null) {
            return;
        }
        // Cancels staggered reveals that have not run yet, so they cannot show bubbles after the
        // overlay was cleared.
        for (Runnable runnable : pendingRunnables) {
            mainHandler.removeCallbacks(runnable);
        }
        pendingRunnables.clear();
        for (WordMeaningBubble bubble : bubbles) {
            // Stops entrance animations first so their end actions do not keep running on removed
            // views.
            bubble.animate().cancel();
            container.removeView(bubble);
        }
        bubbles.clear();
        removeExtraViews();
        removeDebugViews();
    }

    public void show(List<WordMeaningOverlayEntry> entries) {
        show(entries, true);
    }

    public void show(List<WordMeaningOverlayEntry> entries, boolean animate) {
        if (container == null || entries == null || entries.isEmpty()) {
            return;
        }
        // Each call replaces the whole overlay. Bubbles placed in this call share the occupied
        // list, so a later entry moves aside for an earlier one.
        clear();
        ArrayList<RectF> occupied = new ArrayList<>();
        int gap = Logger.dpToPx(activity, 10.0f);
        int animationIndex = 0;
        for (WordMeaningOverlayEntry entry : entries) {
            WordMeaningBubble bubble = createBubble(entry, occupied, gap);
            if (animate) {
                // Uses the entry's position in the list as the stagger index for the entrance
                // delay; see animateEntrance for the cap.
                animateEntrance(bubble, animationIndex++);
            } else {
                bubble.setAlpha(1.0f);
                bubble.setVisibility(View.VISIBLE);
            }
        }
        final List<WordMeaningOverlayEntry> entrySnapshot = entries;
        // Posted so the nudge runs after the container has laid out the new bubbles and their real
        // heights are known.
        container.post(() -> postLayoutNudge(entrySnapshot));
    }

    public void showWithEntranceStagger(List<WordMeaningOverlayEntry> entries, int staggerMs) {
        showWithEntranceStagger(entries, staggerMs, 0);
    }

    public void showWithEntranceStagger(List<WordMeaningOverlayEntry> entries, int staggerMs, int minVisibleAnchorY) {
        // A negative stagger is rejected. A stagger of 0 still goes through the handler, so every
        // bubble appears on a later message, not at once.
        if (container == null || entries == null || entries.isEmpty() || staggerMs < 0) {
            return;
        }
        clear();
        ArrayList<RectF> occupied = new ArrayList<>();
        int gap = Logger.dpToPx(activity, 10.0f);
        ArrayList<WordMeaningBubble> hiddenBubbles = new ArrayList<>();
        ArrayList<WordMeaningOverlayEntry> visibleEntries = new ArrayList<>();
        for (WordMeaningOverlayEntry entry : entries) {
            // Only entries whose anchor is inside the container at this moment get a bubble.
            // Off-screen words are dropped before placement, so they take no space.
            if (isAnchorVisible(entry.anchorX, entry.anchorY, minVisibleAnchorY)) {
                visibleEntries.add(entry);
            }
        }
        // All bubbles are placed first, while hidden, so the overlap avoidance sees every bubble
        // before any of them appears.
        for (WordMeaningOverlayEntry entry : visibleEntries) {
            WordMeaningBubble bubble = createBubble(entry, occupied, gap);
            bubble.setVisibility(View.INVISIBLE);
            bubble.setAlpha(0.0f);
            hiddenBubbles.add(bubble);
        }
        for (int i = 0; i < visibleEntries.size(); i++) {
            final int index = i;
            final WordMeaningOverlayEntry entry = visibleEntries.get(i);
            final WordMeaningBubble bubble = hiddenBubbles.get(i);
            Runnable reveal = () -> revealBubble(bubble, entry, minVisibleAnchorY);
            pendingRunnables.add(reveal);
            // With staggerMs 60, bubbles reveal at 0, 60 and 120 ms. Unlike show, no layout nudge
            // follows here.
            mainHandler.postDelayed(reveal, (long) index * staggerMs);
        }
    }

    private void revealBubble(WordMeaningBubble bubble, WordMeaningOverlayEntry entry, int minVisibleAnchorY) {
        // The bubble is gone if clear or a new show ran since this reveal was posted.
        if (!bubbles.contains(bubble)) {
            return;
        }
        // The anchor is checked again because the content may have scrolled during the delay.
        if (!isAnchorVisible(entry.anchorX, entry.anchorY, minVisibleAnchorY)) {
            return;
        }
        bubble.setVisibility(View.VISIBLE);
        animateEntrance(bubble, 0);
    }

    private void animateEntrance(WordMeaningBubble bubble, int index) {
        if (bubble == null) {
            return;
        }
        // Each step adds 28 ms up to a 140 ms cap: index 3 waits 84 ms, and index 6 would wait 168
        // ms but is capped at 140.
        int delay = Math.min(index * 28, 140);
        int slidePx = Logger.dpToPx(activity, 10.0f);
        bubble.animate().cancel();
        // Alpha is set to full at once, which overrides the 0 set while hidden. The entrance is a
        // scale and slide: from 0.92 scale and 10 dp lower, up to 1.03 and 2 dp above in 120 ms,
        // then settling to 1 and 0 in 70 ms.
        bubble.setAlpha(1.0f);
        bubble.setScaleX(0.92f);
        bubble.setScaleY(0.92f);
        bubble.setTranslationY(slidePx);
        bubble.animate()
                .alpha(1.0f)
                .scaleX(1.03f)
                .scaleY(1.03f)
                .translationY(-Logger.dpToPx(activity, 2.0f))
                .setStartDelay(delay)
                .setDuration(120)
                .withEndAction(() ->
                        bubble.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .translationY(0f)
                                .setDuration(70)
                                .start())
                .start();
    }

    /**
     * Adds a bubble to the container and measures it, then places it either at its saved drag
     * position or beside its word. Its final rect goes into occupied for the next bubbles. It must
     * be added before layoutBubble runs, because layoutBubble edits the bubble's FrameLayout
     * params.
     */
    private WordMeaningBubble createBubble(
            WordMeaningOverlayEntry entry, ArrayList<RectF> occupied, int gap
    ) {
        WordMeaningBubble bubble = new WordMeaningBubble(activity);
        bubble.setMeaningText(entry.display);
        bubble.setOverlayNote(entry.note);
        bubble.setAnchor(entry.anchorX, entry.anchorY, entry.anchorTopY);
        // The bubble keeps the entry key so that saveCustomPosition, through getBubbleKey, stores
        // the drag under the same key used for lookup here.
        final String entryKey = getBubbleEntryKey(entry);
        bubble.setBubbleKey(entryKey);
        bubble.refreshConfiguredAlpha();
        setupBubbleListeners(bubble);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.START;
        if (bubbleElevationDp > 0) {
            bubble.setElevation(bubbleElevationDp);
        }
        container.addView(bubble, params);
        if (bringChildToFront) {
            container.bringChildToFront(bubble);
        }
        bubbles.add(bubble);
        // Measured with the container size as an upper bound, so placement can use a size before
        // any layout pass.
        bubble.measure(
                View.MeasureSpec.makeMeasureSpec(container.getWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(container.getHeight(), View.MeasureSpec.AT_MOST));
        int bubbleWidth = bubble.getMeasuredWidth();
        int bubbleHeight = bubble.getMeasuredHeight();
        PointF custom = customPositions.get(entryKey);
        // A saved position is reused as it is, with no overlap search. The bubble is marked
        // user-positioned so the post-layout nudge leaves it alone.
        if (custom != null) {
            bubble.setUserPositioned(true);
            placeBubble(bubble, custom.x, custom.y, false, false);
        } else {
            placeWithoutOverlap(bubble, entry, bubbleWidth, bubbleHeight, occupied, gap);
        }
        RectF rect = new RectF();
        bubble.appendOccupiedRect(rect);
        occupied.add(rect);
        bubble.setActiveState(false);
        return bubble;
    }

    /**
     * Tries the default spot beside the word first. If that hits an earlier bubble, it tries
     * sideways shifts of growing size, alternating right and left at the same Y. If all of them
     * collide, it goes back to the default spot and allows the overlap. Every result is then
     * checked against the word itself.
     */
    private void placeWithoutOverlap(
            WordMeaningBubble bubble,
            WordMeaningOverlayEntry entry,
            int bubbleWidth,
            int bubbleHeight,
            ArrayList<RectF> occupied,
            int gap
    ) {
        int anchorX = entry.anchorX;
        int anchorY = entry.anchorY;
        int anchorTopY = entry.anchorTopY;
        placeBubbleBesideWord(bubble, anchorX, anchorY, anchorTopY, bubbleWidth, bubbleHeight, gap);
        float origX = bubble.getX();
        float origY = bubble.getY();
        RectF rect = new RectF();
        bubble.appendOccupiedRect(rect);
        if (!intersectsAny(rect, occupied)) {
            logPlacement(entry, bubble, "snap");
            avoidWordOverlap(bubble, anchorX, anchorY, anchorTopY, bubbleWidth, bubbleHeight, gap);
            return;
        }
        // For a 200 px wide bubble, if 12 dp is fewer than 50 px, step is 50 and the offsets are
        // 50, -50, 100, -100, 150 and -150.
        int step = Math.max(Logger.dpToPx(activity, 12.0f), bubbleWidth / 4);
        final float[] xOffsets = new float[] {step, -step, 2 * step, -2 * step, 3 * step, -3 * step};
        for (float xOffset : xOffsets) {
            moveBubbleTo(bubble, origX + xOffset, origY, false);
            // layoutBubble may clamp the shifted X, so the rect is taken again after the move
            // rather than computed from the offset.
            bubble.appendOccupiedRect(rect);
            if (!intersectsAny(rect, occupied)) {
                logPlacement(entry, bubble, "shiftX=" + xOffset);
                avoidWordOverlap(bubble, anchorX, anchorY, anchorTopY, bubbleWidth, bubbleHeight, gap);
                return;
            }
        }
        moveBubbleTo(bubble, origX, origY, false);
        logPlacement(entry, bubble, "overlap");
        avoidWordOverlap(bubble, anchorX, anchorY, anchorTopY, bubbleWidth, bubbleHeight, gap);
    }

    /**
     * Centers the bubble on anchorX and puts it above the word, with the bubble's bottom arrowGap
     * above anchorTopY. It falls back to below the word when the top would come closer than 12 dp
     * to the container top. Example: anchorTopY 100 and height 80 give Y 16; if 12 dp is more than
     * 16 px, the bubble goes to anchorY + 4 instead.
     */
    private void placeBubbleBesideWord(WordMeaningBubble bubble,
                                       int anchorX,
                                       int anchorY,
                                       int anchorTopY,
                                       int bubbleWidth,
                                       int bubbleHeight,
                                       int gap) {
        int m = Logger.dpToPx(activity, 12.0f);
        float arrowGap = getArrowGap();
        float bestX = anchorX - bubbleWidth / 2.0f;
        float bestY;
        boolean belowWord;
        int measuredHeight = measureBubbleHeight(bubble);
        bestY = anchorTopY - measuredHeight - arrowGap;
        belowWord = bestY < m;
        if (belowWord) {
            bestY = anchorY + arrowGap;
        }
        // The pivot is on the edge that faces the word, so the entrance scale grows out from the
        // word.
        bubble.setPivotX(bubbleWidth / 2.0f);
        if (belowWord) {
            bubble.setPivotY(0);
        } else {
            bubble.setPivotY(measuredHeight);
        }
        moveBubbleTo(bubble, bestX, bestY, false);
        if (!belowWord) {
            alignArrowToWord(bubble, anchorTopY);
        }
    }

    /**
     * The one place where a bubble's position is set. It optionally pulls X and Y toward the
     * anchor, clamps to the container with a 12 dp gap, keeps anchorX between the bubble's
     * reported min and max arrow centers when that range fits, then writes the margins and calls
     * layout at once. The direct layout call, with translation reset, makes getX and getY return
     * the new position before the next layout pass, and placement depends on that.
     */
    private void layoutBubble(
            WordMeaningBubble bubble,
            float x,
            float y,
            boolean clampX,
            boolean preserveLegibleY,
            boolean allowDefaultGap
    ) {
        if (bubble == null || container == null) {
            return;
        }
        int gap = Logger.dpToPx(activity, 12.0f);
        float anchorY = bubble.getAnchorY();
        float anchorTopY = bubble.getAnchorTopY();
        int height = measureBubbleHeight(bubble);
        float targetY = y;
        float anchorX = bubble.getAnchorX();
        if (clampX || preserveLegibleY) {
            int bw = bubble.getWidth() > 0 ? bubble.getWidth() : bubble.getMeasuredWidth();
            if (clampX && anchorX > 0) {
                float minArrowX = bubble.getMinArrowCenterX();
                float maxArrowX = bubble.getMaxArrowCenterX();
                if (maxArrowX > minArrowX) {
                    // Keeps anchorX - x within the bubble's arrow-center range, so the arrow can
                    // still reach the word.
                    x = Math.max(anchorX - maxArrowX, Math.min(x, anchorX - minArrowX));
                }
            }
            if (preserveLegibleY) {
                float measuredHeight = height;
                int margin = getViewportMargin();
                // A bubble whose center is at or above anchorY is treated as above the word. Its Y
                // is held between anchorTopY - height - margin and anchorTopY - height. A bubble
                // below the word is held between anchorY and anchorY + margin.
                if (targetY + measuredHeight / 2.0f <= anchorY) {
                    float bubbleBottom = anchorTopY - measuredHeight;
                    targetY = Math.max(bubbleBottom - margin, Math.min(targetY, bubbleBottom));
                } else {
                    targetY = Math.max(anchorY, Math.min(targetY, anchorY + margin));
                }
            }
        }
        int bw = bubble.getWidth() > 0 ? bubble.getWidth() : bubble.getMeasuredWidth();
        // Example: container width 1080, bubble width 300 and gap 30 give X in [30, 750]. If the
        // bubble is wider than the container allows, maxX falls to the gap, so the bubble sticks
        // to the left edge.
        float maxX = Math.max(gap, container.getWidth() - bw - gap);
        float maxY = Math.max(gap, container.getHeight() - height - gap);
        float finalX = Math.max(gap, Math.min(x, maxX));
        float finalY = Math.max(gap, Math.min(targetY, maxY));
        if (anchorX > 0) {
            float minArrowX = bubble.getMinArrowCenterX();
            float maxArrowX = bubble.getMaxArrowCenterX();
            if (maxArrowX > minArrowX) {
                // This arrow clamp runs on every layout and wins over the edge clamp unless the
                // two ranges do not meet. In that case the edge clamp is kept.
                float allowedMin = Math.max(gap, anchorX - maxArrowX);
                float allowedMax = Math.min(maxX, anchorX - minArrowX);
                if (allowedMin <= allowedMax) {
                    finalX = Math.max(allowedMin, Math.min(finalX, allowedMax));
                }
            }
        }
        if (allowDefaultGap) {
            // Only drags pass allowDefaultGap. The raw Y (not targetY) is then held in the band
            // from clampBubbleY, and this replaces any earlier Y clamp.
            finalY = Math.max(gap, Math.min(clampBubbleY(anchorY, anchorTopY, y, height), maxY));
        }
        ViewGroup.LayoutParams raw = bubble.getLayoutParams();
        if (raw instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) raw;
            lp.leftMargin = Math.round(finalX);
            lp.topMargin = Math.round(finalY);
            bubble.setLayoutParams(lp);
        }
        bubble.setTranslationX(0f);
        bubble.setTranslationY(0f);
        if (bw > 0 && height > 0) {
            int left = Math.round(finalX);
            int top = Math.round(finalY);
            bubble.layout(left, top, left + bw, top + height);
        }
        // Gives the bubble its final top-left together with its anchor.
        bubble.setAnchorPoint(bubble.getAnchorX(), bubble.getAnchorY(), finalX, finalY);
    }

    private void placeBubble(
            WordMeaningBubble bubble, float x, float y, boolean clampX, boolean preserveLegibleY
    ) {
        layoutBubble(bubble, x, y, clampX, preserveLegibleY, false);
    }

    private void moveBubbleTo(WordMeaningBubble bubble, float x, float y, boolean preserveLegibleY) {
        // The single flag sets both the X clamp and the legible-Y clamp.
        layoutBubble(bubble, x, y, preserveLegibleY, preserveLegibleY, false);
    }

    /**
     * Limits Y so the bubble stays within the arrow gap plus 16 dp of the word, above or below it.
     */
    private float clampBubbleY(float anchorY, float anchorTopY, float y, int measuredHeight) {
        float[] range = new float[2];
        computeHorizontalBounds(anchorY, anchorTopY, measuredHeight, range);
        return Math.max(range[0], Math.min(y, range[1]));
    }

    /**
     * Fills outRange with the lowest and highest allowed bubble Y. The lowest puts the bottom
     * arrowGap + 16 dp above anchorTopY; the highest puts the top that far below anchorY.
     */
    private void computeHorizontalBounds(float anchorY, float anchorTopY, int measuredHeight, float[] outRange) {
        float arrowGap = getArrowGap();
        int inset = Logger.dpToPx(activity, 16.0f);
        float minY = anchorTopY - measuredHeight - arrowGap - inset;
        float maxY = anchorY + arrowGap + inset;
        outRange[0] = minY;
        outRange[1] = maxY;
    }

    /**
     * Resolves a bubble's key in this order: its own key, then its note's trimmed, lowercased
     * title, then "anchorX,anchorY". A null bubble gives "", which saveCustomPosition treats as
     * "do not save".
     */
    public static String getBubbleKey(WordMeaningBubble bubble) {
        if (bubble == null) {
            return "";
        }
        String preferred = bubble.getBubbleKey();
        if (preferred != null && !preferred.isEmpty()) {
            return preferred;
        }
        Note note = bubble.getOverlayNote();
        if (note != null && note.getTitle() != null && !note.getTitle().trim().isEmpty()) {
            return note.getTitle().trim().toLowerCase(Locale.US);
        }
        return bubble.getAnchorX() + "," + bubble.getAnchorY();
    }

    /**
     * Uses the same order with the entry's matchedWordKey first. For example, " Apple " becomes
     * "apple", and an entry with no key or title at anchor 120,340 becomes "120,340".
     */
    public static String getBubbleEntryKey(WordMeaningOverlayEntry entry) {
        if (entry == null) {
            return "";
        }
        if (entry.matchedWordKey != null && !entry.matchedWordKey.trim().isEmpty()) {
            return entry.matchedWordKey.trim().toLowerCase(Locale.US);
        }
        if (entry.note != null && entry.note.getTitle() != null && !entry.note.getTitle().trim().isEmpty()) {
            return entry.note.getTitle().trim().toLowerCase(Locale.US);
        }
        return entry.anchorX + "," + entry.anchorY;
    }

    /**
     * Per-bubble touch state: where the pointer went down, the bubble's margins at that moment,
     * and whether the move has passed the touch slop.
     */
    private static final class BubbleDragState {
        float startRawX;
        float startRawY;
        float startLeft;
        float startTop;
        boolean dragging;
    }

    /**
     * Returns true for down, move, up and cancel, so the bubble keeps getting the whole gesture. A
     * press that never passes the touch slop counts as a click; a real drag ends in a snap that
     * saves the position.
     */
    private boolean onBubbleTouch(BubbleDragState state, View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                state.startRawX = event.getRawX();
                state.startRawY = event.getRawY();
                ViewGroup.LayoutParams p = view.getLayoutParams();
                if (p instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams fp = (FrameLayout.LayoutParams) p;
                    // Margins are used because layoutBubble positions through them, so start plus
                    // raw delta gives the new margin directly.
                    state.startLeft = fp.leftMargin;
                    state.startTop = fp.topMargin;
                } else {
                    state.startLeft = view.getX();
                    state.startTop = view.getY();
                }
                state.dragging = false;
                setDragActive(view, true);
                // Pressing a bubble ends every running entrance animation and marks only this
                // bubble active.
                activateBubble((WordMeaningBubble) view);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - state.startRawX;
                float dy = event.getRawY() - state.startRawY;
                if (!state.dragging) {
                    int touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
                    if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                        state.dragging = true;
                    }
                }
                if (state.dragging) {
                    // Once dragging, every ancestor is asked again not to intercept, so a
                    // scrolling parent cannot take the gesture.
                    requestDisallowIntercept(view, true);
                    layoutBubble((WordMeaningBubble) view, state.startLeft + dx, state.startTop + dy, true, false, true);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!state.dragging) {
                    // Sends the tap to the click listener, which opens the note.
                    view.performClick();
                } else {
                    snapBubbleToAnchor((WordMeaningBubble) view);
                }
                setDragActive(view, false);
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (state.dragging) {
                    snapBubbleToAnchor((WordMeaningBubble) view);
                }
                setDragActive(view, false);
                return true;
            default:
                return false;
        }
    }

    private void setupBubbleListeners(WordMeaningBubble bubble) {
        BubbleDragState state = new BubbleDragState();
        bubble.setOnTouchListener((v, event) -> onBubbleTouch(state, v, event));
        bubble.setOnClickListener(v -> onBubbleClick(bubble));
    }

    /**
     * Clears the overlay before launching, so no bubbles stay over the page when the note opens. A
     * bubble without a note is only marked active.
     */
    private void onBubbleClick(WordMeaningBubble bubble) {
        Note note = bubble.getOverlayNote();
        activateBubble(bubble);
        if (note != null) {
            clear();
            NoteLauncher.openNote(activity, new Note(note));
        }
    }

    /**
     * Cancels entrance animations and resets alpha, scale and translation on every bubble, not
     * just the active one.
     */
    private void activateBubble(WordMeaningBubble active) {
        for (WordMeaningBubble item : bubbles) {
            item.setActiveState(item == active);
            item.animate().cancel();
            item.setAlpha(1.0f);
            item.setScaleX(1f);
            item.setScaleY(1f);
            item.setTranslationY(0f);
        }
    }

    /**
     * Puts the dropped bubble fully above the word if its center is at or above anchorY, otherwise
     * fully below it, keeping the dropped X. It then saves the result as the custom position for
     * this page.
     */
    private void snapBubbleToAnchor(WordMeaningBubble bubble) {
        if (bubble == null) {
            return;
        }
        int gap = getArrowGap();
        float snapY = bubble.getY() + bubble.getHeight() / 2.0f <= bubble.getAnchorY()
                ? bubble.getAnchorTopY() - bubble.getHeight() - gap
                : bubble.getAnchorY() + gap;
        placeBubble(bubble, bubble.getX(), snapY, false, false);
        saveCustomPosition(bubble);
    }

    private void saveCustomPosition(WordMeaningBubble bubble) {
        if (bubble == null) {
            return;
        }
        String key = getBubbleKey(bubble);
        if (key.isEmpty()) {
            return;
        }
        bubble.setUserPositioned(true);
        // Stores the laid-out position, which layoutBubble may have clamped, not the raw drop
        // point.
        customPositions.put(key, new PointF(bubble.getX(), bubble.getY()));
    }

    private void setDragActive(View bubble, boolean active) {
        requestDisallowIntercept(bubble, active);
        if (pullRefreshGuard != null) {
            pullRefreshGuard.setPullRefreshEnabled(!active);
        }
    }

    /**
     * Walks every ancestor up to the root, not just the direct parent.
     */
    private static void requestDisallowIntercept(View view, boolean disallow) {
        if (view == null) {
            return;
        }
        ViewParent parent = view.getParent();
        while (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
            parent = parent.getParent();
        }
    }

    private void postLayoutNudge(List<WordMeaningOverlayEntry> entries) {
        nudgeBubblesAboveWords(entries);
    }

    /**
     * After layout, pulls each auto-placed bubble that sits above its word so its arrow tip lands
     * just over the word's top. Bubbles are matched by anchor coordinates; with duplicate anchors,
     * the first bubble gets every match.
     */
    private void nudgeBubblesAboveWords(List<WordMeaningOverlayEntry> entries) {
        if (container == null || entries == null) {
            return;
        }

        for (WordMeaningOverlayEntry entry : entries) {
            WordMeaningBubble bubble = findBubbleForEntry(entry);
            if (bubble == null) {
                continue;
            }
            if (bubble.isUserPositioned()) {
                continue;
            }
            int measuredHeight = measureBubbleHeight(bubble);
            float bubbleCenterY = bubble.getY() + measuredHeight / 2.0f;
            // A bubble whose center is below wordBottom is treated as placed under the word and is
            // not moved.
            if (bubbleCenterY <= entry.wordBottom) {
                alignArrowToWord(bubble, entry.wordTop);
            }
        }
    }

    /**
     * Checks only the vertical band from anchorTopY to anchorY. If the bubble's rect overlaps it,
     * the bubble is recentered on anchorX with its bottom arrowGap above the word. If clamping
     * leaves it still overlapping, for example near the container top, it moves below the word
     * instead.
     */
    private void avoidWordOverlap(WordMeaningBubble bubble,
                                  int anchorX,
                                  int anchorY,
                                  int anchorTopY,
                                  int hintWidth,
                                  int hintHeight,
                                  int gap) {
        RectF rect = new RectF();
        bubble.appendOccupiedRect(rect);
        if (rect.bottom > anchorTopY && rect.top < anchorY) {
            float alignDelta = (anchorTopY - getArrowGap()) - rect.bottom;
            moveBubbleTo(bubble, anchorX - hintWidth / 2.0f, bubble.getY() + alignDelta, false);
            bubble.appendOccupiedRect(rect);

            if (rect.bottom > anchorTopY && rect.top < anchorY) {
                moveBubbleTo(bubble, anchorX - hintWidth / 2.0f, anchorY + getArrowGap(), false);
            }
        }
    }

    private int getArrowGap() {
        // Raw pixels, not converted from dp, unlike the other spacings here.
        return 4;
    }

    private int getViewportMargin() {
        return Logger.dpToPx(activity, 10.0f);
    }

    /**
     * Falls back from laid-out height to measured height, then to a fresh measure, and returns at
     * least 36 dp, so it never returns 0 before layout.
     */
    private int measureBubbleHeight(WordMeaningBubble bubble) {
        int measuredHeight = bubble.getHeight();
        if (measuredHeight <= 0) {
            measuredHeight = bubble.getMeasuredHeight();
        }
        if (measuredHeight <= 0 && container != null) {
            bubble.measure(
                    View.MeasureSpec.makeMeasureSpec(container.getWidth(), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(container.getHeight(), View.MeasureSpec.AT_MOST));
            measuredHeight = bubble.getMeasuredHeight();
        }
        return Math.max(measuredHeight, Logger.dpToPx(activity, 36.0f));
    }

    private void alignArrowToWord(WordMeaningBubble bubble, int wordTopY) {
        // Moves the bubble vertically so the arrow tip's Y in host coordinates lands arrowGap
        // above wordTopY. Shifts of half a pixel or less are skipped.
        float bubbleArrowY = bubble.getArrowTipHostY();
        int arrowGap = getArrowGap();
        float targetArrowY = wordTopY - arrowGap;
        float delta = targetArrowY - bubbleArrowY;
        if (Math.abs(delta) > 0.5f) {
            moveBubbleTo(bubble, bubble.getX(), bubble.getY() + delta, false);
        }
    }

    private WordMeaningBubble findBubbleForEntry(WordMeaningOverlayEntry entry) {
        for (WordMeaningBubble item : bubbles) {
            if (item.getAnchorX() == entry.anchorX
                    && item.getAnchorY() == entry.anchorY
                    && item.getAnchorTopY() == entry.anchorTopY) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns false while the container has no size, so nothing is shown before the first layout.
     * Otherwise the anchor must lie 8 dp inside every edge. A minVisibleAnchorY of 0 or less turns
     * off the extra top cutoff.
     */
    private boolean isAnchorVisible(int anchorX, int anchorY, int minVisibleAnchorY) {
        if (container == null) {
            return false;
        }
        int viewportWidth = container.getWidth();
        int viewportHeight = container.getHeight();
        if (viewportWidth <= 0 || viewportHeight <= 0) {
            return false;
        }
        int margin = Logger.dpToPx(activity, 8.0f);
        if (minVisibleAnchorY > 0 && anchorY < minVisibleAnchorY) {
            return false;
        }
        return anchorX >= margin
                && anchorX <= viewportWidth - margin
                && anchorY >= margin
                && anchorY <= viewportHeight - margin;
    }

    private static boolean intersectsAny(RectF rect, ArrayList<RectF> occupied) {
        for (RectF other : occupied) {
            // RectF.intersects needs a true overlap, so bubbles whose edges only touch count as
            // free.
            if (RectF.intersects(rect, other)) {
                return true;
            }
        }
        return false;
    }

    /** Placement diagnostics hook; does nothing. */
    private void logPlacement(WordMeaningOverlayEntry entry, WordMeaningBubble bubble, String stage) {
    }

    public void showWordAnchorDebug(List<WordAnchorDebugMarker> markers) {
        // Old markers are removed even when the new list is empty, so passing an empty list hides
        // the debug view.
        removeDebugViews();
        if (container == null || markers == null || markers.isEmpty()) {
            return;
        }
        for (WordAnchorDebugMarker marker : markers) {
            int w = marker.wordRight - marker.wordLeft;
            int h = marker.wordBottom - marker.wordTop;
            View view = new WordAnchorDebugView(activity, marker);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
            lp.gravity = Gravity.TOP | Gravity.START;
            lp.leftMargin = marker.wordLeft;
            lp.topMargin = marker.wordTop;
            if (bubbleElevationDp > 0) {
                // Raised 4 dp above the bubbles so the word boxes draw over them.
                view.setElevation(bubbleElevationDp + Logger.dpToPx(activity, 4.0f));
            }
            container.addView(view, lp);
            if (bringChildToFront) {
                container.bringChildToFront(view);
            }
            debugMarkerViews.add(view);
        }
    }

    public void showBubblePlacementDebug(WordMeaningOverlayEntry entry) {
    }

    /**
     * With no container there is nothing to remove from, so only the tracking list is dropped.
     */
    private void removeDebugViews() {
        if (container == null) {
            debugMarkerViews.clear();
            return;
        }
        for (View view : debugMarkerViews) {
            container.removeView(view);
        }
        debugMarkerViews.clear();
    }

    private void removeExtraViews() {
        if (container == null) {
            extraViews.clear();
            return;
        }
        for (View view : extraViews) {
            container.removeView(view);
        }
        extraViews.clear();
    }
}
