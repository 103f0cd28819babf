/*
 * Opens the function editor with a function passed in, then checks the codes its title bar reports
 * for its buttons and what two of them do.
 */
package com.ixnora.ttsnote.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnora.ttsnote.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonTitleTest {

    /** The function editor's title bar: help, newline, graph, save; each button acts by its code. */
    @Test
    public void titleButtonsReportTheirFunctionCodes() {
        Intent edit = new Intent().putExtra("func", "sin(x)");
        KeyboardActivity editor = Robolectric.buildActivity(KeyboardActivity.class, edit).setup().get();
        CommonTitle title = editor.getCommonTitle();

        TextView newline = editor.findViewById(R.id.title_button_1);
        // A code can be looked up by view or by slot; a view that is not a title button, such as
        // back, gives -1.
        assertEquals(104, title.getFunction(newline));
        assertEquals(211, title.GetFunction(0));
        assertEquals(-1, title.getFunction(editor.findViewById(R.id.common_back)));

        newline.performClick();
        EditText input = editor.findViewById(R.id.input);
        // The newline button appends a line break to the text the intent supplied.
        assertEquals("sin(x)\n", input.getText().toString());

        editor.findViewById(R.id.common_back).performClick();
        assertTrue(editor.isFinishing());
    }
}
