/*
 * Checks the Notifications list. A follow and a message from a second user reach the first user
 * and are listed newest first. Each tap starts an activity for its subject: a chat for the message
 * and a profile for the follow. The data is made while the second user is signed in, and then the
 * first user logs in before Home starts.
 */
package me.garrevia.seating.FragmentsActivityHome;

import static me.garrevia.seating.FragmentsActivityHome.ChatFragmentTest.home;
import static me.garrevia.seating.FragmentsActivityHome.ChatFragmentTest.send;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.parse.ParseCloud;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.FragmentsHelper;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.PushReceiver;
import me.garrevia.seating.R;
import me.garrevia.seating.TestSupport;

/** The drawer's Notifications: newest first; a tap opens what the notification is about. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationsFragmentTest {

    @Before
    public void device() {
        TestSupport.device();
        UserExtended.logOut();
    }

    @Test
    public void notificationsNewestFirstTapOpensChatOrProfile() throws Exception {
        UserExtended anna = TestSupport.signUp("Anna", "Rossi");
        // The later sign-up is the current user, which the follow call and the message below act
        // as.
        TestSupport.signUp("Bruno", "Verdi");
        ParseCloud.callFunction("followUser", Collections.<String, Object>singletonMap("userId", anna.getObjectId()));
        send((UserExtended) UserExtended.getCurrentUser(), anna, "See you at eight");
        // Switching to the first user makes Home list the notifications addressed to that user.
        UserExtended.logIn(anna.getUsername(), TestSupport.PASSWORD);

        final Activity home = home(null);
        home.findViewById(R.id.menu_notification_button).performClick();
        TestSupport.waitFor("two notifications", 60, new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) home.findViewById(R.id.notifications_list);
                return list != null && list.getChildCount() == 2;
            }
        });
        ListView list = (ListView) home.findViewById(R.id.notifications_list);
        // The message was made after the follow, so it is the first row.
        assertEquals(Arrays.asList("Bruno V.: See you at eight", "Today"), ChatFragmentTest.texts(list.getChildAt(0)));
        assertEquals(Arrays.asList("Bruno V. started following you", "Today"), ChatFragmentTest.texts(list.getChildAt(1)));

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TestSupport.endAnimations(home.getWindow().getDecorView());
        TestSupport.saveScreen(home, "notifications");

        list.performItemClick(list.getChildAt(0), 0, 0);
        // The tap starts an intent instead of changing fragment. Its action extra marks a
        // new-message notification, and starting it must show the chat with the text.
        Intent chat = TestSupport.nextStarted(home);
        assertEquals(PushReceiver.NEW_MESSAGE, chat.getStringExtra("action"));
        ChatFragmentTest.waitTexts(TestSupport.start(chat), "See you at eight");

        // The follow row's tap starts a Home that must end up on the follower's profile.
        list.performItemClick(list.getChildAt(1), 1, 1);
        final Home profile = (Home) TestSupport.start(TestSupport.nextStarted(home));
        TestSupport.waitFor("the follower's profile", 60, new Callable<Boolean>() {
            public Boolean call() {
                // The fragment switch runs as posted main-thread work, so each poll advances the
                // looper a little before checking.
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                return FragmentsHelper.getActualFragment(profile) instanceof ProfileHosterFragment;
            }
        });
    }
}
