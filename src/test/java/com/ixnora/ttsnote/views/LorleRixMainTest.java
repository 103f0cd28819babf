/*
 * Runs the add path of the function list end to end. Menu item 1 starts the keyboard editor, text
 * typed there is confirmed, and the editor's result is fed back to the list. The list must then
 * store the function in the database and show one more row.
 */
package com.ixnora.ttsnote.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.function.DBHelper;
import com.ixnora.ttsnote.function.Record;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

/** The older function list: a function added through the editor is stored in func_table. */
@RunWith(RobolectricTestRunner.class)
public class LorleRixMainTest {

    @Test
    public void functionAddedInTheListIsStoredInFuncTable() {
        LorleRixMain list = Robolectric.buildActivity(LorleRixMain.class).setup().get();
        ListView rows = list.findViewById(R.id.FuncListView);
        // The rows are counted before adding, so the check at the end does not depend on what the
        // list already holds.
        int before = rows.getCount();

        // Menu item 1 adds: the editor opens empty.
        list.onOptionsItemSelected(new RoboMenuItem(1));
        Intent start = shadowOf(list).getNextStartedActivity();
        assertEquals(KeyboardActivity.class.getName(), start.getComponent().getClassName());
        KeyboardActivity editor = Robolectric.buildActivity(KeyboardActivity.class, start).setup().get();
        ((EditText) editor.findViewById(R.id.input)).setText("sqrt(x×x+y×y)");
        // Button 53 is pressed through KeyboardActivityTest's helper; afterwards the editor's
        // result code and intent are read from its shadow.
        KeyboardActivityTest.clickTitleButton(editor, 53);
        ShadowActivity shadow = shadowOf(editor);
        // Delivers the editor's result to the list as if the editor had finished, then idles the
        // main looper so any posted work runs.
        shadowOf(list).receiveResult(start, shadow.getResultCode(), shadow.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        // A fresh DBHelper on the same name reads back the stored rows, and the newest one is
        // expected last.
        ArrayList<Record> stored = new DBHelper(list, "funcs").getNoteList();
        assertEquals("sqrt(x×x+y×y)", stored.get(stored.size() - 1).mFunc);
        assertEquals(before + 1, rows.getCount());
    }
}
