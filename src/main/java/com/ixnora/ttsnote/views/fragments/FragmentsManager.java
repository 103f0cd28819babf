package com.ixnora.ttsnote.views.fragments;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.ixnora.ttsnote.SettingsFragment;
import com.ixnora.ttsnote.views.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/** The main screen's tabs in bottom-bar order, and which one is selected. */
public class FragmentsManager {

    private final ArrayList<FragmentItem> mItems = new ArrayList<>();
    private final ArrayList<BaseFragment> mFragments = new ArrayList<>();

    public FragmentsManager(Activity activity) {
    }

    public void Add(FragmentItem item) {
        mItems.add(item);
        mFragments.add(item.getFragment());
        item.setSelected(false);
    }

    public Fragment GetFragement(int index) {
        return index >= 0 && index < mFragments.size() ? mFragments.get(index) : null;
    }

    public List<BaseFragment> GetFragments() {
        return mFragments;
    }

    public int size() {
        return mItems.size();
    }

    /** Marks the tab at index as the current one. */
    public void Select(int index) {
        for (int i = 0; i < mItems.size(); i++) {
            mItems.get(i).setSelected(i == index);
        }
    }

    public SettingsFragment GetSettingsFragment() {
        for (BaseFragment fragment : mFragments) {
            if (fragment instanceof SettingsFragment) {
                return (SettingsFragment) fragment;
            }
        }
        return null;
    }
}
