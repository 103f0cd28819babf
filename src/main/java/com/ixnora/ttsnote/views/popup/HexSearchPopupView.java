/*
 * Shows a centered dialog that collects a search string and two option flags, then hands them to
 * OnSearchListener and dismisses. The chained setters store starting values that onCreate copies
 * into the field and the check boxes, so they must be called before the popup is created. At least
 * one box stays checked: setInitialOptions forces the second flag on, a click that would clear
 * both re-checks the clicked box, and Search refuses to run with both cleared. The keyboard's
 * search or done action reuses the Search button's click handler.
 */
package com.ixnora.ttsnote.views.popup;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.widget.CompoundButtonCompat;

import common.ToastUtil;

import com.ixnora.ttsnote.R;
import com.ixnora.xpopup.core.CenterPopupView;

/**
 * 十六进制搜索弹窗：
 * - 输入搜索内容
 * - 两个查找选项至少选中一个
 */
public class HexSearchPopupView extends CenterPopupView {

    public interface OnSearchListener {
        /**
         * query arrives trimmed and non-empty, and at least one of the two flags is true.
         */
        void onSearch(String query, boolean matchCase, boolean wholeByte);
    }

    private EditText queryInput;
    private CheckBox matchCaseBox;
    private CheckBox wholeWordBox;
    private OnSearchListener listener;

    private String initialQuery = "";
    private boolean initialMatchCase = false;
    /**
     * Defaulting to true keeps the at-least-one rule when setInitialOptions is never called.
     */
    private boolean initialWholeWord = true;

    public HexSearchPopupView(Context context) {
        super(context);
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.popup_hex_search;
    }

    public HexSearchPopupView setInitialQuery(String query) {
        this.initialQuery = query == null ? "" : query;
        return this;
    }

    public HexSearchPopupView setInitialOptions(boolean matchCase, boolean wholeByte) {
        boolean whole = wholeByte;
        // Example: (false, false) becomes (false, true), while (true, false) is kept as given.
        if (!matchCase && !whole) {
            // 保证至少一个选项为 true
            whole = true;
        }
        this.initialMatchCase = matchCase;
        this.initialWholeWord = whole;
        return this;
    }

    public HexSearchPopupView setOnSearchListener(OnSearchListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        initPopupStyle();

        queryInput = findViewById(R.id.edit_hex_query);
        matchCaseBox = findViewById(R.id.check_match_case);
        wholeWordBox = findViewById(R.id.check_whole_word);
        TextView closeButton = findViewById(R.id.text_cancel);
        TextView searchButton = findViewById(R.id.text_ok);

        // 复选框保证至少一个选中
        if (matchCaseBox != null) {
            CompoundButtonCompat.setButtonTintList(matchCaseBox, null);
            matchCaseBox.setChecked(initialMatchCase);
            matchCaseBox.setOnClickListener(this::onMatchCaseClick);
        }
        if (wholeWordBox != null) {
            CompoundButtonCompat.setButtonTintList(wholeWordBox, null);
            wholeWordBox.setChecked(initialWholeWord);
            wholeWordBox.setOnClickListener(this::onWholeWordClick);
        }

        if (queryInput != null) {
            if (!TextUtils.isEmpty(initialQuery)) {
                queryInput.setText(initialQuery);
                // Selecting the whole prefilled query lets new typing replace it.
                queryInput.selectAll();
            }
            // 回车搜索
            queryInput.setOnEditorActionListener((v, actionId, event) -> {
                // Both actions are accepted, whichever one the keyboard sends; returning true
                // consumes the event.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (searchButton != null) {
                        // performClick routes through onSearchClick, so validation and dismissal
                        // happen in one place.
                        searchButton.performClick();
                    }
                    return true;
                }
                return false;
            });
        }

        if (closeButton != null) {
            closeButton.setOnClickListener(this::onCancelClick);
        }
        if (searchButton != null) {
            searchButton.setOnClickListener(this::onSearchClick);
        }
    }

    /**
     * Runs after the click has already toggled the box; if that left both boxes clear, the clicked
     * box is checked again and a toast explains why, so the last checked option cannot be cleared.
     */
    private void ensureOneChecked(CheckBox changed) {
        boolean matchCase = matchCaseBox != null && matchCaseBox.isChecked();
        boolean wholeWord = wholeWordBox != null && wholeWordBox.isChecked();
        if (!matchCase && !wholeWord) {
            ToastUtil.showToast("必须选中一个");
            if (changed != null) {
                changed.setChecked(true);
            }
        }
    }

    private void onMatchCaseClick(View v) {
        ensureOneChecked(matchCaseBox);
    }

    private void onWholeWordClick(View v) {
        ensureOneChecked(wholeWordBox);
    }

    private void onCancelClick(View v) {
        dismiss();
    }

    private void onSearchClick(View v) {
        // Whitespace-only input trims to empty and is rejected, leaving the popup open.
        String query = queryInput == null ? "" : queryInput.getText().toString().trim();
        if (TextUtils.isEmpty(query)) {
            ToastUtil.showToast("请输入查找内容");
            return;
        }

        boolean matchCase = matchCaseBox != null && matchCaseBox.isChecked();
        boolean wholeWord = wholeWordBox != null && wholeWordBox.isChecked();

        // 安全检查：两者不能同时未选中
        if (!matchCase && !wholeWord) {
            ToastUtil.showToast("必须选中一个");
            return;
        }

        if (listener != null) {
            listener.onSearch(query, matchCase, wholeWord);
        }
        // Dismisses even when no listener is set.
        dismiss();
    }
}
