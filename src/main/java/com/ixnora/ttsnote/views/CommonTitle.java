package com.ixnora.ttsnote.views;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.engine.PrefsHelper;
import com.ixnora.xpopup.interfaces.OnSelectListener;

import java.util.ArrayList;
import java.util.Arrays;

import skin.support.content.res.SkinCompatResources;

/**
 * Drives the title bar that a screen's layout holds (layout common_title): the back button, the
 * title, the search field, up to four function buttons and the overflow menu. Each button stands
 * for a function code (0 play, 1 new, 2 import, ... 2150 more) and shows that function's word; a
 * click reaches the screen through its click listener, or as a message (arg1 25, arg2 the code)
 * when a callback is set.
 */
public class CommonTitle {

    public static final int MSG_TITLE_CLICK = 25;
    /** The code the back button sends to a callback. */
    public static final int FUNCTION_CLOSE = 228;

    private static final int[] SLOT_IDS = {
            R.id.title_button_0, R.id.title_button_1, R.id.title_button_2, R.id.title_button_3
    };
    /** Back buttons are looked up under each id that the screens compare with. */
    private static final int[] BACK_IDS = {R.id.title_arrow_back, R.id.common_back, R.id.btn_back};
    private static final String PREF_SEARCH_HISTORY = "pref_search_history";
    private static final int HISTORY_SIZE = 10;

    private final Activity mActivity;
    private View mRoot;
    private View mBack;
    private View mLeftMenu;
    private TextView mTitle;
    private EditText mSearch;
    private View mMenuButton;
    private final TextView[] mSlots = new TextView[SLOT_IDS.length];
    private int[] mFunctions = new int[0];
    private int[] mMenuFunctions = new int[0];
    private boolean mMenuVisible;
    private View.OnClickListener mClickListener;
    private OnSelectListener mSelectListener;
    private Handler.Callback mCallback;
    private boolean mAnimate;
    private PopupMenu mHistory;

    public CommonTitle(Activity activity) {
        mActivity = activity;
    }

    public void SetOnClickListener(View.OnClickListener listener) {
        mClickListener = listener;
    }

    public void SetOnSelectListener(OnSelectListener listener) {
        mSelectListener = listener;
    }

    public void setCallback(Handler.Callback callback) {
        mCallback = callback;
    }

    /** Binds to the title bar views inside root. */
    public void InitViews(View root) {
        mRoot = root;
        for (int id : BACK_IDS) {
            if (mBack == null) {
                mBack = root.findViewById(id);
            }
        }
        mLeftMenu = root.findViewById(R.id.title_left_menu);
        mTitle = root.findViewById(R.id.title_text);
        mSearch = root.findViewById(R.id.title_search);
        mMenuButton = root.findViewById(R.id.btn_extend);
        View.OnClickListener click = this::onClick;
        if (mBack != null) {
            mBack.setOnClickListener(click);
        }
        if (mLeftMenu != null) {
            mLeftMenu.setOnClickListener(click);
        }
        if (mMenuButton != null) {
            mMenuButton.setOnClickListener(click);
        }
        for (int i = 0; i < SLOT_IDS.length; i++) {
            mSlots[i] = root.findViewById(SLOT_IDS[i]);
            if (mSlots[i] != null) {
                mSlots[i].setOnClickListener(click);
            }
        }
        if (mSearch != null) {
            // Until search is enabled the field is a button that opens the search screen.
            mSearch.setOnClickListener(click);
            SetSearchEnable(false);
            mSearch.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    addHistory(v.getText().toString());
                }
                return false;
            });
        }
        applyButtons();
        refreshUI();
    }

    private void onClick(View v) {
        if (mCallback != null) {
            int function = v == mBack ? FUNCTION_CLOSE : v == mMenuButton ? 2150 : getFunction(v);
            Message msg = Message.obtain();
            msg.arg1 = MSG_TITLE_CLICK;
            msg.arg2 = function;
            boolean handled = mCallback.handleMessage(msg);
            msg.recycle();
            if (handled) {
                return;
            }
        }
        if (mClickListener != null) {
            mClickListener.onClick(v);
        }
    }

    public void SetTitle(String title) {
        if (mTitle == null) {
            return;
        }
        mTitle.setText(title);
        mTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        if (mAnimate) {
            mTitle.setAlpha(0f);
            mTitle.animate().alpha(1f).setDuration(300).start();
        }
    }

    public String GetTitle() {
        return mTitle == null ? "" : mTitle.getText().toString();
    }

    /** Fades the title in whenever it changes. */
    public void setAnimate(boolean animate) {
        mAnimate = animate;
    }

    public void SetTitleVisible(int visibility) {
        if (mRoot != null) {
            mRoot.setVisibility(visibility);
        }
    }

    public void SetBackVisible(boolean visible) {
        if (mBack != null) {
            mBack.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setLeftMenu(boolean visible) {
        if (mLeftMenu != null) {
            mLeftMenu.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** The search field's hint; a hint also shows the field. */
    public void SetHint(String hint) {
        if (mSearch != null) {
            mSearch.setHint(hint);
            mSearch.setVisibility(View.VISIBLE);
        }
    }

    /** Makes the search field take typing, or turns it back into a button. */
    public void SetSearchEnable(boolean enable) {
        if (mSearch == null) {
            return;
        }
        mSearch.setFocusable(enable);
        mSearch.setFocusableInTouchMode(enable);
        mSearch.setCursorVisible(enable);
        if (enable) {
            mSearch.setVisibility(View.VISIBLE);
            mSearch.requestFocus();
        }
    }

    public void setFocusChangeListener(View.OnFocusChangeListener listener) {
        if (mSearch != null) {
            mSearch.setOnFocusChangeListener(listener);
        }
    }

    public void addTextChangedListener(TextWatcher watcher) {
        if (mSearch != null) {
            mSearch.addTextChangedListener(watcher);
        }
    }

    /** Drops down the earlier searches that start with prefix; picking one fills the field. */
    public void showHistory(String prefix) {
        if (mSearch == null) {
            return;
        }
        dismissHistory();
        ArrayList<String> matches = new ArrayList<>();
        for (String item : readHistory()) {
            if (item.startsWith(prefix == null ? "" : prefix)) {
                matches.add(item);
            }
        }
        if (matches.isEmpty()) {
            return;
        }
        mHistory = new PopupMenu(mActivity, mSearch);
        for (int i = 0; i < matches.size(); i++) {
            mHistory.getMenu().add(0, i, i, matches.get(i));
        }
        mHistory.setOnMenuItemClickListener(item -> {
            mSearch.setText(item.getTitle());
            mSearch.setSelection(mSearch.length());
            return true;
        });
        mHistory.show();
    }

    public void dismissHistory() {
        if (mHistory != null) {
            mHistory.dismiss();
            mHistory = null;
        }
    }

    private ArrayList<String> readHistory() {
        String stored = PrefsHelper.getStringSettings(PREF_SEARCH_HISTORY, "");
        ArrayList<String> items = new ArrayList<>();
        for (String item : stored.split("\n")) {
            if (!item.isEmpty()) {
                items.add(item);
            }
        }
        return items;
    }

    private void addHistory(String text) {
        String item = text.trim().replace('\n', ' ');
        if (item.isEmpty()) {
            return;
        }
        ArrayList<String> items = readHistory();
        items.remove(item);
        items.add(0, item);
        while (items.size() > HISTORY_SIZE) {
            items.remove(items.size() - 1);
        }
        PrefsHelper.setStringSettings(PREF_SEARCH_HISTORY, TextUtils.join("\n", items));
    }

    /** Shows one button per function code, in order. */
    public void SetButtonsVisible(int[] functions) {
        mFunctions = functions == null ? new int[0]
                : Arrays.copyOf(functions, Math.min(functions.length, SLOT_IDS.length));
        applyButtons();
    }

    public void SetButtonsArray(int[] functions) {
        SetButtonsVisible(functions);
    }

    public void setButtonsID(int first, int second, int third, int fourth) {
        SetButtonsVisible(new int[] {first, second, third, fourth});
    }

    public void SetButtonMenu(boolean visible) {
        mMenuVisible = visible;
        if (mMenuButton != null) {
            mMenuButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void SetMenuVisible(int[] functions) {
        mMenuFunctions = functions == null ? new int[0] : functions.clone();
    }

    /** Opens the overflow menu; the item picked goes to the select listener with its word. */
    public void PopupMenu() {
        View anchor = mMenuButton != null ? mMenuButton : mRoot;
        if (anchor == null || mMenuFunctions.length == 0) {
            return;
        }
        PopupMenu menu = new PopupMenu(mActivity, anchor);
        for (int i = 0; i < mMenuFunctions.length; i++) {
            menu.getMenu().add(0, i, i, functionLabel(mMenuFunctions[i]));
        }
        menu.setOnMenuItemClickListener(item -> {
            if (mSelectListener != null) {
                mSelectListener.onSelect(item.getItemId(), item.getTitle().toString());
            }
            return true;
        });
        menu.show();
    }

    /** The ids of the visible buttons in order, then the menu button's id. */
    public int[] GetLayouID() {
        int[] ids = new int[mFunctions.length + 1];
        for (int i = 0; i < mFunctions.length; i++) {
            ids[i] = SLOT_IDS[i];
        }
        ids[mFunctions.length] = R.id.btn_extend;
        return ids;
    }

    public int GetButtonNum() {
        return mFunctions.length;
    }

    public int GetFunction(int slot) {
        return slot >= 0 && slot < mFunctions.length ? mFunctions[slot] : -1;
    }

    /** The function code of a title button, or -1 for any other view. */
    public int getFunction(View v) {
        for (int i = 0; i < mFunctions.length; i++) {
            if (mSlots[i] == v) {
                return mFunctions[i];
            }
        }
        return -1;
    }

    public View getButtonView(int slot) {
        return slot >= 0 && slot < mFunctions.length ? mSlots[slot] : null;
    }

    /** Shows play or its opposite on the play button, with the given word. */
    public void SetPlayIcon(boolean playing, int stringRes) {
        for (int i = 0; i < mFunctions.length; i++) {
            if (mFunctions[i] == 0 && mSlots[i] != null) {
                mSlots[i].setText(stringRes);
                mSlots[i].setSelected(!playing);
            }
        }
    }

    /** Applies the current skin's colours again. */
    public void refreshUI() {
        if (mRoot == null) {
            return;
        }
        mRoot.setBackgroundColor(SkinCompatResources.getColor(mActivity, R.color.colorPrimary));
        int text = SkinCompatResources.getColor(mActivity, R.color.text_on_primary);
        if (mTitle != null) {
            mTitle.setTextColor(text);
        }
        for (TextView slot : mSlots) {
            if (slot != null) {
                slot.setTextColor(text);
            }
        }
    }

    private void applyButtons() {
        for (int i = 0; i < SLOT_IDS.length; i++) {
            if (mSlots[i] == null) {
                continue;
            }
            if (i < mFunctions.length) {
                mSlots[i].setText(functionLabel(mFunctions[i]));
                mSlots[i].setVisibility(View.VISIBLE);
            } else {
                mSlots[i].setVisibility(View.GONE);
            }
        }
        SetButtonMenu(mMenuVisible);
    }

    /** The word shown for a function code, on a button or in the menu. */
    private String functionLabel(int function) {
        int res;
        switch (function) {
            case 0: res = R.string.play; break;
            case 1: res = R.string.title_new; break;
            case 2: res = R.string.importnote; break;
            case 3: res = R.string.title_photo; break;
            case 4: res = R.string.title_folder; break;
            case 5: res = R.string.export_audio_long; break;
            case 6: res = R.string.export_note; break;
            case 9: res = R.string.title_record; break;
            case 10: res = R.string.title_delete_record; break;
            case 53: res = R.string.title_save; break;
            case 100: res = R.string.play_some; break;
            case 101: res = R.string.title_select_all; break;
            case 103: res = R.string.title_delete; break;
            case 104: res = R.string.title_add; break;
            case 105: res = R.string.title_select; break;
            case 210: res = R.string.clear_cache; break;
            case 211: res = R.string.help; break;
            case 212: res = R.string.search_text; break;
            case 213: res = R.string.title_previous; break;
            case 214: res = R.string.title_next; break;
            case 216: res = R.string.share_qq; break;
            case 228: res = R.string.title_close; break;
            default: res = R.string.title_more; break;
        }
        return mActivity.getString(res);
    }
}
