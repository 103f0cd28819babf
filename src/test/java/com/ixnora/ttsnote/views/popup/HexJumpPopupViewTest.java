/*
 * Opens a HexJumpPopupView limited to 0x1F, starting at offset 4. Typing 20, which is 0x20 and one
 * past the limit, must be replaced by 1F along with a toast. Confirming must then hand 0x1F to the
 * jump listener.
 */
package com.ixnora.ttsnote.views.popup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.ixnora.ttsnote.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import dialog.ListDialog;

@RunWith(RobolectricTestRunner.class)
public class HexJumpPopupViewTest {

    @Test
    public void anOffsetPastTheFileIsRefused() {
        Activity activity = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        // -1 lies outside 0 to 0x1F, so it shows whether the listener ran at all.
        long[] jumped = {-1};
        HexJumpPopupView popup = new HexJumpPopupView(activity)
                .setMaxOffset(0x1F)
                .setCurrentOffset(4)
                .setOnJumpListener(offset -> jumped[0] = offset);
        new ListDialog.DialogBuilder(activity).asCustomView(popup).show();
        shadowOf(Looper.getMainLooper()).idle();

        EditText offset = popup.findViewById(R.id.edit_hex_offset);
        // The current offset is shown in hex. For 4 that matches the decimal form.
        assertEquals("4", offset.getText().toString());
        offset.setText("20");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("1F", offset.getText().toString());
        assertEquals("地址不能超过最大值 0x1F", ShadowToast.getTextOfLatestToast());
        popup.findViewById(R.id.text_ok).performClick();
        assertEquals(0x1F, jumped[0]);
    }
}
