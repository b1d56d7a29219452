/*
 * Checks another user's public profile (the host profile), reached from an event's host block and
 * from a follow push notification. The first test checks the header and the pages for events on
 * sale, sold and favourite. The second checks that a reused list row never keeps a price meant for
 * another event. The third drives the follow toggle and checks the result on screen and on the
 * backend. Data is seeded through TestSupport.master and the helpers statically imported from
 * ProfileOwnFragmentTest, after which the app is driven under Robolectric and each test waits for
 * asynchronous loads to appear in the views.
 */
package me.garrevia.seating.FragmentsActivityHome;

import static me.garrevia.seating.FragmentsActivityHome.ProfileOwnFragmentTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.Activities.Splash;
import me.garrevia.seating.PushReceiver;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.TestSupport;
import me.garrevia.seating.Utils;

/** A host's public profile: from an event's host block or a follow push; following and unfollowing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileHosterFragmentTest {

    @Before
    public void device() {
        TestSupport.device();
    }

    /**
     * Returns the resource id the ImageView's drawable was created from, read through the
     * Robolectric shadow, so the follow icons can be compared with R.drawable constants.
     */
    static int icon(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void hostProfileFromAnEventsHostBlock() throws Exception {
        UserExtended host = TestSupport.signUp("Host", "Due");
        // One event starts in two days and one ended two days ago; only the past one is put into
        // the host's soldEvents.
        String onSale = event(host.getObjectId(), "Host dinner", 48 * HOUR);
        String sold = event(host.getObjectId(), "Old dinner", -48 * HOUR);
        TestSupport.master("PUT", "classes/_User/" + host.getObjectId(), new JSONObject().put("bio", "Chef at home")
                .put("hosterRateAVG", 4.25).put("favoritesArePublic", true));
        relate(host.getObjectId(), "soldEvents", "Event", sold);
        // Marta signs up last and is the user the app runs as; Loved dinner is hers but sits in
        // the host's favourites.
        UserExtended me = TestSupport.signUp("Marta", "Bianchi");
        relate(host.getObjectId(), "favoriteEvents", "Event", event(me.getObjectId(), "Loved dinner", 72 * HOUR));
        relate(me.getObjectId(), "favoriteEvents", "Event", onSale);
        // Only the host's followers relation gets Marta, not her following relation, so the header
        // counts one follower while the button below still reads Follow.
        relate(host.getObjectId(), "followers", "_User", me.getObjectId());

        Home home = home();
        home.findViewById(R.id.menu_profile).performClick();
        ProfileOwnFragment own = shown(home, ProfileOwnFragment.class);
        // Tab 3 of the own profile holds Marta's favourites, whose single row is Host dinner; it
        // leads to the event detail and from its host block to the host profile.
        ListView favourites = page(own, (ViewPager) own.getView().findViewById(R.id.viewpager_profile_own), 3, true);
        favourites.performItemClick(favourites.getChildAt(0), 0, 0);
        View detail = shown(home, EventDetailFragment.class).getView();
        waitText(detail, R.id.event_detail_username, "Host D.");
        detail.findViewById(R.id.event_detail_host).performClick();

        ProfileHosterFragment profile = shown(home, ProfileHosterFragment.class);
        View v = profile.getView();
        waitText(v, R.id.profile_hoster_expanded_username, "Host D.");
        waitText(v, R.id.profile_hoster_expanded_follower, "1");
        waitText(v, R.id.profile_hoster_follow_text_button, home.getString(R.string.follow));
        assertEquals("Chef at home", text(v, R.id.profile_hoster_expanded_user_description));
        // 4.25 is shown with one decimal as "4.3".
        assertEquals("4.3", text(v, R.id.profile_hoster_rating_text));
        ViewPager pager = (ViewPager) v.findViewById(R.id.viewpager_profile_hoster);
        // Three pages because the host's favoritesArePublic was set to true; with it false the
        // third test expects two.
        assertEquals(3, pager.getAdapter().getCount());
        // Tab order: on sale, sold, favourites.
        String[] titles = {"Host dinner", "Old dinner", "Loved dinner"};
        for (int tab = 0; tab < 3; tab++) {
            ListView list = page(profile, pager, tab, true);
            assertEquals(1, list.getAdapter().getCount());
            waitText(list.getChildAt(0), R.id.profile_own_item_title, titles[tab]);
            if (tab == 0) screen(home, "profile_hoster");
        }
    }

    @Test
    public void aFavouriteRowTakenOverByAFreeEventShowsNoPrice() throws Exception {
        UserExtended host = TestSupport.signUp("Host", "Quattro");
        host.setFavoritesArePublic(true);
        host.save();
        String priced = event(host.getObjectId(), "Priced dinner", 48 * HOUR);
        String free = event(host.getObjectId(), "Free dinner", 48 * HOUR);
        // The first Currency by creation date is attached to the priced event, whose price of 20
        // then renders as "€ 20.00"; the free event has its price field deleted.
        String euro = TestSupport.master("GET", "classes/Currency?limit=1&order=createdAt", null).getJSONArray("results").getJSONObject(0).getString("objectId");
        TestSupport.master("PUT", "classes/Event/" + priced, new JSONObject().put("currency", pointer("Currency", euro)));
        TestSupport.master("PUT", "classes/Event/" + free, new JSONObject().put("price", new JSONObject().put("__op", "Delete")));
        relate(host.getObjectId(), "favoriteEvents", "Event", priced, free);
        TestSupport.signUp("Marta", "Bianchi");
        Home home = home();
        Utils.openProfileHoster(host, home);
        ProfileHosterFragment profile = shown(home, ProfileHosterFragment.class);
        // Page 2 is the host's favourites page, which holds both events.
        ListView list = page(profile, (ViewPager) profile.getView().findViewById(R.id.viewpager_profile_hoster), 2, true);
        TestSupport.waitFor("two rows", 30, () -> list.getChildCount() == 2);
        // The two rows may come back in either order, so p is the priced row's position and 1 - p
        // the free one's.
        int p = "Priced dinner".equals(text(list.getChildAt(0), R.id.profile_own_item_title)) ? 0 : 1;
        View row = list.getChildAt(p);
        waitText(row, R.id.profile_own_item_price, "€ 20.00");
        // scrolling, the list hands the row over to the other event, also while the row's price is on its way
        list.getAdapter().getView(1 - p, row, list);
        assertEquals("Free dinner", text(row, R.id.profile_own_item_title));
        assertEquals("", text(row, R.id.profile_own_item_price));
        // Binding the row to the priced event and straight back starts another price load for an
        // event the row no longer shows.
        list.getAdapter().getView(p, row, list);
        list.getAdapter().getView(1 - p, row, list);
        // The real-time pause lets background loads finish, and idling the main looper runs
        // whatever they posted, so a late priced result would land now and fail the check below.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(row, R.id.profile_own_item_price));
    }

    @Test
    public void followPushOpensTheFollowersProfileWhereFollowingSwapsTheButtons() throws Exception {
        UserExtended host = TestSupport.signUp("Host", "Tre");
        // With favourites private, the host profile below shows two pages, not three.
        TestSupport.master("PUT", "classes/_User/" + host.getObjectId(), new JSONObject().put("favoritesArePublic", false));
        UserExtended me = TestSupport.signUp("Marta", "Bianchi");
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class,
                TestSupport.nextStarted(Robolectric.buildActivity(Splash.class).setup().get())).setup();
        Home home = controller.get();

        // the push service hands the push to the app; the user taps the notification it posts
        Context app = home.getApplicationContext();
        new PushReceiver().onReceive(app, new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data",
                new JSONObject().put("action", PushReceiver.FOLLOW_USER).put("actionId", host.getObjectId()).put("alert", "Host T. started following you").toString()));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's content intent is unwrapped to the intent it would start; handing it
        // to newIntent stands in for the user's tap.
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(PushReceiver.FOLLOW_USER, tap.getStringExtra("action"));
        controller.newIntent(tap);

        View v = shown(home, ProfileHosterFragment.class).getView();
        waitText(v, R.id.profile_hoster_expanded_username, "Host T.");
        assertEquals(2, ((ViewPager) v.findViewById(R.id.viewpager_profile_hoster)).getAdapter().getCount());
        waitText(v, R.id.profile_hoster_follow_text_button, home.getString(R.string.follow));
        // The button works once the screen has asked the backend whether the user follows the host.
        TestSupport.waitFor("the follow button", 30, () -> v.findViewById(R.id.profile_hoster_follow_text_button).hasOnClickListeners());

        // The first click follows: the text, both follow icons and the backend's following
        // relation all change.
        v.findViewById(R.id.profile_hoster_follow_text_button).performClick();
        waitText(v, R.id.profile_hoster_follow_text_button, home.getString(R.string.unfollow));
        assertEquals(R.drawable.profile_unfollow, icon(v, R.id.profile_hoster_collapsed_follow));
        assertEquals(R.drawable.profile_unfollow, icon(v, R.id.profile_hoster_expanded_follow_second));
        assertTrue(follows(me.getObjectId(), host.getObjectId()));

        // The own profile now counts one following; going back returns to the host profile, which
        // shows the new follower and the Unfollow state.
        home.findViewById(R.id.menu_profile).performClick();
        waitText(shown(home, ProfileOwnFragment.class).getView(), R.id.profile_own_expanded_following, "1");
        home.onBackPressed();
        View again = shown(home, ProfileHosterFragment.class).getView();
        waitText(again, R.id.profile_hoster_expanded_follower, "1");
        waitText(again, R.id.profile_hoster_follow_text_button, home.getString(R.string.unfollow));
        // The collapsed header's icon toggles as the text button does, here back to Follow.
        again.findViewById(R.id.profile_hoster_collapsed_follow).performClick();
        waitText(again, R.id.profile_hoster_follow_text_button, home.getString(R.string.follow));
        assertEquals(R.drawable.profile_follow, icon(again, R.id.profile_hoster_expanded_follow_second));
        assertTrue(!follows(me.getObjectId(), host.getObjectId()));

        // recreated by the system, the profile's pages have no host set: they create no view
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
