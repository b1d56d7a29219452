package me.garrevia.seating.FragmentsActivityHome.Filters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.parse.ParseObject;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.Activities.Splash;
import me.garrevia.seating.CustomViews.wheel.widget.WheelView;
import me.garrevia.seating.ObjectsParse.Currency;
import me.garrevia.seating.ObjectsParse.Event;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.TestSupport;

/**
 * Home's filter panel as the filter tests reach it: the app started at Splash with a signed-in
 * user on a device at a place of its own, the icons tapped, the wheels dragged, the panel closed,
 * and the events (made with the master key, deleted afterwards) that the lists are checked on.
 */
public class FilterPanel {

    public static final double KM_PER_DEGREE = 6371 * Math.PI / 180;
    /** Where the device is: a place of each test's own, so only its own events are near. */
    public static double lat, lon;
    public static UserExtended user;
    private static final List<String> events = new ArrayList<>();

    /**
     * Splash to Home for a new user with the default currency (a fresh process: no filter date or location kept), with the
     * device's GPS on or off; with GPS the device then reports its place. Returns Home once
     * Explore shows its first list.
     */
    public static Home startHome(boolean gps) throws Exception {
        return startHome(gps, defaultCurrency());
    }

    /** The same, for a user with the given currency. */
    public static Home startHome(boolean gps, String currency) throws Exception {
        TestSupport.device();
        me.garrevia.seating.FragmentsActivityHome.Filters.Date.calendar = null;
        Home.currentLocation = null;
        Home.filtersActivated = false;
        lat = Math.random() * 100 - 50;
        lon = Math.random() * 340 - 170;
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setTime(System.currentTimeMillis());
        user = TestSupport.signUp("Filter", "Tester");
        user.setCurrency(ParseObject.createWithoutData(Currency.class, currency)); // as Register does
        user.save();
        final Home home = (Home) TestSupport.start(TestSupport.nextStarted(Robolectric.buildActivity(Splash.class).setup().get()));
        if (gps) {
            shadowOf(manager).simulateLocation(here);
            TestSupport.waitFor("the device's place", 30, new Callable<Boolean>() {
                public Boolean call() {
                    return Home.currentLocation != null;
                }
            });
        }
        explore(home, null);
        return home;
    }

    /** The host draws frames for the given time, so animations (panel, pager, wheels) run. */
    public static void frames(Activity activity, int millis) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        for (int t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(new Canvas(bitmap));
        }
    }

    public static SlidingUpPanelLayout panel(Activity home) {
        return (SlidingUpPanelLayout) home.findViewById(R.id.mdContent);
    }

    /** Taps the page's icon in the filter row and waits until the panel is open on that page. */
    public static void open(final Home home, final int page) throws Exception {
        ((ViewGroup) home.findViewById(R.id.filter_indicator_container)).getChildAt(page).performClick();
        TestSupport.waitFor("the filter panel open on page " + page, 20, new Callable<Boolean>() {
            public Boolean call() {
                frames(home, 100);
                return panel(home).getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                        && ((android.support.v4.view.ViewPager) home.findViewById(R.id.home_pager_filters)).getCurrentItem() == page;
            }
        });
    }

    /** Taps the dimmed screen above the panel and waits until the panel is closed. */
    public static void close(final Home home) throws Exception {
        View root = home.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, root.getWidth() / 2, 60, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, root.getWidth() / 2, 60, 0));
        TestSupport.waitFor("the filter panel closed", 20, new Callable<Boolean>() {
            public Boolean call() {
                frames(home, 100);
                return panel(home).getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED;
            }
        });
    }

    /** Drags the wheel by whole items, slowly (no fling): positive steps bring later items to the middle. */
    public static void turn(WheelView wheel, int steps) {
        int item = wheel.getChildAt(0).getHeight();
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
        long start = SystemClock.uptimeMillis(), t = start;
        wheel.dispatchTouchEvent(MotionEvent.obtain(start, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= Math.abs(steps) * 2; i++)
            wheel.dispatchTouchEvent(MotionEvent.obtain(start, t += 1000, MotionEvent.ACTION_MOVE, x, y - Integer.signum(steps) * i * item / 2f, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(start, t + 1000, MotionEvent.ACTION_UP, x, y - steps * item, 0));
        frames((Activity) wheel.getContext(), 400);
    }

    /** The text of the item in the middle of the wheel, the one a user sees chosen. */
    public static String chosen(WheelView wheel) {
        for (int i = 0; i < wheel.getChildCount(); i++) {
            View item = wheel.getChildAt(i);
            if (item.getTop() <= wheel.getHeight() / 2 && item.getBottom() > wheel.getHeight() / 2)
                return ((android.widget.TextView) item).getText().toString();
        }
        return null;
    }

    /**
     * Waits until Explore shows a list in another ListView than the one given (null: any list),
     * and returns its events.
     */
    public static List<Event> explore(final Activity home, final ListView before) throws Exception {
        TestSupport.waitFor("Explore's list", 60, new Callable<Boolean>() {
            public Boolean call() {
                frames(home, 50);
                ListView list = (ListView) home.findViewById(R.id.explore_grid);
                return list != null && list != before && list.getAdapter() != null;
            }
        });
        return events((ListView) home.findViewById(R.id.explore_grid));
    }

    public static List<Event> events(ListView list) {
        List<Event> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof Event) shown.add((Event) list.getAdapter().getItem(i));
        return shown;
    }

    public static List<String> titles(List<Event> shown) {
        List<String> titles = new ArrayList<>();
        for (Event e : shown) titles.add(e.getTitle());
        return titles;
    }

    /** A title no other test uses, with a word to search it by. */
    public static String title(String what) {
        return "Filt" + System.nanoTime() + " " + what;
    }

    /**
     * A published event of the test's user at the device's place, on sale for ten more days,
     * € 25, a Dinner; the given fields replace these.
     */
    public static String event(String title, JSONObject fields) throws Exception {
        JSONObject e = new JSONObject().put("title", title).put("description", "A dinner").put("status", 1)
                .put("startTime", date(new Date(978307200000L + events.size() * 60000L)))
                .put("reservationEndTime", date(new Date(System.currentTimeMillis() + 10 * 86400000L)))
                .put("location", geo(0))
                .put("price", 25).put("currency", pointer("Currency", defaultCurrency()))
                .put("type", pointer("Type", seed("Type").getJSONObject(0).getString("objectId")))
                .put("maxPersons", 10).put("persons", 0).put("author", pointer("_User", user.getObjectId()));
        for (java.util.Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            e.put(key, fields.get(key));
        }
        String id = TestSupport.master("POST", "classes/Event", e).getString("objectId");
        events.add(id);
        return id;
    }

    public static void deleteEvents() throws Exception {
        for (String id : events) TestSupport.master("DELETE", "classes/Event/" + id, null);
        events.clear();
    }

    /** A place the given kilometres north of the device. */
    public static JSONObject geo(double km) throws Exception {
        return new JSONObject().put("__type", "GeoPoint").put("latitude", lat + km / KM_PER_DEGREE).put("longitude", lon);
    }

    public static JSONObject date(Date date) throws Exception {
        java.text.SimpleDateFormat iso = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return new JSONObject().put("__type", "Date").put("iso", iso.format(date));
    }

    public static JSONObject pointer(String className, String id) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", id);
    }

    /** The seeded rows of a class (Type, Allergen) in their order. */
    public static JSONArray seed(String className) throws Exception {
        return TestSupport.master("GET", "classes/" + className + "?order=order", null).getJSONArray("results");
    }

    public static String defaultCurrency() throws Exception {
        return TestSupport.master("GET", "classes/Currency?where=" + java.net.URLEncoder.encode("{\"isDefault\":true}", "UTF-8"), null)
                .getJSONArray("results").getJSONObject(0).getString("objectId");
    }

    public static void assertShown(List<Event> shown, String title, boolean expected) {
        assertEquals(title + " in " + titles(shown), expected, titles(shown).contains(title));
    }
}
