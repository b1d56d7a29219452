package com.mopub.mobileads;

import android.content.Context;

/**
 * Stand-in for MoPub's conversion tracker (an ad service; the one served has another API). It
 * remembers that the app open was reported for this process and sends nothing.
 */
public class MoPubConversionTracker {

    private static boolean reported = false;

    public void reportAppOpen(Context context) {
        reported = true;
    }
}
