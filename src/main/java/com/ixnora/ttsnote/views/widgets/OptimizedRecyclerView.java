/*
 * A RecyclerView that lets its scroll bars wake only while a finger is down and no caller has
 * suppressed them, and that logs, rather than rethrows, an IndexOutOfBoundsException raised during
 * layout. onTouchEvent keeps the touch flag in step with each gesture, and setRefreshSuppressed
 * lets outside code keep the bars hidden until the next press.
 */
package com.ixnora.ttsnote.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import widget.ViewInitializer;

import util.Logger;

public class OptimizedRecyclerView extends RecyclerView {
    /**
     * Set by ACTION_DOWN and cleared by ACTION_UP or ACTION_CANCEL, so it is true only during a
     * gesture.
     */
    private boolean touchActive = false;
    /**
     * Any new press clears this, so suppression lasts at most until the user touches the list
     * again.
     */
    private boolean refreshSuppressed = false;

    public OptimizedRecyclerView(Context context) {
        super(context);
        initialize();
    }

    public OptimizedRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initialize();
    }

    public OptimizedRecyclerView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initialize();
    }

    private void initialize() {
        ViewInitializer.setup(this);
    }

    @Override
    public boolean awakenScrollBars() {
        // The flags are checked first, so super is reached only when both allow it; otherwise
        // false is returned and the bars stay hidden.
        return !refreshSuppressed && touchActive && super.awakenScrollBars();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        try {
            super.onLayout(changed, left, top, right, bottom);
        } catch (IndexOutOfBoundsException e) {
            Logger.logException(e);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int actionMasked = motionEvent.getActionMasked();
        // 0 is ACTION_DOWN, 1 is ACTION_UP and 3 is ACTION_CANCEL; every event is still passed on
        // to super.
        if (actionMasked == 0) {
            touchActive = true;
            refreshSuppressed = false;
        } else if (actionMasked == 1 || actionMasked == 3) {
            touchActive = false;
        }
        return super.onTouchEvent(motionEvent);
    }

    public void setRefreshSuppressed(boolean suppressed) {
        refreshSuppressed = suppressed;
    }

    @Override
    public boolean awakenScrollBars(int startDelay, boolean invalidate) {
        return !refreshSuppressed && touchActive && super.awakenScrollBars(startDelay, invalidate);
    }
}
