/*
 * Drives Home's price filter through the FilterPanel helpers and checks the Explore list it
 * produces. Each test starts Home with GPS on at a random place and posts events there. It opens
 * filter page 3, turns the price filter on and drags the min and max wheels. It then closes the
 * panel and waits for a new Explore list. The wheels' labels and the listed events are asserted
 * after each step.
 */
package me.garrevia.seating.FragmentsActivityHome.Filters;

import static me.garrevia.seating.FragmentsActivityHome.Filters.FilterPanel.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import me.garrevia.seating.CustomViews.wheel.widget.WheelView;
import me.garrevia.seating.ObjectsParse.Event;
import me.garrevia.seating.R;
import me.garrevia.seating.TestSupport;

/**
 * The price filter: min and max wheels from the ranges of the user's currency (the seeded Euro:
 * 0, 10, 20, 30, 40, 50); only events in that range and currency.
 */
@RunWith(RobolectricTestRunner.class)
public class PriceTest {

    @After
    public void deleteEvents() throws Exception {
        // FilterPanel keeps the created ids in a static list shared by every filter test, so this
        // empties it after each test. event() also offsets start times by that list's size, so
        // clearing it resets the offset.
        FilterPanel.deleteEvents();
    }

    @Test
    public void exploreShowsOnlyEventsInTheChosenRangeAndCurrency() throws Exception {
        Home home = startHome(true);
        // title() appends System.nanoTime(), so these titles match only this test's events and no
        // leftovers from other runs.
        String in = title("in"), cheap = title("cheap"), dear = title("dear"), other = title("other");
        event(in, new JSONObject().put("price", 15));
        event(cheap, new JSONObject().put("price", 5));
        event(dear, new JSONObject().put("price", 25));
        // Same price as the "in" event but a pointer to another currency id, so only the currency
        // rule can keep it out.
        event(other, new JSONObject().put("price", 15).put("currency", pointer("Currency", "otherMoney")));

        WheelView min = openPrice(home), max = (WheelView) home.findViewById(R.id.filter_fragment_max_price);
        // Min starts on "€ 0" and max on "€ 10.00". One step puts min on 10, and max is pushed one
        // item ahead to 20. That gives a range of 10 to 20, which keeps 15 and drops 5 and 25.
        turn(min, 1);
        assertEquals("€ 10.00", chosen(min));
        assertEquals("€ 20.00", chosen(max));
        // Captured before closing so explore() waits for a different ListView, the reloaded one,
        // rather than returning the stale list.
        ListView list = (ListView) home.findViewById(R.id.explore_grid);
        close(home);

        List<Event> shown = explore(home, list);
        assertShown(shown, in, true);
        for (String out : new String[] {cheap, dear, other}) assertShown(shown, out, false);
        // Checks every listed event, including ones posted by other tests, against both the range
        // and the user's currency.
        for (Event e : shown) {
            assertTrue(e.getTitle(), e.getPrice().doubleValue() >= 10 && e.getPrice().doubleValue() <= 20);
            assertEquals(e.getTitle(), FilterPanel.user.getCurrency().getObjectId(), e.getCurrency().getObjectId());
        }
    }

    @Test
    public void wheelsPushEachOtherAndTheLastMaxIsOpenEnded() throws Exception {
        Home home = startHome(true);
        String cheap = title("cheap"), dear = title("dear");
        event(cheap, new JSONObject().put("price", 5));
        event(dear, new JSONObject().put("price", 500));

        WheelView min = openPrice(home), max = (WheelView) home.findViewById(R.id.filter_fragment_max_price);
        assertEquals("€ 0", chosen(min));
        assertEquals("€ 10.00", chosen(max));
        // Min moves from 0 to 30 and pushes max from 10 to 40, one item above it.
        turn(min, 3);
        assertEquals("€ 30.00", chosen(min));
        assertEquals("€ 40.00", chosen(max));
        // Max moves back from 40 to 20, which pushes min down from 30 to 10, one item below it.
        turn(max, -2);
        assertEquals("€ 10.00", chosen(min));
        assertEquals("€ 20.00", chosen(max));
        // Ten steps run past the last range and stop on the open-ended item, so only the lower
        // bound of 10 applies and the 500 event is listed.
        turn(max, 10);
        assertEquals("€ 10.00", chosen(min));
        assertEquals("> € 50.00", chosen(max));
        ListView list = (ListView) home.findViewById(R.id.explore_grid);
        close(home);

        List<Event> shown = explore(home, list);
        assertShown(shown, dear, true);
        assertShown(shown, cheap, false);
        for (Event e : shown) assertTrue(e.getTitle(), e.getPrice().doubleValue() >= 10);
    }

    @Test
    public void theLastMaxIsOverTheCurrencysTopRange() throws Exception {
        // The currency is created with the master key, so it gets public read access for the
        // signed-in app to load its ranges.
        JSONObject acl = new JSONObject().put("*", new JSONObject().put("read", true));
        String currency = TestSupport.master("POST", "classes/Currency", new JSONObject().put("code", "XTS").put("symbol", "¤")
                .put("ranges", new JSONArray("[0,20,80]")).put("ACL", acl)).getString("objectId");
        try {
            Home home = startHome(true, currency);
            openPrice(home);
            WheelView max = (WheelView) home.findViewById(R.id.filter_fragment_max_price);
            // With ranges 0, 20 and 80, max starts one item above min, on 20. Two steps land on
            // the open-ended last item, labelled with the top range 80.
            turn(max, 2);
            assertEquals("> ¤ 80.00", chosen(max));
        } finally {
            // Runs even when an assertion fails, so the temporary currency is always removed.
            TestSupport.master("DELETE", "classes/Currency/" + currency, null);
        }
    }

    /** Opens the price page, turns the filter on and waits for the currency's wheels. */
    private WheelView openPrice(final Home home) throws Exception {
        open(home, 3);
        // The toggle turns the filter on; the wheels fill only after that.
        home.findViewById(R.id.fragment_price_toggle).performClick();
        final WheelView min = (WheelView) home.findViewById(R.id.filter_fragment_min_price);
        // turn() reads getChildAt(0) for the item height, so the wheel must hold items before any
        // test drags it.
        TestSupport.waitFor("the price wheels", 30, new Callable<Boolean>() {
            public Boolean call() {
                frames(home, 50);
                return min.getChildCount() > 0;
            }
        });
        return min;
    }
}
