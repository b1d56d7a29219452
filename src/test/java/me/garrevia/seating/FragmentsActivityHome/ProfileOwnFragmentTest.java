/*
 * Checks the signed-in user's own profile, opened from the drawer: the header counts and texts,
 * the four event tabs, stale prices on reused rows, and the header that folds and unfolds on
 * drags. It also holds static helpers shared with ProfileHosterFragmentTest. The helpers seed
 * backend objects as Parse REST JSON through TestSupport.master, start the app through Splash into
 * Home, and wait for fragments, pager pages and texts to show up. Each wait polls
 * TestSupport.waitFor with a limit of 30 and idles the main looper where a transition or load has
 * to advance.
 */
package me.garrevia.seating.FragmentsActivityHome;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.time.Duration;
import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.Activities.Splash;
import me.garrevia.seating.FragmentsHelper;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.TestSupport;
import me.garrevia.seating.Utils;

/** Own profile from the drawer: header, the four tabs and their events, the folding header. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileOwnFragmentTest {

    /**
     * An hour in milliseconds, used to place event start and end times relative to now.
     */
    static final long HOUR = 3600 * 1000L;

    @Before
    public void device() {
        TestSupport.device();
    }

    // ---- shared by the profile tests of this package ----

    static JSONObject pointer(String className, String id) throws Exception {
        // The Parse REST form of a reference to an object of the class, used for fields, relations
        // and where clauses.
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", id);
    }

    static JSONObject date(long millis) throws Exception {
        // The Parse REST Date form; Instant.toString writes ISO-8601 in UTC, e.g. 0 ms gives
        // "1970-01-01T00:00:00Z".
        return new JSONObject().put("__type", "Date").put("iso", Instant.ofEpochMilli(millis).toString());
    }

    /** A published event of the author, starting startsIn ms from now and ending an hour later. */
    static String event(String authorId, String title, long startsIn) throws Exception {
        // A negative startsIn gives an event that has already ended, e.g. -48 * HOUR ended 47
        // hours ago.
        long start = System.currentTimeMillis() + startsIn;
        // Each event is published (status 1), holds 2 of 8 persons and costs 20; the objectId
        // comes from the create response.
        return TestSupport.master("POST", "classes/Event", new JSONObject().put("author", pointer("_User", authorId))
                .put("title", title).put("status", 1).put("startTime", date(start)).put("endTime", date(start + HOUR))
                .put("persons", 2).put("maxPersons", 8).put("price", 20)).getString("objectId");
    }

    static String reservation(String userId, String eventId, int status) throws Exception {
        // Books one person on the event, not yet bought, with the given status.
        return TestSupport.master("POST", "classes/Reservation", new JSONObject().put("user", pointer("_User", userId))
                .put("event", pointer("Event", eventId)).put("status", status).put("alreadyBought", false).put("numberPersons", 1)).getString("objectId");
    }

    /** Adds the objects to the user's relation key. */
    static void relate(String userId, String key, String className, String... ids) throws Exception {
        JSONArray objects = new JSONArray();
        for (String id : ids) objects.put(pointer(className, id));
        // Sends a single AddRelation op holding a pointer for every id, so one call can add
        // several objects.
        TestSupport.master("PUT", "classes/_User/" + userId, new JSONObject().put(key, new JSONObject().put("__op", "AddRelation").put("objects", objects)));
    }

    /** Whether the current user follows the other user, as the backend holds it. */
    static boolean follows(String userId, String otherId) throws Exception {
        // Lists users in the following relation of userId, so it asks whether userId follows
        // otherId.
        String where = "{\"$relatedTo\":{\"object\":" + pointer("_User", userId) + ",\"key\":\"following\"}}";
        // The check is a substring search over the whole JSON reply for otherId.
        return TestSupport.master("GET", "classes/_User?where=" + URLEncoder.encode(where, "UTF-8"), null).toString().contains(otherId);
    }

    /** The app started at Splash with the current user, handed over to Home, whose window has the focus. */
    static Home home() throws Exception {
        // Splash is set up first so that the intent it starts, taken by nextStarted, is the one
        // Home is built with, as on a real launch.
        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        return Robolectric.buildActivity(Home.class, TestSupport.nextStarted(splash)).setup().windowFocusChanged(true).get();
    }

    /** Waits, time passing, until Home's container shows a fragment of the class, and returns it. */
    static <T extends Fragment> T shown(Home home, Class<T> type) throws Exception {
        // Each poll moves the main looper on by 50 ms so fragment transactions and animations
        // advance, and passes only once the fragment's view exists.
        TestSupport.waitFor(type.getSimpleName() + " shown", 30, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Fragment f = home.getSupportFragmentManager().findFragmentById(FragmentsHelper.HomeContainer);
            return type.isInstance(f) && f.getView() != null;
        });
        // Looks the fragment up again because the lambda can only return a boolean.
        return type.cast(home.getSupportFragmentManager().findFragmentById(FragmentsHelper.HomeContainer));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    static void waitText(View root, int id, String text) throws Exception {
        TestSupport.waitFor("text " + text, 30, () -> text.equals(text(root, id)));
    }

    /** Shows the pager's page and waits until its list has rows (or, with rows false, its no-events view). */
    static ListView page(Fragment profile, ViewPager pager, int index, boolean rows) throws Exception {
        // The page fragment is looked up by the tag FragmentPagerAdapter gives it,
        // "android:switcher:<pager id>:<index>".
        pager.setCurrentItem(index);
        // A one-element array so the lambda can hand the found page view back out.
        View[] page = new View[1];
        TestSupport.waitFor("page " + index, 30, () -> {
            Fragment f = profile.getChildFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + index);
            page[0] = f == null ? null : f.getView();
            if (page[0] == null) return false;
            ListView list = (ListView) page[0].findViewById(R.id.list_on_sale);
            // With rows true it waits for at least one list child; with rows false, for the
            // no-events view to become visible.
            return rows ? list.getChildCount() > 0 : page[0].findViewById(R.id.profile_own_no_events).getVisibility() == View.VISIBLE;
        });
        // The list is returned in both modes.
        return (ListView) page[0].findViewById(R.id.list_on_sale);
    }

    /**
     * Saves the screen as the user sees it once the fragment transition is over. Robolectric ends
     * a replaced fragment's exit animation without drawing it, which leaves its view among the
     * container's disappearing children: they are cleared first.
     */
    static void screen(Activity activity, String name) throws Exception {
        ((ViewGroup) activity.findViewById(FragmentsHelper.HomeContainer)).clearDisappearingChildren();
        TestSupport.saveScreen(activity, name);
    }

    /** A vertical drag on the view from y0 to y1 in 10 steps, as a finger makes it. */
    static void drag(View view, float x, float y0, float y1) {
        // Events are 16 ms apart, about one frame at 60 Hz.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        // Ten evenly spaced moves, e.g. from y0 400 to y1 100 in steps of -30.
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 11 * 16, MotionEvent.ACTION_UP, x, y1, 0));
        // A second of looper time lets any settle or fling animation finish before the caller
        // reads translations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void ownProfileShowsHeaderAndTabs() throws Exception {
        // Fan and host sign up first, and Marta last, so she is the user the app opens with.
        UserExtended fan = TestSupport.signUp("Fan", "Uno");
        UserExtended host = TestSupport.signUp("Host", "Due");
        String hostEvent = event(host.getObjectId(), "Host dinner", 48 * HOUR);
        UserExtended me = TestSupport.signUp("Marta", "Bianchi");
        String id = me.getObjectId();
        // A rating of 3.5 is expected back unchanged as "3.5".
        TestSupport.master("PUT", "classes/_User/" + id, new JSONObject().put("bio", "I cook").put("hosterRateAVG", 3.5));
        event(id, "My dinner", 24 * HOUR);
        relate(id, "soldEvents", "Event", event(id, "Past dinner", -48 * HOUR));
        relate(id, "favoriteEvents", "Event", hostEvent);
        // Two followers and one followed user give the header counts 2 and 1.
        relate(id, "followers", "_User", fan.getObjectId(), host.getObjectId());
        relate(id, "following", "_User", host.getObjectId());
        // an event whose status was never set is left out of Purchased, not the whole page
        String noStatus = TestSupport.master("POST", "classes/Event", new JSONObject().put("title", "No status")).getString("objectId");
        // Of the three reservations only one is expected on the Purchased tab: the status-2 one
        // and the one whose event lacks a status are left out.
        relate(id, "purchasedEvents", "Reservation", reservation(id, hostEvent, 1), reservation(id, hostEvent, 2), reservation(id, noStatus, 1));

        Home home = home();
        home.findViewById(R.id.menu_profile).performClick();
        ProfileOwnFragment profile = shown(home, ProfileOwnFragment.class);
        View v = profile.getView();
        waitText(v, R.id.profile_own_expanded_username, "Marta B.");
        waitText(v, R.id.profile_own_expanded_follower, "2");
        waitText(v, R.id.profile_own_expanded_following, "1");
        assertEquals("I cook", text(v, R.id.profile_own_expanded_user_description));
        assertEquals("3.5", text(v, R.id.profile_own_rating_text));

        // the own upcoming event, the ended one sold, the reservation not cancelled, the favourite
        ViewPager pager = (ViewPager) v.findViewById(R.id.viewpager_profile_own);
        // Tab order: own upcoming, sold, purchased, favourites; Host dinner appears both as
        // purchased and as favourite.
        String[] titles = {"My dinner", "Past dinner", "Host dinner", "Host dinner"};
        for (int tab = 0; tab < 4; tab++) {
            ListView list = page(profile, pager, tab, true);
            assertEquals(1, list.getAdapter().getCount());
            waitText(list.getChildAt(0), R.id.profile_own_item_title, titles[tab]);
            if (tab == 0) screen(home, "profile_own");
        }
        // A purchased row opens the purchased-event detail rather than the plain detail.
        ListView purchased = page(profile, pager, 2, true);
        purchased.performItemClick(purchased.getChildAt(0), 0, 0);
        shown(home, EventDetailPurchasedFragment.class);
    }

    @Test
    public void aPurchasedRowTakenOverByAFreeEventShowsNoPrice() throws Exception {
        String id = TestSupport.signUp("Marta", "Bianchi").getObjectId();
        // Both events are Marta's own and she buys both.
        String priced = event(id, "Priced dinner", 48 * HOUR), free = event(id, "Free dinner", 48 * HOUR);
        String euro = TestSupport.master("GET", "classes/Currency?limit=1&order=createdAt", null).getJSONArray("results").getJSONObject(0).getString("objectId");
        TestSupport.master("PUT", "classes/Event/" + priced, new JSONObject().put("currency", pointer("Currency", euro)));
        TestSupport.master("PUT", "classes/Event/" + free, new JSONObject().put("price", new JSONObject().put("__op", "Delete")));
        relate(id, "purchasedEvents", "Reservation", reservation(id, priced, 1), reservation(id, free, 1));
        Home home = home();
        home.findViewById(R.id.menu_profile).performClick();
        ProfileOwnFragment profile = shown(home, ProfileOwnFragment.class);
        ListView list = page(profile, (ViewPager) profile.getView().findViewById(R.id.viewpager_profile_own), 2, true);
        // Waits for the title too, as the rows can be laid out before the event details arrive.
        TestSupport.waitFor("two rows", 30, () -> list.getChildCount() == 2 && !text(list.getChildAt(0), R.id.profile_own_item_title).isEmpty());
        int p = "Priced dinner".equals(text(list.getChildAt(0), R.id.profile_own_item_title)) ? 0 : 1;
        View row = list.getChildAt(p);
        // The priced row's price has to be on screen before the row is rebound.
        waitText(row, R.id.profile_own_item_price, "€ 20.00");
        // scrolling, the list hands the row over to the other event while the first one's details are on their way
        list.getAdapter().getView(p, row, list);
        list.getAdapter().getView(1 - p, row, list);
        // Real time passes for background loads to finish, then idling the main looper delivers
        // their results, so a stale price would show up here.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Free dinner", text(row, R.id.profile_own_item_title));
        assertEquals("", text(row, R.id.profile_own_item_price));
    }

    @Test
    public void emptyTabsAndHeaderFoldsOnDragUpAndUnfoldsOnPullDown() throws Exception {
        TestSupport.signUp("Lia", "Verdi");
        Home home = home();
        home.findViewById(R.id.menu_profile).performClick();
        ProfileOwnFragment profile = shown(home, ProfileOwnFragment.class);
        View v = profile.getView();
        ViewPager pager = (ViewPager) v.findViewById(R.id.viewpager_profile_own);
        // A user with no events: each tab, from the last to the first, is waited on until its
        // no-events view is visible.
        for (int tab = 3; tab >= 0; tab--) page(profile, pager, tab, false);

        View header = v.findViewById(R.id.header_profile_own);
        // The full header height is 150 dp plus the action bar size.
        int headerHeight = Utils.dpToPx(150f) + (int) home.getResources().getDimension(R.dimen.actionBarSize);
        // The drag starts 88 dp below the header, inside the list, and moves up by one header
        // height.
        float listY = headerHeight + Utils.dpToPx(88f);
        drag(v, 100, listY, listY - headerHeight);
        // Translations are compared within 1 px: folded, the header sits fully above the top and
        // the pager at 0.
        assertEquals(-headerHeight, header.getTranslationY(), 1);
        assertEquals(0, pager.getTranslationY(), 1);
        assertEquals(View.VISIBLE, v.findViewById(R.id.profile_own_block_detail_collapsed).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.profile_own_block_detail_expanded).getVisibility());
        screen(home, "profile_own_folded");

        // Pulling down by one header height from 150 dp unfolds it: header back at 0 and pager
        // pushed down by the header height.
        drag(v, 100, Utils.dpToPx(150f), Utils.dpToPx(150f) + headerHeight);
        assertEquals(0, header.getTranslationY(), 1);
        assertEquals(headerHeight, pager.getTranslationY(), 1);
        assertEquals(View.VISIBLE, v.findViewById(R.id.profile_own_block_detail_expanded).getVisibility());

        // the drawer's Purchased item opens the profile on that tab, the header folded
        home.onBackPressed();
        shown(home, HomeFragment.class);
        home.findViewById(R.id.menu_buyed_button).performClick();
        View purchased = shown(home, ProfileOwnFragment.class).getView();
        // A second of looper time lets the profile switch tab and fold its header before they are
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, ((ViewPager) purchased.findViewById(R.id.viewpager_profile_own)).getCurrentItem());
        assertEquals(-headerHeight, purchased.findViewById(R.id.header_profile_own).getTranslationY(), 1);
    }
}
