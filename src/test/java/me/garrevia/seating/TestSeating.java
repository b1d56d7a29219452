package me.garrevia.seating;

import android.provider.Settings;

/**
 * The device's part before the app starts: Robolectric uses this in place of Seating (same
 * package, "Test" before the name) and its device has no ANDROID_ID, which a phone always has.
 * It sets one, then starts the app's own Seating.
 */
public class TestSeating extends Seating {

    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        super.onCreate();
    }
}
