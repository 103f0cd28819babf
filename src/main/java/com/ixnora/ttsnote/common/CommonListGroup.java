/*
 * Runs one scrolling list of Note rows for a hosting screen, in the mode given by mListMode, and
 * feeds it from the database, RecallService or a host listCallback through a ListAdapter bound to
 * MyListView. The host forwards its lifecycle calls here. onCreate must come first because it sets
 * mActivity, mHandler and the broadcast receiver that the later init and onCreateView calls rely
 * on. Taps on CommonTitle buttons go through OnTitleButtonClick to ClickTitleButton, and
 * ClickTitleButton dispatches creation, playback, import, export, deletion and file browsing.
 * Playback progress arrives as PlayTtsEvent, posted on EventBus or relayed by DynamicReceiver, and
 * moves the highlight forward through a delayed runnable. Import, export, delete and cache
 * clearing run on worker threads and post their UI changes back with runOnUiThread.
 */
package com.ixnora.ttsnote.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import androidx.appcompat.view.ActionMode;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.ixnora.ttsnote.NoteDetailActivity;
import com.ixnora.ttsnote.NoteSentenceActivity;
import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.Service.RecallService;
import com.ixnora.ttsnote.TtsNoteApplication;
import com.ixnora.ttsnote.db.Category;
import com.ixnora.ttsnote.db.DbHelper;
import com.ixnora.ttsnote.engine.FilePicker;
import com.ixnora.ttsnote.engine.ListAdapter;
import com.ixnora.ttsnote.engine.NoteUpdatedEvent;
import com.ixnora.ttsnote.engine.PrefsHelper;
import com.ixnora.ttsnote.engine.SentenceList;
import com.ixnora.ttsnote.engine.SentenceParser;
import com.ixnora.ttsnote.engine.baidutts.LongTextTts;
import com.ixnora.ttsnote.engine.fiction.FileUtil;
import com.ixnora.ttsnote.engine.fiction.IChapter;
import com.ixnora.ttsnote.engine.fiction.ILoadListener;
import com.ixnora.ttsnote.engine.fiction.IParagraphData;
import com.ixnora.ttsnote.engine.fiction.TxtMsg;
import com.ixnora.ttsnote.engine.fiction.TxtReaderContext;
import com.ixnora.ttsnote.engine.filepicker.controller.DialogSelectionListener;
import com.ixnora.ttsnote.engine.login.SessionHandler;
import com.ixnora.ttsnote.engine.recorder.PermissionHelper;
import com.ixnora.ttsnote.engine.tts.PlayTtsEvent;
import com.ixnora.ttsnote.engine.tts.TtsFile;
import com.ixnora.ttsnote.engine.web.HttpTools;
import com.ixnora.ttsnote.engine.web.StockManager;
import com.ixnora.ttsnote.event.NotesLoadedEvent;
import com.ixnora.ttsnote.models.Note;
import com.ixnora.ttsnote.thread.ScanPicture;
import com.ixnora.ttsnote.utils.InstructActivity;
import com.ixnora.ttsnote.utils.NoteHelperWechat;
import com.ixnora.ttsnote.views.CommonTitle;
import com.ixnora.ttsnote.views.LorleRixActivity;
import com.ixnora.ttsnote.views.KeyboardActivity;
import com.ixnora.ttsnote.views.MyListView;
import com.ixnora.ttsnote.views.NonScrollableListView;
import com.ixnora.ttsnote.views.OcrActivity;
import com.ixnora.ttsnote.views.PictureShowActivity;
import com.ixnora.ttsnote.views.SearchUserActivity;
import com.ixnora.ttsnote.views.WordDetailActivity;
import com.ixnora.ttsnote.animation.TransitionHelper;
import com.ixnora.ttsnote.views.camera.TakePhoteActivity;
import com.ixnora.ttsnote.views.filemanager.FileManagerActivity;
import com.ixnora.ttsnote.views.tagview.TagActivity;
import com.sp.ispeecher.Tools.FileBrowse;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

import skin.support.content.res.SkinCompatResources;

public class CommonListGroup {

    /**
     * Bundle keys for the saved scroll head. onSaveInstanceState writes them, and both
     * onCreateView overloads read them back into listViewPosition and listViewPositionOffset.
     */
    public static final String LIST_VIEW_POSITION = "listViewPosition";
    public static final String LIST_VIEW_POSITION_OFFSET = "listViewPositionOffset";

    private MyListView mListview;
    private ListAdapter noteAdapter;
    private int listViewPosition;
    /**
     * Pixel offset of the first visible row from the list top, used with listViewPosition by
     * restoreListScrollPosition. refreshListScrollPosition overwrites it with the child's top, or
     * with the vertical_margin dimension when the list has no child.
     */
    private int listViewPositionOffset = 16;
    private boolean keepActionMode = false;
    private LinearLayoutManager layoutManager;
    /**
     * Set to true only when the hosting intent is a browsable ACTION_VIEW; the intent's data
     * string then becomes searchTags.
     */
    private boolean goBackOnToggleSearchLabel = false;
    private boolean searchLabelActive = false;
    private String searchQuery;
    private String searchQueryInstant;
    private String searchTags;
    private NonScrollableListView navigationListView;
    private NonScrollableListView categoryListView;
    private ActionMode actionMode;
    private static final int newFragmentOrder = 0;
    private DynamicReceiver mDynamicReceiver = null;
    /**
     * Tracks whether mDynamicReceiver is currently registered on the application context. It is
     * cleared before a child activity is started and set again in onActivityResult, so sync and
     * play broadcasts are not handled while another screen covers this one, and the receiver is
     * never unregistered twice.
     */
    private boolean mBreceiver = false;
    private Activity mActivity = null;
    // 0 notes, 1 words, 2 functions, 3 records, 4 recognized pictures, 6 stocks, 12 file browsing
    private int mListMode = 0;
    /**
     * Created in onCreate with the no-argument constructor, so it posts to the looper of the
     * thread that called onCreate. It carries the stock refresh, the next-play step and the
     * delayed scroll of UpdateListSelection.
     */
    private Handler mHandler = null;
    /**
     * In stock mode (6) it notifies the adapter and reposts itself every 61 seconds. prepareTitle
     * starts this cycle whenever it builds the stock title.
     */
    private Runnable mSearchRunable = null;
    /**
     * Built in onCreate. It plays the item at mPlayingNotePos once an interval has passed, unless
     * the engine's play state is 12, and StopPlay cancels it.
     */
    private Runnable mPlayNextRunable = null;
    private IntentFilter mFilter = null;
    /**
     * The position last handed to playback. onEvent(PlayTtsEvent) compares the next position with
     * it to choose a 100 ms delay or the configured interval.
     */
    private int mPlayingNotePos = 0;
    private int mTouchedPosition = -1;
    private final boolean mTouchedPositionEnable = false;
    private SessionHandler mSession;

    //列表绘制相关变量
    private int mFirstVisibleItem = 0;
    /**
     * The list position scheduled to be scrolled to the top. -1 means not known yet; initNotesList
     * loads it from the saved first position of the mode, and UpdateListSelection recomputes it.
     */
    private int mFirstListPos = -1;
    private int mVisibleCount = 0;
    /**
     * mShowing and mResume must both be true before a tts_play broadcast is handled or the next
     * item is scheduled. mShowing also makes ResetAll return early while the list is hidden.
     */
    private boolean mShowing = true;
    private boolean mResume = false;
    private CommonTitle mTitle = null;
    private String mTitleString = "";
    /**
     * Passed on to the adapter. In file browsing mode (12) it lets entries with type bit 2 set get
     * a title button.
     */
    private boolean mFolderMode = false;

    /**
     * In file browsing mode it hides the share button on .txt entries and shows only the
     * select-file button.
     */
    private boolean mImportMode = false; //Intent 参数
    private boolean mShowTitle = false;
    /**
     * A highlight requested through setHighlight before the adapter exists. initNotesList applies
     * it when the mode has no saved list position.
     */
    private int mHighlight = -1;
    /**
     * When false, a long press cannot start multiselection.
     */
    private boolean mEnableMultimode = true;
    /**
     * One entry for each folder opened in file browsing mode, holding the first visible row and
     * highlight of the parent listing. onBackPressed pops it to restore the view.
     */
    private Stack<FilePositions> mPositionStack = new Stack<>();

    //Txt导入
    private String currentPhotoPath;
    /**
     * Built in initTitle. It sends picked paths to ImportTxt in notes mode or to
     * SelectReconizeFolder in recognition mode (4).
     */
    private DialogSelectionListener mDlglistener;
    /**
     * chapters and paragraphData belong to the file currently being split. loadInTurn writes them
     * on the import queue thread just before it runs rLoadFile.
     */
    private List<IChapter> chapters = null;
    private IParagraphData paragraphData = null;
    /**
     * Splits the parsed text in chapters and paragraphData into saved notes, one per chapter.
     * Paragraphs before the first chapter form a preface note, and with no chapters the whole file
     * becomes one note. After saving, it reloads every note into the adapter on the UI thread. It
     * runs only on IMPORT_QUEUE, through loadInTurn.
     */
    private final Runnable rLoadFile = new Runnable() {
        public void run() {
            IChapter chapter = null;
            // Only the first chapter's start index decides where the preface ends. chapter stays
            // null only when the reader found no chapters.
            if (chapters.size() > 0)
                chapter = chapters.get(0);
            int nChapterIndex = 0;
            Note note = null;
            String sContent = "";
            for (int i = 0; i < paragraphData.getParagraphNum(); i++) {
                if (chapter != null) {
                    // Preface handling applies only while the first chapter is still pending. When
                    // the first chapter starts at paragraph 0, this branch never runs and no
                    // preface note exists.
                    if (nChapterIndex == 0 && i < chapter.getStartParagraphIndex()) {
                        String strTemp = paragraphData.getParagraphStr(i).trim();
                        sContent += strTemp + '\n';
                        // The preface note is created on paragraph 0 and titled with that single
                        // trimmed paragraph.
                        if (i == 0) {
                            note = new Note();
                            note.setTitle(sContent.trim());
                        }
                        // Reached at the paragraph just before the first chapter. The preface is
                        // saved only when its text exceeds 100 characters, so a short preface such
                        // as a lone heading line is dropped. sContent is reset either way, so
                        // preface text does not leak into chapter one. For example, a first
                        // chapter starting at 3 makes paragraphs 0 to 2 the preface.
                        if (i == (chapter.getStartParagraphIndex() - 1)) {
                            note.setContent(sContent);
                            if (sContent.length() > 100) {
                                note.setTitle(DbHelper.getSuitableTitle("notes", note.getTitle(), note.get_id()));
                                DbHelper.updateNote(note, true);
                            }
                            sContent = "";
                        }
                    }
                    // Paragraphs from the chapter's start to its end index, both inclusive, are
                    // gathered into one note.
                    if (i >= chapter.getStartParagraphIndex() && i <= chapter.getEndParagraphIndex()) {
                        if (chapter.getStartParagraphIndex() == i) {
                            note = new Note();
                        }
                        String strTemp = paragraphData.getParagraphStr(i).trim();
                        sContent += strTemp + '\n';
                        // At the chapter's last paragraph the progress dialog shows this chapter's
                        // index and title. The parser is then asked to start from 1 rather than 0
                        // when the first parsed line equals the chapter title, and the note is
                        // saved.
                        if (chapter.getEndParagraphIndex() == i) {
                            CommonTools.SetDialogMessage(mActivity, chapter.getTitle(), nChapterIndex);
                            note.setTitle(chapter.getTitle());
                            SentenceParser parser = new SentenceParser(sContent, note.getAnchor(), false);
                            String contentTemp = parser.getNewString(parser.getLine(0).equals(chapter.getTitle()) ? 1 : 0);
                            note.setContent(contentTemp);
                            note.setTitle(DbHelper.getSuitableTitle("notes", note.getTitle(), note.get_id()));
                            DbHelper.updateNote(note, true);
                            // Moves to the next chapter. After the last chapter, chapter keeps
                            // pointing at it, so paragraphs past its end index match neither
                            // branch.
                            nChapterIndex++;
                            if (nChapterIndex < chapters.size())
                                chapter = chapters.get(nChapterIndex);
                            sContent = "";
                        }
                    }
                } else {
                    String strTemp = paragraphData.getParagraphStr(i).trim();
                    sContent += strTemp + '\n';
                    if (i == 0) {
                        note = new Note();
                        String title = sContent;
                        // With no chapters and a known path, the title is the file's base name
                        // rather than the first paragraph.
                        if (chapters.size() == 0 && mTxtPath != null) {
                            title = FileBrowse.getFileBaseName(mTxtPath);
                        }
                        note.setTitle(title);
                    }
                    if (i == paragraphData.getParagraphNum() - 1) {
                        note.setContent(sContent);
                        note.setTitle(DbHelper.getSuitableTitle("notes", note.getTitle(), note.get_id()));
                        DbHelper.updateNote(note, true);
                        sContent = "";
                    }
                }
            }
            // Database writes above happen on the queue thread. Only the dialog and adapter
            // refresh are posted to the UI thread, and they reload all notes from DbHelper.
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    CommonTools.HideProgressDialog(mActivity);
                    noteAdapter.NewList(DbHelper.getInstance().getAllNotes(false));
                    CommonTools.NotifyAdapter(mActivity, noteAdapter);
                }
            });
            // Cleared once the import ends; the no-chapter title reads the current path.
            mTxtPath = null;
        }
    };

    //导出导入
    public PermissionHelper mHelper;
    /**
     * Pending flags, one for each action that had to ask for storage or camera access.
     * onRequestPermissionsResult replays the matching button and then clears all four.
     */
    private boolean mPermission_Camera_Storage = false;
    private boolean mPermission_Import_Storage = false;
    private boolean mPermission_Folder_Storage = false;
    private boolean mPermission_Export_Storage = false;
    /**
     * Target folder of the last export, shown in the completion alert.
     */
    private String mPath = "";
    /**
     * Path of the file being imported, read by rLoadFile for the no-chapter title and cleared when
     * rLoadFile ends.
     */
    private String mTxtPath = null;
    /**
     * A static single-thread executor shared by every instance, so imports run one after another
     * in submission order and never two at once.
     */
    private static final ExecutorService IMPORT_QUEUE = Executors.newSingleThreadExecutor();

    //图片识别
    private ScanPicture mScanPic = null;
    /**
     * Set when the scan callback reports its last picture. CheckPlayStatus then shows the scan
     * label instead of the continue label.
     */
    private boolean mScanFinish = false;
    /**
     * Busy flag between the scan callback thread and the UI thread. The callback sleeps in 10 ms
     * steps while it is set, so progress updates are applied one at a time.
     */
    private boolean mScanUIRunning = false;
    /**
     * Host hook. Its boolean methods return true to consume an event before the default handling
     * here, and a non-null updateData result replaces the per-mode loading.
     */
    private listCallback mListCallback = null;
    private boolean mShowBackArrow = false;

    private boolean bEmpty = false;
    /**
     * Deletes the selected rows on the worker thread that deleteItems starts after confirmation.
     * It then leaves multiselection on the UI thread.
     */
    private final Runnable rEmptyTrash = new Runnable() {
        @Override
        public void run() {
            SparseBooleanArray checked = noteAdapter.getSelectedItems();
            JSONArray filelist = new JSONArray();
            // Walks the selection from the highest position down, so removing a row never shifts a
            // position still waiting to be handled. With rows 2 and 5 selected, 5 goes first;
            // ascending order would move row 5 to 4 after row 2 was removed.
            for (int i = checked.size() - 1; i >= 0; --i) {
                int nPosition = checked.keyAt(i);
                // In stock mode, rows 0 and 1 are skipped with a toast posted to the UI thread,
                // and they stay selected.
                if (mListMode == 6 && (nPosition == 0 || nPosition == 1)) {
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            CommonTools.showToast("禁止删除上证指数或深证成指");
                        }
                    });
                    continue;
                }
                Note note = noteAdapter.getItem(nPosition);
                // Notes are deleted from the notes table, and their upload file name plus .zip is
                // collected for the optional cloud delete.
                if (mListMode == 0) {
                    DbHelper.deleteItem("notes", note);
                    filelist.put(note.getUploadFile() + ".zip");
                }

                if (mListMode == 6)
                    DbHelper.deleteFavorStock(note);
                else if (mListMode == 1)
                    DbHelper.deleteFavorWord(note);
                else if (mListMode == 2)
                    DbHelper.deleteFunction(note);
                else if (mListMode == 3)
                    DbHelper.deleteRecord(note);
                else if (mListMode == 4)
                    DbHelper.deleteItem("recognize", note);
                // The row is removed from the selection and from the list with false. The list is
                // notified once after the loop and again on the UI thread.
                noteAdapter.removeSelectedItem(nPosition, false);
                noteAdapter.RemoveItem(nPosition, false);
            }
            // In notes mode the collected names go to HttpTools only if the confirm checkbox was
            // ticked. Result 5 is the code that this class's own onActivityResult, for request 3
            // in notes mode, answers by reloading all notes.
            if (mListMode == 0) {
                if (mDeleteCloudItem) {
                    HttpTools.DeleteFiles(mActivity, filelist);
                }
                mActivity.setResult(5);
            }
            noteAdapter.NotifyList();
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    CommonTools.HideProgressDialog(mActivity);
                    noteAdapter.setMultimode(false);
                    prepareActionModeMenu();
                    noteAdapter.NotifyList();
                }
            });
        }
    };
    /**
     * Taken from the fourth OnConfirm argument in notes mode and forced to false in the other
     * modes.
     */
    private boolean mDeleteCloudItem = false;
    /**
     * Set by the host. In search mode initNotesList builds an empty adapter, the back arrow is
     * always shown and the idle play icon is left untouched.
     */
    private boolean mSearchMode = false;
    /**
     * Host-supplied button lists. When non-null they replace the per-mode lists in prepareTitle,
     * for single and multiple selection respectively.
     */
    private int[] mTitleButtonIDs = null;
    private int[] mMultiTitleButtonIDs = null;
    private boolean mMultiTitileMenu = false;
    private int mTitleButtonNum = 0;
    private int mMultiTitleButtonNum = 0;
    /**
     * Hint applied only in search mode when the host has supplied title buttons.
     */
    private String mTitleHint = "搜索";

    /**
     * The string is kept because prepareTitle sets it again as the title in mode 9.
     */
    public void setTitle(String title) {
        mTitleString = title;
        mTitle.SetTitle(title);
    }
    public int getHighlight() {
        return noteAdapter.getHighlight();
    }

    public boolean setAnchor(int pos, String strAnchorType, boolean bFavorModify) {
        return noteAdapter.setAnchor(pos, strAnchorType, bFavorModify);
    }

    public int getCount(){
        return noteAdapter.getCount();
    }

    public void setSelection(int nPosition) {
        mListview.setSelection(nPosition);
    }

    public SparseBooleanArray getSelectedItems() {
        return noteAdapter.getSelectedItems();
    }

    public boolean isMultiMode() {
        return noteAdapter.getMultimode();
    }

    /**
     * Apply current style.
     */
    public void refreshUI() {
        // Reapplies the primary color from the current skin, as onCreateView does on first
        // inflation.
        mListview.setBackgroundColor(SkinCompatResources.getColor(mActivity, R.color.colorPrimary));
    }

    /**
     * requestCode is not checked. Each pending flag replays its button (camera 3, import 2, folder
     * 4, export 6) only if hasPermissionsResult reports success, and all flags are cleared either
     * way.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (mPermission_Camera_Storage) {
            if (mHelper.hasPermissionsResult(mActivity, "android.permission.CAMERA", CommonTools.getStoragePermissionString())) {
                ClickTitleButton(3);
            }
        }
        if (mPermission_Import_Storage) {
            if (mHelper.hasPermissionsResult(mActivity, CommonTools.getStoragePermissionString())) {
                ClickTitleButton(2);
            }
        }
        if (mPermission_Folder_Storage) {
            if (mHelper.hasPermissionsResult(mActivity, CommonTools.getStoragePermissionString())) {
                ClickTitleButton(4);
            }
        }
        if (mPermission_Export_Storage) {
            if (mHelper.hasPermissionsResult(mActivity, CommonTools.getStoragePermissionString())) {
                ClickTitleButton(6);
            }
        }
        mPermission_Camera_Storage = false;
        mPermission_Import_Storage = false;
        mPermission_Folder_Storage = false;
        mPermission_Export_Storage = false;
    }

    public void setSearchString(String strQuery) {
        noteAdapter.setSearchString(strQuery);
    }
    public int getListMode() {
        return mListMode;
    }
    /**
     * Must run before any other call. It stores the activity, mode and title and registers on
     * EventBus with priority 1. If a receiver is left over from an earlier onCreate, it is
     * unregistered first, so one instance never holds two registrations.
     */
    public void onCreate(Activity activity, int listmode, CommonTitle title) {
        mActivity = activity;
        CommonTools.PerfLog("CommonListGroup,onCreate start");
        mSession = new SessionHandler(mActivity);
        mListMode = listmode;
        mTitle = title;
        mHelper = new PermissionHelper(mActivity);
        EventBus.getDefault().register(this, 1);
        // The filter is kept in a field so that onActivityResult can re-register the same receiver
        // after a child screen closes.
        mFilter = new IntentFilter();
        mFilter.addAction("tts_play");
        mFilter.addAction("tts_action_words_sync");
        mFilter.addAction("tts_action_funcs_sync");
        mFilter.addAction("tts_action_notes_sync");
        mFilter.addAction("tts_action_records_sync");
        if (mDynamicReceiver != null) {
            TtsNoteApplication.APP_CONTEXT.unregisterReceiver(mDynamicReceiver);
            mDynamicReceiver = null;
        }
        mDynamicReceiver = new DynamicReceiver();
        TtsNoteApplication.APP_CONTEXT.registerReceiver(mDynamicReceiver, mFilter);
        mBreceiver = true;
        mHandler = new Handler();
        mSearchRunable = new Runnable() {
            public void run() {
                if (mListMode == 6) {
                    CommonTools.NotifyAdapter(mActivity, noteAdapter);
                    mHandler.postDelayed(mSearchRunable, 61 * 1000);
                }
            }
        };
        mPlayNextRunable = new Runnable() {
            @Override
            public void run() {
                // Play state 12 is the stopped state, so a step that is still pending after
                // stopping does nothing.
                if (LongTextTts.getInstance().GetPlayState() != 12) {
                    noteAdapter.PlayItem(mPlayingNotePos, LongTextTts.getTitlePlay());
                    UpdateListSelection();
                }
            }
        };
        CommonTools.PerfLog("CommonListGroup,onCreate end,mListMode = " + mListMode);
    }

    /**
     * Scrolls so the highlight stays within the first four visible rows. With top row 10 and
     * highlight 15, 15 > 13, so the new top is 10 + (15 - 13) = 12. With highlight 8 the new top
     * is 8. Highlights 10 to 13 leave the top alone unless it was still -1. The scroll is posted
     * 100 ms later, after the adapter refresh.
     */
    private void UpdateListSelection() {
        if (noteAdapter != null) {
            boolean bChanged = (mFirstListPos == -1);
            if (bChanged) {
                mFirstListPos = noteAdapter.getHighlight();
            }
            int nDisplayCount = 3;
            if (noteAdapter.getHighlight() > (mFirstVisibleItem + nDisplayCount)) {
                mFirstListPos = mFirstVisibleItem + (noteAdapter.getHighlight() - (mFirstVisibleItem + nDisplayCount));
                bChanged = true;
            } else if (noteAdapter.getHighlight() < mFirstVisibleItem) {
                mFirstListPos = noteAdapter.getHighlight();
                bChanged = true;
            }
            if (bChanged)
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mListview.setSelection(mFirstListPos);
                    }
                }, 100);
        }
    }

    /**
     * Inflates fragment_list and styles the list but builds no adapter. init, called from
     * onActivityCreated, must follow before the list has data or listeners.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(LIST_VIEW_POSITION)) {
                listViewPosition = savedInstanceState.getInt(LIST_VIEW_POSITION);
                listViewPositionOffset = savedInstanceState.getInt(LIST_VIEW_POSITION_OFFSET);
                searchQuery = savedInstanceState.getString("searchQuery");
                searchTags = savedInstanceState.getString("searchTags");
            }
            keepActionMode = false;
        }

        CommonTools.PerfLog("fragment_list inflate start");
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        CommonTools.PerfLog("fragment_list inflate end");
        mListview = (MyListView) rootView.findViewById(R.id.list);
        mListview.setVerticalScrollBarEnabled(true);
        mListview.setScrollbarFadingEnabled(false);
        //Load Theme component
        mListview.setBackgroundColor(SkinCompatResources.getColor(mActivity, R.color.colorPrimary));
        return rootView;
    }

    /**
     * Adopts a list view the host already has and builds everything at once. It returns null
     * because nothing was inflated here. init calls initRecyclerView again, and the later
     * listeners replace the earlier ones.
     */
    public View onCreateView(MyListView view, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(LIST_VIEW_POSITION)) {
                listViewPosition = savedInstanceState.getInt(LIST_VIEW_POSITION);
                listViewPositionOffset = savedInstanceState.getInt(LIST_VIEW_POSITION_OFFSET);
                searchQuery = savedInstanceState.getString("searchQuery");
                searchTags = savedInstanceState.getString("searchTags");
            }
            keepActionMode = false;
        }

        CommonTools.PerfLog("Listfragment onCreateView start");
        mListview = view;
        initRecyclerView();
        init();
        CommonTools.PerfLog("onCreateView end");
        return null;
    }

    /**
     * Does nothing while hidden. Otherwise it leaves multiselection, clears the selection and
     * rebuilds the title from the new state.
     */
    public void ResetAll() {
        if (!mShowing){
            return;
        }
        if (noteAdapter != null) {
            noteAdapter.setMultimode(false);
            noteAdapter.clearSelectedItems(false);
            noteAdapter.NotifyList();
        }
        prepareTitle();
    }
    /**
     * The stock module is marked selected only while the stock list is shown, and it is refreshed
     * at once. Any other mode or a hide marks it unselected.
     */
    public void setShowing(boolean show) {
        mShowing = show;
        if (show && (mListMode == 6)) {
            StockManager.SetSelected(true);
            CommonTools.NotifyAdapter(mActivity, noteAdapter);
        }
        else
            StockManager.SetSelected(false);
        if (show)
            CommonTools.Log("View change,mListmode = " + mListMode);
        if (noteAdapter != null)
            noteAdapter.SetVisible(show);
        ResetAll();
    }

    private void ClearSelected() {
        noteAdapter.setMultimode(false);
        noteAdapter.clearSelectedItems(true);
    }

    /**
     * The adapter checks its play position and starts the item. The highlight it lands on becomes
     * mPlayingNotePos, which onEvent later compares against.
     */
    public void StartPlay(boolean bStartPlay) {
        if (noteAdapter != null) {
            noteAdapter.CheckPlayPosition();
            noteAdapter.PlayItem(bStartPlay);
            mPlayingNotePos = noteAdapter.getHighlight();
            CheckPlayStatus();
        }
    }

    /**
     * Modes 0, 1 and 9 mirror the speech engine in the play icon. Among the other modes only
     * recognition mode changes it, to pause while a scan runs, otherwise to continue or scan with
     * the folder hint. When idle in search mode the icon is left as it is, and mode 9 in
     * multiselection keeps its icon.
     */
    public void CheckPlayStatus() {
        if (mTitle == null)
            return;
        if ((mListMode != 0) && (mListMode != 1) && (mListMode != 9)){
            if((mListMode == 4) && ! mSearchMode && !noteAdapter.getMultimode()) {
                if (mScanPic != null && mScanPic.isRunning()) {
                    mTitle.SetPlayIcon(false, R.string.pause);
                }
                else {
                    if (PrefsHelper.getInstance().GetRecognizePos() != 0 && !mScanFinish)
                        mTitle.SetPlayIcon(true, R.string.continue_scan);
                    else
                        mTitle.SetPlayIcon(true, R.string.scan);
                    mTitle.SetHint("搜索照片:" + PrefsHelper.getInstance().GetRecognizeFolders());
                }
            }
            return;
        }
        LongTextTts tts = LongTextTts.getInstance();
        if (tts == null)
            return;
        if (tts.isPlaying()) {
            mTitle.SetPlayIcon(false, R.string.pause);
        } else {
            if (mSearchMode)
                return;
            int nIconString = R.string.play_all;
            if ((mListMode == 0 || mListMode == 1)) {
                if (noteAdapter != null && noteAdapter.getMultimode())
                    nIconString = R.string.play_some;
                mTitle.SetPlayIcon(true, nIconString);
            }
            else if(mListMode == 9 && !noteAdapter.getMultimode()){
                mTitle.SetPlayIcon(true, R.string.play);
            }
        }
    }

    /**
     * Cancels the pending next-item step first. bStopTts is false when the engine has already
     * stopped, as in onEvent, and then only the icon and pending step are reset.
     */
    public void StopPlay(boolean bStopTts) {
        mHandler.removeCallbacks(mPlayNextRunable);
        if (bStopTts) {
            LongTextTts.getInstance().Stop(22);
            LongTextTts.getInstance().SetPlayState(12);
        }
        CheckPlayStatus();
    }

    /**
     * Returns true when the back press was used here. In file browsing mode the title holds the
     * current folder. The listing goes up only while the parent path length plus one is at least
     * SD_ROOT's length, so a parent one character shorter than SD_ROOT still passes, and only
     * while the stack has an entry.
     */
    public boolean onBackPressed(){
        boolean actionModeVisible = false;
        if (noteAdapter.getMultimode()) {
            ResetAll();
            actionModeVisible = true;
        }
        if(mListMode == 12){
            String path = new File(mTitle.GetTitle()).getParent();
            if(path != null && path.length() + 1 >= FileBrowse.SD_ROOT.length()) {
                if(!mPositionStack.empty()) {
                    // The popped entry was pushed when this folder was opened, so it restores the
                    // parent listing's own scroll row and highlight.
                    FilePositions positions = mPositionStack.pop();
                    UpdateFilesList(path);
                    mListview.setSelection(positions.getFirstItemPosition());
                    noteAdapter.setHighlight(positions.getHighlight());
                    noteAdapter.NotifyList();
                    actionModeVisible = true;
                }
            }
        }
        return actionModeVisible;
    }

    /**
     * Stock mode asks the search screen for type 7, and the other modes pass their own number. The
     * receiver is dropped until onActivityResult, and playback stops.
     */
    public void StartSearchActivity() {
        if(mActivity == null)
            return;
        Intent i = new Intent(mActivity, SearchUserActivity.class);
        if (mListMode == 6)
            i.putExtra("search_type", 7);
        else
            i.putExtra("search_type", mListMode);
        if (mBreceiver) {
            TtsNoteApplication.APP_CONTEXT.unregisterReceiver(mDynamicReceiver);
            mBreceiver = false;
        }
        mActivity.startActivityForResult(i, 3);
        StopPlay(true);
    }

    /**
     * Functions open the keyboard screen and records open the tag screen, both with request 5.
     * Every other mode stops playback and opens an empty note at position -1, which switchToDetail
     * turns into request 5.
     */
    private void CreateNote() {
        if (mListMode == 2) {
            Intent i = new Intent(mActivity, KeyboardActivity.class);
            mActivity.startActivityForResult(i, 5);
        }
        else if (mListMode == 3) {
            Intent i = new Intent(mActivity, TagActivity.class);
            mActivity.startActivityForResult(i, 5);
        } else {
            StopPlay(true);
            editNote(new Note(), -1);
        }
    }

    /**
     * A listCallback returning true consumes the button id before the default actions run.
     */
    public void ClickTitleButton(int nButtonID){
        if (mListCallback != null && mListCallback.ClickTitleButton(nButtonID))
            return;
        switch (nButtonID) {
            case 1:
                CreateNote();
                break;
            case 100:
            case 0:
                // Ids 0 and 100 both toggle playback in modes 0, 1 and 9. Mode 9 starts with false
                // passed to PlayItem, the others with true.
                if ((mListMode == 0 || mListMode == 1 || mListMode == 9)) {
                    if (LongTextTts.getInstance().isPlaying()) {
                        StopPlay(true);
                    } else {
                        StartPlay((mListMode == 9) ? false : true);
                    }
                }
                else if(mListMode == 4){
                    // In recognition mode the same button stops or starts the picture scan.
                    // Starting clears mScanFinish so the label can move to continue.
                    if (mScanPic.isRunning()) {
                        mScanPic.stop();
                    }
                    else{
                        mScanPic.start();
                        mScanFinish = false;
                    }
                    CheckPlayStatus();
                }
                else if (mListMode == 12) {
                    ClickTitleButton(105);
                }
            break;
            case 216:
                // Shares the content text of the highlighted row.
                QQManager qqManager = new QQManager(mActivity);
                qqManager.shareFile(noteAdapter.getItem(noteAdapter.getHighlight()).getContent());
                break;
            case 6:
                exportTxt();
                break;
            case 103:
                deleteItems();
                break;
            case 101:
                selectAllNotes();
                break;
            // If the activity or helper is missing, or permission had to be requested, the camera
            // action is marked pending and retried from onRequestPermissionsResult.
            case 3:
                if(mActivity == null || mHelper == null || mHelper.CheckAndRequest(mActivity, "android.permission.CAMERA", CommonTools.getStoragePermissionString())) {
                    mPermission_Camera_Storage = true;
                    return;
                }
                Intent loaderIntent = new Intent(mActivity, TakePhoteActivity.class);
                mActivity.startActivityForResult(loaderIntent, 5);
                break;
            case 104:
                AddWords();
                break;
            // Opens the file manager in path and import mode. The picked path comes back as
            // request 13 and goes to ImportTxt in notes mode.
            case 2:
                if(mActivity == null || mHelper == null || mHelper.CheckAndRequest(mActivity, CommonTools.getStoragePermissionString())) {
                    mPermission_Import_Storage = true;
                    return;
                }
                Intent i = new Intent(mActivity, FileManagerActivity.class);
                i.putExtra("intent_path_mode", true);
                i.putExtra("intent_import_mode", true);
                mActivity.startActivityForResult(i, 13);
                break;
            // Opens the file manager in folder mode. Request 13 then starts recognition on the
            // folder in mode 4.
            case 4:
                if(mActivity == null || mHelper == null || mHelper.CheckAndRequest(mActivity, CommonTools.getStoragePermissionString())) {
                    mPermission_Folder_Storage = true;
                    return;
                }
                Intent foldIntent = new Intent(mActivity, FileManagerActivity.class);
                foldIntent.putExtra("intent_foldermode", true);
                mActivity.startActivityForResult(foldIntent, 13);
                break;
            // Passes the highlighted row's content, which in file browsing mode holds its path, to
            // the host.
            case 105:
                if(mListCallback != null){
                    if(noteAdapter != null) {
                        Note note = noteAdapter.getItem(noteAdapter.getHighlight());
                        mListCallback.SelectFile(note.getContent());
                    }
                }
                break;
            case 211:
                Intent guidIntent = new Intent(mActivity, InstructActivity.class);
                guidIntent.putExtra("listmode", mListMode);
                mActivity.startActivity(guidIntent);
                break;
            case 210:
                ClearCache();
                break;
            default:
                break;
        }
    }

    /**
     * Writes each selected note to the Download folder under SD_ROOT as its trimmed title plus
     * .txt, on a new thread behind a progress dialog. Two notes with the same trimmed title write
     * to the same file, and the later one wins. Any exception stops the loop, and the alert is
     * replaced by a failure toast.
     */
    private void exportTxt() {
        if(mActivity == null || mHelper == null || mHelper.CheckAndRequest(mActivity, CommonTools.getStoragePermissionString())) {
            mPermission_Export_Storage = true;
            return;
        }
        mPath = FileBrowse.SD_ROOT + "Download" + File.separator;
        FileBrowse.MakeDirs(mPath);
        CommonTools.ShowProgressDialog(mActivity, 1000, null);
        new Thread(new Runnable() {
            public void run() {
                try {
                    SparseBooleanArray checked = noteAdapter.getSelectedItems();
                    for (int i = 0; i < checked.size(); ++i) {
                        int nPosition = checked.keyAt(i);
                        Note note = noteAdapter.getItem(nPosition);
                        if(note != null){
                            String name = CommonTools.trimAllForFile(note.getTitle());
                            name += ".txt";
                            // The writer is closed in the finally block, so a failed write still
                            // releases the file before the outer catch reports it.
                            FileWriter fw = new FileWriter(mPath + name);
                            try {
                                SentenceList sList = new SentenceList(note.getContent());
                                fw.write(sList.getTxtContent());
                                fw.flush();
                            } finally {
                                fw.close();
                            }
                        }
                    }
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            CommonTools.HideProgressDialog(mActivity);
                            CommonAlert alert = new CommonAlert(mActivity,"导出完成","文件已经保存到\n" + mPath,"确认", true);
                            alert.Show();
                            ResetAll();
                        }
                    });
                } catch (Exception e) {
                    CommonTools.Log("export failed: " + e);
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            CommonTools.HideProgressDialog(mActivity);
                            CommonTools.showToast("导出失败");
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Stores each selected row as a favorite word with a fresh creation id. Result 1 is what
     * onActivityResult answers in words mode, for request 3, by reloading the words. The toast
     * counts every selected row.
     */
    private void AddWords() {
        SparseBooleanArray checked = noteAdapter.getSelectedItems();
        for (int i = 0; i < checked.size(); ++i) {
            int nPosition = checked.keyAt(i);
            Note note = noteAdapter.getItem(nPosition);
            DbHelper.updateFavorword(note, DbHelper.getCreationID());
        }
        mActivity.setResult(1);
        CommonTools.showToast("已添加" + checked.size() + "个单词");
        ResetAll();
    }

    /**
     * Each path is parsed on its own with its own progress dialog. Success hops to the UI thread,
     * where ten or more chapters first need confirmation. Fewer chapters go straight to
     * loadInTurn. A parse failure falls back to storing the whole file as one note.
     */
    public void ImportTxt(String[] paths) {
        for (String path : paths) {
            CommonTools.ShowProgressDialog(mActivity, 1000, null);
            FilePicker.loadFile(path, new ILoadListener() {
                @Override
                public void onSuccess(TxtReaderContext readerContext) {
                    CommonTools.Log("Success");
                    CommonTools.HideProgressDialog(mActivity);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            List<IChapter> found = readerContext.getChapters();
                            if (found.size() >= 10) {
                                CommonAlert alert = new CommonAlert(mActivity, "导入", ((found.size() > 1) ? "分段" : "") + "导入" + found.size() + "个章节", "确定", false);
                                alert.SetConfirmListener(new CommonAlert.IConfirm() {
                                    public void OnConfirm(String[] items, String sValue, boolean checked, boolean mailstatus) {
                                        // The dialog's maximum is the chapter count, matching the
                                        // chapter index that rLoadFile writes into it for each
                                        // chapter.
                                        CommonTools.ShowProgressDialog(mActivity, found.size(), null);
                                        loadInTurn(path, readerContext);
                                    }
                                });
                                alert.SetCheckedItem("0");
                                CommonTools.Log("show alert");
                                alert.Show();
                            } else {
                                CommonTools.ShowProgressDialog(mActivity, 0, null);
                                loadInTurn(path, readerContext);
                            }
                        }
                    });
                }

                @Override
                public void onFail(TxtMsg txtMsg) {
                    // Fallback for unparsed files: the raw text is saved under the file's base
                    // name. If even the read gives null, only a failure toast is shown.
                    String sContent = FileUtil.readTextFromFile(path);
                    if(sContent == null)
                        CommonTools.showToast("文件解析失败");
                    else {
                        Note note = new Note();
                        note.setTitle(FileBrowse.getFileBaseName(path));
                        note.setContent(sContent);
                        DbHelper.updateNote(note, true);
                        noteAdapter.NotifyList();
                    }
                    CommonTools.HideProgressDialog(mActivity);
                }

                @Override
                public void onMessage(String message) {
                    CommonTools.Log("message = " + message);
                }
            });
        }
    }

    /**
     * Files are split into notes one at a time, each with its own path, chapters and paragraphs
     * in the fields rLoadFile reads.
     */
    private void loadInTurn(String path, TxtReaderContext readerContext) {
        // The fields are assigned inside the task, not when it is queued, so an import queued
        // behind another cannot overwrite chapters or paragraphs that are still being read.
        IMPORT_QUEUE.execute(() -> {
            mTxtPath = path;
            chapters = readerContext.getChapters();
            paragraphData = readerContext.getParagraphData();
            rLoadFile.run();
        });
    }

    /**
     * The scanner reports each recognized picture on its own thread, and each report becomes a
     * note added at the top of the list. The hint shows progress, for example 7/20. At 20/20 the
     * scan is marked finished and the saved recognition position is reset to 0, so the next press
     * scans afresh instead of continuing.
     */
    private void initScanPic() {
        mScanPic = new ScanPicture();
        mScanPic.init(mActivity);
        mScanPic.setCallback(new CommonCallback.RecognizeCallback() {
            @Override
            public void OnCallback(String sPath, String sResult, int nPos, int nCount) {
                if(sPath != null && sResult != null) {
                    CommonTools.Log(sPath + sResult);
                    Note note = new Note();
                    note.setTitle(sPath);
                    note.setContent(sResult);
                    noteAdapter.add(0, note, true);
                    CommonTools.Log("sPath = " + sPath + ",sResult = " + sResult);
                }
                while (mScanUIRunning) {
                    try {
                        Thread.sleep(10);
                    } catch (Exception ex) {
                    }
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mScanUIRunning = true;
                        String sFolder = FileBrowse.getLastDirName(PrefsHelper.getInstance().GetRecognizeFolders());
                        mTitle.SetHint("正在扫描" + sFolder + ":" + nPos + "/" + nCount);
                        if (nPos >= nCount) {
                            mScanFinish = true;
                            PrefsHelper.getInstance().SetRecognizePos(0);
                            CheckPlayStatus();
                        }
                        mScanUIRunning = false;
                    }
                });
            }
            @Override
            public void OnError(int nCode) {
            }
        });
    }

    /**
     * Only the first path is used. It is saved as the recognition folder and the scan starts at
     * once.
     */
    public void SelectReconizeFolder(String[] path) {
        String folderPath = path[0];
        PrefsHelper.getInstance().SetRecognizeFolders(folderPath);
        mScanPic.setScanPath(folderPath);
        mScanPic.start();
        CheckPlayStatus();
    }

    /**
     * Menu entries are matched by their visible text and mapped to button ids. Ids 5 and 212 have
     * no case in ClickTitleButton, so they take effect only if the listCallback handles them.
     */
    public boolean onMenuSelect(int menuID, String menuContent) {
        if(menuContent.equals(mActivity.getString(R.string.help))) {
            ClickTitleButton(211);
            return true;
        }
        else if(menuContent.equals(mActivity.getString(R.string.importnote))) {
            ClickTitleButton(2);
            return true;
        }
        else if(menuContent.equals(mActivity.getString(R.string.share_qq))) {
            ClickTitleButton(216);
            return true;
        }
        else if(menuContent.equals(mActivity.getString(R.string.export_note))) {
            ClickTitleButton(6);
            return true;
        }else if(menuContent.equals(mActivity.getString(R.string.clear_cache))) {
            ClickTitleButton(210);
            return true;
        }
        else if(menuContent.equals(mActivity.getString(R.string.export_audio_long))) {
            ClickTitleButton(5);
            return true;
        }
        else if(menuContent.equals(mActivity.getString(R.string.search_text))) {
            ClickTitleButton(212);
            return true;
        }
        return false;
    }

    /**
     * Builds the list through init and then enables the title's animation.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        init();
        if(mTitle != null)
            mTitle.setAnimate(true);
    }

    /**
     * Inflates a bare list with a transparent selector. No adapter or listeners are attached here.
     */
    public View initView() {
        View view = View.inflate(mActivity, R.layout.fragment_list, null);
        mListview = (MyListView) view.findViewById(R.id.list);
        mListview.setVerticalScrollBarEnabled(true);
        mListview.setScrollbarFadingEnabled(false);
        mListview.setSelector(new ColorDrawable(Color.TRANSPARENT));
        return view;
    }

    /**
     * The analytics page start is sent only for non-debug builds outside monkey mode. mResume
     * gates broadcasts and next-item steps.
     */
    public void onResume() {
        if(!CommonTools.isApkInDebug(mActivity) && !CommonTools.GetMonkeyMode())
            MobclickAgent.onPageStart("ListFragment,listmode = " + mListMode);
        CommonTools.Log("onResume,listmode = " + mListMode);

        mResume = true;
    }

    /**
     * Stores the scroll head for the mode before the screen leaves view, and keeps a copy of the
     * current query.
     */
    public void onPause() {
        SaveHeadPosition();
        searchQueryInstant = searchQuery;
        mResume = false;
        CommonTools.Log("onPause,listmode = " + mListMode);
        if(!CommonTools.isApkInDebug(mActivity) && !CommonTools.GetMonkeyMode())
            MobclickAgent.onPageEnd("ListFragment,listmode = " + mListMode);
    }

    /**
     * Saves the first visible row and highlight under the mode's preference keys. Stock mode saves
     * only the first row, and modes 9 and 12 save nothing. Nothing is saved when there is no list
     * or adapter yet.
     */
    private void SaveHeadPosition() {
        int nPosition = getFirstVisiblePosition();
        if (nPosition == -1 || noteAdapter == null)
            return;
        int nHighlight = noteAdapter.getHighlight();
        if (mListMode == 0) {
            PrefsHelper.SetInteger(PrefsHelper.PREF_NOTE_FIRSTPOSITION, nPosition);
            PrefsHelper.SetInteger(PrefsHelper.PREF_NOTE_LISTPOSITION, nHighlight);
        } else if (mListMode == 6) {
            PrefsHelper.getInstance().SetStockListPosition(nPosition);
        } else if (mListMode == 1) {
            PrefsHelper.SetInteger(PrefsHelper.PREF_WORD_FIRSTPOSITION, nPosition);
            PrefsHelper.SetInteger(PrefsHelper.PREF_WORD_LISTPOSITION, nHighlight);
        }else if (mListMode == 2) {
            PrefsHelper.SetInteger(PrefsHelper.PREF_FUNC_FIRSTPOSITION, nPosition);
            PrefsHelper.SetInteger(PrefsHelper.PREF_FUNC_LISTPOSITION, nHighlight);
        } else if (mListMode == 3) {
            PrefsHelper.SetInteger(PrefsHelper.PREF_RECORD_FIRSTPOSITION, nPosition);
            PrefsHelper.SetInteger(PrefsHelper.PREF_RECORD_LISTPOSITION, nHighlight);
        }else if (mListMode == 4) {
            PrefsHelper.SetInteger(PrefsHelper.PREF_RECOGNIZE_FIRSTPOSITION, nPosition);
            PrefsHelper.SetInteger(PrefsHelper.PREF_REGCOGNIZE_LISTPOSITION, nHighlight);
        }
    }

    /**
     * The receiver is unregistered only if it is still registered, because a child screen may
     * already have dropped it.
     */
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (mBreceiver) {
            TtsNoteApplication.APP_CONTEXT.unregisterReceiver(mDynamicReceiver);
            mBreceiver = false;
        }
        mDynamicReceiver = null;
    }

    /**
     * Attaches the tap, long-press and scroll listeners to the list.
     */
    private void initRecyclerView() {
        layoutManager = new LinearLayoutManager(mActivity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // The activity lock is set before a detail screen starts and cleared in
                // onActivityResult, so a second tap cannot launch it twice.
                if (CommonTools.GetActivityLock())
                    return;
                if (noteAdapter.GetEmptyMode())
                    return;
                // cleared only when a folder is opened in file browsing mode
                boolean bSendToDetail = true;

                // Outside multiselection the first tap only highlights a row, and a tap on the
                // already highlighted row opens it the way the mode requires.
                if (noteAdapter.getMultimode() == false) {
                    Note note = noteAdapter.getItem(position);
                    if(mListCallback != null && mListCallback.onItemClick(parent, view, position, id))
                        return;

                    if (noteAdapter.getHighlight() == position) {
                        mTouchedPosition = -1;
                        if (mListMode == 0) {
                            Intent intent = new Intent(mActivity, NoteSentenceActivity.class);
                            intent.putExtra("note", (Parcelable) note);
                            intent.putExtra("position", position);
                            intent.putExtra("intent_editmode", false);
                            TransitionHelper.createSafeTransitionParticipants(mActivity, false,
                                    new Pair<View, String>(view.findViewById(R.id.substring), mActivity.getString(R.string.sharedelement_note_mainstring)));
                            CommonTools.SetActivityLock(true);
                            mActivity.startActivityForResult(intent, 6);
                        } else if (mListMode == 1) {
                            Intent intent = new Intent(mActivity, WordDetailActivity.class);
                            intent.putExtra("word", note.getTitle());
                            intent.putExtra("trans", note.getContent());
                            intent.putExtra("phonetic", note.getThirdstring());
                            intent.putExtra("creation", note.getCreation());
                            if (mBreceiver) {
                                TtsNoteApplication.APP_CONTEXT.unregisterReceiver(mDynamicReceiver);
                                mBreceiver = false;
                            }
                            Pair<View, String>[] pairs = TransitionHelper.createSafeTransitionParticipants(mActivity, false,
                                    new Pair<View, String>(view.findViewById(R.id.mainstring), mActivity.getString(R.string.sharedelement_note_mainstring)),
                                    new Pair<View, String>(view.findViewById(R.id.substring), mActivity.getString(R.string.sharedelement_note_substring)));
                            ActivityOptionsCompat options = ActivityOptionsCompat.
                                    makeSceneTransitionAnimation(mActivity, pairs);
                            CommonTools.SetActivityLock(true);
                            mActivity.startActivityForResult(intent, 3, options.toBundle());
                            StopPlay(true);
                        } else if (mListMode == 2) {
                            // Functions open only if Consume(50, true) succeeds; otherwise the tap
                            // ends here, before the highlight moves.
                            if(!PrefsHelper.getInstance().Consume(50, true)){
                                return;
                            }
                            Intent intent = new Intent(mActivity, LorleRixActivity.class);
                            intent.putExtra("func", note.getTitle());
                            intent.putExtra("picture", "");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mActivity.startActivity(intent);
                            CommonTools.Log("");
                        } else if (mListMode == 4) {
                            Intent intent = new Intent(mActivity, PictureShowActivity.class);
                            if(FileBrowse.CheckFile(note.getTitle())) {
                                intent.putExtra("picture_path", note.getTitle());
                                mActivity.startActivity(intent);
                            }
                            else
                                CommonTools.showToast("文件不存在");
                        }else if (mListMode == 12) {
                            //save the first visible position
                            if ((note.getType() & 2) != 0) {
                                // Type bit 2 opens the entry as a folder: the current view is
                                // pushed and the entry's content path is listed. Type bit 1 hands
                                // the entry to the host through 105.
                                mPositionStack.push(new FilePositions(mListview.getFirstVisiblePosition(), noteAdapter.getHighlight()));
                                UpdateFilesList(note.getContent());
                                bSendToDetail = false;
                            } else if ((note.getType() & 1) != 0){
                                ClickTitleButton(105);
                            }
                        }
                    }
                }
                if(LongTextTts.getInstance().isPlaying() && !noteAdapter.getMultimode())
                    LongTextTts.getInstance().GetNotePosition();
                // Opening a folder replaces the list, so the old position must not become the
                // highlight of the new listing.
                if(bSendToDetail){
                    noteAdapter.setHighlight(position);
                }
                setItemSelectedOrUnselected(view, position);
            }
        });
        // A long press starts multiselection with only the pressed row selected. Selection is
        // cleared first, so setItemSelectedOrUnselected adds this row rather than toggling it off.
        mListview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (noteAdapter.getMultimode())
                    return false;
                if (noteAdapter.GetEmptyMode())
                    return false;
                if(!mEnableMultimode)
                    return false;
                if(mListCallback != null && mListCallback.onItemLongClick(parent, view, position, id))
                    return true;
                CommonTools.Log("ListFragment,onItemLongClick,position = " + position);
                noteAdapter.setMultimode(true);
                noteAdapter.setHighlight(position);
                noteAdapter.clearSelectedItems(false);
                setItemSelectedOrUnselected(view, position);
                noteAdapter.NotifyList();
                return true;
            }
        });
        mListview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                mVisibleCount = visibleItemCount;
                // The first visible row is kept only when the list has items, so an empty interim
                // list cannot reset it to 0.
                if (totalItemCount != 0) {
                    mFirstVisibleItem = firstVisibleItem;
                }
            }
        });
    }

    public void initData(boolean bShowing, boolean bHideAnimation) {
        setShowing(bShowing);

        if (!bHideAnimation) {
            mListview.scheduleLayoutAnimation();
        }
    }

    /**
     * Order matters: listeners first, then the adapter and data, then the title listener, and
     * finally ResetAll, which builds the title buttons from the new adapter.
     */
    public void init(){
        CommonTools.Log("ListFragement,init,listmode = " + mListMode);
        initRecyclerView();
        Intent intent = mActivity.getIntent();
        initNotesList(intent);
        initTitle();
        ResetAll();
        CommonTools.Log("ListFragement,end,listmode = " + mListMode);
    }

    /**
     * The host receives a Note whose content is the folder path and returns that folder's entries.
     * A null result leaves the current listing in place.
     */
    private void UpdateFilesList(String path) {
        if(mListCallback != null) {
            Note filter = new Note();
            filter.setContent(path);
            ArrayList<Note> newlist = mListCallback.updateData(filter);
            if(newlist != null) {
                noteAdapter.NewList(newlist);
                noteAdapter.NotifyList();
                prepareTitle();
            }
        }
    }

    public void NewList(ArrayList<Note> notes) {
        noteAdapter.NewList(notes);
        noteAdapter.NotifyList();
    }

    public int getFirstVisiblePosition(){
        if(mListview == null)
            return -1;
        return mListview.getFirstVisiblePosition();
    }

    /**
     * The list stays transparent until animateListView, which hides the rebuild. Host data wins
     * over the per-mode sources, and search mode gets an empty adapter. In notes mode, if
     * RecallService has no notes yet, the method returns early and onEventMainThread builds the
     * list when NotesLoadedEvent arrives.
     */
    public void initNotesList(Intent intent) {
        mListview.setAlpha(0);
        CommonTools.PerfLog("init list,list mode = " + mListMode);
        int nNextPosition = -1;
        ArrayList<Note> notes = null;
        if(mListCallback != null)
            notes = mListCallback.updateData(null);
        if (notes != null){
            noteAdapter = new ListAdapter(mActivity, notes, "空");
        }
        else if(!mSearchMode) {
            if (mListMode == 0) {
                notes = RecallService.GetNotes();
                if(notes == null){
                    CommonTools.Log("LISTMODE_NOTE,items = null");
                    return;
                }
                CommonTools.Log("LISTMODE_NOTE,items = " + notes.size());
                noteAdapter = new ListAdapter(mActivity, notes, "请新增笔记");
                nNextPosition = PrefsHelper.getInstance().GetNoteListPosition();
                mFirstListPos = PrefsHelper.GetInteger(PrefsHelper.PREF_NOTE_FIRSTPOSITION, -1);
            } else  if (mListMode == 6){
                ArrayList<Note> items = DbHelper.getFavorStocks();
                noteAdapter = new ListAdapter(mActivity, items, "请搜索并添加股票");
                nNextPosition = PrefsHelper.getInstance().GetStockListPosition();
            }
            else if (mListMode == 1) {
                ArrayList<Note> items = DbHelper.getInstance().getFavorWords();
                CommonTools.Log("LISTMODE_FAVORWORD,items = " + items.size());
                noteAdapter = new ListAdapter(mActivity, items, "请新增或查找单词");
                nNextPosition = PrefsHelper.getInstance().GetWordListPosition();
                mFirstListPos = PrefsHelper.GetInteger(PrefsHelper.PREF_WORD_FIRSTPOSITION, -1);
            }
            else if (mListMode == 2) {
                ArrayList<Note> items = DbHelper.getInstance().getFunctions();
                CommonTools.Log("LISTMODE_FUNCTIONS,items = " + items.size());
                noteAdapter = new ListAdapter(mActivity, items, "请编辑函数");
                nNextPosition = PrefsHelper.getInstance().GetFunctionsPosition();
                mFirstListPos = PrefsHelper.GetInteger(PrefsHelper.PREF_FUNC_FIRSTPOSITION, -1);
            } else if (mListMode == 3) {
                ArrayList<Note> items = DbHelper.getInstance().getRecords();
                CommonTools.Log("LISTMODE_RECORD,items = " + items.size());
                noteAdapter = new ListAdapter(mActivity, items, "可在桌面上长按图标来新增记录");
                nNextPosition = PrefsHelper.getInstance().GetRecordsPosition();
                mFirstListPos = PrefsHelper.GetInteger(PrefsHelper.PREF_RECORD_FIRSTPOSITION, -1);
            }
            else if (mListMode == 4) {
                initScanPic();
                ArrayList<Note> items = DbHelper.getInstance().getRecognizes();
                CommonTools.Log("LISTMODE_REGCOGNIZE,items = " + items.size());
                noteAdapter = new ListAdapter(mActivity, items, "扫描图库并识别文字");
                nNextPosition = PrefsHelper.getInstance().GetListPosition(PrefsHelper.PREF_REGCOGNIZE_LISTPOSITION);
                mFirstListPos = PrefsHelper.GetInteger(PrefsHelper.PREF_RECOGNIZE_FIRSTPOSITION, -1);
            }
        }else{
            ArrayList<Note> items = new ArrayList<Note>();
            noteAdapter = new ListAdapter(mActivity, items, "空");
            noteAdapter.SetEmptyMode(true);
        }

        noteAdapter.setListMode(mListMode);
        noteAdapter.setFolderMode(mFolderMode);
        mListview.setAdapter(noteAdapter);
        noteAdapter.SetListView(mListview);

        CommonTools.MonkeyLog("OnCreate mActivity = " + mActivity +",adapter = " + noteAdapter);
        //restore the last scroll position.
        if (mListview != null && noteAdapter.getCount() > 0) {
            restoreListScrollPosition();
        }
        animateListView();
        // Highlight choice: the mode's saved position, else the pending mHighlight, else 0. For
        // example, no saved position with mHighlight 4 highlights 4.
        if(nNextPosition == -1)
            nNextPosition = (mHighlight == -1) ? 0 : mHighlight;
        setHighlight(nNextPosition);

        CommonTools.NotifyAdapter(mActivity, noteAdapter);
        CommonTools.PerfLog("init list end,list mode = " + mListMode + ",size = " + noteAdapter.getCount());
        final String intentAction = intent.getAction();
        if (Intent.ACTION_VIEW.equals(intentAction) && intent.getCategories() != null && intent.getCategories().contains("android.intent.category.BROWSABLE")) {
            searchTags = intent.getDataString();
            goBackOnToggleSearchLabel = true;
        }
    }

    public void setListCallback(listCallback callback) {
        mListCallback = callback;
    }

    public void setFolderMode(boolean bFolderMode) {
        mFolderMode = bFolderMode;
        if (noteAdapter != null)
            noteAdapter.setFolderMode(mFolderMode);
    }
    public void setImportMode(boolean bImportMode) {
        mImportMode = bImportMode;
    }
    /**
     * Before the adapter exists the position is only stored, and initNotesList applies it later.
     */
    public void setHighlight(int position) {
        if (noteAdapter != null) {
            noteAdapter.setHighlight(position);
            noteAdapter.NotifyList();
            prepareTitle();
            UpdateListSelection();
        } else {
            mHighlight = position;
        }
    }

    /**
     * Reads the navigation code from preferences. A code not in the predefined list is parsed as a
     * category id and its name is looked up. It also builds the listener that receives paths from
     * the file picker dialog.
     */
    public void initTitle(){
        String[] navigationList = mActivity.getResources().getStringArray(R.array.navigation_list);
        String[] navigationListCodes = mActivity.getResources().getStringArray(R.array.navigation_list_codes);

        String navigationCode = TtsNoteApplication.APP_PREFS.getString("navigation", navigationListCodes[0]);
        int navigationPos = Arrays.asList(navigationListCodes).indexOf(navigationCode);
        String activityTitle = null;
        if (navigationPos >= 0 && navigationPos < navigationListCodes.length) {
            // pre-defined navigation element
            activityTitle = navigationList[navigationPos];
        } else {
            // user-defined category
            DbHelper db = DbHelper.getInstance();
            Category category = db.getCategory(Long.parseLong(navigationCode));
            if (category != null)
                activityTitle = category.getName();
            else
                activityTitle = "";
        }
        if (activityTitle == null)
            activityTitle = mActivity.getString(R.string.title_activity_list);

        mDlglistener = new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(String[] files) {
                if(mListMode == 0)
                    ImportTxt(files);
                else if(mListMode == 4)
                    SelectReconizeFolder(files);
            }
        };
    }

    /**
     * In multiselection a tap adds or removes the row. Removing the last selected row ends
     * multiselection, for example deselecting row 3 when it was the only one. The title and saved
     * head position are then refreshed.
     */
    private void setItemSelectedOrUnselected(View view, int position) {
        Note note = noteAdapter.getItem(position);

        // put or remove the note id to the selection
        if (noteAdapter.getMultimode()) {
            SparseBooleanArray currentSelection = noteAdapter.getSelectedItems();
            if (currentSelection.indexOfKey(position) < 0)
                noteAdapter.addSelectedItem(position, false);
            else
                noteAdapter.removeSelectedItem(position, false);

            if (noteAdapter.getSelectedItems().size() == 0) {
                noteAdapter.setMultimode(false);
            }
        }

        // request to refresh the view contents and the action mode menu
        noteAdapter.NotifyList();
        prepareActionModeMenu();
        SaveHeadPosition();
    }

    public void onSaveInstanceState(Bundle outState) {
        refreshListScrollPosition();
        outState.putInt(LIST_VIEW_POSITION, listViewPosition);
        outState.putInt(LIST_VIEW_POSITION_OFFSET, listViewPositionOffset);
        outState.putString("searchQuery", searchQuery);
        outState.putString("searchTags", searchTags);
    }

    /**
     * The offset is the first child's top in pixels, so restoreListScrollPosition can put the row
     * back where it was and not just at the top.
     */
    private void refreshListScrollPosition() {
        if (null != mListview) {
            listViewPosition = mListview.getFirstVisiblePosition();
            View v = mListview.getChildAt(0);
            listViewPositionOffset = (v == null) ? (int) mActivity.getResources().getDimension(R.dimen.vertical_margin) : v.getTop();
        }
    }

    /**
     * Rebuilds the title buttons, hint and back arrow from the current mode, selection and
     * highlight. It returns false when the title or adapter is missing. It ends with
     * CheckPlayStatus, which sets the play icon over the new buttons.
     */
    private boolean prepareTitle() {
        if(mTitle == null)
            return false;
        if(noteAdapter == null)
            return false;
        Note note = noteAdapter.getItem(noteAdapter.getHighlight());
        if (noteAdapter.getMultimode()){
            mTitle.SetBackVisible(true);
            int[] nButtonList = new int[]{100, 101, 103};
            // The notes' selection has the menu that exports it (OnTitleButtonClick).
            boolean bHaveMenu = (mListMode == 0);
            if(mListMode == 3 ||
                    mListMode == 2 ||
                    mListMode == 4)
                nButtonList = new int[]{101, 103};
            if(mMultiTitleButtonIDs != null){
                nButtonList = mMultiTitleButtonIDs;
                bHaveMenu = mMultiTitileMenu;
            }
            mTitle.SetTitle("选中" + noteAdapter.getSelectedItems().size() + "个");
            mTitle.SetButtonsVisible(nButtonList);
            mTitle.SetButtonMenu(bHaveMenu);
        }
        else {
            boolean menu = false;
            int[] nButtonList = new int[]{};
            if(mTitleButtonIDs != null){
                nButtonList = mTitleButtonIDs;
                if(mSearchMode)
                    mTitle.SetHint(mTitleHint);
            }
            else if (mListMode == 0) {
                nButtonList = new int[]{0, 1, 3};
                mTitle.SetHint("搜索笔记");
                menu = true;
            }
            else if (mListMode == 1) {
                nButtonList = new int[]{0, 1};
                mTitle.SetHint("搜索单词");
            }
            else if (mListMode == 2){
                nButtonList = new int[]{1};
                mTitle.SetHint("搜索函数");
            }
            else if (mListMode == 3) {
                nButtonList = new int[]{1};
                mTitle.SetHint("搜索记录");
            }
            else if (mListMode == 4) {
                nButtonList = new int[]{0, 4};
                mTitle.SetHint("搜索照片:" + PrefsHelper.getInstance().GetRecognizeFolders());
            }else if(mListMode == 6){
                nButtonList = new int[]{0};
                mTitle.SetHint("搜索股票");
                mHandler.postDelayed(mSearchRunable, 61 * 1000);
            }else if(mListMode == 12){
                // In file browsing mode the buttons follow the highlighted entry. An entry with
                // neither type bit gets none, and neither does a folder outside folder mode. An
                // .mp3 gets play and share, a .txt outside import mode gets share, and anything
                // else gets select.
                if ((note.getType() & 1) == 0 && ((note.getType() & 2) == 0 || !mFolderMode))
                    nButtonList = new int[]{};
                else if (note.getTitle().endsWith(".mp3"))
                    nButtonList = new int[]{0, 216};
                else if (note.getTitle().endsWith(".txt") && !mImportMode)
                    nButtonList = new int[]{216};
                else
                    nButtonList = new int[]{105};
            }else if(mListMode == 9){
                // Mode 9 offers button 10 when the highlighted note has an audio file and button 9
                // otherwise, next to play.
                if(hasAudioFile(true))
                    nButtonList = new int[]{0, 10};
                else
                    nButtonList = new int[]{0, 9};
                mTitle.SetTitle(mTitleString);
                menu = true;
            }

            if(!mShowBackArrow)
                mTitle.SetBackVisible(false);
            else
                mTitle.SetBackVisible(true);
            mTitle.SetButtonsVisible(nButtonList);
            mTitle.SetButtonMenu(menu);
        }
        if (mSearchMode)
            mTitle.SetBackVisible(true);
        CheckPlayStatus();
        return true;
    }

    /**
     * Returns false when nothing is highlighted, that is, when the highlight is negative.
     */
    private boolean hasAudioFile(boolean notemode) {
        int position = noteAdapter.getHighlight();
        return (position >= 0) ? CommonTools.hasAudioFile(noteAdapter.getItem(position), notemode) : false;
    }


    public void ShowBackArrow(boolean bShowArrow) {
        mShowBackArrow = bShowArrow;
    }

    public void setParentNote(Note note, int nType) {
        noteAdapter.setParentNote(note, nType);
    }
    private void prepareActionModeMenu() {
        prepareTitle();
    }

    /**
     * Adds every row to the selection and then redraws once.
     */
    private void selectAllNotes() {
        for (int i = 0; i < noteAdapter.getCount(); i++)
            noteAdapter.addSelectedItem(i, false);
        // refresh view and action mode
        noteAdapter.NotifyList();
        prepareActionModeMenu();
    }

    public void NotifyList() {
        noteAdapter.NotifyList();
    }

    /**
     * Stops playback and asks for confirmation before rEmptyTrash runs on a new thread. The cloud
     * checkbox appears only for notes when the session is logged in.
     */
    private void deleteItems() {
        StopPlay(true);
        CommonAlert alert = new CommonAlert(mActivity, "", mActivity.getString(R.string.delete_note_confirmation), mActivity.getString(R.string.ok), false);
        alert.SetConfirmListener(new CommonAlert.IConfirm(){
            @Override
            public void OnConfirm(String[] items, String edit, boolean checked, boolean mailstatus) {
                if (mListMode == 0)
                    mDeleteCloudItem = mailstatus;
                else
                    mDeleteCloudItem = false;
                Thread thread = new Thread(rEmptyTrash);
                thread.start();
            }
        });
        if(mListMode == 0 && mSession.isLoggedIn()) {
            alert.checkBoxPrompt("同时删除云端条目");
        }
        alert.Show();
    }

    /**
     * Collects the selected notes first and removes them afterwards, so every position is read
     * before the list changes.
     */
    private void deleteNotesExecute() {
        CommonTools.Log("");
        List<Note> toDelete = new ArrayList<>();
        SparseBooleanArray checked = noteAdapter.getSelectedItems();
        for (int i = 0; i < checked.size(); ++i) {
            int nPosition = checked.keyAt(i);
            toDelete.add(noteAdapter.getItem(nPosition));
        }
        if(mDeleteCloudItem) {
            JSONArray filelist = new JSONArray();
            for (Note note : toDelete) {
                filelist.put(note.getUploadFile() + ".zip");
            }
            HttpTools.DeleteFiles(mActivity, filelist);
        }
        // delete notes
        noteAdapter.remove(toDelete, false);
        NoteHelperWechat.delete(mActivity, toDelete);
        toDelete.clear();
        noteAdapter.NotifyList();
    }

    /**
     * Opens the note to be edited in its activity
     */
    void editNote(Note note, int position) {
        // Records the scroll head before the detail screen covers the list.
        refreshListScrollPosition();

        switchToDetail(note, position);
    }

    /**
     * Shows the detail activity of the note
     */
    public void switchToDetail(Note note, int position) {
        CommonTools.Log("switchToDetail");
        if (mActivity == null)
            return;
        Intent intent = new Intent(mActivity, NoteDetailActivity.class);
        intent.putExtra("note", (Parcelable) note);
        intent.putExtra("position", position);
        intent.putExtra("intent_editmode", true);
        if(mListMode == 0)
            intent.putExtra("listmode", 9);
        else if(mListMode == 1)
            intent.putExtra("listmode", mListMode);
        if (position == -1) {
            if (mBreceiver) {
                TtsNoteApplication.APP_CONTEXT.unregisterReceiver(mDynamicReceiver);
                mBreceiver = false;
            }
            mActivity.startActivityForResult(intent, 5);
        }
        else {
            if (mBreceiver) {
                TtsNoteApplication.APP_CONTEXT.unregisterReceiver(mDynamicReceiver);
                mBreceiver = false;
            }
            mActivity.startActivityForResult(intent, 6);
        }
    }

    /**
     * Every result re-registers the receiver and releases the activity lock set before launch,
     * then reloads the list the result code names.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(!mBreceiver){
            TtsNoteApplication.APP_CONTEXT.registerReceiver(mDynamicReceiver, mFilter);
            mBreceiver = true;
        }
        CommonTools.SetActivityLock(false);
        switch (requestCode) {
            case 3:
                if(mListMode == 1) {
                    if (resultCode == 1) {
                        ArrayList<Note> items = DbHelper.getInstance().getFavorWords();
                        noteAdapter.NewList(items);
                    }
                }
                else if(mListMode == 6){
                    if (resultCode == 4) {
                        ArrayList<Note> items = DbHelper.getFavorStocks();
                        noteAdapter.NewList(items);
                    }
                }else if (mListMode == 0 && resultCode == 5) {
                    noteAdapter.NewList(DbHelper.getInstance().getAllNotes(false));
                }
                CommonTools.NotifyAdapter(mActivity, noteAdapter);
                break;
            case 5:
                if (resultCode == 7) {
                    ArrayList<Note> items = DbHelper.getInstance().getFavorWords();
                    noteAdapter.NewList(items);
                }
                else if (resultCode == 6) {
                    if(noteAdapter.GetEmptyMode()) {
                        ArrayList<Note> items = RecallService.GetNotes();
                        noteAdapter.NewList(items);
                    }
                }
                else if (resultCode == 8) {
                    ArrayList<Note> items = DbHelper.getInstance().getFunctions();
                    noteAdapter.NewList(items);
                }else if (resultCode == 10) {
                    ArrayList<Note> items = DbHelper.getInstance().getRecords();
                    noteAdapter.NewList(items);
                }
                break;
            case 6:
                if (resultCode == 5) {
                    // The detail screen reports the highlight to restore, falling back to 0 when
                    // the extra is absent.
                    noteAdapter.setHighlight(data.getIntExtra("intent_highlight", 0));
                    CheckPlayStatus();
                    CommonTools.NotifyAdapter(mActivity, noteAdapter);
                }
                break;
            case 12:
                if(currentPhotoPath != null) {
                    Intent i = new Intent(mActivity, OcrActivity.class);
                    mActivity.startActivity(i);
                }
                else
                    CommonTools.Log("currentPhotoPath is null");
                break;
            // Request 13 carries a single picked path, which goes to import in notes mode or to
            // the scan folder in recognition mode.
            case 13:
                if (data != null) {
                    String[] result = new String[]{data.getStringExtra("intent_file_path")};
                    if(mListMode == 0)
                        ImportTxt(result);
                    else if(mListMode == 4)
                        SelectReconizeFolder(result);
                }
                break;
            default:
                break;
        }
        noteAdapter.NotifyList();
    }

    /**
     * Delivered on the posting thread. The updated note replaces the row at the reported position.
     */
    public void onEvent(NoteUpdatedEvent noteUpdatedEvent) {
        CommonTools.Log("NoteUpdatedEvent");
        Note note = noteUpdatedEvent.GetNote();
        noteAdapter.replacecurrent(note, noteUpdatedEvent.GetPosition(), true);
    }

    /**
     * Delivered on the main thread and ignored outside notes mode. It builds a fresh adapter over
     * RecallService's notes, the path taken when initNotesList returned early because no notes
     * were loaded yet.
     */
    public void onEventMainThread(NotesLoadedEvent event) {
        if (mListMode != 0)
            return;
        CommonTools.Log("0705,NotesLoadedEvent,notes size = " + RecallService.GetNotes().size());
        ListAdapter adapter;
        noteAdapter = new ListAdapter(mActivity, RecallService.GetNotes(), "请新增笔记");
        adapter = noteAdapter;
        noteAdapter.setListMode(mListMode);
        noteAdapter.setFolderMode(mFolderMode);

        mListview.setAdapter(adapter);
        noteAdapter.SetListView(mListview);
        if (mListview != null && event.notes.size() > 0) {
            restoreListScrollPosition();
        }
        animateListView();
        CommonTools.HideProgressDialog(mActivity);

        CommonTools.NotifyAdapter(mActivity, noteAdapter);
        CommonTools.MonkeyLog("OnCreate mActivity = " + mActivity +",adapter = " + noteAdapter);
    }


    private void animateListView() {
        mListview.setAlpha(1);
    }

    /**
     * If the saved row no longer exists, for example row 40 in a 30-row list, the list scrolls to
     * the top instead.
     */
    private void restoreListScrollPosition() {
        // Setting new scroll position
        if (mListview.getCount() > listViewPosition) {
            mListview.setSelectionFromTop(listViewPosition, listViewPositionOffset);
        } else {
            mListview.setSelectionFromTop(0, 0);
        }
    }

    /**
     * The title-play flag alternates between calls. When set, it is cleared and the current
     * position is returned, so each item comes back twice in a row. Otherwise the flag is set and
     * the next position follows the play-sort setting: 1 repeats, 2 loops, 3 plays once and ends
     * with -1, 4 picks at random, 0 ends at once, and any other value returns 0.
     */
    public int GetNextPosition(int nCurrentPlayPosition, boolean MultiMode) {
        if(noteAdapter == null)
            return -1;
        if (LongTextTts.getTitlePlay()) {
            LongTextTts.setTitlePlay(false);
            return nCurrentPlayPosition;
        } else
            LongTextTts.setTitlePlay(true);

        Note note = noteAdapter.getItem(nCurrentPlayPosition);
        SparseBooleanArray checked = noteAdapter.getSelectedItems();
        int nNextPosition = 0;
        int nSelectorPos = checked.indexOfKey(nCurrentPlayPosition);
        String strPlaysort = PrefsHelper.getInstance().GetPlaysort();
        if (strPlaysort.compareTo("1") == 0) {
            return nCurrentPlayPosition;
        } else if (strPlaysort.compareTo("2") == 0) {//sequence
            // In multiselection the order follows the selection's keys. With keys 2, 5 and 9 and
            // current 5, the next is 9. From 9 the index reaches the size, 3, and wraps to key 2.
            if (MultiMode) {
                nSelectorPos++;
                nNextPosition = (nSelectorPos == checked.size()) ? 0 : nSelectorPos;
                nCurrentPlayPosition = noteAdapter.getSelectedItems().keyAt(nNextPosition);
            } else {
                // Without a selection the position steps through the whole list, so 9 of 10 rows
                // wraps to 0.
                nCurrentPlayPosition++;
                if (nCurrentPlayPosition >= noteAdapter.getCount())
                    nCurrentPlayPosition = 0;
            }
            return nCurrentPlayPosition;
        } else if (strPlaysort.compareTo("3") == 0) {//1 time
            if (MultiMode) {
                nSelectorPos++;
                // Same as the loop case, but running past the last selected key returns -1 to end
                // playback.
                nNextPosition = (nSelectorPos == checked.size()) ? -1 : nSelectorPos;
                if (nNextPosition == -1)//Ended
                    nCurrentPlayPosition = -1;
                else
                    nCurrentPlayPosition = noteAdapter.getSelectedItems().keyAt(nNextPosition);
            } else {
                nCurrentPlayPosition++;
                if (nCurrentPlayPosition >= noteAdapter.getCount())
                    nCurrentPlayPosition = -1;
            }
            return nCurrentPlayPosition;
        } else if (strPlaysort.compareTo("4") == 0) {//random
            Random r = new Random();
            if (MultiMode) {
                int nRandomVisibleMultiplePosition = r.nextInt(checked.size());
                nCurrentPlayPosition = noteAdapter.getSelectedItems().keyAt(nRandomVisibleMultiplePosition);
            } else {
                // Random over all rows, with 0 returned for an empty list to avoid nextInt(0).
                nCurrentPlayPosition = noteAdapter.getCount() > 0 ? r.nextInt(noteAdapter.getCount()) : 0;
            }
            return nCurrentPlayPosition;
        } else if (strPlaysort.compareTo("0") == 0) {//single time
            return -1;
        } else
            return 0;
    }

    public Note getNote(int nPosition) {
        return noteAdapter.getItem(nPosition);
    }
    public int getNextPlayPosition(int nLastPosition) {
        if (noteAdapter.getMultimode()) {
            return GetNextPosition(nLastPosition, true);
        } else {
            return GetNextPosition(nLastPosition, false);
        }
    }

    /**
     * Events for another list mode are ignored. A next position queued on the engine takes
     * precedence and is consumed by resetting it to -1. Otherwise the event's next position is
     * used.
     */
    public void onEvent(PlayTtsEvent event) {
        CommonTools.Log("PlayTtsEvent");
        int nState = event.GetState();
        int nPosition = event.GetPosition();
        int nCurrentFragment = event.GetCurrentFragment();
        if(nCurrentFragment != mListMode){
            CommonTools.Log("nCurrentFragment = " + nCurrentFragment + ",mListMode = " + mListMode + ",not equal,return");
            return;
        }
        int nNewPosition = LongTextTts.getInstance().GetNextPosition();
        int nNewPosEvent = event.GetNexPosition();
        if(nNewPosition != -1)
            LongTextTts.getInstance().SetNextPosition(-1);
        else{
            nNewPosition = nNewPosEvent;
            CommonTools.Log("nState = " + nState + ",position = " + nPosition + ",newPosition = " + nNewPosEvent, 6);
        }
        int nInterval = PrefsHelper.getInstance().GetInterval();

        // State 21 with a real next position means keep playing. Any other state or a -1 position
        // ends playback: the queued next item is dropped, the engine returns to stopped (12) and
        // the icon is refreshed.
        if (nState == 21 && nNewPosition != -1) {
            // The same position again means playback continues on the same item, so the step is
            // posted after 100 ms. A new position is highlighted first, then played after the
            // configured interval, for example 3 seconds becomes 3000 ms. Both steps are posted
            // only while the list is shown and resumed.
            boolean bPositionChanged = false;
            if (mPlayingNotePos != nNewPosition)
                bPositionChanged = true;
            mPlayingNotePos = nNewPosition;
            if (bPositionChanged == false) {
                if (mShowing && mResume){
                    mHandler.postDelayed(mPlayNextRunable, 100);
                }
            } else {
                noteAdapter.setHighlight(nNewPosition);
                noteAdapter.NotifyList();
                if (mShowing && mResume){
                    mHandler.postDelayed(mPlayNextRunable, nInterval * 1000);
                }
            }
        } else {
            LongTextTts.getInstance().SetPlayState(12);
            StopPlay(false);//clear notification
        }
        CommonTools.Log("Play tts event");
    }

    public void setNotePlayPosition(int nPlayPosition, int ntotalTime){
        noteAdapter.setNotePlayPosition(nPlayPosition, ntotalTime);
    }
    /**
     * Vibrates, then finds the tapped view among the title's layout ids. The slot just past the
     * last button is the menu. Its items depend on multiselection and mode, and it pops up instead
     * of running a function. Back and search are checked separately. The function id run is
     * returned, or 0.
     */
    public int OnTitleButtonClick(int id) {
        int nFunction = 0;
        CommonTools.VibrateSingle(mActivity);
        int[] titleList = mTitle.GetLayouID();
        for (int i = 0; i < titleList.length; i++) {
            if (id == titleList[i]) {
                if (i == mTitle.GetButtonNum()) {
                    if (noteAdapter.getMultimode()) {
                        mTitle.SetMenuVisible(new int[]{6});
                    } else if (mListMode == 9) {
                        mTitle.SetMenuVisible(new int[]{5, 6, 210, 212});
                    } else {
                        mTitle.SetMenuVisible(new int[]{2, 211});
                    }
                    mTitle.PopupMenu();
                    break;
                }
                nFunction = mTitle.GetFunction(i);
                ClickTitleButton(mTitle.GetFunction(i));
                break;
            }
        }
        if (id == R.id.title_arrow_back) {
            if(mListCallback == null || !mListCallback.onBackPress())
                onBackPressed();
        }
        if (id == R.id.title_search && !mSearchMode)
            StartSearchActivity();
        return nFunction;
    }

    /**
     * Turning search off clears the adapter's filter string. Turning it on enables the title's
     * search field when a title exists.
     */
    public void setSearchMode(boolean bSearchMode){
        mSearchMode = bSearchMode;
        if (mSearchMode) {
            if (mTitle != null)
                mTitle.SetSearchEnable(bSearchMode);
        }
        else{
            if(noteAdapter != null)
                noteAdapter.setSearchString(null);
        }
    }

    public boolean getSearchMode() {
        return mSearchMode;
    }
    /**
     * Keeps the current items but switches the adapter to its empty state with the given hint.
     */
    public void EmptyList(String sHint) {
        noteAdapter.SetEmptyString(sHint);
        noteAdapter.SetEmptyMode(true);
        noteAdapter.NotifyList();
    }
    public void UpdateList(ArrayList<Note> items) {
        noteAdapter.NewList(items);
        noteAdapter.NotifyList();
    }
    public boolean isListUpdated(){
        return noteAdapter.Updated();
    }
    /**
     * The stored ids override the per-mode list the next time prepareTitle runs outside
     * multiselection.
     */
    public void SetTitleButtons(int[] nButtons, int nNum, boolean bMenu){
        if(nButtons != null)
            mTitle.SetButtonsVisible(nButtons);
        mTitle.SetButtonMenu(bMenu);
        mTitleButtonIDs = nButtons;
    }
    /**
     * nButtons must not be null, because its length is read here. The count is capped by
     * CheckButtonNum.
     */
    public void SetMultiTitleButtons(int[] nButtons, int nNum, boolean bMenu){
        mMultiTitleButtonIDs = nButtons;
        mMultiTitileMenu = bMenu;
        mMultiTitleButtonNum = CheckButtonNum(nButtons.length, nNum);
    }

    public void EnableMultimode(boolean bEnable) {
        mEnableMultimode = bEnable;
    }

    public void SetTitleHint(String sHint) {
        mTitleHint = sHint;
    }

    /**
     * Registered on the application context while mBreceiver is true. tts_play is handled only
     * when the list is shown, resumed and the broadcast targets this mode. State 21 is forwarded
     * to onEvent, and any other valid state stops. Each sync action reloads the list only in its
     * own mode, and bList limits the redraw to cases where the list was replaced.
     */
    class DynamicReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context ctx, Intent intent) {
            boolean bList = true;
            if(intent.getAction().compareTo("tts_play") == 0){
                if(!mShowing || !mResume)
                    return;
                int nPlaystate = intent.getIntExtra("tts_play_state", -1);
                int nCurrentFragment = intent.getIntExtra("current_fragment", 0);
                if(nCurrentFragment != mListMode)
                    return;
                if (nPlaystate != -1){
                    int nPosition = intent.getIntExtra("tts_play_position", -1);
                    LongTextTts.getInstance().SetLock(false);
                    LongTextTts.getInstance().HandleState(mActivity, nPlaystate);
                    int nNewPosition = intent.getIntExtra("tts_play_newposition", -1);
                    if (nPlaystate == 21) {
                        onEvent(new PlayTtsEvent(nPlaystate, nPosition, nCurrentFragment, nNewPosition));
                    }
                    else
                        StopPlay(false);
                }
                bList = false;
            }
            else if(intent.getAction().compareTo("tts_action_notes_sync") == 0){
                if(mListMode == 0) {
                    ArrayList<Note> items = DbHelper.getInstance().getAllNotes(false);
                    CommonTools.Log("LISTMODE_NOTE");
                    if (noteAdapter != null)
                        noteAdapter.NewList(items);
                    else
                        bList = false;
                }
                else
                    bList = false;
            }
            else if(intent.getAction().compareTo("tts_action_words_sync") == 0){
                if(mListMode == 1) {
                    ArrayList<Note> items = DbHelper.getInstance().getFavorWords();
                    CommonTools.Log("LISTMODE_FAVORWORD,items = " + items.size());
                    if (noteAdapter != null)
                        noteAdapter.NewList(items);
                    else
                        bList = false;
                }
                else
                    bList = false;
            }else if(intent.getAction().compareTo("tts_action_funcs_sync") == 0){
                if(mListMode == 2) {
                    ArrayList<Note> items = DbHelper.getInstance().getFunctions();
                    CommonTools.Log("LISTMODE_FAVORWORD,items = " + items.size());
                    if (noteAdapter != null)
                        noteAdapter.NewList(items);
                    else
                        bList = false;
                }
                else
                    bList = false;
            }else if(intent.getAction().compareTo("tts_action_records_sync") == 0){
                if(mListMode == 3) {
                    ArrayList<Note> items = DbHelper.getInstance().getRecords();
                    CommonTools.Log("LISTMODE_FAVORWORD,items = " + items.size());
                    if (noteAdapter != null)
                        noteAdapter.NewList(items);
                    else
                        bList = false;
                }
                else
                    bList = false;
            }
            else
                bList = false;
            if(bList)
                noteAdapter.NotifyList();
        }

    }
    /**
     * Hooks the host gives through setListCallback. The boolean methods consume an event by
     * returning true. updateData receives null for the initial load and a Note holding a folder
     * path when browsing.
     */
    public interface listCallback{
        public void SelectFile(String sPath);
        public ArrayList<Note> updateData(Note note);
        public boolean onBackPress();
        public boolean onItemClick(AdapterView<?> parent, final View view, final int position, long id);
        public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id);
        public boolean ClickTitleButton(int id);
    }
    /**
     * Caps the count at both the number of buttons given and 4, for example (6 buttons, asked 5)
     * gives 4 and (2 buttons, asked 3) gives 2.
     */
    private int CheckButtonNum(int nButtons, int nNum) {
        if(nNum > nButtons)
            nNum = nButtons;
        if(nNum > 4)
            nNum = 4;
        return nNum;
    }
    /**
     * Snapshot of a folder listing's first visible row and highlight, pushed before entering a
     * subfolder.
     */
    private class FilePositions{
        private int mFirstItemPosition;
        private int mHighlight;
        public FilePositions(int first, int highlight){
            mFirstItemPosition = first;
            mHighlight = highlight;
        }
        public int getFirstItemPosition() {
            return mFirstItemPosition;
        }

        public int getHighlight() {
            return mHighlight;
        }
    }
    /**
     * On a worker thread behind a progress dialog, deletes the cached audio file of every row.
     * Rows whose parsed anchor id is 1000 are switched to the default anchor from preferences. The
     * title is rebuilt on the UI thread afterwards, which may change the button that depends on
     * audio files.
     */
    private void ClearCache() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < noteAdapter.getCount(); i++) {
                    Note note = noteAdapter.getItem(i);
                    SentenceParser parser = new SentenceParser(note.getContent(), note.getAnchor(), true);
                    int nID = parser.getAnchorID();
                    String sSentence = parser.getContent();
                    TtsFile ttsFile = CommonTools.getAudioFile(nID, sSentence);
                    if(ttsFile != null) {
                        DbHelper.getInstance().deleteTtsFile(ttsFile);
                    }
                    if(nID == 1000) {
                        String sAnchor = PrefsHelper.getInstance().GetDefaultAnchor();
                        noteAdapter.setAnchor(i, sAnchor, false);
                    }
                }
                noteAdapter.NotifyList();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CommonTools.NotifyAdapter(mActivity, noteAdapter);
                        prepareActionModeMenu();
                        CommonTools.HideProgressDialog(mActivity);
                        CommonTools.showToast("此笔记中的所有音频文件已经清空.");
                    }
                });
            }
        });
        CommonTools.ShowProgressDialog(mActivity, 100, null);
        thread.start();
    }
}
