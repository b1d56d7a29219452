/*
 * Runs a sign-up screen that checks the typed name, surname, email, password and terms checkbox,
 * then creates an account through a chain of Parse background calls. The chain finds an enabled
 * country whose code matches the device locale, or the country coded "it" if none does. It then
 * takes a currency flagged as default, signs the user up with the lowercased email as username,
 * saves the user and calls the "registerUser" cloud function. A non-cancelable progress dialog
 * covers the whole chain and is dismissed where a step reports success or an error. On full
 * success the activity returns Login.RESULT_SUCCESS and closes.
 */
package me.garrevia.seating.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import me.garrevia.seating.CustomViews.CustomProgressDialog;
import me.garrevia.seating.CustomViews.DialogWebview;
import me.garrevia.seating.ObjectsParse.Country;
import me.garrevia.seating.ObjectsParse.Currency;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

/**
 * Declares no fields; the form views and the user being built are final locals in onCreate,
 * captured by the nested listeners and callbacks.
 */
public class Register extends Activity {
	
	    /**
	     * Every exit goes through here, from the close button or after a successful sign-up, so
	     * each one plays the slide-out-right animation.
	     */
	    @Override
	    public void finish() {
	        super.finish();
	        // The exit transition is applied right after super.finish(), which is the point where
	        // Android picks up the animation for the closing activity.
	        this.overridePendingTransition(0,
	                android.R.anim.slide_out_right);
	    }
	    
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Set before super.onCreate so this screen enters from the right while the previous one
		// fades out.
		overridePendingTransition(R.anim.enter_from_right, android.R.anim.fade_out);
		super.onCreate(savedInstanceState);
		Utils.isTablet(this);

		setContentView(R.layout.activity_register);
		
		// Declared final so the anonymous listeners below can read the typed values when they are
		// clicked.
		final EditText name=(EditText)findViewById(R.id.register_name);
		final EditText surname=(EditText)findViewById(R.id.register_surname);
		final EditText email=(EditText)findViewById(R.id.register_email);
		final EditText password=(EditText)findViewById(R.id.register_password);
		final EditText confirm_password=(EditText)findViewById(R.id.register_confirm_password);
		
		name.setTypeface(Utils.getFont1Light());
		surname.setTypeface(Utils.getFont1Light());
		email.setTypeface(Utils.getFont1Light());
		password.setTypeface(Utils.getFont1Light());
		confirm_password.setTypeface(Utils.getFont1Light());
		
		((Button)findViewById(R.id.register_button_register)).setTypeface(Utils.getFont1Regular());
		((TextView)findViewById(R.id.register_copyright_text)).setTypeface(Utils.getFont1Regular());
		((TextView)findViewById(R.id.register_condition_text)).setTypeface(Utils.getFont1Light());
		((TextView)findViewById(R.id.register_condition_text)).setText(Html.fromHtml(getResources().getString(R.string.accept_terms_and_condition)));
		((TextView)findViewById(R.id.register_condition_text)).setOnClickListener(new View.OnClickListener() {
			// Kept as a field of this listener so the accept and decline listeners, created before
			// the assignment completes, can still reach and dismiss the dialog. Each tap on the
			// text builds a new dialog.
			DialogWebview tos_dialog;
			@Override
			public void onClick(View v) {
				// The page URL appends the device language, so a device set to Italian loads
				// "tos.php?lang=it". The first listener passed ticks the terms checkbox and the
				// second clears it, so the box shows the last choice made in the dialog.
				tos_dialog = new DialogWebview(Register.this, getResources().getString(R.string.condition), Utils.linkAssetsWebview+"tos.php?lang="+Locale.getDefault().getLanguage(), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((CheckBox)findViewById(R.id.register_check_condition)).setChecked(true);
						tos_dialog.dismiss();
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((CheckBox)findViewById(R.id.register_check_condition)).setChecked(false);
						tos_dialog.dismiss();	
					}
				});
				tos_dialog.show();
			}
		});
		
		// Closing here sets no result, so the caller sees the default result code rather than
		// Login.RESULT_SUCCESS.
		findViewById(R.id.register_close).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.register_button_register).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checks run in a fixed order: all five fields non-blank, then email format, then
				// password match, then length, then terms. Only the first failure is reported, and
				// nothing reaches the network until every check passes.
				if(controlText( name ) && controlText( surname )&& controlText( email )&& controlText( password )&& controlText( confirm_password )){
					if(Utils.isValidEmail(email.getText().toString())){
						if(password.getText().toString().equals(confirm_password.getText().toString())){
							// Length is tested only after the two fields match and uses the
							// untrimmed text. "1234567" typed in both fields gets the
							// short-password error, while a password padded with spaces to 8
							// characters passes.
							if(password.getText().toString().length() < 8){
								password.setError(getString(R.string.password_short_error));
							}
							else{
								if(((CheckBox)findViewById(R.id.register_check_condition)).isChecked()){
									final CustomProgressDialog progress_register = new CustomProgressDialog(Register.this);
									// Non-cancelable so the user cannot dismiss the dialog and tap
									// register again while callbacks are still pending; only the
									// callbacks below dismiss it.
									progress_register.setCancelable(false);
									progress_register.setMessage(getResources().getString(R.string.registration_progress));
									progress_register.setIndeterminate(true);
									progress_register.show();
									
									// Built in steps: names and password now, then country,
									// language, privacy flag, username and currency inside the
									// callbacks, all before signUpInBackground runs.
									final UserExtended user = new UserExtended();
									user.setFirstName(name.getText().toString());
									user.setLastName(surname.getText().toString());

									user.setPassword(password.getText().toString());
									
									ParseQuery<Country> queryCountry = ParseQuery.getQuery(Country.class);
									queryCountry.whereEqualTo("enabled", true);
									// The device locale is passed through Utils.getLanguageISO2
									// and lowercased before matching the "code" column, so only
									// enabled countries with a lowercase code can match.
									queryCountry.whereEqualTo("code", Utils.getLanguageISO2(Locale.getDefault()).toLowerCase());
									queryCountry.getFirstInBackground(new GetCallback<Country>() {
										@Override
										public void done(Country countr, ParseException e) {
											try {
												// A lookup error and an empty result both take the
												// else branch, which retries with the "it" country
												// instead of failing.
												if(e == null && countr != null){
													user.setCountry(countr);
													user.setLanguage(Utils.getLanguageISO2(Locale.getDefault()).toLowerCase());
													user.setFavoritesArePublic(true);
													user.setUsername(email.getText().toString().toLowerCase());
													
													ParseQuery<Currency> query = ParseQuery.getQuery(Currency.class);
													// Every currency flagged isDefault is fetched, but
													// only the first in the returned list is assigned to
													// the user.
													query.whereEqualTo("isDefault", true);
													query.findInBackground(new FindCallback<Currency>() {
														@Override
														public void done(List<Currency> list, ParseException e) {
															try {
																if(e == null){
																	user.setCurrency(list.get(0));
																	// The account is created first; the extra save and
																	// then the cloud call run only after sign-up
																	// succeeds, and each step starts only from the
																	// previous step's success callback.
																	user.signUpInBackground(new SignUpCallback() {
																		@Override
																		public void done(ParseException e) {
																			if(e == null){
																				user.saveInBackground(new SaveCallback() {
																					@Override
																					public void done(ParseException e) {
							
																						if(e != null){
																							e.printStackTrace();
																							progress_register.dismiss();
																							Toast.makeText(Register.this, "Error: "+e.getMessage(), Toast.LENGTH_SHORT).show();
																						}
																						else{
																							HashMap<String, Object> params = new HashMap<String, Object>();
																							// The cloud function gets an empty parameter map and
																							// runs only after the user has been signed up and
																							// saved.
																							ParseCloud.callFunctionInBackground("registerUser", params, new FunctionCallback<Object>() {
																								@Override
																								public void done(Object object, ParseException e) {
																									if(e != null){
																										e.printStackTrace();
																										progress_register.dismiss();
																										Toast.makeText(Register.this, "Error: "+e.getMessage(), Toast.LENGTH_SHORT).show();
																									}
																									else{
																										progress_register.dismiss();
																										// Tells the calling screen registration finished
																										// before closing through the overridden finish.
																										setResult(Login.RESULT_SUCCESS);
																										finish();
																									}
																								}
																							});
																						}
																					}
																				});
																			}
																			else{
																				e.printStackTrace();
																				// Username already taken: because the
																				// username is the email, it is reported as an
																				// existing email.
																				if(e.getCode() == ParseException.USERNAME_TAKEN){
																					progress_register.dismiss();
																					Toast.makeText(Register.this, getResources().getString(R.string.email_already_exists), Toast.LENGTH_SHORT).show();
																				}
																				else{
																					progress_register.dismiss();
																					Toast.makeText(Register.this, "Error: "+e.getMessage(), Toast.LENGTH_SHORT).show();
																				}
																			}
																		}
																	});
																}
																else{
																	progress_register.dismiss();
																	e.printStackTrace();
																	Toast.makeText(Register.this, "ERROR:"+e.getMessage(), Toast.LENGTH_SHORT).show();
																}
															} catch (Exception er) {
																er.printStackTrace();
															}
														}
													});
												}
												else{
													// Fall back to the default country
													ParseQuery<Country> queryCountry = ParseQuery.getQuery(Country.class);
													queryCountry.whereEqualTo("enabled", true);
													queryCountry.whereEqualTo("code", "it");
													queryCountry.getFirstInBackground(new GetCallback<Country>() {
														@Override
														public void done(Country countr, ParseException e) {
															try {
																if(e == null && countr != null){
																	user.setCountry(countr);
																	user.setLanguage(Utils.getLanguageISO2(Locale.getDefault()).toLowerCase());
																	user.setFavoritesArePublic(true);
																	user.setUsername(email.getText().toString().toLowerCase());
																	
																	ParseQuery<Currency> query = ParseQuery.getQuery(Currency.class);
																	query.whereEqualTo("isDefault", true);
																	query.findInBackground(new FindCallback<Currency>() {
																		@Override
																		public void done(List<Currency> list, ParseException e) {
																			try {
																				if(e == null){
																					user.setCurrency(list.get(0));
																					user.signUpInBackground(new SignUpCallback() {
																						@Override
																						public void done(ParseException e) {
																							if(e == null){
																								user.saveInBackground(new SaveCallback() {
																									@Override
																									public void done(ParseException e) {
									
																										if(e != null){
																											e.printStackTrace();
																											progress_register.dismiss();
																											Toast.makeText(Register.this, "Error: "+e.getMessage(), Toast.LENGTH_SHORT).show();
																										}
																										else{
																											HashMap<String, Object> params = new HashMap<String, Object>();
																											ParseCloud.callFunctionInBackground("registerUser", params, new FunctionCallback<Object>() {
																												@Override
																												public void done(Object object, ParseException e) {
																													if(e != null){
																														e.printStackTrace();
																														progress_register.dismiss();
																														Toast.makeText(Register.this, "Error: "+e.getMessage(), Toast.LENGTH_SHORT).show();
																													}
																													else{
																														progress_register.dismiss();
																														setResult(Login.RESULT_SUCCESS);
																														finish();
																													}
																												}
																											});
																										}
																									}
																								});
																							}
																							else{
																								e.printStackTrace();
																								if(e.getCode() == ParseException.USERNAME_TAKEN){
																									progress_register.dismiss();
																									Toast.makeText(Register.this, getResources().getString(R.string.email_already_exists), Toast.LENGTH_SHORT).show();
																								}
																								else{
																									progress_register.dismiss();																					
																									Toast.makeText(Register.this, "Error: "+e.getMessage(), Toast.LENGTH_SHORT).show();
																								}
																							}
																						}
																					});
																				}
																				else{
																					progress_register.dismiss();
																					e.printStackTrace();
																					Toast.makeText(Register.this, "ERROR:"+e.getMessage(), Toast.LENGTH_SHORT).show();
																				}
																			} catch (Exception er) {
																				er.printStackTrace();
																			}
																		}
																	});
																}
																else if(e != null){
																	progress_register.dismiss();
																	e.printStackTrace();
																	Toast.makeText(Register.this, "ERROR:"+e.getMessage(), Toast.LENGTH_SHORT).show();
																}
																else{
																	progress_register.dismiss();
																	Toast.makeText(Register.this, "ERROR:"+e.getMessage(), Toast.LENGTH_SHORT).show();
																}
															} catch (Exception error) {
																progress_register.dismiss();
																error.printStackTrace();
																Toast.makeText(Register.this, "ERROR:"+e.getMessage(), Toast.LENGTH_SHORT).show();
															}
														}
													});
												}
											} catch (Exception error) {
												progress_register.dismiss();
												error.printStackTrace();
												Toast.makeText(Register.this, "ERROR:"+e.getMessage(), Toast.LENGTH_SHORT).show();
											}
										}
									});
								}
								else{
									
									// With the terms unchecked only a toast is shown; tapping the
									// condition text opens the dialog that can tick the box.
									Toast.makeText(Register.this, getResources().getString(R.string.KEY_CHECK_TERMS_ERROR), Toast.LENGTH_SHORT).show();							
								}
							}
						}
						else{
							// The mismatch is marked on the confirmation field, leaving the first
							// password field as typed.
							confirm_password.setError(getResources().getString(R.string.KEY_REGISTER_CONFIRM_PASSWORD_NO_MATCH));
						}
					}
					else{
						// Utils.isValidEmail decides the format; a rejected address is flagged on
						// the email field.
						email.setError(getString(R.string.KEY_REGISTER_EMAIL_NOT_VALID));
					}
				}
				else{
					Toast.makeText(Register.this, getResources().getString(R.string.KEY_REGISTER_MISSING_DATA), Toast.LENGTH_SHORT).show();						
				}
			}
		});
	}
	
	/**
	 * Returns true only when the text has something left after trimming, so "" and "   " both
	 * count as missing. The result is a boxed Boolean used directly in the && chain.
	 */
	public static Boolean controlText(EditText editText) {
		return (editText.getText().toString().trim().equalsIgnoreCase("")) ? false : true;
	}
	
	@Override
	protected void onResume() {
		// Activation of app event logging here is paired with deactivation in onPause, so events
		// are only counted while this screen is in the foreground.
		super.onResume();

		/* ACTIVATE FACEBOOK EVENTS */
		AppEventsLogger.activateApp(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		/* DEACTIVATE FACEBOOK EVENTS */
		AppEventsLogger.deactivateApp(this);
	}

}
