/*
 * Opens the XML editor on a temporary file named in EXTRA_PATH and checks the whole save path. The
 * file's text is loaded into the field. Saving malformed XML is refused with a toast, while the
 * screen stays open and the file keeps its old bytes. Saving well-formed XML finishes the screen
 * with RESULT_OK and writes the new text exactly.
 */
package com.ixnora.ttsnote.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowToast;

/** Editing an XML file: malformed text is refused, well-formed text is written. */
@RunWith(RobolectricTestRunner.class)
public class VectorXmlEditorActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void malformedXmlIsRefusedAndWellFormedXmlSaved() throws Exception {
        File file = tmp.newFile("icon.xml");
        Files.write(file.toPath(), "<vector />".getBytes(StandardCharsets.UTF_8));
        Intent start = new Intent(RuntimeEnvironment.getApplication(), VectorXmlEditorActivity.class)
                .putExtra(VectorXmlEditorActivity.EXTRA_PATH, file.getPath());
        VectorXmlEditorActivity editor = Robolectric.buildActivity(VectorXmlEditorActivity.class, start).setup().get();
        EditText text = editor.findViewById(R.id.et_xml);
        assertEquals("<vector />", text.getText().toString());

        // The path element is never closed, so this text is not well-formed.
        text.setText("<vector><path></vector>");
        editor.findViewById(R.id.btn_action_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("XML格式非法", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        // The file is read back as UTF-8 bytes, to show that the refused save did not touch it.
        assertEquals("<vector />", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        text.setText("<vector><path /></vector>");
        editor.findViewById(R.id.btn_action_save).performClick();
        // This is checked without idling the looper, so the write and the finish must both happen
        // within the click itself.
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("<vector><path /></vector>", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
