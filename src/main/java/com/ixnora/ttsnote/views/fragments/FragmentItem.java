package com.ixnora.ttsnote.views.fragments;

import android.app.Activity;
import android.widget.TextView;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.views.BaseFragment;

/** One tab of the main screen: its page, its two views in the bottom bar (icon, label) and its type. */
public class FragmentItem {

    /** Tab types: 0–6 the lists (5 the Sudoku game), 8 the settings. */
    private static final int[] ICONS = {
            R.drawable.tab_notes, R.drawable.tab_words, R.drawable.tab_functions, R.drawable.tab_records,
            R.drawable.tab_pictures, R.drawable.tab_sudoku, R.drawable.tab_stocks, 0, R.drawable.tab_settings
    };
    private static final int[] LABELS = {
            R.string.tab_notes, R.string.tab_words, R.string.tab_functions, R.string.tab_records,
            R.string.tab_pictures, R.string.tab_sudoku, R.string.tab_stocks, 0, R.string.tab_settings
    };

    private TextView[] mTextViews;
    private BaseFragment mFragment;
    private int mType;

    public void setTextViews(TextView[] textViews) {
        mTextViews = textViews;
    }

    public void setFragment(BaseFragment fragment) {
        mFragment = fragment;
    }

    public BaseFragment getFragment() {
        return mFragment;
    }

    public int getType() {
        return mType;
    }

    public void setType(Activity activity, int type) {
        mType = type;
        if (mTextViews != null && type >= 0 && type < ICONS.length && ICONS[type] != 0) {
            mTextViews[0].setBackgroundResource(ICONS[type]);
            mTextViews[1].setText(LABELS[type]);
        }
    }

    /** Shows the tab as the current one or not. */
    public void setSelected(boolean selected) {
        if (mTextViews != null) {
            for (TextView view : mTextViews) {
                view.setSelected(selected);
                view.setAlpha(selected ? 1f : 0.55f);
            }
        }
    }
}
