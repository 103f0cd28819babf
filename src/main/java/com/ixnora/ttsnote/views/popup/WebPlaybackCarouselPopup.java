/*
 * Popup for editing two second counts, a start and an end value, loaded from CarouselConfig when
 * it is created. Each "get" button opens a ConfirmDialog list of second options, 0–120 for start
 * and 0–60 for end, and the chosen item updates the in-memory value and its label. Values are
 * written back to CarouselConfig only by the confirm button, and cancel closes the popup without
 * saving them.
 */
package com.ixnora.ttsnote.views.popup;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import common.ToastUtil;
import ui.ConfirmDialog;
import config.CarouselConfig;

import com.ixnora.ttsnote.R;
import com.ixnora.xpopup.core.CenterPopupView;

public class WebPlaybackCarouselPopup extends CenterPopupView implements View.OnClickListener {
    private TextView startValueView;
    private TextView endValueView;
    /**
     * Pending values that stay in memory until confirm stores them.
     */
    private int startValue;
    private int endValue;

    public WebPlaybackCarouselPopup(Context context) {
        super(context);
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        initPopupStyle();

        startValue = CarouselConfig.getStartValue();
        endValue = CarouselConfig.getEndValue();

        startValueView = findViewById(R.id.carousel_start_value);
        endValueView = findViewById(R.id.carousel_end_value);

        View startBtn = findViewById(R.id.carousel_start_get);
        View endBtn = findViewById(R.id.carousel_end_get);
        TextView cancelBtn = findViewById(R.id.tv_cancel);
        TextView confirmBtn = findViewById(R.id.tv_confirm);

        // Null checks let the popup work with a layout that lacks any of these buttons.
        if (startBtn != null) startBtn.setOnClickListener(this);
        if (endBtn != null) endBtn.setOnClickListener(this);
        if (cancelBtn != null) cancelBtn.setOnClickListener(this);
        if (confirmBtn != null) confirmBtn.setOnClickListener(this);

        refreshValueTexts();
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.xpopup_web_playback_carousel;
    }

    private void setStartValue(int value) {
        startValue = value;
        refreshValueTexts();
    }

    private void setEndValue(int value) {
        endValue = value;
        refreshValueTexts();
    }

    private void showNumberPicker(String title, int maxValue, int currentValue, OnSecondPicked callback) {
        // Holds maxValue + 1 entries covering 0 through maxValue inclusive; 120 gives 121 items.
        String[] items = new String[maxValue + 1];
        for (int i = 0; i <= maxValue; i++)
            items[i] = i + " " + ToastUtil.getString(R.string.dialog_seconds);

        ConfirmDialog dialog = new ConfirmDialog(
                getContext(),
                ToastUtil.getString(R.string.title_select),
                title,
                ToastUtil.getString(R.string.dialog_cancel),
                false
        );

        dialog.setItems(items, null);

        // The selected item's text is converted to an int and passed to the callback, which stores
        // it and refreshes the labels.
        dialog.setOnSelectListener((group, selText, pos, isCheck) -> {
            int val = Integer.parseInt(selText.trim());
            if (callback != null) callback.onPicked(val);
        });
        dialog.show();
    }

    private void refreshValueTexts() {
        // Each label shows the number directly followed by the seconds string.
        if (startValueView != null)
            startValueView.setText(startValue + ToastUtil.getString(R.string.dialog_seconds));

        if (endValueView != null)
            endValueView.setText(endValue + ToastUtil.getString(R.string.dialog_seconds));
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.tv_cancel) dismiss();
        else if (id == R.id.tv_confirm) {
            CarouselConfig.setStartValue(startValue);
            CarouselConfig.setEndValue(endValue);
            dismiss();
        } else if (id == R.id.carousel_start_get) {
            showNumberPicker(getContext().getString(R.string.dialog_title_carousel_start), 120, startValue, this::setStartValue);
        } else if (id == R.id.carousel_end_get) {
            showNumberPicker(getContext().getString(R.string.dialog_title_carousel_end), 60, endValue, this::setEndValue);
        }
    }

    /**
     * Receives the picked second count and routes it to setStartValue or setEndValue.
     */
    private interface OnSecondPicked {
        void onPicked(int value);
    }
}
