/*
 * Starts Splash under Robolectric in different sign-in states and checks which activity it
 * launches next. Before each test the device is prepared and any current user logged out, so only
 * users a test signs up itself are in play. Those users come from TestSupport.signUp and are then
 * changed either through their own save or through a master-key PUT to the backend. The
 * new-install case also reads the default shared preferences and the Parse installation's channels
 * that Splash sets on first run.
 */
package me.garrevia.seating.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.parse.ParseInstallation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.TestSupport;

/** Splash: first-run preferences and push channels, then the routing by the signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Before
    public void device() {
        TestSupport.device();
        UserExtended.logOut();
    }

    @Test
    public void newInstallSetsNotificationsAndGoesToLogin() throws Exception {
        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        // With nobody signed in, Splash's next activity is Login.
        assertEquals(Login.class.getName(), TestSupport.nextStarted(splash).getComponent().getClassName());

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(splash);
        // getBoolean defaults to false here, so a key Splash never wrote fails, and the key is the
        // failure message.
        for (String key : new String[] {"new_message", "star_event", "like_event", "follow_user", "new_review", "buy_event"})
            assertTrue(key, pref.getBoolean(key, false));
        List<String> channels = ParseInstallation.getCurrentInstallation().getList("channels");
        // containsAll allows other channels as well; these six are the upper-case forms of the
        // preference keys above.
        assertTrue(channels.containsAll(Arrays.asList("NEW_MESSAGE", "STAR_EVENT", "LIKE_EVENT", "FOLLOW_USER", "NEW_REVIEW", "BUY_EVENT")));
    }

    @Test
    public void userWithNameAndEmailGoesHomeInTheirLanguage() throws Exception {
        UserExtended user = TestSupport.signUp("Anna", "Rossi");
        user.setLanguage("it");
        // Saved before Splash starts, so Splash reads the language from the user.
        user.save();
        assertEquals(Home.class.getName(), nextFromSplash().getComponent().getClassName());
        // Splash applies the user's saved language to the default locale.
        assertEquals("it", Locale.getDefault().getLanguage());
    }

    @Test
    public void userMissingSurnameCompletesData() throws Exception {
        // A null surname leaves the user's data incomplete, which routes to CompleteData instead
        // of Home.
        TestSupport.signUp("Anna", null);
        assertEquals(CompleteData.class.getName(), nextFromSplash().getComponent().getClassName());
    }

    @Test
    public void bannedUserIsSignedOut() throws Exception {
        UserExtended user = TestSupport.signUp("Anna", "Rossi");
        // The banned flag is written with the master key.
        TestSupport.master("PUT", "classes/_User/" + user.getObjectId(), new JSONObject().put("banned", true));
        final Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Signing out happens asynchronously, so the test waits until no user is current.
        TestSupport.waitFor("the banned user signed out", 60, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UserExtended.getCurrentUser() == null;
            }
        });
        assertEquals(splash.getString(R.string.user_banned), TestSupport.toast());
        List<String> started = new ArrayList<String>();
        // Every started intent is drained, because Splash may start more than one activity before
        // or after the sign-out.
        for (Intent next; (next = shadowOf(splash).getNextStartedActivity()) != null; ) started.add(next.getComponent().getClassName());
        assertTrue(started.contains(Login.class.getName()));
        assertFalse(started.contains(Home.class.getName()));
        assertFalse(started.contains(CompleteData.class.getName()));
    }

    private Intent nextFromSplash() throws Exception {
        // Builds a new Splash on each call and returns the first activity it starts.
        return TestSupport.nextStarted(Robolectric.buildActivity(Splash.class).setup().get());
    }
}
