package com.ixnora.ttsnote.engine.web.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ixnora.ttsnote.ProcessThread;
import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.engine.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Watching a reward video for credits: no ad SDK is here, so no ad loads and no credit comes. */
@RunWith(RobolectricTestRunner.class)
public class RewardVideoActivityTest {

    @Test
    public void withNoAdTheScreenSaysSoAndGrantsNoCredits() throws Exception {
        // The app writes the starting credits on its loading thread.
        for (int i = 0; i < 300 && !ProcessThread.APP_DATA_LOADED; i++) {
            Thread.sleep(20);
        }
        int credits = PrefsHelper.getInstance().GetTotalString();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RewardVideoActivity.class)
                .putExtra("vertical_rit", "reward_vertical")
                .putExtra("horizontal_rit", "reward_horizontal");
        RewardVideoActivity screen = Robolectric.buildActivity(RewardVideoActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The vertical ad asked for on start fails, and the SDK's message is shown as it came.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("reward_vertical"));

        // With no ad held, "show" does nothing; asking again fails the same way.
        screen.findViewById(R.id.showAdButton).performClick();
        screen.findViewById(R.id.horizontalButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("reward_horizontal"));

        assertEquals(credits, PrefsHelper.getInstance().GetTotalString());
        assertFalse(screen.isFinishing());
    }
}
