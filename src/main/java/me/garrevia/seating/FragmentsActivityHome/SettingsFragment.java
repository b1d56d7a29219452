/*
 * Builds a settings screen that reads and writes preferences of the current Parse user and of the
 * device. Two Parse queries fill a language spinner and a currency spinner, with labels localized
 * to the user's language code, preselect the user's stored value and save any new choice back to
 * the user. A changed language also switches the app locale and, when the user already had a
 * language, restarts the host activity. A toggle stores whether favorites are public, and six
 * notification toggles subscribe or unsubscribe Parse push channels, recording each flag in
 * default shared preferences only after the push call succeeds. CustomArrayAdapter draws the rows
 * of both spinners.
 */
package me.garrevia.seating.FragmentsActivityHome;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.CustomViews.CustomProgressDialog;
import me.garrevia.seating.CustomViews.DialogTwoButtons;
import me.garrevia.seating.ObjectsParse.Currency;
import me.garrevia.seating.ObjectsParse.Language;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

/**
 * The fragment keeps no settings state of its own: every value is read from and written to the
 * current user object or the default shared preferences, so a new instance always rebuilds the
 * screen from those stores.
 */
public class SettingsFragment extends Fragment {

    /**
     * Holds the inflated root; onCreateView reassigns it on each call and returns it, and the
     * click listeners further down take a parameter also named v that hides this field inside
     * them.
     */
    View v;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState){

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching here as well would add it twice.
        v = inflater.inflate(R.layout.settings_fragment, container, false);

            /*
             * FONTS
             */
        Utils.setAllFontForLayout(Utils.getFont1Regular(), (ViewGroup)v);

            /*
             * SPINNER SELECT LANGUAGE
             */
        final Spinner language_spinner = (Spinner) v.findViewById(R.id.settings_spinner_language);
        // CACHE_ELSE_NETWORK serves a cached result when one exists and goes to the network only
        // otherwise, so the list shown can lag behind the server until the cache is cleared.
        ParseQuery<Language> query_language = ParseQuery.getQuery(Language.class);
        query_language.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        // The spinner is filled and wired only inside this callback, so until the query returns
        // the spinner has no adapter and no listener.
        query_language.findInBackground(new FindCallback<Language>() {
            @Override
            public void done(final List<Language> list, ParseException e) {

                // Any exception thrown while building the spinner is caught and dropped here,
                // which leaves the spinner empty or partly set up with no message to the user.
                try {
                    if (e != null) {

                        e.printStackTrace();

                    } else {

                        // Labels are added in the same order as the query results, so spinner
                        // position i always maps to list.get(i); the preselection loop and the
                        // selection listener both rely on that.
                        List<String> list_spinner = new ArrayList<>();

                        for (Language lang : list) {

                            // The base name is the fallback whenever no localized name applies.
                            String nameforTextLanguage = lang.getName();

                            try {

                                // Only the codes "it", "fr" and "de" pick a localized name, and
                                // only when that name is non-null; for example a user with "fr"
                                // and a language whose French name is null keeps the base name. A
                                // null user language makes the switch throw a
                                // NullPointerException, which the empty catch swallows, so the
                                // base name stays.
                                switch (((UserExtended) UserExtended.getCurrentUser()).getLanguage()) {
                                    case "it":
                                        if (lang.getNameIT() != null)
                                            nameforTextLanguage = lang.getNameIT();
                                        break;
                                    case "fr":
                                        if (lang.getNameFR() != null)
                                            nameforTextLanguage = lang.getNameFR();
                                        break;
                                    case "de":
                                        if (lang.getNameDE() != null)
                                            nameforTextLanguage = lang.getNameDE();
                                        break;
                                }

                            } catch (Exception ex) {
                            }


                            // Exactly one label is added per language, even when the lookup
                            // failed, which keeps the index alignment with list intact.
                            list_spinner.add(nameforTextLanguage);

                        }

                        // The adapter shares list_spinner by reference and reads its labels by
                        // position when drawing rows.
                        CustomArrayAdapter dataAdapter = new CustomArrayAdapter(getContext(), R.layout.spinner_item, list_spinner);
                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        language_spinner.setAdapter(dataAdapter);

                        // Selects the entry whose code equals the user's language; if several
                        // match, the last one wins, and if none match or the user has no language
                        // the spinner stays at position 0.
                        for (int i = 0; i < list.size(); i++) {

                            if (((UserExtended) UserExtended.getCurrentUser()).getLanguage()!=null && ((UserExtended) UserExtended.getCurrentUser()).getLanguage().equals(list.get(i).getCode()))
                                    language_spinner.setSelection(i);
                        }

                        // The listener is attached only after setSelection, so initial_position
                        // below records the preselected index.
                        language_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                            // Built further down, after the save has been started; the save
                            // callback dismisses it on error and depends on this assignment having
                            // happened before the callback runs on the main thread.
                            DialogTwoButtons dialog_restart;
                            // The spinner delivers the selection it starts on without any choice by
                            // the user.
                            int initial_position = language_spinner.getSelectedItemPosition();

                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {

                                // With a stored language, only a selection whose code differs
                                // acts; the initial callback for the preselected entry matches and
                                // does nothing. Example: user "it" picking the French entry gives
                                // "fr" not equal to "it", so the save and restart run.
                                if (((UserExtended) UserExtended.getCurrentUser()).getLanguage()!=null) {

                                    if (!((UserExtended) UserExtended.getCurrentUser()).getLanguage().equals(list.get(position).getCode())) {

                                        // Not cancelable, so the user cannot interact with the
                                        // screen while the save and restart are pending.
                                        final CustomProgressDialog progressRestart = new CustomProgressDialog(getActivity());
                                        progressRestart.setCancelable(false);
                                        progressRestart.setMessage((getResources().getString(R.string.restart_progress)));
                                        progressRestart.show();

                                        ((UserExtended) UserExtended.getCurrentUser()).setLanguage(list.get(position).getCode());
                                        // The locale is applied and the activity restarted in this
                                        // callback whether or not the save succeeded, as long as the
                                        // fragment still has its activity. When e is non-null, the
                                        // code after the if block still runs.
                                        UserExtended.getCurrentUser().saveInBackground(new SaveCallback() {
                                            @Override
                                            public void done(ParseException e) {

                                                // The error branch dismisses the dialog but does not
                                                // return, so the locale switch and restart below
                                                // still run.
                                                if (e != null) {
                                                    e.printStackTrace();
                                                    dialog_restart.dismiss();
                                                }
                                                // Without an activity the callback stops here, and
                                                // nothing after this line runs, including dismissal
                                                // of the progress dialog.
                                                if (getActivity() == null) return;

                                                // position is final and captured, so the code
                                                // applied is the one chosen when the save started.
                                                String languageToLoad = list.get(position).getCode();
                                                Locale locale = new Locale(languageToLoad);
                                                Locale.setDefault(locale);
                                                // Changes the activity's own current configuration
                                                // in place, sets the new locale on it and pushes it
                                                // back so resource lookups use the new language
                                                // before the restart.
                                                Configuration config = getActivity().getResources().getConfiguration();
                                                config.locale = locale;
                                                getActivity().getResources().updateConfiguration(config, null);
                                                getActivity().onConfigurationChanged(config);

                                            // Dismissed before finish so the dialog is not left
                                            // attached to a finishing activity.
                                            progressRestart.dismiss();

                                            // Restart the activity to apply the new language
                                            Intent intent = getActivity().getIntent();
                                            // The launch intent is reused, so its original extras
                                            // carry over to the new instance along with the
                                            // boolean extra "settings" set to true.
                                            intent.putExtra("settings", true);
                                            // Finishing and starting the same intent recreates the
                                            // activity so every layout is inflated again with the
                                            // new locale.
                                            getActivity().finish();
                                            getActivity().startActivity(intent);
                                            // Zero animations make the restart appear as an
                                            // in-place refresh instead of a screen transition.
                                            getActivity().overridePendingTransition(0, 0);
                                            }
                                        });

                                        // Both buttons only dismiss the dialog; neither one
                                        // changes the language or triggers the restart.
                                        dialog_restart = new DialogTwoButtons(getContext(), (getResources().getString(R.string.restart)).toUpperCase(), getResources().getString(R.string.restart_app),
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dialog_restart.dismiss();
                                                    }
                                                },
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dialog_restart.dismiss();
                                                    }
                                                }
                                        );
                                    }

                                } else if (position != initial_position) {
                                    ((UserExtended)UserExtended.getCurrentUser()).setLanguage(list.get(position).getCode());
                                    // When the user has no language yet, a selection the user
                                    // makes stores the chosen code. This path does not restart the
                                    // activity, and the save result is not checked.
                                    UserExtended.getCurrentUser().saveInBackground();

                                    // Unlike the other branch, a fresh Configuration holding only
                                    // the locale is applied to this fragment's resources with the
                                    // current display metrics, and the activity is not restarted;
                                    // the Toast asks the user to restart instead.
                                    String languageToLoad = list.get(position).getCode();
                                    Locale locale = new Locale(languageToLoad);
                                    Locale.setDefault(locale);
                                    Configuration config = new Configuration();
                                    config.locale = locale;
                                    getResources().updateConfiguration(config, getResources().getDisplayMetrics());

                                    // Shows the same restart_app text used by the dialog, as a
                                    // short toast.
                                    Toast.makeText(getContext(), R.string.restart_app, Toast.LENGTH_SHORT).show();
                                }

                            }

                            // Nothing is done when the selection is cleared.
                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });

                    }

                } catch (Exception ex) {}

            }
        });

            /*
             * SPINNER SELECT CURRENCY
             */
        final Spinner currency_spinner = (Spinner) v.findViewById(R.id.settings_spinner_currency);
        // Same cache-first policy as the language query, so currencies may also come from a cached
        // result.
        ParseQuery<Currency> query_currency = ParseQuery.getQuery(Currency.class);
        query_currency.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query_currency.findInBackground(new FindCallback<Currency>() {
            @Override
            public void done(final List<Currency> list, ParseException e) {

                // As with languages, any exception during setup is swallowed and the spinner may
                // stay empty.
                try {
                    if (e != null) {

                        e.printStackTrace();

                    } else {

                        List<String> list_spinner = new ArrayList<>();

                        for (Currency currency : list) {

                            String nameforTextCurrency = currency.getName();

                            try {

                                // Same rule as for languages: "it", "fr" or "de" with a non-null
                                // localized name replace the base name, and a null language code
                                // falls through the catch to keep it.
                                switch (((UserExtended) UserExtended.getCurrentUser()).getLanguage()) {
                                    case "it":
                                        if (currency.getNameIT() != null)
                                            nameforTextCurrency = currency.getNameIT();
                                        break;
                                    case "fr":
                                        if (currency.getNameFR() != null)
                                            nameforTextCurrency = currency.getNameFR();
                                        break;
                                    case "de":
                                        if (currency.getNameDE() != null)
                                            nameforTextCurrency = currency.getNameDE();
                                        break;
                                }

                            } catch (Exception ex) {}


                            // One label per currency keeps position i aligned with list.get(i) for
                            // the listener below.
                            list_spinner.add(nameforTextCurrency);

                        }

                        // Both spinners use this adapter, so their rows look alike.
                        CustomArrayAdapter dataAdapter = new CustomArrayAdapter(getContext(), R.layout.spinner_item, list_spinner);
                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        currency_spinner.setAdapter(dataAdapter);

                        // Currencies are matched by objectId, so the user's stored currency object
                        // matches the entry returned by the query even when the two are different
                        // instances.
                        Currency curr_control = ((UserExtended)UserExtended.getCurrentUser()).getCurrency();

                        // Selects the matching currency, the last one if several match; with no
                        // stored currency the spinner stays at position 0.
                        for (int i = 0; i < list.size(); i++)
                            if (curr_control != null && curr_control.getObjectId().equals(list.get(i).getObjectId()))
                                currency_spinner.setSelection(i);

                        // There is no initial-position guard here, so the callback for the
                        // preselected entry also sets and saves the currency; a user with no
                        // currency gets the first entry stored that way.
                        currency_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                ((UserExtended) UserExtended.getCurrentUser()).setCurrency(list.get(position));
                                // The filters are refreshed only after the save succeeds, so they
                                // read the new currency from the user.
                                UserExtended.getCurrentUser().saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {

                                        // On failure the user object keeps the new currency
                                        // locally, but the refresh is skipped.
                                        if (e != null)
                                            e.printStackTrace();
                                        else
                                            Home.refreshFiltersPager();
                                    }
                                });
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });

                    }

                } catch (Exception ex) {}

            }
        });

            /*
             * BUTTON PUBLIC FAVORITES
             */
        final ToggleButton toggle_favorites = (ToggleButton)v.findViewById(R.id.settings_favorites_are_public);
        // A null flag means the value was never set, and the toggle keeps its layout default;
        // setChecked runs before the listener is attached, so loading the state causes no save.
        if (((UserExtended)UserExtended.getCurrentUser()).getFavoritesArePublic()!=null)
            toggle_favorites.setChecked(((UserExtended)UserExtended.getCurrentUser()).getFavoritesArePublic());
        // Every flip updates the user locally and starts a save.
        toggle_favorites.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                ((UserExtended)UserExtended.getCurrentUser()).setFavoritesArePublic(isChecked);
                // saveInBackground reports its errors asynchronously and no callback is passed, so
                // this catch only sees exceptions thrown while the save is being started.
                try {
                    ((UserExtended)UserExtended.getCurrentUser()).saveInBackground();
                } catch (Exception ex){
                    // Only the stack trace is printed, and the toggle keeps its new state.
                    ex.printStackTrace();
                }
            }
        });

            /*
             * PUSH NOTIFICATION
             */
        final ToggleButton toggle_new_message = (ToggleButton) v.findViewById(R.id.settings_notification_new_message);
        // Each toggle stands for one push channel and has its own preference key, listed in the
        // listeners below.
        final ToggleButton toggle_star_event = (ToggleButton) v.findViewById(R.id.settings_notification_star_event);
        final ToggleButton toggle_like_event = (ToggleButton) v.findViewById(R.id.settings_notification_like_event);
        final ToggleButton toggle_follow_user = (ToggleButton) v.findViewById(R.id.settings_notification_follow_user);
        final ToggleButton toggle_new_review = (ToggleButton) v.findViewById(R.id.settings_notification_new_review);
        final ToggleButton toggle_buy_event = (ToggleButton) v.findViewById(R.id.settings_notification_buy_event);

        // The six flags live in the default shared preferences of the device and not on the user
        // object, so they follow the installation rather than the account.
        final SharedPreferences pref_notification = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Missing keys read as false, so a fresh install shows every notification off; the states
        // are set before any listener exists, so loading makes no push calls.
        toggle_new_message.setChecked(pref_notification.getBoolean("new_message",false));
        toggle_star_event.setChecked(pref_notification.getBoolean("star_event",false));
        toggle_like_event.setChecked(pref_notification.getBoolean("like_event",false));
        toggle_follow_user.setChecked(pref_notification.getBoolean("follow_user",false));
        toggle_new_review.setChecked(pref_notification.getBoolean("new_review",false));
        toggle_buy_event.setChecked(pref_notification.getBoolean("buy_event",false));

        // Flipping the toggle subscribes to or unsubscribes from the "NEW_MESSAGE" channel. The
        // preference is written only on success, so after a failure the toggle shows the new state
        // while the stored flag keeps the old one, and the next time the screen is built the
        // toggle shows the stored value.
        toggle_new_message.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

                // isChecked is final so the callback stores the state that started this push call,
                // even if the toggle is flipped again before it returns.
                final SaveCallback saveCB = new SaveCallback() {
                    @Override
                    public void done(ParseException e) {

                        if (e != null)
                            e.printStackTrace();
                        else {
                            SharedPreferences.Editor edit_pref = pref_notification.edit();
                            edit_pref.putBoolean("new_message", isChecked);
                            // commit writes synchronously and returns only when the value is
                            // stored.
                            edit_pref.commit();
                        }

                    }
                };

                // The subscribe and unsubscribe calls share one callback, so both paths record
                // isChecked the same way.
                if(isChecked){
                    ParsePush.subscribeInBackground("NEW_MESSAGE", saveCB);
                } else {
                    ParsePush.unsubscribeInBackground("NEW_MESSAGE", saveCB);
                }
            }
        });

        // Same pattern for the "STAR_EVENT" channel and the "star_event" key: push call first,
        // preference written only on success.
        toggle_star_event.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

                final SaveCallback saveCB = new SaveCallback() {
                    @Override
                    public void done(ParseException e) {

                        if (e != null)
                            e.printStackTrace();
                        else {
                            SharedPreferences.Editor edit_pref = pref_notification.edit();
                            edit_pref.putBoolean("star_event", isChecked);
                            edit_pref.commit();
                        }

                    }
                };

                if(isChecked){
                    ParsePush.subscribeInBackground("STAR_EVENT", saveCB);
                } else {
                    ParsePush.unsubscribeInBackground("STAR_EVENT", saveCB);
                }
            }
        });

        // Same pattern for the "LIKE_EVENT" channel and the "like_event" key.
        toggle_like_event.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

                final SaveCallback saveCB = new SaveCallback() {
                    @Override
                    public void done(ParseException e) {

                        if (e != null)
                            e.printStackTrace();
                        else {
                            SharedPreferences.Editor edit_pref = pref_notification.edit();
                            edit_pref.putBoolean("like_event", isChecked);
                            edit_pref.commit();
                        }

                    }
                };

                if(isChecked){
                    ParsePush.subscribeInBackground("LIKE_EVENT", saveCB);
                } else {
                    ParsePush.unsubscribeInBackground("LIKE_EVENT", saveCB);
                }
            }
        });

        // Same pattern for the "FOLLOW_USER" channel and the "follow_user" key.
        toggle_follow_user.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

                final SaveCallback saveCB = new SaveCallback() {
                    @Override
                    public void done(ParseException e) {

                        if (e != null)
                            e.printStackTrace();
                        else {
                            SharedPreferences.Editor edit_pref = pref_notification.edit();
                            edit_pref.putBoolean("follow_user", isChecked);
                            edit_pref.commit();
                        }

                    }
                };

                if(isChecked){
                    ParsePush.subscribeInBackground("FOLLOW_USER", saveCB);
                } else {
                    ParsePush.unsubscribeInBackground("FOLLOW_USER", saveCB);
                }
            }
        });

        // Same pattern for the "NEW_REVIEW" channel and the "new_review" key.
        toggle_new_review.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

                final SaveCallback saveCB = new SaveCallback() {
                    @Override
                    public void done(ParseException e) {

                        if (e != null)
                            e.printStackTrace();
                        else {
                            SharedPreferences.Editor edit_pref = pref_notification.edit();
                            edit_pref.putBoolean("new_review", isChecked);
                            edit_pref.commit();
                        }

                    }
                };

                if(isChecked){
                    ParsePush.subscribeInBackground("NEW_REVIEW", saveCB);
                } else {
                    ParsePush.unsubscribeInBackground("NEW_REVIEW", saveCB);
                }
            }
        });

        // Same pattern for the "BUY_EVENT" channel and the "buy_event" key.
        toggle_buy_event.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

                final SaveCallback saveCB = new SaveCallback() {
                    @Override
                    public void done(ParseException e) {

                        if (e != null)
                            e.printStackTrace();
                        else {
                            SharedPreferences.Editor edit_pref = pref_notification.edit();
                            edit_pref.putBoolean("buy_event", isChecked);
                            edit_pref.commit();
                        }

                    }
                };

                if(isChecked){
                    ParsePush.subscribeInBackground("BUY_EVENT", saveCB);
                } else {
                    ParsePush.unsubscribeInBackground("BUY_EVENT", saveCB);
                }

            }
        });

        // The listeners set up above stay attached to views inside this root.
        return v;
    }

    /*
     * CLASSE COSTUM ARRAY ADAPTER
     */
    public class CustomArrayAdapter extends ArrayAdapter<String> {

        /**
         * Used only to get the layout inflater service when a row is drawn.
         */
        private Context context;
        /**
         * The same list given to the superclass; getCustomView reads labels from it by position,
         * so it must stay aligned with the adapter's item count.
         */
        private List<String> objects;

        public CustomArrayAdapter(Context context, int resourceId, List<String> objects) {
            super(context, resourceId, objects);
            this.objects = objects;
            this.context = context;
        }

        // It gets a View that displays in the drop down popup the data at the specified position
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The drop-down rows and the closed spinner both go through getCustomView, so the font
            // and the first-row color apply to each.
            return getCustomView(position, convertView, parent);
        }

        // It gets a View that displays the data at the specified position
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        // Metodo rieutilizzabile
        public View getCustomView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call and convertView is never reused, which also
            // means no styling carries over from one row to another.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = inflater.inflate(R.layout.spinner_item, parent, false);

            // The cast assumes the root of spinner_item is a TextView; any other root would throw
            // a ClassCastException here.
            TextView label = (TextView) row;

            label.setText(objects.get(position));
            label.setTypeface(Utils.getFont1Regular());

            // Only position 0 is forced to black, and the other rows keep the layout's text color.
            // For example, if the first language in the list is shown in the closed spinner, its
            // label is black, while the second entry keeps the default color.
            if (position == 0 )
                label.setTextColor(Color.BLACK);

            return row;
        }

    }

}
