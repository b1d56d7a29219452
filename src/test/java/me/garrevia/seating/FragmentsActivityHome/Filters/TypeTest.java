/*
 * Checks the category page of Home's filter panel (page 2). The test turns the filter on and waits
 * for the type grid. It reads two types from the grid's adapter and posts one event of each at the
 * device's place. After checking the second type and closing the panel, it expects Explore to list
 * only events of that type.
 */
package me.garrevia.seating.FragmentsActivityHome.Filters;

import static me.garrevia.seating.FragmentsActivityHome.Filters.FilterPanel.*;
import static org.junit.Assert.assertEquals;

import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.ObjectsParse.Event;
import me.garrevia.seating.R;
import me.garrevia.seating.TestSupport;

/** The category filter: the Types as a grid of checkboxes; only events of the checked types. */
@RunWith(RobolectricTestRunner.class)
public class TypeTest {

    @After
    public void deleteEvents() throws Exception {
        // Clears FilterPanel's shared event list and deletes those events from the server.
        FilterPanel.deleteEvents();
    }

    @Test
    public void exploreShowsOnlyEventsOfTheCheckedType() throws Exception {
        final Home home = startHome(true);
        open(home, 2);
        home.findViewById(R.id.fragment_category_toggle).performClick();
        final GridView grid = (GridView) home.findViewById(R.id.fragment_category_grid);
        // More than one child is needed because the test uses the first two types.
        TestSupport.waitFor("the types", 30, new Callable<Boolean>() {
            public Boolean call() {
                frames(home, 50);
                return grid.getChildCount() > 1;
            }
        });
        Type.CategoryAdapter types = (Type.CategoryAdapter) grid.getAdapter();
        // The types come from the adapter rather than from fixed names, so the test follows
        // whatever types are seeded.
        me.garrevia.seating.ObjectsParse.Type first = types.getItem(0).getType(), second = types.getItem(1).getType();
        // Confirms that grid child 1 shows adapter item 1, so the click below checks the type read
        // here.
        assertEquals(second.getName(), ((TextView) grid.getChildAt(1).findViewById(R.id.item_filter_category_text)).getText().toString());
        String ofFirst = title("first"), ofSecond = title("second");
        event(ofFirst, new JSONObject().put("type", pointer("Type", first.getObjectId())));
        event(ofSecond, new JSONObject().put("type", pointer("Type", second.getObjectId())));
        // Only the second type is checked, so the first type's event must drop out.
        grid.getChildAt(1).performClick();
        // Held so explore() waits for a new list, not the one shown before closing.
        ListView list = (ListView) home.findViewById(R.id.explore_grid);
        close(home);

        List<Event> shown = explore(home, list);
        assertShown(shown, ofSecond, true);
        assertShown(shown, ofFirst, false);
        for (Event e : shown) assertEquals(e.getTitle(), second.getObjectId(), e.getType().getObjectId());
    }
}
