/*
 * Feeds the main screen's ViewPager from a list of fragments given by the caller, with each
 * position in the list being one page.
 */
package com.ixnora.ttsnote.views;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/** The pages of the main screen, one a tab. */
public class MainPagerAdapter extends FragmentPagerAdapter {

    private final List<BaseFragment> mFragments;

    public MainPagerAdapter(FragmentManager fm, List<BaseFragment> fragments) {
        // With this behavior the pager also calls setUserVisibleHint on the fragments as the shown
        // page changes.
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // The list is held as passed, not copied, so the position must lie inside it.
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
}
