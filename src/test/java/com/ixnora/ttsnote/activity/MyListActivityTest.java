/*
 * Tests the list screen showing the stored notes. It polls until the list holds as many rows as
 * the database returns, then checks that the row titles match the stored titles in order. It
 * finishes by checking that the back arrow closes the screen.
 */
package com.ixnora.ttsnote.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.db.DbHelper;
import com.ixnora.ttsnote.models.Note;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The generic list screen: the notes list (list mode 0) in a screen of its own. */
@RunWith(RobolectricTestRunner.class)
public class MyListActivityTest {

    @Test
    public void showsTheNotesAndTheBackArrowClosesIt() throws Exception {
        MyListActivity screen = Robolectric.buildActivity(MyListActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.view_listocntainer);
        int notes = DbHelper.getInstance().getAllNotes(false).size();
        // Each round of up to 300 sleeps 10 ms of real time and advances the main looper 20 ms, so
        // rows loaded off the main thread reach the list. The loop stops once the count matches.
        for (int i = 0; i < 300 && list.getCount() < notes; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Titles joined with '|' compare order and content in a single assertion, against the same
        // getAllNotes(false) query.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            rows.append(((Note) list.getItemAtPosition(i)).getTitle()).append('|');
        }
        StringBuilder stored = new StringBuilder();
        for (Note note : DbHelper.getInstance().getAllNotes(false)) {
            stored.append(note.getTitle()).append('|');
        }
        assertEquals(stored.toString(), rows.toString());

        screen.findViewById(R.id.title_arrow_back).performClick();
        assertTrue(screen.isFinishing());
    }
}
