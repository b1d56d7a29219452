/*
 * Signs a user in by email and password, Facebook or Twitter through the Parse SDK, then opens the
 * home screen or a profile-completion screen. onCreate styles the widgets and wires every button.
 * The social callbacks save the device language for new accounts, reject returning users flagged
 * as banned, and record in default shared preferences whether Facebook was used. Registration is
 * started for a result, and onActivityResult opens home when it succeeds and passes every result
 * on to ParseFacebookUtils. onResume and onPause pair the Facebook app-event activate and
 * deactivate calls.
 */
package me.garrevia.seating.Activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import me.garrevia.seating.CustomViews.CustomProgressDialog;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

public class Login extends Activity {
    /**
     * Result code that Register must set for onActivityResult to open Home. It holds the same
     * value, 10, as the request code below, so the two are told apart only by which parameter each
     * is compared with.
     */
    public static int RESULT_SUCCESS =  10;
    /**
     * Request code used when Register is started for a result; onActivityResult checks it together
     * with RESULT_SUCCESS.
     */
    public static int REQUEST_LAUNCH_HOME =  10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        super.onCreate(savedInstanceState);
        Utils.isTablet(this);
        setContentView(R.layout.activity_login);

        // The fields are final so the anonymous click listeners below can read them.
        final EditText email=(EditText) findViewById(R.id.login_email);
        email.setTypeface(Utils.getFont1Light());
        final EditText password=(EditText) findViewById(R.id.login_password);
        password.setTypeface(Utils.getFont1Light());
        ((TextView) findViewById(R.id.login_lost_password)).setTypeface(Utils.getFont1Bold());
        ((Button) findViewById(R.id.button_register)).setTypeface(Utils.getFont1Regular());
        ((Button) findViewById(R.id.button_login)).setTypeface(Utils.getFont1Regular());
        ((Button) findViewById(R.id.login_twitter_text)).setTypeface(Utils.getFont1Regular());
        ((Button) findViewById(R.id.login_facebook_text)).setTypeface(Utils.getFont1Regular());
        ((TextView) findViewById(R.id.login_or_text)).setTypeface(Utils.getFont1Regular());
        ((TextView) findViewById(R.id.login_text_copyright)).setTypeface(Utils.getFont1Regular());

        // Used only by the email/password login. Because it is not cancelable, a back press cannot
        // close it, so only the dismiss in the login callback closes it.
        final CustomProgressDialog login_loading= new CustomProgressDialog(this);
        login_loading.setIndeterminate(true);
        login_loading.setMessage(getResources().getString(R.string.loading_login));
        login_loading.setCancelable(false);

        findViewById(R.id.button_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started for a result so that onActivityResult can go straight to Home when
                // Register returns RESULT_SUCCESS.
                startActivityForResult(new Intent(Login.this, Register.class), REQUEST_LAUNCH_HOME);
                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
            }
        });

        findViewById(R.id.login_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only public_profile is requested. The callback does not assume email or names
                // exist and sends the user to CompleteData when any of them is null.
                List<String> permissions = Arrays.asList("public_profile");
                ParseFacebookUtils.logInWithReadPermissionsInBackground(Login.this, permissions, new LogInCallback() {
                    @Override
                    public void done(final ParseUser user, ParseException err) {
                        // A null user with a null error ends the flow silently. Only a non-null
                        // error shows the Facebook-specific failure toast and prints the trace.
                        if (user == null) {
                            if (err!=null){
                                Toast.makeText(Login.this, getResources().getString(R.string.KEY_LOGIN_WRONG_DATA_FB),Toast.LENGTH_SHORT).show();
                                err.printStackTrace();
                            }
                        } else {
                            // New accounts skip the ban check. They get the device language stored
                            // and saved before navigation.
                            if (user.isNew()) {
                                SharedPreferences.Editor edit_pref = PreferenceManager.getDefaultSharedPreferences(Login.this).edit();
                                // true marks a Facebook session; the Twitter branches write false
                                // under the same "use_facebook" key. commit writes synchronously
                                // before the next screen starts.
                                edit_pref.putBoolean("use_facebook", true);
                                edit_pref.commit();

                                ((UserExtended)user).setLanguage(Utils.getLanguageISO2(Locale.getDefault()));
                                // The save runs in the background and is not awaited; navigation
                                // below goes ahead at once.
                                user.saveInBackground();
                                // Home opens only when email, first name and last name are all
                                // non-null; otherwise CompleteData collects them. An empty string
                                // still passes this check.
                                if (user.getEmail()!=null && ((UserExtended)user).getFirstName()!=null && ((UserExtended)user).getLastName()!=null){
                                    Intent open_home = new Intent(Login.this, Home.class);
                                    // finish() right after makes sure back from the next screen
                                    // does not return to this login form.
                                    open_home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(open_home);
                                    Login.this.finish();
                                    // Called after finish so the fade applies to leaving this
                                    // screen.
                                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                }else{
                                    Intent open_complete_data = new Intent(Login.this, CompleteData.class);
                                    open_complete_data.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(open_complete_data);
                                    Login.this.finish();
                                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                }
                            } else {

                                // getBanned returns a Boolean that can be null, and null counts as
                                // not banned. A banned user is logged out at once, discarding the
                                // session Parse just created, and stays on this screen with a
                                // toast.
                                if(((UserExtended)user).getBanned()!=null && ((UserExtended)user).getBanned()){
                                    UserExtended.logOut();
                                    Toast.makeText(Login.this,getResources().getString(R.string.user_banned), Toast.LENGTH_SHORT).show();
                                }else{
                                    // The preference is written only after the ban check passes,
                                    // so banned users leave it unchanged.
                                    SharedPreferences.Editor edit_pref = PreferenceManager.getDefaultSharedPreferences(Login.this).edit();
                                    edit_pref.putBoolean("use_facebook", true);
                                    edit_pref.commit();

                                    if (user.getEmail() != null && ((UserExtended)user).getFirstName()!=null && ((UserExtended)user).getLastName()!= null) {
                                        Intent open_home = new Intent(Login.this, Home.class);
                                        open_home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(open_home);
                                        Login.this.finish();
                                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                    } else {
                                        Intent open_complete_data = new Intent(Login.this, CompleteData.class);
                                        open_complete_data.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(open_complete_data);
                                        Login.this.finish();
                                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                    }

                                }
                            }
                        }
                    }
                });
            }
        });
        findViewById(R.id.login_twitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the Facebook flow: the same null and error handling, language save for
                // new accounts, ban check for returning users and completeness routing. It differs
                // only in the toast string and in writing use_facebook as false.
                ParseTwitterUtils.logIn(Login.this, new LogInCallback(){

                    @Override
                    public void done(final ParseUser user, ParseException e) {
                        if (user == null) {
                            if (e!=null){
                                Toast.makeText(Login.this, getResources().getString(R.string.KEY_LOGIN_WRONG_DATA_TW),Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        } else {
                            if(user.isNew()) {
                                SharedPreferences.Editor edit_pref= PreferenceManager.getDefaultSharedPreferences(Login.this).edit();
                                // false tells later readers of "use_facebook" that this session is
                                // not from Facebook.
                                edit_pref.putBoolean("use_facebook", false);
                                edit_pref.commit();

                                ((UserExtended)user).setLanguage(Utils.getLanguageISO2(Locale.getDefault()));
                                user.saveInBackground();
                                if (user.getEmail()!=null && ((UserExtended)user).getFirstName()!=null && ((UserExtended)user).getLastName()!=null) {
                                    Intent open_home=new Intent(Login.this, Home.class);
                                    open_home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(open_home);
                                    Login.this.finish();
                                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                }else{
                                    Intent open_complete_data=new Intent(Login.this, CompleteData.class);
                                    open_complete_data.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(open_complete_data);
                                    Login.this.finish();
                                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                }
                            } else {

                                if(((UserExtended)user).getBanned()!=null && ((UserExtended)user).getBanned()){
                                    UserExtended.logOut();
                                    Toast.makeText(Login.this,getResources().getString(R.string.user_banned), Toast.LENGTH_SHORT).show();
                                }else {
                                    SharedPreferences.Editor edit_pref = PreferenceManager.getDefaultSharedPreferences(Login.this).edit();
                                    edit_pref.putBoolean("use_facebook", false);
                                    edit_pref.commit();
                                    if (user.getEmail() != null && ((UserExtended)user).getFirstName()!=null && ((UserExtended)user).getLastName()!= null) {
                                        Intent open_home = new Intent(Login.this, Home.class);
                                        open_home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(open_home);
                                        Login.this.finish();
                                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                    } else {
                                        Intent open_complete_data = new Intent(Login.this, CompleteData.class);
                                        open_complete_data.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(open_complete_data);
                                        Login.this.finish();
                                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                    }
                                }
                            }
                        }
                    }

                });
            }
        });
        findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both fields must be non-blank after trimming. Otherwise the else branch flags
                // each blank field on its own, so both can show errors at once.
                if(!email.getText().toString().trim().equalsIgnoreCase("") && !password.getText().toString().trim().equalsIgnoreCase("")) {

                    login_loading.show();

                    UserExtended.logInInBackground(email.getText().toString().trim().toLowerCase(), password.getText().toString(), new LogInCallback() {
                        @Override
                        public void done(ParseUser user, ParseException e) {
                            // Dismissed first so the dialog closes on every outcome.
                            login_loading.dismiss();

                            // Success is decided by e alone; the user is then treated as non-null.
                            if (e == null) {
                                if (((UserExtended) user).getBanned() != null && ((UserExtended) user).getBanned()) {
                                    UserExtended.logOut();
                                    Toast.makeText(Login.this, getResources().getString(R.string.user_banned), Toast.LENGTH_SHORT).show();
                                } else {
                                    // Unlike the social logins, this path neither checks for
                                    // missing profile fields nor writes use_facebook; it always
                                    // goes to Home.
                                    Intent open_home = new Intent(Login.this, Home.class);
                                    open_home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(open_home);
                                    Login.this.finish();
                                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                    Login.this.finish();
                                }
                            } else {
                                e.printStackTrace();
                                // Any error, such as bad credentials or a network failure, shows
                                // the same wrong-data toast.
                                Toast.makeText(Login.this, getResources().getString(R.string.KEY_LOGIN_WRONG_DATA), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }else{
                    if(email.getText().toString().trim().equalsIgnoreCase("")){
                        email.setError(Login.this.getResources().getString(R.string.KEY_LOGIN_INSERT_EMAIL));
                    }
                    if(password.getText().toString().trim().equalsIgnoreCase("")){
                        password.setError(Login.this.getResources().getString(R.string.KEY_LOGIN_INSERT_PASSWORD));
                    }
                }
            }
        });
        findViewById(R.id.login_lost_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent open_lost_password = new Intent(Login.this, LostPassword.class);
                startActivity(open_lost_password);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Register request with RESULT_SUCCESS opens Home. This intent sets CLEAR_TOP
        // without NEW_TASK, unlike the login callbacks.
        if(resultCode==RESULT_SUCCESS && requestCode==REQUEST_LAUNCH_HOME){
            Intent open_home = new Intent(Login.this, Home.class);
            open_home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(open_home);
            Login.this.finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        // Forwarded for every result, the Register one included, because the Facebook login
        // finishes through an activity result that ParseFacebookUtils must receive to call its
        // callback.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // activateApp here and deactivateApp in onPause bracket the time this screen is in the
        // foreground for Facebook app-event logging.
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }
}
