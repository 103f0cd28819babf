/*
 * Appends two log entries, one plain and one naming a method, and checks how the rendered HTML
 * shows them and in what order.
 */
package com.ixnora.ttsnote.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's log file: entries appended as markdown, shown as HTML. */
@RunWith(RobolectricTestRunner.class)
public class LogHelperTest {

    @Test
    public void appendsEntriesAndRendersThem() {
        // An empty log renders as an empty string.
        assertEquals("", LogHelper.getHtml());

        LogHelper.add("first entry");
        LogHelper.addFunction("saveNote", "second entry");

        String html = LogHelper.getHtml();
        assertTrue(html, html.contains("<pre><code>first entry\n</code></pre>"));
        // Each entry becomes its own code block; the method entry has one labelled line for the
        // method name and one for the message.
        assertTrue(html, html.contains("<pre><code>方法：saveNote\n日志：second entry\n</code></pre>"));
        assertTrue(html, html.indexOf("first entry") < html.indexOf("second entry"));
    }
}
