package me.garrevia.seating.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.parse.ParseInstallation;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.garrevia.seating.ObjectsParse.UserExtended;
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
        assertEquals(Login.class.getName(), TestSupport.nextStarted(splash).getComponent().getClassName());

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(splash);
        for (String key : new String[] {"new_message", "star_event", "like_event", "follow_user", "new_review", "buy_event"})
            assertTrue(key, pref.getBoolean(key, false));
        List<String> channels = ParseInstallation.getCurrentInstallation().getList("channels");
        assertTrue(channels.containsAll(Arrays.asList("NEW_MESSAGE", "STAR_EVENT", "LIKE_EVENT", "FOLLOW_USER", "NEW_REVIEW", "BUY_EVENT")));
    }
}
