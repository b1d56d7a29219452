/*
 * Lets a host track which ScrollableListener fragment is attached at each position.
 */
package me.garrevia.seating.CustomViews;

public interface ScrollableFragmentListener {
    void onFragmentAttached(ScrollableListener fragment, int position);
    void onFragmentDetached(ScrollableListener fragment, int position);

}
