/*
 * Stand-in for the popup library that the app renamed into com.ixnora.xpopup (no registry serves
 * it under that name): a list that drops down from popupInfo.atView (centred when there is none).
 * With layout id 0 it builds its rows in code from setItems(); a subclass that passes its own
 * layouts fills them in its own onCreate().
 */
package com.ixnora.xpopup.impl;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnora.xpopup.core.BasePopupView;

import listener.OnItemSelectListener;

public class AttachListPopupView extends BasePopupView {
    private final int bindLayoutId;
    private String[] items;
    private int[] iconIds;
    private OnItemSelectListener selectListener;
    private LinearLayout itemsLayout;

    /** bindItemLayoutId is the row layout of a subclass's own list; rows built here need none. */
    public AttachListPopupView(Context context, int bindLayoutId, int bindItemLayoutId) {
        super(context);
        this.bindLayoutId = bindLayoutId;
        // A drop-down leaves the screen undimmed.
        setBackgroundColor(Color.TRANSPARENT);
        getPopupContentView().setElevation(dp(6));
    }

    /** Rows for the list built in code; iconIds may be null or shorter than items. */
    public AttachListPopupView setItems(String[] items, int[] iconIds) {
        this.items = items;
        this.iconIds = iconIds;
        return this;
    }

    public AttachListPopupView setOnSelectListener(OnItemSelectListener listener) {
        selectListener = listener;
        return this;
    }

    @Override
    protected int getImplLayoutId() {
        return bindLayoutId;
    }

    @Override
    protected View createImplView(ViewGroup parent) {
        if (bindLayoutId != 0) {
            return super.createImplView(parent);
        }
        ScrollView scroll = new ScrollView(getContext());
        scroll.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        itemsLayout = new LinearLayout(getContext());
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
        itemsLayout.setPadding(0, dp(6), 0, dp(6));
        scroll.addView(itemsLayout);
        return scroll;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        if (itemsLayout == null || items == null) {
            return;
        }
        itemsLayout.removeAllViews();
        for (int i = 0; i < items.length; i++) {
            TextView row = new TextView(getContext());
            row.setText(items[i]);
            row.setTextSize(15);
            row.setMinWidth(dp(120));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(16), dp(12), dp(16), dp(12));
            if (iconIds != null && i < iconIds.length) {
                row.setCompoundDrawablesRelativeWithIntrinsicBounds(iconIds[i], 0, 0, 0);
                row.setCompoundDrawablePadding(dp(10));
            }
            int position = i;
            row.setOnClickListener(v -> onItemClick(position));
            itemsLayout.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    private void onItemClick(int position) {
        if (selectListener != null) {
            selectListener.onSelect(position, items[position]);
        }
        if (popupInfo.autoDismiss) {
            dismiss();
        }
    }

    /** The list's theming step: background, and the colour of rows built here. */
    protected void applyTheme() {
        if (popupInfo.isDarkTheme) {
            applyDarkTheme();
        } else {
            applyLightTheme();
        }
        if (itemsLayout != null) {
            for (int i = 0; i < itemsLayout.getChildCount(); i++) {
                ((TextView) itemsLayout.getChildAt(i)).setTextColor(getThemeTextColor());
            }
        }
    }

    @Override
    protected void initPopupStyle() {
        applyTheme();
    }

    @Override
    protected FrameLayout.LayoutParams createContentParams() {
        int gravity = popupInfo.atView != null ? Gravity.TOP | Gravity.START : Gravity.CENTER;
        return new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity);
    }

    /** Puts the list under the anchor's left edge, above it when there is no room below. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View anchor = popupInfo.atView;
        View content = getPopupContentView();
        if (anchor == null) {
            return;
        }
        int[] anchorPos = new int[2];
        int[] ownPos = new int[2];
        anchor.getLocationInWindow(anchorPos);
        getLocationInWindow(ownPos);
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();
        int x = Math.max(0, Math.min(anchorPos[0] - ownPos[0], getWidth() - width));
        int anchorTop = anchorPos[1] - ownPos[1];
        int y = anchorTop + anchor.getHeight();
        if (y + height > getHeight()) {
            y = Math.max(0, anchorTop - height);
        }
        content.layout(x, y, x + width, y + height);
    }
}
