/*
 * Tests the editor mode of CommonAlert. SetEditor seeds the text and a position, and the dialog is
 * shown. The test finds the editor and the save button in the dialog's view tree. An empty save is
 * refused by the listener and leaves the dialog open. A non-empty save hands the position and text
 * to the listener and closes the dialog.
 */
package com.ixnora.ttsnote.common;

import static com.ixnora.ttsnote.Views.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CommonAlertTest {

    /** The editor hands the text typed to the save listener; a refused save keeps it open. */
    @Test
    public void editorReturnsTheTextTyped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // One-element arrays let the listener lambda record the arguments it receives.
        int[] position = {-1};
        String[] saved = new String[1];
        CommonAlert alert = new CommonAlert(activity, "编辑", null, "保存", false);
        // The listener returns false for empty text, which the dialog treats as a refused save.
        // The 3 given here must come back as the position.
        alert.SetEditor("旧的句子", 3, (pos, content) -> {
            position[0] = pos;
            saved[0] = content;
            return !content.isEmpty();
        });
        alert.Show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        // A null text matches any view, so this finds the first EditText depth-first.
        EditText editor = find(root, EditText.class, null);
        assertEquals("旧的句子", editor.getText().toString());

        editor.setText("");
        // The save button is found by the label given to the constructor.
        find(root, Button.class, "保存").performClick();
        assertTrue(dialog.isShowing());

        editor.setText("新的句子");
        find(root, Button.class, "保存").performClick();
        assertEquals(3, position[0]);
        assertEquals("新的句子", saved[0]);
        assertFalse(dialog.isShowing());
    }
}
