/*
 * Lists the saved versions of one note, opens a version in a detail screen, deletes checked
 * versions, and passes a detail screen's OK result back to its own caller. loadRecords reads the
 * note id and current text from the intent and fetches records through NoteHistoryHelper.
 * dedupeRecords prunes them, and buildNoteItems turns each remaining record into a Note row for
 * the ListController. historyRecords and noteItems stay in the same order, so list and checked
 * positions index historyRecords directly; refreshList repeats the whole load after a deletion.
 */
package com.ixnora.ttsnote;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

import history.NoteHistoryHelper;

import widget.ListController;
import common.ToastUtil;

import com.ixnora.ttsnote.models.Note;
import com.ixnora.ttsnote.views.BaseActivity;
import com.ixnora.ttsnote.views.CommonTitle;

import dialog.ListDialog;

import listener.ConfirmCallback;
import listener.OnItemSelectListener;

import util.SpeechFilter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class NoteHistoryActivity extends BaseActivity {
    private final ArrayList<NoteHistoryHelper.HistoryRecord> historyRecords = new ArrayList<>();
    private final ArrayList<Note> noteItems = new ArrayList<>();
    private ListController listPanel;
    private CommonTitle titleBar;
    /**
     * Stays 0 when the intent carries no note id extra.
     */
    private long noteId = 0L;
    private String currentContent = "";

    /**
     * A new formatter on each call, in the device's default time zone; a timestamp of 0 shows as
     * 1970-01-01 00:00:00 on a device set to UTC.
     */
    private String formatTime(long value) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(value));
    }

    /**
     * Takes the first and second non-blank lines of the normalized content, trims each and passes
     * it through SpeechFilter.truncate. For "\n  Buy milk \n\n Call back\nLater" the result joins
     * the truncated "Buy milk" and "Call back" with a newline; blank content gives the truncation
     * of an empty string.
     */
    private String buildPreview(String content) {
        String[] lines = NoteHistoryHelper.normalize(content).split("\n");
        String first = "";
        String second = "";
        // Only the first two non-empty lines are shown
        for (String item : lines) {
            String value = item.trim();
            if (!value.isEmpty()) {
                if (first.isEmpty()) {
                    first = value;
                } else {
                    second = value;
                    break;
                }
            }
        }
        String result = SpeechFilter.truncate(first.isEmpty() ? "" : first, 1);
        if (second.isEmpty()) {
            return result;
        }
        return result + "\n" + SpeechFilter.truncate(second, 1);
    }

    /**
     * Does nothing before initList has run, and shows a warning instead of the dialog when no
     * checked position maps to a record.
     */
    private void confirmDeleteSelected() {
        if (listPanel == null) {
            return;
        }
        SparseBooleanArray checked = listPanel.getCheckedItems();
        if (checked == null || checked.size() == 0) {
            ToastUtil.showWarning(getString(2131953801));
            return;
        }
        ArrayList ids = new ArrayList<>();
        // Walks checked entries from the highest key down and keeps only those still true and
        // inside historyRecords. A stale position past the end of the list is skipped rather than
        // throwing.
        for (int i = checked.size() - 1; i >= 0; i--) {
            int pos = checked.keyAt(i);
            if (checked.valueAt(i) && pos >= 0 && pos < historyRecords.size()) {
                ids.add(historyRecords.get(pos).id);
            }
        }
        if (ids.isEmpty()) {
            ToastUtil.showWarning(getString(2131953801));
            return;
        }
        // Back and outside taps cannot dismiss this dialog, so deletion happens only through the
        // confirm callback.
        new ListDialog.DialogBuilder(this)
                .setDismissOnBack(false)
                .setDismissOnOutside(false)
                .setDestroyOnDismiss(true)
                .asConfirm(getString(2131952824), getString(2131951970), getString(2131951903), getString(2131951974), new ConfirmCallback() {
            @Override
            public void onConfirm(String value) {
                // Selection mode is left and refreshList reloads from storage, so earlier checked
                // positions no longer apply; the toast shows the count that deleteRecords
                // returned.
                int count = NoteHistoryHelper.deleteRecords(noteId, ids);
                listPanel.exitSelection();
                refreshList();
                ToastUtil.showSuccess(getString(2131952094) + " " + count);
            }
        }, null, false).show();
    }

    /**
     * Each record is compared with the one at the next index, and the last one with an empty title
     * and content. Records for which isDuplicate returns true go, in order, into a new list that
     * then replaces historyRecords.
     */
    private void dedupeRecords() {
        if (historyRecords.isEmpty()) {
            return;
        }
        ArrayList<NoteHistoryHelper.HistoryRecord> filtered = new ArrayList<>();
        for (int i = 0; i < historyRecords.size(); i++) {
            NoteHistoryHelper.HistoryRecord current = historyRecords.get(i);
            NoteHistoryHelper.HistoryRecord previous = i + 1 < historyRecords.size() ? historyRecords.get(i + 1) : null;
            String prevTitle = previous == null ? "" : previous.title;
            String prevContent = previous == null ? "" : previous.content;
            String curTitle = current == null ? "" : current.title;
            String curContent = current == null ? "" : current.content;
            if (NoteHistoryHelper.isDuplicate(prevTitle, curTitle, prevContent, curContent)) {
                filtered.add(current);
            }
        }
        historyRecords.clear();
        historyRecords.addAll(filtered);
    }

    /**
     * titleBar must already exist, since the controller is initialised with it. Button 103 leads
     * to deletion in ClickTitleButton below.
     */
    private void initList() {
        listPanel = new ListController();
        listPanel.setCheckable(true);
        listPanel.init(this, 0, titleBar);
        listPanel.setTitleButtons(new int[] {}, false);
        int[] typeButtons = new int[] {101, 103};
        listPanel.setSelectionButtons(typeButtons, 2, false);
        listPanel.setListCallback(new ListController.ListCallback() {
            @Override
            public ArrayList updateData(Note key) {
                return noteItems;
            }

            @Override
            public boolean onItemClick(AdapterView parent, View view, int position, long id) {
                openDetail(position);
                return true;
            }

            @Override
            public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
                return false;
            }

            @Override
            public boolean ClickTitleButton(int id) {
                if (id == 103) {
                    confirmDeleteSelected();
                    return true;
                }
                if (id == CommonTitle.FUNCTION_CLOSE) {
                    finish();
                    return true;
                }
                return false;
            }

            @Override
            public void SelectFile(String path) {
            }

            @Override
            public boolean onBackPress() {
                finish();
                return true;
            }
        });
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        listPanel.attachRecyclerView(recyclerView, null);
        listPanel.setShowCheckBox(true);
    }

    /**
     * Title clicks and selections reach listPanel only once it exists, because onCreate builds the
     * title bar first.
     */
    private void initTitleBar() {
        titleBar = new CommonTitle(this);
        titleBar.SetOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                if (listPanel != null) {
                    listPanel.onTitleClick(view);
                }
            }
        });
        titleBar.SetOnSelectListener(new OnItemSelectListener() {
            @Override
            public void onSelect(int position, String value) {
                if (listPanel != null) {
                    listPanel.onTitleSelect(position, value);
                }
            }
        });
        View root = findViewById(2131296878);
        titleBar.InitViews(root);
        titleBar.SetTitle(getString(2131952824));
        titleBar.SetBackVisible(true);
        // Gaining focus opens the history popup with an empty query and losing focus hides it; any
        // text edit also hides it.
        titleBar.setFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(android.view.View view, boolean hasFocus) {
                if (hasFocus) {
                    titleBar.showHistory("");
                } else {
                    titleBar.dismissHistory();
                }
            }
        });
        titleBar.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                titleBar.dismissHistory();
            }
        });
    }

    /**
     * A null record counts as not different. Titles are passed empty, so only content is compared
     * with the text from the intent.
     */
    private boolean isDifferentFromCurrent(NoteHistoryHelper.HistoryRecord record) {
        if (record == null) {
            return false;
        }
        return !NoteHistoryHelper.isDuplicate("", "", record.content, currentContent);
    }

    /**
     * A missing current-content extra becomes "", so later comparisons never see null.
     */
    private void loadRecords() {
        noteId = getIntent().getLongExtra("extra_note_id", 0L);
        currentContent = getIntent().getStringExtra("extra_current_content");
        if (currentContent == null) {
            currentContent = "";
        }
        historyRecords.clear();
        historyRecords.addAll(NoteHistoryHelper.loadHistory(noteId));
        dedupeRecords();
    }

    /**
     * Out-of-range positions are ignored. The record at the next index, or "" for the last one,
     * goes out as the detail screen's comparison text, alongside the raw title, content and
     * timestamp.
     */
    private void openDetail(int position) {
        if (position < 0 || position >= historyRecords.size()) {
            return;
        }
        NoteHistoryHelper.HistoryRecord record = historyRecords.get(position);
        NoteHistoryHelper.HistoryRecord nextRecord = position + 1 < historyRecords.size()
                ? historyRecords.get(position + 1)
                : null;
        String nextContent = nextRecord == null ? "" : nextRecord.content;
        Intent intent = new Intent(this, NoteHistoryDetailActivity.class);
        intent.putExtra("extra_display_time", formatTime(record.timestamp));
        intent.putExtra("extra_display_content", NoteHistoryHelper.normalize(record.content));
        intent.putExtra("extra_restore_title", record.title);
        intent.putExtra("extra_restore_content", record.content);
        intent.putExtra("extra_restore_ts", record.timestamp);
        intent.putExtra("extra_detail_current_content", nextContent);
        startActivityForResult(intent, 31001);
    }

    /**
     * One Note per record in the same order. The title is the preview, plus a bracketed marker
     * line when isDifferentFromCurrent holds; the third string holds the formatted time.
     */
    private void buildNoteItems() {
        noteItems.clear();
        for (int i = 0; i < historyRecords.size(); i++) {
            NoteHistoryHelper.HistoryRecord record = historyRecords.get(i);
            Note item = new Note();
            String preview = buildPreview(record.content);
            if (isDifferentFromCurrent(record)) {
                preview = preview + "\n[\u5f53\u524d\u7248\u672c]";
            }
            item.setTitle(preview);
            item.setContent("");
            item.setThirdString(formatTime(record.timestamp));
            item.setFourthString("note_history_list_entry");
            // A note's creation value is milliseconds times 1000, as the list's date reads it.
            item.setCreation(record.timestamp * 1000);
            noteItems.add(item);
        }
    }

    /**
     * Always reloads and rebuilds first. The panel gets a copy of noteItems, and the first row is
     * selected only when one exists.
     */
    private void refreshList() {
        loadRecords();
        buildNoteItems();
        if (listPanel != null) {
            listPanel.setData(new ArrayList<>(noteItems));
            listPanel.setListTitle(getString(2131952824));
            if (!noteItems.isEmpty()) {
                listPanel.setSelection(0, false);
            }
        }
    }

    /**
     * initTitleBar must precede initList, and refreshList needs listPanel.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_history);
        initTitleBar();
        initList();
        refreshList();
    }

    /**
     * Only an OK result with data from the detail screen is relayed upward, and it closes this
     * screen too; other results leave the list open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 31001) {
            if (resultCode == android.app.Activity.RESULT_OK && data != null) {
                setResult(android.app.Activity.RESULT_OK, data);
                finish();
            }
        }
    }
}
