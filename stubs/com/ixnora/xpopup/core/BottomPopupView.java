/*
 * Stand-in for the popup library that the app renamed into com.ixnora.xpopup (no registry serves
 * it under that name): a popup whose content spans the bottom of the screen, with its top corners
 * rounded.
 */
package com.ixnora.xpopup.core;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.FrameLayout;

import graphics.ShapeUtil;

public class BottomPopupView extends BasePopupView {
    public BottomPopupView(Context context) {
        super(context);
    }

    @Override
    protected FrameLayout.LayoutParams createContentParams() {
        return new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    @Override
    Drawable createBackground(int color) {
        return ShapeUtil.createRoundRectDrawable(color, popupInfo.borderRadius, popupInfo.borderRadius, 0, 0);
    }
}
