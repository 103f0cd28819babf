/*
 * The settings tab reads every value it shows from PrefsHelper and writes each pick straight back.
 * A view inflated ahead is bound by newInstance; a fragment re-created without one inflates its
 * own in initView, which also detaches the view from any old parent and tints it. initListener
 * ties each row to a chooser that opens a CommonAlert and, on confirm, stores the pick and calls
 * updateValues, which re-reads every shown value; that refresh also runs on first load and on
 * every resume. The sync row spins its icon, then syncs the notes through FileSyncManager once a
 * user is logged in.
 */
package com.ixnora.ttsnote;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixnora.ttsnote.common.CommonAlert;
import com.ixnora.ttsnote.common.CommonTools;
import com.ixnora.ttsnote.common.ConstValue;
import com.ixnora.ttsnote.engine.PrefsHelper;
import com.ixnora.ttsnote.engine.login.LoginActivity;
import com.ixnora.ttsnote.engine.login.SessionHandler;
import com.ixnora.ttsnote.engine.recorder.PermissionHelper;
import com.ixnora.ttsnote.engine.tts.VoiceType;
import com.ixnora.ttsnote.engine.web.FileSyncManager;
import com.ixnora.ttsnote.engine.web.ad.SplashActivity;
import com.ixnora.ttsnote.views.BaseFragment;
import com.ixnora.ttsnote.views.WechatActivity;

import java.io.File;

import skin.support.content.res.SkinCompatResources;

/**
 * The settings tab of the main screen. Its view is inflated ahead by WechatActivity and handed in
 * through newInstance. Every value is read from and written to PrefsHelper.
 */
public class SettingsFragment extends BaseFragment {

    /** Seconds offered for the pause between two notes (PrefsHelper parses two digits at most). */
    private static final int[] INTERVALS = {0, 1, 2, 3, 5, 10, 15, 30};
    /** The bits of PrefsHelper's bool settings, in the order of R.array.settings_float_items. */
    private static final int[] FLOAT_BITS = {PrefsHelper.BOOL_FLOAT_RESIZE, PrefsHelper.BOOL_FLOAT_PLAYAUDIO,
            PrefsHelper.BOOL_FLOAT_TRANS};
    /** WechatActivity has five bottom slots and the settings tab always takes one. */
    private static final int MAX_LIST_TABS = 4;

    /**
     * Set only by bindViews, from newInstance's pre-inflated view or from initView's own inflate;
     * the null checks in refreshUI and updateValues cover a re-created fragment before initView.
     */
    private View mRootView;
    private TextView mCreditsValue;
    private TextView mSyncIcon;
    private TextView mPermissionValue;
    private TextView mTabsValue;
    private TextView mPlaysortValue;
    private TextView mIntervalValue;
    private CheckBox mHeadphone;
    private TextView mAnchorValue;
    private TextView mFloatValue;
    private TextView mRecognizeValue;
    /**
     * Created on the first sync that finds a logged-in user and reused for later syncs.
     */
    private FileSyncManager mSyncManager;

    /**
     * Binding here, before the fragment attaches, fills every view field so initView only has to
     * detach and tint.
     */
    public static SettingsFragment newInstance(View preInflatedView) {
        SettingsFragment f = new SettingsFragment();
        f.bindViews(preInflatedView);
        return f;
    }

    @Override
    public View initView() {
        // A fragment re-created by the system has no pre-inflated view.
        if (mRootView == null) {
            bindViews(LayoutInflater.from(getActivity()).inflate(R.layout.settings_layout, null));
        }
        // The pre-inflated view can still sit in an earlier container, and Android refuses to add
        // a view that already has a parent, so it is removed first.
        if (mRootView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mRootView.getParent()).removeView(mRootView);
        }
        // Colours are applied each time the view is handed out, so a skin change made meanwhile
        // shows.
        refreshUI();
        return mRootView;
    }

    private void bindViews(View view) {
        mRootView = view;
        mCreditsValue = view.findViewById(R.id.settings_credits_value);
        mSyncIcon = view.findViewById(R.id.settings_sync_icon);
        mPermissionValue = view.findViewById(R.id.settings_permission_value);
        mTabsValue = view.findViewById(R.id.settings_tabs_value);
        mPlaysortValue = view.findViewById(R.id.settings_playsort_value);
        mIntervalValue = view.findViewById(R.id.settings_interval_value);
        mHeadphone = view.findViewById(R.id.settings_headphone);
        mAnchorValue = view.findViewById(R.id.settings_anchor_value);
        mFloatValue = view.findViewById(R.id.settings_float_value);
        mRecognizeValue = view.findViewById(R.id.settings_recognize_value);
    }

    @Override
    public void initListener() {
        mRootView.findViewById(R.id.settings_row_splash).setOnClickListener(v -> openSplash());
        mRootView.findViewById(R.id.settings_row_sync).setOnClickListener(v -> AnimateSyncBtn());
        mRootView.findViewById(R.id.settings_row_permission).setOnClickListener(v -> requestStoragePermission());
        mRootView.findViewById(R.id.settings_row_tabs).setOnClickListener(v -> chooseTabs());
        mRootView.findViewById(R.id.settings_row_playsort).setOnClickListener(v -> choosePlaysort());
        mRootView.findViewById(R.id.settings_row_interval).setOnClickListener(v -> chooseInterval());
        mRootView.findViewById(R.id.settings_row_anchor).setOnClickListener(v -> chooseAnchor());
        mRootView.findViewById(R.id.settings_row_float).setOnClickListener(v -> chooseFloatSettings());
        mRootView.findViewById(R.id.settings_row_recognize).setOnClickListener(v -> editRecognizeFolder());
        // The value is kept as the string "1" or "0"; updateValues' setChecked fires this listener
        // too when the state changes, writing back the value it just read.
        mHeadphone.setOnCheckedChangeListener((button, checked) ->
                PrefsHelper.getInstance().SetHeadphoneMode(checked ? "1" : "0"));
    }

    @Override
    public void initData(boolean isFirst, boolean isRefresh) {
        // Only the first load reads values here; later returns to the tab refresh through
        // onResume.
        if (isFirst) {
            updateValues();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the splash ad, which may have added credits.
        updateValues();
    }

    /** Re-applies the skin's colours. */
    public void refreshUI() {
        // Public, so it can be called for a skin change before any view is bound.
        if (mRootView == null) {
            return;
        }
        Context context = mRootView.getContext();
        mRootView.setBackgroundColor(SkinCompatResources.getColor(context, R.color.windowBackground));
        // Every TextView in the tree, the CheckBox's label included, gets the main text colour;
        // the sync icon is recoloured after this pass, otherwise it would keep the text colour.
        tintTexts(mRootView, SkinCompatResources.getColor(context, R.color.main_text_color));
        mSyncIcon.setTextColor(SkinCompatResources.getColor(context, R.color.colorPrimary));
    }

    private static void tintTexts(View view, int color) {
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Recursion ends at leaves: a TextView is not a ViewGroup, and other views are left
            // untouched.
            for (int i = 0; i < group.getChildCount(); i++) {
                tintTexts(group.getChildAt(i), color);
            }
        }
    }

    /** Shows whether the storage permission is held. */
    public void UpdatePermissionView() {
        Activity activity = getActivity();
        // The text field is null until views are bound, and the activity is null while the
        // fragment is detached; either way nothing is shown.
        if (mPermissionValue == null || activity == null) {
            return;
        }
        boolean granted = getPermissionHelper(activity).hasPermissionsResult(activity,
                CommonTools.getStoragePermissionString());
        mPermissionValue.setText(granted ? R.string.settings_permission_granted : R.string.settings_permission_denied);
    }

    /** Turns the sync icon, then starts the cloud sync. */
    public void AnimateSyncBtn() {
        // Two full turns in 800 ms, so the icon ends looking as it started.
        ObjectAnimator animator = ObjectAnimator.ofFloat(mSyncIcon, View.ROTATION, 0f, 720f);
        animator.setDuration(800);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Puts the rotation property back to 0 so it does not stay at 720.
                mSyncIcon.setRotation(0f);
                // The sync begins only once the spin has ended.
                startSync();
            }
        });
        animator.start();
    }

    private void startSync() {
        Activity activity = getActivity();
        // The animation can end after the fragment has left its activity.
        if (activity == null) {
            return;
        }
        // The cloud files are kept under the logged-in user's id: logged out, the login opens.
        if (!new SessionHandler(activity).isLoggedIn()) {
            CommonTools.showToast(getString(R.string.settings_sync_login));
            startActivity(new Intent(activity, LoginActivity.class));
            return;
        }
        if (mSyncManager == null) {
            mSyncManager = new FileSyncManager(activity);
        }
        mSyncManager.CheckAllNotes(activity, true);
    }

    /** WechatActivity's helper when it exists, so a pending request is continued on return. */
    private static PermissionHelper getPermissionHelper(Activity activity) {
        if (activity instanceof WechatActivity && ((WechatActivity) activity).mHelper != null) {
            return ((WechatActivity) activity).mHelper;
        }
        return new PermissionHelper(activity);
    }

    private void requestStoragePermission() {
        Activity activity = getActivity();
        // When CheckAndRequest returns false the row is refreshed at once; otherwise it is
        // refreshed by updateValues on the next onResume.
        if (!getPermissionHelper(activity).CheckAndRequest(activity, CommonTools.getStoragePermissionString())) {
            UpdatePermissionView();
        }
    }

    private void openSplash() {
        Intent intent = new Intent(getActivity(), SplashActivity.class);
        // Marks the splash as opened from settings; credits it adds show through onResume on
        // return.
        intent.putExtra(ConstValue.INTENT_SETTINGS_SPLASH, true);
        startActivity(intent);
    }

    private void updateValues() {
        // Skipped before the views are bound or while detached, since the strings and resources
        // below need the activity.
        if (mCreditsValue == null || getActivity() == null) {
            return;
        }
        PrefsHelper prefs = PrefsHelper.getInstance();
        // Credits are total minus used, each 0 when unset: 100 total and 30 used shows 70.
        int credits = PrefsHelper.GetInteger(PrefsHelper.PREF_TOTALSTRING, 0)
                - PrefsHelper.GetInteger(PrefsHelper.PREF_USEDSTRING, 0);
        mCreditsValue.setText(String.valueOf(credits));
        UpdatePermissionView();

        String[] tabNames = getTabNames();
        // The first seven characters are one flag per list type 0–6, '1' meaning shown; "1010000…"
        // lists names 0 and 2, joined by "、".
        String tabs = prefs.GetListSettings();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < tabNames.length; i++) {
            if (tabs.charAt(i) == '1') {
                shown.append(shown.length() == 0 ? "" : "、").append(tabNames[i]);
            }
        }
        mTabsValue.setText(shown.length() == 0 ? getString(R.string.settings_tabs_none) : shown.toString());

        // getPlaysortIndex falls back to 1, so an unknown stored sort still names an item.
        mPlaysortValue.setText(ConstValue.Playsortitems[getPlaysortIndex()]);
        mIntervalValue.setText(getString(R.string.settings_interval_value, prefs.GetInterval()));
        mHeadphone.setChecked(prefs.GetHeadphoneMode().equals("1"));
        // A default anchor that matches no voice shows the first voice.
        mAnchorValue.setText(VoiceType.values()[getAnchorIndex()].getDesc());

        String[] floatItems = getResources().getStringArray(R.array.settings_float_items);
        StringBuilder floats = new StringBuilder();
        for (int i = 0; i < FLOAT_BITS.length; i++) {
            // FLOAT_BITS and the string array share their order, so bit i is named by
            // floatItems[i].
            if (PrefsHelper.GetBoolSetting(FLOAT_BITS[i])) {
                floats.append(floats.length() == 0 ? "" : "、").append(floatItems[i]);
            }
        }
        mFloatValue.setText(floats.length() == 0 ? getString(R.string.settings_float_off) : floats.toString());

        mRecognizeValue.setText(prefs.GetRecognizeFolders());
    }

    /** List types 0–6 in the order of the list settings. */
    private String[] getTabNames() {
        String[] names = new String[7];
        System.arraycopy(ConstValue.FragmentsItems_short, 0, names, 0, ConstValue.FragmentsItems_short.length);
        // Slot 6 is filled last with the stock name, so it holds that name whatever the copy put
        // there.
        names[6] = getString(R.string.settings_tab_stock);
        return names;
    }

    private static int getPlaysortIndex() {
        String sort = PrefsHelper.getInstance().GetPlaysort();
        for (int i = 0; i < ConstValue.Playsortitems.length; i++) {
            // The sort is stored as its index in text: "2" gives 2; null or any other value gives
            // 1.
            if (String.valueOf(i).equals(sort)) {
                return i;
            }
        }
        return 1;
    }

    /** The default anchor is stored as the voice's short description. */
    private static int getAnchorIndex() {
        String anchor = PrefsHelper.getInstance().GetDefaultAnchor();
        VoiceType[] voices = VoiceType.values();
        for (int i = 0; i < voices.length; i++) {
            if (voices[i].getDesc().equals(anchor)) {
                return i;
            }
        }
        return 0;
    }

    private CommonAlert newAlert(int title) {
        CommonAlert alert = new CommonAlert(getActivity(), getString(title), null,
                getString(R.string.settings_confirm), false);
        // Every chooser gets a confirm and a cancel button from this one helper.
        alert.SetCancelText(getString(R.string.settings_cancel));
        return alert;
    }

    /** The tabs are built once when WechatActivity starts, so a change shows at the next start. */
    private void chooseTabs() {
        String old = PrefsHelper.getInstance().GetListSettings();
        CommonAlert alert = newAlert(R.string.settings_tabs);
        alert.SetItems(getTabNames());
        alert.SetCheckboxMode(true);
        // The dialog sees only the seven tab flags; old's characters from 7 on belong to other
        // settings and are appended back untouched on save.
        alert.SetCheckedItem(old.substring(0, 7));
        alert.SetConfirmListener((items, which, bUser, checkBox) -> {
            int count = 0;
            // which holds one '0' or '1' per tab; "1111100" counts 5, over the four free slots, so
            // it is refused and nothing is stored.
            for (int i = 0; i < which.length(); i++) {
                if (which.charAt(i) == '1') {
                    count++;
                }
            }
            if (count > MAX_LIST_TABS) {
                CommonTools.showToast(getString(R.string.settings_tabs_max));
                return;
            }
            // Storing and the restart notice happen only when the flags really changed.
            if (!which.equals(old.substring(0, 7))) {
                PrefsHelper.getInstance().SetListSettings(which + old.substring(7));
                CommonTools.showToast(getString(R.string.settings_tabs_restart));
            }
            updateValues();
        });
        alert.Show();
    }

    private void choosePlaysort() {
        CommonAlert alert = newAlert(R.string.settings_playsort);
        alert.SetItems(ConstValue.Playsortitems);
        alert.SetCheckedItem(String.valueOf(getPlaysortIndex()));
        alert.SetConfirmListener((items, which, bUser, checkBox) -> {
            // which is the picked index as text, the same form getPlaysortIndex looks up.
            PrefsHelper.getInstance().SetPlaysort(which);
            updateValues();
        });
        alert.Show();
    }

    private void chooseInterval() {
        String[] items = new String[INTERVALS.length];
        // Stays 0, the no-pause item, when the stored interval is not one of INTERVALS.
        int checked = 0;
        int current = PrefsHelper.getInstance().GetInterval();
        for (int i = 0; i < INTERVALS.length; i++) {
            items[i] = getString(R.string.settings_interval_value, INTERVALS[i]);
            if (INTERVALS[i] == current) {
                checked = i;
            }
        }
        CommonAlert alert = newAlert(R.string.settings_interval);
        alert.SetItems(items);
        alert.SetCheckedItem(String.valueOf(checked));
        alert.SetConfirmListener((all, which, bUser, checkBox) -> {
            // The row index maps to seconds: row 4 stores "5".
            PrefsHelper.getInstance().SetInterval(String.valueOf(INTERVALS[Integer.parseInt(which)]));
            updateValues();
        });
        alert.Show();
    }

    private void chooseAnchor() {
        VoiceType[] voices = VoiceType.values();
        String[] items = new String[voices.length];
        for (int i = 0; i < voices.length; i++) {
            // Rows show the long description, while the stored value is the short one
            // VoiceType.getDesc gives for it.
            items[i] = voices[i].getLongDesc();
        }
        CommonAlert alert = newAlert(R.string.settings_anchor);
        alert.SetItems(items);
        alert.SetCheckedItem(String.valueOf(getAnchorIndex()));
        alert.SetConfirmListener((all, which, bUser, checkBox) -> {
            // Every reader of the default anchor matches it against the short description.
            PrefsHelper.getInstance().SetDefaultAnchor(VoiceType.getDesc(items[Integer.parseInt(which)]));
            updateValues();
        });
        alert.Show();
    }

    private void chooseFloatSettings() {
        StringBuilder mask = new StringBuilder();
        for (int bit : FLOAT_BITS) {
            // One character per FLOAT_BITS entry, in order: "101" when RESIZE and TRANS are set.
            mask.append(PrefsHelper.GetBoolSetting(bit) ? '1' : '0');
        }
        CommonAlert alert = newAlert(R.string.settings_float);
        alert.SetItems(getResources().getStringArray(R.array.settings_float_items));
        alert.SetCheckboxMode(true);
        alert.SetCheckedItem(mask.toString());
        alert.SetConfirmListener((items, which, bUser, checkBox) -> {
            for (int i = 0; i < FLOAT_BITS.length; i++) {
                // Each bit is written, so unchecked items are turned off: "010" leaves only
                // PLAYAUDIO set.
                PrefsHelper.SetBoolSetting(FLOAT_BITS[i], which.charAt(i) == '1');
            }
            updateValues();
        });
        alert.Show();
    }

    /** The folder the picture list scans; changing it restarts the scan from its first picture. */
    private void editRecognizeFolder() {
        CommonAlert alert = newAlert(R.string.settings_recognize_folder);
        alert.SetEditor(PrefsHelper.getInstance().GetRecognizeFolders(), 0, (pos, content) -> {
            String path = content.trim();
            // Input is trimmed first; a path that is not an existing directory stores nothing and
            // returns false to the editor.
            if (!new File(path).isDirectory()) {
                CommonTools.showToast(getString(R.string.settings_recognize_missing));
                return false;
            }
            // The trimmed path is what gets stored and shown.
            PrefsHelper.getInstance().SetRecognizeFolders(path);
            updateValues();
            return true;
        });
        alert.Show();
    }
}
