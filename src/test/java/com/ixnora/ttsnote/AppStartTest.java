/*
 * Robolectric tests that start the app as Android would and check what the user reaches. launch()
 * builds the splash activity from a MAIN/LAUNCHER intent, runs its queued main-thread work, and
 * returns the intent the splash started. The main-activity test builds the main screen from that
 * intent. It then alternates short real sleeps with simulated looper time until the tabs and the
 * notes list exist, and compares their labels and titles. One test checks that destroying the main
 * screen leaves no receiver for the "action_load_data" broadcast. Another marks the app debuggable
 * before running the same launch checks.
 */
package com.ixnora.ttsnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnora.ttsnote.engine.web.ad.SplashActivity;
import com.ixnora.ttsnote.views.WechatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app as Android starts it: the launcher screen, then the main screen with its tabs. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Polling condition for the tab loop. It turns true once a visible llThird view exists; until
     * the layout is inflated, findViewById returns null.
     */
    private static boolean tabsBuilt(WechatActivity main) {
        View settings = main.findViewById(R.id.llThird);
        return settings != null && settings.getVisibility() == View.VISIBLE;
    }

    /** Starts the launcher screen, which hands on to the main screen and closes; the main screen's intent. */
    private static Intent launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        // Runs everything the splash posted to the main looper, so the hand-off to the main screen
        // has happened before it is inspected.
        shadowOf(Looper.getMainLooper()).idle();

        // getNextStartedActivity removes the recorded intent as it returns it, so a later call
        // would not see it again.
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(WechatActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        return next;
    }

    @Test
    public void launcherGoesOnToTheMainScreenWithItsTabs() throws Exception {
        WechatActivity main = Robolectric.buildActivity(WechatActivity.class, launch()).setup().get();
        // The main screen inflates its layout on a worker thread and then builds a tab every
        // 10 ms on the main thread.
        for (int i = 0; i < 300 && !tabsBuilt(main); i++) {
            // Each pass gives worker threads 10 ms of real time and moves the looper clock 20 ms.
            // The 300-pass cap limits the wait to about 3 s of sleeping.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }

        StringBuilder tabs = new StringBuilder();
        // Only visible tabs are joined, each followed by a space, so three tabs give the trailing
        // space the assertion expects.
        for (int id : new int[] {R.id.llFirst, R.id.llSecond, R.id.llThird, R.id.llFourth, R.id.llFifth}) {
            View tab = main.findViewById(id);
            if (tab.getVisibility() == View.VISIBLE) {
                tabs.append(((TextView) tab.findViewById(R.id.tvTextNormal)).getText()).append(' ');
            }
        }
        System.out.println("main screen tabs: " + tabs);
        assertEquals("笔记 单词 设置 ", tabs.toString());

        ListView notes = null;
        for (int i = 0; i < 300 && (notes == null || notes.getCount() < 3); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            // Reread on every pass, because the page shown and its ListView can change while the
            // pager settles; the loop waits for at least three rows.
            notes = Views.shownList(main.findViewById(R.id.vp_content));
        }
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < notes.getCount(); i++) {
            titles.append(((com.ixnora.ttsnote.models.Note) notes.getItemAtPosition(i)).getTitle()).append('|');
        }
        System.out.println("notes list: " + titles);
        // Each title is followed by '|', so this matches the whole title rather than a prefix of a
        // longer one.
        assertTrue(titles.toString().contains("笔记模式|"));
    }

    @Test
    public void theMainScreenLetsGoOfItsReceiverWhenClosed() {
        // Built without a launcher intent; the full lifecycle down to destroy must unregister the
        // receiver.
        Robolectric.buildActivity(WechatActivity.class).setup().pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("action_load_data")).isEmpty());
    }

    @Test
    public void withAdsOffTheLauncherGoesOnToTheMainScreen() {
        // A debuggable build shows no ads.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Only the assertions inside launch() apply to this case.
        launch();
    }
}
