/*
 * Drives the profile editor from the own-profile screen: filling fields, picking the birth date
 * and country in their popups, choosing an address suggestion, changing the password and setting
 * an avatar. Each test then reads the saved user back from the server to compare. Two shadows
 * replace device services: a geocoder that resolves only one street, and a media store that
 * answers with a file path set by the test. The helpers openEdit, pickBirthDate, pickCountry,
 * check and save are shared by the tests and expect the editor to be the fragment shown in Home.
 */
package me.garrevia.seating.FragmentsActivityHome;

import static me.garrevia.seating.FragmentsActivityHome.ProfileOwnFragmentTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.CustomViews.wheel.widget.WheelView;
import me.garrevia.seating.FragmentsHelper;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.TestSupport;

/** Editing one's profile: the fields, their checks, birth date, country, avatar and password. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ProfileEditTest.DeviceGeocoder.class)
public class ProfileEditTest {

    /** The device's geocoder (Robolectric's answers only the asynchronous lookup): it knows Via Dante in Milan. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Answers synchronously. A name containing the one known street yields one Italian address
         * with street line, city, postal code and coordinates; any other name yields an empty
         * list, and max is ignored.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            List<Address> found = new ArrayList<Address>();
            if (!name.contains("Via Dante")) return found;
            Address address = new Address(Locale.ITALY);
            address.setAddressLine(0, "Via Dante 12");
            address.setLocality("Milano");
            address.setPostalCode("20121");
            address.setLatitude(45.4654);
            address.setLongitude(9.1859);
            found.add(address);
            return found;
        }
    }

    /** The device's media store, as a gallery app's answer names a picture: by its file path. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Set by a test before a gallery result is delivered; every query returns it, whatever URI
         * is asked for.
         */
        static String path;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // A single row with a single DATA column is what a path lookup on the picked URI
            // reads.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        /** The device's media scanner, which Android asks about a camera's output file for an app of this target. */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            // Turns the file path given in arg into a file URI under EXTRA_STREAM.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
    }

    /** A JPEG picture of one colour, as a camera or gallery writes it. */
    static void picture(File file, int width, int height, int color) throws Exception {
        // Every pixel gets the same colour, so one pixel read later tells which picture was
        // uploaded.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // The output folder may not exist yet, so it is created before the stream opens.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /** Taps the photo button and the dialog's item: the request made of the camera or gallery app. */
    static ShadowActivity.IntentForResult choosePhoto(Home home, View v, int item) {
        v.findViewById(R.id.profile_edit_pick_photo_button).performClick();
        // Item 0 of the dialog is the camera and item 1 the gallery, as the avatar test uses them.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // Returns the intent the editor started for a result, so the test can answer it with
        // receiveResult.
        return shadowOf(home).getNextStartedActivityForResult();
    }

    static int avatarWidth(View v) {
        // Intrinsic width of the drawable shown, used to tell which picture and which crop the
        // editor applied.
        return ((ImageView) v.findViewById(R.id.profile_edit_user_image)).getDrawable().getIntrinsicWidth();
    }

    @Before
    public void device() {
        TestSupport.device();
    }

    static ProfileEdit openEdit(Home home) throws Exception {
        home.findViewById(R.id.menu_profile).performClick();
        shown(home, ProfileOwnFragment.class).getView().findViewById(R.id.profile_own_expanded_edit_profile).performClick();
        ProfileEdit edit = shown(home, ProfileEdit.class);
        // The profile_edit_fb field filling in marks the end of the profile load, after which the
        // other fields can be read.
        TestSupport.waitFor("the profile loaded", 30, () -> text(edit.getView(), R.id.profile_edit_fb).length() > 0);
        return edit;
    }

    /** Picks the date on the wheels of the birth-date picker and confirms it. */
    static void pickBirthDate(Home home, ProfileEdit edit, int year, int month, int day) throws Exception {
        edit.getView().findViewById(R.id.profile_edit_birth_date).performClick();
        View picker = shown(home, ProfileEdit.DatePickerFragment.class).getView();
        ((WheelView) picker.findViewById(R.id.popup_date_year_wheel)).setCurrentItem(year - (Calendar.getInstance().get(Calendar.YEAR) - 100));
        ((WheelView) picker.findViewById(R.id.popup_date_month_wheel)).setCurrentItem(month);
        ((WheelView) picker.findViewById(R.id.popup_date_day_wheel)).setCurrentItem(day - 1);
        // The wheels above are set by index. The year wheel starts 100 years before the current
        // year, so 1990 sits 1990 − (this year − 100) items in. The month wheel takes the Calendar
        // month as is, 0 for January, and the day wheel is 0-based, so day 10 is item 9.
        picker.findViewById(R.id.popup_ok).performClick();
        // The field shows day/month/year with a 1-based month, so day 10, Calendar.MAY (4) and
        // 1990 give 10/05/1990.
        waitText(shown(home, ProfileEdit.class).getView(), R.id.profile_edit_birth_date, String.format(Locale.US, "%02d/%02d/%d", day, month + 1, year));
    }

    /** Picks the country by its name in PopupCountry and confirms it. */
    static void pickCountry(Home home, ProfileEdit edit, String name) throws Exception {
        edit.getView().findViewById(R.id.profile_edit_country).performClick();
        View popup = shown(home, PopupCountry.class).getView();
        GridView grid = (GridView) popup.findViewById(R.id.popup_type_grid);
        // Countries arrive asynchronously, and the grid stays empty until then.
        TestSupport.waitFor("countries", 30, () -> grid.getChildCount() > 0);
        for (int i = 0; i < grid.getChildCount(); i++)
            if (name.equals(text(grid.getChildAt(i), R.id.item_filter_category_text))) grid.getChildAt(i).performClick();
        popup.findViewById(R.id.popup_type_ok).performClick();
        waitText(shown(home, ProfileEdit.class).getView(), R.id.profile_edit_country, name);
    }

    static void waitToast(String text) throws Exception {
        // Polls, because the toast appears only after the save's background work.
        TestSupport.waitFor("toast " + text, 30, () -> text.equals(TestSupport.toast()));
    }

    @Test
    public void editedProfileIsSaved() throws Exception {
        UserExtended me = TestSupport.signUp("Marta", "Bianchi");
        Home home = home();
        ProfileEdit edit = openEdit(home);
        assertEquals("Marta", text(edit.getView(), R.id.profile_edit_name));
        assertEquals(me.getUsername(), text(edit.getView(), R.id.profile_edit_email));

        pickBirthDate(home, edit, 1990, Calendar.MAY, 10);
        edit = shown(home, ProfileEdit.class);
        assertEquals("10/05/1990", text(edit.getView(), R.id.profile_edit_birth_date));
        // OK before the countries arrive leaves the popup open
        edit.getView().findViewById(R.id.profile_edit_country).performClick();
        // Runs the pending transaction so the country popup is the container's fragment before its
        // view is read.
        home.getSupportFragmentManager().executePendingTransactions();
        View early = home.getSupportFragmentManager().findFragmentById(FragmentsHelper.HomeContainer).getView();
        early.findViewById(R.id.popup_type_ok).performClick();
        home.getSupportFragmentManager().executePendingTransactions();
        assertTrue(home.getSupportFragmentManager().findFragmentById(FragmentsHelper.HomeContainer) instanceof PopupCountry);
        // Cancel goes back to the editor, which is looked up again instead of reused.
        early.findViewById(R.id.popup_type_cancel).performClick();
        edit = shown(home, ProfileEdit.class);
        pickCountry(home, edit, "Italy");
        edit = shown(home, ProfileEdit.class);
        assertEquals("Italy", text(edit.getView(), R.id.profile_edit_country));

        View v = edit.getView();
        // the street from the address suggestions
        AutoCompleteTextView street = (AutoCompleteTextView) v.findViewById(R.id.profile_edit_street);
        street.requestFocus();
        street.setText("Via Dante");
        // Suggestions come asynchronously, so the test waits for the drop-down to show.
        TestSupport.waitFor("address suggestions", 30, () -> street.isPopupShowing());
        ListView suggestions = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        assertEquals("Via Dante, 12, Milano, MI, Italia", text(suggestions.getChildAt(0), android.R.id.text1));
        // Choosing the suggestion fills the street and city from it, as the next two lines check.
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        assertEquals("Via Dante 12", text(v, R.id.profile_edit_street));
        assertEquals("Milano", text(v, R.id.profile_edit_city));
        // the other fields typed (the zip too: the geocoder's may be lost to the suggestions the new street asks for)
        String taxCode = "RSSMRA90E50F" + (100 + System.nanoTime() % 900) + "X";
        // Each row is view id, server field, value. Id 0 marks a value set by the chosen
        // suggestion, which is not typed but still compared after saving.
        Object[][] fields = {{R.id.profile_edit_name, "firstName", "Maria"}, {R.id.profile_edit_surname, "lastName", "Rossi"},
                {R.id.profile_edit_bio, "bio", "Cooking since 1990"}, {R.id.profile_edit_paypal_email, "payPalEmail", "maria@pay.example.com"},
                {R.id.profile_edit_phone, "phone", "+39 02 555"}, {R.id.profile_edit_cap, "zip", "20121"}, {R.id.profile_edit_cf, "taxCode", taxCode},
                {R.id.profile_edit_fb, "facebookProfile", "https://facebook.com/maria"}, {0, "address", "Via Dante 12"}, {0, "city", "Milano"}};
        for (Object[] field : fields) if ((Integer) field[0] != 0) type(v, (Integer) field[0], (String) field[2]);
        screen(home, "profile_edit");
        save(home);
        waitToast(home.getString(R.string.save_complete));

        // Reads the saved user straight from the server through TestSupport.master, not from the
        // app's own copy.
        JSONObject saved = TestSupport.master("GET", "classes/_User/" + me.getObjectId(), null);
        for (Object[] field : fields) assertEquals(field[2], saved.getString((String) field[1]));
        // The birthday is stored as a date object whose iso string starts with the picked day.
        assertTrue(saved.getJSONObject("birthday").getString("iso").startsWith("1990-05-10"));
        // The country is saved as a pointer, and following it must reach the record whose code is
        // it.
        assertEquals("it", TestSupport.master("GET", "classes/Country/" + saved.getJSONObject("country").getString("objectId"), null).getString("code"));

        View profile = shown(home, ProfileOwnFragment.class).getView();
        // Back on the own profile, the short name shows the new first name and the surname's
        // initial.
        waitText(profile, R.id.profile_own_expanded_username, "Maria R.");
        waitText(profile, R.id.profile_own_expanded_user_description, "Cooking since 1990");
    }

    static String error(View root, int id) {
        CharSequence error = ((TextView) root.findViewById(id)).getError();
        // Null when the field shows no error.
        return error == null ? null : error.toString();
    }

    /** Each step types into fields (id, text, ...), saves, and finds the error on a field or, with 0, in a toast. */
    static void check(Home home, View v, Object[][] steps) throws Exception {
        for (Object[] step : steps) {
            // (id, text) pairs run up to the last two entries, which are the expected place and
            // the message. For example, {email, "not-an-email", email, message} types once and
            // expects the error on the email field.
            for (int i = 0; i < step.length - 2; i += 2) type(v, (Integer) step[i], (String) step[i + 1]);
            save(home);
            // The message is read from a resource id, so a step's last entry must be a string
            // resource.
            String message = home.getString((Integer) step[step.length - 1]);
            if ((Integer) step[step.length - 2] == 0) waitToast(message);
            else assertEquals(message, error(v, (Integer) step[step.length - 2]));
        }
    }

    static void save(Home home) {
        // The home_menu button acts as the editor's save; idling the main looper runs what the
        // click posts before the next assertion.
        home.findViewById(R.id.home_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checksRunInTheCodesOrderAndNothingIsSaved() throws Exception {
        UserExtended other = TestSupport.signUp("Ugo", "Neri");
        // Another user holds this tax code, so entering it later must fail as already used.
        String usedTaxCode = "NRIUGO80A01F" + (100 + System.nanoTime() % 900) + "Z";
        TestSupport.master("PUT", "classes/_User/" + other.getObjectId(), new JSONObject().put("taxCode", usedTaxCode));
        UserExtended me = TestSupport.signUp("Marta", "Bianchi");
        Home home = home();
        ProfileEdit edit = openEdit(home);
        pickCountry(home, edit, "Italy");
        // A birth date only ten years back makes the age check fail in the last step below.
        pickBirthDate(home, shown(home, ProfileEdit.class), Calendar.getInstance().get(Calendar.YEAR) - 10, Calendar.MAY, 10);
        View v = shown(home, ProfileEdit.class).getView();

        // Each step repairs the field the previous step broke and breaks the next one, so the
        // error seen at each save shows which check runs next; a different order would report a
        // different field or message.
        Object[][] steps = {
                {R.id.profile_edit_email, "not-an-email", R.id.profile_edit_email, R.string.email_entered_not_valid},
                {R.id.profile_edit_email, me.getUsername(), R.id.profile_edit_paypal_email, "pay@", R.id.profile_edit_paypal_email, R.string.email_entered_not_valid},
                {R.id.profile_edit_paypal_email, "", R.id.profile_edit_name, " ", R.id.profile_edit_name, R.string.name_not_valid},
                {R.id.profile_edit_name, "Maria", R.id.profile_edit_city, "Milano", R.id.profile_edit_street, R.string.missing_data},
                {R.id.profile_edit_street, "Via Roma 1", R.id.profile_edit_cap, "20121", 0, R.string.reverse_geocoding_address_error},
                {R.id.profile_edit_street, "Via Dante 12", R.id.profile_edit_fb, "not a url", R.id.profile_edit_fb, R.string.url_not_valid},
                {R.id.profile_edit_fb, "http://", R.id.profile_edit_surname, "", R.id.profile_edit_surname, R.string.surname_not_valid},
                {R.id.profile_edit_surname, "Rossi", R.id.profile_edit_birth_date, R.string.major_age_error}};
        // An empty street with a city filled in is missing data, and a street the shadow geocoder
        // doesn't know fails as a toast instead of a field error.
        check(home, v, steps);

        // With an adult birth date the tax-code checks are reached: first a malformed code, then
        // the one held by the other user.
        pickBirthDate(home, shown(home, ProfileEdit.class), 1990, Calendar.MAY, 10);
        v = shown(home, ProfileEdit.class).getView();
        check(home, v, new Object[][] {{R.id.profile_edit_cf, "ABC", R.id.profile_edit_cf, R.string.invalid_tax_code},
                {R.id.profile_edit_cf, usedTaxCode, 0, R.string.tax_code_already_exist}});
        // The duplicate also leaves its message as the field error, besides the toast.
        assertEquals(home.getString(R.string.tax_code_already_exist), error(v, R.id.profile_edit_cf));
        JSONObject saved = TestSupport.master("GET", "classes/_User/" + me.getObjectId(), null);
        assertEquals("Marta", saved.getString("firstName"));
        // No failed save wrote anything: the first name typed in the steps is not stored, and city
        // and tax code are still absent.
        assertTrue(!saved.has("city") && !saved.has("taxCode"));
    }

    @Test
    public void hostWithFiscalDataMustKeepThePhoneAndBirthDateWheelsOpenOnTheStoredDay() throws Exception {
        UserExtended me = TestSupport.signUp("Marta", "Bianchi");
        // Finds the country record whose code is it, so the user can be given a pointer to it.
        String italy = TestSupport.master("GET", "classes/Country?where=" + URLEncoder.encode("{\"code\":\"it\"}", "UTF-8"), null).getJSONArray("results").getJSONObject(0).getString("objectId");
        String taxCode = "BNCMRT90E50F" + (100 + System.nanoTime() % 900) + "Y";
        // Stores the fiscal fields and birthday on the server before Home opens, so the editor
        // must load them.
        TestSupport.master("PUT", "classes/_User/" + me.getObjectId(), new JSONObject().put("taxCode", taxCode)
                .put("birthday", date(642340800000L)).put("payPalEmail", "marta@pay.example.com")
                .put("address", "Via Dante 12").put("phone", "+39 02 555").put("country", pointer("Country", italy))
                .put("city", "Milano").put("zip", "20121"));
        Home home = home();
        View v = openEdit(home).getView();
        // The country name shows only once its record is fetched, so it is awaited before the
        // other fields are read.
        waitText(v, R.id.profile_edit_country, "Italy");
        assertEquals(taxCode, text(v, R.id.profile_edit_cf));
        assertEquals("10/05/1990", text(v, R.id.profile_edit_birth_date));
        v.findViewById(R.id.profile_edit_birth_date).performClick();
        View picker = shown(home, ProfileEdit.DatePickerFragment.class).getView();
        // The picker opens on the stored day: day 10 is item 9 of the 0-based day wheel, and the
        // month wheel holds Calendar.MAY.
        assertEquals(9, ((WheelView) picker.findViewById(R.id.popup_date_day_wheel)).getCurrentItem());
        assertEquals(Calendar.MAY, ((WheelView) picker.findViewById(R.id.popup_date_month_wheel)).getCurrentItem());
        picker.findViewById(R.id.popup_ok).performClick();
        v = shown(home, ProfileEdit.class).getView();
        waitText(v, R.id.profile_edit_birth_date, "10/05/1990");

        // With the stored fiscal data the phone becomes required: an empty phone is a field error,
        // and a new number saves.
        check(home, v, new Object[][] {{R.id.profile_edit_phone, "", R.id.profile_edit_phone, R.string.insert_phone_number},
                {R.id.profile_edit_phone, "+39 02 777", 0, R.string.save_complete}});
        JSONObject saved = TestSupport.master("GET", "classes/_User/" + me.getObjectId(), null);
        assertEquals("+39 02 777", saved.getString("phone"));
        assertTrue(saved.getJSONObject("birthday").getString("iso").startsWith("1990-05-10"));
    }

    @Test
    public void passwordChangeNeedsBothFieldsMatchingAndEightCharacters() throws Exception {
        UserExtended me = TestSupport.signUp("Marta", "Bianchi");
        Home home = home();
        View v = openEdit(home).getView();
        v.findViewById(R.id.profile_edit_change_password_button).performClick();
        // Idles for a second so the work the click posts, including the expansion, has run before
        // visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, v.findViewById(R.id.profile_edit_change_password_expandable_content).getVisibility());
        // Each row is new password, confirmation, expected toast, running through empty,
        // unconfirmed, mismatching, too short and finally valid.
        Object[][] tries = {{"", "", R.string.insert_password}, {"newpass12", "", R.string.insert_password},
                {"newpass12", "newpass13", R.string.password_no_matching}, {"short1", "short1", R.string.password_short_error},
                {"newpass12", "newpass12", R.string.save_complete}};
        for (Object[] attempt : tries) {
            type(v, R.id.profile_edit_new_password, (String) attempt[0]);
            type(v, R.id.profile_edit_new_password_confirm, (String) attempt[1]);
            // Cleared so that two equal toasts in a row, as the first two attempts give, aren't
            // matched by the earlier toast.
            ShadowToast.reset();
            v.findViewById(R.id.profile_edit_save_change_password).performClick();
            waitToast(home.getString((Integer) attempt[2]));
        }
        UserExtended.logOut();
        // Logging in with the new password shows the change reached the server.
        UserExtended.logIn(me.getUsername(), "newpass12");
    }

    @Test
    public void avatarFromCameraOrGalleryIsUploadedOnSave() throws Exception {
        UserExtended me = TestSupport.signUp("Marta", "Bianchi");
        Home home = home();
        View v = openEdit(home).getView();

        // Registers the media-store provider so lookups on media URIs reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowActivity.IntentForResult camera = choosePhoto(home, v, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Writes a 600×400 picture where the camera intent asked for its output, as a camera app
        // would.
        picture(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 600, 400, Color.RED);
        shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The avatar is 400 wide, the shorter side of 600×400, which fits a square crop.
        assertEquals(400, avatarWidth(v));

        ShadowActivity.IntentForResult gallery = choosePhoto(home, v, 1);
        // The gallery request is wrapped, with its ACTION_PICK intent held in EXTRA_INTENT.
        assertEquals(Intent.ACTION_PICK, ((Intent) gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        MediaStoreProvider.path = new File(home.getCacheDir(), "gallery.jpg").getPath();
        picture(new File(MediaStoreProvider.path), 300, 500, Color.BLUE);
        // The result names a content URI, and the provider answers any query with the path set
        // above, so the 300×500 blue picture is loaded.
        shadowOf(home).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals(300, avatarWidth(v));

        save(home);
        waitToast(home.getString(R.string.save_complete));
        String url = TestSupport.master("GET", "classes/_User/" + me.getObjectId(), null).getJSONObject("avatar").getString("url");
        Bitmap uploaded = BitmapFactory.decodeStream(new URL(url).openStream());
        // The upload is 300 square, the shorter side of the gallery picture, and its centre pixel
        // is blue, so the gallery picture replaced the camera one.
        assertEquals(300, uploaded.getWidth());
        assertEquals(300, uploaded.getHeight());
        assertTrue(Color.blue(uploaded.getPixel(150, 150)) > 200);
    }
}
