package com.ixnora.ttsnote.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CommonAlertTest {

    private static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || text.contentEquals(((android.widget.TextView) v).getText()))) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The editor hands the text typed to the save listener; a refused save keeps it open. */
    @Test
    public void editorReturnsTheTextTyped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int[] position = {-1};
        String[] saved = new String[1];
        CommonAlert alert = new CommonAlert(activity, "编辑", null, "保存", false);
        alert.SetEditor("旧的句子", 3, (pos, content) -> {
            position[0] = pos;
            saved[0] = content;
            return !content.isEmpty();
        });
        alert.Show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        EditText editor = find(root, EditText.class, null);
        assertEquals("旧的句子", editor.getText().toString());

        editor.setText("");
        find(root, Button.class, "保存").performClick();
        assertTrue(dialog.isShowing());

        editor.setText("新的句子");
        find(root, Button.class, "保存").performClick();
        assertEquals(3, position[0]);
        assertEquals("新的句子", saved[0]);
        assertFalse(dialog.isShowing());
    }
}
