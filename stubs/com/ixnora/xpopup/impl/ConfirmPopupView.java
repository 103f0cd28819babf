/*
 * Stand-in for the popup library that the app renamed into com.ixnora.xpopup (no registry serves
 * it under that name): a centred title, message, and cancel / confirm buttons, built in code.
 */
package com.ixnora.xpopup.impl;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnora.xpopup.core.CenterPopupView;
import com.ixnora.xpopup.interfaces.OnCancelListener;

import dialog.ListDialog;
import listener.ConfirmCallback;

/**
 * Builds a centred confirm popup in code: an optional bold title and message, then a right-aligned
 * row with a cancel button (left out when hideCancel is set) and a confirm button in ListDialog's
 * accent colour. Cancel calls the cancel listener, if any, then dismisses. Confirm passes an empty
 * string to the callback and dismisses only when popupInfo.autoDismiss is set.
 */
public class ConfirmPopupView extends CenterPopupView {
    private final String title;
    private final String content;
    private final String cancelText;
    private final String confirmText;
    private final ConfirmCallback confirmCallback;
    private final OnCancelListener cancelListener;
    private final boolean hideCancel;

    /** Empty button texts fall back to the system's cancel / OK words. */
    public ConfirmPopupView(Context context, String title, String content, String cancelText, String confirmText,
                            ConfirmCallback confirmCallback, OnCancelListener cancelListener, boolean hideCancel) {
        super(context);
        this.title = title;
        this.content = content;
        this.cancelText = cancelText;
        this.confirmText = confirmText;
        this.confirmCallback = confirmCallback;
        this.cancelListener = cancelListener;
        this.hideCancel = hideCancel;
    }

    @Override
    protected View createImplView(ViewGroup parent) {
        Context context = getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(20), dp(20), dp(20), dp(12));
        layout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(18);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setTextColor(getThemeTextColor());
            titleView.setGravity(Gravity.CENTER_HORIZONTAL);
            layout.addView(titleView);
        }
        if (!TextUtils.isEmpty(content)) {
            TextView contentView = new TextView(context);
            contentView.setText(content);
            contentView.setTextSize(15);
            contentView.setTextColor(getThemeTextColor());
            contentView.setPadding(0, dp(12), 0, 0);
            layout.addView(contentView);
        }

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        buttons.setPadding(0, dp(16), 0, 0);
        if (!hideCancel) {
            TextView cancelButton = createButton(TextUtils.isEmpty(cancelText)
                    ? context.getString(android.R.string.cancel) : cancelText, getThemeTextColor());
            cancelButton.setOnClickListener(v -> onCancelClick());
            buttons.addView(cancelButton);
        }
        TextView confirmButton = createButton(TextUtils.isEmpty(confirmText)
                ? context.getString(android.R.string.ok) : confirmText, ListDialog.getPrimaryColor());
        confirmButton.setOnClickListener(v -> onConfirmClick());
        buttons.addView(confirmButton);
        layout.addView(buttons);
        return layout;
    }

    private TextView createButton(String text, int color) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTextSize(15);
        button.setTextColor(color);
        button.setPadding(dp(16), dp(10), dp(16), dp(10));
        return button;
    }

    private void onCancelClick() {
        if (cancelListener != null) {
            cancelListener.onCancel();
        }
        dismiss();
    }

    /** A plain confirm has no input, so the callback gets "". */
    private void onConfirmClick() {
        if (confirmCallback != null) {
            confirmCallback.onConfirm("");
        }
        if (popupInfo.autoDismiss) {
            dismiss();
        }
    }
}
