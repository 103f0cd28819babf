/*
 * Fills in a server name but only spaces for the host, then saves. A host of blanks must count as
 * empty. The screen must show the host prompt toast, stay open, and store nothing.
 */
package com.ixnora.ttsnote.views.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.ixnora.ttsnote.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlServerConfigActivityTest {

    @Test
    public void aServerWithAnEmptyHostIsRefused() {
        RemoteControlServerConfigActivity screen =
                Robolectric.buildActivity(RemoteControlServerConfigActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.et_server_name)).setText("客厅电视");
        ((EditText) screen.findViewById(R.id.et_server_host)).setText("  ");

        screen.findViewById(R.id.btn_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("请输入主机地址", ShadowToast.getTextOfLatestToast());
        // A refused save does not finish the screen, so the user can correct the host.
        assertFalse(screen.isFinishing());
        // Read back from the store itself. This check only holds if the store also started empty.
        assertTrue(RemoteControlServerStore.readItems().isEmpty());
    }
}
