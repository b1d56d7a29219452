/*
 * Decides which screen follows launch. onCreate clears cached Parse query results when a network
 * is up and reports an app open. On first launch, marked by the missing "new_message" preference,
 * it writes six notification preferences as true and subscribes to six push channels one after
 * another, each started from the previous one's callback. After the last one, or right away on
 * later launches, it schedules startSeating through Favorite.worker with a 100 ms delay.
 * startSeating sends a signed-out user to Login, and otherwise refreshes the user and routes to
 * Login, CompleteData or Home.
 */
package me.garrevia.seating.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.mopub.mobileads.MoPubConversionTracker;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import me.garrevia.seating.CustomViews.CustomProgressDialog;
import me.garrevia.seating.FragmentsActivityHome.ProfileOwn.Favorite;
import me.garrevia.seating.ObjectsParse.InstallationExtended;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

public class Splash extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		super.onCreate(savedInstanceState);

		Utils.isTablet(this);

		//If network we clear the cached query results, if not we do nothing
		boolean connected = true;
		ConnectivityManager cm =
				(ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork == null) connected = false;
		else
		{
			if (activeNetwork.isConnected() == false) connected = false;
			if (activeNetwork.isAvailable() == false) connected = false;
		}
		if (connected) ParseQuery.clearAllCachedResults();

		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		setContentView(R.layout.activity_splash);
		
		// Any exception from the conversion tracker is swallowed, so a tracking failure cannot
		// stop the routing below.
		try
		{
			MoPubConversionTracker conversionTracker = new MoPubConversionTracker();
			conversionTracker.reportAppOpen(this);
		}
		catch (Exception e) {}


		// Routing step. On first launch it runs only after the whole push-subscription chain has
		// finished.
		Runnable startSeating = new Runnable()
		{
			@Override
			public void run()
			{
				Utils.init(Splash.this);
				final UserExtended user = (UserExtended)UserExtended.getCurrentUser();
				// A null current user means nobody is signed in, so Login opens directly with no
				// server round trip.
				if (user == null)
				{
					Intent launch_login = new Intent(Splash.this, Login.class);
					startActivity(launch_login);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
				else
				{
					// Every routing decision for a signed-in user is made in this callback, after
					// the server copy of the user has been fetched.
					user.fetchInBackground(new GetCallback<UserExtended>()
					{
						@Override
						public void done(UserExtended user_retrieve, ParseException e)
						{
							// Success needs both a returned user and no error. Any other outcome
							// takes the else branch, which prints the error and opens Login.
							if (user_retrieve != null & e == null)
							{

								// A null banned flag is treated as not banned. For a banned user,
								// the dialog blocks input while the installation's "user" field is
								// removed and saved. Only if that save succeeds is the user logged
								// out and Login started as a fresh task. If the save fails, the
								// dialog closes and nothing navigates.
								if (user.getBanned() != null && user.getBanned())
								{
									final CustomProgressDialog progressLogout = new CustomProgressDialog(Splash.this);
									progressLogout.setCancelable(false);
									progressLogout.setMessage(getResources().getString(R.string.logout_loading));
									progressLogout.show();

									((InstallationExtended)InstallationExtended.getCurrentInstallation()).remove("user");
									((InstallationExtended)InstallationExtended.getCurrentInstallation()).saveInBackground(new SaveCallback()
									{
										@Override
										public void done(ParseException e)
										{
											progressLogout.dismiss();
											if (e != null) e.printStackTrace();
											else
											{
												UserExtended.logOut();
												Toast.makeText(Splash.this, getResources().getString(R.string.user_banned), Toast.LENGTH_SHORT).show();

												Intent launch_login = new Intent(Splash.this, Login.class);
												launch_login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
												startActivity(launch_login);
												overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
											}
										}
									});
									// Returning here stops the profile checks below from also
									// starting an activity.
									return;
								}

								// The profile counts as complete only when email, first name and
								// last name are all non-null and non-blank after trimming. For
								// example, a first name of "  " fails the inner check and opens
								// CompleteData.
								if (user_retrieve.getEmail() != null &&
										user_retrieve.getFirstName() != null &&
										user_retrieve.getLastName() != null)
								{
									if (user_retrieve.getEmail().trim().equals("") == false &&
											user_retrieve.getFirstName().trim().equals("") == false &&
											user_retrieve.getLastName().trim().equals("") == false)
									{
										// The saved language is set as the default locale and
										// pushed into the base context configuration before Home
										// is started.
										if (user.getLanguage() != null)
										{
											String languageToLoad = user.getLanguage();
											Locale locale = new Locale(languageToLoad);
											Locale.setDefault(locale);
											Configuration config = new Configuration();
											config.locale = locale;
											getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
										}

										Intent open_home = new Intent(Splash.this, Home.class);
										open_home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(open_home);
										overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
									}
									else
									{
										Intent open_complete_data = new Intent(Splash.this, CompleteData.class);
										open_complete_data.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(open_complete_data);
										overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
									}

								}
								else
								{
									Intent open_complete_data = new Intent(Splash.this, CompleteData.class);
									open_complete_data.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(open_complete_data);
									overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
								}

							}
							else
							{
								e.printStackTrace();
								Intent launch_login = new Intent(Splash.this, Login.class);
								startActivity(launch_login);
								overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
							}
						}
					});
				}
			}
		};

		// The presence of the "new_message" key serves as the marker that the notification
		// defaults were already written.
		SharedPreferences pref_notification = PreferenceManager.getDefaultSharedPreferences(Splash.this);
		if (pref_notification.contains("new_message") == false)
		{
			SharedPreferences.Editor edit_pref = pref_notification.edit();
			edit_pref.putBoolean("new_message", true);
			edit_pref.putBoolean("star_event", true);
			edit_pref.putBoolean("like_event", true);
			edit_pref.putBoolean("follow_user", true);
			edit_pref.putBoolean("new_review", true);
			edit_pref.putBoolean("buy_event", true);
			// commit writes synchronously, so the defaults are stored before the first
			// subscription starts.
			edit_pref.commit();


			// In each callback of this chain, a failed subscription is only printed and the next
			// subscription still starts.
			ParsePush.subscribeInBackground("NEW_MESSAGE", new SaveCallback()
			{
				@Override
				public void done(ParseException e)
				{

					if (e != null) e.printStackTrace();
					ParsePush.subscribeInBackground("STAR_EVENT", new SaveCallback()
					{
						@Override
						public void done(ParseException e)
						{
							if (e != null) e.printStackTrace();
							ParsePush.subscribeInBackground("LIKE_EVENT", new SaveCallback()
							{
								@Override
								public void done(ParseException e)
								{
									if (e != null) e.printStackTrace();
									ParsePush.subscribeInBackground("FOLLOW_USER", new SaveCallback()
									{
										@Override
										public void done(ParseException e)
										{
											if (e != null) e.printStackTrace();
											ParsePush.subscribeInBackground("NEW_REVIEW", new SaveCallback()
											{
												@Override
												public void done(ParseException e)
												{
													if (e != null) e.printStackTrace();
													ParsePush.subscribeInBackground("BUY_EVENT", new SaveCallback()
													{
														@Override
														public void done(ParseException e)
														{
															if (e != null) e.printStackTrace();
															// Reached after the sixth subscription callback.
															// This is the first-launch path into startSeating.
															Favorite.worker.schedule(startSeating, 100, TimeUnit.MILLISECONDS);
														}
													});
												}
											});
										}
									});
								}
							});
						}
					});
				}
			});
		}
		else Favorite.worker.schedule(startSeating, 100, TimeUnit.MILLISECONDS);
	}

	/**
	 * activateApp here and deactivateApp in onPause keep Facebook's app-event logging paired with
	 * the visible lifetime of this screen.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		AppEventsLogger.activateApp(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		AppEventsLogger.deactivateApp(this);
	}
}
