/*
 * Application subclass that sets up the app's services once per process. attachBaseContext
 * installs MultiDex first, then onCreate starts Crashlytics, the Facebook SDK and Parse in order:
 * every ParseObject subclass is registered before Parse.initialize, and after that the Facebook
 * and Twitter helpers and the installation are set up. getDefaultTracker creates one shared Google
 * Analytics tracker on first use.
 */
package me.garrevia.seating;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseTwitterUtils;

import io.fabric.sdk.android.Fabric;

import me.garrevia.seating.ObjectsParse.Allergen;
import me.garrevia.seating.ObjectsParse.Category;
import me.garrevia.seating.ObjectsParse.Country;
import me.garrevia.seating.ObjectsParse.Currency;
import me.garrevia.seating.ObjectsParse.Dish;
import me.garrevia.seating.ObjectsParse.Event;
import me.garrevia.seating.ObjectsParse.Feedback;
import me.garrevia.seating.ObjectsParse.InstallationExtended;
import me.garrevia.seating.ObjectsParse.Language;
import me.garrevia.seating.ObjectsParse.Message;
import me.garrevia.seating.ObjectsParse.MessageBox;
import me.garrevia.seating.ObjectsParse.Notification;
import me.garrevia.seating.ObjectsParse.Photo;
import me.garrevia.seating.ObjectsParse.Reservation;
import me.garrevia.seating.ObjectsParse.Review;
import me.garrevia.seating.ObjectsParse.Type;
import me.garrevia.seating.ObjectsParse.UserExtended;

public class Seating extends Application {

    protected static final String PARSE_VERSION = "1.10.2";
    private String CHANNEL = "user-";

    private Tracker mTracker;

    /**
     * Synchronized so that two threads calling at once cannot both see null and build two
     * trackers; every later call returns the same instance.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // To enable debug logging use: adb shell setprop log.tag.GAv4 DEBUG
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }

        return mTracker;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Installed before super.attachBaseContext so that classes in secondary dex files can be
        // loaded by anything the framework runs next.
        MultiDex.install(base);
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Crashlytics crashlyticsKit = new Crashlytics.Builder().build();
        // Started first and outside the try, so crash reporting is active even if a later setup
        // step throws.
        Fabric.with(this,crashlyticsKit);

        try {
            FacebookSdk.sdkInitialize(getApplicationContext());
            // Integer.MAX_VALUE is above every log level, so the Parse SDK writes none of its own
            // log output.
            Parse.setLogLevel(Integer.MAX_VALUE);



            // Subclasses must be registered before Parse.initialize so that queries return these
            // typed objects, such as the Currency and Country results used in CompleteData.
            ParseObject.registerSubclass(Category.class);
            ParseObject.registerSubclass(Notification.class);
            ParseObject.registerSubclass(Country.class);
            ParseObject.registerSubclass(Currency.class);
            ParseObject.registerSubclass(Dish.class);
            ParseObject.registerSubclass(Event.class);
            ParseObject.registerSubclass(Feedback.class);
            ParseObject.registerSubclass(InstallationExtended.class);
            ParseObject.registerSubclass(Message.class);
            ParseObject.registerSubclass(Language.class);
            ParseObject.registerSubclass(MessageBox.class);
            ParseObject.registerSubclass(Photo.class);
            ParseObject.registerSubclass(Reservation.class);
            ParseObject.registerSubclass(Review.class);
            ParseObject.registerSubclass(Type.class);
            ParseObject.registerSubclass(UserExtended.class);
            ParseObject.registerSubclass(Allergen.class);


            // The server URL comes from the parse_server string resource.
            Parse.initialize(new Parse.Configuration.Builder(this).applicationId("YOUR_PARSE_APPLICATION_ID").
                    clientKey("YOUR_PARSE_CLIENT_KEY").server(getString(R.string.parse_server)).build());
            // The Facebook and Twitter helpers are set up only after Parse.initialize, which
            // ParseFacebookUtils needs first.
            ParseFacebookUtils.initialize(this);
            ParseTwitterUtils.initialize("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");

            InstallationExtended.initInstallation(getApplicationContext());

        } catch (Exception e) {
            // A failure is only logged, so the steps after the failing call are skipped and the
            // app keeps starting without them.
            e.printStackTrace();
        }

    }
}
