package me.garrevia.seating;

import android.provider.Settings;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part before the app starts: Robolectric uses this in place of Seating (same
 * package, "Test" before the name) and its device has no ANDROID_ID, which a phone always has.
 * It sets one and, as the device has no Google Play services, lets no one bind their advertising-id
 * service (the Facebook SDK tries from the app's start), then starts the app's own Seating.
 */
public class TestSeating extends Seating {

    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
