package me.garrevia.seating.CustomViews.wheelHorizontal.adapters;

/**
 * Supplies a horizontal wheel with its items, as the vertical wheel's adapter does. The wheel
 * registers itself as an observer and rebuilds its item views on notifyDataChangedEvent, so an
 * adapter whose views depend on the wheel's state (for example the selected item drawn larger)
 * calls it after each change.
 */
public abstract class AbstractWheelAdapter extends me.garrevia.seating.CustomViews.wheel.widget.adapters.AbstractWheelAdapter {
}
