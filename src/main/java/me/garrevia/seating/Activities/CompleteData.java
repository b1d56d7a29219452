/*
 * Collects first name, surname and email from a user who signed in through a social account, then
 * completes registration by saving them on the current Parse user. onCreate styles the form,
 * prefills the names when the user is Facebook-linked, and wires the register button. A valid
 * submit runs a chain of callbacks in a fixed order: fetch the default Currency, fetch the enabled
 * Countries, pick a country, save the user, call the registerUser cloud function and open Home.
 * Each stage starts only inside the success branch of the one before it, and the failures caught
 * along the way show the same error toast.
 */
package me.garrevia.seating.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import me.garrevia.seating.CustomViews.CustomProgressDialog;
import me.garrevia.seating.ObjectsParse.Country;
import me.garrevia.seating.ObjectsParse.Currency;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

public class CompleteData extends Activity {

    /**
     * Adds an exit animation after the normal finish: the 0 gives the screen underneath no entry
     * animation while this one slides out to the right.
     */
    @Override
    public void finish(){
        super.finish();
        overridePendingTransition(0, android.R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so that the slide-in from the right and the fade-out of the
        // previous screen apply to this launch.
        overridePendingTransition(R.anim.enter_from_right,android.R.anim.fade_out);
        super.onCreate(savedInstanceState);
        Utils.isTablet(this);
        setContentView(R.layout.activity_complete_data);

        // The three fields are final because the click listener below reads them when the button
        // is pressed.
        final EditText name = (EditText)findViewById(R.id.register_name);
        final EditText surname = (EditText)findViewById(R.id.register_surname);
        final EditText email = (EditText)findViewById(R.id.register_email);

        ((TextView) findViewById(R.id.complete_data_text)).setTypeface(Utils.getFont1Black());
        ((TextView) findViewById(R.id.complete_data_content)).setTypeface(Utils.getFont1Regular());
        name.setTypeface(Utils.getFont1Light());
        surname.setTypeface(Utils.getFont1Light());
        email.setTypeface(Utils.getFont1Light());
        ((Button)findViewById(R.id.register_button_register)).setTypeface(Utils.getFont1Regular());

        // Facebook-linked users get a Facebook heading and icon and may get their names prefilled;
        // every other user is treated as a Twitter sign-in and gets no prefill.
        if(ParseFacebookUtils.isLinked(UserExtended.getCurrentUser())){

            // Both the profile and each name part may be null, so each one is checked before it is
            // copied into the form.
            if(Profile.getCurrentProfile()!=null){
                if(Profile.getCurrentProfile().getFirstName()!=null)
                    ((TextView)findViewById(R.id.register_name)).setText(Profile.getCurrentProfile().getFirstName());
                if(Profile.getCurrentProfile().getLastName()!=null)
                    ((TextView)findViewById(R.id.register_surname)).setText(Profile.getCurrentProfile().getLastName());
            }

            ((TextView)findViewById(R.id.complete_data_text)).setText(getResources().getString(R.string.KEY_REGISTER_WITH_FACEBOOK));
            ((ImageView)findViewById(R.id.complete_data_social_icon)).setImageResource(R.drawable.complete_data_facebook);
        }else {
            ((TextView)findViewById(R.id.complete_data_text)).setText(getResources().getString(R.string.KEY_REGISTER_WITH_TWITTER));
            ((ImageView)findViewById(R.id.complete_data_social_icon)).setImageResource(R.drawable.complete_data_twitter);
        }
        findViewById(R.id.register_button_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // All three fields must pass Register.controlText before the email format is
                // checked; if any fails, the outer else branch marks each failing field.
                if(Register.controlText(name)&&Register.controlText(surname)&&Register.controlText(email)){

                    if(Utils.isValidEmail(email.getText().toString())) {
                        // Storing the Facebook profile link is best effort: if the current profile
                        // is null the call throws, the exception is caught and logged, and
                        // registration goes on without the link.
                        try {

                            if (ParseFacebookUtils.isLinked(UserExtended.getCurrentUser()) && Profile.getCurrentProfile().getLinkUri()!=null)
                                ((UserExtended) UserExtended.getCurrentUser()).setFacebookProfile(Profile.getCurrentProfile().getLinkUri().toString());

                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                        ((UserExtended) UserExtended.getCurrentUser()).setUsername(email.getText().toString());
                        ((UserExtended) UserExtended.getCurrentUser()).setFirstName(name.getText().toString());
                        ((UserExtended) UserExtended.getCurrentUser()).setLastName(surname.getText().toString());
                        ((UserExtended) UserExtended.getCurrentUser()).setLanguage(Utils.getLanguageISO2(Locale.getDefault()).toLowerCase());
                        ((UserExtended) UserExtended.getCurrentUser()).setFavoritesArePublic(true);

                        // The user fields set above exist only in memory; nothing is sent to the
                        // server until both lookups succeed and saveInBackground runs.
                        ParseQuery<Currency> query = ParseQuery.getQuery(Currency.class);
                        query.whereEqualTo("isDefault", true);
                        query.getFirstInBackground(new GetCallback<Currency>() {
                            public void done(final Currency currency, ParseException e) {
                                try {
                                    if (e != null) {
                                        e.printStackTrace();
                                        Toast.makeText(CompleteData.this, getResources().getString(R.string.error_complete_data), Toast.LENGTH_SHORT).show();
                                    } else {
                                        // The dialog is shown only after the currency lookup
                                        // succeeds and cannot be cancelled, so the user stays on
                                        // this screen while the country lookup and the save run;
                                        // the success and error branches below dismiss it.
                                        final CustomProgressDialog progress_register = new CustomProgressDialog(CompleteData.this);
                                        progress_register.setCancelable(false);
                                        progress_register.setMessage(getResources().getString(R.string.registration_progress));
                                        progress_register.show();

                                        // Only Country rows whose enabled column is true are
                                        // candidates for the user's country.
                                        ParseQuery<Country> queryCountry = ParseQuery.getQuery(Country.class);
                                        queryCountry.whereEqualTo("enabled", true);
                                        queryCountry.findInBackground(new FindCallback<Country>() {
                                            public void done(List<Country> objects, ParseException e) {
                                                try {
                                                    if (e != null) {
                                                        progress_register.dismiss();
                                                        e.printStackTrace();
                                                        Toast.makeText(CompleteData.this, getResources().getString(R.string.error_complete_data), Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        Country rightCountry = null;
                                                        Country itaCountry = null;
                                                        // One pass remembers the row whose code matches the
                                                        // value Utils.getLanguageISO2 gives for the default
                                                        // locale, and the row coded it; both sides are
                                                        // lowercased, so case does not matter. Example: with
                                                        // enabled codes IT and FR, a value of fr picks FR,
                                                        // while de matches nothing and falls back to IT. If
                                                        // neither is found, the country is set to null.
                                                        for (int i = 0; i < objects.size(); i++) {
                                                            Log.i("country", "" + objects.get(i).getCode());
                                                            if (objects.get(i).getCode().toLowerCase().equals(Utils.getLanguageISO2(Locale.getDefault()).toLowerCase()))
                                                                rightCountry = objects.get(i);
                                                            if (objects.get(i).getCode().toLowerCase().equals("it"))
                                                                itaCountry = objects.get(i);
                                                        }
                                                        // Fall back to Italy when the device country is not enabled
                                                        if (rightCountry == null)
                                                            rightCountry = itaCountry;

                                                        ((UserExtended) UserExtended.getCurrentUser()).setCountry(rightCountry);
                                                        ((UserExtended) UserExtended.getCurrentUser()).setCurrency(currency);

                                                        // One save sends the name, email-as-username,
                                                        // language, favorites flag, country and currency
                                                        // together.
                                                        UserExtended.getCurrentUser().saveInBackground(new SaveCallback() {
                                                            public void done(ParseException e) {
                                                                try {
                                                                    if (e == null) {
                                                                        progress_register.dismiss();

                                                                        HashMap<String, Object> params = new HashMap<String, Object>();
                                                                        // The cloud function is called with an empty
                                                                        // parameter map and no callback, so Home opens
                                                                        // without waiting for its result.
                                                                        ParseCloud.callFunctionInBackground("registerUser", params);

                                                                        // Home opens with a fade transition only after the
                                                                        // save has succeeded.
                                                                        startActivity(new Intent(CompleteData.this, Home.class));
                                                                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                                                    } else {
                                                                        e.printStackTrace();
                                                                        Toast.makeText(CompleteData.this, getResources().getString(R.string.error_complete_data), Toast.LENGTH_SHORT).show();
                                                                        progress_register.dismiss();
                                                                    }
                                                                } catch (Exception eee) {
                                                                    eee.printStackTrace();
                                                                }
                                                            }
                                                        });
                                                    }
                                                } catch (Exception error) {
                                                    progress_register.dismiss();
                                                    error.printStackTrace();
                                                    Toast.makeText(CompleteData.this, getResources().getString(R.string.error_complete_data), Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });

                                    }
                                }catch(Exception ee){}
                            }
                        });
                    }else{
                        // Reached only when all three fields passed controlText but the email
                        // failed Utils.isValidEmail.
                        email.setError(CompleteData.this.getString(R.string.KEY_REGISTER_EMAIL_NOT_VALID));
                    }
                }else{

                    // Each field is checked on its own, so every field that fails gets its own
                    // error message, not just the first one.
                    if (!Register.controlText(name))
                        name.setError(CompleteData.this.getString(R.string.KEY_REGISTER_INSERT_NAME));

                    if (!Register.controlText(surname))
                        surname.setError(CompleteData.this.getString(R.string.KEY_REGISTER_INSERT_SURNAME));

                    if (!Register.controlText(email))
                        email.setError(CompleteData.this.getString(R.string.KEY_REGISTER_INSERT_EMAIL));

                }
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Logs 'install' and 'app activate' App Events.
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Logs 'app deactivate' App Event.
        AppEventsLogger.deactivateApp(this);
    }

}
