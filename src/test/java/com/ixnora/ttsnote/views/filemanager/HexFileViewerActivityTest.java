/*
 * Opens the hex viewer on a 40-byte file of zeros that holds AB CD at offset 0x15, and waits for
 * the status text to hide. It then drives the search and jump popups through the title's more
 * menu, checking each toast. Offsets are typed in hex. The helpers menu, find, click and findText
 * share the screen field. Each action is followed by idling the main looper so posted work runs
 * before the next check.
 */
package com.ixnora.ttsnote.views.filemanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnora.ttsnote.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HexFileViewerActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HexFileViewerActivity screen;

    @Test
    public void findsHexBytesJumpsToAnOffsetAndRefusesOnePastTheEnd() throws Exception {
        // With 40 bytes, the last valid offset is 39, which is 0x27.
        byte[] bytes = new byte[40];
        bytes[0x15] = (byte) 0xAB;
        bytes[0x16] = (byte) 0xCD;
        File file = tmp.newFile("a.bin");
        Files.write(file.toPath(), bytes);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HexFileViewerActivity.class)
                .putExtra(HexFileViewerActivity.EXTRA_FILE_PATH, file.getPath());
        screen = Robolectric.buildActivity(HexFileViewerActivity.class, intent).setup().get();
        // Up to 100 rounds, each a real 10 ms sleep plus 20 ms of looper time, while the status
        // text is visible. The real sleep gives work off the main thread time to finish.
        for (int i = 0; i < 100 && screen.findViewById(R.id.txt_hex_file_status).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }

        menu("搜索");
        ((EditText) find(R.id.edit_hex_query)).setText("AB CD");
        find(R.id.check_match_case).performClick();
        click(R.id.text_ok);
        // The pattern's two bytes sit at 0x15 and 0x16, so the match starts at 0x15.
        assertEquals("已定位到 0x15", ShadowToast.getTextOfLatestToast());

        menu("跳转");
        ((EditText) find(R.id.edit_hex_offset)).setText("20");
        click(R.id.text_ok);
        assertEquals("已跳转至 0x20", ShadowToast.getTextOfLatestToast());

        menu("跳转");
        ((EditText) find(R.id.edit_hex_offset)).setText("28");
        // Nothing is confirmed here. Typing 28, which is 0x28 or 40 (one past 0x27), is enough for
        // the toast and for the field to be rewritten to 27 once the looper idles.
        idle();
        assertEquals("地址不能超过最大值 0x27", ShadowToast.getTextOfLatestToast());
        assertEquals("27", ((EditText) find(R.id.edit_hex_offset)).getText().toString());
    }

    /** The title's more button, then the item of the list it drops down. */
    private void menu(String item) {
        // The more button is the last visible one among title buttons 0, 1 and 2. Button 0 is kept
        // when 1 and 2 are hidden.
        TextView more = screen.findViewById(R.id.title_button_0);
        for (int id : new int[] {R.id.title_button_1, R.id.title_button_2}) {
            TextView button = screen.findViewById(id);
            if (button.getVisibility() == View.VISIBLE) {
                more = button;
            }
        }
        more.performClick();
        idle();
        // The menu item is found by its text anywhere in the activity's decor view.
        findText(screen.getWindow().getDecorView(), item).performClick();
        idle();
    }

    private View find(int id) {
        return screen.getWindow().getDecorView().findViewById(id);
    }

    private void click(int id) {
        find(id).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View findText(View v, String text) {
        // Only shown views match, so a hidden view with the same text is passed over.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            // Children are walked from last to first, so among several matches the one added later
            // to its group wins.
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
