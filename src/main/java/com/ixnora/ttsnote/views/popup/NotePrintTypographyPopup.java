/*
 * Shows a centered dialog with two radio groups, one for line spacing and one for font family,
 * each built from a string array so that a button's position matches its label index. The starting
 * selections are clamped into range when the buttons are made, and each font button is drawn in
 * the typeface for its index. Cancel dismisses without a callback; OK maps each group's checked
 * button back to an index and passes both to OnApplyListener before dismissing.
 */
package com.ixnora.ttsnote.views.popup;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import common.FontUtil;
import common.ThemeUtil;

import com.ixnora.ttsnote.R;
import com.ixnora.xpopup.core.CenterPopupView;

import util.Logger;

/**
 * 笔记打印选项：提供「行间距」与「字体」两列单选，
 * 取消则不应用，确定后回调选中的行距档位与字体索引。
 */
public class NotePrintTypographyPopup extends CenterPopupView implements View.OnClickListener {

    public interface OnApplyListener {
        /**
         * 选框文案 R.array.note_reader_line_spacing_labels、R.array.note_print_font_family_labels
         */
        void onApply(int lineSpacingPresetIdx, int fontFamilyIdx);
    }

    /**
     * Requested starting indexes; populateGroup clamps them, so any int is accepted.
     */
    private int initialFirst;
    private int initialSecond;

    private RadioGroup lineSpacingGroup;
    private RadioGroup fontFamilyGroup;

    private OnApplyListener listener;

    public NotePrintTypographyPopup(Context context) {
        super(context);
    }

    /**
     * @param selectedLineSpacing 初选行间距下标
     * @param selectedFontFamily  初选字体下标，与 R.array.note_print_font_family_labels 一致
     */
    public NotePrintTypographyPopup setInitialSelection(int selectedLineSpacing, int selectedFontFamily) {
        this.initialFirst = selectedLineSpacing;
        this.initialSecond = selectedFontFamily;
        return this;
    }

    public NotePrintTypographyPopup setOnApplyListener(OnApplyListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.popup_note_print_typography;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        initPopupStyle();
        View btnCancel = findViewById(R.id.text_cancel);
        View btnOk = findViewById(R.id.text_ok);

        lineSpacingGroup = findViewById(R.id.note_print_opt_line_spacing_group);
        fontFamilyGroup = findViewById(R.id.note_print_opt_font_family_group);

        Resources res = getContext().getResources();
        // The order of these arrays defines the indexes reported to onApply.
        String[] lineIntervalLabels = res.getStringArray(R.array.note_reader_line_spacing_labels);
        String[] fontLabels = res.getStringArray(R.array.note_print_font_family_labels);

        populateGroup(lineSpacingGroup, lineIntervalLabels, initialFirst, null);
        // Only the font group gets a resolver, so each font label previews its own font; the
        // spacing buttons keep the default typeface.
        populateGroup(fontFamilyGroup, fontLabels, initialSecond, FontUtil::getTypeface);

        if (btnCancel != null) {
            btnCancel.setOnClickListener(this);
        }
        if (btnOk != null) {
            btnOk.setOnClickListener(this);
        }
    }

    /**
     * Maps a label index to a typeface for that button; null keeps the default.
     */
    private interface TypefaceResolver {
        Typeface resolve(int index);
    }

    private void populateGroup(
            RadioGroup group,
            String[] labels,
            int selectedIdx,
            TypefaceResolver typefaceResolver
    ) {
        // A missing group or label array leaves the group empty, and getCheckedIndex then reports
        // 0.
        if (group == null || labels == null) {
            return;
        }
        // Clamps into 0 to length-1: with 4 labels, -2 becomes 0 and 9 becomes 3; an empty array
        // gives 0, but the loop adds nothing.
        int n = Math.max(0, Math.min(selectedIdx, labels.length - 1));
        for (int i = 0; i < labels.length; i++) {
            RadioButton rb = new RadioButton(getContext());
            // Each button needs its own id, because the group tracks its checked button by id and
            // getCheckedIndex matches on that id.
            rb.setId(View.generateViewId());
            rb.setText(labels[i]);
            rb.setTextSize(15);
            // 8 dp of padding above and below, converted to pixels for this context.
            rb.setPadding(0, Logger.dpToPx(getContext(), 8), 0, Logger.dpToPx(getContext(), 8));
            ThemeUtil.applyButtonTint(rb, popupInfo.isDarkTheme);
            if (typefaceResolver != null) {
                Typeface tf = typefaceResolver.resolve(i);
                if (tf != null) {
                    rb.setTypeface(tf);
                }
            }
            group.addView(rb);
            if (i == n) {
                // Only the clamped index is checked, so exactly one button per non-empty group
                // starts selected.
                group.check(rb.getId());
            }
        }
    }

    /**
     * Returns the checked button's position among the group's children, which equals its label
     * index as long as the group holds only the buttons added by populateGroup; a null group, no
     * checked button or an unmatched id all give 0.
     */
    private int getCheckedIndex(RadioGroup group) {
        if (group == null) {
            return 0;
        }
        int id = group.getCheckedRadioButtonId();
        if (id == View.NO_ID) {
            return 0;
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i).getId() == id) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.text_cancel) {
            dismiss();
        } else if (id == R.id.text_ok) {
            if (listener != null) {
                // Both groups are read only here, so choices made before Cancel are never
                // reported.
                listener.onApply(
                        getCheckedIndex(lineSpacingGroup),
                        getCheckedIndex(fontFamilyGroup)
                );
            }
            dismiss();
        }
    }
}
