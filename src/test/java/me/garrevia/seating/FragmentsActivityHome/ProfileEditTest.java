package me.garrevia.seating.FragmentsActivityHome;

import static me.garrevia.seating.FragmentsActivityHome.ProfileOwnFragmentTest.home;
import static me.garrevia.seating.FragmentsActivityHome.ProfileOwnFragmentTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.os.Looper;
import android.location.Geocoder;
import android.view.View;
import android.widget.GridView;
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
import java.util.concurrent.Callable;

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

import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.CustomViews.wheel.widget.WheelView;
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
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            List<Address> found = new ArrayList<Address>();
            if (name.contains("Via Dante")) {
                Address address = new Address(Locale.ITALY);
                address.setAddressLine(0, "Via Dante 12");
                address.setLocality("Milano");
                address.setPostalCode("20121");
                address.setCountryCode("IT");
                address.setLatitude(45.4654);
                address.setLongitude(9.1859);
                found.add(address);
            }
            return found;
        }
    }

    /** The device's media store, as a gallery app's answer names a picture: by its file path. */
    public static class MediaStoreProvider extends ContentProvider {
        static String path;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** A picture of the given size and colour written as a JPEG file, as a camera or gallery holds it. */
    static void picture(File file, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /** Taps the photo button and the dialog's item; returns the request the app made of the camera or gallery. */
    static ShadowActivity.IntentForResult choosePhoto(Home home, View v, int item) {
        v.findViewById(R.id.profile_edit_pick_photo_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return shadowOf(home).getNextStartedActivityForResult();
    }

    static int avatarWidth(View v) {
        return ((ImageView) v.findViewById(R.id.profile_edit_user_image)).getDrawable().getIntrinsicWidth();
    }

    @Before
    public void device() {
        TestSupport.device();
    }

    static ProfileEdit openEdit(Home home) throws Exception {
        home.findViewById(R.id.menu_profile).performClick();
        shown(home, ProfileOwnFragment.class).getView().findViewById(R.id.profile_own_expanded_edit_profile).performClick();
        final ProfileEdit edit = shown(home, ProfileEdit.class);
        TestSupport.waitFor("the profile loaded", 30, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(edit.getView(), R.id.profile_edit_fb).length() > 0;
            }
        });
        return edit;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** Picks the date on the wheels of the birth-date picker and confirms it. */
    static void pickBirthDate(final Home home, ProfileEdit edit, int year, int month, int day) throws Exception {
        edit.getView().findViewById(R.id.profile_edit_birth_date).performClick();
        View picker = shown(home, ProfileEdit.DatePickerFragment.class).getView();
        ((WheelView) picker.findViewById(R.id.popup_date_year_wheel)).setCurrentItem(year - (Calendar.getInstance().get(Calendar.YEAR) - 100));
        ((WheelView) picker.findViewById(R.id.popup_date_month_wheel)).setCurrentItem(month);
        ((WheelView) picker.findViewById(R.id.popup_date_day_wheel)).setCurrentItem(day - 1);
        picker.findViewById(R.id.popup_ok).performClick();
    }

    /** Picks the country by its name in PopupCountry and confirms it. */
    static void pickCountry(Home home, ProfileEdit edit, String name) throws Exception {
        edit.getView().findViewById(R.id.profile_edit_country).performClick();
        View popup = shown(home, PopupCountry.class).getView();
        final GridView grid = (GridView) popup.findViewById(R.id.popup_type_grid);
        TestSupport.waitFor("countries", 30, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getChildCount() > 0;
            }
        });
        for (int i = 0; i < grid.getChildCount(); i++)
            if (name.equals(text(grid.getChildAt(i), R.id.item_filter_category_text))) grid.getChildAt(i).performClick();
        popup.findViewById(R.id.popup_type_ok).performClick();
    }

    static void waitToast(final String text) throws Exception {
        TestSupport.waitFor("toast " + text, 30, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(TestSupport.toast());
            }
        });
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
        pickCountry(home, edit, "Italy");
        edit = shown(home, ProfileEdit.class);
        assertEquals("Italy", text(edit.getView(), R.id.profile_edit_country));

        View v = edit.getView();
        type(v, R.id.profile_edit_name, "Maria");
        type(v, R.id.profile_edit_surname, "Rossi");
        type(v, R.id.profile_edit_bio, "Cooking since 1990");
        type(v, R.id.profile_edit_paypal_email, "maria@pay.example.com");
        type(v, R.id.profile_edit_phone, "+39 02 555");
        type(v, R.id.profile_edit_street, "Via Dante 12");
        type(v, R.id.profile_edit_city, "Milano");
        type(v, R.id.profile_edit_cap, "20121");
        String taxCode = "RSSMRA90E50F" + (100 + System.nanoTime() % 900) + "X";
        type(v, R.id.profile_edit_cf, taxCode.toLowerCase());
        type(v, R.id.profile_edit_fb, "https://facebook.com/maria");
        ProfileOwnFragmentTest.screen(home, "profile_edit");
        home.findViewById(R.id.home_menu).performClick();
        waitToast(home.getString(R.string.save_complete));

        JSONObject saved = TestSupport.master("GET", "classes/_User/" + me.getObjectId(), null);
        assertEquals("Maria", saved.getString("firstName"));
        assertEquals("Rossi", saved.getString("lastName"));
        assertEquals("Cooking since 1990", saved.getString("bio"));
        assertEquals("maria@pay.example.com", saved.getString("payPalEmail"));
        assertEquals("+39 02 555", saved.getString("phone"));
        assertEquals("Via Dante 12", saved.getString("address"));
        assertEquals("Milano", saved.getString("city"));
        assertEquals("20121", saved.getString("zip"));
        assertEquals(taxCode, saved.getString("taxCode"));
        assertEquals("https://facebook.com/maria", saved.getString("facebookProfile"));
        assertTrue(saved.getJSONObject("birthday").getString("iso").startsWith("1990-05-10"));
        assertEquals("it", TestSupport.master("GET", "classes/Country/" + saved.getJSONObject("country").getString("objectId"), null).getString("code"));

        View profile = shown(home, ProfileOwnFragment.class).getView();
        ProfileOwnFragmentTest.waitText(profile, R.id.profile_own_expanded_username, "Maria R.");
        ProfileOwnFragmentTest.waitText(profile, R.id.profile_own_expanded_user_description, "Cooking since 1990");
    }

    static String error(View root, int id) {
        CharSequence error = ((TextView) root.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    static void save(Home home) {
        home.findViewById(R.id.home_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checksRunInTheCodesOrderAndNothingIsSaved() throws Exception {
        UserExtended other = TestSupport.signUp("Ugo", "Neri");
        String usedTaxCode = "NRIUGO80A01F" + (100 + System.nanoTime() % 900) + "Z";
        TestSupport.master("PUT", "classes/_User/" + other.getObjectId(), new JSONObject().put("taxCode", usedTaxCode));
        UserExtended me = TestSupport.signUp("Marta", "Bianchi");
        Home home = home();
        ProfileEdit edit = openEdit(home);
        pickCountry(home, edit, "Italy");
        pickBirthDate(home, shown(home, ProfileEdit.class), Calendar.getInstance().get(Calendar.YEAR) - 10, Calendar.MAY, 10);
        View v = shown(home, ProfileEdit.class).getView();

        type(v, R.id.profile_edit_email, "not-an-email");
        save(home);
        assertEquals(home.getString(R.string.email_entered_not_valid), error(v, R.id.profile_edit_email));
        type(v, R.id.profile_edit_email, me.getUsername());
        type(v, R.id.profile_edit_paypal_email, "pay@");
        save(home);
        assertEquals(home.getString(R.string.email_entered_not_valid), error(v, R.id.profile_edit_paypal_email));
        type(v, R.id.profile_edit_paypal_email, "");
        type(v, R.id.profile_edit_name, " ");
        save(home);
        assertEquals(home.getString(R.string.name_not_valid), error(v, R.id.profile_edit_name));
        type(v, R.id.profile_edit_name, "Maria");
        type(v, R.id.profile_edit_city, "Milano");
        save(home);
        assertEquals(home.getString(R.string.missing_data), error(v, R.id.profile_edit_street));
        type(v, R.id.profile_edit_street, "Via Roma 1");
        type(v, R.id.profile_edit_cap, "20121");
        save(home);
        waitToast(home.getString(R.string.reverse_geocoding_address_error));
        type(v, R.id.profile_edit_street, "Via Dante 12");
        type(v, R.id.profile_edit_fb, "not a url");
        save(home);
        assertEquals(home.getString(R.string.url_not_valid), error(v, R.id.profile_edit_fb));
        type(v, R.id.profile_edit_fb, "http://");
        type(v, R.id.profile_edit_surname, "");
        save(home);
        assertEquals(home.getString(R.string.surname_not_valid), error(v, R.id.profile_edit_surname));
        type(v, R.id.profile_edit_surname, "Rossi");
        save(home);
        waitToast(home.getString(R.string.major_age_error));
        assertEquals(home.getString(R.string.major_age_error), error(v, R.id.profile_edit_birth_date));

        pickBirthDate(home, shown(home, ProfileEdit.class), 1990, Calendar.MAY, 10);
        v = shown(home, ProfileEdit.class).getView();
        type(v, R.id.profile_edit_cf, "ABC");
        save(home);
        assertEquals(home.getString(R.string.invalid_tax_code), error(v, R.id.profile_edit_cf));
        type(v, R.id.profile_edit_cf, usedTaxCode);
        save(home);
        waitToast(home.getString(R.string.tax_code_already_exist));
        assertEquals(home.getString(R.string.tax_code_already_exist), error(v, R.id.profile_edit_cf));
        JSONObject saved = TestSupport.master("GET", "classes/_User/" + me.getObjectId(), null);
        assertEquals("Marta", saved.getString("firstName"));
        assertTrue(!saved.has("city") && !saved.has("taxCode"));
    }

    @Test
    public void hostWithFiscalDataMustKeepThePhone() throws Exception {
        UserExtended me = TestSupport.signUp("Marta", "Bianchi");
        String italy = TestSupport.master("GET", "classes/Country?where=" + URLEncoder.encode("{\"code\":\"it\"}", "UTF-8"), null).getJSONArray("results").getJSONObject(0).getString("objectId");
        String taxCode = "BNCMRT90E50F" + (100 + System.nanoTime() % 900) + "Y";
        TestSupport.master("PUT", "classes/_User/" + me.getObjectId(), new JSONObject().put("taxCode", taxCode)
                .put("birthday", ProfileOwnFragmentTest.date(641988000000L)).put("payPalEmail", "marta@pay.example.com")
                .put("address", "Via Dante 12").put("phone", "+39 02 555").put("country", ProfileOwnFragmentTest.pointer("Country", italy))
                .put("city", "Milano").put("zip", "20121"));
        Home home = home();
        View v = openEdit(home).getView();
        ProfileOwnFragmentTest.waitText(v, R.id.profile_edit_country, "Italy");
        assertEquals(taxCode, text(v, R.id.profile_edit_cf));
        type(v, R.id.profile_edit_phone, "");
        save(home);
        assertEquals(home.getString(R.string.insert_phone_number), error(v, R.id.profile_edit_phone));
        type(v, R.id.profile_edit_phone, "+39 02 777");
        save(home);
        waitToast(home.getString(R.string.save_complete));
        assertEquals("+39 02 777", TestSupport.master("GET", "classes/_User/" + me.getObjectId(), null).getString("phone"));
    }

    @Test
    public void birthDateWheelsOpenOnTheStoredDay() throws Exception {
        UserExtended me = TestSupport.signUp("Marta", "Bianchi");
        Calendar birth = Calendar.getInstance();
        birth.set(1990, Calendar.MAY, 10, 12, 0);
        me.setBirthDate(birth.getTime());
        me.save();
        Home home = home();
        ProfileEdit edit = openEdit(home);
        ProfileOwnFragmentTest.waitText(edit.getView(), R.id.profile_edit_birth_date, "10/05/1990");
        edit.getView().findViewById(R.id.profile_edit_birth_date).performClick();
        View picker = shown(home, ProfileEdit.DatePickerFragment.class).getView();
        assertEquals(9, ((WheelView) picker.findViewById(R.id.popup_date_day_wheel)).getCurrentItem());
        assertEquals(Calendar.MAY, ((WheelView) picker.findViewById(R.id.popup_date_month_wheel)).getCurrentItem());
        picker.findViewById(R.id.popup_ok).performClick();
        ProfileOwnFragmentTest.waitText(shown(home, ProfileEdit.class).getView(), R.id.profile_edit_birth_date, "10/05/1990");
    }

    @Test
    public void passwordChangeNeedsBothFieldsMatchingAndEightCharacters() throws Exception {
        UserExtended me = TestSupport.signUp("Marta", "Bianchi");
        Home home = home();
        View v = openEdit(home).getView();
        v.findViewById(R.id.profile_edit_change_password_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, v.findViewById(R.id.profile_edit_change_password_expandable_content).getVisibility());
        String[][] tries = {{"", ""}, {"newpass12", ""}, {"newpass12", "newpass13"}, {"short1", "short1"}};
        int[] messages = {R.string.insert_password, R.string.insert_password, R.string.password_no_matching, R.string.password_short_error};
        for (int i = 0; i < tries.length; i++) {
            type(v, R.id.profile_edit_new_password, tries[i][0]);
            type(v, R.id.profile_edit_new_password_confirm, tries[i][1]);
            v.findViewById(R.id.profile_edit_save_change_password).performClick();
            assertEquals(home.getString(messages[i]), TestSupport.toast());
        }
        type(v, R.id.profile_edit_new_password, "newpass12");
        type(v, R.id.profile_edit_new_password_confirm, "newpass12");
        v.findViewById(R.id.profile_edit_save_change_password).performClick();
        waitToast(home.getString(R.string.save_complete));
        UserExtended.logOut();
        UserExtended.logIn(me.getUsername(), "newpass12");
    }

    @Test
    public void avatarFromCameraOrGalleryIsUploadedOnSave() throws Exception {
        UserExtended me = TestSupport.signUp("Marta", "Bianchi");
        Home home = home();
        View v = openEdit(home).getView();

        ShadowActivity.IntentForResult camera = choosePhoto(home, v, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        picture(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 600, 400, Color.RED);
        shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(400, avatarWidth(v));

        ShadowActivity.IntentForResult gallery = choosePhoto(home, v, 1);
        assertEquals(Intent.ACTION_PICK, ((Intent) gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        MediaStoreProvider.path = new File(home.getCacheDir(), "gallery.jpg").getPath();
        picture(new File(MediaStoreProvider.path), 300, 500, Color.BLUE);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        shadowOf(home).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals(300, avatarWidth(v));

        save(home);
        waitToast(home.getString(R.string.save_complete));
        String url = TestSupport.master("GET", "classes/_User/" + me.getObjectId(), null).getJSONObject("avatar").getString("url");
        Bitmap uploaded = BitmapFactory.decodeStream(new URL(url).openStream());
        assertEquals(300, uploaded.getWidth());
        assertEquals(300, uploaded.getHeight());
        assertTrue(Color.blue(uploaded.getPixel(150, 150)) > 200);
    }
}
