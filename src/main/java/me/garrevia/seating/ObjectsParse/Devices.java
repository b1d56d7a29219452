package me.garrevia.seating.ObjectsParse;

import android.os.Build;

/**
 * Names the device an installation runs on, for the installation's "deviceModel" field.
 */
public class Devices {

    /**
     * Returns the manufacturer and the model, as "Samsung GT-I9300". The manufacturer is left out
     * when the model already starts with it, and the first letter is put in upper case.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String name = model.toLowerCase().startsWith(manufacturer.toLowerCase()) ? model : manufacturer + " " + model;
        if (name.length() == 0) return name;
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}
