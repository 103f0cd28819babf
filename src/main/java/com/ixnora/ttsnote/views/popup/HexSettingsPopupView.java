/*
 * Shows a centered dialog with two display toggles and reports each accepted box click to
 * OnSettingsChangeListener at once, not only on confirm. Because the listener sees these live
 * changes, Close sends the starting values back when the boxes differ from them, and Confirm sends
 * the final state once more. The click handlers and Confirm keep at least one toggle on.
 * setInitialValues must run before creation, since onCreate copies its values into the boxes and
 * Close compares against them.
 */
package com.ixnora.ttsnote.views.popup;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.widget.CompoundButtonCompat;

import common.ToastUtil;

import com.ixnora.ttsnote.R;
import com.ixnora.xpopup.core.CenterPopupView;

/**
 * 设置弹窗：
 * - 控制两项显示内容
 * - 至少保留一项显示
 */
public class HexSettingsPopupView extends CenterPopupView {

    public interface OnSettingsChangeListener {
        /**
         * Called on each accepted click, on confirm, and on close only when the boxes differ from
         * the starting values.
         */
        void onSettingsChanged(boolean showRaw, boolean showText);
    }

    private CheckBox firstOptionBox;
    private CheckBox secondOptionBox;
    private OnSettingsChangeListener listener;

    /**
     * Starting state, and the state that Close restores; both default to true.
     */
    private boolean initialFirst = true;
    private boolean initialSecond = true;

    public HexSettingsPopupView(Context context) {
        super(context);
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.popup_hex_settings;
    }

    public HexSettingsPopupView setInitialValues(boolean rawFirst, boolean textSecond) {
        this.initialFirst = rawFirst;
        this.initialSecond = textSecond;
        return this;
    }

    public HexSettingsPopupView setOnSettingsChangeListener(OnSettingsChangeListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        initPopupStyle();

        // The first box is reported as showRaw and the second as showText.
        firstOptionBox = findViewById(R.id.check_match_case);
        secondOptionBox = findViewById(R.id.check_whole_word);
        TextView closeButton = findViewById(R.id.text_cancel);
        TextView confirmButton = findViewById(R.id.text_ok);

        if (firstOptionBox != null) {
            CompoundButtonCompat.setButtonTintList(firstOptionBox, null);
            firstOptionBox.setChecked(initialFirst);
            firstOptionBox.setOnClickListener(this::onFirstClick);
        }
        if (secondOptionBox != null) {
            CompoundButtonCompat.setButtonTintList(secondOptionBox, null);
            secondOptionBox.setChecked(initialSecond);
            secondOptionBox.setOnClickListener(this::onSecondClick);
        }

        if (closeButton != null) {
            closeButton.setOnClickListener(this::onCloseClick);
        }
        if (confirmButton != null) {
            confirmButton.setOnClickListener(this::onConfirmClick);
        }
    }

    /**
     * changedFirst tells which box was clicked, so only that box is re-checked when the click
     * cleared both; nothing is reported then, because the state returns to what it was before the
     * click.
     */
    private void validateAndNotify(boolean changedFirst) {
        boolean first = firstOptionBox != null && firstOptionBox.isChecked();
        boolean second = secondOptionBox != null && secondOptionBox.isChecked();
        if (!first && !second) {
            ToastUtil.showToast("请至少保留一项显示内容");
            if (changedFirst) {
                if (firstOptionBox != null) {
                    firstOptionBox.setChecked(true);
                }
            } else {
                if (secondOptionBox != null) {
                    secondOptionBox.setChecked(true);
                }
            }
        } else if (listener != null) {
            // 选项变化时回调
            listener.onSettingsChanged(first, second);
        }
    }

    private void onFirstClick(View v) {
        validateAndNotify(true);
    }

    private void onSecondClick(View v) {
        validateAndNotify(false);
    }

    private void onCloseClick(View v) {
        // 取消时回调还原初始值
        boolean first = firstOptionBox != null && firstOptionBox.isChecked();
        boolean second = secondOptionBox != null && secondOptionBox.isChecked();
        // Example: starting at (true, true), unchecking the second box sent (true, false), so
        // Close now sends (true, true); if the box was checked again first, nothing is sent.
        if (first != initialFirst || second != initialSecond) {
            if (listener != null) {
                listener.onSettingsChanged(initialFirst, initialSecond);
            }
        }
        dismiss();
    }

    private void onConfirmClick(View v) {
        // 确认时以当前 checkbox 状态为准
        boolean first = firstOptionBox != null && firstOptionBox.isChecked();
        boolean second = secondOptionBox != null && secondOptionBox.isChecked();
        // The click handlers already keep one box on, so this guard only repeats that rule before
        // reporting.
        if (!first && !second) {
            ToastUtil.showToast("请至少保留一项显示内容");
            return;
        }
        if (listener != null) {
            listener.onSettingsChanged(first, second);
        }
        dismiss();
    }
}
