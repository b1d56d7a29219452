/*
 * Exercises Home against a live backend reached through TestSupport: extra users and follow
 * relations are written with master-key REST calls, and Home is reached by letting Splash pick the
 * next screen for a signed-in user. Drawer items are clicked and the test then polls, advancing
 * the main looper in 100 ms steps, until the expected fragment is resumed in Home's container.
 * Native graphics mode makes views really draw, so snapshots of the menu icon and the avatar can
 * be compared pixel by pixel.
 */
package me.garrevia.seating.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseFile;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import net.simonvt.menudrawer.MenuDrawer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import me.garrevia.seating.CustomViews.OverlayDrawerFix;
import me.garrevia.seating.FragmentsActivityHome.DraftsFragment;
import me.garrevia.seating.FragmentsActivityHome.HomeFragment;
import me.garrevia.seating.FragmentsActivityHome.InviteFriendsFragment;
import me.garrevia.seating.FragmentsActivityHome.MessagesFragment;
import me.garrevia.seating.FragmentsActivityHome.NotificationsFragment;
import me.garrevia.seating.FragmentsActivityHome.ProfileEdit;
import me.garrevia.seating.FragmentsActivityHome.ProfileOwnFragment;
import me.garrevia.seating.FragmentsActivityHome.SettingsFragment;
import me.garrevia.seating.FragmentsActivityHome.WebViewFragment;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.TestSupport;
import me.garrevia.seating.Utils;

/** Home's drawer: its header, the animated menu icon, and the screen each item opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

    /**
     * Set only by startHome; every helper below reads it, so each test calls startHome before
     * using them.
     */
    private Home home;

    @Before
    public void device() {
        TestSupport.device();
    }

    @Test
    public void drawerShowsTheUserAndOpensEveryScreen() throws Exception {
        String password = TestSupport.PASSWORD;
        // Usernames carry nanoTime so repeated runs against the same backend never collide; these
        // two users only serve as relation targets.
        JSONObject a = TestSupport.master("POST", "classes/_User", new JSONObject().put("username", "a" + System.nanoTime()).put("password", password));
        JSONObject b = TestSupport.master("POST", "classes/_User", new JSONObject().put("username", "b" + System.nanoTime()).put("password", password));
        UserExtended me = TestSupport.signUp("Anna", "Rossi");
        // A 64x64 solid blue PNG is uploaded as the avatar, so the header image can later be
        // recognised by its colour alone.
        Bitmap blue = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        blue.compress(Bitmap.CompressFormat.PNG, 100, png);
        ParseFile avatar = new ParseFile("avatar.png", png.toByteArray());
        avatar.save();
        me.setAvatar(avatar);
        me.save();
        // following gets a and b, followers gets only a, which is why the header is expected to
        // show 1 follower and 2 following.
        TestSupport.master("PUT", "classes/_User/" + me.getObjectId(), new JSONObject()
                .put("following", relation(a, b)).put("followers", relation(a)));
        startHome();

        final ImageView menu = (ImageView) home.findViewById(R.id.home_menu);
        // Snapshot of the closed-state icon: after opening it must differ, and after the drawer
        // closes again it must match exactly.
        final Bitmap burger = draw(menu);
        menu.performClick();
        waitFor("the drawer open", () -> drawer().getDrawerState() == MenuDrawer.STATE_OPEN);
        assertFalse("the menu icon turns into an X", burger.sameAs(draw(menu)));
        assertEquals("Anna R.", text(R.id.header_profile_me));
        // The counts arrive from the backend after the drawer opens, so they are polled rather
        // than asserted at once.
        waitFor("the follow counts", () -> "1".equals(text(R.id.header_profile_follower)) && "2".equals(text(R.id.header_profile_following)));
        final ImageView header = (ImageView) home.findViewById(R.id.header_profile_image);
        // Only the centre pixel is tested, which the solid blue avatar covers wherever it is
        // drawn; the wait covers the download.
        waitFor("the avatar", () -> {
            Bitmap shown = draw(header);
            return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == Color.BLUE;
        });

        tap(R.id.menu_profile, ProfileOwnFragment.class);
        // Choosing an item closes the drawer, and the icon must then animate back to the exact
        // starting bitmap.
        waitFor("the drawer closed", () -> drawer().getDrawerState() == MenuDrawer.STATE_CLOSED);
        assertTrue("the icon turns back", burger.sameAs(draw(menu)));
        tap(R.id.menu_home_button, HomeFragment.class);
        // This item shows the same fragment class as the one before, so the wait may pass at once;
        // only the class and resumed state are checked here.
        tap(R.id.menu_buyed_button, ProfileOwnFragment.class); // on its Purchased page: ProfileOwnFragmentTest
        tap(R.id.menu_messages_button, MessagesFragment.class);
        tap(R.id.menu_notification_button, NotificationsFragment.class);
        tap(R.id.menu_dratfs_event_button, DraftsFragment.class);
        tap(R.id.menu_invite_friends_button, InviteFriendsFragment.class);
        tap(R.id.menu_settings_button, SettingsFragment.class);
        tap(R.id.menu_home_button, HomeFragment.class);

        // Without billing data the publish item offers to complete it in the profile editor.
        home.findViewById(R.id.menu_publish_event_button).performClick();
        // The dialog the publish click just showed; its title tells the user that data is missing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.missing_data), ((TextView) dialog.findViewById(R.id.dialog_double_buttons_title)).getText().toString());
        dialog.findViewById(R.id.dialog_double_buttons_ok).performClick();
        waitFor("the profile editor", () -> shown() instanceof ProfileEdit);
        // Accepting the dialog stays inside Home, swapping ProfileEdit into the container instead
        // of starting another activity.
        assertNull(shadowOf(home).getNextStartedActivity());
        // Log out: LogoutTest.
    }

    @Test
    public void publishOpensForAHostWithBillingData() throws Exception {
        UserExtended me = TestSupport.signUp("Anna", "Rossi");
        // The query selects the Country with code fr, and the first result is used, so the backend
        // must hold such a Country.
        JSONObject france = TestSupport.master("GET", "classes/Country?where=%7B%22code%22%3A%22fr%22%7D", null).getJSONArray("results").getJSONObject(0);
        // A pointer built from the objectId alone is enough for the save to link the user to that
        // Country.
        me.put("country", com.parse.ParseObject.createWithoutData("Country", france.getString("objectId")));
        me.setPayPalEmail("anna@example.com");
        me.setPhone("0102030405");
        me.setAddress("99 Rue de Rivoli");
        me.setCity("Paris");
        me.setZip("75001");
        me.setBirthDate(new java.util.Date(0));
        me.save();
        // Home is started only after the billing fields are saved, so Home sees a complete host
        // profile.
        startHome();
        home.findViewById(R.id.menu_publish_event_button).performClick();
        // With billing data present, the same item skips the dialog and starts PublishEvent
        // directly.
        assertEquals(PublishEvent.class.getName(), TestSupport.nextStarted(home).getComponent().getClassName());
    }

    @Test
    public void infoPagesOpenInTheUsersLanguage() throws Exception {
        UserExtended me = TestSupport.signUp("Anna", "Rossi");
        // The saved language "de" is expected to appear as lang=de on each info page URL.
        me.setLanguage("de");
        me.save();
        startHome();
        // Each row pairs the expected page title with the page name in the URL, in the same order
        // as items.
        String[][] pages = {{"TOS", "tos"}, {"Privacy", "privacy"}, {"Guida", "guide"}, {"Etica", "ethics"}, {"Aiuto", "help"}};
        int[] items = {R.id.menu_condition_button, R.id.menu_privacy_button, R.id.menu_guide_button, R.id.menu_ethic_button, R.id.menu_help_button};
        for (int i = 0; i < items.length; i++) {
            tap(items[i], WebViewFragment.class);
            String url = Utils.linkAssetsWebview + pages[i][1] + ".php?lang=de";
            final WebView web = (WebView) home.findViewById(R.id.webview_fragment_webview);
            assertEquals(url, shadowOf(web).getLastLoadedUrl());
            assertEquals(pages[i][0], text(R.id.webview_fragment_title));
            // Each URL is also fetched for real and must answer 200, so this test needs network
            // access.
            HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
            assertEquals(url, 200, page.getResponseCode());
        }
        // After five info pages the back stack holds only 2 entries, so opening an info page does
        // not add one entry per page.
        assertEquals("one info page at a time", 2, home.getSupportFragmentManager().getBackStackEntryCount());
    }

    private void startHome() throws Exception {
        // Splash is created and run through its lifecycle, and the screen it opens is started; the
        // cast holds because a signed-in user is routed to Home.
        home = (Home) TestSupport.start(TestSupport.nextStarted(Robolectric.buildActivity(Splash.class).setup().get()));
    }

    /**
     * Builds a Parse REST AddRelation operation whose objects are _User pointers made from each
     * user's objectId.
     */
    private static JSONObject relation(JSONObject... users) throws Exception {
        JSONArray objects = new JSONArray();
        for (JSONObject user : users)
            objects.put(new JSONObject().put("__type", "Pointer").put("className", "_User").put("objectId", user.getString("objectId")));
        return new JSONObject().put("__op", "AddRelation").put("objects", objects);
    }

    /** Taps a drawer item and waits for the screen it opens in Home's container. */
    private void tap(int item, final Class<? extends Fragment> screen) throws Exception {
        home.findViewById(item).performClick();
        // Being resumed is required as well as the class, since a fragment can sit in the
        // container before its lifecycle finishes.
        waitFor(screen.getSimpleName(), () -> screen.isInstance(shown()) && shown().isResumed());
    }

    private Fragment shown() {
        // Whatever fragment currently fills Home's container, or null if it is empty.
        return home.getSupportFragmentManager().findFragmentById(R.id.container_fragment_home_activity);
    }

    private OverlayDrawerFix drawer() {
        return (OverlayDrawerFix) home.findViewById(R.id.drawermenu_home);
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private static Bitmap draw(View view) {
        // Width and height are clamped to 1 because Bitmap.createBitmap rejects zero sizes, as
        // happens before a view is laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Waits while the app's time runs on (animations, delayed posts); the other Home tests share it. */
    public static void waitFor(String what, final Callable<Boolean> condition) throws Exception {
        TestSupport.waitFor(what, 60, () -> {
            // Each poll first advances the main looper by 100 ms of app time, letting animations
            // and delayed posts progress, then tests the condition.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }
}
