package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics (not served by any registry reachable here): a kit that Fabric.with
 * accepts and that sends no crash report.
 */
public class Crashlytics extends Kit {

    public static class Builder {
        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
