/*
 * Maps the Parse class Allergen to typed getters and setters for its name, description, order and
 * per-language names, each reading or writing one field by key.
 */
package me.garrevia.seating.ObjectsParse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Allergen")
public class Allergen extends ParseObject {

    protected static String KEY_NAME = "name";
    protected static final String KEY_DESCRIPTION = "description";
    protected static final String KEY_ORDER = "order";
    protected static String KEY_NAME_IT = "nameIT";
    protected static String KEY_NAME_FR = "nameFR";
    protected static String KEY_NAME_DE = "nameDE";


    public String getName() {
        return getString(KEY_NAME);
    }

    public void setName(String name) {
        put(KEY_NAME, name);
    }

    public String getDescription() {
        return getString(KEY_DESCRIPTION);
    }

    public void setDescription(String description) {
        put(KEY_DESCRIPTION, description);
    }

    /**
     * Returned as Number, so callers choose int or double; it is null when the field is unset.
     */
    public Number getOrder() {
        return getNumber(KEY_ORDER);
    }

    public void setOrder(Number order) {
        put(KEY_ORDER, order);

    }


    /**
     * Returns the Italian name, or the default name when nameIT is absent or not a string, because
     * getString yields null in both cases. The French and German getters follow the same rule, so
     * a record with only name set shows that name in every language.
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
