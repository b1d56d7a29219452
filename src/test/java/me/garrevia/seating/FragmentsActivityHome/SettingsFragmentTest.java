/*
 * Checks the Settings screen that Home's drawer opens, against the backend. openSettings signs up
 * a user, starts the app via Splash and waits until both spinners have adapters. select() picks an
 * item by its text and idles the main looper so the selection listener runs. user() and channels()
 * then read back, with the master key, the user and the device installation the screen wrote. A
 * language change finishes Home and starts it again. A currency change must reach the price
 * filter. The six toggles map index by index onto CHANNELS and onto default shared preferences.
 */
package me.garrevia.seating.FragmentsActivityHome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.parse.ParseInstallation;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.Activities.HomeTest;
import me.garrevia.seating.Activities.Splash;
import me.garrevia.seating.CustomViews.wheel.widget.WheelView;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.TestSupport;

/** Settings from the drawer: language, currency, public favourites and the push channels. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * CHANNELS and TOGGLES are parallel arrays: toggle i controls channel i. Its preference key is
     * the channel lower-cased, for example "NEW_MESSAGE" gives "new_message".
     */
    private static final String[] CHANNELS = {"NEW_MESSAGE", "STAR_EVENT", "LIKE_EVENT", "FOLLOW_USER", "NEW_REVIEW", "BUY_EVENT"};
    private static final int[] TOGGLES = {R.id.settings_notification_new_message, R.id.settings_notification_star_event,
            R.id.settings_notification_like_event, R.id.settings_notification_follow_user,
            R.id.settings_notification_new_review, R.id.settings_notification_buy_event};

    /**
     * Set by openSettings. user() needs me to be set, so every test calls openSettings first.
     */
    private Home home;
    private UserExtended me;

    @Before
    public void device() {
        TestSupport.device();
    }

    @Test
    public void languageIsSavedAndTheAppRestartsInIt() throws Exception {
        openSettings("en");
        select(R.id.settings_spinner_language, "Italian");
        // Picking Italian makes Home start a new Home and finish itself; nextStarted returns that
        // intent.
        Intent restart = TestSupport.nextStarted(home);
        assertTrue(home.isFinishing());
        assertEquals(Home.class.getName(), restart.getComponent().getClassName());
        // The user keeps the language code, "it", not the spinner's label.
        assertEquals("it", user().getString("language"));
        // Starting the restart intent proves that both the activity's resources and the JVM
        // default Locale follow the saved code.
        Home restarted = (Home) TestSupport.start(restart);
        assertEquals("it", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("it", Locale.getDefault().getLanguage());
    }

    @Test
    public void userWithoutLanguageGetsOnlyTheOnePicked() throws Exception {
        openSettings(null);
        // Idling runs the spinner's initial selection callback, so the assertion proves that
        // callback saved no language.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(user().has("language"));
        // The spinner starts on the server's first language, which is not a pick; the order is the backend's
        boolean frenchFirst = "French".equals(((Spinner) home.findViewById(R.id.settings_spinner_language)).getAdapter().getItem(0));
        // Choosing the item already at position 0 would not change the selection. The other of the
        // two is picked, and its code, "de" or "fr", is expected.
        select(R.id.settings_spinner_language, frenchFirst ? "German" : "French");
        HomeTest.waitFor("the language saved", () -> (frenchFirst ? "de" : "fr").equals(user().optString("language")));
    }

    @Test
    public void currencyAndPublicFavouritesAreSaved() throws Exception {
        String name = "Money " + System.nanoTime();
        JSONObject acl = new JSONObject().put("*", new JSONObject().put("read", true));
        // The unique name lets select() find this currency. The public read ACL lets the app list
        // it. The symbol and the first range, 0, should give the price wheel its first label "¤
        // 0".
        final String currency = TestSupport.master("POST", "classes/Currency", new JSONObject().put("name", name).put("code", "XTS")
                .put("symbol", "¤").put("ranges", new JSONArray("[0,5,10]")).put("ACL", acl)).getString("objectId");
        openSettings("en");
        select(R.id.settings_spinner_currency, name);
        // The currency is saved as a pointer, so the check compares the pointer's objectId.
        HomeTest.waitFor("the currency saved", () -> user().has("currency") && currency.equals(user().getJSONObject("currency").getString("objectId")));
        HomeTest.waitFor("the price filter in it", () -> {
            // Home.adapter_filters is static, and the price page's wheel may have no adapter yet,
            // hence the null check before reading item 0.
            WheelView prices = (WheelView) Home.adapter_filters.getPrice().getView().findViewById(R.id.filter_fragment_min_price);
            return prices.getViewAdapter() != null
                    && "¤ 0".equals(((TextView) prices.getViewAdapter().getItem(0, null, prices)).getText().toString());
        });

        ToggleButton favourites = (ToggleButton) home.findViewById(R.id.settings_favorites_are_public);
        // Each click flips the value. The optBoolean defaults are the opposite of each expected
        // value, so a missing field fails both waits.
        favourites.performClick();
        HomeTest.waitFor("public favourites", () -> user().optBoolean("favoritesArePublic", false));
        favourites.performClick();
        HomeTest.waitFor("private favourites", () -> !user().optBoolean("favoritesArePublic", true));
    }

    @Test
    public void pushTogglesFollowTheirChannelsAndAreKept() throws Exception {
        openSettings("en");
        for (int i = 0; i < TOGGLES.length; i++) {
            final String channel = CHANNELS[i];
            ToggleButton toggle = (ToggleButton) home.findViewById(TOGGLES[i]);
            // Every toggle must start checked, the default when no preference is saved.
            assertTrue(channel, toggle.isChecked());
            toggle.performClick();
            // The channel is matched with its quotes so one name cannot match inside another. The
            // default true in getBoolean makes a missing preference fail the wait.
            HomeTest.waitFor(channel + " off", () -> !channels().toString().contains("\"" + channel + "\"")
                    && !PreferenceManager.getDefaultSharedPreferences(home).getBoolean(channel.toLowerCase(), true));
        }
        // Going Home and back builds the settings view anew, so the unchecked toggles show the
        // state kept, not what the old view held.
        home.findViewById(R.id.menu_home_button).performClick();
        HomeTest.waitFor("home", () -> home.getSupportFragmentManager().findFragmentById(R.id.container_fragment_home_activity) instanceof HomeFragment);
        home.findViewById(R.id.menu_settings_button).performClick();
        HomeTest.waitFor("the settings again", () -> home.findViewById(R.id.settings_notification_new_message) != null);
        for (int toggle : TOGGLES) assertFalse(((ToggleButton) home.findViewById(toggle)).isChecked());

        home.findViewById(R.id.settings_notification_follow_user).performClick();
        // Turning one toggle back on must add only its channel. The default false makes a missing
        // preference fail the wait.
        HomeTest.waitFor("FOLLOW_USER on", () -> channels().toString().contains("\"FOLLOW_USER\"")
                && PreferenceManager.getDefaultSharedPreferences(home).getBoolean("follow_user", false));
    }

    /** Signs up a user with the language (or none), starts the app and opens the settings from the drawer. */
    private void openSettings(String language) throws Exception {
        me = TestSupport.signUp("Anna", "Rossi");
        // With null the language stays unset; the user is saved either way.
        if (language != null) me.setLanguage(language);
        me.save();
        home = (Home) TestSupport.start(TestSupport.nextStarted(Robolectric.buildActivity(Splash.class).setup().get()));
        home.findViewById(R.id.menu_settings_button).performClick();
        // Both spinners are filled from the server, so each one waits until it has an adapter.
        HomeTest.waitFor("the settings", () -> ((Spinner) home.findViewById(R.id.settings_spinner_language)).getAdapter() != null
                && ((Spinner) home.findViewById(R.id.settings_spinner_currency)).getAdapter() != null);
    }

    private void select(int spinnerId, String item) throws Exception {
        Spinner spinner = (Spinner) home.findViewById(spinnerId);
        // There is no break, so with duplicate labels the last one wins. An item that is absent
        // leaves the selection unchanged, and the assertion below fails.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++)
            if (item.equals(spinner.getAdapter().getItem(i))) spinner.setSelection(i);
        assertEquals(item, spinner.getSelectedItem());
        // Idling lets onItemSelected run before the caller checks the backend.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject user() throws Exception {
        return TestSupport.master("GET", "classes/_User/" + me.getObjectId(), null);
    }

    private static JSONArray channels() throws Exception {
        JSONObject installation = TestSupport.master("GET", "classes/_Installation/" + ParseInstallation.getCurrentInstallation().getObjectId(), null);
        // An installation with no channels gives an empty array, so the contains checks above find
        // no channel.
        return installation.optJSONArray("channels") == null ? new JSONArray() : installation.getJSONArray("channels");
    }
}
