package me.garrevia.seating.CustomViews.wheelHorizontal;

/**
 * Told each time the wheel's current item changes, while it is being dragged as well as when it
 * settles.
 */
public interface OnWheelChangedListener {
    void onChanged(AbstractWheel wheel, int oldValue, int newValue);
}
