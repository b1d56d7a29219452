/*
 * Drives Login from Splash on a signed-out device. It covers e-mail sign-in with an account made
 * by TestSupport.signUp, the form checks, and social sign-in: Facebook's screen is replaced by a
 * canned activity result and Twitter by TwitterSignIn. New social users pass through CompleteData
 * to Home. completeToHome then reads the stored user with master-key REST calls to check the name,
 * e-mail, currency, country and defaults. The helpers type, open and loginFromSplash are
 * package-visible, and CompleteDataTest imports type.
 */
package me.garrevia.seating.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.facebook.Profile;
import com.facebook.login.FacebookLoginResult;
import com.parse.TwitterSignIn;

import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.TestSupport;

/** Login: e-mail sign-in and its checks, Facebook and Twitter sign-in through CompleteData to Home. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void device() {
        TestSupport.device();
        UserExtended.logOut();
    }

    @After
    public void twitter() {
        TwitterSignIn.restore();
    }

    /** The Login screen Splash shows when no one is signed in. */
    static Activity loginFromSplash() throws Exception {
        // With no one signed in, Splash must open Login; the intent it started is checked and then
        // started itself.
        Intent next = TestSupport.nextStarted(Robolectric.buildActivity(Splash.class).setup().get());
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        return TestSupport.start(next);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Starts the screen that the activity opened, checking that it is the expected one. */
    static Activity open(Activity from, Class<?> expected) throws Exception {
        Intent next = TestSupport.nextStarted(from);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return TestSupport.start(next);
    }

    @Test
    public void emailSignInOpensHome() throws Exception {
        // The new account's username is its e-mail; logging out makes Splash show Login for an
        // account that exists.
        String email = TestSupport.signUp("Anna", "Rossi").getUsername();
        UserExtended.logOut();
        Activity login = loginFromSplash();
        // as typed, with the space a keyboard's suggestion leaves after the address
        type(login, R.id.login_email, email.toUpperCase(Locale.US) + " ");
        type(login, R.id.login_password, TestSupport.PASSWORD);
        login.findViewById(R.id.button_login).performClick();
        open(login, Home.class);
        // The comparison with the original address passes only if Login trims the space and lowers
        // the case before signing in.
        assertEquals(email, UserExtended.getCurrentUser().getUsername());
    }

    @Test
    public void emailSignInChecks() throws Exception {
        String email = TestSupport.signUp("Anna", "Rossi").getUsername();
        UserExtended.logOut();
        final Activity login = loginFromSplash();
        // The e-mail is empty and the password only a space; both errors are expected, so a blank
        // password counts as missing.
        type(login, R.id.login_password, " ");
        login.findViewById(R.id.button_login).performClick();
        assertEquals(login.getString(R.string.KEY_LOGIN_INSERT_EMAIL), ((EditText) login.findViewById(R.id.login_email)).getError().toString());
        assertEquals(login.getString(R.string.KEY_LOGIN_INSERT_PASSWORD), ((EditText) login.findViewById(R.id.login_password)).getError().toString());

        type(login, R.id.login_email, email);
        type(login, R.id.login_password, "wrong-password");
        login.findViewById(R.id.button_login).performClick();
        // The wrong-password answer needs a backend round trip, so the toast is polled rather than
        // read at once.
        TestSupport.waitFor("the wrong data toast", 60, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.getString(R.string.KEY_LOGIN_WRONG_DATA).equals(TestSupport.toast());
            }
        });
        assertNull(UserExtended.getCurrentUser());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void facebookNewUserCompletesDataThenHome() throws Exception {
        Activity login = loginFromSplash();
        login.findViewById(R.id.login_facebook).performClick();
        // Login started FacebookActivity; its intent carries the login request that
        // FacebookLoginResult.granted reads back.
        Intent facebook = shadowOf(login).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        String facebookId = "fb" + System.nanoTime();
        // The result is delivered as if Facebook's screen returned RESULT_OK with a token for a
        // fresh Facebook id.
        shadowOf(login).receiveResult(facebook, Activity.RESULT_OK, FacebookLoginResult.granted(facebook, facebookId));
        // After a sign-in the SDK fetches the user's profile from Facebook; the test sets it in Facebook's place.
        Profile.setCurrentProfile(new Profile(facebookId, "Marco", null, "Bianchi", "Marco Bianchi", Uri.parse("https://facebook.example/" + facebookId)));

        Activity complete = open(login, CompleteData.class);
        assertEquals(complete.getString(R.string.KEY_REGISTER_WITH_FACEBOOK), ((TextView) complete.findViewById(R.id.complete_data_text)).getText().toString());
        // CompleteData is prefilled from the Facebook profile set above.
        assertEquals("Marco", ((EditText) complete.findViewById(R.id.register_name)).getText().toString());
        assertEquals("Bianchi", ((EditText) complete.findViewById(R.id.register_surname)).getText().toString());
        JSONObject user = completeToHome(complete);
        assertEquals(facebookId, user.getJSONObject("authData").getJSONObject("facebook").getString("id"));
        assertEquals("https://facebook.example/" + facebookId, user.getString("facebookProfile"));
        // The device's country (US) has no enabled Country: the user gets Italy.
        assertEquals("it", country(user));
    }

    @Test
    public void twitterNewUserCompletesDataThenHome() throws Exception {
        // A French default locale is why this user is expected to get the fr Country, unlike the
        // Facebook test on a US device.
        Locale.setDefault(Locale.FRANCE);
        Activity login = loginFromSplash();
        String twitterId = "" + System.nanoTime();
        TwitterSignIn.answerWith(twitterId);
        login.findViewById(R.id.login_twitter).performClick();

        Activity complete = open(login, CompleteData.class);
        assertEquals(complete.getString(R.string.KEY_REGISTER_WITH_TWITTER), ((TextView) complete.findViewById(R.id.complete_data_text)).getText().toString());
        type(complete, R.id.register_name, "Luca");
        type(complete, R.id.register_surname, "Verdi");
        JSONObject user = completeToHome(complete);
        assertEquals(twitterId, user.getJSONObject("authData").getJSONObject("twitter").getString("id"));
        assertEquals("fr", country(user));
    }

    @Test
    public void failedTwitterSignInSaysSo() throws Exception {
        final Activity login = loginFromSplash();
        TwitterSignIn.answerWith(null);
        login.findViewById(R.id.login_twitter).performClick();
        TestSupport.waitFor("the Twitter error toast", 60, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.getString(R.string.KEY_LOGIN_WRONG_DATA_TW).equals(TestSupport.toast());
            }
        });
        assertNull(UserExtended.getCurrentUser());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /**
     * Types an e-mail into CompleteData, continues, checks that Home opens and that the backend
     * holds the user's data and registerUser's defaults; returns the user as the backend holds it.
     */
    private JSONObject completeToHome(Activity complete) throws Exception {
        // A nanoTime-based address gives each run a fresh username on the shared backend.
        String email = "social" + System.nanoTime() + "@example.com";
        type(complete, R.id.register_email, email);
        complete.findViewById(R.id.register_button_register).performClick();
        open(complete, Home.class);
        UserExtended me = (UserExtended) UserExtended.getCurrentUser();
        final String path = "classes/_User/" + me.getObjectId();
        // The defaults are written after Home opens, so the stored user is polled until
        // hosterRateAVG appears.
        TestSupport.waitFor("registerUser's defaults", 60, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return TestSupport.master("GET", path, null).has("hosterRateAVG");
            }
        });
        // include=country,currency expands both pointers into full objects so their code fields
        // can be read.
        JSONObject user = TestSupport.master("GET", path + "?include=country,currency", null);
        assertEquals(email, user.getString("username"));
        assertEquals(email, user.getString("email"));
        assertEquals(((EditText) complete.findViewById(R.id.register_name)).getText().toString(), user.getString("firstName"));
        assertEquals(((EditText) complete.findViewById(R.id.register_surname)).getText().toString(), user.getString("lastName"));
        // EUR and public favourites are expected whichever country the user gets, fr or it.
        assertEquals("EUR", user.getJSONObject("currency").getString("code"));
        assertTrue(user.getBoolean("favoritesArePublic"));
        return user;
    }

    private static String country(JSONObject user) throws Exception {
        // Reads the code of the expanded country object, so the user must have been fetched with
        // include=country.
        return user.getJSONObject("country").getString("code");
    }
}
