/*
 * Wraps a Parse "Language" record holding a code and a display name, with optional Italian, French
 * and German variants. Each localized getter falls back to the base name when its own field is
 * missing, so a record with only name set still shows a name in every language.
 */
package me.garrevia.seating.ObjectsParse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Language")
public class Language extends ParseObject {
    public Language() {

    }

    protected static String KEY_NAME = "name";
    protected static String KEY_NAME_IT = "nameIT";
    protected static String KEY_NAME_FR = "nameFR";
    protected static String KEY_NAME_DE = "nameDE";
    protected static String KEY_CODE = "code";


    public String getName() {
        return getString(KEY_NAME);
    }

    public void setName(String name) {
        put(KEY_NAME, name);
    }
    /**
     * getString returns null for an absent or non-string field, and that triggers the fallback; an
     * empty string is returned as is.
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

    public String getCode(){
        return getString(KEY_CODE);
    }
    public void setCode(String code){
       put(KEY_CODE,code);
    }



}
