/*
 * Drives the login screen against the app's local account server and checks the session it leaves
 * behind. A class-level setup writes one account before any test runs. Registration reads the
 * mailed code from the server's mail file, reaches the dashboard and logs out; login is refused
 * once and then accepted. Each session check builds a fresh SessionHandler.
 */
package com.ixnora.ttsnote.engine.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.engine.PrefsHelper;
import com.ixnora.ttsnote.engine.web.LocalServerApp;
import com.sp.ispeecher.WordsTestData;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The login screen against the local account server, and the session it starts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class)
public class AccountTest {

    @BeforeClass
    public static void anAccount() throws Exception {
        // One tab-separated account line; its fourth field, 7, is the user id the password test
        // expects once Bob logs in.
        LocalServerApp.write("accounts.txt", "bob@example.com\tsecret\tBob\t7\t0\n");
    }

    /**
     * Sets the field's text directly, with no key events, before a button reads it.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static SessionHandler session() {
        // A new handler on each call, so every check sees the session as it is stored at that
        // moment.
        return new SessionHandler(RuntimeEnvironment.getApplication());
    }

    @Test
    public void registerWithTheMailedCodeThenLogOut() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.register_email, "ann@example.com");
        type(login, R.id.register_name, "Ann");
        login.findViewById(R.id.btn_send_code).performClick();
        File mail = new File(LocalServerApp.folder, "mail.txt");
        // The server mails the code in the background, so the test waits until its mail file
        // exists before reading it.
        WordsTestData.idleUntil(mail::exists);
        List<String> mailed = Files.readAllLines(mail.toPath());
        // The newest line belongs to this request; splitting it on tabs gives the address first
        // and the code second.
        String[] last = mailed.get(mailed.size() - 1).split("\t");
        assertEquals("ann@example.com", last[0]);

        type(login, R.id.register_code, last[1]);
        login.findViewById(R.id.btn_register).performClick();
        // A successful registration finishes the login screen, so that is the signal to stop
        // waiting.
        WordsTestData.idleUntil(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        User user = session().getUserDetails();
        assertEquals("ann@example.com", user.getUsername());
        assertEquals("Ann", user.getFullName());
        // The server's second account (Bob is the first).
        assertEquals("2", PrefsHelper.getInstance().GetUserID());

        // Builds the dashboard from the intent the login screen started, so it gets the same
        // extras.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, next).setup().get();
        assertTrue(((TextView) dashboard.findViewById(R.id.welcomeText)).getText().toString().contains("Ann"));
        dashboard.findViewById(R.id.btnLogout).performClick();
        // Logging out clears the stored user and leads back to the login screen.
        assertNull(session().getUserDetails());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_email, "bob@example.com");
        type(login, R.id.login_password, "secret!");
        login.findViewById(R.id.btn_login).performClick();
        // The server answers at once; a second is ample for an acceptance to arrive.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // After a second of idling, the screen is still open and no user is stored.
        assertFalse(login.isFinishing());
        assertFalse(session().isLoggedIn());

        type(login, R.id.login_password, "secret");
        login.findViewById(R.id.btn_login).performClick();
        WordsTestData.idleUntil(login::isFinishing);
        assertEquals("bob@example.com", session().getUserDetails().getUsername());
        assertEquals("7", PrefsHelper.getInstance().GetUserID());
    }
}
