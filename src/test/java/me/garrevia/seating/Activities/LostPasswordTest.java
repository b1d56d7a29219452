/*
 * Tests the lost-password screen reached from Login. One test requests a reset for an existing
 * account, then checks the mail recorded by the backend, the toast and that the screen closes. The
 * other test checks the field errors for a blank and a malformed address, and checks that the
 * screen stays open. Each test starts from a reset device with no signed-in user. open() must run
 * before any field is used, because it sets lost.
 */
package me.garrevia.seating.Activities;

import static me.garrevia.seating.Activities.LoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.TestSupport;

/** LostPassword, opened from Login: the e-mail checks and the reset mail the backend sends. */
@RunWith(RobolectricTestRunner.class)
public class LostPasswordTest {

    /** Where the backend's e-mail stand-in records the mails it would send. */
    private static final File MAILS = new File("stubs/backend/data/mails.log");

    /**
     * Set by open(); null before it runs.
     */
    private Activity lost;

    @Before
    public void device() {
        TestSupport.device();
        UserExtended.logOut();
    }

    /**
     * Goes from Splash to Login, taps the lost-password link and starts the activity that the link
     * launched, using LoginTest's helpers.
     */
    private void open() throws Exception {
        Activity login = LoginTest.loginFromSplash();
        login.findViewById(R.id.login_lost_password).performClick();
        lost = LoginTest.open(login, LostPassword.class);
    }

    @Test
    public void resetMailIsSent() throws Exception {
        // The account's username is the address typed into the form and looked for in the mail
        // log.
        final String email = TestSupport.signUp("Anna", "Rossi").getUsername();
        // Sign-up leaves the new user signed in, so the user is logged out before the flow starts
        // as a guest.
        UserExtended.logOut();
        open();
        type(lost, R.id.lost_password_email, email);
        lost.findViewById(R.id.lost_password_send).performClick();
        TestSupport.waitFor("the reset mail", 60, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The file does not exist until the first mail is written, hence exists(). The
                // match is the JSON fragment "to":"<address>" anywhere in the text.
                return MAILS.exists() && new String(Files.readAllBytes(MAILS.toPath()), StandardCharsets.UTF_8).contains("\"to\":\"" + email + "\"");
            }
        });
        // The toast can appear after the mail is logged, so it is polled separately with a shorter
        // limit.
        TestSupport.waitFor("the sent toast", 10, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return lost.getString(R.string.email_sended_lost_password).equals(TestSupport.toast());
            }
        });
        // A successful request closes the screen by itself.
        assertTrue(lost.isFinishing());
    }

    @Test
    public void blankAndInvalidEmail() throws Exception {
        open();
        EditText email = (EditText) lost.findViewById(R.id.lost_password_email);
        // Spaces only count as an empty field, so the expected error is the insert-address one,
        // not the invalid-format one.
        type(lost, R.id.lost_password_email, "  ");
        lost.findViewById(R.id.lost_password_send).performClick();
        assertEquals(lost.getString(R.string.KEY_LOGIN_INSERT_EMAIL), email.getError().toString());
        // This address has an @ but no dot after it, and must fail the format check.
        type(lost, R.id.lost_password_email, "anna@example");
        lost.findViewById(R.id.lost_password_send).performClick();
        assertEquals(lost.getString(R.string.KEY_REGISTER_EMAIL_NOT_VALID), email.getError().toString());
        // Neither error lets the screen close.
        assertFalse(lost.isFinishing());
    }
}
