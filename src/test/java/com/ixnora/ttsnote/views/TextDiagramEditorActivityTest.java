/*
 * Covers the text diagram editor in three ways. Text passed in is confirmed out unchanged, and its
 * JSON, saved beside a picture path, reloads to the same text. A box dragged over the grid is
 * erased with the delete tool and brought back by undo. Text too long for a box makes the box
 * taller. Each screen is built and the main looper idled before use, and confirm idles again and
 * returns the result intent, which is null when the editor set none.
 */
package com.ixnora.ttsnote.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.ixnora.ttsnote.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The text diagram editor: drawing on the grid, and its text and JSON going out and back in. */
@RunWith(RobolectricTestRunner.class)
public class TextDiagramEditorActivityTest {

    /**
     * The borders have six dashes but the label has four characters. The box therefore closes only
     * if each of the two CJK characters fills two columns, and that width must survive going out
     * as text and JSON and coming back.
     */
    private static final String BOX = "+------+\n|中文ab|\n+------+";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static TextDiagramEditorActivity open(Intent start) {
        TextDiagramEditorActivity editor = Robolectric.buildActivity(TextDiagramEditorActivity.class, start).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    private static Intent editorIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), TextDiagramEditorActivity.class);
    }

    /** Confirms and returns the editor's result. */
    private static Intent confirm(TextDiagramEditorActivity editor) {
        editor.findViewById(R.id.btn_diagram_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(editor).getResultIntent();
    }

    private static void touch(View canvas, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        canvas.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void tap(View canvas, float x, float y) {
        touch(canvas, MotionEvent.ACTION_DOWN, x, y);
        touch(canvas, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void aBoxWithAChineseLabelKeepsItsColumnsThroughTextAndJson() throws Exception {
        Intent text = confirm(open(editorIntent().putExtra("initial_text", BOX)));
        assertEquals(BOX, text.getStringExtra("ascii_text"));

        // The JSON kept beside a picture is loaded when the picture is edited again.
        File picture = new File(tmp.getRoot(), "diagram.png");
        Files.write(new File(tmp.getRoot(), "diagram.json").toPath(),
                text.getStringExtra("diagram_json").getBytes(StandardCharsets.UTF_8));
        Intent json = confirm(open(editorIntent().putExtra("picture_path", picture.getPath())));
        assertEquals(BOX, json.getStringExtra("ascii_text"));
        // The picture path given in is handed back in the result.
        assertEquals(picture.getPath(), json.getStringExtra("picture_path"));
    }

    /** Drags from the top left corner past the far one: a box around the whole 25-column grid. */
    private static void drawBoxAroundTheGrid(View canvas) {
        touch(canvas, MotionEvent.ACTION_DOWN, 0, 0);
        touch(canvas, MotionEvent.ACTION_MOVE, 5000, 5000);
        touch(canvas, MotionEvent.ACTION_UP, 5000, 5000);
    }

    @Test
    public void aBoxDrawnIsErasedAndComesBackWithUndo() {
        TextDiagramEditorActivity editor = open(editorIntent());
        View canvas = editor.findViewById(R.id.diagram_canvas);

        drawBoxAroundTheGrid(canvas);

        // A tap inside the box erases all of it, and an empty diagram is not returned.
        editor.findViewById(R.id.tool_delete).performClick();
        // The canvas centre lies inside the box drawn over the whole grid.
        tap(canvas, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
        // With the box gone, confirm sets no result, shows the empty-diagram toast and keeps the
        // editor open.
        assertEquals(null, confirm(editor));
        assertEquals(editor.getString(R.string.draw_diagram_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        editor.findViewById(R.id.btn_diagram_undo).performClick();
        // After undo the box is back, and confirming now finishes the editor.
        String[] lines = confirm(editor).getStringExtra("ascii_text").split("\n");
        assertTrue(editor.isFinishing());
        // The grid is 25 columns wide: two corners and 23 dashes. The row below it has 23 spaces
        // between the sides.
        assertEquals("+-----------------------+", lines[0]);
        assertEquals("|                       |", lines[1]);
        assertEquals(lines[0], lines[lines.length - 1]);
    }

    @Test
    public void textTooLongForItsBoxGrowsTheBoxDownward() {
        TextDiagramEditorActivity editor = open(editorIntent());
        View canvas = editor.findViewById(R.id.diagram_canvas);
        drawBoxAroundTheGrid(canvas);

        // Text placed halfway down the box, in its first column, wraps at its right side, 23
        // columns a row, past the bottom: the box grows and its old bottom side becomes room for
        // text.
        editor.findViewById(R.id.tool_text).performClick();
        // One twenty-fifth of the width is one column in, and half the height is the middle row,
        // so the tap lands inside the box.
        tap(canvas, canvas.getWidth() / 25f, canvas.getHeight() / 2f);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        StringBuilder words = new StringBuilder();
        // 60 x 23 = 1380 letters cycling from a to z, which makes exactly 60 rows of 23 with no
        // partial row.
        for (int i = 0; i < 60 * 23; i++) {
            words.append((char) ('a' + i % 26));
        }
        ((EditText) shadowOf(dialog).getView()).setText(words);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String[] lines = confirm(editor).getStringExtra("ascii_text").split("\n");
        int sides = 0;
        int text = 0;
        for (String line : lines) {
            // Border rows start with a corner and a dash. A text row must be exactly 23 letters
            // between two sides, so a blank or partly filled row is not counted.
            if (line.startsWith("+-")) {
                sides++;
            } else if (line.matches("\\|[a-z]{23}\\|")) {
                text++;
            }
        }
        // There is still only one top and one bottom border, and all 60 rows of text are there.
        assertEquals(2, sides);
        assertEquals(60, text);
    }
}
