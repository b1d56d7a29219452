/*
 * Drives PushReceiver by sending, through push(), the broadcast the push service would send. It
 * checks what follows with Robolectric's shadow notification manager. The tests cover a message
 * notification that opens its chat, and one notification per known action that the clear methods
 * remove by kind. They also cover Home intents whose action and actionId open a profile or an
 * event page, and a message for a chat already open that updates it with a sound and no
 * notification. Users and messages are set up through ChatFragmentTest's helpers.
 */
package me.garrevia.seating;

import static me.garrevia.seating.FragmentsActivityHome.ChatFragmentTest.box;
import static me.garrevia.seating.FragmentsActivityHome.ChatFragmentTest.home;
import static me.garrevia.seating.FragmentsActivityHome.ChatFragmentTest.send;
import static me.garrevia.seating.FragmentsActivityHome.ChatFragmentTest.waitTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.FragmentsActivityHome.EventDetailFragment;
import me.garrevia.seating.FragmentsActivityHome.ProfileHosterFragment;
import me.garrevia.seating.ObjectsParse.UserExtended;

/** Pushes: the test stands in for the push service and delivers its broadcast to the app. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    /**
     * The known actions; one notification is expected per entry, six in all.
     */
    static final String[] ACTIONS = {PushReceiver.NEW_MESSAGE, PushReceiver.STAR_EVENT, PushReceiver.LIKE_EVENT,
            PushReceiver.FOLLOW_USER, PushReceiver.NEW_REVIEW, PushReceiver.BUY_EVENT};
    ShadowNotificationManager notifications;

    @Before
    public void device() {
        TestSupport.device();
        // No user from an earlier test stays current.
        UserExtended.logOut();
        // Taken in each test's setup, so the counts start from this test's application.
        notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void newMessagePushShowsANotificationThatOpensTheChat() throws Exception {
        UserExtended bruno = TestSupport.signUp("Bruno", "Verdi");
        UserExtended anna = TestSupport.signUp("Anna", "Rossi");
        send(bruno, anna, "Are you coming?");
        // The actionId is Anna's message box. Anna signed up last, so she is the current user who
        // receives the push.
        push(PushReceiver.NEW_MESSAGE, "Bruno V.: Are you coming?", box(anna).getString("objectId"));

        assertEquals(1, notifications.size());
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals("Bruno V.: Are you coming?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent is a PendingIntent; its shadow gives back the Intent it wraps, which
        // must name Home and open the chat.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Home.class.getName(), open.getComponent().getClassName());
        waitTexts(TestSupport.start(open), "Are you coming?");
    }

    /** Each action its own notification and Home intent; an unknown action none; each clear method its kind. */
    @Test
    public void eachActionPostsItsNotificationAndClearsCancelTheirKind() throws Exception {
        // An action that is not known must post nothing.
        push("me.garrevia.UNKNOWN", "?", "x");
        assertEquals(0, notifications.size());
        for (String action : ACTIONS) push(action, "alert " + action, "id " + action);
        assertEquals(6, notifications.size());
        for (Notification n : notifications.getAllNotifications()) {
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            // The intent's action extra tells which push this notification came from, so each
            // alert and actionId can be matched to it.
            String action = open.getStringExtra("action");
            assertEquals("alert " + action, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals("id " + action, open.getStringExtra("actionId"));
        }
        Context context = RuntimeEnvironment.getApplication();
        PushReceiver.clearNotificationsChat(context);
        // The counts go 6, 5, 4, 0: the chat clear removes one, the user clear one, and the event
        // clear the remaining four.
        assertEquals(5, notifications.size());
        PushReceiver.clearNotificationsUser(context);
        assertEquals(4, notifications.size());
        PushReceiver.clearNotificationsEvent(context);
        assertEquals(0, notifications.size());
    }

    @Test
    public void followAndEventIntentsOpenProfileAndEventDetail() throws Exception {
        UserExtended bruno = TestSupport.signUp("Bruno", "Verdi");
        // The event is created with the master key, so its author can be Bruno while Anna is the
        // current user.
        String event = TestSupport.master("POST", "classes/Event", new JSONObject().put("title", "Pizza night")
                .put("author", new JSONObject(me.garrevia.seating.FragmentsActivityHome.ChatFragmentTest.pointer("_User", bruno.getObjectId()))))
                .getString("objectId");
        TestSupport.signUp("Anna", "Rossi");
        // Splash's hand-over intent, with push extras added, builds Home directly, as a tapped
        // notification would.
        Intent follow = TestSupport.nextStarted(Robolectric.buildActivity(me.garrevia.seating.Activities.Splash.class).setup().get())
                .putExtra("action", PushReceiver.FOLLOW_USER).putExtra("actionId", bruno.getObjectId());
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class, follow).setup();
        waitFragment(controller.get(), ProfileHosterFragment.class);
        // newIntent delivers a second push intent to the Home that is already running, which must
        // then switch to the event page.
        controller.newIntent(new Intent(controller.get(), Home.class).putExtra("action", PushReceiver.LIKE_EVENT).putExtra("actionId", event));
        waitFragment(controller.get(), EventDetailFragment.class);
    }

    @Test
    public void newMessageWhileItsChatIsOpenRefreshesAndBeeps() throws Exception {
        UserExtended bruno = TestSupport.signUp("Bruno", "Verdi");
        UserExtended anna = TestSupport.signUp("Anna", "Rossi");
        send(bruno, anna, "Are you coming?");
        String box = box(anna).getString("objectId");
        // Home opens already on the chat of this box, so the next message arrives while its chat
        // is shown.
        Activity home = home(new Intent().putExtra("action", PushReceiver.NEW_MESSAGE).putExtra("actionId", box));
        waitTexts(home, "Are you coming?");

        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // ShadowMediaPlayer needs media info for a data source. Each source is given a duration of
        // 1000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        // Records every player created from here on, so the beep can be checked.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        send(bruno, anna, "I am on my way");
        push(PushReceiver.NEW_MESSAGE, "Bruno V.: I am on my way", box);
        waitTexts(home, "Are you coming?", "I am on my way");
        // With the chat open, the message gives one started player with a data source and no
        // notification.
        assertEquals(0, notifications.size());
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertTrue(players.get(0).getDataSource() != null);
    }

    /**
     * Polls for up to 60 seconds, each pass running 50 ms of the main looper, until
     * FragmentsHelper's current fragment has the given type.
     */
    static void waitFragment(final Home home, final Class<?> type) throws Exception {
        TestSupport.waitFor(type.getSimpleName(), 60, new Callable<Boolean>() {
            public Boolean call() {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                return type.isInstance(FragmentsHelper.getActualFragment(home));
            }
        });
    }

    /** Delivers the broadcast the push service would, with the payload under com.parse.Data. */
    static void push(String action, String alert, String actionId) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // setPackage keeps the broadcast to this app's receivers. The payload is a JSON string, as
        // the push service sends it.
        context.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(context.getPackageName())
                .putExtra("com.parse.Data", new JSONObject().put("action", action).put("alert", alert).put("actionId", actionId).toString()));
        // Idling runs the receiver before the caller asserts on notifications.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
