/*
 * Extends the Parse installation record with a user pointer, a device identifier, a model, a
 * tablet/phone label and the OS version. initInstallation fills these fields on the current
 * installation from Android system services, using getTabletOrPhone for the label, and then saves
 * it asynchronously.
 */
package me.garrevia.seating.ObjectsParse;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.parse.ParseInstallation;

public class InstallationExtended extends ParseInstallation {
    /**
     * Parse subclasses need a public no-argument constructor so the SDK can instantiate them.
     */
    public InstallationExtended() {

    }
    protected static final String KEY_USER = "user";
    protected static final String KEY_UNIQUE_ID = "uniqueID";
    protected static final String KEY_DEVICE_MODEL = "deviceModel";
    protected static final String KEY_DEVICE_NAME = "deviceName";
    protected static final String KEY_OS_VERSION = "osVersion";


    public String getDeviceModel(){
        return getString(KEY_DEVICE_MODEL);
    }
    public void setDeviceModel(String model){
        put(KEY_DEVICE_MODEL,model);
    }
    public String getDeviceName(){
        return getString(KEY_DEVICE_NAME);
    }
    public void setDeviceName(String name){
        put(KEY_DEVICE_NAME,name);
    }
    public String getOsVersion(){
        return getString(KEY_OS_VERSION);
    }
    public void setOsVersion(String osVersion){
        put(KEY_OS_VERSION,osVersion);
    }
    public UserExtended getUser() {
        return (UserExtended) get(KEY_USER);
    }
    public void setUser(UserExtended user) {
        put(KEY_USER, user);
    }
    public String getUniqueID(){
        return getString(KEY_UNIQUE_ID);
    }
    public void setUniqueID(String uniqueID){
        put(KEY_UNIQUE_ID,uniqueID);
    }


    /**
     * Requires getCurrentInstallation to return an InstallationExtended, or the cast throws
     * ClassCastException. saveInBackground returns at once and no callback is attached, so a
     * failed save is not reported to the caller.
     */
    public static void initInstallation(Context c){
        final String androidID = Settings.Secure.getString(
                c.getContentResolver(), Settings.Secure.ANDROID_ID
        );
        InstallationExtended i= ((InstallationExtended) InstallationExtended.getCurrentInstallation());
        i.setUniqueID(androidID);
        i.setDeviceModel(Devices.getDeviceName());
        // The deviceName key receives the tablet/phone label, while deviceModel above receives
        // Devices.getDeviceName().
        i.setDeviceName(getTabletOrPhone(c));
        i.setOsVersion("" + Build.VERSION.RELEASE);
        i.saveInBackground();

    }

    /**
     * A device whose telephony reports PHONE_TYPE_NONE is labelled "Android Tablet"; any other
     * phone type gives "Android Mobile".
     */
    private static String getTabletOrPhone(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
        return manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ? "Android Tablet" : "Android Mobile";
    }


}
