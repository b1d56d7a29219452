/*
 * Turns the distance filter on and off in the filter panel while a search is open. The test makes
 * two events titled with a unique word, one named near at geo(0.5) and one named far at geo(30),
 * and searches that word. It then opens the panel, turns distance on and closes it, and expects
 * only the near event. Turning the filter off restores both. The helpers come statically from
 * FilterPanel. searched() polls until the list differs from the previous results.
 * FilterPanel.deleteEvents removes the events after each test.
 */
package me.garrevia.seating;

import static me.garrevia.seating.FragmentsActivityHome.Filters.FilterPanel.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.CustomViews.wheel.widget.WheelView;
import me.garrevia.seating.FragmentsActivityHome.Filters.FilterPanel;
import me.garrevia.seating.ObjectsParse.Event;

/**
 * Turning a filter on and off in the panel: its page and icon light up or dim, and closing the
 * panel after the change runs an open search again with or without it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IndicatorFiltersTest {

    @After
    public void deleteEvents() throws Exception {
        // Runs after every test, even one that fails, so its events do not reach later searches.
        FilterPanel.deleteEvents();
    }

    @Test
    public void aFilterTurnedOnAndOffNarrowsAndWidensAnOpenSearch() throws Exception {
        Home home = startHome(true);
        // Both titles contain the unique word, so the first search must show both and nothing from
        // other runs.
        String word = "Filt" + System.nanoTime(), near = word + " near", far = word + " far";
        event(near, new JSONObject().put("location", geo(0.5)));
        event(far, new JSONObject().put("location", geo(30)));
        home.findViewById(R.id.home_search).performClick();
        EditText search = (EditText) home.findViewById(R.id.home_search_layout_edittext);
        search.setText(word);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // With before null, any non-empty result is accepted.
        List<Event> found = searched(home, null);
        assertShown(found, near, true);
        assertShown(found, far, true);

        open(home, 0);
        TestSupport.saveScreen(home, "filters_panel");
        ViewGroup icons = (ViewGroup) home.findViewById(R.id.filter_indicator_container);
        WheelView wheel = (WheelView) home.findViewById(R.id.distance_wheel);
        // Turning the filter on lights its page (alpha 1), and the wheel starts on "1 Km", so the
        // far event should drop out after closing.
        home.findViewById(R.id.fragment_distance_toggle).performClick();
        assertEquals(1f, home.findViewById(R.id.filter_distance_content).getAlpha(), 0);
        assertEquals("1 Km", chosen(wheel));
        close(home);
        // The panel's first indicator icon is lit once distance is on.
        assertEquals(1f, icons.getChildAt(0).getAlpha(), 0);
        found = searched(home, found);
        assertShown(found, near, true);
        assertShown(found, far, false);

        open(home, 0);
        home.findViewById(R.id.fragment_distance_toggle).performClick();
        // Turned off, the page dims to alpha 0.5, and a turn of 2 leaves the wheel on "1 Km".
        assertEquals(0.5f, home.findViewById(R.id.filter_distance_content).getAlpha(), 0);
        turn(wheel, 2);
        assertEquals("1 Km", chosen(wheel));
        close(home);
        assertEquals(0.5f, icons.getChildAt(0).getAlpha(), 0);
        // The closed panel hands Home no filters, so the search is run without distance.
        assertTrue(home.getIndicatorFilters().getFilters().isEmpty());
        found = searched(home, found);
        assertShown(found, near, true);
        assertShown(found, far, true);
    }

    /** Waits until the search screen shows another list of results than the one given. */
    private static List<Event> searched(final Home home, final List<Event> before) throws Exception {
        // A one-element array lets the anonymous Callable hand the list it found back to this
        // method.
        final ListView[] list = new ListView[1];
        TestSupport.waitFor("search results", 60, new Callable<Boolean>() {
            public Boolean call() {
                frames(home, 50);
                list[0] = (ListView) home.findViewById(R.id.search_fragment_list);
                ListAdapter adapter = list[0] == null ? null : list[0].getAdapter();
                // Titles are compared, not Event objects, so a reload with the same titles keeps
                // the wait going until the filter has really changed the results.
                return adapter != null && adapter.getCount() > 0 && (before == null || !titles(events(list[0])).equals(titles(before)));
            }
        });
        // A non-empty result must also hide the no-events view.
        assertFalse(home.findViewById(R.id.search_fragment_no_events).isShown());
        return events(list[0]);
    }
}
