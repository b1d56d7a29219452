package me.garrevia.seating.FragmentsActivityHome.Filters;

import static me.garrevia.seating.FragmentsActivityHome.Filters.FilterPanel.*;
import static org.junit.Assert.assertEquals;

import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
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
        FilterPanel.deleteEvents();
    }

    @Test
    public void exploreShowsOnlyEventsOfTheCheckedType() throws Exception {
        JSONArray types = seed("Type");
        String dinner = title("dinner"), lunch = title("lunch");
        Home home = startHome(true);
        event(dinner, new JSONObject().put("type", pointer("Type", types.getJSONObject(0).getString("objectId"))));
        event(lunch, new JSONObject().put("type", pointer("Type", types.getJSONObject(1).getString("objectId"))));

        open(home, 2);
        home.findViewById(R.id.fragment_category_toggle).performClick();
        final GridView grid = (GridView) home.findViewById(R.id.fragment_category_grid);
        TestSupport.waitFor("the types", 30, new Callable<Boolean>() {
            public Boolean call() {
                return grid.getChildCount() > 1;
            }
        });
        assertEquals(types.getJSONObject(1).getString("name"), ((TextView) grid.getChildAt(1).findViewById(R.id.item_filter_category_text)).getText().toString());
        grid.getChildAt(1).performClick();
        ListView list = (ListView) home.findViewById(R.id.explore_grid);
        close(home);

        List<Event> shown = explore(home, list);
        assertShown(shown, lunch, true);
        assertShown(shown, dinner, false);
        for (Event e : shown) assertEquals(e.getTitle(), types.getJSONObject(1).getString("objectId"), e.getType().getObjectId());
    }
}
