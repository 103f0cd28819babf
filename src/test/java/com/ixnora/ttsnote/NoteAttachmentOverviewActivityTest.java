/*
 * A Robolectric test of NoteAttachmentOverviewActivity. It starts the screen with a note's rich
 * HTML and three parallel audio lists of paths, texts and highlight indexes. The test checks that
 * the listed entries come from the image and the recording, and that tabs filter the same
 * ListView's adapter. A tab with nothing shows the empty text. Tapping a row finishes the screen
 * with that entry's type, path and highlight as its result.
 */
package com.ixnora.ttsnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A note's attachments: listed from its rich text and audio, filtered by tab, one picked. */
@RunWith(RobolectricTestRunner.class)
public class NoteAttachmentOverviewActivityTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNoteWithAPictureAndAnAudioListsBothAndTheAudioTabOne() {
        // The audio lists are parallel: index 0 of each describes the same recording.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), NoteAttachmentOverviewActivity.class)
                .putExtra("attachment_rich_content",
                        "<p>早餐<img src=\"/sdcard/notes/bread.png\"> 和 <a href=\"https://example.com\">网页</a></p>")
                .putStringArrayListExtra("attachment_audio_paths", new ArrayList<>(Arrays.asList("/sdcard/notes/r1.mp3")))
                .putStringArrayListExtra("attachment_audio_texts", new ArrayList<>(Arrays.asList("第一句")))
                .putIntegerArrayListExtra("attachment_audio_highlights", new ArrayList<>(Arrays.asList(3)));
        NoteAttachmentOverviewActivity screen =
                Robolectric.buildActivity(NoteAttachmentOverviewActivity.class, start).setup().get();
        idle();
        ListView list = screen.findViewById(R.id.attachment_overview_list);
        TextView empty = screen.findViewById(R.id.attachment_empty_text);

        // The web link is no attachment.
        assertEquals(2, list.getAdapter().getCount());
        // The row view is built straight from the adapter, so no layout pass is needed; the
        // picture comes first.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("图片", ((TextView) first.findViewById(R.id.attachment_overview_item_type_text)).getText().toString());
        // Only the last part of the image's src path is shown.
        assertEquals("bread.png", ((TextView) first.findViewById(R.id.attachment_overview_item_content_text)).getText().toString());

        screen.findViewById(R.id.attachment_tab_audio).performClick();
        assertEquals(1, list.getAdapter().getCount());
        // One audio row, so the empty text stays hidden.
        assertEquals(View.GONE, empty.getVisibility());
        assertTrue(screen.findViewById(R.id.attachment_tab_audio).isSelected());

        screen.findViewById(R.id.attachment_tab_file).performClick();
        // The note has no file attachments, so this tab is empty and the empty text is shown.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, empty.getVisibility());

        // The tapped attachment goes back to the caller.
        screen.findViewById(R.id.attachment_tab_audio).performClick();
        // Position 0 of the audio tab, the only recording.
        list.performItemClick(null, 0, 0);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("AUDIO", result.getStringExtra("attachment_result_type"));
        assertEquals("/sdcard/notes/r1.mp3", result.getStringExtra("attachment_result_path"));
        // The highlight index given in the intent comes back with the path; -1 would mean the
        // extra is missing.
        assertEquals(3, result.getIntExtra("attachment_result_highlight", -1));
    }
}
