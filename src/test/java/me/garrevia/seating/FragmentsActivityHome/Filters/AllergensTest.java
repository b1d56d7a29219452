/*
 * Checks the allergen filter with FilterPanel's static helpers. The test opens the panel and waits
 * for at least two allergen checkboxes, then creates three events that relate both allergens, only
 * the second, or none. It checks the first allergen, closes the panel and reads the explore list,
 * then confirms with a backend count query that no shown event holds the checked allergen.
 */
package me.garrevia.seating.FragmentsActivityHome.Filters;

import static me.garrevia.seating.FragmentsActivityHome.Filters.FilterPanel.*;
import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.CustomViews.CheckboxAllergen;
import me.garrevia.seating.ObjectsParse.Event;
import me.garrevia.seating.R;
import me.garrevia.seating.TestSupport;

/** The allergens filter: events holding a checked allergen are left out. */
@RunWith(RobolectricTestRunner.class)
public class AllergensTest {

    @After
    public void deleteEvents() throws Exception {
        FilterPanel.deleteEvents();
    }

    @Test
    public void exploreLeavesOutEventsWithACheckedAllergen() throws Exception {
        final Home home = startHome(true);
        open(home, 4);
        home.findViewById(R.id.fragment_allergen_toggle).performClick();
        final ViewGroup flow = (ViewGroup) home.findViewById(R.id.filters_fragment_allergen_flow_layout);
        // The allergens load asynchronously; frames advances the UI, and at least two are needed
        // so that one can be checked and another left unchecked.
        TestSupport.waitFor("the allergens", 30, new Callable<Boolean>() {
            public Boolean call() {
                frames(home, 50);
                return flow.getChildCount() > 1;
            }
        });
        CheckboxAllergen first = (CheckboxAllergen) flow.getChildAt(0);
        // Each checkbox's label is the name of its allergen.
        assertEquals(first.getAllergen().getName(), first.getText().toString());
        JSONObject checked = pointer("Allergen", first.getAllergen().getObjectId());
        JSONObject other = pointer("Allergen", ((CheckboxAllergen) flow.getChildAt(1)).getAllergen().getObjectId());
        String withChecked = title("checked"), withOther = title("other"), without = title("none");
        // The first event relates both allergens, so it must be left out even though it also holds
        // the unchecked one.
        event(withChecked, new JSONObject().put("allergens", relation(other, checked)));
        event(withOther, new JSONObject().put("allergens", relation(other)));
        event(without, new JSONObject());
        first.performClick();
        ListView list = (ListView) home.findViewById(R.id.explore_grid);
        close(home);

        List<Event> shown = explore(home, list);
        assertShown(shown, withChecked, false);
        assertShown(shown, withOther, true);
        assertShown(shown, without, true);
        JSONArray ids = new JSONArray();
        for (Event e : shown) ids.put(e.getObjectId());
        // The query matches any of the shown ids whose allergens relation contains the checked
        // allergen.
        JSONObject where = new JSONObject().put("allergens", checked).put("objectId", new JSONObject().put("$in", ids));
        // count=1 with limit=0 returns only the number of matches, which must be 0.
        assertEquals(0, TestSupport.master("GET", "classes/Event?count=1&limit=0&where=" + java.net.URLEncoder.encode(where.toString(), "UTF-8"), null).getInt("count"));
    }

    private static JSONObject relation(JSONObject... allergens) throws Exception {
        // Builds an AddRelation operation, so that saving the event adds each allergen pointer to
        // its relation.
        return new JSONObject().put("__op", "AddRelation").put("objects", new JSONArray(java.util.Arrays.asList(allergens)));
    }
}
