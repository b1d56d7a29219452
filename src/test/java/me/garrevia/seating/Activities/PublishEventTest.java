/*
 * Drives the four-step event publishing screen end to end under Robolectric, and reads the backend
 * back through TestSupport.master. Each test creates a host with billing data via host() and opens
 * PublishEvent from Home with open(). It fills the steps with firstStep, secondStep and thirdStep,
 * moves on with forward() and checks the shown fragment with assertStep. The screen works on the
 * main looper and loads lists and photos in the background, so nearly every action is followed by
 * idle() or a polling wait. The shadowed geocoder makes address lookups give fixed answers, and
 * screenshots are saved along the way.
 */
package me.garrevia.seating.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseQuery;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import me.garrevia.seating.CustomViews.wheel.widget.WheelView;
import me.garrevia.seating.FragmentsActivityHome.ProfileEdit;
import me.garrevia.seating.FragmentsActivityPublishEvent.FirstStep;
import me.garrevia.seating.FragmentsActivityPublishEvent.FourthStep;
import me.garrevia.seating.FragmentsActivityPublishEvent.SecondStep;
import me.garrevia.seating.FragmentsActivityPublishEvent.ThirdStep;
import me.garrevia.seating.FragmentsHelper;
import me.garrevia.seating.ObjectsParse.Country;
import me.garrevia.seating.ObjectsParse.Currency;
import me.garrevia.seating.ObjectsParse.Event;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.TestSupport;

/**
 * Publishing an event from Home's drawer through the four steps, the checks of each step, saving
 * a draft on closing and going back through the step indicator.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PublishEventTest.DeviceGeocoder.class)
public class PublishEventTest {

    /**
     * The device's geocoder. Robolectric's own answers only the asynchronous lookup, from one
     * instance; the app asks new ones, blocking. This one knows Via Dante in Milan alone.
     */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Any name containing "Via Dante" yields one fixed Milan address, and every other name
         * yields an empty list. The empty list is how the first-step test gets its geocoding error
         * for "Via Nessuna 1".
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            List<Address> found = new ArrayList<Address>();
            if (name.contains("Via Dante")) {
                Address address = new Address(Locale.ITALY);
                address.setAddressLine(0, "Via Dante 12");
                address.setLocality("Milano");
                address.setPostalCode("20121");
                address.setCountryCode("IT");
                // This latitude is the value the saved event's location is later asserted to hold.
                address.setLatitude(45.4654);
                address.setLongitude(9.1859);
                found.add(address);
            }
            return found;
        }
    }

    /**
     * Set by open(); the publishing test sets it again when it restarts the app from Splash.
     */
    Home home;
    PublishEvent publish;
    /** A published event, deleted after the test: Explore lists only the first 20 by start. */
    String published;

    @Before
    public void device() {
        TestSupport.device();
        PublishEvent.setEvent(null); // as in a new process: no form left by an earlier test
    }

    @After
    public void deletePublished() throws Exception {
        // Runs only if a test got far enough to read its event back. A test that fails earlier
        // leaves no id to delete here.
        if (published != null) TestSupport.master("DELETE", "classes/Event/" + published, null);
    }

    @Test
    public void publishesAnEventFromHome() throws Exception {
        // The host lives in France, so the form opens with France. Switching to Italy below makes
        // the street suggestions follow the chosen country.
        UserExtended user = host("fr", "99 Rue de Rivoli", "Paris", "75001");
        open("France");
        screen("publish_1_first_step");

        // Five days ahead at 20:00. A start only one day ahead is rejected, as the first-step test
        // shows.
        Calendar start = day(5, 20);
        publish.findViewById(R.id.publish_event_first_step_container_date).performClick();
        idle();
        screen("publish_1_date_wheels");
        pickDate(start);
        // The day field shows the day of the month with two digits, so the 7th reads "07".
        assertEquals(String.format("%02d", start.get(Calendar.DATE)), text(R.id.publish_event_first_fragment_day));
        assertEquals("20:00", text(R.id.publish_event_first_fragment_time));

        publish.findViewById(R.id.publish_event_first_fragment_country).performClick();
        // The country grid fills asynchronously; tapping before it has children would find no
        // matching text.
        waitChildren(R.id.popup_type_grid);
        screen("publish_1_country");
        tap(publish.findViewById(R.id.popup_type_grid), "Italy");
        publish.findViewById(R.id.popup_type_ok).performClick();
        idle();
        assertEquals("Italy", text(R.id.publish_event_first_fragment_country));

        // The street's suggestions come from the Places stand-in, for Italy now; picking one fills
        // street, city and zip from the geocoder.
        final AutoCompleteTextView street = (AutoCompleteTextView) publish.findViewById(R.id.publish_event_first_fragment_street);
        street.requestFocus();
        street.setText("Via Dante");
        // The suggestions come from a background lookup, so the popup is polled rather than
        // assumed to be open.
        TestSupport.waitFor("street suggestions", 30, new Callable<Boolean>() {
            public Boolean call() {
                return street.isPopupShowing();
            }
        });
        ListView suggestions = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        assertEquals("Via Dante, 12, Milano, MI, Italia", ((TextView) suggestions.getChildAt(0)).getText().toString());
        // Clicking the first row picks it as a user would. The geocoder shadow then resolves it
        // into street, city and zip.
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        idle();
        assertEquals("Via Dante 12", street.getText().toString());
        assertEquals("Milano", text(R.id.publish_event_first_fragment_city));
        assertEquals("20121", text(R.id.publish_event_first_fragment_cap));
        ((EditText) publish.findViewById(R.id.publish_event_first_fragment_street_detail)).setText("Scala B");
        ((EditText) publish.findViewById(R.id.publish_event_first_fragment_phone)).setText("+39 333 1234567");
        screen("publish_1_first_step_filled");
        forward();
        assertStep(SecondStep.class);

        secondStep(start);
        screen("publish_2_second_step");
        forward();
        assertStep(ThirdStep.class);

        ((EditText) publish.findViewById(R.id.publish_event_third_step_hashtags)).setText("#Risotto #risotto, milano");
        // The hashtags typed above mix case, a repeat and a comma. Step four shows them as
        // "#risotto #milano " and the backend stores ["risotto","milano"].
        publish.findViewById(R.id.publish_event_third_step_allergens).performClick();
        waitChildren(R.id.popup_allergens_flow);
        screen("publish_3_allergens");
        tap(publish.findViewById(R.id.popup_allergens_flow), "Milk");
        publish.findViewById(R.id.popup_allergens_ok).performClick();
        idle();
        assertEquals("Milk", text(R.id.publish_event_third_step_allergens));
        // Turning on the Twitter toggle makes the final forward() share the event after saving it.
        publish.findViewById(R.id.publish_event_third_step_toggle_twitter).performClick();
        thirdStep("Risotto night");
        screen("publish_3_third_step");
        forward();
        assertStep(FourthStep.class);
        // The preview upper-cases the title.
        assertEquals("RISOTTO NIGHT", text(R.id.publish_event_fourth_step_title));
        assertEquals("#risotto #milano ", text(R.id.publish_event_fourth_step_hashtags));
        assertEquals("€ 25.50", text(R.id.publish_event_fourth_step_price)); // no currency yet: the euro
        ViewPager pager = (ViewPager) publish.findViewById(R.id.publish_event_fourth_step_photo_collection);
        assertEquals(1, pager.getAdapter().getCount());
        // A BitmapDrawable shows that the picked photo has loaded into the preview pager.
        assertTrue(((ImageView) pager.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
        screen("publish_4_preview");

        // Done: the event is saved and then shared on Twitter, as chosen.
        PackageInfo twitter = new PackageInfo();
        twitter.packageName = "com.twitter.android";
        // The share can be aimed at the Twitter package only once the shadowed package manager
        // reports it as installed.
        shadowOf(publish.getPackageManager()).installPackage(twitter);
        // Clearing the queue makes nextStarted return the share intent, not an activity started
        // earlier.
        shadowOf(publish).clearNextStartedActivities();
        forward();
        Intent tweet = TestSupport.nextStarted(publish);
        assertEquals("com.twitter.android", tweet.getPackage());
        // The host's only event, found by its author pointer. Its id goes into published at once,
        // so @After deletes it even if a later assertion fails.
        JSONObject event = find("Event", new JSONObject().put("author", pointer("_User", user.getObjectId()))).getJSONObject(0);
        published = event.getString("objectId");
        // The shared text is the title, a space, and the backend's event page address ending in
        // this event's id.
        assertEquals("Risotto night http://127.0.0.1:1337/assets/event.php?id=" + event.getString("objectId"), tweet.getStringExtra(Intent.EXTRA_TEXT));
        // Answering the share with RESULT_OK is what leads to the created toast and to the screen
        // finishing.
        shadowOf(publish).receiveResult(tweet, Activity.RESULT_OK, null);
        idle();
        assertEquals(publish.getString(R.string.event_created), TestSupport.toast());
        assertTrue(publish.isFinishing());

        // Status 1 marks a published event; the draft test expects 0.
        assertEquals(1, event.getInt("status"));
        // Anyone may read the event, and the author's id holds write access in the ACL.
        assertTrue(event.getJSONObject("ACL").getJSONObject("*").getBoolean("read"));
        assertTrue(event.getJSONObject("ACL").getJSONObject(user.getObjectId()).getBoolean("write"));
        // The event's currency is the host's default currency set in host().
        assertEquals(user.getCurrency().getObjectId(), event.getJSONObject("currency").getString("objectId"));
        assertEquals("Via Dante 12", event.getString("address"));
        assertEquals(45.4654, event.getJSONObject("location").getDouble("latitude"), 1e-6);
        // Both sides are compared in whole minutes. day() clears only the minutes, so start still
        // carries the current seconds and milliseconds, which the picker cannot set.
        assertEquals(start.getTimeInMillis() / 60000, java.time.Instant.parse(event.getJSONObject("startTime").getString("iso")).toEpochMilli() / 60000);
        assertEquals(8, event.getInt("maxPersons"));
        // The price typed as "25,50", with a decimal comma, is stored as 25.5.
        assertEquals(25.5, event.getDouble("price"), 1e-9);
        assertEquals("[\"risotto\",\"milano\"]", event.getJSONArray("hashtags").toString());
        // A $relatedTo query for the Photo objects in the event's photos relation.
        JSONArray photos = find("Photo", related("Event", event.getString("objectId"), "photos"));
        assertEquals(1, photos.length());
        assertTrue(photos.getJSONObject(0).getBoolean("isPrimary"));
        assertEquals(0, photos.getJSONObject(0).getInt("order"));
        assertTrue(photos.getJSONObject(0).getJSONObject("original").getString("url").startsWith("http://127.0.0.1:1337/"));
        // The single photo is also the event's cover.
        assertEquals(photos.getJSONObject(0).getString("objectId"), event.getJSONObject("cover").getString("objectId"));
        assertEquals("Milk", find("Allergen", related("Event", event.getString("objectId"), "allergens")).getJSONObject(0).getString("name"));
        // The event is also added to the host's soldEvents relation.
        assertEquals(event.getString("objectId"), find("Event", related("_User", user.getObjectId(), "soldEvents")).getJSONObject(0).getString("objectId"));

        // Started again, the app shows it in Explore and on sale in the own profile.
        home = (Home) TestSupport.start(TestSupport.nextStarted(Robolectric.buildActivity(Splash.class).setup().get()));
        waitListed(home, R.id.explore_grid, event.getString("objectId"));
        home.findViewById(R.id.menu_profile).performClick();
        waitListed(home, R.id.list_on_sale, event.getString("objectId"));
        settledScreen(home, "publish_5_on_sale");
    }

    @Test
    public void userWithoutBillingDataIsSentToProfileEdit() throws Exception {
        // A plain sign-up, without the billing data that host() adds.
        TestSupport.signUp("Anna", "Rossi");
        home = (Home) TestSupport.start(TestSupport.nextStarted(Robolectric.buildActivity(Splash.class).setup().get()));
        home.findViewById(R.id.menu_publish_event_button).performClick();
        idle();
        // No activity starts; a dialog asks for the billing data instead.
        assertEquals(null, shadowOf(home).getNextStartedActivity());
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(shows(dialog, home.getString(R.string.missing_billing_data)));
        dialogScreen("publish_0_billing");
        dialog.findViewById(R.id.dialog_double_buttons_ok).performClick();
        idle();
        // Confirming the dialog swaps Home's fragment to the profile editor rather than starting
        // an activity.
        assertTrue(FragmentsHelper.getActualFragment(home) instanceof ProfileEdit);
    }

    @Test
    public void firstStepChecksDateDataAndAddress() throws Exception {
        host("it", "Via Dante 12", "Milano", "20121");
        open("Italy");
        ((EditText) publish.findViewById(R.id.publish_event_first_fragment_street_detail)).setText("Scala B");
        publish.findViewById(R.id.publish_event_first_step_container_date).performClick();
        // A start one day ahead is rejected, while three days ahead passes below.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        pickDate(tomorrow);
        forward();
        assertEquals(publish.getString(R.string.start_date_must_be_at_least), TestSupport.toast());
        publish.findViewById(R.id.publish_event_first_step_container_date).performClick();
        pickDate(day(3, 19));

        ((EditText) publish.findViewById(R.id.publish_event_first_fragment_phone)).setText("");
        // An empty phone gives the generic missing-data toast.
        forward();
        assertEquals(publish.getString(R.string.missing_data), TestSupport.toast());
        ((EditText) publish.findViewById(R.id.publish_event_first_fragment_phone)).setText("+39 333 1234567");

        ((EditText) publish.findViewById(R.id.publish_event_first_fragment_street)).setText("Via Nessuna 1");
        // The geocoder shadow finds nothing for this street, so the address check fails and the
        // form stays on the first step.
        forward();
        assertEquals(publish.getString(R.string.reverse_geocoding_address_error), TestSupport.toast());
        assertStep(FirstStep.class);

        ((EditText) publish.findViewById(R.id.publish_event_first_fragment_street)).setText("Via Dante 12");
        forward();
        assertStep(SecondStep.class);
    }

    @Test
    public void secondStepChecksTimesAndGuests() throws Exception {
        host("it", "Via Dante 12", "Milano", "20121");
        open("Italy");
        // A year on, so the wheels cross into another year.
        Calendar start = day(365, 20);
        firstStep(start);

        // The second step is still empty, so the first forward() there reports missing data.
        forward();
        assertEquals(publish.getString(R.string.missing_data), TestSupport.toast());
        secondStep(start);
        // Each row holds a name for the assertion message, an hour offset from the start that
        // breaks a rule, and the expected message id as text. The broken rules are: end one hour
        // before start, bookings closing one hour after start, and cancellation closing one hour
        // after start.
        String[][] wrong = {{"end", "-1", R.string.publish_end_before_start + ""}, {"reservation", "1", R.string.publish_reservation_end_error + ""},
                {"cancel", "1", R.string.publish_cancel_end_error + ""}};
        int[] rows = {R.id.publish_event_second_step_end_time, R.id.publish_event_second_step_reservation_end_time, R.id.publish_event_second_step_cancel_end_time};
        // The valid offsets, the same as secondStep's. Restoring each one before the next row
        // keeps exactly one rule broken at a time.
        int[] right = {3, -8, -10};
        for (int i = 0; i < rows.length; i++) {
            publish.findViewById(rows[i]).performClick();
            pickDate(hours(start, Integer.parseInt(wrong[i][1])));
            forward();
            assertEquals(wrong[i][0], publish.getString(Integer.parseInt(wrong[i][2])), TestSupport.toast());
            publish.findViewById(rows[i]).performClick();
            pickDate(hours(start, right[i]));
        }
        ((EditText) publish.findViewById(R.id.publish_event_second_step_min_persons)).setText("9");
        // A minimum of 9 guests against a maximum of 8 breaks the guests rule, and the step stays.
        forward();
        assertEquals(publish.getString(R.string.publish_persons_error), TestSupport.toast());
        assertStep(SecondStep.class);
        ((EditText) publish.findViewById(R.id.publish_event_second_step_min_persons)).setText("2");
        forward();
        assertStep(ThirdStep.class);

        // The third step needs a title, a description, a type and a photo.
        forward();
        assertEquals(publish.getString(R.string.missing_data), TestSupport.toast());
        assertStep(ThirdStep.class);
        thirdStep("Polenta");
        forward();
        assertStep(FourthStep.class);
    }

    @Test
    public void closingBeforePublishingSavesADraftOrDiscardsIt() throws Exception {
        UserExtended user = host("it", "Via Dante 12", "Milano", "20121");
        open("Italy");
        firstStep(day(4, 20));
        secondStep(day(4, 20));
        publish.findViewById(R.id.publish_event_close).performClick();
        idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(shows(dialog, publish.getString(R.string.save_in_drafts)));
        dialogScreen("publish_6_save_in_drafts");
        dialog.findViewById(R.id.dialog_double_buttons_ok).performClick();
        // The draft is saved on the backend before the screen finishes, so finishing is polled.
        TestSupport.waitFor("the draft saved", 60, new Callable<Boolean>() {
            public Boolean call() {
                return publish.isFinishing();
            }
        });
        assertEquals(publish.getString(R.string.saved_in_drafts), TestSupport.toast());
        JSONArray drafts = find("Event", new JSONObject().put("author", pointer("_User", user.getObjectId())));
        assertEquals(1, drafts.length());
        // Status 0 marks a draft.
        assertEquals(0, drafts.getJSONObject(0).getInt("status"));
        assertEquals("Via Dante 12", drafts.getJSONObject(0).getString("address"));
        assertEquals(8, drafts.getJSONObject(0).getInt("maxPersons"));

        // Opened again, the form is empty; closing and discarding it saves nothing.
        home.findViewById(R.id.menu_publish_event_button).performClick();
        publish = (PublishEvent) TestSupport.start(TestSupport.nextStarted(home));
        // The country filled from the profile shows that the new form has loaded.
        waitText(R.id.publish_event_first_fragment_country, "Italy");
        firstStep(day(4, 20));
        // The price is empty, so the saved draft's data was not carried into the new form.
        assertEquals("", text(R.id.publish_event_second_step_price));
        publish.findViewById(R.id.publish_event_close).performClick();
        idle();
        // Cancel discards the form.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.dialog_double_buttons_cancel).performClick();
        idle();
        assertTrue(publish.isFinishing());
        // Still one event: discarding saved nothing.
        assertEquals(1, find("Event", new JSONObject().put("author", pointer("_User", user.getObjectId()))).length());
    }

    @Test
    public void screenRebuiltBeforeThePopupsListsArrive() throws Exception {
        host("it", "Via Dante 12", "Milano", "20121");
        open("Italy");
        publish.findViewById(R.id.publish_event_first_fragment_country).performClick();
        publish.getSupportFragmentManager().executePendingTransactions();
        publish.recreate(); // as on turning the device: the popup's first instance is detached
        // Has no assertions; it passes if nothing throws. The real sleep gives the popup's
        // background load time to finish, so its result reaches the recreated screen when the
        // looper runs.
        Thread.sleep(2000);
        idle();
    }

    @Test
    public void completedStepsCanBeTappedToGoBack() throws Exception {
        host("it", "Via Dante 12", "Milano", "20121");
        open("Italy");
        firstStep(day(4, 20));
        secondStep(day(4, 20));
        forward();
        assertStep(ThirdStep.class);
        ViewGroup steps = (ViewGroup) publish.findViewById(R.id.publish_event_steps);
        // Steps and the lines between them: step 3 (index 4) is the current one, later ones do nothing.
        steps.getChildAt(6).performClick();
        idle();
        assertStep(ThirdStep.class);
        // Index 0 is step one, which is completed, so tapping it goes back and keeps the data
        // entered.
        steps.getChildAt(0).performClick();
        idle();
        assertStep(FirstStep.class);
        screen("publish_7_back_to_first_step");
        assertEquals("Via Dante 12", text(R.id.publish_event_first_fragment_street));
        forward();
        assertStep(SecondStep.class);
        // Going forward again shows the second step as it was filled.
        assertEquals("8", text(R.id.publish_event_second_step_max_persons));
    }

    /** A new signed-in user with the billing data that Home asks for, and a currency as Register sets. */
    static UserExtended host(String country, String address, String city, String zip) throws Exception {
        UserExtended user = TestSupport.signUp("Anna", "Rossi");
        // Date(0) is the epoch; any birth date fills the billing field.
        user.setBirthDate(new Date(0));
        user.setPayPalEmail("anna@example.com");
        user.setPhone("+39 02 1234567");
        // Blocking lookup of the country whose code was passed in; getFirst throws if none
        // matches.
        user.setCountry(ParseQuery.getQuery(Country.class).whereEqualTo("code", country).getFirst());
        user.setAddress(address);
        user.setCity(city);
        user.setZip(zip);
        user.setTaxCode("RSSNNA80A41F205X");
        // The default currency, which the published event is later asserted to carry.
        user.setCurrency(ParseQuery.getQuery(Currency.class).whereEqualTo("isDefault", true).getFirst());
        user.save();
        return user;
    }

    /** Starts the app at Splash and opens PublishEvent from Home's drawer. */
    void open(String country) throws Exception {
        home = (Home) TestSupport.start(TestSupport.nextStarted(Robolectric.buildActivity(Splash.class).setup().get()));
        home.findViewById(R.id.menu_publish_event_button).performClick();
        // Built from the intent that Home started, and given window focus before use.
        publish = Robolectric.buildActivity(PublishEvent.class, TestSupport.nextStarted(home)).setup().windowFocusChanged(true).get();
        // The country field is filled from the user's profile, so it shows when the form is ready.
        waitText(R.id.publish_event_first_fragment_country, country);
    }

    /** The first step as filled from the user's data, with the date and directions added. */
    void firstStep(Calendar start) {
        publish.findViewById(R.id.publish_event_first_step_container_date).performClick();
        pickDate(start);
        ((EditText) publish.findViewById(R.id.publish_event_first_fragment_street_detail)).setText("Scala B");
        forward();
        assertStep(SecondStep.class);
    }

    /** Ends 3 hours after the start; bookings close 8 and free cancellation 10 hours before it; 2 to 8 guests. */
    void secondStep(Calendar start) throws Exception {
        publish.findViewById(R.id.publish_event_second_step_end_time).performClick();
        pickDate(hours(start, 3));
        publish.findViewById(R.id.publish_event_second_step_reservation_end_time).performClick();
        pickDate(hours(start, -8));
        publish.findViewById(R.id.publish_event_second_step_cancel_end_time).performClick();
        pickDate(hours(start, -10));
        ((EditText) publish.findViewById(R.id.publish_event_second_step_min_persons)).setText("2");
        ((EditText) publish.findViewById(R.id.publish_event_second_step_max_persons)).setText("8");
        ((EditText) publish.findViewById(R.id.publish_event_second_step_price)).setText("25,50");
    }

    /** Title, description, the type Dinner and a photo picked in the gallery. */
    void thirdStep(String title) throws Exception {
        ((EditText) publish.findViewById(R.id.publish_event_third_step_title)).setText(title);
        ((EditText) publish.findViewById(R.id.publish_event_third_step_description)).setText("Saffron risotto for eight.");
        publish.findViewById(R.id.publish_event_third_step_type).performClick();
        waitChildren(R.id.popup_type_grid);
        tap(publish.findViewById(R.id.popup_type_grid), "Dinner");
        publish.findViewById(R.id.popup_type_ok).performClick();
        idle();

        publish.findViewById(R.id.publish_event_third_step_add_photo).performClick();
        idle();
        dialogScreen("publish_3_add_photo");
        // Item 1 of the add-photo dialog opens the gallery. The started intent wraps an
        // ACTION_PICK intent in EXTRA_INTENT.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(publish).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, ((Intent) gallery.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // A 1600×1200 PNG in one colour whose red is 230, so the thumbnail check below can tell it
        // apart from a blank image.
        Bitmap bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(230, 160, 40));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // nanoTime makes the content URI unique, so a stream registered in an earlier call is not
        // reused.
        Uri photo = Uri.parse("content://media/external/images/media/" + System.nanoTime());
        shadowOf(publish.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        // Returning the URI as the gallery's result lets the app read the registered PNG.
        shadowOf(publish).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));
        TestSupport.waitFor("the photo's thumbnail", 30, new Callable<Boolean>() {
            public Boolean call() {
                ViewGroup photos = (ViewGroup) publish.findViewById(R.id.publish_event_third_step_photos);
                if (photos.getChildCount() != 1 || !(((ImageView) photos.getChildAt(0)).getDrawable() instanceof BitmapDrawable)) return false;
                Bitmap shown = ((BitmapDrawable) ((ImageView) photos.getChildAt(0)).getDrawable()).getBitmap();
                // The centre pixel's red must exceed 200, matching the 230 drawn above.
                return Color.red(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)) > 200;
            }
        });
    }

    void forward() {
        publish.findViewById(R.id.publish_event_forward).performClick();
        idle();
    }

    void assertStep(Class<?> step) {
        assertEquals(step, FragmentsHelper.getActualFragment(publish).getClass());
    }

    /** Turns the wheels of the date picker on screen to the date, as they read, and presses OK. */
    void pickDate(Calendar date) {
        idle();
        WheelView year = (WheelView) publish.findViewById(R.id.popup_date_year_wheel);
        // The year wheel is matched by its items' text, because its first year is unknown. The
        // other wheels are set by index: the month uses Calendar's 0-based MONTH, and the day uses
        // the day of the month minus one.
        int item = 0;
        while (!((TextView) year.getViewAdapter().getItem(item, null, year)).getText().toString().equals("" + date.get(Calendar.YEAR))) item++;
        year.setCurrentItem(item);
        ((WheelView) publish.findViewById(R.id.popup_date_month_wheel)).setCurrentItem(date.get(Calendar.MONTH));
        ((WheelView) publish.findViewById(R.id.popup_date_day_wheel)).setCurrentItem(date.get(Calendar.DATE) - 1);
        ((WheelView) publish.findViewById(R.id.popup_date_hour_wheel)).setCurrentItem(date.get(Calendar.HOUR_OF_DAY));
        ((WheelView) publish.findViewById(R.id.popup_date_minutes_wheel)).setCurrentItem(date.get(Calendar.MINUTE));
        publish.findViewById(R.id.popup_ok).performClick();
        idle();
    }

    static Calendar day(int days, int hour) {
        Calendar day = Calendar.getInstance();
        // Adding days to the current date rolls over months and years; seconds and milliseconds
        // stay as they were.
        day.add(Calendar.DATE, days);
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, 0);
        return day;
    }

    static Calendar hours(Calendar from, int hours) {
        Calendar time = (Calendar) from.clone();
        // Works on a clone, so the start passed in is not changed. The offset may cross midnight,
        // as the -10 of secondStep can.
        time.add(Calendar.HOUR_OF_DAY, hours);
        return time;
    }

    /** Lets the main thread run for a second, so that screen changes have played out. */
    static void idle() {
        // Advances the main looper's clock one second and runs everything due by then, including
        // delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    void screen(String name) throws Exception {
        settledScreen(publish, name);
    }

    /** The screen once the fragment transitions are over. */
    public static void settledScreen(Activity activity, String name) throws Exception {
        // Runs pending main-thread work and ends animations, so the saved screen shows the final
        // state.
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.endAnimations(activity.getWindow().getDecorView());
        TestSupport.saveScreen(activity, name);
    }

    /** The dialog on screen, drawn into target/NAME.png. */
    static void dialogScreen(String name) throws Exception {
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which is zero until the dialog has been
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The target directory must already exist, or opening the stream throws.
        java.io.FileOutputStream out = new java.io.FileOutputStream("target/" + name + ".png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    String text(int id) {
        return ((TextView) publish.findViewById(id)).getText().toString();
    }

    void waitText(final int id, final String text) throws Exception {
        TestSupport.waitFor(text, 30, new Callable<Boolean>() {
            public Boolean call() {
                // The view can be absent while a fragment is still being attached, so null is
                // checked before reading text.
                return publish.findViewById(id) != null && text.equals(text(id));
            }
        });
        idle();
    }

    void waitChildren(final int id) throws Exception {
        TestSupport.waitFor("the items of a popup", 30, new Callable<Boolean>() {
            public Boolean call() {
                return publish.findViewById(id) != null && ((ViewGroup) publish.findViewById(id)).getChildCount() > 0;
            }
        });
        idle();
    }

    /** Waits until the list on screen holds the event, loading further pages as a user scrolls down. */
    static void waitListed(final Activity activity, final int list, final String eventId) throws Exception {
        TestSupport.waitFor("event " + eventId + " listed", 60, new Callable<Boolean>() {
            public Boolean call() {
                // Lets pending list loads run before the adapter is inspected.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
                ListView view = (ListView) activity.findViewById(list);
                if (view == null || view.getAdapter() == null || view.getAdapter().getCount() == 0) return false;
                for (int i = 0; i < view.getAdapter().getCount(); i++)
                    if (view.getAdapter().getItem(i) instanceof Event && eventId.equals(((Event) view.getAdapter().getItem(i)).getObjectId()))
                        return true;
                // At the last row, a drag up ends with the list idle there: the next page loads.
                view.setSelection(view.getAdapter().getCount() - 1);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                long t = android.os.SystemClock.uptimeMillis();
                float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                for (int i = 1; i <= 10; i++)
                    view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x, y - i * 20, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x, y - 200, 0));
                // Always false after a scroll, so waitFor polls again once the new page may have
                // arrived.
                return false;
            }
        });
    }

    /** Taps the view showing the text (a grid's row as a whole). */
    static boolean tap(View v, String text) {
        // Matches a TextView by its exact text and climbs to the child directly under an
        // AdapterView, so the row's item click fires. With no AdapterView above it, the text view
        // itself is clicked.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            View row = v;
            while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
            (row.getParent() instanceof AdapterView ? row : v).performClick();
            return true;
        }
        // Depth-first search that stops at the first match; the return value tells callers further
        // up the tree to stop.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (tap(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    static boolean shows(View v, String text) {
        // The same depth-first exact-text search as tap(), without clicking.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    static JSONArray find(String className, JSONObject where) throws Exception {
        // The where clause is JSON, URL-encoded into the query string; the matches come back in
        // the response's results array.
        return TestSupport.master("GET", "classes/" + className + "?where=" + Uri.encode(where.toString()), null).getJSONArray("results");
    }

    static JSONObject pointer(String className, String id) throws Exception {
        // The backend's JSON form of a pointer to one object of a class.
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", id);
    }

    static JSONObject related(String className, String id, String key) throws Exception {
        // Wraps a pointer and a key as a $relatedTo clause, selecting the objects held in that
        // object's relation under the key.
        return new JSONObject().put("$relatedTo", new JSONObject().put("object", pointer(className, id)).put("key", key));
    }
}
