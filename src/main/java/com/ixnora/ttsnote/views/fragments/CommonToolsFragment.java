/*
 * Hosts a four-page tool pager inside the main screen, remembers the chosen page in
 * PreferenceStore and keeps the shared CommonTitle bar matched to the visible page. initView
 * builds the pager, restores the saved page (remapping an index saved under the older tab order
 * once) and then sets the title. Page selection, onResume and selectTab each reset refreshAttempts
 * and call initTitle, which posts updateTabTitle to run after pending layout. updateTabTitle finds
 * the live page through the adapter's cache or the fragment manager tag, and re-posts itself up to
 * ten times while the transfer or record page is not yet created.
 */
package com.ixnora.ttsnote.views.fragments;

import sudoku.WordListData;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixnora.ttsnote.testapp.MainActivity;
import com.ixnora.ttsnote.views.BaseActivity;
import com.ixnora.ttsnote.views.CommonTitle;
import com.ixnora.ttsnote.views.timer.TimerFragment;
import com.google.android.material.tabs.TabLayout;

import prefs.PreferenceStore;

/**
 * 常用工具トップ
 */
public class CommonToolsFragment extends BaseFragment {

    /**
     * These constants are both ViewPager page positions and the value stored under
     * KEY_COMMON_TOOLS_TAB; TAB_COUNT must stay one past the largest position.
     */
    public static final int TAB_RECORD = 0;
    public static final int TAB_TRANSFER = 1;
    public static final int TAB_TIMER = 2;
    public static final int TAB_SUDOKU = 3;
    public static final int TAB_COUNT = 4;

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ToolsPagerAdapter pagerAdapter;
    /**
     * Shared by every updateTabTitle retry chain; each entry point sets it back to 0 so a new
     * chain gets its full ten tries.
     */
    private int refreshAttempts = 0; // タブ切り替え時のタイトル更新リトライカウンター

    @Override
    public View initView() {

        View root = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_common_tools, null, false);

        tabLayout = root.findViewById(R.id.fragment_common_tools_tab);
        viewPager = root.findViewById(R.id.fragment_common_tools_viewpager);

        // Using the child manager ties page fragments to this fragment, and updateTabTitle
        // searches this same manager by tag.
        pagerAdapter = new ToolsPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                PreferenceStore.putInt(PreferenceStore.KEY_COMMON_TOOLS_TAB, position);
                // タブ切り替え時にタイトルを更新
                refreshAttempts = 0; // リトライカウンターをリセット
                initTitle();
            }
        });

        // With nothing saved, this reads -1; the transfer tab is used and there is no old index
        // to remap.
        int initTab = PreferenceStore.getInt(PreferenceStore.KEY_COMMON_TOOLS_TAB, -1);
        // First run: the order flag is set now, so a value saved later under the current order is
        // never remapped by migrateTabOrder.
        if (initTab == -1) {
            PreferenceStore.putBoolean("pref_common_tools_tab_order_v2", true);
            initTab = TAB_TRANSFER;
        } else {
            // For example, a stored 0 with no order flag comes back as TAB_TRANSFER (1).
            initTab = migrateTabOrder(initTab);
        }
        viewPager.setCurrentItem(initTab, false);

        // 初回タイトル設定
        initTitle();

        return root;
    }

    /**
     * Title changes happen only when hosted by MainActivity; the immediate part sets a plain
     * title, and the per-page buttons wait for the posted updateTabTitle.
     */
    private void initTitle() {
        if (getActivity() instanceof MainActivity) {
            CommonTitle commonTitle = ((BaseActivity) getActivity()).getCommonTitle();
            commonTitle.setLeftMenu(true);
            commonTitle.SetBackVisible(false);
            commonTitle.SetTitle(getString(R.string.common_tools_title));
            
            // タブ表示後、少し遅延してタブに応じたタイトルを表示
            if (viewPager != null) {
                viewPager.post(() -> updateTabTitle());
            }
        }
    }

    /**
     * 現在のタブに応じてタイトルボタンを表示
     */
    private void updateTabTitle() {
        if (viewPager == null || pagerAdapter == null || !(getActivity() instanceof MainActivity)) {
            return;
        }
        
        CommonTitle commonTitle = ((BaseActivity) getActivity()).getCommonTitle();
        commonTitle.setLeftMenu(true);
        commonTitle.SetBackVisible(false);
        
        int currentItem = viewPager.getCurrentItem();
        // The cache can be empty for a page restored by the fragment manager rather than created
        // through instantiateItem in this adapter instance; the tag built below is the
        // FragmentPagerAdapter naming scheme with the default item id equal to the position.
        Fragment currentFragment = pagerAdapter.getCachedFragment(currentItem);
        if (currentFragment == null) {
            String tag = "android:switcher:" + viewPager.getId() + ":" + currentItem;
            currentFragment = getChildFragmentManager().findFragmentByTag(tag);
        }
        
        if (currentItem == TAB_TRANSFER) {
            if (currentFragment instanceof TransferFragment) {
                refreshAttempts = 0; // 成功時にリセット
                TransferFragment transferFragment = (TransferFragment) currentFragment;
                transferFragment.refreshTitleButtons();
                commonTitle.SetTitle(getString(R.string.common_tools_title));
            } else {
                // フラグメントがまだ作成されていない場合は、遅延して再試行
                if (refreshAttempts < 10) {
                    refreshAttempts++;
                    viewPager.post(() -> updateTabTitle());
                }
            }
        } else if (currentItem == TAB_RECORD) {
            // 録音
            if (currentFragment instanceof ListFragment) {
                refreshAttempts = 0; // 成功時にリセット
                ListFragment listFragment = (ListFragment) currentFragment;
                listFragment.refreshTitleButtons();
                commonTitle.setLeftMenu(true);
                commonTitle.SetBackVisible(false);
            } else {
                // フラグメントがまだ作成されていない場合は、遅延して再試行
                if (refreshAttempts < 10) {
                    refreshAttempts++;
                    viewPager.post(() -> updateTabTitle());
                }
            }
        } else {
            // その他のタブ：タイトルボタンを非表示
            refreshAttempts = 0;
            // Timer and WordListData pages set their own title buttons; any other case, including
            // a page not yet created, gets the plain title with the button array cleared and no
            // retry.
            if (currentItem == TAB_TIMER && currentFragment instanceof TimerFragment) {
                ((TimerFragment) currentFragment).refreshTitleButtons();
            } else if (currentItem == TAB_SUDOKU && currentFragment instanceof WordListData) {
                ((WordListData) currentFragment).refreshTitleButtons();
            } else {
                commonTitle.SetTitle(getString(R.string.common_tools_title));
                commonTitle.SetButtonsArray(new int[0]);
                commonTitle.SetButtonMenu(false);
            }
        }
    }

    /**
     * Keeps the live fragment for each position in cachedFragments so updateTabTitle can reach it
     * directly.
     */
    private class ToolsPagerAdapter extends FragmentPagerAdapter {

        private final Fragment[] cachedFragments = new Fragment[TAB_COUNT];

        ToolsPagerAdapter(FragmentManager fm) {
            // With this behaviour only the visible page is resumed; the others stop at the started
            // state.
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return TAB_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            // Called only when no fragment exists yet for the position; any position outside the
            // constants falls through to a TransferFragment.
            switch (position) {
                case TAB_RECORD:
                    Fragment recordFragment = new ListFragment();
                    Bundle args = new Bundle();
                    // The list mode goes in as a String built from the number, not as an int
                    // extra.
                    args.putString("listmode", String.valueOf(105));
                    recordFragment.setArguments(args);
                    return recordFragment;
                case TAB_TIMER:
                    return new TimerFragment();
                case TAB_SUDOKU:
                    return new WordListData();
                case TAB_TRANSFER:
                default:
                    return new TransferFragment();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case TAB_RECORD:
                    return getString(R.string.common_tools_tab_record);
                case TAB_TIMER:
                    return getString(R.string.common_tools_tab_timer);
                case TAB_SUDOKU:
                    return getString(R.string.common_tools_tab_Sudoku);
                case TAB_TRANSFER:
                default:
                    return getString(R.string.common_tools_tab_transfer);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns either the fragment already registered under this position's tag or a
            // new one from getItem.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position >= 0 && position < cachedFragments.length) {
                cachedFragments[position] = fragment;
            }
            // ファイル送取フラグメントが作成された場合、アダプター経由でも更新
            if (position == TAB_TRANSFER && fragment instanceof TransferFragment) {
                // 既に選択されているタブが送取モードの場合、タイトルを更新
                if (viewPager != null && viewPager.getCurrentItem() == TAB_TRANSFER) {
                    // Covers a transfer page that appears after updateTabTitle has already given
                    // up; posting lets the fragment attach before its buttons are refreshed.
                    viewPager.post(() -> refreshTransferTitle(fragment));
                }
            }
            return fragment;
        }

        private void refreshTransferTitle(Fragment fragment) {
            // タブが変更されていないことを確認
            if (viewPager != null && viewPager.getCurrentItem() == TAB_TRANSFER) {
                TransferFragment transferFragment = (TransferFragment) fragment;
                transferFragment.refreshTitleButtons();
                if (getActivity() instanceof MainActivity) {
                    CommonTitle commonTitle = ((BaseActivity) getActivity()).getCommonTitle();
                    commonTitle.SetTitle(getString(R.string.common_tools_title));
                }
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (position >= 0 && position < cachedFragments.length) {
                // Clearing the slot stops getCachedFragment from handing out a destroyed page.
                cachedFragments[position] = null;
            }
            super.destroyItem(container, position, object);
        }

        Fragment getCachedFragment(int position) {
            if (position < 0 || position >= cachedFragments.length) {
                return null;
            }
            return cachedFragments[position];
        }
    }

    /**
     * 保存済みのタブ番号を新しいタブ順に一度だけ変換する
     */
    private static int migrateTabOrder(int tabIndex) {
        // Negative or too-large saved values open the transfer page without touching the flag or
        // the store.
        if (tabIndex < 0 || tabIndex >= TAB_COUNT) {
            return TAB_TRANSFER;
        }
        // With the flag set, the index is already in the current order.
        if (PreferenceStore.getBoolean("pref_common_tools_tab_order_v2", false)) {
            return tabIndex;
        }
        int updated;
        // Old order to new: 0 to transfer (1), 1 to timer (2), 2 to sudoku (3), 3 to record (0);
        // e.g. a saved 2 becomes 3, is written back and the flag is set, so this runs once.
        switch (tabIndex) {
            case 0:
                updated = TAB_TRANSFER;
                break;
            case 1:
                updated = TAB_TIMER;
                break;
            case 2:
                updated = TAB_SUDOKU;
                break;
            case 3:
            default:
                updated = TAB_RECORD;
                break;
        }
        PreferenceStore.putInt(PreferenceStore.KEY_COMMON_TOOLS_TAB, updated);
        PreferenceStore.putBoolean("pref_common_tools_tab_order_v2", true);
        return updated;
    }

    /**
     * Returns false once the view is destroyed, whatever the index.
     */
    public boolean isCurrentTab(int tabIndex) {
        return viewPager != null && viewPager.getCurrentItem() == tabIndex;
    }

    @Override
    public void onResume() {
        super.onResume();
        // リジューム時にタイトルを再設定（タブ表示状態に基づいて）
        refreshAttempts = 0;
        initTitle();
    }

    public void selectTab(int tabIndex) {
        // Calls before initView or after onDestroyView, and out-of-range indices, do nothing.
        if (viewPager == null || tabIndex < 0 || tabIndex >= TAB_COUNT) {
            return;
        }
        // Saved before switching so the stored page matches even if the listener does not fire.
        PreferenceStore.putInt(PreferenceStore.KEY_COMMON_TOOLS_TAB, tabIndex);
        viewPager.setCurrentItem(tabIndex, false);
        // タブ切り替え後、タイトルを更新
        refreshAttempts = 0;
        initTitle();
    }

    @Override
    public void onDestroyView() {
        if (viewPager != null) {
            // Nulling the references below makes any still-queued updateTabTitle or
            // refreshTransferTitle return without touching the title.
            viewPager.clearOnPageChangeListeners();
        }
        viewPager = null;
        tabLayout = null;
        pagerAdapter = null;
        super.onDestroyView();
    }
}
