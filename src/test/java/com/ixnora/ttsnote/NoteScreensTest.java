/*
 * Drives the main screen's notes list under Robolectric through the screens it starts for results.
 * Each started activity is built from its captured intent, and its result is handed back by hand
 * with receiveResult. Most tests follow the same order: act on the main screen, take the next
 * started intent, build and work that activity, feed its result code and intent to the caller,
 * then wait for the list. Notes go straight into the shared DbHelper database through add. Checks
 * read both the visible rows and the stored notes by title, so every test uses titles of its own.
 * Import, export and help are reached through the popup menu that the extend button opens.
 */
package com.ixnora.ttsnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.ixnora.ttsnote.db.DbHelper;
import com.ixnora.ttsnote.engine.ListAdapter;
import com.ixnora.ttsnote.models.Note;
import com.ixnora.ttsnote.utils.InstructActivity;
import com.ixnora.ttsnote.views.SearchUserActivity;
import com.sp.ispeecher.Tools.FileBrowse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens the notes list of the main screen starts, and what the list does with their
 * results: editing, reading from a sentence, import, export and delete of selected notes, the
 * tutorial.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteScreensTest {

    /**
     * Built anew before each test; its activity is the caller that every faked result is delivered
     * to.
     */
    private MainScreen main;

    @Before
    public void startMainScreen() throws Exception {
        // Import and export ask for "all files access" first.
        Context app = RuntimeEnvironment.getApplication();
        // The storage app op is allowed for this app's uid and package before start(), so it is
        // already in place when the screen is created.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        main = MainScreen.start();
    }

    /**
     * The progress dialog the import and export show is hidden a second after they end; it is
     * kept in a static, so it must be gone before the next test's screen.
     */
    @After
    public void letTheProgressDialogClose() throws Exception {
        // Settling repeatedly lets work posted during one pass run in a later one; eight passes is
        // the count these tests rely on to see the delayed hide happen.
        for (int i = 0; i < 8; i++) {
            main.settle();
        }
    }

    @Test
    public void anEditedNoteKeepsItsIdAndShowsTheNewText() throws Exception {
        // The stored id is compared at the end, so saving must update this note rather than store
        // a second one.
        Note before = add("旅行计划", "周末去海边。");
        // An existing note is edited from the search screen that the list's search field opens.
        main.activity.findViewById(R.id.title_search).performClick();
        // The search field starts SearchUserActivity for a result; Robolectric does not launch it,
        // so the test builds it from the captured intent.
        ShadowActivity.IntentForResult search = shadowOf(main.activity).getNextStartedActivityForResult();
        assertEquals(3, search.requestCode);
        SearchUserActivity searchScreen = Robolectric.buildActivity(SearchUserActivity.class, search.intent).setup().get();
        ((EditText) searchScreen.findViewById(R.id.title_search)).setText("旅行计划");
        ListView results = searchScreen.findViewById(R.id.list);
        // Row 0 of the results is clicked after filtering by the old title, which starts the
        // editor for a result with request code 6.
        results.performItemClick(results.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult open = shadowOf(searchScreen).getNextStartedActivityForResult();
        assertEquals(6, open.requestCode);

        NoteDetailActivity detail = Robolectric.buildActivity(NoteDetailActivity.class, open.intent).setup().get();
        ((EditText) detail.findViewById(R.id.note_detail_title)).setText("旅行安排");
        ((EditText) detail.findViewById(R.id.note_detail_content)).setText("周六去山里。");
        // title_button_0 saves; the editor answers with result code 5, which the search screen
        // then receives as its own child's result.
        detail.findViewById(R.id.title_button_0).performClick();
        assertEquals(5, shadowOf(detail).getResultCode());
        shadowOf(searchScreen).receiveResult(open.intent, 5, shadowOf(detail).getResultIntent());
        // Backing out sets the search screen's result, which goes to the main screen with no data,
        // so the list has to pick up the new title from the database itself.
        searchScreen.onBackPressed();
        shadowOf(main.activity).receiveResult(search.intent, shadowOf(searchScreen).getResultCode(), null);
        main.waitFor(() -> listed("旅行安排"));

        // With the old title gone from the rows, the edit replaced the row instead of adding one
        // beside it.
        assertFalse(main.rows(), listed("旅行计划"));
        Note after = stored("旅行安排");
        assertEquals(before.get_id(), after.get_id());
        assertEquals("周六去山里。", after.getContent());
    }

    @Test
    public void aNewWordFromTheWordsTabIsListedAndNotStoredTwice() throws Exception {
        // Switches to the second tab; the checks below search every pager page, because this list
        // need not be the one main.list() returns.
        main.activity.findViewById(R.id.llSecond).performClick();
        main.settle();
        for (int i = 0; i < 2; i++) {
            main.pressTitle("新建");
            ShadowActivity.IntentForResult open = shadowOf(main.activity).getNextStartedActivityForResult();
            // The editor is told which list it serves through the listmode extra, here 1.
            assertEquals(1, open.intent.getIntExtra("listmode", 0));
            NoteDetailActivity detail = Robolectric.buildActivity(NoteDetailActivity.class, open.intent).setup().get();
            ((EditText) detail.findViewById(R.id.note_detail_title)).setText("lighthouse");
            ((EditText) detail.findViewById(R.id.note_detail_content)).setText("n. 灯塔");
            detail.findViewById(R.id.title_button_0).performClick();
            main.settle();
            // The second time the word book holds it already.
            assertEquals(i == 0 ? 7 : Activity.RESULT_CANCELED, shadowOf(detail).getResultCode());
            // Each result, accepted or cancelled, is delivered, so both passes go through the main
            // screen's result handling.
            shadowOf(main.activity).receiveResult(open.intent, shadowOf(detail).getResultCode(), null);
            main.waitFor(() -> anyListShows("lighthouse"));
        }

        // Only the second save should toast that the word exists; the latest toast is read after
        // both passes.
        assertEquals(main.activity.getString(R.string.word_exists), ShadowToast.getTextOfLatestToast());
        assertTrue(anyListShows("lighthouse"));
        // The stored rows are counted, because a list showing one row could still sit over two
        // stored copies.
        int stored = 0;
        for (Note word : DbHelper.getFavorWords()) {
            stored += word.getTitle().equals("lighthouse") ? 1 : 0;
        }
        assertEquals(1, stored);
    }

    @Test
    public void readingFromSentenceTwoStartsThere() throws Exception {
        // Three lines, each one sentence, so the sentence screen is expected to list three rows,
        // indexed 0 to 2.
        add("三句话", "第零句。\n第一句。\n第二句。");
        ListView list = main.list();
        int row = row("三句话");
        // The first tap on a row highlights it, a second opens its sentences.
        tap(list, row);
        tap(list, row);
        // The second tap starts NoteSentenceActivity for a result with request code 6.
        ShadowActivity.IntentForResult open = shadowOf(main.activity).getNextStartedActivityForResult();
        assertEquals(NoteSentenceActivity.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(6, open.requestCode);

        NoteSentenceActivity sentences = Robolectric.buildActivity(NoteSentenceActivity.class, open.intent).setup().get();
        ListView lines = sentences.findViewById(R.id.note_sentence_list);
        assertEquals(3, lines.getCount());
        // Picking the row at index 2 finishes the sentence screen with result code 5, and its
        // result intent carries the pick back.
        tap(lines, 2);
        assertTrue(sentences.isFinishing());
        assertEquals(5, shadowOf(sentences).getResultCode());
        shadowOf(main.activity).receiveResult(open.intent, 5, shadowOf(sentences).getResultIntent());
        main.settle();

        // The row stays highlighted, and reading the note (ListAdapter.PlayItem) starts at the
        // note's highlight: the sentence picked.
        assertEquals(row, ((ListAdapter) main.list().getAdapter()).getHighlight());
        // Both the note held by the list and the one in the database carry index 2, so the pick
        // was saved, not only shown.
        assertEquals(2, ((Note) main.list().getItemAtPosition(row)).getHighlight());
        assertEquals(2, stored("三句话").getHighlight());
    }

    @Test
    public void aTxtOfTwoChaptersImportsAsTwoNotes() throws Exception {
        // Counted before importing, since the database keeps notes from earlier tests.
        int notes = DbHelper.getInstance().getAllNotes(false).size();
        File txt = new File(RuntimeEnvironment.getApplication().getCacheDir(), "游记.txt");
        // Each heading line starts a chapter, so the text should split into two notes, each titled
        // by its heading and holding the line below it.
        Files.write(txt.toPath(), ("第一章 出发\n清晨我们离开了家。\n第二章 到达\n傍晚到了海边。\n")
                .getBytes(StandardCharsets.UTF_8));
        main.activity.findViewById(R.id.btn_extend).performClick();
        pick("导入笔记");
        ShadowActivity.IntentForResult picker = shadowOf(main.activity).getNextStartedActivityForResult();
        // The file picker runs with request code 13; its answer is faked with the file's path
        // under intent_file_path.
        assertEquals(13, picker.requestCode);
        shadowOf(main.activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("intent_file_path", txt.getPath()));
        // The wait is on the second heading; the first is then checked without waiting.
        main.waitFor(() -> listed("第二章 到达"));

        assertTrue(main.rows(), listed("第一章 出发"));
        assertEquals(notes + 2, DbHelper.getInstance().getAllNotes(false).size());
        assertEquals("清晨我们离开了家。", stored("第一章 出发").getContent().trim());
        assertEquals("傍晚到了海边。", stored("第二章 到达").getContent().trim());
    }

    /** A chapter whose text has a "<--" arrow (and no voice tag) keeps its text on import. */
    @Test
    public void aChapterWithAnArrowKeepsItsText() throws Exception {
        File txt = new File(RuntimeEnvironment.getApplication().getCacheDir(), "路标.txt");
        Files.write(txt.toPath(), "第一章 左转\n路口向左 <-- 这边。\n第二章 右转\n再向右走。\n"
                .getBytes(StandardCharsets.UTF_8));
        main.activity.findViewById(R.id.btn_extend).performClick();
        pick("导入笔记");
        ShadowActivity.IntentForResult picker = shadowOf(main.activity).getNextStartedActivityForResult();
        shadowOf(main.activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("intent_file_path", txt.getPath()));
        main.waitFor(() -> listed("第二章 右转"));

        // The text is compared whole, so the import must keep everything after the arrow.
        assertEquals("路口向左 <-- 这边。", stored("第一章 左转").getContent().trim());
    }

    /** A GBK file (as Chinese .txt books often are) without headings becomes one note. */
    @Test
    public void aGbkTxtWithoutHeadingsImportsAsOneNoteNamedAfterTheFile() throws Exception {
        File txt = new File(RuntimeEnvironment.getApplication().getCacheDir(), "随笔.txt");
        // Written in GBK, not UTF-8, and with no heading line, so the import must read the
        // encoding right and title the note with the file name without .txt.
        Files.write(txt.toPath(), "今天下雨。\n我在家读书。\n".getBytes("GBK"));
        main.activity.findViewById(R.id.btn_extend).performClick();
        pick("导入笔记");
        ShadowActivity.IntentForResult picker = shadowOf(main.activity).getNextStartedActivityForResult();
        shadowOf(main.activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("intent_file_path", txt.getPath()));
        main.waitFor(() -> listed("随笔"));

        assertTrue(main.rows(), listed("随笔"));
        // The line break between the two lines must survive; only the ends are trimmed.
        assertEquals("今天下雨。\n我在家读书。", stored("随笔").getContent().trim());
    }

    /** A second file picked while the first is still being imported: each note keeps its own. */
    @Test
    public void twoFilesImportedTogetherKeepTheirNamesAndTexts() throws Exception {
        // Both picks go in before any waiting, so the second import starts while the first may
        // still be running.
        for (String name : new String[] {"早饭", "晚饭"}) {
            File txt = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".txt");
            Files.write(txt.toPath(), (name + "吃面。\n").getBytes(StandardCharsets.UTF_8));
            main.activity.findViewById(R.id.btn_extend).performClick();
            pick("导入笔记");
            ShadowActivity.IntentForResult picker = shadowOf(main.activity).getNextStartedActivityForResult();
            shadowOf(main.activity).receiveResult(picker.intent, Activity.RESULT_OK,
                    new Intent().putExtra("intent_file_path", txt.getPath()));
        }
        main.waitFor(() -> listed("早饭") && listed("晚饭"));

        assertEquals("早饭吃面。", stored("早饭").getContent().trim());
        assertEquals("晚饭吃面。", stored("晚饭").getContent().trim());
    }

    @Test
    public void exportWritesOneFilePerSelectedNote() throws Exception {
        add("书单", "三体。");
        add("菜谱", "番茄炒蛋。");
        // Files are counted first, since the folder may hold others; a folder that does not exist
        // counts as zero.
        File folder = new File(FileBrowse.SD_ROOT + "Download");
        String[] before = folder.list();
        int files = before == null ? 0 : before.length;
        ListView list = main.list();
        // A long press starts a selection with the first note, and a plain tap then adds the
        // second.
        longPress(list, row("书单"));
        tap(list, row("菜谱"));
        // The menu of a selection holds export.
        View more = main.activity.findViewById(R.id.btn_extend);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        pick("导出笔记");
        // Each file is named after its note's title plus .txt.
        main.waitFor(() -> new File(folder, "菜谱.txt").exists() && new File(folder, "书单.txt").exists());

        // Exactly two new files, so no note outside the selection was written.
        assertEquals(files + 2, folder.list().length);
        assertEquals("三体。", read(new File(folder, "书单.txt")).trim());
        assertEquals("番茄炒蛋。", read(new File(folder, "菜谱.txt")).trim());
    }

    @Test
    public void deletingTwoSelectedNotesLeavesTheOthers() throws Exception {
        add("甲", "一。");
        add("乙", "二。");
        add("丙", "三。");
        // Expected rows are the current rows without the two doomed titles; for rows "甲|乙|丙|",
        // others would be "乙|".
        String others = main.rows().replace("甲|", "").replace("丙|", "");
        ListView list = main.list();
        longPress(list, row("甲"));
        tap(list, row("丙"));
        main.pressTitle("删除");
        // Deleting asks first in a dialog; the button titled 确定 is found in its window and
        // clicked.
        Dialog confirm = ShadowDialog.getLatestDialog();
        Views.find(confirm.getWindow().getDecorView(), Button.class, "确定").performClick();
        main.waitFor(() -> main.rows().equals(others));

        assertEquals(others, main.rows());
        // stored returns null once no note has the title.
        assertNull(stored("甲"));
        assertNull(stored("丙"));
        assertNotNull(stored("乙"));
    }

    @Test
    public void anEmptyNewNoteIsDropped() throws Exception {
        int notes = DbHelper.getInstance().getAllNotes(false).size();
        String rows = main.rows();
        main.pressTitle("新建");
        ShadowActivity.IntentForResult open = shadowOf(main.activity).getNextStartedActivityForResult();
        NoteDetailActivity detail = Robolectric.buildActivity(NoteDetailActivity.class, open.intent).setup().get();
        ((EditText) detail.findViewById(R.id.note_detail_content)).setText("  \n ");
        detail.findViewById(R.id.title_button_0).performClick();
        main.settle();

        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).getResultCode());
        assertEquals(detail.getString(R.string.note_empty_dropped), ShadowToast.getTextOfLatestToast());
        // The cancelled result is still delivered, so the main screen's handling of it is checked
        // too: count and rows must stay the same.
        shadowOf(main.activity).receiveResult(open.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        main.settle();
        assertEquals(notes, DbHelper.getInstance().getAllNotes(false).size());
        assertEquals(rows, main.rows());
    }

    @Test
    public void helpShowsTheListTutorial() throws Exception {
        main.activity.findViewById(R.id.btn_extend).performClick();
        pick("帮助");
        // Help starts InstructActivity without asking for a result.
        Intent open = shadowOf(main.activity).getNextStartedActivity();
        assertEquals(InstructActivity.class.getName(), open.getComponent().getClassName());

        // The app's first start copies the tutorial pictures from its assets (DbHelper); each test
        // here has a storage of its own.
        File gif = new File(FileBrowse.SD_APP_ROOT, "1_note_list.gif");
        // Copied only when absent, so a picture already in the folder is kept.
        if (!gif.exists()) {
            try (java.io.InputStream in = main.activity.getAssets().open("images/1_note_list.gif")) {
                Files.copy(in, gif.toPath());
            }
        }
        InstructActivity help = Robolectric.buildActivity(InstructActivity.class, open).setup().get();
        ImageView picture = help.findViewById(R.id.image_gif);
        // Glide loads off the main thread, so the view is polled until a GifDrawable is set.
        main.waitFor(() -> picture.getDrawable() instanceof GifDrawable);
        assertTrue(String.valueOf(picture.getDrawable()), picture.getDrawable() instanceof GifDrawable);
        // No view animation is attached to the picture.
        assertNull(picture.getAnimation());
    }

    /**
     * Stores a note as another screen would, and lets the list reload. The app's database stays
     * for the whole run, so each test works on notes of its own.
     */
    private Note add(String title, String content) throws InterruptedException {
        Note note = new Note();
        note.setTitle(title);
        note.setContent(content);
        DbHelper.updateNote(note, true);
        Context app = RuntimeEnvironment.getApplication();
        // The broadcast is limited to this package, and waitFor blocks until the title shows in
        // the rows.
        app.sendBroadcast(new Intent("tts_action_notes_sync").setPackage(app.getPackageName()));
        main.waitFor(() -> listed(title));
        // Read back from the database, so the caller gets the note with its stored id.
        return stored(title);
    }

    private boolean listed(String title) {
        // Titles are matched between bars: rows "甲|乙|" become "|甲|乙|", which holds "|乙|", while a
        // row "乙丙|" would not match "乙".
        return ("|" + main.rows()).contains("|" + title + "|");
    }

    /** Whether a list of the main screen's pages (the pager keeps several) shows the row. */
    private boolean anyListShows(String title) {
        return anyListShows(main.activity.findViewById(R.id.vp_content), title);
    }

    /**
     * Walks the view tree depth first and checks the items of every ListView by title, returning
     * at the first match; items must be Notes, or the cast throws ClassCastException.
     */
    private static boolean anyListShows(View v, String title) {
        if (v instanceof ListView) {
            ListView list = (ListView) v;
            for (int i = 0; i < list.getCount(); i++) {
                if (title.equals(((Note) list.getItemAtPosition(i)).getTitle())) {
                    return true;
                }
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (anyListShows(((ViewGroup) v).getChildAt(i), title)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Note stored(String title) {
        // Linear search over all notes, returning the first whose title matches, or null when none
        // does.
        for (Note note : DbHelper.getInstance().getAllNotes(false)) {
            if (title.equals(note.getTitle())) {
                return note;
            }
        }
        return null;
    }

    private int row(String title) {
        ListView list = main.list();
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(((Note) list.getItemAtPosition(i)).getTitle())) {
                // setSelection brings the row into view for tap and longPress, which take the
                // child at row minus the first visible position; a missing title fails with
                // AssertionError.
                list.setSelection(i);
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static String read(File file) throws java.io.IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private void pick(String word) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(menu);
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            // contentEquals is used because menu titles are CharSequence; the item goes straight
            // to the menu's click listener without the popup being shown.
            if (word.contentEquals(item.getTitle())) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
                return;
            }
        }
        throw new AssertionError("no menu item " + word);
    }

    private void tap(ListView list, int row) throws InterruptedException {
        // A ListView holds child views only for rows on screen, so the child index is offset: row
        // 12 with row 10 at the top is child 2.
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
        main.settle();
    }

    private void longPress(ListView list, int row) throws InterruptedException {
        View child = list.getChildAt(row - list.getFirstVisiblePosition());
        // The long-click listener is called directly, with the row as both position and id, and
        // the screen then settles.
        list.getOnItemLongClickListener().onItemLongClick(list, child, row, row);
        main.settle();
    }
}
