/*
 * Stand-in for the popup library that the app renamed into com.ixnora.xpopup (no registry serves
 * it under that name): a centred single-choice list with an optional title, built in code. The
 * checked row is tinted and ticked; picking a row hands back its position and text.
 */
package com.ixnora.xpopup.impl;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnora.xpopup.core.CenterPopupView;

import dialog.ListDialog;
import listener.OnItemSelectListener;

public class CenterListPopupView extends CenterPopupView {
    private final String title;
    private final String[] items;
    private final int[] iconIds;
    private final int checkedPosition;
    private final OnItemSelectListener selectListener;

    /** iconIds may be null; a checkedPosition outside the items ticks no row. */
    public CenterListPopupView(Context context, String title, String[] items, int[] iconIds, int checkedPosition,
                               OnItemSelectListener selectListener) {
        super(context);
        this.title = title;
        this.items = items == null ? new String[0] : items;
        this.iconIds = iconIds;
        this.checkedPosition = checkedPosition;
        this.selectListener = selectListener;
    }

    @Override
    protected View createImplView(ViewGroup parent) {
        Context context = getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(0, dp(8), 0, dp(8));
        layout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(18);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setTextColor(getThemeTextColor());
            titleView.setGravity(Gravity.CENTER_HORIZONTAL);
            titleView.setPadding(dp(16), dp(8), dp(16), dp(8));
            layout.addView(titleView);
        }

        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < items.length; i++) {
            rows.addView(createRow(i));
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(rows);
        layout.addView(scroll);
        return layout;
    }

    private View createRow(int position) {
        Context context = getContext();
        boolean checked = position == checkedPosition;
        int color = checked ? ListDialog.getPrimaryColor() : getThemeTextColor();
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(20), dp(12), dp(20), dp(12));

        TextView text = new TextView(context);
        text.setText(items[position]);
        text.setTextSize(15);
        text.setTextColor(color);
        if (iconIds != null && position < iconIds.length) {
            text.setCompoundDrawablesRelativeWithIntrinsicBounds(iconIds[position], 0, 0, 0);
            text.setCompoundDrawablePadding(dp(10));
        }
        row.addView(text, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        TextView tick = new TextView(context);
        tick.setText("\u2713");
        tick.setTextSize(16);
        tick.setTextColor(color);
        tick.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
        row.addView(tick);

        row.setOnClickListener(v -> onRowClick(position));
        return row;
    }

    /**
     * A click here leaves the tick on the row that was checked when the popup was built, unlike
     * the library this imitates, which moves the tick to the clicked row whenever a row starts
     * checked; with autoDismiss off, the old row stays ticked here.
     */
    private void onRowClick(int position) {
        if (selectListener != null) {
            selectListener.onSelect(position, items[position]);
        }
        if (popupInfo.autoDismiss) {
            dismiss();
        }
    }
}
