/*
 * Lets the signed-in user edit and save their profile. onCreateView fills the form from a
 * background fetch of the current UserExtended and wires the save step to the host Home activity's
 * menu icon. The save handler runs a chain of field checks, updates the user object in memory as
 * each group passes, and finally writes it with saveInBackground followed by a fetch before
 * leaving the screen. Fields carry state between the flows: the image chooser and onActivityResult
 * set selectedAvatar, the nested wheel date picker sets dateBirthDate, and the country popup sets
 * countrySelected; the save handler reads all three. fiscal_data decides which fields are
 * mandatory and which of three tax-code save paths runs.
 */
package me.garrevia.seating.FragmentsActivityHome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.parse.CountCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.grantland.widget.AutofitTextView;
import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.CustomViews.CustomProgressDialog;
import me.garrevia.seating.CustomViews.GooglePlacesAutocompleteAdapter;
import me.garrevia.seating.CustomViews.wheel.widget.OnWheelChangedListener;
import me.garrevia.seating.CustomViews.wheel.widget.WheelView;
import me.garrevia.seating.CustomViews.wheel.widget.adapters.AbstractWheelAdapter;
import me.garrevia.seating.CustomViews.wheel.widget.adapters.ArrayWheelAdapter;
import me.garrevia.seating.CustomViews.wheel.widget.adapters.NumericWheelAdapter;
import me.garrevia.seating.FragmentsHelper;
import me.garrevia.seating.ObjectsParse.Country;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

/**
 * Form state lives in instance fields, not in the views. onCreateView reads countrySelected and
 * dateBirthDate back, so values set earlier on the same instance reappear when its view is
 * inflated again.
 */
public class ProfileEdit extends Fragment{

    /**
     * Root of the inflated layout. Every lookup in this class goes through findViewById on it, so
     * no handler may run before onCreateView has assigned it.
     */
    ObservableScrollView scroll_edit_profile;
    /**
     * Street input backed by the places adapter. Choosing a suggestion also fills city and zip,
     * through the item click listener set in onCreateView.
     */
    AutoCompleteTextView street;
    EditText city;
    /**
     * Holds a file path, not a directory. selectImage points it at the JPEG the camera app writes
     * to, and onCaptureImageResult decodes that same path, so selectImage must have run before a
     * camera result arrives.
     */
    public File sdImageMainDirectory;
    /**
     * Null until the picker returns a date or the load fetch finds a stored one. The save handler
     * requires it only when fiscal_data is true, and rejects it when it lies 6573 days or fewer in
     * the past.
     */
    Calendar dateBirthDate=null;
    /**
     * Center-cropped copy of the last picked image. While it is null the save leaves the stored
     * avatar untouched.
     */
    Bitmap selectedAvatar=null;
    /**
     * Drives autocomplete, the address checks and whether the tax-code field is shown. Set by the
     * country popup (the last fetched entry wins), by the load fetch, and read back when the view
     * is rebuilt.
     */
    private Country countrySelected;
    /**
     * When true, the tax code (if its field is visible), birth date, PayPal email, phone and the
     * full address become mandatory, and the save takes one of the two fiscal paths. It is set by
     * setFiscalData, or by the load fetch when all eight fiscal values are stored. Nothing in this
     * class sets it back to false.
     */
    private boolean fiscal_data=false;
    /**
     * Request codes passed to startActivityForResult in selectImage and matched in
     * onActivityResult. The two values must stay distinct, or one result would be routed to the
     * wrong handler.
     */
    int REQUEST_CAMERA=0,SELECT_FILE=1;
    /**
     * Created once per view in onCreateView. refreshAutoComplete uses it without a null check, so
     * that method must not run before the view exists.
     */
    GooglePlacesAutocompleteAdapter adapterAutoComplete;

    /**
     * Makes a same-size scaled copy, then draws it through a matrix rotated by the given degrees.
     * createBitmap fits the result to the rotated bounds, so for 90 a 400x300 input comes back
     * 300x400. A new bitmap is returned and the argument is not recycled here.
     */
    public Bitmap rotateImage(Bitmap src, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        src = Bitmap.createScaledBitmap(src,src.getWidth(),src.getHeight(), true);
        Bitmap bmp = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        return bmp;
    }

    /**
     * Shows a rounded crop in the avatar view and keeps a plain center crop for upload. If either
     * Utils call throws, the exception is dropped and selectedAvatar keeps its previous value.
     */
    private void setImageAvatar(Bitmap bitmap) {

        try{
            ((ImageView)scroll_edit_profile.findViewById(R.id.profile_edit_user_image)).setImageBitmap(Utils.getRoundedCornerBitmapCropCenter(bitmap));
            // Runs after the display call. If only this call fails, the view shows an image that
            // the save will not upload.
            selectedAvatar=Utils.getBitmapCropCenter(bitmap);
        }catch (Exception e){}

    }



    /**
     * Lets the caller force the fiscal checks. Call it before onCreateView if the asterisks on the
     * required hints should match, because those hints are set once at the end of onCreateView.
     */
    public void setFiscalData(boolean b) {
        fiscal_data=b;
    }

    /**
     * Points the places adapter at a lower-cased country code and reattaches it to street. With a
     * country, it fetches the object in the background if needed and uses its code, so "IT"
     * becomes "it". On a fetch error, or when the argument is null, it falls back to
     * Utils.getLanguageISO2 of the default locale.
     */
    public void refreshAutoComplete(Country country_passed) {
        if (country_passed!=null) {
            // Asynchronous. Until this callback runs, the street field keeps suggesting for
            // whichever country the adapter had before.
            country_passed.fetchIfNeededInBackground(new GetCallback<Country>() {
                @Override
                public void done(final Country country_fetched, ParseException e) {
                    if(e!=null){
                        e.printStackTrace();
                        adapterAutoComplete.setCountry(Utils.getLanguageISO2(Locale.getDefault()).toLowerCase());
                        street.setAdapter(adapterAutoComplete);
                    }else{
                        adapterAutoComplete.setCountry(country_fetched.getCode().toLowerCase());
                        street.setAdapter(adapterAutoComplete);
                    }
                }
            });
        }else{
            adapterAutoComplete.setCountry(Utils.getLanguageISO2(Locale.getDefault()).toLowerCase());
            street.setAdapter(adapterAutoComplete);
        }
    }



    /**
     * Builds the form, registers every handler and starts the profile fetch, then returns before
     * the fetch finishes. Handlers read the fields when they fire, not when they are registered,
     * so edits made after loading are what gets saved.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching, because the fragment machinery adds the returned view to the
        // container itself.
        scroll_edit_profile =  (ObservableScrollView) inflater.inflate(R.layout.profile_edit_fragment,container,false);
        // Applies the regular font to the parent container and to two sub-trees of the inflated
        // layout: the password panel content and the text-field container.
        Utils.setAllFontForLayout(Utils.getFont1Regular(),container);
        Utils.setAllFontForLayout(Utils.getFont1Regular(),(ViewGroup)scroll_edit_profile.findViewById(R.id.profile_edit_change_password_expandable_content));
        Utils.setAllFontForLayout(Utils.getFont1Regular(),(ViewGroup)scroll_edit_profile.findViewById(R.id.profile_edit_container_edittext));
        ((TextView)scroll_edit_profile.findViewById(R.id.profile_edit_required_fields)).setTypeface(Utils.getFont1Regular());
        // Shows the stored avatar until the user picks a new image through selectImage.
        Utils.setImageProfile(getActivity(),(ImageView)scroll_edit_profile.findViewById(R.id.profile_edit_user_image),(UserExtended)UserExtended.getCurrentUser());
        // This fragment only works inside Home: the activity shows its check icon and disables its
        // menu, and the save handler below is attached to that icon.
        Home activity=((Home)getActivity());
        activity.setCheckIconMenu();
        ((Home)getActivity()).disableMenu();

        ((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_cf)).setFilters(new InputFilter[] { new InputFilter.AllCaps() });

        // street and city are kept as fields because the suggestion click handler writes into
        // both.
        street=(AutoCompleteTextView)scroll_edit_profile.findViewById(R.id.profile_edit_street);
        city=(EditText)scroll_edit_profile.findViewById(R.id.profile_edit_city);
        // Rows are drawn with the platform's simple_list_item_1 layout.
        adapterAutoComplete=new GooglePlacesAutocompleteAdapter(getContext(),android.R.layout.simple_list_item_1);
        // On choosing a suggestion, it geocodes the suggestion's full text to fill in the missing
        // parts, then copies street, city and zip into the form.
        street.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try{
                    // A maximum of 1 result is requested, so the loop below runs at most once.
                    Geocoder gcd =new Geocoder(getContext());
                    List<Address> addresses;
                    addresses = gcd.getFromLocationName(adapterAutoComplete.getItemAddressComplete(position).getCompleteString(), 1);
                    Log.e("locality,cap",""+adapterAutoComplete.getItemAddressComplete(position).getCompleteString());
                    // Each part the geocoder returns overwrites the suggestion's own value. Parts
                    // that come back null leave the suggestion's value in place.
                    for(Address address : addresses){
                        if(address.getPostalCode()!=null){
                            adapterAutoComplete.getItemAddressComplete(position).setPostal_code(address.getPostalCode());
                        }
                        if(address.getLocality()!=null){
                            adapterAutoComplete.getItemAddressComplete(position).setCity(address.getLocality());
                        }
                        if (address.getAddressLine(0)!=null) {
                            adapterAutoComplete.getItemAddressComplete(position).setAddress(address.getAddressLine(0));
                        }
                    }
                }catch (Exception e){
                    // A geocoder failure is only logged. The form is still filled from whatever
                    // the suggestion already held.
                    e.printStackTrace();
                }

                // Street and city are copied whether or not geocoding worked. The zip is copied
                // only when non-null, so an existing zip is not blanked.
                street.setText(adapterAutoComplete.getItemAddressComplete(position).getAddress());
                city.setText(adapterAutoComplete.getItemAddressComplete(position).getCity());
                if (adapterAutoComplete.getItemAddressComplete(position).getPostal_code()!=null) {
                    ((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_cap)).setText(adapterAutoComplete.getItemAddressComplete(position).getPostal_code());
                }
                // Hides the keyboard after choosing, so the rest of the form is visible.
                Utils.hideKeyboard(getContext(),view);
            }
        });

        ((TextView)scroll_edit_profile.findViewById(R.id.profile_edit_birth_date)).setOnClickListener(new View.OnClickListener() {
            // Opens the wheel date picker over the home container and writes the chosen date back
            // into the form.
            @Override
            public void onClick(View v) {
                // A new picker is created on each click, so it never carries over state from a
                // previous opening.
                DatePickerFragment datePicker=new DatePickerFragment();
                // Seeds the picker with the date already chosen, so it opens on that date instead
                // of today.
                if(dateBirthDate!=null)
                    datePicker.setDate(dateBirthDate);
                datePicker.setListenerDate(new DatePickerFragment.ListenerDate() {
                    @Override
                    public void onDateSelected(Calendar calendar) {
                        // Copies the date into a fresh Calendar, because the picker keeps and
                        // mutates its own instance.
                        dateBirthDate=Calendar.getInstance();
                        dateBirthDate.setTime(calendar.getTime());
                        // Pops the picker off the home container before the text is updated.
                        FragmentsHelper.onPressBack(getActivity(),FragmentsHelper.HomeContainer);
                        // Months are 0-based in Calendar but "MM" prints them from 1. Day 5 with
                        // MONTH index 2 prints as "05/03/" followed by the four-digit year.
                        SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy");
                        ((TextView)scroll_edit_profile.findViewById(R.id.profile_edit_birth_date)).setText(sdf.format(dateBirthDate.getTime()));
                    }
                });

                // While the picker is the top fragment, the save handler ignores clicks on the
                // menu icon.
                FragmentsHelper.addToListAndDisplayWithCustomAnimation(datePicker, getActivity(), FragmentsHelper.HomeContainer, android.R.anim.fade_in, android.R.anim.fade_out);


            }
        });

        ((TextView)scroll_edit_profile.findViewById(R.id.profile_edit_country)).setOnClickListener(new View.OnClickListener() {
            // Opens the country popup. Its callback turns the returned list into the displayed
            // text and the selected country.
            @Override
            public void onClick(View v) {
                PopupCountry country_pop=new PopupCountry();
                country_pop.setListenerOnSelectedcountries(new PopupCountry.ListenerSelectedCountry() {
                    @Override
                    public void onCountrySelected(ArrayList<Country> countries_array) {

                        // Names are joined with ", ". Two countries A and B give "A, B".
                        String country_concat_string="";
                        for(int i=0;i<countries_array.size();i++){
                            try {
                                // fetchIfNeeded blocks until the object is loaded. A
                                // ParseException skips this entry's name and selection, but the
                                // separator below is still added, so [A, failing, C] displays "A,
                                // , C".
                                String nameforTextCountry=((Country)countries_array.get(i).fetchIfNeeded()).getName();
                                try{
                                    // The user's language picks the localized name. Other language
                                    // codes keep getName(). If getLanguage() returns null, the
                                    // switch on a null String throws NullPointerException, which
                                    // the catch drops, so getName() is kept.
                                    switch (((UserExtended)UserExtended.getCurrentUser()).getLanguage()){
                                        case "it":
                                            nameforTextCountry=((Country)countries_array.get(i).fetchIfNeeded()).getNameIT();
                                            break;
                                        case "fr":
                                            nameforTextCountry=((Country)countries_array.get(i).fetchIfNeeded()).getNameFR();
                                            break;
                                        case "de":
                                            nameforTextCountry=((Country)countries_array.get(i).fetchIfNeeded()).getNameDE();
                                            break;
                                    }
                                }catch (Exception e){}

                                country_concat_string+=(nameforTextCountry);
                                // Each successful entry overwrites countrySelected, so the last
                                // one in the list wins. refreshAutoComplete also runs once per
                                // entry.
                                countrySelected=countries_array.get(i);
                                refreshAutoComplete(countrySelected);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // No separator after the last entry. Every earlier entry, fetched or
                            // not, gets ", ".
                            if (i==countries_array.size()-1)
                                country_concat_string=country_concat_string+"";
                            else
                                country_concat_string+=", ";
                        }
                        Log.i("countryselect","countries: "+country_concat_string+" "+countries_array.size());
                        ((TextView)scroll_edit_profile.findViewById(R.id.profile_edit_country)).setText(country_concat_string);
                        // An empty list resets the text to the gray placeholder, but
                        // countrySelected is not cleared, so a previously chosen country still
                        // counts at save time.
                        if(countries_array.size()==0){
                            ((TextView)scroll_edit_profile.findViewById(R.id.profile_edit_country)).setText(getResources().getString(R.string.KEY_SELECT));
                            ((TextView)scroll_edit_profile.findViewById(R.id.profile_edit_country)).setTextColor(Color.parseColor("#999999"));
                        }
                        else
                            ((TextView)scroll_edit_profile.findViewById(R.id.profile_edit_country)).setTextColor(Color.parseColor("#000000"));

                    }
                });
                // While the popup is the top fragment, the save handler ignores menu clicks.
                FragmentsHelper.addToListAndDisplayWithCustomAnimation(country_pop, getActivity(), FragmentsHelper.HomeContainer, android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        ((Home)getActivity()).setClickListenerMenu(new View.OnClickListener() {
            // Save handler on the Home menu icon. The checks run in a fixed order and stop at the
            // first failure, which marks that field with setError. The current user is changed in
            // memory as each group passes, and is written by exactly one of three saveInBackground
            // calls at the end.
            @Override
            public void onClick(View v) {
                // The menu icon is shared with the pickers shown in the same container. A click
                // while the date picker or the country popup is on top is ignored, and so is a
                // click when the top-fragment lookup throws.
                try{
                    if(FragmentsHelper.getActualFragment(getActivity()).getClass().getName().equals(DatePickerFragment.class.getName()))
                        return;
                    if (FragmentsHelper.getActualFragment(getActivity()).getClass().getName().equals(PopupCountry.class.getName()))
                        return;
                }catch (Exception e){
                    return;
                }



                // The login email must be valid. The PayPal email may be empty but must be valid
                // if given. These two checks run before the progress dialog exists, so their
                // failures have nothing to dismiss.
                if(!Utils.isValidEmail(((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_email)).getText().toString())){
                    ((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_email)).setError(getResources().getString(R.string.email_entered_not_valid));
                }else if(!((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_paypal_email)).getText().toString().equals("") && !Utils.isValidEmail(((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_paypal_email)).getText().toString())){
                    ((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_paypal_email)).setError(getResources().getString(R.string.email_entered_not_valid));
                }else if(!((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_name)).getText().toString().trim().equals("")){
                    ((UserExtended)UserExtended.getCurrentUser()).setFirstName(((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_name)).getText().toString());
                    // Reached once the name is non-blank. The first name is written to the user
                    // right away, so any later return leaves it changed in memory but unsaved. The
                    // dialog cannot be cancelled, so every later exit path must dismiss it.
                    final CustomProgressDialog progressDialog=new CustomProgressDialog(getActivity());
                    progressDialog.setMessage(getResources().getString(R.string.save_in_progress));
                    progressDialog.setCancelable(false);
                    progressDialog.setIndeterminate(true);
                    progressDialog.show();

                    // The address is all or nothing. If any of street, city, zip or country has a
                    // value, all four are required. With only the zip filled, the street error is
                    // shown first.
                    if(!((AutoCompleteTextView)scroll_edit_profile.findViewById(R.id.profile_edit_street)).getText().toString().isEmpty() || !((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_city)).getText().toString().isEmpty() || !((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_cap)).getText().toString().isEmpty() || countrySelected!=null) {
                        // Checked in the order street, city, zip, country. Only the first missing
                        // one is flagged.
                        if (((AutoCompleteTextView) scroll_edit_profile.findViewById(R.id.profile_edit_street)).getText().toString().isEmpty()) {
                            ((AutoCompleteTextView) scroll_edit_profile.findViewById(R.id.profile_edit_street)).setError(getString(R.string.missing_data));
                            progressDialog.dismiss();
                            return;
                        }
                        if (((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_city)).getText().toString().isEmpty()) {
                            ((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_city)).setError(getString(R.string.insert_city));
                            progressDialog.dismiss();
                            return;
                        }

                        if (((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_cap)).getText().toString().isEmpty()) {
                            ((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_cap)).setError(getString(R.string.insert_zip));
                            progressDialog.dismiss();
                            return;
                        }
                        if (countrySelected == null) {
                            ((TextView) scroll_edit_profile.findViewById(R.id.profile_edit_country)).setError(getResources().getString(R.string.insert_country));
                            progressDialog.dismiss();
                            return;
                        }


                            try {
                                // Utils.getGeoByStreet must return non-null for the combined
                                // address. A null result and a thrown exception both show the same
                                // geocoding toast and stop the save.
                                if (Utils.getGeoByStreet(((AutoCompleteTextView) scroll_edit_profile.findViewById(R.id.profile_edit_street)).getText().toString(), ((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_city)).getText().toString(), countrySelected.getName(), countrySelected.getCode(), ((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_cap)).getText().toString(), getActivity()) == null) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.reverse_geocoding_address_error), Toast.LENGTH_SHORT).show();

                                    progressDialog.dismiss();
                                    return;
                                }
                            } catch (Exception err) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.reverse_geocoding_address_error), Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                err.printStackTrace();
                                return;
                            }


                    }


                    if(!((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_fb)).getText().toString().equals("") && !((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_fb)).getText().toString().equals("http://") && !((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_fb)).getText().toString().equals("https://")  ){
                        if(!URLUtil.isValidUrl(((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_fb)).getText().toString())){
                            ((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_fb)).setError(getResources().getString(R.string.url_not_valid));
                            progressDialog.dismiss();
                            return;
                        }else{
                        ((UserExtended)UserExtended.getCurrentUser()).setFacebookProfile(((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_fb)).getText().toString());
                        }
                    }

                    // Same rule as the first link, for the second social field.
                    if(!((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_tw)).getText().toString().equals("") && !((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_tw)).getText().toString().equals("http://") && !((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_tw)).getText().toString().equals("https://")  ){
                        if(!URLUtil.isValidUrl(((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_tw)).getText().toString())){
                            ((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_tw)).setError(getResources().getString(R.string.url_not_valid));
                            progressDialog.dismiss();
                            return;
                        }else{
                        ((UserExtended)UserExtended.getCurrentUser()).setTwitterProfile(((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_tw)).getText().toString());
                        }
                    }
                    // Same rule again, for the third social field.
                    if(!((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_inst)).getText().toString().equals("") && !((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_inst)).getText().toString().equals("http://") && !((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_inst)).getText().toString().equals("https://") ){
                        if(!URLUtil.isValidUrl(((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_inst)).getText().toString())){
                            ((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_inst)).setError(getResources().getString(R.string.url_not_valid));
                            progressDialog.dismiss();
                            return;                        }
                        else{
                        ((UserExtended)UserExtended.getCurrentUser()).setInstagramProfile(((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_inst)).getText().toString());
                        }
                    }


                    // A link is cleared only when its field is truly empty. A field left at a bare
                    // scheme changes nothing on the user object, so the previously stored value is
                    // kept.
                    if(((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_tw)).getText().toString().equals("") ){

                        ((UserExtended)UserExtended.getCurrentUser()).setTwitterProfile("");
                    }
                    if(((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_inst)).getText().toString().equals("")  ){
                        ((UserExtended)UserExtended.getCurrentUser()).setInstagramProfile("");
                    }
                    if(((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_fb)).getText().toString().equals("")  ){
                        ((UserExtended)UserExtended.getCurrentUser()).setFacebookProfile("");
                    }


                    // The surname is required next, then the email. The email text is stored as
                    // the username here; this handler makes no separate email call.
                    if(!((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_surname)).getText().toString().trim().equals("")){
                        ((UserExtended)UserExtended.getCurrentUser()).setLastName(((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_surname)).getText().toString());
                        if(!((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_email)).getText().toString().trim().equals("")){
                            ((UserExtended)UserExtended.getCurrentUser()).setUsername(((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_email)).getText().toString());


                            // In fiscal mode the remaining fields are checked in a fixed order:
                            // tax code, birth date, PayPal email, phone, street, city, zip,
                            // country. Only the first blank one is flagged.
                            if(fiscal_data){
                                // The tax code is required only while its field is visible. The
                                // load flow hides it when the country's code is not "it".
                                if (scroll_edit_profile.findViewById(R.id.profile_edit_cf).getVisibility()!=View.GONE && ((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_cf)).getText().toString().trim().equals("")) {
                                    ((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_cf)).setError(getResources().getString(R.string.insert_taxcode));
                                    progressDialog.dismiss();
                                    return;
                                }
                                if (dateBirthDate==null) {
                                    ((TextView)scroll_edit_profile.findViewById(R.id.profile_edit_birth_date)).setError(getResources().getString(R.string.insert_date_of_birth));
                                    progressDialog.dismiss();
                                    return;
                                }
                                // A blank PayPal email is flagged with the invalid-email message;
                                // there is no separate "missing" message for it.
                                if (((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_paypal_email)).getText().toString().trim().equals("")) {
                                    ((TextView)scroll_edit_profile.findViewById(R.id.profile_edit_paypal_email)).setError(getResources().getString(R.string.email_entered_not_valid));
                                    progressDialog.dismiss();
                                    return;
                                }
                                if (((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_phone)).getText().toString().trim().equals("")) {
                                    ((TextView)scroll_edit_profile.findViewById(R.id.profile_edit_phone)).setError(getResources().getString(R.string.insert_phone_number));
                                    progressDialog.dismiss();
                                    return;
                                }
                                // These address checks trim the text, unlike the group check
                                // above, so whitespace-only input is caught here in fiscal mode.
                                if (((AutoCompleteTextView)scroll_edit_profile.findViewById(R.id.profile_edit_street)).getText().toString().trim().equals("")) {
                                    ((TextView)scroll_edit_profile.findViewById(R.id.profile_edit_street)).setError(getResources().getString(R.string.insert_address));
                                    progressDialog.dismiss();
                                    return;
                                }
                                if (((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_city)).getText().toString().trim().equals("")) {
                                    ((TextView)scroll_edit_profile.findViewById(R.id.profile_edit_city)).setError(getResources().getString(R.string.insert_city));
                                    progressDialog.dismiss();
                                    return;
                                }
                                if (((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_cap)).getText().toString().trim().equals("")) {
                                    ((TextView)scroll_edit_profile.findViewById(R.id.profile_edit_cap)).setError(getResources().getString(R.string.insert_zip));
                                    progressDialog.dismiss();
                                    return;
                                }
                                if (countrySelected==null) {
                                    ((TextView)scroll_edit_profile.findViewById(R.id.profile_edit_country)).setError(getResources().getString(R.string.insert_country));
                                    progressDialog.dismiss();
                                    return;
                                }
                            }

                            // A second lookup geocodes "street city" with Android's Geocoder,
                            // asking for 1 result. Zero results block the save with an
                            // address-format error. A thrown exception, such as an IOException
                            // from the lookup, is only logged and the save goes on.
                            if(!((AutoCompleteTextView)scroll_edit_profile.findViewById(R.id.profile_edit_street)).getText().toString().equals("")) {
                                try {
                                    Geocoder gcd = new Geocoder(getContext());
                                    List<Address> addresses;
                                    addresses = gcd.getFromLocationName(((AutoCompleteTextView) scroll_edit_profile.findViewById(R.id.profile_edit_street)).getText().toString() + " " + ((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_city)).getText().toString(), 1);
                                    if (addresses.size() == 0) {
                                        ((AutoCompleteTextView) scroll_edit_profile.findViewById(R.id.profile_edit_street)).setError(getResources().getString(R.string.not_valid_address_format));
                                        progressDialog.dismiss();
                                        return;
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                                ((UserExtended) UserExtended.getCurrentUser()).setPayPalEmail(((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_paypal_email)).getText().toString());
                                // The bio is written only when non-empty, so clearing the field
                                // keeps the old stored bio. Phone, city, zip and address are
                                // written unconditionally, even when empty.
                                if (!((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_bio)).getText().toString().equals("")) {
                                    ((UserExtended) UserExtended.getCurrentUser()).setBio(((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_bio)).getText().toString());
                                }
                                ((UserExtended) UserExtended.getCurrentUser()).setPhone(((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_phone)).getText().toString());
                                ((UserExtended) UserExtended.getCurrentUser()).setCity(((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_city)).getText().toString());
                                ((UserExtended) UserExtended.getCurrentUser()).setZip(((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_cap)).getText().toString());
                                ((UserExtended) UserExtended.getCurrentUser()).setAddress(((AutoCompleteTextView) scroll_edit_profile.findViewById(R.id.profile_edit_street)).getText().toString());




                            // Runs only when a new image was picked. It is compressed as JPEG at
                            // quality 80 in memory and uploaded as a ParseFile named after the
                            // user's objectId.
                            if(selectedAvatar!=null) {
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                selectedAvatar.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                                byte[] byteArray = stream.toByteArray();
                                ParseFile fileAvatar = new ParseFile(((UserExtended)UserExtended.getCurrentUser()).getObjectId(), byteArray, "image/jpeg");
                                ((UserExtended) UserExtended.getCurrentUser()).setAvatar(fileAvatar);
                            }
                            if(dateBirthDate!=null){
                                // The age is counted in whole days: (now − birth) / DAY_IN_MILLIS,
                                // truncated toward zero.
                                long days=(Calendar.getInstance().getTimeInMillis()-dateBirthDate.getTimeInMillis())/DateUtils.DAY_IN_MILLIS;
                                Log.i("days", "days: " + days);
                                // 6573 days or fewer is rejected; 6574 passes. The birth date is
                                // set on the user only after this check passes.
                                if(days<=6573){
                                    Toast.makeText(getContext(),R.string.major_age_error,Toast.LENGTH_SHORT).show();
                                    ((TextView)scroll_edit_profile.findViewById(R.id.profile_edit_birth_date)).setError(getResources().getString(R.string.major_age_error));
                                    progressDialog.dismiss();
                                    return;
                                }
                                ((UserExtended)UserExtended.getCurrentUser()).setBirthDate(dateBirthDate.getTime());
                            }
                            // With no country chosen, the stored country is not touched.
                            if(countrySelected!=null){
                                ((UserExtended)UserExtended.getCurrentUser()).setCountry(countrySelected);
                            }



                            // Three save paths follow. Fiscal mode with the tax code visible
                            // checks duplicates asynchronously before saving. Fiscal mode with it
                            // hidden clears the tax code and re-validates the address. Non-fiscal
                            // mode checks an optional tax code synchronously.
                            if(fiscal_data){
                                if (scroll_edit_profile.findViewById(R.id.profile_edit_cf).getVisibility()!=View.GONE) {
                                    // Counts users other than the current one whose taxCode equals
                                    // the upper-cased, trimmed input. The format check in this
                                    // path happens only after the count returns.
                                    ParseQuery<UserExtended> query_cf = ParseQuery.getQuery(UserExtended.class);
                                    query_cf.whereEqualTo("taxCode", ((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_cf)).getText().toString().toUpperCase().trim());
                                    query_cf.whereNotEqualTo("objectId", UserExtended.getCurrentUser().getObjectId());
                                    query_cf.countInBackground(new CountCallback() {
                                        @Override
                                        public void done(int count, ParseException e) {
                                            try{
                                                // A query error shows save_error; a count above 0
                                                // flags the field as a duplicate. The whole callback
                                                // sits in a try whose catch drops everything,
                                                // including the IllegalStateException getResources
                                                // throws once the fragment is detached.
                                                if (e != null) {
                                                    e.printStackTrace();
                                                    progressDialog.dismiss();
                                                    Toast.makeText(getActivity(), getResources().getString(R.string.save_error), Toast.LENGTH_SHORT).show();
                                                } else if (count > 0) {
                                                    progressDialog.dismiss();
                                                    Toast.makeText(getActivity(), getResources().getString(R.string.tax_code_already_exist), Toast.LENGTH_SHORT).show();
                                                    ((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_cf)).setError(getResources().getString(R.string.tax_code_already_exist));
                                                } else {
                                                    if(!((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_cf)).getText().toString().equals("")) {
                                                        // matches() needs the whole text to match, so the
                                                        // text must be entirely one of two forms: 16
                                                        // characters (6 letters, 2 of digit-or-LMNPQRSTUV, 1
                                                        // of ABCDEHLMPRST, 2 of digit-or-set, 1 letter, 3 of
                                                        // digit-or-set, 1 letter) or exactly 11 digits. Both
                                                        // letter cases are listed. The pattern allows no
                                                        // spaces, so text that passes is already trimmed.
                                                        Pattern p = Pattern.compile("^([A-Za-z]{6}[0-9lmnpqrstuvLMNPQRSTUV]{2}[abcdehlmprstABCDEHLMPRST]{1}[0-9lmnpqrstuvLMNPQRSTUV]{2}[A-Za-z]{1}[0-9lmnpqrstuvLMNPQRSTUV]{3}[A-Za-z]{1})|([0-9]{11})$");
                                                        Matcher m = p.matcher(((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_cf)).getText().toString());
                                                        boolean b = m.matches();
                                                        if (!b) {
                                                            ((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_cf)).setError(getResources().getString(R.string.invalid_tax_code));
                                                            progressDialog.dismiss();
                                                            return;
                                                        }
                                                        ((UserExtended) UserExtended.getCurrentUser()).setTaxCode(((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_cf)).getText().toString().toUpperCase().trim());
                                                    }
                                                    ((UserExtended) UserExtended.getCurrentUser()).saveInBackground(new SaveCallback() {
                                                        @Override
                                                        public void done(ParseException e) {
                                                            // The getActivity() checks skip all UI work when the
                                                            // fragment has detached during the save.
                                                            if (e == null && getActivity() != null) {

                                                                ((UserExtended) UserExtended.getCurrentUser()).fetchInBackground(new GetCallback<UserExtended>() {
                                                                    @Override
                                                                    public void done(UserExtended parseObject, ParseException e) {
                                                                        // The fetch can also outlive the fragment. Once
                                                                        // detached, the callback does nothing at all.
                                                                        if (getActivity() == null) return;
                                                                        if (e == null && parseObject != null) {
                                                                            Log.i("firstname", "name: " + parseObject.getFirstName());
                                                                            getActivity().onBackPressed();
                                                                            Home.updateProfile();
                                                                            progressDialog.dismiss();
                                                                            Toast.makeText(getActivity(), getResources().getString(R.string.save_complete), Toast.LENGTH_SHORT).show();
                                                                        } else if (e.getCode() == ParseException.USERNAME_TAKEN) {
                                                                            // A fetch error coded USERNAME_TAKEN is reported on
                                                                            // the email field, since the email is stored as the
                                                                            // username.
                                                                            progressDialog.dismiss();
                                                                            ((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_email)).setError(getResources().getString(R.string.email_already_exists));
                                                                        } else {
                                                                            e.printStackTrace();
                                                                            // For other errors the toast is chosen by whether
                                                                            // the fetch returned an object: null gives
                                                                            // error_user_null, otherwise save_error.
                                                                            if (parseObject == null)
                                                                                Toast.makeText(getActivity(), getResources().getString(R.string.error_user_null), Toast.LENGTH_SHORT).show();
                                                                            else
                                                                                Toast.makeText(getActivity(), getResources().getString(R.string.save_error), Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    }
                                                                });
                                                            } else if (e != null && getActivity() != null) {
                                                                // A failed save logs the error, dismisses the dialog
                                                                // and shows save_error.
                                                                e.printStackTrace();
                                                                progressDialog.dismiss();
                                                                Toast.makeText(getActivity(), getResources().getString(R.string.save_error), Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    });
                                                }
                                            }catch (Exception ee){}
                                        }
                                    });
                                }else {
                                    ((UserExtended) UserExtended.getCurrentUser()).setTaxCode("");
                                    // Fiscal mode with the tax-code field hidden: the stored tax
                                    // code is cleared.
                                    try {

                                        // The address is checked again with getGeoByStreet.
                                        // countrySelected cannot be null here, because the fiscal
                                        // checks above returned when it was.
                                        if (Utils.getGeoByStreet(((AutoCompleteTextView) scroll_edit_profile.findViewById(R.id.profile_edit_street)).getText().toString(), ((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_city)).getText().toString(), countrySelected.getName(), countrySelected.getCode(), ((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_cap)).getText().toString(), getActivity()) == null) {
                                            Toast.makeText(getActivity(), getResources().getString(R.string.reverse_geocoding_address_error), Toast.LENGTH_SHORT).show();

                                            progressDialog.dismiss();
                                            return;
                                        }
                                    } catch (Exception err) {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.reverse_geocoding_address_error), Toast.LENGTH_SHORT).show();
                                        progressDialog.dismiss();
                                        err.printStackTrace();
                                        return;
                                    }
                                    ((UserExtended)UserExtended.getCurrentUser()).saveInBackground(new SaveCallback() {
                                    // Same save-then-fetch chain and error handling as the first
                                    // path.
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null && getActivity() != null) {

                                            ((UserExtended) UserExtended.getCurrentUser()).fetchInBackground(new GetCallback<UserExtended>() {
                                                @Override
                                                public void done(UserExtended parseObject, ParseException e) {
                                                    if (getActivity() == null) return;
                                                    if (e == null && parseObject != null) {
                                                        Log.i("firstname", "name: " + parseObject.getFirstName());
                                                        getActivity().onBackPressed();
                                                        Home.updateProfile();
                                                        progressDialog.dismiss();
                                                        Toast.makeText(getActivity(), getResources().getString(R.string.save_complete), Toast.LENGTH_SHORT).show();
                                                    } else if (e.getCode() == ParseException.USERNAME_TAKEN) {
                                                        progressDialog.dismiss();
                                                        ((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_email)).setError(getResources().getString(R.string.email_already_exists));
                                                    } else {
                                                        e.printStackTrace();
                                                        if (parseObject == null)
                                                            Toast.makeText(getActivity(), getResources().getString(R.string.error_user_null), Toast.LENGTH_SHORT).show();
                                                        else
                                                            Toast.makeText(getActivity(), getResources().getString(R.string.save_error), Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        } else if (e != null && getActivity() != null) {
                                            e.printStackTrace();
                                            progressDialog.dismiss();
                                            Toast.makeText(getActivity(), getResources().getString(R.string.save_error), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                            }else{
                                // Non-fiscal mode: the tax code is optional. When its field is
                                // visible and non-empty it must match the pattern and must not
                                // belong to another user. A hidden field clears the stored value.
                                if (scroll_edit_profile.findViewById(R.id.profile_edit_cf).getVisibility()!=View.GONE) {
                                    if(!((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_cf)).getText().toString().equals("")) {
                                        // Same two accepted forms as the pattern in the first
                                        // path. Here the format is checked before the duplicate
                                        // query.
                                        Pattern p = Pattern.compile("^([A-Za-z]{6}[0-9lmnpqrstuvLMNPQRSTUV]{2}[abcdehlmprstABCDEHLMPRST]{1}[0-9lmnpqrstuvLMNPQRSTUV]{2}[A-Za-z]{1}[0-9lmnpqrstuvLMNPQRSTUV]{3}[A-Za-z]{1})|([0-9]{11})$");
                                        Matcher m = p.matcher(((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_cf)).getText().toString());
                                        boolean b = m.matches();
                                        if (!b) {
                                            ((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_cf)).setError(getResources().getString(R.string.invalid_tax_code));
                                            progressDialog.dismiss();
                                            return;
                                        } else {
                                            ((UserExtended) UserExtended.getCurrentUser()).setTaxCode(((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_cf)).getText().toString().toUpperCase());
                                            // The value is set on the user before the duplicate
                                            // check. A duplicate then returns with the code
                                            // changed in memory but unsaved.
                                            ParseQuery<UserExtended> query_cf = ParseQuery.getQuery(UserExtended.class);
                                            query_cf.whereEqualTo("taxCode", ((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_cf)).getText().toString().toUpperCase().trim());
                                            query_cf.whereNotEqualTo("objectId", UserExtended.getCurrentUser().getObjectId());
                                            int countCF = 0;
                                            try {
                                                // count() is synchronous and blocks this click
                                                // handler until the server answers. A ParseException
                                                // is only logged and leaves countCF at 0, so the
                                                // save proceeds.
                                                countCF = query_cf.count();
                                            } catch (ParseException e2) {
                                                e2.printStackTrace();
                                            }
                                            // A duplicate stops the save with both a toast and a
                                            // field error.
                                            if (countCF > 0) {
                                                progressDialog.dismiss();
                                                Toast.makeText(getActivity(), getResources().getString(R.string.tax_code_already_exist), Toast.LENGTH_SHORT).show();
                                                ((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_cf)).setError(getResources().getString(R.string.tax_code_already_exist));
                                                return;
                                            }
                                        }
                                    }
                                }else{
                                    ((UserExtended) UserExtended.getCurrentUser()).setTaxCode("");
                                }
                                ((UserExtended)UserExtended.getCurrentUser()).saveInBackground(new SaveCallback() {
                                // Same save-then-fetch chain as the other paths, without the
                                // first-name log line.
                                @Override
                                public void done(ParseException e) {
                                    if (e == null && getActivity()!=null) {

                                        ((UserExtended) UserExtended.getCurrentUser()).fetchInBackground(new GetCallback<UserExtended>() {
                                            @Override
                                            public void done(UserExtended parseObject, ParseException e) {
                                                // Detached fragment: the fetch result is dropped.
                                                if (getActivity() == null) return;
                                                if (e == null && parseObject != null) {
                                                    getActivity().onBackPressed();
                                                    Home.updateProfile();
                                                    progressDialog.dismiss();
                                                    Toast.makeText(getActivity(), getResources().getString(R.string.save_complete), Toast.LENGTH_SHORT).show();
                                                } else if (e.getCode() == ParseException.USERNAME_TAKEN) {
                                                    // A fetch error coded USERNAME_TAKEN is reported on
                                                    // the email field here as well.
                                                    progressDialog.dismiss();
                                                    ((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_email)).setError(getResources().getString(R.string.email_already_exists));
                                                } else {
                                                    e.printStackTrace();
                                                    if (parseObject == null)
                                                        Toast.makeText(getActivity(), getResources().getString(R.string.error_user_null), Toast.LENGTH_SHORT).show();
                                                    else
                                                        Toast.makeText(getActivity(), getResources().getString(R.string.save_error), Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    } else if (e != null && getActivity() != null) {
                                        e.printStackTrace();
                                        progressDialog.dismiss();
                                        Toast.makeText(getActivity(), getResources().getString(R.string.save_error), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            }


                        }else {
                            ((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_email)).setError(getResources().getString(R.string.email_entered_not_valid));
                            // The email was blank after trimming. Its field gets the invalid-email
                            // message.
                            progressDialog.dismiss();
                        }
                    }else{
                        ((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_surname)).setError(getResources().getString(R.string.surname_not_valid));
                        // The surname was blank after trimming.
                        progressDialog.dismiss();
                    }
                }else {
                    ((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_name)).setError(getResources().getString(R.string.name_not_valid));
                }
            }
        });

        // The avatar and the pick-photo button both open the same camera/gallery chooser.
        scroll_edit_profile.findViewById(R.id.profile_edit_user_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });
        scroll_edit_profile.findViewById(R.id.profile_edit_pick_photo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });

        // Expands the password panel: the header fades out, the content fades in, and the
        // container's height is animated between 90 dp and 40 dp. The close handler below uses the
        // same two values swapped.
        scroll_edit_profile.findViewById(R.id.profile_edit_change_password_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.fadeOut(scroll_edit_profile.findViewById(R.id.profile_edit_change_password_expandable_header));
                Utils.fadeIn(scroll_edit_profile.findViewById(R.id.profile_edit_change_password_expandable_content));
                Utils.animateHeightVew(scroll_edit_profile.findViewById(R.id.profile_edit_change_password),Utils.dpToPx(90),Utils.dpToPx(40));

            }
        });

        // Collapses the panel with the fades reversed, after hiding the keyboard.
        scroll_edit_profile.findViewById(R.id.profile_edit_close_change_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(getContext(), v);
                Utils.fadeIn(scroll_edit_profile.findViewById(R.id.profile_edit_change_password_expandable_header));
                Utils.fadeOut(scroll_edit_profile.findViewById(R.id.profile_edit_change_password_expandable_content));
                Utils.animateHeightVew(scroll_edit_profile.findViewById(R.id.profile_edit_change_password),Utils.dpToPx(40),Utils.dpToPx(90));

            }
        });

        ((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_new_password)).setTypeface(Utils.getFont1Regular());
        ((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_new_password_confirm)).setTypeface(Utils.getFont1Regular());
        // Password change, saved separately from the profile save. The dialog is shown before
        // validation, so each failing branch dismisses it. Rules: both fields non-empty, equal,
        // and at least 8 characters. A 7-character password gets password_short_error.
        scroll_edit_profile.findViewById(R.id.profile_edit_save_change_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CustomProgressDialog progressDialog=new CustomProgressDialog(getActivity());
                progressDialog.setMessage(getResources().getString(R.string.save_in_progress));
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
                progressDialog.show();

                Utils.hideKeyboard(getContext(), v);

                if(!((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_new_password)).getText().toString().equals("")) {
                    if(!((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_new_password_confirm)).getText().toString().equals("")) {
                        if (((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_new_password_confirm)).getText().toString().equals(((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_new_password)).getText().toString())) {
                            // The length is measured on the confirmation text, which equals the
                            // new password by this point.
                            if(((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_new_password_confirm)).getText().toString().length()>=8){
                                ((UserExtended) UserExtended.getCurrentUser()).setPassword(((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_new_password_confirm)).getText().toString());
                                ((UserExtended)UserExtended.getCurrentUser()).saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {

                                        // On success the panel collapses exactly as the close
                                        // button does. On failure the error is only logged and the
                                        // panel stays open.
                                        if(e==null){
                                            progressDialog.dismiss();
                                            Toast.makeText(getActivity(),getResources().getString(R.string.save_complete),Toast.LENGTH_SHORT).show();

                                            Utils.fadeIn(scroll_edit_profile.findViewById(R.id.profile_edit_change_password_expandable_header));
                                            Utils.fadeOut(scroll_edit_profile.findViewById(R.id.profile_edit_change_password_expandable_content));
                                            Utils.animateHeightVew(scroll_edit_profile.findViewById(R.id.profile_edit_change_password),Utils.dpToPx(40),Utils.dpToPx(90));
                                        }else{
                                            e.printStackTrace();
                                            progressDialog.dismiss();
                                        }

                                    }
                                });

                            }else{
                                Toast.makeText(getActivity(),getResources().getString(R.string.password_short_error),Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                            }

                        } else {
                            Toast.makeText(getActivity(), getResources().getString(R.string.password_no_matching), Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        }
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.insert_password), Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.insert_password), Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }


            }
        });

        // Ties the action bar to the scroll position. Up to 255 px the alpha is scrollY/255, so 51
        // gives 0.2; beyond that the value 255 is passed. Past 100 px the bar switches to its
        // colored background.
        scroll_edit_profile.setScrollViewCallbacks(new ObservableScrollViewCallbacks() {
            @Override
            public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

                try{
                    if(scrollY<=255){
                        ((Home)getActivity()).setAlphaBackgroundActionBar((float) scrollY / 255);
                    }else if(scrollY>255){
                        ((Home)getActivity()).setAlphaBackgroundActionBar(255);
                    }else{
                        ((Home)getActivity()).setAlphaBackgroundActionBar(0);
                    }

                    if(scrollY>100){
                        ((Home)getActivity()).coloredBgActionBar();
                    }else{
                        ((Home)getActivity()).transparentBgActionBar();
                    }

                    // Moves the header by half the scroll for a parallax effect. Integer division
                    // makes 101 give 50.
                    scroll_edit_profile.findViewById(R.id.profile_edit_header).setTranslationY(scrollY / 2);
                }catch (Exception e){

                }

            }

            // Required by ObservableScrollViewCallbacks. Touch start needs no handling here.
            @Override
            public void onDownMotionEvent() {

            }

            // Required by the interface as well. The end of a touch needs no handling here.
            @Override
            public void onUpOrCancelMotionEvent(ScrollState scrollState) {

            }
        });

        //cerco tutti i campi e li setto

        final CustomProgressDialog progressDialog=new CustomProgressDialog(getActivity());
        // The loading dialog cannot be cancelled. The fetch callback dismisses it first, whatever
        // the result.
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
        ((UserExtended)UserExtended.getCurrentUser()).fetchInBackground(new GetCallback<UserExtended>() {
            // Fills the form from the freshly fetched user. On error it only logs, leaving the
            // fields at their layout defaults. Any exception inside is logged and dropped.
            @Override
            public void done(UserExtended parseObject, ParseException e) {
                try{
                    progressDialog.dismiss();
                    if (e!=null){
                        e.printStackTrace();
                    }else{

                        // fiscal_data becomes true only when all eight of tax code, birth date,
                        // PayPal email, address, phone, country, city and zip are stored.
                        // Otherwise it keeps its current value.
                        if (parseObject.getTaxCode()!=null && parseObject.getBirthDate()!=null && parseObject.getPayPalEmail()!=null && parseObject.getAddress()!=null && parseObject.getPhone()!=null && parseObject.getCountry()!=null && parseObject.getCity() !=null && parseObject.getZip()!=null) {
                            fiscal_data = true;
                        }
                        // A date already held by this instance, picked before the view was
                        // rebuilt, takes priority over the stored one.
                        if (dateBirthDate!=null) {
                            SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy");
                            ((TextView)scroll_edit_profile.findViewById(R.id.profile_edit_birth_date)).setText(sdf.format(dateBirthDate.getTime()));
                        }

                        // The stored birth date is used only when no date is held yet.
                        if(((UserExtended)UserExtended.getCurrentUser()).getBirthDate()!=null && dateBirthDate==null) {
                            dateBirthDate = Calendar.getInstance();
                            dateBirthDate.setTime(((UserExtended) UserExtended.getCurrentUser()).getBirthDate());
                            SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy");
                            ((TextView)scroll_edit_profile.findViewById(R.id.profile_edit_birth_date)).setText(sdf.format(dateBirthDate.getTime()));
                        }

                        // Each text field is filled only when the stored value is non-null, so a
                        // null keeps the layout default.
                        if(((UserExtended)UserExtended.getCurrentUser()).getFirstName()!= null) {
                            ((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_name)).setText(((UserExtended) UserExtended.getCurrentUser()).getFirstName());
                        }

                        if(((UserExtended)UserExtended.getCurrentUser()).getLastName()!= null) {
                            ((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_surname)).setText(((UserExtended) UserExtended.getCurrentUser()).getLastName());
                        }

                        // The email field is filled from getEmail, while the save writes the field
                        // into the username.
                        if(((UserExtended)UserExtended.getCurrentUser()).getEmail()!= null) {
                            ((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_email)).setText(((UserExtended) UserExtended.getCurrentUser()).getEmail());
                        }

                        if(((UserExtended)UserExtended.getCurrentUser()).getPayPalEmail()!= null) {
                            ((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_paypal_email)).setText(((UserExtended) UserExtended.getCurrentUser()).getPayPalEmail());
                        }

                        ((TextView)scroll_edit_profile.findViewById(R.id.profile_edit_password)).setText("*********");

                        if(((UserExtended)UserExtended.getCurrentUser()).getBio()!= null) {
                            ((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_bio)).setText(((UserExtended) UserExtended.getCurrentUser()).getBio());
                        }

                        if(((UserExtended)UserExtended.getCurrentUser()).getPhone()!= null) {
                            ((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_phone)).setText(((UserExtended) UserExtended.getCurrentUser()).getPhone());
                        }

                        // A country chosen on this instance is not replaced by the stored one.
                        // Only when none is held is the stored country fetched.
                        if(((UserExtended)UserExtended.getCurrentUser()).getCountry()!= null) {
                            try{
                                if(countrySelected==null) {
                                    ((UserExtended) UserExtended.getCurrentUser()).getCountry().fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                        @Override
                                        public void done(ParseObject parseObject, ParseException e) {
                                            if(e==null){
                                                countrySelected = (Country) parseObject;
                                                // The tax-code container is hidden for any country
                                                // code other than "it". No code in this class sets
                                                // it back to VISIBLE.
                                                if(!countrySelected.getCode().equals("it"))
                                                    scroll_edit_profile.findViewById(R.id.profile_edit_cf_container).setVisibility(View.GONE);

                                                // Same localized-name choice as in the popup:
                                                // getName() unless the language is it, fr or de. A
                                                // null language lands in the catch below and keeps
                                                // getName().
                                                String nameforTextCountry=countrySelected.getName();
                                                try{
                                                    switch (((UserExtended)UserExtended.getCurrentUser()).getLanguage()){
                                                        case "it":
                                                            nameforTextCountry=countrySelected.getNameIT();
                                                            break;
                                                        case "fr":
                                                            nameforTextCountry=countrySelected.getNameFR();
                                                            break;
                                                        case "de":
                                                            nameforTextCountry=countrySelected.getNameDE();
                                                            break;
                                                    }
                                                }catch (Exception ee){}

                                                ((TextView) scroll_edit_profile.findViewById(R.id.profile_edit_country)).setText(nameforTextCountry);
                                                // Points street suggestions at the fetched country.
                                                refreshAutoComplete(countrySelected);
                                            }else{
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }else{
                                    // The held country is shown the same way, without fetching it
                                    // again.
                                    String nameforTextCountry = countrySelected.getName();
                                    try {
                                        switch (((UserExtended) UserExtended.getCurrentUser()).getLanguage()) {
                                            case "it":
                                                nameforTextCountry = countrySelected.getNameIT();
                                                break;
                                            case "fr":
                                                nameforTextCountry = countrySelected.getNameFR();
                                                break;
                                            case "de":
                                                nameforTextCountry = countrySelected.getNameDE();
                                                break;
                                        }
                                    } catch (Exception ee) {
                                    }
                                    if (!countrySelected.getCode().equals("it"))
                                        scroll_edit_profile.findViewById(R.id.profile_edit_cf_container).setVisibility(View.GONE);
                                    ((TextView) scroll_edit_profile.findViewById(R.id.profile_edit_country)).setText(nameforTextCountry);
                                refreshAutoComplete(countrySelected);
                                }
                            }catch (Exception err){
                                err.printStackTrace();
                            }

                        }
                        // City, zip and street are filled directly. They do not trigger the
                        // suggestion click, so the geocoder is not called.
                        if(((UserExtended)UserExtended.getCurrentUser()).getCity()!= null) {
                            ((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_city)).setText(((UserExtended) UserExtended.getCurrentUser()).getCity());
                        }
                        if(((UserExtended)UserExtended.getCurrentUser()).getZip()!= null) {
                            ((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_cap)).setText(((UserExtended) UserExtended.getCurrentUser()).getZip());
                        }
                        if(((UserExtended)UserExtended.getCurrentUser()).getAddress()!= null) {
                            ((AutoCompleteTextView) scroll_edit_profile.findViewById(R.id.profile_edit_street)).setText(((UserExtended) UserExtended.getCurrentUser()).getAddress());
                        }

                        // Shows the stored tax code even if the container above is hidden.
                        if(((UserExtended)UserExtended.getCurrentUser()).getTaxCode()!= null) {
                            ((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_cf)).setText(((UserExtended) UserExtended.getCurrentUser()).getTaxCode());
                        }

                        if(((UserExtended)UserExtended.getCurrentUser()).getFacebookProfile()!= null) {
                            ((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_fb)).setText(((UserExtended) UserExtended.getCurrentUser()).getFacebookProfile());
                            if(((UserExtended)UserExtended.getCurrentUser()).getFacebookProfile().equals(""))
                                ((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_fb)).setText("http://");

                        }
                        else{
                            ((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_fb)).setText("http://");

                        }
                        if(((UserExtended)UserExtended.getCurrentUser()).getTwitterProfile()!= null) {
                            ((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_tw)).setText(((UserExtended) UserExtended.getCurrentUser()).getTwitterProfile());
                            if(((UserExtended)UserExtended.getCurrentUser()).getTwitterProfile().equals(""))
                                ((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_tw)).setText("http://");

                        }else{
                            ((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_tw)).setText("http://");

                        }
                        if(((UserExtended)UserExtended.getCurrentUser()).getInstagramProfile()!= null) {
                            ((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_inst)).setText(((UserExtended) UserExtended.getCurrentUser()).getInstagramProfile());
                            if(((UserExtended)UserExtended.getCurrentUser()).getInstagramProfile().equals(""))
                                ((EditText) scroll_edit_profile.findViewById(R.id.profile_edit_inst)).setText("http://");

                        }else{
                            ((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_inst)).setText("http://");

                        }
                    }

                }catch (Exception ee){
                    // Exceptions anywhere in filling the form are only logged. Fields after the
                    // failing one stay unfilled.
                    ee.printStackTrace();
                }

            }
        });

        // Runs before the fetch returns. If this instance already holds a country from earlier, it
        // is shown at once and the tax-code field is hidden when its code isn't "it".
        if(countrySelected!=null){
            String nameforTextCountry = countrySelected.getName();
            try {
                switch (((UserExtended) UserExtended.getCurrentUser()).getLanguage()) {
                    case "it":
                        nameforTextCountry = countrySelected.getNameIT();
                        break;
                    case "fr":
                        nameforTextCountry = countrySelected.getNameFR();
                        break;
                    case "de":
                        nameforTextCountry = countrySelected.getNameDE();
                        break;
                }
            } catch (Exception ee) {
            }
            if (!countrySelected.getCode().equals("it"))
                scroll_edit_profile.findViewById(R.id.profile_edit_cf_container).setVisibility(View.GONE);
            ((TextView) scroll_edit_profile.findViewById(R.id.profile_edit_country)).setText(nameforTextCountry);
            refreshAutoComplete(countrySelected);
        }

        ((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_name)).setHint(((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_name)).getHint()+"*");
        ((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_surname)).setHint(((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_surname)).getHint()+"*");
        ((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_email)).setHint(((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_email)).getHint()+"*");
        // Asterisks mark required fields. The fiscal ones depend on fiscal_data at this moment,
        // which comes before the fetch callback, so a value set by that callback adds no
        // asterisks.
        if(fiscal_data){
            ((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_paypal_email)).setHint(((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_paypal_email)).getHint()+"*");
            ((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_cf)).setHint(((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_cf)).getHint()+"*");
            ((TextView)scroll_edit_profile.findViewById(R.id.profile_edit_birth_date)).setHint(((TextView)scroll_edit_profile.findViewById(R.id.profile_edit_birth_date)).getHint()+"*");
            ((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_phone)).setHint(((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_phone)).getHint()+"*");
            ((TextView)scroll_edit_profile.findViewById(R.id.profile_edit_country)).setHint(((TextView)scroll_edit_profile.findViewById(R.id.profile_edit_country)).getHint()+"*");
            ((AutoCompleteTextView)scroll_edit_profile.findViewById(R.id.profile_edit_street)).setHint(((AutoCompleteTextView)scroll_edit_profile.findViewById(R.id.profile_edit_street)).getHint()+"*");
            ((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_city)).setHint(((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_city)).getHint()+"*");
            ((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_cap)).setHint(((EditText)scroll_edit_profile.findViewById(R.id.profile_edit_cap)).getHint()+"*");
        }
        // The view is returned while the profile fetch is still running.
        return scroll_edit_profile;
    }

    /**
     * Numeric wheel items drawn as single-line AutofitTextViews in gray. The item at the wheel's
     * current position is drawn larger and in the highlight color.
     */
    private static class DateNumericAdapter extends NumericWheelAdapter {
        // Index of current item
        int currentItem;
        // Index of item to be highlighted
        int currentValue;
        WheelView wheel;
        /**
         * Size of the highlighted item in dp. The other items use 8 dp less, so the default 33
         * gives 25 and the picker's 23 gives 15.
         */
        int fontSizeDp = 33;


        /**
         * item_wheel must inflate to an AutofitTextView, because getItem casts to it.
         */
        public DateNumericAdapter(Context context, int minValue, int maxValue, int current, WheelView wheel, String format) {
            super(context, minValue, maxValue, format);
            this.currentValue = current;
            setItemResource(R.layout.item_wheel);
            this.wheel = wheel;
        }

        /**
         * Same as the other constructor, with an explicit highlight size.
         */
        public DateNumericAdapter(Context context, int minValue, int maxValue, int current, WheelView wheel, String format, int fontSizeDp) {
            super(context, minValue, maxValue, format);
            this.currentValue = current;
            setItemResource(R.layout.item_wheel);
            this.wheel = wheel;
            this.fontSizeDp = fontSizeDp;
        }

        /**
         * Both center flags by default. The picker overrides this per wheel: the year wheel is
         * aligned left.
         */
        private int gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

        public void setGravity(int gravity) {
            this.gravity = gravity;
        }

        /**
         * Records the last drawn index in currentItem. The highlight is decided by the wheel's
         * current item, not by the constructor's current value, so it follows scrolling once the
         * wheel is redrawn.
         */
        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            currentItem = index;
            AutofitTextView view = (AutofitTextView) super.getItem(index, cachedView, parent);
            view.setText(getItemText(index));
            view.setLines(1);
            view.setGravity(this.gravity);
            view.setTypeface(Utils.getFont1Regular());
            view.setTextColor(context.getResources().getColor(R.color.gray));
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP,fontSizeDp-8);

            // Size and color are reset on every call before this check, so a reused cached view
            // does not keep an old highlight.
            if (wheel.getCurrentItem() == index) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_DIP,fontSizeDp);
                view.setTextColor(context.getResources().getColor(R.color.secondary_color_gradient));
            }

            return view;
        }
    }

    /**
     * Text-item version of the adapter above, used for month names, with the same gray/highlight
     * rule.
     */
    private static class DateArrayAdapter extends ArrayWheelAdapter<String> {
        // Index of current item
        int currentItem;
        // Index of item to be highlighted
        int currentValue;
        WheelView wheel;

        /**
         * Highlight size in dp; other items are 8 dp smaller.
         */
        int fontSizeDp = 33;

        /**
         * item_wheel must again inflate to an AutofitTextView.
         */
        public DateArrayAdapter(Context context, String[] items, int current, WheelView wheel) {
            super(context, items);
            this.currentValue = current;
            setItemResource(R.layout.item_wheel);
            this.wheel = wheel;
        }

        public DateArrayAdapter(Context context, String[] items, int current, WheelView wheel, int fontSizeDp) {
            super(context, items);
            this.currentValue = current;
            setItemResource(R.layout.item_wheel);
            this.wheel = wheel;
            this.fontSizeDp=fontSizeDp;
        }

        /**
         * Centered by default. The month wheel switches this to right alignment.
         */
        private int gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

        public void setGravity(int gravity) {
            this.gravity = gravity;
        }

        /**
         * Unlike the numeric adapter, this does not record currentItem.
         */
        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            AutofitTextView view = (AutofitTextView) super.getItem(index, cachedView, parent);
            view.setText(getItemText(index));
            view.setGravity(this.gravity);
            view.setTypeface(Utils.getFont1Regular());
            view.setLines(1);
            view.setTextColor(context.getResources().getColor(R.color.gray));
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP,fontSizeDp-8);
            // The highlight follows the wheel's current item, so the wheel must be redrawn after
            // it changes.
            if (this.wheel.getCurrentItem() == index) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_DIP,fontSizeDp);
                view.setTextColor(context.getResources().getColor(R.color.secondary_color_gradient));
            }
            return view;
        }
    }

    /**
     * Rebuilds the day wheel for the given year and the month wheel's position, then clamps the
     * selected day. Day 31 with the month switched to February of a non-leap year gives maxDays
     * 28, curDay = min(28, 31) = 28, and index 27.
     */
    private static void updateDays(int year,WheelView month, WheelView day,Context context) {


        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1); // so that today's 29th to 31st can't roll the month over
        calendar.set(Calendar.YEAR, year);
        // The month wheel index is used directly as Calendar.MONTH, so both count from 0.
        calendar.set(Calendar.MONTH, month.getCurrentItem());

        // The number of days in that month and year, e.g. 29 for a leap-year February.
        int maxDays = calendar.getActualMaximum(Calendar.DATE);

        // The value passed as current is always 0, because the day was set to 1 above. Items are
        // printed with "%01d" at highlight size 23.
        DateNumericAdapter dayAdapter = new DateNumericAdapter(context, 1, maxDays,calendar.get(Calendar.DATE)-1, day,"%01d", 23);
        day.setViewAdapter(dayAdapter);

        // The wheel index is 0-based and days are 1-based, hence the +1 and −1.
        int curDay = Math.min(maxDays, day.getCurrentItem() + 1);
        day.setCurrentItem(curDay - 1, true);
    }

    /**
     * Wheel-based date picker shown inside Home's container. Only day, month and year are visible.
     * OK reports the date to the listener; dismiss pops the picker without reporting.
     */
    public static class DatePickerFragment extends Fragment {

        /**
         * The picker's own date. OK mutates it in place, which is why the profile screen copies
         * it.
         */
        Calendar dateSelectedFragment;
        public interface ListenerDate{
            void onDateSelected(Calendar calendar);
        }

        ListenerDate listenerDate;

        View v;
        /**
         * Must be set before OK is pressed: the OK handler calls the listener without a null
         * check.
         */
        public void setListenerDate(ListenerDate listener_date){
            listenerDate=listener_date;
        }

        /**
         * Copies the given date, so later wheel changes do not alter the caller's Calendar.
         */
        public void setDate(Calendar calendar) {
            dateSelectedFragment=Calendar.getInstance();
            dateSelectedFragment.setTime(calendar.getTime());
        }

        /**
         * Colors the action bar and pads the layout top by actionBarSize, so the wheels sit below
         * the bar.
         */
        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            ((Home)getActivity()).coloredBgActionBar();
            v=inflater.inflate(R.layout.popup_date,container,false);
            v.setPadding(0,(int)getResources().getDimension(R.dimen.actionBarSize),0,0);

            // Opens on today when no date was given.
            if(dateSelectedFragment==null)
                dateSelectedFragment=Calendar.getInstance();


            final WheelView month = (WheelView)v.findViewById(R.id.popup_date_month_wheel);
            final WheelView day =  (WheelView)v.findViewById(R.id.popup_date_day_wheel);
            final WheelView year = (WheelView)v.findViewById(R.id.popup_date_year_wheel);
            final WheelView minutes = (WheelView)v.findViewById(R.id.popup_date_minutes_wheel);
            final WheelView hour = (WheelView) v.findViewById(R.id.popup_date_hour_wheel);
            ((TextView)v.findViewById(R.id.popup_date_title)).setText(getResources().getString(R.string.select_date));

            // Month, day, hour and minute wrap around; the year wheel does not.
            month.setCyclic(true);
            minutes.setCyclic(true);
            hour.setCyclic(true);
            day.setCyclic(true);

            // Hour and minute wheels are set up below but hidden, so only a date is picked.
            minutes.setVisibility(View.GONE);
            hour.setVisibility(View.GONE);
            v.findViewById(R.id.popup_date_divider_time).setVisibility(View.GONE);
            v.findViewById(R.id.popup_dismiss).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                   // Pops the picker without calling the listener, leaving the caller's date
                   // unchanged.
                   FragmentsHelper.onPressBack(getActivity(), FragmentsHelper.HomeContainer);

                }
            });
            v.findViewById(R.id.popup_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Update current date
                    Log.i("dateselected",year.getCurrentItem() +" "+dateSelectedFragment.get(Calendar.YEAR));
                    // The year comes from the wheel index relative to the current year. Index 70
                    // maps to the current year minus 30.
                    dateSelectedFragment.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR)-100+year.getCurrentItem());
                    dateSelectedFragment.set(Calendar.MONTH, month.getCurrentItem());
                    // The day wheel index is 0-based, so +1 gives the day of the month.
                    dateSelectedFragment.set(Calendar.DATE, day.getCurrentItem() + 1);
                    // The time is set to 12:00. Seconds and milliseconds keep the values from when
                    // the Calendar was created.
                    dateSelectedFragment.set(Calendar.MINUTE, 0);
                    dateSelectedFragment.set(Calendar.HOUR_OF_DAY, 12);
                    listenerDate.onDateSelected(dateSelectedFragment);

                }
            });



            // Shared by all wheels. Each change rebuilds the day list for the chosen month and
            // year, then redraws the changed wheel so its highlight moves.
            OnWheelChangedListener listener = new OnWheelChangedListener() {
                public void onChanged(WheelView wheel, int oldValue, int newValue) {

                    // The year passed is the picker's stored year − 100 + the year wheel index,
                    // which decides the leap-year day count for February.
                    updateDays(dateSelectedFragment.get(Calendar.YEAR)-100+year.getCurrentItem(),month, day,getActivity());


                    // notifyDataChangedEvent plus requestLayout makes the adapters' getItem run
                    // again, so the highlighted item is restyled.
                    if(wheel.getViewAdapter() instanceof AbstractWheelAdapter)
                    {
                        ((AbstractWheelAdapter) wheel.getViewAdapter()).notifyDataChangedEvent();
                        wheel.requestLayout();
                    }

                }
            };



            //month
            ArrayList<String> monthsArr=new ArrayList<String>();
            // The twelve Calendar month constants, 0 to 11, in order, so a list position equals
            // the wheel index and Calendar.MONTH.
            int[] months={Calendar.JANUARY,Calendar.FEBRUARY,Calendar.MARCH,Calendar.APRIL,Calendar.MAY,Calendar.JUNE,Calendar.JULY,Calendar.AUGUST,Calendar.SEPTEMBER,Calendar.OCTOBER,Calendar.NOVEMBER,Calendar.DECEMBER};

            for (int curMonth:months){
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat month_date = new SimpleDateFormat("MMMM");
                cal.set(Calendar.MONTH,curMonth);
                String month_name = month_date.format(cal.getTime());
                // Month names in the default locale, with the first letter upper-cased and the
                // rest lower-cased, e.g. "january" becomes "January".
                monthsArr.add(month_name.substring(0, 1).toUpperCase() + month_name.substring(1).toLowerCase());
            }

            int curMonth = dateSelectedFragment.get(Calendar.MONTH);
            String[] mStringArray1 = new String[monthsArr.size()];
            mStringArray1 = monthsArr.toArray(mStringArray1);
            // Month items use highlight size 23 and are aligned right, toward the day wheel.
            DateArrayAdapter adp_months = new DateArrayAdapter(getActivity(), mStringArray1, curMonth, month, 23);
            adp_months.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            month.setViewAdapter(adp_months);
            // The listener is added only after the first positioning, so this setCurrentItem does
            // not trigger updateDays.
            month.setCurrentItem(curMonth);
            month.addChangingListener(listener);

            //day
            day.setCurrentItem(dateSelectedFragment.get(Calendar.DATE)-1);
            // The day wheel gets its adapter from updateDays, at the latest from the call at the
            // end of this method.
            day.addChangingListener(listener);

            //year


            year.addChangingListener(listener);
            // The range runs from the current year minus 100 to the current year: 101 entries,
            // where index i is (current year − 100 + i).
            DateNumericAdapter adp_year = new DateNumericAdapter(getActivity(), Calendar.getInstance().get(Calendar.YEAR) - 100, Calendar.getInstance().get(Calendar.YEAR), 0, year,"%04d",23);
            adp_year.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            year.setViewAdapter(adp_year);


            // Looks for the stored year among indices 0 to 99. If none matches, the wheel starts
            // at index 50. A stored year 30 years back gives index 70.
            int curritem=50;
            for(int i=0;i<100;i++){
                if((Calendar.getInstance().get(Calendar.YEAR) - 100+i)==dateSelectedFragment.get(Calendar.YEAR)){
                    curritem=i;
                }
            }
            year.setCurrentItem(curritem);

            //hour
            hour.addChangingListener(listener);
            // The hour wheel uses highlight size 33 and positions 0 to 23 equal to HOUR_OF_DAY.
            DateNumericAdapter adp_hour = new DateNumericAdapter(getActivity(), 0,23, dateSelectedFragment.get(Calendar.HOUR_OF_DAY), hour,"%02d",33);
            hour.setViewAdapter(adp_hour);
            hour.setCurrentItem(dateSelectedFragment.get(Calendar.HOUR_OF_DAY));

            //minutes
            minutes.addChangingListener(listener);
            // The minute wheel uses the default font size, with positions 0 to 59 equal to MINUTE.
            DateNumericAdapter adp_minutes = new DateNumericAdapter(getActivity(), 0,59, dateSelectedFragment.get(Calendar.MINUTE), minutes,"%02d");
            minutes.setViewAdapter(adp_minutes);
            minutes.setCurrentItem(dateSelectedFragment.get(Calendar.MINUTE));


            //set items
            month.setCurrentItem(dateSelectedFragment.get(Calendar.MONTH));
            // The month and day are positioned again after all listeners are attached, and the
            // final updateDays then fixes the day list and clamps the day.
            day.setCurrentItem(dateSelectedFragment.get(Calendar.DATE)-1);
            // Three rows per wheel: the selected value with one neighbour above and below.
            month.setVisibleItems(3);
            day.setVisibleItems(3);
            year.setVisibleItems(3);
            hour.setVisibleItems(3);
            minutes.setVisibleItems(3);
            // This call uses the stored year itself, not the wheel-derived formula the listener
            // uses.
            updateDays(dateSelectedFragment.get(Calendar.YEAR),month,day,getActivity());

            return v;
        }

    }



    /**
     * Receives results from the camera and gallery intents started in selectImage.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so the avatar and selectedAvatar stay
        // unchanged.
        if (resultCode== Activity.RESULT_OK){
            if (requestCode == SELECT_FILE)
                onSelectFromGalleryResult(data);
            else if (requestCode == REQUEST_CAMERA)
                onCaptureImageResult(data);
        }
    }

    /**
     * Decodes the photo from sdImageMainDirectory rather than from the intent, because the camera
     * was told to write there via EXTRA_OUTPUT. It down-samples the image, applies the EXIF
     * rotation, and hands the result to setImageAvatar.
     */
    private void onCaptureImageResult(Intent data) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only the dimensions are read and no bitmap is allocated.
        BitmapFactory.decodeFile(sdImageMainDirectory.getPath(), options);

        final int REQUIRED_SIZE = 400;
        int scale = 1;
        // Doubles the scale while both halved sides stay at least 400 px. For 3000x4000 the scale
        // goes 1, 2, 4 and stops, because 3000/4/2 = 375 is under 400. The result decodes at
        // 750x1000.
        while (options.outWidth / scale / 2 >= REQUIRED_SIZE && options.outHeight / scale / 2 >= REQUIRED_SIZE) {
            scale *= 2;
        }

            // A power-of-two inSampleSize divides each side by exactly that factor.
            options.inSampleSize = scale;
            options.inJustDecodeBounds = false;

        Bitmap bm = BitmapFactory.decodeFile(sdImageMainDirectory.getPath(), options);
        // If the EXIF read throws, ei stays null for the next line.
        ExifInterface ei = null;
        try {
            ei = new ExifInterface(sdImageMainDirectory.getPath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        // Only the 90 and 180 orientation tags rotate the bitmap. Every other value leaves it as
        // decoded.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                Log.i("rotate90", "rotate90");
                bm = rotateImage(bm, 90);
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                Log.i("rotate180", "rotate180");
                bm = rotateImage(bm, 180);
                break;
        }

        setImageAvatar(bm);
    }

    /**
     * Resolves the picked image's content URI to a file path through the MediaStore DATA column,
     * decodes it with the same down-sampling as the camera result, and does not apply EXIF
     * rotation.
     */
    @SuppressWarnings("deprecation")
    private void onSelectFromGalleryResult(Intent data) {
        Bitmap bm=null;

            Uri selectedImageUri = data.getData();
            String[] projection = { MediaStore.MediaColumns.DATA };
            // managedQuery ties the cursor to the activity's lifecycle. It is the deprecated call
            // the annotation above refers to.
            Cursor cursor = getActivity().managedQuery(selectedImageUri, projection, null, null,null);
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            // Only the first row is read, since a single picked URI is expected.
            cursor.moveToFirst();
            String selectedImagePath = cursor.getString(column_index);



        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(selectedImagePath , options);

        // Same rule as the camera path: the largest power-of-two scale that keeps both sides at
        // least 400 px after halving.
        final int REQUIRED_SIZE = 400;
        int scale = 1;
        while (options.outWidth / scale / 2 >= REQUIRED_SIZE && options.outHeight / scale / 2 >= REQUIRED_SIZE) {
            scale *= 2;
        }

            options.inSampleSize = scale;
            options.inJustDecodeBounds = false;

            // Decodes at the computed sample size; the result goes straight to setImageAvatar.
            bm = BitmapFactory.decodeFile(selectedImagePath, options);

        setImageAvatar(bm);

    }

    /**
     * Prepares the camera target file, then shows a three-item chooser: camera, gallery, cancel.
     * The first two start activities whose results come back through onActivityResult.
     */
    private void selectImage() {

        // The folder is named "Seating" under external storage. mkdirs does nothing if it already
        // exists.
        File root = new File(Environment.getExternalStorageDirectory() + File.separator + "Seating" + File.separator);
        root.mkdirs();
        // Fixed file name, so each camera capture overwrites the previous one.
        sdImageMainDirectory = new File(root, "image_profile_seating.jpg");

        // The labels come from resources. The click handler matches them by text, so all three
        // must be distinct strings.
        final CharSequence[] items = { getResources().getString(R.string.camera),getResources().getString(R.string.gallery),
                getResources().getString(R.string.cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.add_photo));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The choice is found by comparing the chosen label with the resource strings, not
                // by its index.
                if (items[item].equals(getResources().getString(R.string.camera))) {

                    Uri outputFileUri = Uri.fromFile(sdImageMainDirectory);

                    Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    // EXTRA_OUTPUT makes the camera write the full image to the file, which is why
                    // onCaptureImageResult does not read the intent's data.
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                    startActivityForResult(cameraIntent,REQUEST_CAMERA);
                } else if (items[item].equals(getResources().getString(R.string.gallery))) {

                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    // The gallery pick goes through a chooser titled with select_photo, and its
                    // result comes back under SELECT_FILE.
                    startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_photo)),
                            SELECT_FILE);
                } else if (items[item].equals(getResources().getString(R.string.cancel))) {
                    // Cancel only closes the chooser; the avatar is not touched.
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }
}
