package me.garrevia.seating.CustomViews.wheel.widget;

/**
 * Told each time the current item of a {@link WheelView} changes, by a drag, a fling or
 * setCurrentItem.
 */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
