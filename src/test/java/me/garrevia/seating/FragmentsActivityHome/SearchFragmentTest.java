/*
 * Runs Home's search end to end against the backend. It creates three events by one host, then
 * signs up a second user and starts the app through Splash. It searches a unique word, taps a
 * hashtag link in a result row, opens a row and comes back, and finally searches a word nothing
 * contains. Every check waits with HomeTest.waitFor and reads the rows through titles(), which
 * sees only the list's laid-out children. The event ids are collected so the teardown can remove
 * them.
 */
package me.garrevia.seating.FragmentsActivityHome;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.Activities.HomeTest;
import me.garrevia.seating.Activities.Splash;
import me.garrevia.seating.CustomViews.LinkableText.LinkableTextView;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.TestSupport;

/** Searching events from Home: words of the title and description, hashtags, and no match. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchFragmentTest {

    private final List<String> events = new ArrayList<>();
    private Home home;

    /**
     * Robolectric keeps static fields from one test to the next, so this clears the tab fragments
     * and Home's last location before each test.
     */
    @Before
    public void device() {
        TestSupport.device();
    }

    /** Other tests' Explore lists the first 20 events by start time. */
    @After
    public void deleteEvents() throws Exception {
        // master reads a 4xx answer from the error stream instead of throwing, so an event that is
        // already gone does not fail the teardown.
        for (String id : events) TestSupport.master("DELETE", "classes/Event/" + id, null);
    }

    /**
     * TestSupport.event publishes with status 1 unless the fields replace it, and the returned
     * objectId is kept for deletion.
     */
    private void event(UserExtended host, String title, JSONObject fields) throws Exception {
        events.add(TestSupport.event(host, title, fields).getString("objectId"));
    }

    @Test
    public void searchMatchesWordsAndHashtagsAndTagsSearchAgain() throws Exception {
        // The nanoTime suffix makes the word and the hashtag unique, so only this run's events can
        // match them.
        String word = "w" + System.nanoTime();
        String hashtag = "h" + System.nanoTime();
        UserExtended host = TestSupport.signUp("Marco", "Bianchi");
        // Risotto matches the word only through its description. Polenta shares only the hashtag.
        // Pasta has the word in its title, but status 0 replaces the default 1, and the search
        // below expects it absent.
        event(host, "Risotto", new JSONObject().put("description", "With " + word + ".").put("hashtags", new JSONArray().put(hashtag)));
        event(host, "Polenta", new JSONObject().put("hashtags", new JSONArray().put(hashtag)));
        event(host, "Pasta " + word, new JSONObject().put("status", 0));
        // Anna signs up last, so she is the current user the app starts with, not the events'
        // host.
        TestSupport.signUp("Anna", "Rossi");
        home = (Home) TestSupport.start(TestSupport.nextStarted(Robolectric.buildActivity(Splash.class).setup().get()));

        home.findViewById(R.id.home_search).performClick();
        EditText field = (EditText) home.findViewById(R.id.home_search_layout_edittext);
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_search_layout).getVisibility());
        // The word is typed in upper case, so finding Risotto shows that the match ignores case.
        // The rows show titles upper-cased, as "RISOTTO" is expected.
        field.setText(word.toUpperCase());
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        HomeTest.waitFor("the search", () -> search() != null && titles().equals(Arrays.asList("RISOTTO")));

        // The row's hashtag is a link that searches for it.
        final View row = ((ListView) home.findViewById(R.id.search_fragment_list)).getChildAt(0);
        LinkableTextView tags = (LinkableTextView) ((ViewGroup) row.findViewById(R.id.search_fragment_item_container_hashtags)).getChildAt(0);
        assertEquals("#" + hashtag + " ", tags.getText().toString());
        // This is the x of character index 2, inside the "#h…" text, shifted by the left padding
        // so the touch lands on the link span.
        float x = tags.getLayout().getPrimaryHorizontal(2) + tags.getTotalPaddingLeft();
        long time = SystemClock.uptimeMillis();
        // A DOWN then an UP at the same point, 50 ms apart, make the tap the link handles.
        tags.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 5, 0));
        tags.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, 5, 0));
        // The hashtag search must return exactly the two events that carry it; Pasta has no
        // hashtags.
        HomeTest.waitFor("the hashtag's events", () -> titles().size() == 2 && titles().containsAll(Arrays.asList("RISOTTO", "POLENTA")));
        // The fragment's own field takes the hashtag without its leading "#".
        assertEquals(hashtag, ((EditText) home.findViewById(R.id.search_fragment_edittext)).getText().toString());

        ListView list = (ListView) home.findViewById(R.id.search_fragment_list);
        // Position 1 is the second row, whichever of the two the list put there.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        HomeTest.waitFor("the event's page", () -> home.getSupportFragmentManager().findFragmentById(R.id.container_fragment_home_activity) instanceof EventDetailFragment);
        // Going back must restore the search with its two results, not an empty list.
        home.onBackPressed();
        HomeTest.waitFor("the search again", () -> titles().size() == 2);
        EditText again = (EditText) home.findViewById(R.id.search_fragment_edittext);

        // A fresh unique word matches no event, so the no-events view appears and the list has no
        // rows.
        again.setText("nothing" + System.nanoTime());
        again.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        HomeTest.waitFor("no events", () -> home.findViewById(R.id.search_fragment_no_events).getVisibility() == View.VISIBLE);
        assertEquals(0, titles().size());
    }

    /**
     * The fragment is looked up by its class-name tag, which gives null until Home has shown the
     * search.
     */
    private SearchFragment search() {
        return (SearchFragment) home.getSupportFragmentManager().findFragmentByTag(SearchFragment.class.getName());
    }

    /** The titles of the rows shown. */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        ListView list = (ListView) home.findViewById(R.id.search_fragment_list);
        // The null check returns an empty list when the search list is not in the layout. Only
        // children currently laid out are read, not every adapter item.
        for (int i = 0; list != null && i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.search_fragment_item_title)).getText().toString());
        return titles;
    }
}
