/*
 * Checks one round trip on the notes tab: the new button starts NoteDetailActivity for a result
 * with request code 5. The test builds the editor, fills in a title and content, and saves. It
 * then hands the result code and intent back to the main screen and waits until the title shows in
 * its rows.
 */
package com.ixnora.ttsnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NotesTabTest {

    @Test
    public void aNoteCreatedFromTheNotesTabIsListed() throws Exception {
        MainScreen main = MainScreen.start();

        main.pressTitle("新建");
        ShadowActivity.IntentForResult open = shadowOf(main.activity).getNextStartedActivityForResult();
        assertEquals(NoteDetailActivity.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(5, open.requestCode);

        NoteDetailActivity detail = Robolectric.buildActivity(NoteDetailActivity.class, open.intent).setup().get();
        ((EditText) detail.findViewById(R.id.note_detail_title)).setText("购物清单");
        ((EditText) detail.findViewById(R.id.note_detail_content)).setText("牛奶。面包。");
        detail.findViewById(R.id.title_button_0).performClick();
        // Saving finishes the editor; its result is read through the shadow afterwards.
        assertTrue(detail.isFinishing());

        shadowOf(main.activity).receiveResult(open.intent, shadowOf(detail).getResultCode(),
                shadowOf(detail).getResultIntent());
        // The title must be followed by the bar that ends a row, not merely appear somewhere.
        main.waitFor(() -> main.rows().contains("购物清单|"));
        assertTrue(main.rows(), main.rows().contains("购物清单|"));
    }
}
