/*
 * Callback that passes a view's MotionEvent on to an implementer.
 */
package com.ixnora.ttsnote.listeners;

import android.view.MotionEvent;

public interface OnViewTouchedListener {
    void onViewTouchOccurred(MotionEvent ev);
}
