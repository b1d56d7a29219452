/*
 * Drives the Register screen under Robolectric as a user reaches it from Login, with a fresh
 * signed-out device before every test. Each test fills the five form fields through fill, opens
 * the terms dialog through terms and taps the register button, either directly or through click,
 * which clears earlier toasts so only the toast of that tap is compared. Success is checked by
 * handing Register's result back to Login and then reading the created user from the backend with
 * the master key. Failures are checked through toasts, field errors and Register staying open.
 */
package me.garrevia.seating.Activities;

import static me.garrevia.seating.Activities.LoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.TestSupport;
import me.garrevia.seating.Utils;

/** Register, opened from Login: sign-up to Home, the terms dialog and the checks in their order. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    private Activity login;
    /**
     * The intent Login started; signUpOpensHome passes it back to Login's receiveResult along with
     * Register's result.
     */
    private Intent registerIntent;
    private Activity register;

    @Before
    public void openRegister() throws Exception {
        TestSupport.device();
        // Ends any session left by an earlier test, so each test starts with no current user.
        UserExtended.logOut();
        login = LoginTest.loginFromSplash();
        login.findViewById(R.id.button_register).performClick();
        // getNextStartedActivity removes the intent from Login's queue, so it is read once and
        // checked to target Register before Register is built from it.
        registerIntent = shadowOf(login).getNextStartedActivity();
        assertEquals(Register.class.getName(), registerIntent.getComponent().getClassName());
        register = Robolectric.buildActivity(Register.class, registerIntent).setup().get();
    }

    @Test
    public void signUpOpensHome() throws Exception {
        // nanoTime makes the address unique to this run, so the sign-up cannot collide with an
        // account made earlier.
        String email = "new" + System.nanoTime() + "@example.com";
        fill("Anna", "Rossi", email.toUpperCase(Locale.US), "password8", "password8");
        terms(R.id.dialog_webview_accept);
        assertTrue(((CheckBox) register.findViewById(R.id.register_check_condition)).isChecked());
        register.findViewById(R.id.register_button_register).performClick();
        // Sign-up runs asynchronously against the backend; Register finishing is the only sign
        // that it succeeded.
        TestSupport.waitFor("Register to finish", 60, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return register.isFinishing();
            }
        });
        // Robolectric does not deliver activity results on its own, so Register's code and data
        // are handed to Login, which then has to open Home.
        shadowOf(login).receiveResult(registerIntent, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        LoginTest.open(login, Home.class);

        String id = UserExtended.getCurrentUser().getObjectId();
        // include expands the country and currency pointers into full objects, so their code
        // fields can be read.
        JSONObject user = TestSupport.master("GET", "classes/_User/" + id + "?include=country,currency", null);
        assertEquals(email, user.getString("username"));
        assertEquals("Rossi", user.getString("lastName"));
        // The device's country (US) has no enabled Country: the user gets Italy.
        assertEquals("it", user.getJSONObject("country").getString("code"));
        assertEquals("EUR", user.getJSONObject("currency").getString("code"));
        assertEquals(0, user.getInt("hosterRateAVG")); // set by registerUser
    }

    @Test
    public void checksRunInOrder() throws Exception {
        EditText email = (EditText) register.findViewById(R.id.register_email);
        EditText password = (EditText) register.findViewById(R.id.register_password);
        EditText confirm = (EditText) register.findViewById(R.id.register_confirm_password);
        // Every field starts wrong at once: a name of only a space, an incomplete e-mail, and
        // passwords that are short and do not match. Each later step fixes one field, so the next
        // check in order is the one that fires.
        fill(" ", "Rossi", "anna@", "short", "other");
        // The blank name counts as missing data, and because that check stops first the e-mail has
        // no error yet.
        click(R.string.KEY_REGISTER_MISSING_DATA);
        assertNull(email.getError());

        type(register, R.id.register_name, "Anna");
        click(null);
        // With the name fixed, click(null) asserts no toast; the failure shows as the e-mail
        // field's error instead.
        assertEquals(register.getString(R.string.KEY_REGISTER_EMAIL_NOT_VALID), email.getError().toString());
        assertNull(confirm.getError());

        type(register, R.id.register_email, "anna" + System.nanoTime() + "@example.com");
        click(null);
        // Password length is not checked yet: the mismatch is caught first, so the password field
        // still has no error.
        assertEquals(register.getString(R.string.KEY_REGISTER_CONFIRM_PASSWORD_NO_MATCH), confirm.getError().toString());
        assertNull(password.getError());

        // Confirm now matches the five-letter password, so the length check is the one left to
        // fail.
        type(register, R.id.register_confirm_password, "short");
        click(null);
        assertEquals(register.getString(R.string.password_short_error), password.getError().toString());

        type(register, R.id.register_password, "password8");
        type(register, R.id.register_confirm_password, "password8");
        terms(R.id.dialog_webview_accept);
        // Accepting and then declining shows that decline unticks the box again.
        terms(R.id.dialog_webview_decline);
        assertFalse(((CheckBox) register.findViewById(R.id.register_check_condition)).isChecked());
        click(R.string.KEY_CHECK_TERMS_ERROR);
        // Terms are checked last; failing them signs nobody up and leaves Register open.
        assertNull(UserExtended.getCurrentUser());
        assertFalse(register.isFinishing());
    }

    @Test
    public void takenEmailSaysSo() throws Exception {
        Locale.setDefault(Locale.GERMANY); // an enabled country: the first lookup finds it
        // The account is signed up and signed in by TestSupport; its username is the e-mail that
        // is now taken.
        String email = TestSupport.signUp("Anna", "Rossi").getUsername();
        UserExtended.logOut();
        fill("Anna", "Bianchi", email, "password8", "password8");
        terms(R.id.dialog_webview_accept);
        register.findViewById(R.id.register_button_register).performClick();
        // The taken e-mail is reported only through this toast once the backend answers, so the
        // test polls for it.
        TestSupport.waitFor("the e-mail taken toast", 60, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return register.getString(R.string.email_already_exists).equals(TestSupport.toast());
            }
        });
        assertFalse(register.isFinishing());
    }

    private void fill(String name, String surname, String email, String password, String confirm) {
        type(register, R.id.register_name, name);
        type(register, R.id.register_surname, surname);
        type(register, R.id.register_email, email);
        type(register, R.id.register_password, password);
        type(register, R.id.register_confirm_password, confirm);
    }

    /** Opens the terms from the box's text and taps the dialog's button. */
    private void terms(int button) throws Exception {
        register.findViewById(R.id.register_condition_text).performClick();
        // The latest dialog is the one the tap just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView page = (WebView) dialog.findViewById(R.id.dialog_webview_content);
        // The language comes from the default locale, so under Locale.GERMANY in takenEmailSaysSo
        // the URL ends in tos.php?lang=de.
        assertEquals(Utils.linkAssetsWebview + "tos.php?lang=" + Locale.getDefault().getLanguage(), shadowOf(page).getLastLoadedUrl());
        dialog.findViewById(button).performClick();
        // Either button must close the dialog.
        assertFalse(dialog.isShowing());
    }

    /** Taps the register button; checks the toast when one is expected, else that none is shown. */
    private void click(Integer toast) {
        // Clears toasts from earlier taps, which would otherwise be compared instead of this one.
        ShadowToast.reset();
        register.findViewById(R.id.register_button_register).performClick();
        assertEquals(toast == null ? null : register.getString(toast), TestSupport.toast());
    }
}
