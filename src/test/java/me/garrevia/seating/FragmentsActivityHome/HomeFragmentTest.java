/*
 * Checks Home's four event tabs (Explore, followed hosts, recommended, news) against events the
 * tests post on the server. Each test signs up hosts and posts events through event(), which
 * records their ids for @After to delete. It then signs up a viewer, starts Home from Splash and
 * finds each tab's page through page(), list() and titles(). Native graphics mode lets drawn
 * bitmaps hold real pixels, which the cover check needs. endSession deletes the server session and
 * remembers the user, so @After can log back in.
 */
package me.garrevia.seating.FragmentsActivityHome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.parse.ParseCloud;
import com.parse.ParseFile;
import com.parse.ParseUser;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.Activities.HomeTest;
import me.garrevia.seating.Activities.Splash;
import me.garrevia.seating.ObjectsParse.Event;
import me.garrevia.seating.ObjectsParse.Photo;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.TestSupport;

/**
 * Home's four event tabs as a user in Turin sees them: which events each lists, what a row shows,
 * the empty list, pulling to refresh, paging, failed loads, leaving the app, and opening an event (from Explore: EventDetailFragmentTest). Events that compete with other
 * tests' events for a page start within five minutes, before any other listed event.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeFragmentTest {

    /**
     * Ties every title to this test instance, so lists are searched only for this test's events.
     */
    private final String tag = "t" + System.nanoTime();
    /**
     * Read once, so soon() and the start-time assertion use the same instant.
     */
    private final long now = System.currentTimeMillis();
    private final List<String> events = new ArrayList<>();
    private Home home;
    /** The user whose session endSession ended, signed in again after the test. */
    private String signedOut;

    @Before
    public void device() {
        TestSupport.device();
    }

    /** Other tests' Explore lists the first 20 events by start time. */
    @After
    public void deleteEvents() throws Exception {
        for (String id : events) TestSupport.master("DELETE", "classes/Event/" + id, null);
        // endSession left the client holding a session the server no longer has; logging in again
        // gets a fresh one.
        if (signedOut != null) ParseUser.logIn(signedOut, TestSupport.PASSWORD);
    }

    @Test
    public void exploreListsPublishedUpcomingEventsWithTheirDetails() throws Exception {
        UserExtended host = TestSupport.signUp("Marco", "Bianchi");
        Photo cover = new Photo();
        cover.setOriginal(png(Color.GREEN));
        cover.save();
        // The cover points to a Photo whose original is a solid green PNG, which is later detected
        // at the centre of the row's image.
        event(host, "Dinner " + tag, soon().put("cover", new JSONObject().put("__type", "Pointer").put("className", "Photo").put("objectId", cover.getObjectId())));
        // Eight persons against the maximum of 8 seen on the Dinner row makes this event sold out.
        event(host, "Full " + tag, soon().put("persons", 8));
        // Status 0 is not published, and a reservation end a minute in the past has closed:
        // neither event may appear.
        event(host, "Draft " + tag, soon().put("status", 0));
        event(host, "Closed " + tag, soon().put("reservationEndTime", new Date(now - 60000)));
        TestSupport.signUp("Anna", "Rossi");
        startHome();

        final ListView explore = list(0, "Dinner " + tag);
        assertTrue(titles(explore).contains("Full " + tag));
        assertFalse(titles(explore).contains("Draft " + tag));
        assertFalse(titles(explore).contains("Closed " + tag));

        final View row = row(explore, "Dinner " + tag);
        // The price arrives asynchronously, so the test waits for it instead of asserting at once.
        HomeTest.waitFor("the price", () -> "€ 25.00".equals(text(row, R.id.item_grid_home_price)));
        assertEquals("DINNER " + tag.toUpperCase(), text(row, R.id.item_grid_home_title));
        assertEquals("Marco B.", text(row, R.id.item_grid_home_author_name));
        Date start = new Date(now + 5 * 60000);
        // The expected text is the locale's short month and day, then "at", then the 12-hour time
        // in lower case, all for the same start as soon().
        assertEquals(new SimpleDateFormat("MMM dd", Locale.getDefault()).format(start) + " at "
                + new SimpleDateFormat("hh:mm aa").format(start).toLowerCase(), text(row, R.id.item_grid_home_start_time));
        assertEquals("Milano", text(row, R.id.item_grid_home_location));
        // The distance is measured from the simulated Turin fix to the event's place.
        assertEquals("125 Km", text(row, R.id.item_grid_home_distance));
        assertEquals("0", text(row, R.id.item_grid_home_hour_remaining));
        // The start is five minutes after now, and some time has passed, so the minutes remaining
        // are at most 5.
        assertTrue(Integer.parseInt(text(row, R.id.item_grid_home_minute_remaining)) <= 5);
        assertEquals("2", text(row, R.id.item_grid_home_persons));
        assertEquals("8", text(row, R.id.item_grid_home_max_persons));
        assertEquals(View.GONE, row.findViewById(R.id.item_grid_home_soldout).getVisibility());
        HomeTest.waitFor("the cover", () -> centre(row.findViewById(R.id.item_grid_home_image)) == Color.GREEN);
        TestSupport.saveScreen(home, "home_explore");

        View full = row(explore, "Full " + tag);
        assertEquals(View.VISIBLE, full.findViewById(R.id.item_grid_home_soldout).getVisibility());
        // A sold-out row hides its countdown.
        assertEquals(View.GONE, full.findViewById(R.id.item_grid_home_remaining_container).getVisibility());
    }

    @Test
    public void followedListsOnlyFollowedHostsPagedByTwenty() throws Exception {
        UserExtended other = TestSupport.signUp("Luca", "Verdi");
        event(other, "Other " + tag, new JSONObject());
        UserExtended host = TestSupport.signUp("Marco", "Bianchi");
        for (int i = 0; i < 21; i++) event(host, "Dinner " + i + " " + tag, new JSONObject());
        TestSupport.signUp("Anna", "Rossi");
        startHome();
        tab(1);
        // Before following the host, the followed tab shows its empty-state text.
        HomeTest.waitFor("no events", () -> page(1) != null && page(1).findViewById(R.id.fragment_explore_error_text).getVisibility() == View.VISIBLE);
        assertEquals(home.getString(R.string.no_events), text(page(1), R.id.fragment_explore_error_text));

        ParseCloud.callFunction("followUser", Collections.singletonMap("userId", host.getObjectId()));
        // The refresh makes the tab query again after the follow.
        pull(page(1).findViewById(R.id.fragment_explore_pull_to_refresh));
        final ListView followed = list(1, "Dinner 0 " + tag);
        // The first page holds 20 of the host's 21 events; the 21st needs the next page.
        assertEquals(20, titles(followed).size());

        scrollToEnd(followed);
        HomeTest.waitFor("the next page", () -> titles(followed).size() == 21);
        // Luca is never followed, so his event stays out even after paging.
        assertFalse(titles(followed).contains("Other " + tag));

        View row = row(followed, "Dinner 20 " + tag);
        int position = followed.getPositionForView(row);
        followed.performItemClick(row, position, followed.getItemIdAtPosition(position));
        HomeTest.waitFor("the event's page", () -> home.getSupportFragmentManager().findFragmentById(R.id.container_fragment_home_activity) instanceof EventDetailFragment);
        home.onBackPressed();
        // After going back, the tab still holds the second page's event.
        list(1, "Dinner 20 " + tag);
    }

    @Test
    public void recommendedAndNewsListTheirFlaggedEvents() throws Exception {
        UserExtended host = TestSupport.signUp("Marco", "Bianchi");
        event(host, "Recommended " + tag, soon().put("recommended", true));
        event(host, "News " + tag, soon().put("news", true));
        event(host, "Plain " + tag, soon());
        TestSupport.signUp("Anna", "Rossi");
        startHome();
        tab(2);
        List<String> recommended = titles(list(2, "Recommended " + tag));
        assertFalse(recommended.contains("News " + tag));
        assertFalse(recommended.contains("Plain " + tag));
        tab(3);
        List<String> news = titles(list(3, "News " + tag));
        assertFalse(news.contains("Recommended " + tag));
        assertFalse(news.contains("Plain " + tag));
    }

    @Test
    public void leavingRightAfterAListLoadsWithNoPlaceKnown() throws Exception {
        UserExtended host = TestSupport.signUp("Marco", "Bianchi");
        event(host, "Dinner " + tag, soon().put("recommended", true).put("news", true));
        TestSupport.signUp("Anna", "Rossi");
        // Tab 1 (followed hosts) is left out of this loop.
        for (int tab : new int[] {0, 2, 3}) {
            // The static place survives each loop, so it is cleared to start every Home with no
            // place known.
            Home.currentLocation = null;
            ActivityController<Home> controller = start();
            ((ViewPager) home.findViewById(R.id.pager_home)).setCurrentItem(tab, false);
            // Waits until the tab's loader is hidden, which is the moment right after its list
            // loads.
            TestSupport.waitFor("tab " + tab + " loaded", 60, () -> page(tab) != null && page(tab).findViewById(R.id.fragment_explore_loader).getVisibility() == View.GONE);
            controller.pause().stop().destroy();
            // Runs whatever is still queued once Home is destroyed; the test passes when none of
            // it throws.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void listsThatFailToLoadSaySo() throws Exception {
        TestSupport.signUp("Anna", "Rossi");
        startHome();
        // Only the session ends; Home is already running, so tabs 2 and 3 load afterwards and
        // fail.
        endSession();
        tab(2);
        for (int tab : new int[] {2, 3})
            HomeTest.waitFor("no events in tab " + tab, () -> page(tab) != null && page(tab).findViewById(R.id.fragment_explore_loader).getVisibility() == View.GONE
                    && page(tab).findViewById(R.id.fragment_explore_error_text).getVisibility() == View.VISIBLE);
        assertEquals(home.getString(R.string.no_events), text(page(3), R.id.fragment_explore_error_text));
    }

    @Test
    public void aPageThatFailsIsAskedForAgain() throws Exception {
        UserExtended host = TestSupport.signUp("Marco", "Bianchi");
        // 21 events with both flags, all starting soon, and a followed host give every tab more
        // than one page.
        for (int i = 0; i < 21; i++) event(host, "Dinner " + i + " " + tag, soon().put("recommended", true).put("news", true));
        TestSupport.signUp("Anna", "Rossi");
        ParseCloud.callFunction("followUser", Collections.singletonMap("userId", host.getObjectId()));
        startHome();
        for (int tab = 0; tab < 4; tab++) { // every tab shows its first page before a page fails
            tab(tab);
            final int t = tab;
            HomeTest.waitFor("a first page in tab " + tab, () -> page(t) != null && titles((ListView) page(t).findViewById(R.id.explore_grid)).size() == 20);
        }
        for (int tab = 0; tab < 4; tab++) {
            tab(tab);
            ListView list = (ListView) page(tab).findViewById(R.id.explore_grid);
            endSession();
            scrollToEnd(list);
            // Once the next page fails, the list's loading footer is removed.
            HomeTest.waitFor("the failed page", () -> list.getFooterViewsCount() == 0);
            // Logging in again restores a session so the retry can succeed.
            ParseUser.logIn(signedOut, TestSupport.PASSWORD);
            scrollToEnd(list);
            // Scrolling to the end a second time asks again for the page that failed.
            HomeTest.waitFor("the next page in tab " + tab, () -> titles(list).size() > 20);
        }
    }

    /** The user's session ends on the server, as when it expires: the app's next requests fail. */
    private void endSession() throws Exception {
        // Saved for the later login, since the session token is about to become useless.
        signedOut = ParseUser.getCurrentUser().getUsername();
        String where = URLEncoder.encode(new JSONObject().put("sessionToken", ParseUser.getCurrentUser().getSessionToken()).toString(), "UTF-8");
        // Found with the master key by its token and then deleted on the server. The client keeps
        // the token, so its next requests fail.
        String id = TestSupport.master("GET", "classes/_Session?where=" + where, null).getJSONArray("results").getJSONObject(0).getString("objectId");
        TestSupport.master("DELETE", "classes/_Session/" + id, null);
    }

    /** Starts the app with a signed-in user, with the device in Turin. */
    private void startHome() throws Exception {
        // Splash starts Home for the signed-in user. The provider is enabled and the Turin fix is
        // simulated only after Home is running.
        home = (Home) TestSupport.start(TestSupport.nextStarted(Robolectric.buildActivity(Splash.class).setup().get()));
        LocationManager manager = (LocationManager) home.getSystemService(Home.LOCATION_SERVICE);
        Location turin = new Location(LocationManager.GPS_PROVIDER);
        turin.setLatitude(45.07);
        turin.setLongitude(7.69);
        turin.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(turin);
    }

    /** Starts the app with a signed-in user, where the device is not known. */
    private ActivityController<Home> start() throws Exception {
        // Home is built from the intent Splash started, and the controller is returned so the test
        // can pause, stop and destroy it. No place is simulated.
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class, TestSupport.nextStarted(Robolectric.buildActivity(Splash.class).setup().get())).setup();
        home = controller.get();
        return controller;
    }

    private void event(UserExtended host, String title, JSONObject fields) throws Exception {
        events.add(TestSupport.event(host, title, fields).getString("objectId"));
    }

    /** Reservations close in four minutes and the event starts in five. */
    private JSONObject soon() throws Exception {
        // Reservations close one minute before the start, so Explore still lists the event when
        // the test reads it.
        return new JSONObject().put("startTime", new Date(now + 5 * 60000)).put("reservationEndTime", new Date(now + 4 * 60000));
    }

    private static ParseFile png(int color) throws Exception {
        // A solid colour, so the centre pixel matches whatever scaling the image view applies.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        ParseFile file = new ParseFile("cover.png", out.toByteArray());
        file.save();
        return file;
    }

    private void tab(int position) throws Exception {
        // The tab strip is the tab layout's first child, and its children are the tab views in
        // pager order.
        ViewGroup strip = (ViewGroup) ((ViewGroup) home.findViewById(R.id.home_pager_tab)).getChildAt(0);
        strip.getChildAt(position).performClick();
        HomeTest.waitFor("tab " + position, () -> ((ViewPager) home.findViewById(R.id.pager_home)).getCurrentItem() == position);
    }

    /** The view of the tab's page, or null while it has none. */
    private View page(int position) {
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager_home);
        // getPage returns null until the pager has created that tab's fragment.
        Fragment page = ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(position);
        return page == null ? null : page.getView();
    }

    /** The tab's list once it holds the event. */
    private ListView list(final int position, final String title) throws Exception {
        HomeTest.waitFor(title + " in tab " + position, () -> page(position) != null && titles((ListView) page(position).findViewById(R.id.explore_grid)).contains(title));
        return (ListView) page(position).findViewById(R.id.explore_grid);
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Returns an empty list while there is no adapter, and counts only Event items.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof Event) titles.add(((Event) list.getAdapter().getItem(i)).getTitle());
        return titles;
    }

    /** Scrolls the list to the event's row and returns the row shown. */
    private static View row(final ListView list, String title) throws Exception {
        final int position = titles(list).indexOf(title);
        list.setSelection(position);
        HomeTest.waitFor("row " + title, () -> list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition());
        // Child indexes start at the first visible row: with rows 3 to 9 visible, position 5 is
        // child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Scrolls the list to its last row and lets it stop there, as a fling does (a real fling never
     * ends here: the list's frames keep the paused test clock busy).
     */
    private static void scrollToEnd(ListView list) throws Exception {
        // The scroll listener is told of a fling before the jump and of idle once the last row is
        // visible, as a real fling that stops at the end would report.
        ReflectionHelpers.callInstanceMethod(list, "reportScrollStateChange", ClassParameter.from(int.class, AbsListView.OnScrollListener.SCROLL_STATE_FLING));
        list.setSelection(list.getCount() - 1);
        HomeTest.waitFor("the end of the list", () -> list.getLastVisiblePosition() == list.getCount() - 1);
        ReflectionHelpers.callInstanceMethod(list, "reportScrollStateChange", ClassParameter.from(int.class, AbsListView.OnScrollListener.SCROLL_STATE_IDLE));
    }

    /**
     * Drags the list down from its top, as a user pulls to refresh. The header moves at once: its
     * animation re-posts itself until its time is up, and the paused test clock never moves on.
     */
    private static void pull(View view) throws Exception {
        PtrFrameLayout layout = (PtrFrameLayout) view;
        // Zero durations let the header close without an animation waiting on the paused clock.
        layout.setDurationToClose(0);
        layout.setDurationToCloseHeader(0);
        long time = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Nineteen moves from y 30 to 390 in 20-pixel steps, then the release at 400, well past a
        // short pull.
        for (int y = 30; y <= 400; y += 20)
            layout.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 420, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int centre(View view) {
        // Returns 0 while the image has no drawable, so the caller keeps waiting.
        if (((ImageView) view).getDrawable() == null) return 0;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Draws the view into a bitmap and reads the pixel at its centre.
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }
}
