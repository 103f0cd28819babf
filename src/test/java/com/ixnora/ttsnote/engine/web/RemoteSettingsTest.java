package com.ixnora.ttsnote.engine.web;

import static org.junit.Assert.assertEquals;

import com.ixnora.ttsnote.engine.PrefsHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start-up work fetches the remote settings into the app's preferences. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class)
public class RemoteSettingsTest {

    @BeforeClass
    public static void serverSettings() throws Exception {
        LocalServerApp.write("settings.txt", "reward=300\r\nstatus=2\r\nunknown=1\r\n");
    }

    @Test
    public void startUpReadsRewardAndStatus() throws Exception {
        PrefsHelper prefs = PrefsHelper.getInstance();
        for (int i = 0; i < 250 && !"2".equals(prefs.GetStatus()); i++) {
            Thread.sleep(20);
        }
        // The reply's lines are read in order: status comes after reward.
        assertEquals("2", prefs.GetStatus());
        assertEquals(300, prefs.GetReward());
    }
}
