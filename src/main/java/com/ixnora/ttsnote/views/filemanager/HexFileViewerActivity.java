/*
 * Shows a file's bytes as a scrolling hex dump. Each row has an 8-digit hex offset, 16 bytes in
 * hex and their printable-ASCII form. onCreate takes the path from the intent, a single background
 * thread reads at most 64 MiB into memory, and the result is posted back to the main thread. There
 * showLoaded hands the bytes to the inner adapter, or a message row when the file could not be
 * read or is empty. Search, jump and column settings are reached from title buttons and a tools
 * menu; a search turns the query into byte patterns, scans the loaded bytes, then highlights and
 * scrolls to the matching row. All visible rows share one horizontal scroll position,
 * horizontalOffset, which the adapter restores on bind and spreads to the other rows whenever one
 * row's hex column is scrolled.
 */
package com.ixnora.ttsnote.views.filemanager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import common.ToastUtil;
import dialog.ListDialog;
import prefs.PreferenceStore;
import util.Logger;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.views.BaseActivity;
import com.ixnora.ttsnote.views.CommonTitle;
import com.ixnora.ttsnote.views.popup.HexJumpPopupView;
import com.ixnora.ttsnote.views.popup.HexSearchPopupView;
import com.ixnora.ttsnote.views.popup.HexSettingsPopupView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HexFileViewerActivity extends BaseActivity {

    /**
     * Intent extra key read in onCreate for the path of the file to show; a missing or empty value
     * leaves only the open-failed status and nothing is loaded.
     */
    public static final String EXTRA_FILE_PATH = "hex_file_path";
    /**
     * Preference keys for the two column switches, read in onCreate with a default of true and
     * written back by onSettingsChanged.
     */
    public static final String PREF_HEX_VIEW_SHOW_HEX = "hex_view_show_hex";
    public static final String PREF_HEX_VIEW_SHOW_ASCII = "hex_view_show_ascii";

    /**
     * Row width used by every offset and line calculation, so line n covers bytes n*16 through
     * n*16+15.
     */
    private static final int BYTES_PER_LINE = 16;
    /**
     * Cap on bytes read into memory (64 MiB, 67108864 bytes); larger files load only this prefix
     * and show the truncated notice, and the cap keeps the size within int range for the cast in
     * loadFile.
     */
    private static final int MAX_VIEW_BYTES = 64 * 1024 * 1024;
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Load results are posted through this handler because showLoaded touches views, which must
     * happen on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so loads run one at a time in submission order; onDestroy shuts it down.
     */
    private final ExecutorService loaderExecutor = Executors.newSingleThreadExecutor();
    private final HexLineAdapter lineAdapter = new HexLineAdapter();

    private TextView statusView;
    private TextView infoView;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    /**
     * Loaded bytes; only the first loadedSize entries are valid, since a short read can leave the
     * tail of the buffer unfilled.
     */
    private byte[] fileBytes = new byte[0];
    private int loadedSize;
    /**
     * Horizontal scroll in pixels shared by every row's hex column; startLoad resets it to 0 and
     * alignHorizontal or a user drag changes it.
     */
    private int horizontalOffset;
    /**
     * Last searched query, stored even when nothing was found so the search dialog can prefill it.
     */
    private String searchQuery = "";
    /**
     * Byte offset of the current match, or -1; repeatSearch continues from it and
     * exitSearchIfActive treats any value of 0 or more as search mode.
     */
    private int matchOffset = -1;
    /**
     * Adapter position drawn highlighted, or -1 for none; only setSelectedLine changes it so the
     * affected rows are rebound.
     */
    private int selectedLine = -1;
    /**
     * Set in onDestroy; showLoaded and alignHorizontal check it so callbacks still queued after
     * destruction do nothing.
     */
    private volatile boolean destroyed;

    /**
     * Column switches mirrored into the adapter; both start true until the stored preferences are
     * read.
     */
    private boolean showHex = true;
    private boolean showAscii = true;
    /**
     * Options of the last search; the default searches text only.
     */
    private boolean hexMode = false;
    private boolean textMode = true;
    /**
     * True while a match is shown, which switches the title to the previous/next/tools buttons.
     */
    private boolean searchActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hex_file_viewer);

        infoView = findViewById(R.id.txt_hex_file_info);
        statusView = findViewById(R.id.txt_hex_file_status);
        recyclerView = findViewById(R.id.list_hex_file_lines);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Row height does not depend on content, so RecyclerView can skip remeasuring itself on
        // item changes.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(24);
        // Preferences are applied before setAdapter so the first bind already uses the stored
        // column layout.
        showHex = PreferenceStore.getBoolean(PREF_HEX_VIEW_SHOW_HEX, true);
        showAscii = PreferenceStore.getBoolean(PREF_HEX_VIEW_SHOW_ASCII, true);
        lineAdapter.setColumnVisibility(showHex, showAscii);
        recyclerView.setAdapter(lineAdapter);

        setupTitle();

        // A null intent is treated the same as a missing extra.
        String path = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_FILE_PATH);
        if (TextUtils.isEmpty(path)) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(R.string.msg_hex_file_open_failed);
            return;
        }

        String name = new File(path).getName();
        // File.getName returns an empty string for a path such as "/", so the full path is used as
        // the title instead.
        mCommonTitle.SetTitle(TextUtils.isEmpty(name) ? path : name);
        startLoad(path);
    }

    @Override
    protected void onDestroy() {
        // The flag is raised before shutdownNow interrupts the loader; a read that still completes
        // posts a result that showLoaded then drops.
        destroyed = true;
        loaderExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // With a match shown, the first back press only leaves search mode and a second one closes
        // the screen.
        if (exitSearchIfActive()) {
            return;
        }
        super.onBackPressed();
    }

    private void setupTitle() {
        mCommonTitle = new CommonTitle(this);
        ConstraintLayout layout = (ConstraintLayout) findViewById(R.id.header_title);
        mCommonTitle.InitViews(layout);
        mCommonTitle.SetBackVisible(true);
        mCommonTitle.setLeftMenu(false);
        // The title starts with just the tools button; search mode adds the navigation buttons
        // later.
        updateTitleButtons(false);
        // arg1 MSG_TITLE_CLICK marks a title button click, arg2 identifies the button
        mCommonTitle.setCallback(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.arg1 != CommonTitle.MSG_TITLE_CLICK) {
                    return false;
                }
                // Button ids come from updateTitleButtons: 212 opens the search dialog, 213 steps
                // backward, 214 steps forward, 2150 opens the tools menu.
                if (msg.arg2 == 212) {
                    showSearchDialog();
                    return true;
                }
                if (msg.arg2 == 213) {
                    repeatSearch(false);
                    return true;
                }
                if (msg.arg2 == 214) {
                    repeatSearch(true);
                    return true;
                }
                if (msg.arg2 == 2150) {
                    // The tools menu anchors to a different button index depending on whether the
                    // navigation buttons are shown.
                    showToolsMenu(searchActive);
                    return true;
                }
                // Close follows the same rule as back: it leaves search mode first and finishes
                // only when no search is active.
                if (msg.arg2 == CommonTitle.FUNCTION_CLOSE) {
                    if (!exitSearchIfActive()) {
                        finish();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    private void startLoad(String path) {
        statusView.setVisibility(View.VISIBLE);
        statusView.setText(R.string.msg_hex_loading);
        recyclerView.setVisibility(View.INVISIBLE);
        // Per-file view and search state is cleared so nothing from a previous load carries into
        // the new file.
        horizontalOffset = 0;
        searchQuery = "";
        matchOffset = -1;
        selectedLine = -1;
        updateTitleButtons(false);

        // File reading happens off the main thread; the UI shows the loading status until
        // showLoaded runs.
        loaderExecutor.execute(() -> loadInBackground(path));
    }

    private void loadInBackground(String path) {
        HexLoadResult result = loadFile(path);
        // Runs on the loader thread and hands the finished result to the main thread.
        mainHandler.post(() -> showLoaded(result));
    }

    private static HexLoadResult loadFile(String path) {
        HexLoadResult result = new HexLoadResult();
        File file = new File(path);
        // Missing paths, directories and unreadable files return a result with ok false, which
        // shows the open-failed message.
        if (!file.isFile() || !file.canRead()) {
            return result;
        }

        result.fileSize = file.length();
        // The long length is capped before the int cast; a 100 MiB file gives size 67108864 and
        // truncated true.
        int size = (int) Math.min(result.fileSize, MAX_VIEW_BYTES);
        result.loadedSize = size;
        result.truncated = result.fileSize > MAX_VIEW_BYTES;
        // An empty file counts as a successful load with no data; showLoaded then shows the
        // empty-file message.
        if (size == 0) {
            result.ok = true;
            result.data = new byte[0];
            return result;
        }

        try (FileInputStream input = new FileInputStream(file)) {
            byte[] data = new byte[size];
            int offset = 0;
            // read may return fewer bytes than requested, so it is called until the buffer is full
            // or the stream reports end of file (-1).
            while (offset < data.length) {
                int read = input.read(data, offset, data.length - offset);
                if (read < 0) {
                    break;
                }
                offset += read;
            }
            // Records the bytes actually read, which is smaller than the buffer if the file shrank
            // after its length was taken.
            result.loadedSize = offset;
            result.data = data;
            result.ok = true;
        } catch (IOException e) {
            Logger.logException(e);
        } catch (OutOfMemoryError e) {
            Logger.logException(new IOException("hex file too large to load", e));
        }
        return result;
    }

    private void showLoaded(HexLoadResult result) {
        // The activity may have been destroyed while the loader was still reading.
        if (destroyed) {
            return;
        }
        statusView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        // On failure the list shows one message row, and the buffer is emptied so search and jump
        // find nothing to act on.
        if (!result.ok) {
            fileBytes = new byte[0];
            loadedSize = 0;
            infoView.setVisibility(View.GONE);
            lineAdapter.setMessage(getString(R.string.msg_hex_file_open_failed));
            return;
        }

        fileBytes = result.data == null ? new byte[0] : result.data;
        loadedSize = result.loadedSize;
        // The empty check uses the real file size, so a truncated or short read does not reach
        // this branch.
        if (result.fileSize == 0) {
            infoView.setVisibility(View.GONE);
            lineAdapter.setMessage(getString(R.string.msg_hex_file_empty));
            return;
        }

        if (result.truncated) {
            infoView.setVisibility(View.VISIBLE);
            // The notice is filled with the loaded byte count and the full file size.
            infoView.setText(getString(R.string.msg_hex_file_truncated,
                    result.loadedSize, result.fileSize));
        } else {
            infoView.setVisibility(View.GONE);
        }
        lineAdapter.setData(fileBytes, loadedSize);
    }

    private void showToolsMenu(boolean searchMode) {
        // In search mode the title shows previous, next and tools, so the tools button is index 2;
        // otherwise it is the only button, index 0.
        int anchorButtonIndex = 0;
        if (searchMode) {
            anchorButtonIndex = 2;
        }
        View anchor = mCommonTitle == null ? null : mCommonTitle.getButtonView(anchorButtonIndex);
        // Falls back to the title image and then to the window's decor view so the menu always has
        // an anchor.
        if (anchor == null) {
            anchor = findViewById(R.id.img_title_view);
        }
        if (anchor == null) {
            anchor = getWindow().getDecorView();
        }
        new ListDialog.DialogBuilder(this)
                .anchorView(anchor)
                .asItemList(new String[]{"\u641c\u7d22", "\u8bbe\u7f6e", "\u8df3\u8f6c"}, null, (position, value) -> onToolsItem(position, value))
                .show();
    }

    private void onToolsItem(int position, String name) {
        // Positions follow the order of the three labels in showToolsMenu: 0 search, 1 settings, 2
        // jump.
        if (position == 0) {
            showSearchDialog();
            return;
        }
        if (position == 1) {
            showSettingsDialog();
            return;
        }
        if (position == 2) {
            showJumpDialog();
        }
    }

    /**
     * The dialog is prefilled with the last query and search options, and its result goes to
     * startSearch.
     */
    private void showSearchDialog() {
        new ListDialog.DialogBuilder(this)
                .setAutoShowKeyboard(true)
                .asCustomView(new HexSearchPopupView(this)
                        .setInitialQuery(searchQuery)
                        .setInitialOptions(hexMode, textMode)
                        .setOnSearchListener((query, hex, text) -> startSearch(query, hex, text)))
                .show();
    }

    /**
     * Changes from the dialog go straight to onSettingsChanged, which stores them and redraws the
     * rows.
     */
    private void showSettingsDialog() {
        new ListDialog.DialogBuilder(this)
                .asCustomView(new HexSettingsPopupView(this)
                        .setInitialValues(showHex, showAscii)
                        .setOnSettingsChangeListener((hex, ascii) -> onSettingsChanged(hex, ascii)))
                .show();
    }

    private void showJumpDialog() {
        // With nothing loaded there is no offset to jump to.
        if (loadedSize <= 0) {
            ToastUtil.showToast(getString(R.string.msg_hex_file_empty));
            return;
        }
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        // The suggested offset is the start of the first visible row; row 10 gives 160 (0xA0).
        long currentOffset = firstVisible >= 0 ? (long) firstVisible * BYTES_PER_LINE : 0;
        long maxOffset = Math.max(0, loadedSize - 1);
        new ListDialog.DialogBuilder(this)
                .asCustomView(new HexJumpPopupView(this)
                        .setMaxOffset(maxOffset)
                        .setCurrentOffset(currentOffset)
                        .setOnJumpListener(offset -> jumpTo(offset)))
                .show();
    }

    /**
     * Persists both switches and rebinds every row so the column layout changes at once.
     */
    private void onSettingsChanged(boolean hex, boolean ascii) {
        showHex = hex;
        showAscii = ascii;
        PreferenceStore.putBoolean(PREF_HEX_VIEW_SHOW_HEX, showHex);
        PreferenceStore.putBoolean(PREF_HEX_VIEW_SHOW_ASCII, showAscii);
        lineAdapter.setColumnVisibility(showHex, showAscii);
    }

    private void jumpTo(long requestedOffset) {
        if (loadedSize <= 0) {
            return;
        }
        long offset = Math.max(0L, Math.min(loadedSize - 1, requestedOffset));
        int line = (int) (offset / BYTES_PER_LINE);
        setSelectedLine(line);
        layoutManager.scrollToPositionWithOffset(line, 0);
        // Posted so the hex column is aligned only after the scroll has laid out the target rows;
        // the alignment uses the byte's position in its row, 99 % 16 = 3.
        recyclerView.post(() -> alignOffsetColumn(offset));
        // The toast shows the final clamped offset in hex.
        ToastUtil.showToast(String.format(Locale.US, "\u5df2\u8df3\u8f6c\u81f3 0x%X", offset));
    }

    /**
     * A new search always runs forward from the start of the file, and the chosen options are kept
     * for later repeats.
     */
    private void startSearch(String query, boolean searchHex, boolean searchText) {
        hexMode = searchHex;
        textMode = searchText;
        runSearch(query, true, false);
    }

    /**
     * Stepping needs a previous match; otherwise it only shows the not-found message.
     */
    private void repeatSearch(boolean forward) {
        if (TextUtils.isEmpty(searchQuery) || matchOffset < 0) {
            ToastUtil.showToast(getString(R.string.msg_hex_search_not_found));
            return;
        }
        runSearch(searchQuery, forward, true);
    }

    private void runSearch(String query, boolean forward, boolean continueFromMatch) {
        if (TextUtils.isEmpty(query) || loadedSize <= 0) {
            searchActive = false;
            matchOffset = -1;
            setSelectedLine(-1);
            updateTitleButtons(false);
            ToastUtil.showToast(getString(R.string.msg_hex_search_not_found));
            return;
        }

        // Each pattern is one byte form of the query; a match of any of them counts.
        List<byte[]> patterns = buildSearchPatterns(query.trim(), hexMode, textMode);
        // Hex-only search with no valid hex input shows an input hint and leaves the current match
        // state as it was.
        if (hexMode && !textMode && patterns.isEmpty()) {
            ToastUtil.showToast("\u8bf7\u8f93\u5165\u6709\u6548\u7684\u5341\u516d\u8fdb\u5236\u5185\u5bb9\uff08\u5982 DC 01 81\uff09");
            return;
        }
        if (patterns.isEmpty()) {
            searchActive = false;
            matchOffset = -1;
            setSelectedLine(-1);
            updateTitleButtons(false);
            ToastUtil.showToast(getString(R.string.msg_hex_search_not_found));
            return;
        }

        int found;
        if (forward) {
            // Forward search starts one byte past the current match and wraps to the start once;
            // with the only match at 40 it scans from 41, finds nothing and wraps to find 40
            // again.
            int start = continueFromMatch ? matchOffset + 1 : 0;
            found = findNextMatch(fileBytes, loadedSize, patterns, start);
            if (found < 0 && continueFromMatch && matchOffset >= 0) {
                found = findNextMatch(fileBytes, loadedSize, patterns, 0);
            }
        } else {
            // indexOfBackward only returns starts before its bound, so passing matchOffset finds
            // matches strictly before the current one, wrapping once to the end.
            int start = continueFromMatch ? matchOffset : loadedSize;
            found = findPreviousMatch(fileBytes, loadedSize, patterns, start);
            if (found < 0 && continueFromMatch && matchOffset >= 0) {
                found = findPreviousMatch(fileBytes, loadedSize, patterns, loadedSize);
            }
        }

        // The query is stored even when the search fails, so the dialog offers it again.
        searchQuery = query;
        if (found < 0) {
            searchActive = false;
            matchOffset = -1;
            setSelectedLine(-1);
            updateTitleButtons(false);
            ToastUtil.showToast(getString(R.string.msg_hex_search_not_found));
            return;
        }

        searchActive = true;
        matchOffset = found;
        int line = found / BYTES_PER_LINE;
        setSelectedLine(line);
        updateTitleButtons(true);
        // Smooth scrolling is requested only for text-only searches.
        scrollToLine(line, found, textMode && !hexMode);
        // The located message receives the match offset as a decimal number.
        ToastUtil.showToast(getString(R.string.msg_hex_search_located, found));
    }

    /**
     * Returns true when it left search mode, which lets back and close skip finishing the
     * activity.
     */
    private boolean exitSearchIfActive() {
        if (!searchActive && matchOffset < 0) {
            return false;
        }
        exitSearch();
        return true;
    }

    private void exitSearch() {
        searchActive = false;
        matchOffset = -1;
        setSelectedLine(-1);
        updateTitleButtons(false);
        ToastUtil.showToast("\u5df2\u9000\u51fa\u641c\u7d22\u6a21\u5f0f");
    }

    private void updateTitleButtons(boolean searchMode) {
        if (mCommonTitle == null) {
            return;
        }
        if (searchMode) {
            // Button order sets the indices showToolsMenu relies on: previous, next and tools in
            // search mode, otherwise only tools.
            mCommonTitle.SetButtonsArray(new int[]{213, 214, 2150});
        } else {
            mCommonTitle.SetButtonsArray(new int[]{2150});
        }
        mCommonTitle.SetButtonMenu(false);
        // extra title button that this screen keeps hidden
        ImageButton settingsButton = (ImageButton) findViewById(2131299587);
        if (settingsButton != null) {
            settingsButton.setVisibility(View.GONE);
            settingsButton.setOnClickListener(null);
        }
    }

    private void scrollToLine(int line, int match, boolean smooth) {
        // Brings the row to the top first, then aligns horizontally once the scroll has created
        // the row views.
        layoutManager.scrollToPositionWithOffset(line, 0);
        recyclerView.post(() -> alignColumn(match, smooth));
    }

    private void alignColumn(int offset, boolean smooth) {
        alignHorizontal(offset, smooth, 0);
    }

    private void alignOffsetColumn(long offset) {
        alignHorizontal((int) (offset % BYTES_PER_LINE), false, 0);
    }

    private void alignHorizontal(int offset, boolean smooth, int retry) {
        if (destroyed) {
            return;
        }
        HorizontalScrollView hexScroll = null;
        TextView hexText = null;
        // Any bound row can serve for measuring, because every hex row is padded to the same 49
        // characters.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
            if (holder instanceof HexLineAdapter.Holder) {
                HexLineAdapter.Holder lineHolder = (HexLineAdapter.Holder) holder;
                hexScroll = lineHolder.hexScroll;
                hexText = lineHolder.hexText;
                break;
            }
        }
        // Zero widths mean the rows are not measured yet; up to 8 retries are posted, so at most 9
        // attempts are made.
        if (hexScroll == null || hexText == null || hexText.getWidth() <= 0 || hexScroll.getWidth() <= 0) {
            // rows not laid out yet; try again on a later frame
            if (retry < 8) {
                recyclerView.post(() -> retryAlign(offset, smooth, retry));
            }
            return;
        }

        // The font is monospace, so the width of "0" is the width of every character in the row.
        float charWidth = hexText.getPaint().measureText("0");
        if (charWidth <= 0.0F) {
            return;
        }
        // Converts the byte to a character column; byte 10 gives column 31, and with 7 px
        // characters the target is 217 px, minus 14 px of padding gives 203 px, clamped to the
        // scrollable range.
        int column = byteColumn(offset % BYTES_PER_LINE);
        int target = Math.round(column * charWidth);
        int maxX = Math.max(0, hexText.getWidth() - hexScroll.getWidth());
        int padding = Math.round(2 * charWidth);
        // The result is kept in the shared offset so rows bound later pick it up too.
        horizontalOffset = Math.max(0, Math.min(maxX, target - padding));
        applyHorizontalOffset();
    }

    private void retryAlign(int offset, boolean smooth, int retry) {
        alignHorizontal(offset, smooth, retry + 1);
    }

    /**
     * Pushes the shared offset to every attached row; rows scrolled into view later get it in
     * onBindViewHolder.
     */
    private void applyHorizontalOffset() {
        int target = horizontalOffset;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
            if (holder instanceof HexLineAdapter.Holder) {
                HorizontalScrollView scrollView = ((HexLineAdapter.Holder) holder).hexScroll;
                if (scrollView.getScrollX() != target) {
                    scrollView.scrollTo(target, 0);
                }
            }
        }
    }

    /**
     * Copies a user's scroll of one row to the others, skipping the source row, which is already
     * at the new position.
     */
    private void syncHorizontalScroll(HorizontalScrollView source) {
        int target = horizontalOffset;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
            if (holder instanceof HexLineAdapter.Holder) {
                HorizontalScrollView scrollView = ((HexLineAdapter.Holder) holder).hexScroll;
                if (scrollView != source && scrollView.getScrollX() != target) {
                    scrollView.scrollTo(target, 0);
                }
            }
        }
    }

    // character column of a byte within a hex line, including the extra gap after byte 8
    private static int byteColumn(int byteIndex) {
        // Out-of-range indices are clamped to 0..15; byte 9 gives 9*3 + 1 = 28.
        int index = Math.max(0, Math.min(BYTES_PER_LINE - 1, byteIndex));
        return index * 3 + (index >= 8 ? 1 : 0);
    }

    /**
     * Rebinds the old row to clear its highlight and the new row to draw it; when both are the
     * same line it is rebound only once.
     */
    private void setSelectedLine(int line) {
        int oldSelectedLine = selectedLine;
        selectedLine = line;
        if (oldSelectedLine >= 0) {
            lineAdapter.notifyItemChanged(oldSelectedLine);
        }
        if (line >= 0 && line != oldSelectedLine) {
            lineAdapter.notifyItemChanged(line);
        }
    }

    static String formatOffset(int line) {
        if (line < 0) {
            return "";
        }
        char[] chars = new char[8];
        int offset = line * BYTES_PER_LINE;
        int index = 0;
        for (int shift = 28; shift >= 0; shift -= 4) {
            chars[index] = HEX_DIGITS[offset >>> shift & 0xF];
            index++;
        }
        return new String(chars);
    }

    /**
     * Each byte takes three characters and one extra space goes before byte 8, giving 16*3 + 1 =
     * 49 characters; rows past the loaded data give "".
     */
    static String formatHex(byte[] data, int size, int line) {
        if (data == null || size <= 0 || line < 0) {
            return "";
        }
        int limit = Math.min(size, data.length);
        int start = line * BYTES_PER_LINE;
        if (start >= limit) {
            return "";
        }
        // The last row may be short; a row holding bytes DC 01 81 prints "DC 01 81 " followed by
        // blanks, so every row keeps the same width for horizontal alignment.
        int count = Math.min(BYTES_PER_LINE, limit - start);
        char[] chars = new char[49];
        int pos = 0;
        for (int i = 0; i < BYTES_PER_LINE; i++) {
            if (i == 8) {
                chars[pos] = ' ';
                pos++;
            }
            if (i < count) {
                byte value = data[start + i];
                chars[pos] = HEX_DIGITS[(value & 0xFF) >>> 4];
                chars[pos + 1] = HEX_DIGITS[value & 0xF];
                chars[pos + 2] = ' ';
            } else {
                chars[pos] = ' ';
                chars[pos + 1] = ' ';
                chars[pos + 2] = ' ';
            }
            pos += 3;
        }
        return new String(chars, 0, pos);
    }

    /**
     * Builds 16 characters between two bars (18 in total); bytes 32 through 126 print as
     * themselves, so 0x41 shows "A", and all others print as ".".
     */
    static String formatAscii(byte[] data, int size, int line) {
        if (data == null || size <= 0 || line < 0) {
            return "";
        }
        int limit = Math.min(size, data.length);
        int start = line * BYTES_PER_LINE;
        if (start >= limit) {
            return "";
        }
        int count = Math.min(BYTES_PER_LINE, limit - start);
        char[] chars = new char[18];
        chars[0] = '|';
        int pos = 1;
        for (int i = 0; i < BYTES_PER_LINE; i++) {
            if (i < count) {
                int value = data[start + i] & 0xFF;
                chars[pos] = value >= 32 && value <= 126 ? (char) value : '.';
            } else {
                chars[pos] = ' ';
            }
            pos++;
        }
        chars[pos] = '|';
        return new String(chars, 0, pos + 1);
    }

    /**
     * Builds up to four byte patterns: the parsed hex bytes, then the text as UTF-8, UTF-16LE and
     * UTF-16BE without a byte order mark. For "AB" with both options this gives AB, 41 42, 41 00
     * 42 00 and 00 41 00 42.
     */
    static List<byte[]> buildSearchPatterns(String query, boolean searchHex, boolean searchText) {
        ArrayList<byte[]> results = new ArrayList<>(4);
        if (query == null) {
            return results;
        }
        String text = query.trim();
        if (text.isEmpty()) {
            return results;
        }
        if (searchHex) {
            byte[] hex = parseHex(text);
            if (hex != null && hex.length > 0) {
                results.add(hex);
            }
        }
        if (searchText) {
            results.add(text.getBytes(StandardCharsets.UTF_8));
            results.add(encodeUtf16(text, true));
            results.add(encodeUtf16(text, false));
        }
        return results;
    }

    /**
     * Returns the smallest start at or after fromOffset among all patterns, so mixed encodings are
     * visited in file order.
     */
    static int findNextMatch(byte[] data, int length, List<byte[]> patterns, int fromOffset) {
        if (patterns == null || patterns.isEmpty()) {
            return -1;
        }
        int earliest = -1;
        for (byte[] pattern : patterns) {
            int found = indexOfForward(data, length, pattern, fromOffset);
            if (found >= 0 && (earliest < 0 || found < earliest)) {
                earliest = found;
            }
        }
        return earliest;
    }

    /**
     * Plain byte-by-byte scan limited to the first length bytes; a negative fromOffset counts as
     * 0, and a start past length minus the pattern length finds nothing.
     */
    static int indexOfForward(byte[] data, int length, byte[] pattern, int fromOffset) {
        if (data == null || pattern == null || pattern.length == 0 || length < pattern.length) {
            return -1;
        }
        int lastStart = length - pattern.length;
        for (int i = Math.max(0, fromOffset); i <= lastStart; i++) {
            boolean match = true;
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the largest start before beforeOffset among all patterns, so stepping backward
     * visits matches in reverse file order.
     */
    static int findPreviousMatch(byte[] data, int length, List<byte[]> patterns, int beforeOffset) {
        if (patterns == null || patterns.isEmpty()) {
            return -1;
        }
        int latest = -1;
        for (byte[] pattern : patterns) {
            int found = indexOfBackward(data, length, pattern, beforeOffset);
            if (found >= 0 && found > latest) {
                latest = found;
            }
        }
        return latest;
    }

    /**
     * Scans downward from the last start that both ends inside length and begins before
     * beforeOffset.
     */
    static int indexOfBackward(byte[] data, int length, byte[] pattern, int beforeOffset) {
        if (data == null || pattern == null || pattern.length == 0 || length < pattern.length) {
            return -1;
        }
        int lastStart = length - pattern.length;
        for (int i = Math.min(lastStart, beforeOffset - 1); i >= 0; i--) {
            boolean match = true;
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Spaces, colons, dashes and commas separate bytes and are skipped; any other character that
     * is not a hex digit makes the query invalid, so "DC:01-81" gives DC 01 81 while "0x12"
     * returns null.
     */
    static byte[] parseHex(String query) {
        StringBuilder bytesText = new StringBuilder(query.length());
        for (int i = 0; i < query.length(); i++) {
            char c = query.charAt(i);
            if (Character.isWhitespace(c) || c == ':' || c == '-' || c == ',') {
                continue;
            }
            if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F')) {
                bytesText.append(c);
            } else {
                return null;
            }
        }
        // Fewer than two digits or an odd count cannot form whole bytes; "ABC" returns null.
        if (bytesText.length() < 2 || bytesText.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[bytesText.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int offset = i * 2;
            int value = Integer.parseInt(bytesText.substring(offset, offset + 2), 16);
            bytes[i] = (byte) value;
        }
        return bytes;
    }

    /**
     * Writes each UTF-16 code unit as two bytes in the chosen order; "A" (0x0041) gives 41 00
     * little-endian and 00 41 big-endian.
     */
    static byte[] encodeUtf16(String text, boolean littleEndian) {
        byte[] out = new byte[text.length() * 2];
        for (int i = 0; i < text.length(); i++) {
            char value = text.charAt(i);
            if (littleEndian) {
                out[i * 2] = (byte) (value & 0xFF);
                out[i * 2 + 1] = (byte) ((value >> 8) & 0xFF);
            } else {
                out[i * 2] = (byte) ((value >> 8) & 0xFF);
                out[i * 2 + 1] = (byte) (value & 0xFF);
            }
        }
        return out;
    }

    /**
     * Carries one load from the worker thread to showLoaded; ok stays false unless the read
     * completes, and truncated marks files larger than the cap.
     */
    private static final class HexLoadResult {
        byte[] data = new byte[0];
        int loadedSize;
        long fileSize;
        boolean ok;
        boolean truncated;
    }

    /**
     * Either shows a single message row or one row per 16 loaded bytes; as an inner class it reads
     * the activity's selectedLine and horizontalOffset while binding.
     */
    private final class HexLineAdapter extends RecyclerView.Adapter<HexLineAdapter.Holder> {
        private static final int MODE_MESSAGE = 0;
        private static final int MODE_LINES = 1;

        private int mode = MODE_MESSAGE;
        private String message = "";
        private byte[] data = new byte[0];
        private int dataSize;
        private boolean showHex = true;
        private boolean showAscii = true;

        /**
         * visibleSize sets the row count, so a buffer longer than the loaded size never shows its
         * unread tail.
         */
        void setData(byte[] fullData, int visibleSize) {
            mode = MODE_LINES;
            message = "";
            data = fullData == null ? new byte[0] : fullData;
            dataSize = Math.max(0, visibleSize);
            notifyDataSetChanged();
        }

        /**
         * Switches to one message row and drops the byte data.
         */
        void setMessage(String value) {
            mode = MODE_MESSAGE;
            message = value == null ? "" : value;
            data = new byte[0];
            dataSize = 0;
            notifyDataSetChanged();
        }

        void setColumnVisibility(boolean showHexColumn, boolean showAsciiColumn) {
            showHex = showHexColumn;
            showAscii = showAsciiColumn;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            if (mode == MODE_MESSAGE) {
                // An empty message gives no rows at all.
                return TextUtils.isEmpty(message) ? 0 : 1;
            }
            if (dataSize <= 0) {
                return 0;
            }
            // Rounds up so a partial last row is shown; 33 bytes give 3 rows.
            return (dataSize + BYTES_PER_LINE - 1) / BYTES_PER_LINE;
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            // Rows are built in code as offset | divider | hex column | divider | ASCII column.
            LinearLayout row = new LinearLayout(context);
            row.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBaselineAligned(false);

            int horizontal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                    context.getResources().getDisplayMetrics());
            int vertical = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                    context.getResources().getDisplayMetrics());
            int dividerWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                    context.getResources().getDisplayMetrics());
            // A 1 dp width can round down to 0 px on low-density screens, so dividers are kept at
            // least 1 px wide.
            if (dividerWidth < 1) {
                dividerWidth = 1;
            }

            TextView offsetView = new TextView(context);
            offsetView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            offsetView.setTypeface(Typeface.MONOSPACE);
            offsetView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            offsetView.setSingleLine(true);
            offsetView.setIncludeFontPadding(false);
            offsetView.setEllipsize(null);
            offsetView.setPadding(0, vertical, horizontal, vertical);
            offsetView.setTextColor(ContextCompat.getColor(context, R.color.skin_unpick_color));
            row.addView(offsetView);

            View offsetDivider = new View(context);
            offsetDivider.setLayoutParams(new LinearLayout.LayoutParams(dividerWidth,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            offsetDivider.setBackgroundColor(ContextCompat.getColor(context, R.color.smspace_divideline));
            row.addView(offsetDivider);

            HorizontalScrollView hexScroll = new HorizontalScrollView(context);
            // Weight 1 with width 0 lets the hex column take whatever width the offset and ASCII
            // columns leave.
            hexScroll.setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            hexScroll.setHorizontalScrollBarEnabled(false);
            hexScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
            hexScroll.setFillViewport(false);
            row.addView(hexScroll);

            TextView hexView = new TextView(context);
            hexView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            hexView.setTypeface(Typeface.MONOSPACE);
            hexView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            hexView.setSingleLine(true);
            hexView.setIncludeFontPadding(false);
            // The hex text is never wrapped, so it can be wider than its scroll view; that excess
            // is the range alignHorizontal and drags can scroll over.
            hexView.setHorizontallyScrolling(true);
            hexView.setEllipsize(null);
            hexView.setPadding(horizontal, vertical, horizontal, vertical);
            hexView.setTextColor(ContextCompat.getColor(context, R.color.skin_unpick_color));
            hexScroll.addView(hexView);

            View asciiDivider = new View(context);
            asciiDivider.setLayoutParams(new LinearLayout.LayoutParams(dividerWidth,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            asciiDivider.setBackgroundColor(ContextCompat.getColor(context, R.color.smspace_divideline));
            row.addView(asciiDivider);

            TextView asciiView = new TextView(context);
            asciiView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            asciiView.setTypeface(Typeface.MONOSPACE);
            asciiView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            asciiView.setSingleLine(true);
            asciiView.setIncludeFontPadding(false);
            asciiView.setEllipsize(null);
            asciiView.setPadding(horizontal, vertical, 0, vertical);
            asciiView.setTextColor(ContextCompat.getColor(context, R.color.skin_unpick_color));
            row.addView(asciiView);

            // locks a drag to one direction and scrolls the hex column on horizontal drags
            View.OnTouchListener dragListener = new View.OnTouchListener() {
                private float startX;
                private float startY;
                private float lastX;
                private boolean directionLocked;
                private boolean horizontalDrag;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            // Returning true on down keeps the following move events coming to
                            // this listener.
                            startX = event.getRawX();
                            startY = event.getRawY();
                            lastX = event.getRawX();
                            directionLocked = false;
                            horizontalDrag = false;
                            recyclerView.requestDisallowInterceptTouchEvent(false);
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            if (!directionLocked) {
                                float dx = Math.abs(event.getRawX() - startX);
                                float dy = Math.abs(event.getRawY() - startY);
                                // The first move beyond 6 px decides the direction for the rest of
                                // the gesture; a horizontal lock stops RecyclerView from taking
                                // the gesture as a vertical scroll.
                                if (dx > dy && dx > 6) {
                                    directionLocked = true;
                                    horizontalDrag = true;
                                    recyclerView.requestDisallowInterceptTouchEvent(true);
                                } else if (dy > dx && dy > 6) {
                                    directionLocked = true;
                                    horizontalDrag = false;
                                    recyclerView.requestDisallowInterceptTouchEvent(false);
                                }
                            }
                            if (horizontalDrag) {
                                recyclerView.requestDisallowInterceptTouchEvent(true);
                                float currentX = event.getRawX();
                                // Moves the hex column by the finger's movement; lastX is updated
                                // only when the whole-pixel delta is nonzero, so small movements
                                // add up instead of being lost.
                                int deltaX = (int) (lastX - currentX);
                                if (deltaX != 0) {
                                    hexScroll.scrollBy(deltaX, 0);
                                    lastX = currentX;
                                }
                                return true;
                            }
                            // Returning false for vertical drags lets RecyclerView scroll the
                            // list.
                            return false;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            directionLocked = false;
                            horizontalDrag = false;
                            recyclerView.requestDisallowInterceptTouchEvent(false);
                            return false;
                        default:
                            return false;
                    }
                }
            };
            row.setOnTouchListener(dragListener);
            offsetView.setOnTouchListener(dragListener);
            hexScroll.setOnTouchListener(dragListener);
            hexView.setOnTouchListener(dragListener);
            asciiView.setOnTouchListener(dragListener);

            Holder holder = new Holder(row, offsetView, offsetDivider, hexScroll, hexView, asciiDivider, asciiView);
            // Scroll changes of this row's hex column feed onHexScroll, which shares them with the
            // other rows.
            hexScroll.setOnScrollChangeListener((view, scrollX, scrollY, oldScrollX, oldScrollY) ->
                    onHexScroll(holder, hexScroll, view, scrollX, scrollY, oldScrollX, oldScrollY));
            return holder;
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            // In message mode the text is shown in the hex column and every other part of the row
            // is hidden.
            if (mode == MODE_MESSAGE) {
                holder.offsetView.setText("");
                holder.offsetView.setVisibility(View.GONE);
                holder.hexDivider.setVisibility(View.GONE);
                holder.hexScroll.setVisibility(View.VISIBLE);
                holder.hexText.setText(message);
                holder.asciiDivider.setVisibility(View.GONE);
                holder.asciiText.setText("");
                holder.asciiText.setVisibility(View.GONE);
                holder.itemView.setBackground(null);
            } else {
                holder.offsetView.setVisibility(View.VISIBLE);
                holder.offsetView.setText(formatOffset(position));
                if (showHex) {
                    holder.hexDivider.setVisibility(View.VISIBLE);
                    holder.hexScroll.setVisibility(View.VISIBLE);
                    holder.hexText.setText(formatHex(data, dataSize, position));
                } else {
                    holder.hexDivider.setVisibility(View.GONE);
                    holder.hexScroll.setVisibility(View.GONE);
                }
                if (showAscii) {
                    // With the hex column hidden, hexDivider separates the offset from the ASCII
                    // column; with both columns shown it keeps the state set above.
                    holder.asciiDivider.setVisibility(showHex ? View.VISIBLE : View.GONE);
                    holder.hexDivider.setVisibility(showHex ? holder.hexDivider.getVisibility() : View.VISIBLE);
                    holder.asciiText.setVisibility(View.VISIBLE);
                    holder.asciiText.setText(formatAscii(data, dataSize, position));
                } else {
                    holder.asciiDivider.setVisibility(View.GONE);
                    holder.asciiText.setVisibility(View.GONE);
                }
                if (position == selectedLine) {
                    int color = ToastUtil.getThemeColor(HexFileViewerActivity.this);
                    // The highlight is the theme color at alpha 64 of 255, about 25% opacity.
                    int highlight = Color.argb(64, Color.red(color), Color.green(color), Color.blue(color));
                    holder.itemView.setBackgroundColor(highlight);
                } else {
                    holder.itemView.setBackground(null);
                }
            }
            // ignore scroll callbacks caused by restoring the shared offset
            holder.syncing = true;
            // The restoring scrollTo would otherwise fire onHexScroll and spread this row's old
            // position to every other row.
            if (holder.hexScroll.getScrollX() != horizontalOffset) {
                holder.hexScroll.scrollTo(horizontalOffset, 0);
            }
            // Posted so the offset is applied again after layout, once the text width is known;
            // the flag is cleared only then.
            holder.hexScroll.post(() -> syncScroll(holder));
        }

        /**
         * Re-applies the shared offset after layout and then re-enables scroll reporting for this
         * row.
         */
        private void syncScroll(Holder holder) {
            if (holder.hexScroll.getScrollX() != horizontalOffset) {
                holder.hexScroll.scrollTo(horizontalOffset, 0);
            }
            holder.syncing = false;
        }

        private void onHexScroll(Holder holder, HorizontalScrollView ownerScrollView,
                                 View changedView, int scrollX, int scrollY,
                                 int oldScrollX, int oldScrollY) {
            // Changes made while restoring, and echoes from syncHorizontalScroll that already
            // equal the shared offset, are ignored so rows do not keep setting each other.
            if (holder.syncing || scrollX == horizontalOffset) {
                return;
            }
            horizontalOffset = scrollX;
            syncHorizontalScroll(ownerScrollView);
        }

        /**
         * Holds one row's views; syncing is true from bind until the posted syncScroll runs.
         */
        final class Holder extends RecyclerView.ViewHolder {
            final TextView offsetView;
            final View hexDivider;
            final HorizontalScrollView hexScroll;
            final TextView hexText;
            final View asciiDivider;
            final TextView asciiText;
            boolean syncing;

            Holder(View itemView, TextView offsetView, View hexDivider, HorizontalScrollView hexScroll,
                   TextView hexText, View asciiDivider, TextView asciiText) {
                super(itemView);
                this.offsetView = offsetView;
                this.hexDivider = hexDivider;
                this.hexScroll = hexScroll;
                this.hexText = hexText;
                this.asciiDivider = asciiDivider;
                this.asciiText = asciiText;
            }
        }
    }
}
