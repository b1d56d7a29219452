/*
 * Tests the drafts list in Home's drawer against the backend. draft() saves Event rows with the
 * fields the publishing flow fills in. A draft of another user and a published event of the
 * signed-in user are added too, so that only the signed-in user's Bozza events may appear in the
 * list. The test then swipes one row to cancel it and taps another to resume it in PublishEvent.
 * Touches are built as MotionEvents, and the main looper is advanced between them because the
 * swipe, the dialog and the list updates all run as posted work.
 */
package me.garrevia.seating.FragmentsActivityHome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseQuery;

import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.Activities.PublishEvent;
import me.garrevia.seating.Activities.PublishEventTest;
import me.garrevia.seating.Activities.Splash;
import me.garrevia.seating.FragmentsActivityPublishEvent.SecondStep;
import me.garrevia.seating.FragmentsActivityPublishEvent.ThirdStep;
import me.garrevia.seating.FragmentsHelper;
import me.garrevia.seating.ObjectsParse.Country;
import me.garrevia.seating.ObjectsParse.Event;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.TestSupport;

/** The drafts in Home's drawer: the user's own are listed, a tap resumes one, a swipe cancels one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PublishEventTest.DeviceGeocoder.class)
public class DraftsFragmentTest {

    /** Deleted after the test: Explore lists only the first 20 events by start. */
    Event published;

    @Before
    public void device() {
        TestSupport.device();
        // PublishEvent keeps its event in a static field; clearing it stops one test's event from
        // showing up in the next.
        PublishEvent.setEvent(null);
    }

    @After
    public void deletePublished() throws Exception {
        if (published != null) TestSupport.master("DELETE", "classes/Event/" + published.getObjectId(), null);
    }

    @Test
    public void listsOwnDraftsCancelsOneBySwipeAndResumesAnother() throws Exception {
        // Another user's draft, saved first: the list must never show it.
        draft(TestSupport.signUp("Marco", "Bianchi"), "Marco's draft", Event.Status.Bozza);
        // Signed up last, so this user is the one Home opens with.
        UserExtended user = TestSupport.signUp("Anna", "Rossi");
        draft(user, "Gnocchi", Event.Status.Bozza);
        final Event tiramisu = draft(user, "Tiramisu", Event.Status.Bozza);
        // Published, not Bozza, so the list leaves it out; the expected rows are just Gnocchi and
        // Tiramisu.
        published = draft(user, "Published", Event.Status.Pubblicato);

        // Splash picks the next activity from the signed-in user, and that intent is started as
        // Home.
        final Home home = (Home) TestSupport.start(TestSupport.nextStarted(Robolectric.buildActivity(Splash.class).setup().get()));
        home.findViewById(R.id.menu_dratfs_event_button).performClick();
        // Running the posted work attaches the drafts fragment, so drafts_list exists when it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        final ListView list = (ListView) home.findViewById(R.id.drafts_list);
        waitRows(list, "Gnocchi", "Tiramisu");
        PublishEventTest.settledScreen(home, "drafts_1_list");

        // Swiped left, the row shows its delete button; confirmed, the draft is cancelled.
        View row = list.getChildAt(rowOf(list, "Tiramisu"));
        // The swipe starts 20 px in from the list's right edge at the row's vertical centre, moves
        // left 40 px six times (240 px in all) and lifts at 260 px in, for a right-to-left drag.
        float y = row.getTop() + row.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, list.getWidth() - 20, y);
        for (int i = 1; i <= 6; i++) touch(list, MotionEvent.ACTION_MOVE, list.getWidth() - 20 - i * 40, y);
        touch(list, MotionEvent.ACTION_UP, list.getWidth() - 260, y);
        // One second of looper time lets the row finish sliding open to its delete button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PublishEventTest.settledScreen(home, "drafts_2_swiped");
        // A tap at the start point now lands on the revealed delete button, which opens the
        // confirmation dialog.
        touch(list, MotionEvent.ACTION_DOWN, list.getWidth() - 20, y);
        touch(list, MotionEvent.ACTION_UP, list.getWidth() - 20, y);
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms on the latest dialog's ok button.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_double_buttons_ok).performClick();
        // The toast tells that the cancel finished; the Event is then fetched again to check that
        // its stored status became Annullato.
        TestSupport.waitFor("the draft cancelled", 60, new Callable<Boolean>() {
            public Boolean call() {
                return home.getString(R.string.cancelled_event).equals(TestSupport.toast());
            }
        });
        tiramisu.fetch();
        assertEquals(Event.Status.Annullato, tiramisu.getStatus());
        // The cancelled draft drops out of the list, leaving only Gnocchi.
        waitRows(list, "Gnocchi");

        // A tap opens the draft in PublishEvent, each step showing its data.
        list.performItemClick(list.getChildAt(0), 0, 0);
        final PublishEvent publish = (PublishEvent) TestSupport.start(TestSupport.nextStarted(home));
        // The country field fills only once the step has loaded the draft, so it is waited on; the
        // street, detail and time are then read straight away.
        TestSupport.waitFor("the draft's country", 30, new Callable<Boolean>() {
            public Boolean call() {
                return "Italy".equals(text(publish, R.id.publish_event_first_fragment_country));
            }
        });
        assertEquals("Via Dante 12", text(publish, R.id.publish_event_first_fragment_street));
        assertEquals("Scala B", text(publish, R.id.publish_event_first_fragment_street_detail));
        // 20:00 is the start hour that draft() sets.
        assertEquals("20:00", text(publish, R.id.publish_event_first_fragment_time));
        PublishEventTest.settledScreen(publish, "drafts_3_resumed");
        // forward swaps in SecondStep through a fragment transaction; idle() runs it before the
        // current fragment is checked.
        publish.findViewById(R.id.publish_event_forward).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FragmentsHelper.getActualFragment(publish) instanceof SecondStep);
        // 6 and 30 are draft()'s max persons and price; the price is shown with two decimals.
        assertEquals("6", text(publish, R.id.publish_event_second_step_max_persons));
        assertEquals("30.00", text(publish, R.id.publish_event_second_step_price));
        publish.findViewById(R.id.publish_event_forward).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FragmentsHelper.getActualFragment(publish) instanceof ThirdStep);
        assertEquals("Gnocchi", text(publish, R.id.publish_event_third_step_title));
    }

    /** An event of the user saved as PublishEvent saves it, starting four days on at 20:00. */
    static Event draft(UserExtended user, String title, Event.Status status) throws Exception {
        // The start is four days from now at 20:00; seconds and milliseconds keep their current
        // values.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, 4);
        start.set(Calendar.HOUR_OF_DAY, 20);
        start.set(Calendar.MINUTE, 0);
        Event event = new Event();
        event.setAuthor(user);
        event.setStatus(status);
        event.setTitle(title);
        event.setDescription("Home made.");
        // getFirst() throws a ParseException when no Country has the code it.
        event.setCountry(ParseQuery.getQuery(Country.class).whereEqualTo("code", "it").getFirst());
        event.setAddress("Via Dante 12");
        event.setInstructions("Scala B");
        event.setCity("Milano");
        event.setZip("20121");
        event.setPhone("+39 333 1234567");
        event.setStartTime(start.getTime());
        // The end is start plus 3 hours, 23:00; 12 hours back from there gives 11:00 of the start
        // day, used for both the reservation and the cancel deadlines.
        start.add(Calendar.HOUR_OF_DAY, 3);
        event.setEndTime(start.getTime());
        start.add(Calendar.HOUR_OF_DAY, -12);
        event.setReservationEndTime(start.getTime());
        event.setCancelEndTime(start.getTime());
        event.setMinPersons(2);
        event.setMaxPersons(6);
        event.setPrice(30);
        // Saved with a blocking call, so the drafts query made afterwards finds it.
        event.save();
        return event;
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int rowOf(ListView list, String title) {
        // Searches only the rows laid out now, so a row out of sight counts as absent; returns -1
        // when no title matches.
        for (int i = 0; i < list.getChildCount(); i++)
            if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.item_drafts_title)).getText().toString())) return i;
        return -1;
    }

    /** Waits until the list shows exactly these titles. */
    static void waitRows(final ListView list, final String... titles) throws Exception {
        // Each try runs 100 ms of looper time; the row count must equal titles.length and every
        // title must be found, so an extra or a missing row keeps it waiting.
        TestSupport.waitFor("the drafts listed", 60, new Callable<Boolean>() {
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                if (list.getChildCount() != titles.length) return false;
                for (String title : titles) if (rowOf(list, title) < 0) return false;
                return true;
            }
        });
    }

    static void touch(View view, int action, float x, float y) {
        // Down, move and up events all use the current time as both down time and event time; 20
        // ms of looper time after each lets the list handle it before the next.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
