/*
 * Maps the Parse class Country to getters and setters for its code, name, VAT value and
 * per-language names, with VAT held as a string.
 */
package me.garrevia.seating.ObjectsParse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Country")
public class Country extends ParseObject {

    private static String KEY_NAME = "name";
    private static String KEY_VAT = "vat";
    private static String KEY_CODE = "code";
    protected static String KEY_NAME_IT = "nameIT";
    protected static String KEY_NAME_FR = "nameFR";
    protected static String KEY_NAME_DE = "nameDE";

    public String getCode() {
        return getString(KEY_CODE);
    }

    public void setCode(String code) {
        put(KEY_CODE, code);
    }

    public String getName() {
        return getString(KEY_NAME);
    }

    public void setName(String name) {
        put(KEY_NAME, name);
    }

    /**
     * A non-string value stored under vat comes back as null, since getString returns null for
     * other types.
     */
    public String getVat() {
        return getString(KEY_VAT);
    }

    public void setVat(String vat) {
        put(KEY_VAT, vat);
    }


    /**
     * Falls back to the default name when nameIT is absent; the French and German getters do the
     * same, so a country with only name set shows that name everywhere.
     */
    public String getNameIT() {
        String it = getString(KEY_NAME_IT);
        if (it == null) {
            it = getName();
        }
        return it;
    }

    public void setNameIT(String name) {
        put(KEY_NAME_IT, name);
    }

    public String getNameFR() {
        String fr = getString(KEY_NAME_FR);
        if (fr == null) {
            fr = getName();
        }
        return fr;
    }

    public void setNameFR(String name) {
        put(KEY_NAME_FR, name);
    }

    public String getNameDE() {
        String de = getString(KEY_NAME_DE);
        if (de == null) {
            de = getName();
        }
        return de;
    }

    public void setNameDE(String name) {
        put(KEY_NAME_DE, name);
    }


}
