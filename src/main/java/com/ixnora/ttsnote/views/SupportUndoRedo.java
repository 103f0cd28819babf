package com.ixnora.ttsnote.views;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.ArrayList;

/** Keeps the texts an EditText has had, to step back and forth through them. */
public class SupportUndoRedo implements TextWatcher {

    private final EditText mEditText;
    private final ArrayList<String> mHistory = new ArrayList<>();
    private int mIndex = -1;
    private boolean mApplying;

    public SupportUndoRedo(EditText editText) {
        mEditText = editText;
        editText.addTextChangedListener(this);
    }

    /** Shows text as the starting point, with nothing to undo. */
    public SupportUndoRedo setDefaultText(String text) {
        mApplying = true;
        mEditText.setText(text);
        mApplying = false;
        mHistory.clear();
        mHistory.add(mEditText.getText().toString());
        mIndex = 0;
        return this;
    }

    /** Called after every change of the text, also by undo and redo. */
    protected void onTextUpdated(Editable editable) {
    }

    public boolean canUndo() {
        return mIndex > 0;
    }

    public boolean canRedo() {
        return mIndex < mHistory.size() - 1;
    }

    public void undo() {
        if (canUndo()) {
            show(mHistory.get(--mIndex));
        }
    }

    public void redo() {
        if (canRedo()) {
            show(mHistory.get(++mIndex));
        }
    }

    private void show(String text) {
        mApplying = true;
        mEditText.setText(text);
        mEditText.setSelection(text.length());
        mApplying = false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        onTextUpdated(s);
        if (mApplying) {
            return;
        }
        // What the text is after onTextUpdated, which may have put it back.
        String text = mEditText.getText().toString();
        if (mIndex >= 0 && text.equals(mHistory.get(mIndex))) {
            return;
        }
        while (mHistory.size() > mIndex + 1) {
            mHistory.remove(mHistory.size() - 1);
        }
        mHistory.add(text);
        mIndex++;
    }
}
