package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric (not served by any registry reachable here). with() keeps the kits it is
 * given for this process and reports nothing anywhere.
 */
public class Fabric {

    private static Kit[] kits = new Kit[0];

    public static void with(Context context, Kit... started) {
        kits = started;
    }
}
