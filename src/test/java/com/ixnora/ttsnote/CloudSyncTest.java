/*
 * Robolectric tests of cloud sync against LocalServerApp, whose folder holds the server's files.
 * The first test sets user ID 5, and cloud() reads the matching files/5 folder. Notes are saved
 * straight to the database, and the main screen is driven through MainScreen. A sync is started by
 * pressing the settings row, and it counts as finished when one more broadcast carries the
 * sync-done toast text. The second test starts logged out, logs in through LoginActivity against
 * an account written to the server, and expects the first-sync prompt on the next start.
 */
package com.ixnora.ttsnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnora.ttsnote.db.DbHelper;
import com.ixnora.ttsnote.engine.PrefsHelper;
import com.ixnora.ttsnote.engine.login.LoginActivity;
import com.ixnora.ttsnote.engine.login.SessionHandler;
import com.ixnora.ttsnote.engine.web.LocalServerApp;
import com.ixnora.ttsnote.models.Note;
import com.sp.ispeecher.WordsTestData;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Notes go up to the user's cloud folder on sync (settings tab); a note deleted from the notes
 * list together with its cloud copy stays gone after the next sync.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class)
public class CloudSyncTest {

    private static Note note(String title) {
        Note note = new Note();
        note.setTitle(title);
        note.setContent(title + "的内容");
        // Returns what updateNote returns; the tests read its upload file name to find the note's
        // zip in the cloud folder.
        return DbHelper.updateNote(note, true);
    }

    /** The names in the user's cloud folder, joined by '|'. */
    private static String cloud() {
        String[] names = new File(LocalServerApp.folder, "files/5").list();
        // File.list returns null when the folder does not exist yet, as before the first sync;
        // that case reads as empty, so contains() checks just fail.
        return names == null ? "" : String.join("|", names);
    }

    private static long syncsDone() {
        // Counts every matching broadcast since the test began, so callers compare against a count
        // taken earlier rather than against zero.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "同步完成".equals(i.getStringExtra("intent_toast_message"))).count();
    }

    /** The settings tab, then its sync row. */
    private static void pressSyncRow(MainScreen main) throws InterruptedException {
        main.activity.findViewById(R.id.llThird).performClick();
        // Lets the settings page show before its sync row is looked up.
        main.settle();
        main.activity.findViewById(R.id.settings_row_sync).performClick();
    }

    private static void sync(MainScreen main) throws InterruptedException {
        // The snapshot is taken before pressing, because earlier syncs leave their broadcasts in
        // the recorded list.
        long before = syncsDone();
        pressSyncRow(main);
        main.waitFor(() -> syncsDone() > before);
        // Exactly one more, so a single press must not report two syncs.
        assertEquals(before + 1, syncsDone());
        // Back to the first tab, so main.list() and rows() read the notes list again.
        main.activity.findViewById(R.id.llFirst).performClick();
        main.settle();
    }

    @Test
    public void twoNotesSyncUpAndOneDeletedFromTheCloudStaysGone() throws Exception {
        WordsTestData.appStarted();
        new SessionHandler(RuntimeEnvironment.getApplication()).loginUser("ann@example.com", "Ann", 0);
        PrefsHelper.getInstance().SetUserID("5");
        // The zip names are taken before any sync so they can be looked for in the cloud folder
        // afterwards.
        String shopping = note("购物清单").getUploadFile() + ".zip";
        String reading = note("读书笔记").getUploadFile() + ".zip";
        MainScreen main = MainScreen.start();
        main.waitFor(() -> main.rows().contains("读书笔记|"));

        sync(main);
        assertTrue(cloud(), cloud().contains(shopping) && cloud().contains(reading));

        // Long-press the note, delete it and tick "also delete the cloud copy".
        ListView list = main.list();
        // rows() ends with '|', and split drops the trailing empty string, so the index is the
        // row's position in the list.
        int row = Arrays.asList(main.rows().split("\\|")).indexOf("购物清单");
        // The listener is called directly, with the row used both as the position and as the id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        main.pressTitle("删除");
        Dialog confirm = ShadowDialog.getLatestDialog();
        Views.find(confirm.getWindow().getDecorView(), CheckBox.class, "同时删除云端条目").setChecked(true);
        Views.find(confirm.getWindow().getDecorView(), TextView.class, "确定").performClick();
        // The cloud copy is deleted off the main thread, so the test polls until the zip
        // disappears.
        main.waitFor(() -> !cloud().contains(shopping));
        assertFalse(cloud().contains(shopping));

        // The second sync must not bring the deleted note back from the cloud, and it must leave
        // the other note's zip in place.
        sync(main);
        assertFalse(main.rows(), main.rows().contains("购物清单|"));
        assertFalse(cloud().contains(shopping));
        assertTrue(cloud().contains(reading));
    }

    @Test
    public void loggedOutTheSyncRowOpensTheLoginAndTheNextStartOffersTheFirstSync() throws Exception {
        // Gives the local server one tab-separated account, whose email and password are typed
        // into the login form below.
        LocalServerApp.write("accounts.txt", "bob@example.com\tsecret\tBob\t7\t0\n");
        WordsTestData.appStarted();
        MainScreen main = MainScreen.start();
        pressSyncRow(main);
        // peek leaves the intent recorded, so getNextStartedActivity below can still take it.
        main.waitFor(() -> shadowOf(main.activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(main.activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText("bob@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText("secret");
        login.findViewById(R.id.btn_login).performClick();
        // Login completes off the main thread; this waits until the login activity finishes.
        WordsTestData.idleUntil(login::isFinishing);

        // A fresh main screen, built after the login has been stored; the prompt is expected as
        // the latest dialog shown.
        MainScreen.start().waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertNotNull(Views.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class,
                "这是您的首次登陆,是否要同步云端数据"));
    }
}
