/*
 * Maps the Parse class Currency to accessors for its names, code, symbol, default flag and a list
 * of integer ranges. Most getters return the stored field directly. The per-language names fall
 * back to the default name, and ranges is converted from a JSON array into a new list on every
 * call, with no setter here.
 */
package me.garrevia.seating.ObjectsParse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

@ParseClassName("Currency")
public class Currency extends ParseObject {

    protected static String KEY_NAME = "name";
    protected static String KEY_NAME_IT = "nameIT";
    protected static String KEY_NAME_FR = "nameFR";
    protected static String KEY_NAME_DE = "nameDE";
    protected static String KEY_RANGES = "ranges";
    protected static String KEY_CODE = "code";
    protected static String KEY_SYMBOL = "symbol";
    protected static String KEY_IS_DEFAULT = "isDefault";

    public String getName() {
        return getString(KEY_NAME);
    }

    public void setName(String name) {
        put(KEY_NAME, name);
    }


    /**
     * Returns the default name when nameIT is absent; the French and German getters follow the
     * same rule.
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

    /**
     * Copies the JSON array into a fresh list, so changes to the result are not stored on the
     * object; a missing field gives an empty list.
     */
    public ArrayList<Integer> getRanges() {
        ArrayList<Integer> ranges = new ArrayList<>();
        JSONArray array = getJSONArray(KEY_RANGES);
        if (array != null) {
            int len = array.length();

            for (int i = 0; i < len; i++) {
                try {
                    // Each entry that getInt cannot turn into an int is logged and skipped, so
                    // [10, 20, "x"] gives [10, 20], and a decimal such as 12.7 is truncated to 12.
                    ranges.add(array.getInt(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return ranges;
    }


    public String getCode() {
        return getString(KEY_CODE);
    }

    public void setCode(String code) {
        put(KEY_CODE, code);
    }

    public String getSymbol() {
        return getString(KEY_SYMBOL);
    }

    public void setSymbol(String symbol) {
        put(KEY_SYMBOL, symbol);
    }

    /**
     * getBoolean gives false when isDefault is unset, so a currency without the field counts as
     * not the default.
     */
    public boolean getIsDefault() {
        return getBoolean(KEY_IS_DEFAULT);
    }

    public void setIsDefault(boolean isDefault) {
        put(KEY_IS_DEFAULT, isDefault);
    }


}
