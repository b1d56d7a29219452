/*
 * Callback that receives the text of a tag reported as clicked.
 */
package me.garrevia.seating.CustomViews;

public interface TagClick {
    void clickedTag(CharSequence tag);
}
