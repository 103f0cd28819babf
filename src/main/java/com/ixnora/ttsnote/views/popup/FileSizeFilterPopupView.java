/*
 * Shows a centred popup with minimum and maximum size fields and a two-option unit radio group,
 * filled from setInitialValues during onCreate. Confirm hands the trimmed strings, unparsed, and
 * whether the mb radio button is checked to OnApplyListener. The listener's result decides whether
 * the popup closes.
 */
package com.ixnora.ttsnote.views.popup;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixnora.ttsnote.R;

import common.ThemeUtil;

import com.ixnora.xpopup.core.CenterPopupView;

public class FileSizeFilterPopupView extends CenterPopupView implements View.OnClickListener {
    private OnApplyListener applyListener;
    /**
     * Kept as raw text. setInitialValues turns null into an empty string.
     */
    private String          minSize        = "";
    private String          maxSize        = "";
    private boolean         selectSecondOption = false;
    private EditText        minSizeInput;
    private EditText        maxSizeInput;
    private RadioGroup      sizeUnitGroup;

    public FileSizeFilterPopupView(Context context) {
        super(context);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_cancel) {
            dismiss();
        } else if (id == R.id.tv_confirm) {
            String min = minSizeInput == null ? "" : minSizeInput.getText().toString().trim();
            String max = maxSizeInput == null ? "" : maxSizeInput.getText().toString().trim();
            // False when the group is missing or the other button is checked.
            boolean selectSecond = sizeUnitGroup != null
                && sizeUnitGroup.getCheckedRadioButtonId() == R.id.rb_size_unit_mb;
            // A false return leaves the popup open, so the listener can reject the input.
            if (applyListener == null || applyListener.onApply(min, max, selectSecond)) {
                dismiss();
            }
        }
    }
    @Override
    protected void onCreate() {
        super.onCreate();
        initPopupStyle();
        minSizeInput = findViewById(R.id.input_size_min);
        maxSizeInput = findViewById(R.id.input_size_max);
        sizeUnitGroup = findViewById(R.id.rg_size_unit);
        View tvCancel = findViewById(R.id.tv_cancel);
        View tvConfirm = findViewById(R.id.tv_confirm);

        if (minSizeInput != null) {
            minSizeInput.setText(minSize);
        }
        if (maxSizeInput != null) {
            maxSizeInput.setText(maxSize);
        }
        if (sizeUnitGroup != null) {
            RadioButton rbOne = findViewById(R.id.rb_size_unit_kb);
            RadioButton rbTwo = findViewById(R.id.rb_size_unit_mb);
            // The second button is checked only when it was requested and exists. Otherwise the
            // first button is checked if it exists.
            if (selectSecondOption && rbTwo != null) {
                rbTwo.setChecked(true);
            } else if (rbOne != null) {
                rbOne.setChecked(true);
            }
        }

        if (tvCancel != null) {
            tvCancel.setOnClickListener(this);
        }
        if (tvConfirm != null) {
            tvConfirm.setOnClickListener(this);
        }

        // The cursor goes to the end of the max field if it holds text, else to the end of the min
        // field.
        if (maxSizeInput != null && !TextUtils.isEmpty(maxSize)) {
            maxSizeInput.setSelection(maxSize.length());
        } else if (minSizeInput != null && !TextUtils.isEmpty(minSize)) {
            minSizeInput.setSelection(minSize.length());
        }

        boolean isDark = popupInfo.isDarkTheme;
        ThemeUtil.applyEditTextTheme(isDark, minSizeInput, maxSizeInput);
        RadioButton rbOne = findViewById(R.id.rb_size_unit_kb);
        RadioButton rbTwo = findViewById(R.id.rb_size_unit_mb);
        ThemeUtil.applyRadioTheme(rbOne, isDark);
        ThemeUtil.applyRadioTheme(rbTwo, isDark);
    }

    /**
     * Read only in onCreate, so it must be called before the popup is created.
     */
    public FileSizeFilterPopupView setInitialValues(String minSize, String maxSize, boolean selectSecondOption) {
        this.minSize = minSize == null ? "" : minSize;
        this.maxSize = maxSize == null ? "" : maxSize;
        this.selectSecondOption = selectSecondOption;
        return this;
    }

    public FileSizeFilterPopupView setOnApplyListener(OnApplyListener applyListener) {
        this.applyListener = applyListener;
        return this;
    }

    @Override
    protected int getImplLayoutId() {
        return 2131493568;
    }

    public interface OnApplyListener {
        boolean onApply(String minSize, String maxSize, boolean selectSecondOption);
    }
}
