package me.garrevia.seating.ObjectsParse;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;

/**
 * Stored in the Parse class "Photo". One picture of an event: the image file, whether it is the
 * primary one (which becomes the event's cover) and its position among the event's photos.
 */
@ParseClassName("Photo")
public class Photo extends ParseObject {
    public Photo() {

    }

    protected static final String KEY_ORIGINAL = "original";
    protected static final String KEY_IS_PRIMARY = "isPrimary";
    protected static final String KEY_ORDER = "order";

    public ParseFile getOriginal() {
        return getParseFile(KEY_ORIGINAL);
    }

    public void setOriginal(ParseFile original) {
        put(KEY_ORIGINAL, original);
    }

    public boolean getisPrimary() {
        return getBoolean(KEY_IS_PRIMARY);
    }

    public void setIsPrimary(boolean isPrimary) {
        put(KEY_IS_PRIMARY, isPrimary);
    }

    public void setOrder(Number order) {
        put(KEY_ORDER, order);
    }
}
