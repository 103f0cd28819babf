/*
 * Two TagActivity runs. In the first, text padded with spaces is saved with title button 0. The
 * activity must finish with result 10, and exactly one record must carry the trimmed text. In the
 * second, blank text followed by back finishes with RESULT_CANCELED and leaves the record count
 * unchanged.
 */
package com.ixnora.ttsnote.views.tagview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.db.DbHelper;
import com.ixnora.ttsnote.models.Note;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The records list (list mode 3) starts TagActivity for a new record, for request 5. */
@RunWith(RobolectricTestRunner.class)
public class TagActivityTest {

    /**
     * Counts records whose title equals the text exactly.
     */
    private static int records(String text) {
        int found = 0;
        for (Note record : DbHelper.getRecords()) {
            // Exact equality means a record stored with its spaces kept would not be counted.
            if (text.equals(record.getTitle())) {
                found++;
            }
        }
        return found;
    }

    /** A record typed is stored and result 10 makes the list reload; a blank one is not stored. */
    @Test
    public void aNewRecordIsStoredAndABlankOneIsNot() {
        TagActivity tag = Robolectric.buildActivity(TagActivity.class).setup().get();
        ((EditText) tag.findViewById(R.id.tag_text)).setText("  喝了两杯水  ");
        tag.findViewById(R.id.title_button_0).performClick();
        assertTrue(tag.isFinishing());
        assertEquals(10, shadowOf(tag).getResultCode());
        assertEquals(1, records("喝了两杯水"));

        // The count is taken before the blank run because blank text has no title to search for,
        // so only the total size can show nothing was added.
        int all = DbHelper.getRecords().size();
        TagActivity blank = Robolectric.buildActivity(TagActivity.class).setup().get();
        ((EditText) blank.findViewById(R.id.tag_text)).setText("   ");
        blank.onBackPressed();
        assertTrue(blank.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(blank).getResultCode());
        assertEquals(all, DbHelper.getRecords().size());
    }
}
