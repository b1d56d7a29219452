/*
 * Collects the first step of publishing an event: the start date and time, country, city, postal
 * code, street, location details and phone. It pre-fills these from the event being edited or from
 * the current user's profile. onCreateView binds the views, sets a default start date, wires the
 * listeners and starts a background user fetch that fills the fields. The country popup and the
 * nested TimePickerFragment report back through listeners that update countrySelected,
 * dateSelected and event_pass. The host is expected to call setEventPass before the view is
 * created, and later areAllData or setAllDataToEvent, which check the start lead time and required
 * fields and geocode the address.
 */
package me.garrevia.seating.FragmentsActivityPublishEvent;

import android.content.Context;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import me.grantland.widget.AutofitTextView;
import me.garrevia.seating.Activities.PublishEvent;
import me.garrevia.seating.CustomViews.GooglePlacesAutocompleteAdapter;
import me.garrevia.seating.CustomViews.wheel.widget.OnWheelChangedListener;
import me.garrevia.seating.CustomViews.wheel.widget.WheelView;
import me.garrevia.seating.CustomViews.wheel.widget.adapters.AbstractWheelAdapter;
import me.garrevia.seating.CustomViews.wheel.widget.adapters.ArrayWheelAdapter;
import me.garrevia.seating.CustomViews.wheel.widget.adapters.NumericWheelAdapter;
import me.garrevia.seating.FragmentsActivityPublishEvent.Popup.PopupCountry;
import me.garrevia.seating.FragmentsHelper;
import me.garrevia.seating.IndicatorFilters;
import me.garrevia.seating.ObjectsParse.Country;
import me.garrevia.seating.ObjectsParse.Event;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

public class FirstStep extends Fragment {

    /**
     * Root view and input views; they stay null until onCreateView binds them, so areAllData,
     * setAllDataToEvent and refreshDateText depend on that method having run first.
     */
    View v;
    TextView day;
    TextView month;
    TextView year;
    TextView week;
    TextView country;
    EditText city;
    EditText cap;
    AutoCompleteTextView street;
    EditText street_detail;
    EditText phone;
    AutofitTextView time;
    /**
     * Places suggestion adapter for the street field; refreshAutoComplete sets its country
     * restriction and attaches it to street again.
     */
    GooglePlacesAutocompleteAdapter adapterAutoComplete;
    /**
     * Icons beside each input; each is greyed out while its field is empty and shown in full
     * saturation once the field has text or a selection.
     */
    ImageView icon_country;
    ImageView icon_city;
    ImageView icon_cap;
    ImageView icon_street;
    ImageView icon_street_detail;
    ImageView icon_phone;
    /**
     * Countries last chosen in the popup; this same list instance is handed to PopupCountry so it
     * opens with the current choice, and a new choice replaces its contents rather than the
     * reference.
     */
    final ArrayList<Country> countries_array_pass=new ArrayList<>();
    /**
     * Country used for the geocoding code and for the autocomplete restriction; when several
     * countries are picked it ends up as the last one in the list.
     */
    private Country countrySelected;

    /**
     * Chosen start date and time; it survives view rebuilds because onCreateView only fills it
     * while it is null.
     */
    private Calendar dateSelected;
    /**
     * Event being created or edited; it is read for pre-filling and written by country selection,
     * date changes and the geocoding in areAllData.
     */
    Event event_pass;

    /**
     * Only an empty string counts as missing, so text made only of spaces passes.
     */
    private boolean isInsertedText(EditText edit_text){
        return !edit_text.getText().toString().equals("");
    }

    /**
     * Returns the live Calendar, not a copy, so later date picks made through the picker are
     * visible to whoever holds it.
     */
    public Calendar getStartTime(){
        return dateSelected;
    }

    /**
     * The checks run in order and stop at the first failure, each showing its own toast: start
     * lead time, then required fields, then geocoding. On success the geocoded point is stored on
     * event_pass as a side effect.
     */
    public boolean areAllData() {
        // The earliest accepted start is now plus 36 hours; for example at Monday 10:00 the cutoff
        // is Tuesday 22:00, so a start of Tuesday 21:59 is rejected and one of exactly 22:00
        // passes.
        Calendar cal_post = Calendar.getInstance();
        cal_post.add(Calendar.HOUR_OF_DAY, 36);

        if (dateSelected.before(cal_post)) {
            Toast.makeText(getActivity(), getResources().getString(R.string.start_date_must_be_at_least), Toast.LENGTH_SHORT).show();
            return false;
        } else if (country.getText().equals("")
                || !isInsertedText(city)
                || !isInsertedText(cap)
                || !isInsertedText(street)
                || !isInsertedText(street_detail)
                || !isInsertedText(phone)) {
            // Reached when the country label or any of the five text inputs is empty; the message
            // does not say which field is missing.
            Toast.makeText(getActivity(), getResources().getString(R.string.missing_data), Toast.LENGTH_SHORT).show();
            return false;
        } else {
            try{
                // Geocodes from street, city, country label, the selected country's code and
                // postal code; if countrySelected is null the call throws, and the catch below
                // shows the same geocoding error.
                LatLng geoPoint =Utils.getGeoByStreet(street.getText().toString(),city.getText().toString(),country.getText().toString(), countrySelected.getCode(),cap.getText().toString() , getActivity());

                // A null result means the address could not be resolved, which blocks the step
                // just as an exception does.
                if(geoPoint!=null) {
                    // The point goes on event_pass, so it reaches an event given to
                    // setAllDataToEvent only when that event is the same object as event_pass.
                    event_pass.setGeolocation(new ParseGeoPoint(geoPoint.latitude, geoPoint.longitude));                }
                else{
                    Toast.makeText(getActivity(), getResources().getString(R.string.reverse_geocoding_address_error), Toast.LENGTH_SHORT).show();
                    return false;
                }
            }catch(Exception err){
                Toast.makeText(getActivity(), getResources().getString(R.string.reverse_geocoding_address_error), Toast.LENGTH_SHORT).show();
                err.printStackTrace();
                return false;
            }


        }
        return true;
    }

    /**
     * Copies the inputs onto the given event only after areAllData passes, so a failed check
     * writes nothing to it; each call repeats the full validation and geocoding.
     */
    public void setAllDataToEvent(Event event) {
        if (areAllData()) {

            // The null guards keep an existing start time or country on the event instead of
            // clearing it.
            if (dateSelected != null)
                event.setStartTime(dateSelected.getTime());
            if (countrySelected != null)
                event.setCountry(countrySelected);
            event.setCity(city.getText().toString());
            event.setZip(cap.getText().toString());
            event.setAddress(street.getText().toString());
            event.setInstructions(street_detail.getText().toString());
            event.setPhone(phone.getText().toString());
        }
    }

    /**
     * Needs to be called before onCreateView for pre-fill and duration keeping to see the event;
     * areAllData and the country listener write to event_pass without checking it for null.
     */
    public void setEventPass(Event event_pass) {
        this.event_pass = event_pass;
    }

    /**
     * Restricts street suggestions to the given country's code in lower case; a null country or a
     * failed fetch falls back to the ISO code derived from the device's default locale. Every
     * branch attaches the adapter to street again so the new restriction applies.
     */
    public void refreshAutoComplete(Country country_passed){
        if(country_passed!=null){
        // The fetch completes in the background, so the adapter keeps its previous restriction
        // until this callback runs.
        country_passed.fetchIfNeededInBackground(new GetCallback<Country>() {
            @Override
            public void done(Country country_fetched, ParseException e) {
                if(e!=null){
                    e.printStackTrace();
                    adapterAutoComplete.setCountry(Utils.getLanguageISO2(Locale.getDefault()).toLowerCase());
                    street.setAdapter(adapterAutoComplete);
                }
                else{
                    adapterAutoComplete.setCountry(country_fetched.getCode().toLowerCase());
                    street.setAdapter(adapterAutoComplete);
                }
            }
        });}else{
            adapterAutoComplete.setCountry(Utils.getLanguageISO2(Locale.getDefault()).toLowerCase());
            street.setAdapter(adapterAutoComplete);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        v = inflater.inflate(R.layout.publish_event_first_step_fragment, container, false);

        // The regular font is applied to the whole layout first, and then the light font is set on
        // year, weekday and time, so those three end up light.
        Utils.setAllFontForLayout(Utils.getFont1Regular(), (ViewGroup) v);
        day = (TextView) v.findViewById(R.id.publish_event_first_fragment_day);
        month = (TextView) v.findViewById(R.id.publish_event_first_fragment_month);
        year = (TextView) v.findViewById(R.id.publish_event_first_fragment_year);
        week = (TextView) v.findViewById(R.id.publish_event_first_fragment_day_week);
        country = (TextView) v.findViewById(R.id.publish_event_first_fragment_country);
        city = (EditText) v.findViewById(R.id.publish_event_first_fragment_city);
        cap = (EditText) v.findViewById(R.id.publish_event_first_fragment_cap);
        street = (AutoCompleteTextView) v.findViewById(R.id.publish_event_first_fragment_street);
        street_detail = (EditText) v.findViewById(R.id.publish_event_first_fragment_street_detail);
        phone = (EditText) v.findViewById(R.id.publish_event_first_fragment_phone);
        time = (AutofitTextView) v.findViewById(R.id.publish_event_first_fragment_time);

        icon_country = (ImageView) v.findViewById(R.id.publish_event_first_fragment_country_icon);
        icon_city = (ImageView) v.findViewById(R.id.publish_event_first_fragment_city_icon);
        icon_cap = (ImageView) v.findViewById(R.id.publish_event_first_fragment_cap_icon);
        icon_street = (ImageView) v.findViewById(R.id.publish_event_first_fragment_street_icon);
        icon_street_detail = (ImageView) v.findViewById(R.id.publish_event_first_fragment_street_detail_icon);
        icon_phone = (ImageView) v.findViewById(R.id.publish_event_first_fragment_phone_icon);

        // All icons start greyed; the text watchers and country selection saturate them as fields
        // fill, and the setText calls made while pre-filling trigger the watchers too.
        IndicatorFilters.setSaturation(icon_country, false);
        IndicatorFilters.setSaturation(icon_city, false);
        IndicatorFilters.setSaturation(icon_cap, false);
        IndicatorFilters.setSaturation(icon_street, false);
        IndicatorFilters.setSaturation(icon_street_detail, false);
        IndicatorFilters.setSaturation(icon_phone, false);

        year.setTypeface(Utils.getFont1Light());
        week.setTypeface(Utils.getFont1Light());
        time.setTypeface(Utils.getFont1Light());
        // Created once per view; refreshAutoComplete later configures it and attaches it to
        // street.
        adapterAutoComplete = new GooglePlacesAutocompleteAdapter(getContext(), android.R.layout.simple_list_item_1);
        // Picking a suggestion refines it with the platform Geocoder and then fills city, postal
        // code and street from the refined item.
        street.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,final int position, long id) {

                try{
                    Geocoder gcd = new Geocoder(getContext());
                    // Asks for at most one match for the suggestion's full text; the loop then
                    // overwrites postal code, city and address on the adapter's item only with
                    // non-null values, so any part that is missing keeps the autocomplete value.
                    List<Address> addresses = gcd.getFromLocationName(adapterAutoComplete.getItemAddressComplete(position).getCompleteString(),1);

                    Log.e("locality,cap",addresses.size()+" "+adapterAutoComplete.getItemAddressComplete(position).getAddress()+" "+adapterAutoComplete.getItemAddressComplete(position).getCity()+" , "+adapterAutoComplete.getItemAddressComplete(position).getCountry());
                    for (Address address : addresses) {
                        if(address.getPostalCode()!=null)
                            adapterAutoComplete.getItemAddressComplete(position).setPostal_code(address.getPostalCode());
                        if(address.getLocality()!=null)
                            adapterAutoComplete.getItemAddressComplete(position).setCity(address.getLocality());
                        if(address.getAddressLine(0)!=null)
                            adapterAutoComplete.getItemAddressComplete(position).setAddress(address.getAddressLine(0));

                    }

                }catch(Exception e){
                    // Geocoder failures, for example an IOException when the service cannot be
                    // reached, are only logged, and the fields are then filled from the unrefined
                    // suggestion.
                    e.printStackTrace();
                }

                city.setText(adapterAutoComplete.getItemAddressComplete(position).getCity());
                // The postal code is written only when it is known, so a code the user already
                // typed is not cleared.
                if(adapterAutoComplete.getItemAddressComplete(position).getPostal_code()!=null)
                    cap.setText(adapterAutoComplete.getItemAddressComplete(position).getPostal_code());
                street.setText(adapterAutoComplete.getItemAddressComplete(position).getAddress());
                Utils.hideKeyboard(getContext(), view);
            }
        });

        // Opens the country popup in the publish-event container with the current selection, and
        // rebuilds the label when the popup reports a new list.
        country.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupCountry country_pop = new PopupCountry();
                country_pop.setArray_country_passed(countries_array_pass);
                ((PublishEvent) getActivity()).hideTopButtons();
                country_pop.setListenerOnSelectedcountries(new PopupCountry.ListenerSelectedCountry() {
                    @Override
                    public void onCountrySelected(ArrayList<Country> countries_array) {

                        // Replacing the contents keeps in sync the list the popup was given and
                        // the one that later popups will receive.
                        countries_array_pass.clear();
                        countries_array_pass.addAll(countries_array);

                        Log.d("countrypass", "" + countries_array_pass.size());

                        String country_concat_string = "";

                        // Builds a comma-separated label such as "Italy, France". Each country is
                        // fetched and its name localized, and event_pass, countrySelected and the
                        // autocomplete are updated on every pass, so the last country in the list
                        // wins.
                        for (int i = 0; i < countries_array.size(); i++) {
                            try {
                                // fetchIfNeeded blocks until the object is loaded; a
                                // ParseException skips this country's name, but the separator
                                // after it is still appended.
                                String nameforTextCountry =((Country) countries_array.get(i).fetchIfNeeded()).getName();
                                try {
                                    // English, any unlisted language code and the default case all
                                    // keep getName(); a null language makes the string switch
                                    // throw, and the empty catch swallows that, leaving the
                                    // English name.
                                    switch (((UserExtended) UserExtended.getCurrentUser()).getLanguage()) {
                                        default:
                                        case "en":
                                            break;
                                        case "it":
                                            nameforTextCountry= ((Country) countries_array.get(i).fetchIfNeeded()).getNameIT();
                                            break;
                                        case "fr":
                                            nameforTextCountry=((Country) countries_array.get(i).fetchIfNeeded()).getNameFR();
                                            break;
                                        case "de":
                                            nameforTextCountry=((Country) countries_array.get(i).fetchIfNeeded()).getNameDE();
                                            break;
                                    }
                                }catch (Exception e){

                                }
                                country_concat_string += nameforTextCountry;
                                event_pass.setCountry((Country) countries_array.get(i).fetchIfNeeded());
                                countrySelected=(Country) countries_array.get(i).fetchIfNeeded();
                                refreshAutoComplete(countrySelected);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            if (i == countries_array.size() - 1) {
                                country_concat_string = "" + country_concat_string;
                            } else {
                                country_concat_string += ", ";
                            }
                        }
                        Log.i("countryselect", "countries: " + country_concat_string + " " + countries_array.size());
                        country.setText(country_concat_string);
                        // The label was just set to the empty join, so an empty selection now
                        // restores the prompt text, the placeholder color and the greyed icon.
                        if (countries_array.size() == 0) {
                            country.setText(getResources().getString(R.string.KEY_SELECT));
                            country.setTextColor(Color.parseColor("#999999"));
                            IndicatorFilters.setSaturation(icon_country, false);
                        } else {
                            IndicatorFilters.setSaturation(icon_country, true);
                            country.setTextColor(Color.BLACK);
                        }
                    }
                });
                // Shown with fade animations; the listener set above runs only later, when the
                // popup reports a choice.
                FragmentsHelper.addToListAndDisplayWithCustomAnimation(country_pop, getActivity(), FragmentsHelper.PublishEventContainer, android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        // Each of these watchers reacts to every edit: its icon is saturated while the field has
        // at least one character and greyed once it is emptied.
        city.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    IndicatorFilters.setSaturation(icon_city, true);
                } else {
                    IndicatorFilters.setSaturation(icon_city, false);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        cap.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    IndicatorFilters.setSaturation(icon_cap, true);
                } else {
                    IndicatorFilters.setSaturation(icon_cap, false);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        street.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    IndicatorFilters.setSaturation(icon_street, true);
                } else {
                    IndicatorFilters.setSaturation(icon_street, false);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        street_detail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    IndicatorFilters.setSaturation(icon_street_detail, true);
                } else {
                    IndicatorFilters.setSaturation(icon_street_detail, false);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    IndicatorFilters.setSaturation(icon_phone, true);
                } else {
                    IndicatorFilters.setSaturation(icon_phone, false);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The start comes from the event only when no date has been chosen yet; otherwise it
        // defaults to now plus 37 hours, one hour past the 36-hour minimum that areAllData
        // enforces. Both branches then draw the date labels.
        if (event_pass != null) {
            if (event_pass.getStartTime() != null&&dateSelected==null) {
                dateSelected = Calendar.getInstance();
                dateSelected.setTime(event_pass.getStartTime());
            }
            if (dateSelected == null) {
                dateSelected = Calendar.getInstance();
                dateSelected.add(Calendar.HOUR_OF_DAY,37);
            }
            if (dateSelected != null) {
                refreshDateText();
            }
        }else{
            if (dateSelected == null) {
                dateSelected = Calendar.getInstance();
                dateSelected.add(Calendar.HOUR_OF_DAY,37);
            }
            if (dateSelected != null) {
                refreshDateText();
            }
        }
        ((UserExtended) UserExtended.getCurrentUser()).fetchIfNeededInBackground(new GetCallback<UserExtended>() {
            @Override
            public void done(final UserExtended userFetched, ParseException e) {
                if (e == null) {

                    if (event_pass != null) {
                        // The event's country takes precedence over the user's. Either one becomes
                        // countrySelected, is appended to the popup's list, restricts the
                        // autocomplete and is shown under its localized name.
                        if (event_pass.getCountry() != null) {
                            event_pass.getCountry().fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                @Override
                                public void done(ParseObject parseObject, ParseException e) {
                                    if (parseObject != null) {
                                        countrySelected=((Country)parseObject);
                                        refreshAutoComplete(countrySelected);
                                        countries_array_pass.add((Country) parseObject);
                                        String nameforTextCountry =((Country)parseObject).getName();
                                        try {
                                            switch (((UserExtended) UserExtended.getCurrentUser()).getLanguage()) {
                                                default:
                                                case "en":
                                                    break;
                                                case "it":
                                                    nameforTextCountry=((Country)parseObject).getNameIT();
                                                    break;
                                                case "fr":
                                                    nameforTextCountry=((Country)parseObject).getNameFR();
                                                    break;
                                                case "de":
                                                    nameforTextCountry=((Country)parseObject).getNameDE();
                                                    break;
                                            }
                                        }catch (Exception e2){
                                        }
                                        country.setText(nameforTextCountry);
                                        IndicatorFilters.setSaturation(icon_country, true);

                                    }
                                }
                            });
                        }else if(userFetched.getCountry()!=null){
                            userFetched.getCountry().fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                @Override
                                public void done(ParseObject parseObject, ParseException e) {
                                    if (parseObject != null) {
                                        countrySelected=((Country)parseObject);
                                        refreshAutoComplete(countrySelected);
                                        countries_array_pass.add((Country) parseObject);
                                        String nameforTextCountry =((Country)parseObject).getName();
                                        try {
                                            switch (((UserExtended) UserExtended.getCurrentUser()).getLanguage()) {
                                                default:
                                                case "en":
                                                    break;
                                                case "it":
                                                    nameforTextCountry=((Country)parseObject).getNameIT();
                                                    break;
                                                case "fr":
                                                    nameforTextCountry=((Country)parseObject).getNameFR();
                                                    break;
                                                case "de":
                                                    nameforTextCountry=((Country)parseObject).getNameDE();
                                                    break;
                                            }
                                        }catch (Exception e2){
                                        }
                                        country.setText(nameforTextCountry);
                                        IndicatorFilters.setSaturation(icon_country, true);

                                    }
                                }
                            });
                        }
                        if (event_pass.getCity() != null) {
                            city.setText(event_pass.getCity());
                        } else if (userFetched.getCity() != null) {
                            city.setText(userFetched.getCity());
                        }

                        if (event_pass.getZip() != null) {
                            cap.setText(event_pass.getZip());
                        } else if (userFetched.getZip() != null) {
                            cap.setText(userFetched.getZip());
                        }

                        // An empty event address counts as unset and falls back to the user's
                        // address, whereas city, postal code and phone fall back only when the
                        // event's value is null.
                        if (event_pass.getAddress() != null) {
                            if(!event_pass.getAddress().equals("")) {
                                Log.i("eventaddress", ""+event_pass.getAddress());
                                street.setText(event_pass.getAddress());
                            }else if (userFetched.getAddress() != null) {
                                Log.i("useraddress", ""+userFetched.getAddress());
                                street.setText(userFetched.getAddress());
                            }
                        } else if (userFetched.getAddress() != null) {
                            Log.i("useraddress", ""+userFetched.getAddress());
                            street.setText(userFetched.getAddress());
                        }

                        // Location instructions come only from the event and have no profile
                        // fallback.
                        if (event_pass.getInstructions() != null) {
                            street_detail.setText(event_pass.getInstructions());
                        }

                        if (event_pass.getPhone() != null) {
                            phone.setText(event_pass.getPhone());
                        } else if (userFetched.getPhone() != null) {
                            phone.setText(userFetched.getPhone());
                        }

                    }

                } else {
                    e.printStackTrace();
                }
            }
        });

        // Tapping the date area opens the wheel picker seeded with dateSelected; the picker edits
        // its own copy.
        v.findViewById(R.id.publish_event_first_step_container_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PublishEvent) getActivity()).hideTopButtons();
                TimePickerFragment frag_picker = new TimePickerFragment();
                frag_picker.setDate(dateSelected);
                frag_picker.setListenerDate(new TimePickerFragment.ListenerDate() {
                    @Override
                    public void onDateSelected(Calendar calendar) {
                        //remember duration
                        int minutes=0;
                        if (event_pass != null&&event_pass.getEndTime()!=null&&event_pass.getStartTime()!=null) {
                            // The event's current length in minutes is captured before its start
                            // changes; for example, a start of 18:00 and an end of 20:30 give 150.
                            minutes=(int)TimeUnit.MILLISECONDS.toMinutes(event_pass.getEndTime().getTime()-event_pass.getStartTime().getTime());

                            event_pass.setStartTime(calendar.getTime());
                        }
                        // dateSelected is updated in place, so a Calendar obtained earlier from
                        // getStartTime sees the new value.
                        dateSelected.setTime(calendar.getTime());
                        // The end is shifted to keep the length: with 150 minutes and a new start
                        // of 10:00, the end becomes 12:30.
                        if (event_pass != null&&event_pass.getEndTime()!=null&&event_pass.getStartTime()!=null) {
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(event_pass.getStartTime());
                            cal.add(Calendar.MINUTE, minutes);
                            event_pass.setEndTime(cal.getTime());
                        }
                        // Back is pressed on the publish-event container to leave the picker, and
                        // then the labels are redrawn from the new date.
                        FragmentsHelper.onPressBack(getActivity(), FragmentsHelper.PublishEventContainer);
                        refreshDateText();
                    }
                });
                FragmentsHelper.addToListAndDisplayWithCustomAnimation(frag_picker, getActivity(), FragmentsHelper.PublishEventContainer, android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });


        return v;
    }


    /**
     * Writes the five date labels from dateSelected, with month and weekday names in the device's
     * default locale. For example, the 5th at 9:07 gives the day "05" and the time "09:07", and
     * the year is padded to four digits.
     */
    public  void refreshDateText() {
        Log.i("dateselected", dateSelected.get(Calendar.DATE) + " " + (dateSelected.get(Calendar.MONTH) + 1) + " " + dateSelected.get(Calendar.YEAR) + " " + dateSelected.get(Calendar.HOUR_OF_DAY) + " " + dateSelected.get(Calendar.MINUTE) + " ");
        SimpleDateFormat month_date = new SimpleDateFormat("MMMM",Locale.getDefault());
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());

        day.setText   (String.format("%02d", dateSelected.get(Calendar.DAY_OF_MONTH)));
        month.setText (month_date.format(dateSelected.getTime()));
        year.setText  (String.format("%04d", dateSelected.get(Calendar.YEAR)));
        time.setText  (String.format("%02d", dateSelected.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", dateSelected.get(Calendar.MINUTE)));
        week.setText  (dayFormat.format(dateSelected.getTime()));

    }


    /**
     * Numeric wheel adapter that draws each item in gray at fontSizeDp minus 8, and the wheel's
     * current item at full size in the accent color. It keeps a reference to its wheel so it can
     * ask which item is current.
     */
    private static class DateNumericAdapter extends NumericWheelAdapter {
        // Index of current item
        int currentItem;
        int currentValue;
        WheelView wheel;
        /**
         * Size of the highlighted item; with 23, the other items are drawn at 15 dp.
         */
        int fontSizeDp=33;

        public DateNumericAdapter(Context context, int minValue, int maxValue, int current, WheelView wheel, String format) {
            super(context, minValue, maxValue, format);
            this.currentValue = current;
            setItemResource(R.layout.item_wheel);
            this.wheel = wheel;
        }
        /**
         * The extra argument overrides fontSizeDp; the minutes wheel uses the other constructor
         * and so gets the default of 33.
         */
        public DateNumericAdapter(Context context, int minValue, int maxValue, int current, WheelView wheel, String format,int fontSizeDp) {
            super(context, minValue, maxValue, format);
            this.currentValue = current;
            setItemResource(R.layout.item_wheel);
            this.wheel=wheel;
            this.fontSizeDp=fontSizeDp;
        }

        /**
         * Items are centered by default; callers can align them left or right with setGravity
         * before the wheel draws.
         */
        private int gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

        public void setGravity(int gravity) {
            this.gravity = gravity;
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            currentItem = index;
            TextView view = (TextView) super.getItem(index, cachedView, parent);
            view.setText(getItemText(index));
            view.setLines(1);
            view.setGravity(gravity);
            view.setTypeface(Utils.getFont1Regular());
            view.setTextColor(context.getResources().getColor(R.color.gray));
            // The base size and color are reset on every call because cachedView may be a view
            // that was last drawn as the enlarged current item.
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizeDp - 8);

            // the selected item is drawn larger and highlighted
            if(wheel.getCurrentItem()==index){
                view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizeDp);
                view.setTextColor(context.getResources().getColor(R.color.secondary_color_gradient));
            }
            return view;
        }
    }

    /**
     * Draws a list of strings, here the month names, with the same sizing and highlighting as
     * DateNumericAdapter, plus 5 dp of horizontal padding.
     */
    private static class DateArrayAdapter extends ArrayWheelAdapter<String> {
        int currentItem;
        int currentValue;
        WheelView wheel;
        int fontSizeDp=33;

        public DateArrayAdapter(Context context, String[] items, int current, WheelView wheel) {
            super(context, items);
            this.currentValue = current;
            setItemResource(R.layout.item_wheel);
            this.wheel=wheel;
        }
        public DateArrayAdapter(Context context, String[] items, int current, WheelView wheel,int fontSizeDp) {
            super(context, items);
            this.currentValue = current;
            setItemResource(R.layout.item_wheel);
            this.wheel=wheel;
            this.fontSizeDp=fontSizeDp;
        }

        private int gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

        public void setGravity(int gravity) {
            this.gravity = gravity;
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            TextView view = (TextView) super.getItem(index, cachedView, parent);
            view.setText(getItemText(index));
            view.setGravity(gravity);
            view.setTypeface(Utils.getFont1Regular());
            view.setLines(1);
            view.setPadding(Utils.dpToPx(5.0f),0,Utils.dpToPx(5.0f),0);
            view.setTextColor(context.getResources().getColor(R.color.gray));
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizeDp - 8);

            if(wheel.getCurrentItem()==index){
                view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizeDp);
                view.setTextColor(context.getResources().getColor(R.color.secondary_color_gradient));
            }
            return view;
        }
    }


    /**
     * Rebuilds the day wheel's adapter for the given year and the month wheel's current index,
     * then keeps the day index in range. It is static so that the nested TimePickerFragment can
     * call it.
     */
    private static void updateDays(int year, WheelView month, WheelView day,Context context) {
        Calendar calendar2 = Calendar.getInstance();
        calendar2.set(Calendar.DAY_OF_MONTH, 1); // so that today's 29th to 31st can't roll the month over
        calendar2.set(Calendar.YEAR, year);
        calendar2.set(Calendar.MONTH, month.getCurrentItem());

        // getActualMaximum depends on the year that was set, so February gives 28 or 29 days.
        int maxDays = calendar2.getActualMaximum(Calendar.DAY_OF_MONTH);
        day.setViewAdapter(new DateNumericAdapter(context, 1, maxDays, calendar2.get(Calendar.DAY_OF_MONTH) - 1, day, "%01d",23));
        // Clamps the old day: the 31st (index 30), moved to a 30-day month, becomes day 30 at
        // index 29.
        int curDay = Math.min(maxDays, day.getCurrentItem() + 1);
        day.setCurrentItem(curDay - 1, true);
    }

    /**
     * Wheel-based date and time picker shown as a fragment. setDate seeds a copy of the start; the
     * OK button writes the wheel positions into that copy and passes it to ListenerDate, while the
     * dismiss button only goes back. setListenerDate is needed before OK is pressed.
     */
    public static class TimePickerFragment extends Fragment {

        View v;
        Calendar dateSelectedFragment;
        ListenerDate listenerDate;
        public interface ListenerDate {
            void onDateSelected(Calendar calendar);
        }

        public void setListenerDate(ListenerDate listener_date) {
            this.listenerDate = listener_date;
        }

        /**
         * Copies the time into a new Calendar, so turning the wheels never changes the caller's
         * object directly.
         */
        public void setDate(Calendar calendar) {
            dateSelectedFragment = Calendar.getInstance();
            dateSelectedFragment.setTime(calendar.getTime());
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            v = inflater.inflate(R.layout.popup_date, container, false);
            Utils.setAllFontForLayout(Utils.getFont1Regular(), (ViewGroup) v);
            // Without setDate, the picker starts at the current time.
            if (dateSelectedFragment == null)
                dateSelectedFragment = Calendar.getInstance();
            final WheelView month = (WheelView) v.findViewById(R.id.popup_date_month_wheel);
            final WheelView day = (WheelView) v.findViewById(R.id.popup_date_day_wheel);
            final WheelView year = (WheelView) v.findViewById(R.id.popup_date_year_wheel);
            final WheelView minutes = (WheelView) v.findViewById(R.id.popup_date_minutes_wheel);
            final WheelView hour = (WheelView) v.findViewById(R.id.popup_date_hour_wheel);
            // The day, month, hour and minute wheels wrap around; the year wheel does not.
            day.setCyclic(true);
            month.setCyclic(true);
            minutes.setCyclic(true);
            hour.setCyclic(true);
            v.findViewById(R.id.popup_dismiss).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentsHelper.onPressBack(getActivity(), FragmentsHelper.PublishEventContainer);

                }
            });


            v.findViewById(R.id.popup_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The year index is an offset from the seeded year, so index 2 means two years
                    // later. The day index is one less than the day of the month. The listener
                    // receives this same object, which FirstStep copies with setTime.
                    dateSelectedFragment.set(Calendar.YEAR, dateSelectedFragment.get(Calendar.YEAR) + year.getCurrentItem());
                    dateSelectedFragment.set(Calendar.MONTH, month.getCurrentItem());
                    dateSelectedFragment.set(Calendar.DATE, day.getCurrentItem() + 1);
                    dateSelectedFragment.set(Calendar.MINUTE, minutes.getCurrentItem());
                    dateSelectedFragment.set(Calendar.HOUR_OF_DAY, hour.getCurrentItem());
                    listenerDate.onDateSelected(dateSelectedFragment);
                }
            });

            // refreshes the day wheel and redraws the changed wheel
            OnWheelChangedListener listener = new OnWheelChangedListener() {
                @Override
                public void onChanged(WheelView wheel, int oldValue, int newValue) {
                    updateDays(dateSelectedFragment.get(Calendar.YEAR) + year.getCurrentItem(), month, day, getActivity());

                    if (wheel.getViewAdapter() instanceof AbstractWheelAdapter) {
                        ((AbstractWheelAdapter) wheel.getViewAdapter()).notifyDataChangedEvent();
                        wheel.requestLayout();
                    }
                    Log.i("year current item", year.getCurrentItem() + "");


                }
            };

            ArrayList<String> monthsArr = new ArrayList<>();
            int[] months = new int[]{
                    Calendar.JANUARY,
                    Calendar.FEBRUARY,
                    Calendar.MARCH,
                    Calendar.APRIL,
                    Calendar.MAY,
                    Calendar.JUNE,
                    Calendar.JULY,
                    Calendar.AUGUST,
                    Calendar.SEPTEMBER,
                    Calendar.OCTOBER,
                    Calendar.NOVEMBER,
                    Calendar.DECEMBER};

            // Month names come from SimpleDateFormat in the default locale, with only the first
            // letter upper-cased, so "january" becomes "January".
            for (int i = 0; i < months.length; i++) {
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat month_date = new SimpleDateFormat("MMMM");
                cal.set(Calendar.MONTH, months[i]);
                String month_name = month_date.format(cal.getTime());
                monthsArr.add(month_name.substring(0, 1).toUpperCase() + month_name.substring(1).toLowerCase());
            }


            int curMonth = dateSelectedFragment.get(Calendar.MONTH);

            //Month wheel

            String[] mStringArray = new String[monthsArr.size()];
            String[] mStringArray1 = monthsArr.toArray(mStringArray);


            // The list follows Calendar.MONTH order, with January at index 0, so a wheel index is
            // used directly as the month.
            DateArrayAdapter adp_months = new DateArrayAdapter(getActivity(), mStringArray1, curMonth,month,23);

            adp_months.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

            month.setViewAdapter(adp_months);
            month.setCurrentItem(curMonth);
            month.addChangingListener(listener);

            //YEAR WHEEL

            year.addChangingListener(listener);

            // The year wheel shows the date's year through four years later, five items in all,
            // starting at item 0.
            DateNumericAdapter adp_year = new DateNumericAdapter(getActivity(),dateSelectedFragment.get(Calendar.YEAR) ,dateSelectedFragment.get(Calendar.YEAR)+4, 0,year, "%04d",23);
            adp_year.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

            year.setViewAdapter(adp_year);
            // Item 0 is the seeded year, which keeps the offset arithmetic in the OK handler and
            // in the listener consistent.
            year.setCurrentItem(0);

            //Hour wheel
            hour.addChangingListener(listener);
            // Hour values 0 to 23 map one to one onto wheel indexes, as minutes 0 to 59 do below,
            // so the current values serve directly as indexes.
            DateNumericAdapter adp_hour = new DateNumericAdapter(getActivity(), 0, 23, dateSelectedFragment.get(Calendar.HOUR_OF_DAY), hour, "%02d",33);
            hour.setViewAdapter(adp_hour);
            hour.setCurrentItem(dateSelectedFragment.get(Calendar.HOUR_OF_DAY));

            //Minutes wheel
            minutes.addChangingListener(listener);
            DateNumericAdapter adp_minutes = new DateNumericAdapter(getActivity(), 0, 59, dateSelectedFragment.get(Calendar.MINUTE), minutes, "%02d");
            minutes.setViewAdapter(adp_minutes);
            minutes.setCurrentItem(dateSelectedFragment.get(Calendar.MINUTE));

            //day wheel
            // set current time

            month.setCurrentItem(dateSelectedFragment.get(Calendar.MONTH));
            day.setCurrentItem(dateSelectedFragment.get(Calendar.DAY_OF_MONTH) + 1);
            // The seeded year is used as-is because the year wheel sits at offset 0 at this point.
            FirstStep.updateDays(dateSelectedFragment.get(Calendar.YEAR), month, day, getActivity());
            // Set after updateDays so that the index fits the newly built range; the 15th becomes
            // item 14.
            day.setCurrentItem(dateSelectedFragment.get(Calendar.DATE) - 1);
            // Added after the initial positioning, so the day wheel's own setup calls do not
            // notify it.
            day.addChangingListener(listener);

            //visible items


            month.setVisibleItems(3);
            day.setVisibleItems(3);
            year.setVisibleItems(3);
            hour.setVisibleItems(3);
            minutes.setVisibleItems(3);


            return v;
        }
    }
}
