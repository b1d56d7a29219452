/*
 * Sends a password-reset request for a typed email through Parse. The send button checks the field
 * in two steps and shows an error on the field when a step fails. On success a toast confirms the
 * email and the screen closes. finish is overridden so every exit slides out to the right.
 */
package me.garrevia.seating.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.parse.ParseException;
import com.parse.RequestPasswordResetCallback;

import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

public class LostPassword extends Activity {

    @Override
    public void finish() {
        super.finish();
        // Runs on every close (back arrow, system back and the success path), so each one gets the
        // same slide-out.
        overridePendingTransition(0,android.R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.enter_from_right, android.R.anim.fade_out);
        super.onCreate(savedInstanceState);
        Utils.isTablet(this);
        setContentView(R.layout.activity_lost_password);

        final EditText email=(EditText) findViewById(R.id.lost_password_email);
        email.setTypeface(Utils.getFont1Light());
        ((TextView) findViewById(R.id.lost_password_text)).setTypeface(Utils.getFont1Bold());
        ((TextView) findViewById(R.id.lost_password_content)).setTypeface(Utils.getFont1Regular());
        ((Button) findViewById(R.id.lost_password_send)).setTypeface(Utils.getFont1Regular());
        ((TextView) findViewById(R.id.lost_password_copyright_text)).setTypeface(Utils.getFont1Light());

        findViewById(R.id.lost_password_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LostPassword.this.finish();
            }
        });
        findViewById(R.id.lost_password_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A false from Register.controlText shows the insert-email error. Only text that
                // passes it is checked by Utils.isValidEmail, whose failure shows the not-valid
                // error.
                if(Register.controlText(email)) {
                    if(Utils.isValidEmail(email.getText().toString())) {
                        // The address is sent untrimmed, exactly as typed.
                        UserExtended.requestPasswordResetInBackground(email.getText().toString(), new RequestPasswordResetCallback() {
                            @Override
                            public void done(ParseException e) {
                                // On failure only the stack trace is printed; no message is shown
                                // and the screen stays open.
                                if(e==null){
                                    Toast.makeText(LostPassword.this, LostPassword.this.getResources().getString(R.string.email_sended_lost_password), Toast.LENGTH_SHORT).show();
                                    LostPassword.this.finish();
                                }else{
                                    e.printStackTrace();
                                }
                            }
                        });
                    }else{
                        email.setError(LostPassword.this.getResources().getString(R.string.KEY_REGISTER_EMAIL_NOT_VALID));
                    }
                }else{
                    email.setError(LostPassword.this.getResources().getString(R.string.KEY_LOGIN_INSERT_EMAIL));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }
}
