/*
 * Tests the followers and following lists reached from the own profile and from another user's
 * profile. It uses helpers shared from ProfileOwnFragmentTest (relate, home, shown, waitText,
 * text, follows). Server relations are set up first, then the test taps through Home and reads the
 * live row views. row() waits for an exact row count with every count filled in before returning a
 * row. rebuild() re-renders the rows so the test can confirm that button states come from the data
 * and not only from the view that was tapped.
 */
package me.garrevia.seating.FragmentsActivityHome;

import static me.garrevia.seating.FragmentsActivityHome.ProfileOwnFragmentTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.TestSupport;

/** The followers and following lists: rows with follower counts, follow buttons, tap to a profile. */
@RunWith(RobolectricTestRunner.class)
public class FollowerListFragmentTest {

    @Before
    public void device() {
        // Runs before each test so the app starts on the device TestSupport sets up.
        TestSupport.device();
    }

    /** Waits until the list shows the given number of rows, each with its name and count, and returns the row named. */
    static View row(View fragment, int rows, String name) throws Exception {
        ListView list = (ListView) fragment.findViewById(R.id.following_follower_list);
        // A one-element array holds the match because the lambda cannot assign a local variable.
        View[] found = new View[1];
        TestSupport.waitFor(rows + " rows with " + name, 30, () -> {
            // The count must be exact: with rows 2, a list still showing 1 row, or showing 3,
            // keeps waiting.
            if (list.getChildCount() != rows) return false;
            for (int i = 0; i < rows; i++) {
                View row = list.getChildAt(i);
                // Each row's count fills in separately, so the wait continues while any count is
                // empty. Later assertions then never read a half-filled row.
                if (text(row, R.id.item_follower_following_number).isEmpty()) return false;
                if (name.equals(text(row, R.id.item_follower_following_username))) found[0] = row;
            }
            return found[0] != null;
        });
        return found[0];
    }

    static void tapRow(View fragment, View row) {
        ListView list = (ListView) fragment.findViewById(R.id.following_follower_list);
        // The position comes from the row view itself, so the tap stays correct after a rebuild.
        // The same position is passed as the item id.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, position);
    }

    /** Has the list build its rows anew, as it does for rows scrolled back into view. */
    static void rebuild(View fragment) {
        ListView list = (ListView) fragment.findViewById(R.id.following_follower_list);
        ((ArrayAdapter<?>) list.getAdapter()).notifyDataSetChanged();
        // Lets the main looper run the relayout before the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void followersAndFollowingWithCountsFollowButtonsAndTheirProfiles() throws Exception {
        UserExtended anna = TestSupport.signUp("Anna", "Alfa");
        UserExtended bruno = TestSupport.signUp("Bruno", "Beta");
        UserExtended me = TestSupport.signUp("Marta", "Bianchi");
        // Marta is followed by Anna and Bruno, and follows only Anna. Anna in turn lists Marta as
        // a follower.
        relate(me.getObjectId(), "followers", "_User", anna.getObjectId(), bruno.getObjectId());
        relate(me.getObjectId(), "following", "_User", anna.getObjectId());
        relate(anna.getObjectId(), "followers", "_User", me.getObjectId());

        Home home = home();
        home.findViewById(R.id.menu_profile).performClick();
        shown(home, ProfileOwnFragment.class).getView().findViewById(R.id.profile_own_expanded_follower_text).performClick();
        View list = shown(home, FollowerListFragment.class).getView();
        waitText(list, R.id.following_follower_header_text, "2 " + home.getString(R.string.followers));
        View annaRow = row(list, 2, "Anna A.");
        // Anna has one follower (Marta), so the singular string is used. Bruno has none and gets
        // the plural at 507.
        assertEquals("1 " + home.getString(R.string.follower), text(annaRow, R.id.item_follower_following_number));
        // Marta follows Anna, so Anna's row offers Unfollow; Bruno's row offers Follow.
        assertEquals(home.getString(R.string.unfollow), text(annaRow, R.id.item_follower_following_button));
        View brunoRow = row(list, 2, "Bruno B.");
        assertEquals("0 " + home.getString(R.string.followers), text(brunoRow, R.id.item_follower_following_number));
        assertEquals(home.getString(R.string.follow), text(brunoRow, R.id.item_follower_following_button));
        brunoRow.findViewById(R.id.item_follower_following_button).performClick();
        waitText(brunoRow, R.id.item_follower_following_button, home.getString(R.string.unfollow));
        // Checks that the tap changed the relation on the server, not just the button text.
        assertTrue(follows(me.getObjectId(), bruno.getObjectId()));
        rebuild(list);
        // Re-reading the row after rebuild shows that the Unfollow state is now held in the list's
        // data.
        assertEquals(home.getString(R.string.unfollow), text(row(list, 2, "Bruno B."), R.id.item_follower_following_button));

        // a row opens that user's profile; in their followers the current user's row has no button
        tapRow(list, row(list, 2, "Anna A."));
        View profile = shown(home, ProfileHosterFragment.class).getView();
        waitText(profile, R.id.profile_hoster_expanded_username, "Anna A.");
        waitText(profile, R.id.profile_hoster_follow_text_button, home.getString(R.string.unfollow));
        profile.findViewById(R.id.profile_hoster_expanded_follower_text).performClick();
        // Anna's only follower is Marta, so exactly one row is expected, named with her first name
        // and initial.
        View meRow = row(shown(home, FollowerListFragment.class).getView(), 1, "Marta B.");
        // A user's own row has no follow button.
        assertEquals(View.GONE, meRow.findViewById(R.id.item_follower_following_button).getVisibility());

        // following now lists both; unfollowing from the list, a row opens the profile
        home.findViewById(R.id.menu_profile).performClick();
        shown(home, ProfileOwnFragment.class).getView().findViewById(R.id.profile_own_expanded_following_text).performClick();
        list = shown(home, FollowingListFragment.class).getView();
        // Two entries: Anna, plus Bruno, who was followed at 509.
        waitText(list, R.id.following_follower_header_text, "2 " + home.getString(R.string.following));
        annaRow = row(list, 2, "Anna A.");
        assertEquals(home.getString(R.string.unfollow), text(row(list, 2, "Bruno B."), R.id.item_follower_following_button));
        annaRow.findViewById(R.id.item_follower_following_button).performClick();
        waitText(annaRow, R.id.item_follower_following_button, home.getString(R.string.follow));
        // Unfollowing Anna from the list removes the relation on the server.
        assertTrue(!follows(me.getObjectId(), anna.getObjectId()));
        rebuild(list);
        assertEquals(home.getString(R.string.follow), text(row(list, 2, "Anna A."), R.id.item_follower_following_button));
        // Tapping a row in the following list also opens that user's profile.
        tapRow(list, row(list, 2, "Bruno B."));
        waitText(shown(home, ProfileHosterFragment.class).getView(), R.id.profile_hoster_expanded_username, "Bruno B.");
    }
}
