/*
 * Shows a centred popup for a file-name filter with a text field and two checkboxes, filled from
 * setInitialFilter during onCreate. Confirm passes the trimmed name and both checkbox states to
 * OnApplyListener. The popup closes when there is no listener or the listener returns true. A help
 * button opens a ListDialog confirm dialog whose texts come from resources.
 */
package com.ixnora.ttsnote.views.popup;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import com.ixnora.ttsnote.R;

import common.ThemeUtil;

import com.ixnora.xpopup.core.CenterPopupView;

import dialog.ListDialog;

public class FileNameFilterPopupView extends CenterPopupView implements View.OnClickListener {
    private OnApplyListener applyListener;
    /**
     * Never null, because setInitialFilter turns a null name into an empty string.
     */
    private String          initialName          = "";
    private boolean         initialFirstChecked  = false;
    private boolean         initialSecondChecked = false;
    private EditText        nameInput;
    private CheckBox        firstCheckBox;
    private CheckBox        secondCheckBox;

    public FileNameFilterPopupView(Context context) {
        super(context);
    }

    private void bindFilterViews() {
        // Reads popupInfo.isDarkTheme and themes the views, so it runs at the end of onCreate
        // after they are looked up.
        boolean isDark = popupInfo.isDarkTheme;
        ThemeUtil.applyInputTheme(nameInput, isDark);
        ThemeUtil.applyCheckBoxTheme(isDark, firstCheckBox, secondCheckBox);
    }

    private void onHelpClick(View view) {
        showHelpDialog();
    }

    private void showHelpDialog() {
        // The confirm action is an empty lambda, so the dialog only shows its text.
        new ListDialog.DialogBuilder(getContext())
                .setFlag(true)
                .asConfirm(
                        getContext().getString(2131953381),
                        getContext().getString(2131953380),
                        null,
                        getContext().getString(2131951974),
                        action -> {},
                        null,
                        true)
                .show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_cancel) {
            dismiss();
        } else if (id == R.id.tv_confirm) {
            // A missing view counts as an empty name or an unchecked box. Trimming turns a blank
            // entry into an empty string.
            String name = nameInput == null ? "" : nameInput.getText().toString().trim();
            boolean slashPlusText = firstCheckBox != null && firstCheckBox.isChecked();
            boolean filterPersistent = secondCheckBox != null && secondCheckBox.isChecked();
            // Returning false from the listener keeps the popup open with its current input.
            if (applyListener == null || applyListener.onApply(name, slashPlusText, filterPersistent)) {
                dismiss();
            }
        }
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        initPopupStyle();

        nameInput = findViewById(R.id.input_filter_name);
        firstCheckBox = findViewById(R.id.checkbox_filter_first);
        secondCheckBox = findViewById(R.id.checkbox_filter_second);
        View tvCancel = findViewById(R.id.tv_cancel);
        View tvConfirm = findViewById(R.id.tv_confirm);
        ImageButton helpBtn = findViewById(R.id.btn_filter_name_help);
        if (nameInput != null) {
            nameInput.setText( initialName );
            // The cursor is placed after the prefilled name so typing appends to it.
            if (!TextUtils.isEmpty(initialName)) {
                nameInput.setSelection( initialName.length() );
            }
        }
        if (firstCheckBox != null) {
            firstCheckBox.setChecked(initialFirstChecked);
        }
        if (secondCheckBox != null) {
            secondCheckBox.setChecked(initialSecondChecked);
        }
        if (tvCancel != null) {
            tvCancel.setOnClickListener(this);
        }
        if (tvConfirm != null) {
            tvConfirm.setOnClickListener(this);
        }
        if (helpBtn != null) {
            helpBtn.setOnClickListener(v -> onHelpClick(v));
        }

        bindFilterViews();
    }

    /**
     * The views are filled only in onCreate, so this must be called before the popup is created.
     */
    public FileNameFilterPopupView setInitialFilter(String name, boolean slashPlusText, boolean filterPersistent) {
        this.initialName          = name == null ? "" : name;
        this.initialFirstChecked  = slashPlusText;
        this.initialSecondChecked = filterPersistent;
        return this;
    }

    public FileNameFilterPopupView setOnApplyListener(OnApplyListener applyListener) {
        this.applyListener = applyListener;
        return this;
    }

    @Override
    protected int getImplLayoutId() {
        return 2131493567;
    }

    public interface OnApplyListener {
        boolean onApply(String name, boolean slashPlusText, boolean filterPersistent);
    }
}
