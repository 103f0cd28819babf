/*
 * Robolectric tests of NoteHistoryActivity and NoteHistoryDetailActivity over versions saved with
 * NoteHistoryHelper under one note ID. The list is opened with the note's current content, and its
 * rows are Note items, newest first. Tapping a row starts the detail screen for result 31001,
 * which shows a diff against the version before it, coloured spans and a change summary. A
 * confirmed restore returns the older text through the list, which passes it on and finishes. A
 * long press selects a version, and a confirmed delete removes it from the list and from storage.
 */
package com.ixnora.ttsnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnora.ttsnote.models.Note;

import history.NoteHistoryHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** A note's saved versions: listed, compared, restored and deleted. */
@RunWith(RobolectricTestRunner.class)
public class NoteHistoryActivityTest {

    private static final long NOTE = 7L;
    /**
     * FIRST and SECOND differ only in their middle line, so their diff removes one line and adds
     * one.
     */
    private static final String FIRST = "牛奶\n面包\n鸡蛋";
    private static final String SECOND = "牛奶\n米饭\n鸡蛋";

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The clickable view showing text, searched from the window's root. */
    private static View find(View v, String text) {
        // A click listener is also required, so a plain label with the same text is skipped.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.hasOnClickListeners()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            // Children are searched from the last one, so a view added later wins over an earlier
            // one with the same text.
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void click(Activity screen, String text) {
        find(screen.getWindow().getDecorView(), text).performClick();
        idle();
    }

    private static NoteHistoryActivity openHistory() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), NoteHistoryActivity.class)
                .putExtra("extra_note_id", NOTE)
                .putExtra("extra_current_content", SECOND);
        NoteHistoryActivity history = Robolectric.buildActivity(NoteHistoryActivity.class, start).setup().get();
        idle();
        return history;
    }

    private static ListView list(NoteHistoryActivity history) {
        return history.findViewById(R.id.recycler_view);
    }

    /** Taps a row and starts the detail screen it asks for. */
    private static NoteHistoryDetailActivity openRow(NoteHistoryActivity history, int row) {
        ListView rows = list(history);
        // Tapping the row makes the list start the detail screen for a result; that start is taken
        // from the shadow below.
        rows.performItemClick(rows.getChildAt(row), row, row);
        ShadowActivity.IntentForResult next = shadowOf(history).getNextStartedActivityForResult();
        // receiveResult later answers the list as the reply to this request.
        assertEquals(31001, next.requestCode);
        NoteHistoryDetailActivity detail = Robolectric.buildActivity(NoteHistoryDetailActivity.class, next.intent).setup().get();
        idle();
        return detail;
    }

    @Test
    public void aNoteSavedTwiceHasTwoVersionsItsDiffAndRestore() {
        NoteHistoryHelper.saveVersion(NOTE, "购物", FIRST);
        NoteHistoryHelper.saveVersion(NOTE, "购物", SECOND);
        NoteHistoryActivity history = openHistory();

        // Newest first; the version equal to the note as it is now is tagged.
        ListView rows = list(history);
        assertEquals(2, rows.getAdapter().getCount());
        // The newest version is first and carries the current-version tag; the older one does not.
        assertTrue(((Note) rows.getAdapter().getItem(0)).getTitle().endsWith("[当前版本]"));
        assertFalse(((Note) rows.getAdapter().getItem(1)).getTitle().contains("[当前版本]"));
        // %tF formats the date as year-month-day; the row shows the save day, which is today.
        assertEquals(String.format("%tF", System.currentTimeMillis()),
                ((TextView) rows.getChildAt(0).findViewById(R.id.thirdstring)).getText().toString());

        // The newest version against the one before it: one hunk, the changed line out and in.
        NoteHistoryDetailActivity detail = openRow(history, 0);
        CharSequence diff = ((TextView) detail.findViewById(R.id.tv_diff_content)).getText();
        // Unified diff form: the header gives the start line and line count on each side, context
        // lines start with a space, and removed and added lines start with '-' and '+'.
        assertEquals("@@ -1,3 +1,3 @@\n 牛奶\n-面包\n+米饭\n 鸡蛋\n", diff.toString());
        ForegroundColorSpan[] spans = ((Spanned) diff).getSpans(0, diff.length(), ForegroundColorSpan.class);
        assertEquals(2, spans.length);
        // Checked in the order getSpans returns them.
        assertEquals(detail.getColor(R.color.comm_text_secondary), spans[0].getForegroundColor());
        assertEquals(detail.getColor(R.color.theme_primary), spans[1].getForegroundColor());
        assertEquals("新增 1 行，删除 1 行",
                ((TextView) detail.findViewById(R.id.tv_diff_summary)).getText().toString());

        // Restoring the older version, once confirmed, hands its text back through the list.
        detail = openRow(history, 1);
        // Row 1 is the older version, FIRST.
        detail.findViewById(R.id.btn_restore).performClick();
        idle();
        // The confirm button is found by its text in the detail screen's view tree.
        click(detail, detail.getString(R.string.btn_confirm));
        assertTrue(detail.isFinishing());
        Intent restored = shadowOf(detail).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // The detail's result is handed to the list by hand, as the list's onActivityResult would
        // receive it.
        shadowOf(history).receiveResult(new Intent(history, NoteHistoryDetailActivity.class), Activity.RESULT_OK, restored);
        assertTrue(history.isFinishing());
        // The list passes the restored text on to its own caller and finishes.
        assertEquals(FIRST, shadowOf(history).getResultIntent().getStringExtra("extra_restore_content"));

        // Two changes four rows apart share their context: one hunk, no row twice.
        NoteHistoryHelper.saveVersion(NOTE, "购物", "1\n2\n3\n4\n5\n6");
        // With changes at rows 1 and 6, the hunks around each overlap, so a single hunk from -1,6
        // to +1,6 covers all six rows.
        NoteHistoryHelper.saveVersion(NOTE, "购物", "x\n2\n3\n4\n5\ny");
        history = openHistory();
        diff = ((TextView) openRow(history, 0).findViewById(R.id.tv_diff_content)).getText();
        assertEquals("@@ -1,6 +1,6 @@\n-1\n+x\n 2\n 3\n 4\n 5\n-6\n+y\n", diff.toString());
    }

    @Test
    public void selectedVersionsAreDeletedOnceConfirmed() {
        NoteHistoryHelper.saveVersion(NOTE, "购物", FIRST);
        NoteHistoryHelper.saveVersion(NOTE, "购物", SECOND);
        NoteHistoryActivity history = openHistory();
        ListView rows = list(history);

        // A long press selects the older version; the selection's title buttons are select-all
        // and delete.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(1), 1, 1);
        idle();
        // The long press above selected the older version at position 1; title_button_1 is the
        // delete button of that selection.
        history.findViewById(R.id.title_button_1).performClick();
        idle();
        click(history, history.getString(R.string.btn_confirm));

        // The adapter is refreshed after the delete, leaving one row.
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(1, NoteHistoryHelper.loadHistory(NOTE).size());
        // Storage keeps only the newer version, SECOND.
        assertEquals(SECOND, NoteHistoryHelper.loadHistory(NOTE).get(0).content);
    }
}
