/*
 * Wraps a Parse "Type" record with a name, a description and a numeric order, plus optional
 * Italian, French and German names. Each localized getter returns its own field if present and
 * otherwise the base name, so an untranslated record still shows its default name.
 */
package me.garrevia.seating.ObjectsParse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Type")
public class Type extends ParseObject {
    public Type() {

    }

    protected static final String KEY_DESCRIPTION = "description";
    protected static final String KEY_ORDER = "order";
    protected static String KEY_NAME = "name";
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
     * The order value is stored as given; this class neither sorts by it nor validates it.
     */
    public Number getOrder()  {return getNumber(KEY_ORDER);}
    public void setOrder(Number order)  { put(KEY_ORDER,order);}

    /**
     * A null from getString, for a missing or non-string nameIT, switches to getName; an empty
     * string is kept.
     */
    public String getNameIT() {
        String ret=getString(KEY_NAME_IT);
        if (ret==null)
            ret=getName();
        return ret;
    }

    public void setNameIT(String name) {
        put(KEY_NAME_IT, name);
    }
    public String getNameFR() {
        String ret=getString(KEY_NAME_FR);
        if (ret==null)
            ret=getName();
        return ret;
    }

    public void setNameFR(String name) {
        put(KEY_NAME_FR, name);
    }
    public String getNameDE() {
        String ret=getString(KEY_NAME_DE);
        if (ret==null)
            ret=getName();
        return ret;
    }

    public void setNameDE(String name) {
        put(KEY_NAME_DE, name);
    }


}
