/*
 * Opens a generated two-page PDF through the app's launcher activity and follows it into the
 * document screen and its outline. The launcher must hand the file on as a content URI. The
 * outline's choice is carried back to the document screen by hand, and the page counter shows the
 * move from page 1 to page 2.
 */
package com.ixnora.ttsnote.mupdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.activity.MuPDFActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DocumentActivityTest {
    @Test
    public void opensAPdfAtPageOneAndGoesToPageTwoFromTheOutline() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The written file has an outline with one entry per page.
        File pdf = TwoPagePdf.write(new File(app.getFilesDir(), "two.pdf"));

        MuPDFActivity launcher = Robolectric.buildActivity(MuPDFActivity.class,
                new Intent(app, MuPDFActivity.class).putExtra("intent_data", pdf.getPath())).setup().get();
        Intent view = shadowOf(launcher).getNextStartedActivity();
        assertEquals(DocumentActivity.class.getName(), view.getComponent().getClassName());
        assertEquals("content", view.getData().getScheme());

        DocumentActivity screen = Robolectric.buildActivity(DocumentActivity.class, view).setup().get();
        TextView pageNumber = screen.findViewById(R.id.document_page_number);
        assertEquals("1 / 2", pageNumber.getText().toString());

        screen.findViewById(R.id.document_outline).performClick();
        Intent outlineIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        OutlineActivity outline = Robolectric.buildActivity(OutlineActivity.class, outlineIntent).setup().get();
        ListView list = outline.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Chapter Two", list.getAdapter().getItem(1).toString());
        // Position 1 is the second entry, Chapter Two, whose destination is the second page.
        list.performItemClick(null, 1, 1);

        assertTrue(outline.isFinishing());
        ShadowActivity answer = shadowOf(outline);
        // Robolectric does not pass results between separately built activities, so the outline's
        // result code and intent are delivered to the document screen here.
        shadowOf(screen).receiveResult(outlineIntent, answer.getResultCode(), answer.getResultIntent());
        assertEquals("2 / 2", pageNumber.getText().toString());
    }
}
