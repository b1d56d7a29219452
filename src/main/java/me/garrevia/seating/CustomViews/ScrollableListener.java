/*
 * Lets a view report whether a given touch event is dragging its content.
 */
package me.garrevia.seating.CustomViews;

import android.view.MotionEvent;

public interface ScrollableListener {
    boolean isViewBeingDragged(MotionEvent event);
}
