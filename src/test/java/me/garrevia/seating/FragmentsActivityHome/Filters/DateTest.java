/*
 * Checks the date filter's wheels. Each test turns the wheels to a chosen time and builds the
 * expected Calendar to match. assertOnlyAfter then creates one event closing three hours before
 * that time and one closing three hours after, closes the panel, and checks that explore shows
 * only the later one.
 */
package me.garrevia.seating.FragmentsActivityHome.Filters;

import static me.garrevia.seating.FragmentsActivityHome.Filters.FilterPanel.*;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import android.widget.ListView;

import java.util.Calendar;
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

/**
 * The date filter: only events whose reservations close after the chosen time. The wheels start
 * at today, this hour; the minutes wheel at 00 or this minute, so the events close three hours
 * either side of the chosen hour.
 */
@RunWith(RobolectricTestRunner.class)
public class DateTest {

    /**
     * Three hours in milliseconds: 3 × 3,600,000 = 10,800,000.
     */
    private static final long HOURS_3 = 3 * 3600000L;

    @After
    public void deleteEvents() throws Exception {
        FilterPanel.deleteEvents();
    }

    @Test
    public void exploreShowsOnlyEventsClosingAfterTheChosenDate() throws Exception {
        Home home = startHome(true);
        open(home, 1);
        home.findViewById(R.id.fragment_date_toggle).performClick();
        WheelView month = (WheelView) home.findViewById(R.id.date_month_wheel);
        // A month from now: next month, or in December January (of next year, being past).
        turn(month, month.getCurrentItem() < 11 ? 1 : -11);
        // The expected time follows the wheels: one month ahead, at this hour, with minute 00;
        // Calendar.add moves the year on from December.
        Calendar chosen = Calendar.getInstance();
        chosen.add(Calendar.MONTH, 1);
        chosen.set(Calendar.MINUTE, 0);

        assertOnlyAfter(home, chosen);
    }

    @Test
    public void aDateMoreThanThreeDaysPastIsNextYears() throws Exception {
        Calendar chosen = Calendar.getInstance();
        // The test is skipped in the first four days of the year, when going back four days would
        // leave the year.
        assumeTrue("no day of this year is more than 3 days past", chosen.get(Calendar.DAY_OF_YEAR) > 4);
        Home home = startHome(true);
        open(home, 1);
        home.findViewById(R.id.fragment_date_toggle).performClick();
        // Outside January the month wheel goes back one; in January the day wheel goes back four
        // days instead, both more than three days past.
        if (chosen.get(Calendar.MONTH) > 0) {
            turn((WheelView) home.findViewById(R.id.date_month_wheel), -1);
            chosen.add(Calendar.MONTH, -1);
        } else {
            turn((WheelView) home.findViewById(R.id.date_day_wheel), -4);
            chosen.add(Calendar.DATE, -4);
        }
        chosen.set(Calendar.MINUTE, 0);
        // A date more than three days past is read as next year's, so the expected time gains a
        // year.
        chosen.add(Calendar.YEAR, 1);

        assertOnlyAfter(home, chosen);
    }

    @Test
    public void theMinutesWheelOpensAtThisMinute() throws Exception {
        long start = System.currentTimeMillis();
        Home home = startHome(true);
        List<String> minutes = new java.util.ArrayList<>();
        // The minute may change while Home starts, so the loop collects the minute of each step
        // from the start time to a minute after now; e.g. a start at 10:59:58 gives "59" and "00".
        for (Calendar c = Calendar.getInstance(); start < System.currentTimeMillis() + 60000; start += 60000) {
            c.setTimeInMillis(start);
            minutes.add(String.format("%02d", c.get(Calendar.MINUTE)));
        }
        open(home, 1);
        String shown = chosen((WheelView) home.findViewById(R.id.date_minutes_wheel));
        assertTrue(shown + " in " + minutes, minutes.contains(shown));
    }

    private void assertOnlyAfter(Home home, Calendar chosen) throws Exception {
        String before = title("before"), after = title("after");
        long time = chosen.getTimeInMillis();
        event(before, new JSONObject().put("reservationEndTime", date(new java.util.Date(time - HOURS_3))));
        event(after, new JSONObject().put("reservationEndTime", date(new java.util.Date(time + HOURS_3))));
        ListView list = (ListView) home.findViewById(R.id.explore_grid);
        close(home);

        List<Event> shown = explore(home, list);
        assertShown(shown, after, true);
        assertShown(shown, before, false);
        // A looser bound than the three-hour gap: every shown event must close later than one hour
        // before the chosen time.
        for (Event e : shown) assertTrue(e.getTitle(), e.getReservationEndTime().getTime() > time - 3600000L);
    }
}
