/*
 * Checks the distance filter with FilterPanel's helpers. Events are placed at set kilometres from
 * the device's lat and lon; the wheel is turned and its label checked before the panel closes.
 * Explore must then show the event inside the radius and leave out the one beyond it. Further
 * tests cover a recreated Home, the wheel's two ends, and GPS being off until it is turned on in
 * the settings.
 */
package me.garrevia.seating.FragmentsActivityHome.Filters;

import static me.garrevia.seating.FragmentsActivityHome.Filters.FilterPanel.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.parse.ParseGeoPoint;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.CustomViews.wheel.widget.WheelView;
import me.garrevia.seating.ObjectsParse.Event;
import me.garrevia.seating.R;
import me.garrevia.seating.TestSupport;

/** The distance filter: only events within the wheel's kilometres of the device. */
@RunWith(RobolectricTestRunner.class)
public class DistanceTest {

    @After
    public void deleteEvents() throws Exception {
        FilterPanel.deleteEvents();
    }

    @Test
    public void exploreShowsOnlyEventsWithinTheChosenDistance() throws Exception {
        Home home = startHome(true);
        String near = title("near"), far = title("far");
        // 3 and 8 km lie on either side of the 5 km chosen below.
        event(near, new JSONObject().put("location", geo(3)));
        event(far, new JSONObject().put("location", geo(8)));

        open(home, 0);
        home.findViewById(R.id.fragment_distance_toggle).performClick();
        WheelView wheel = (WheelView) home.findViewById(R.id.distance_wheel);
        // One step from the wheel's opening position gives 5 Km.
        turn(wheel, 1);
        assertEquals("5 Km", chosen(wheel));
        ListView before = (ListView) home.findViewById(R.id.explore_grid);
        close(home);

        List<Event> shown = explore(home, before);
        assertShown(shown, near, true);
        assertShown(shown, far, false);
        // Every shown event, not only the seeded one, must lie within 5 km of the device.
        for (Event e : shown) assertTrue(e.getTitle(), e.getGeolocation().distanceInKilometersTo(new ParseGeoPoint(lat, lon)) <= 5);
    }

    @Test
    public void chosenDistanceFiltersOnceHomeIsRecreated() throws Exception {
        Home home = startHome(true);
        String near = title("near"), far = title("far");
        event(near, new JSONObject().put("location", geo(3)));
        event(far, new JSONObject().put("location", geo(8)));
        // Recreation leaves the old Home reference stale, so the looper is run and the resumed
        // Home is taken from the lifecycle registry.
        home.recreate(); // as when the screen is turned
        shadowOf(Looper.getMainLooper()).idle();
        for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED))
            if (a instanceof Home) home = (Home) a;
        // Waits for the recreated Home's first explore load before the filter is changed.
        explore(home, null);

        open(home, 0);
        home.findViewById(R.id.fragment_distance_toggle).performClick();
        turn((WheelView) home.findViewById(R.id.distance_wheel), 1);
        ListView before = (ListView) home.findViewById(R.id.explore_grid);
        close(home);
        List<Event> shown = explore(home, before);
        assertShown(shown, near, true);
        assertShown(shown, far, false);
    }

    @Test
    public void wheelStopsAtOneAndTwoHundredKilometres() throws Exception {
        Home home = startHome(true);
        String in = title("in"), out = title("out");
        event(in, new JSONObject().put("location", geo(190)));
        event(out, new JSONObject().put("location", geo(210)));

        open(home, 0);
        home.findViewById(R.id.fragment_distance_toggle).performClick();
        WheelView wheel = (WheelView) home.findViewById(R.id.distance_wheel);
        // Turning two steps back stops at 1 Km rather than wrapping; twelve steps forward stop at
        // 200 Km.
        turn(wheel, -2);
        assertEquals("1 Km", chosen(wheel));
        turn(wheel, 12);
        assertEquals("200 Km", chosen(wheel));
        ListView before = (ListView) home.findViewById(R.id.explore_grid);
        close(home);

        List<Event> shown = explore(home, before);
        // 190 km lies inside the 200 km limit and 210 km outside it.
        assertShown(shown, in, true);
        assertShown(shown, out, false);
    }

    @Test
    public void withoutGpsTheWheelGivesWayToTheLocationSettings() throws Exception {
        // Home starts without GPS, so opening the distance filter shows the no-GPS toast and the
        // settings button in place of the wheel.
        Home home = startHome(false);
        open(home, 0);
        assertEquals(home.getString(R.string.no_gps_toast), TestSupport.toast());
        assertEquals(View.GONE, home.findViewById(R.id.distance_wheel).getVisibility());
        View settings = home.findViewById(R.id.filters_fragment_distance_gps_button);
        assertTrue(settings.isShown());
        settings.performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());

        // The user turns GPS on in the settings and comes back.
        LocationManager manager = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Pause and resume are what the app sees on return from the settings; frames then lets the
        // panel show the wheel again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        frames(home, 100);
        assertTrue(home.findViewById(R.id.distance_wheel).isShown());
        assertEquals(View.GONE, settings.getVisibility());
    }
}
