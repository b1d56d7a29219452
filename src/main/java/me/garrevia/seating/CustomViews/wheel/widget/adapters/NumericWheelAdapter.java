package me.garrevia.seating.CustomViews.wheel.widget.adapters;

import android.content.Context;

import me.garrevia.seating.R;

/**
 * The numbers minValue..maxValue in item_wheel views, written with a String.format pattern:
 * with "%02d", 0..59 shows "00".."59". Item 0 is minValue.
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {

    private final int minValue;
    private final int maxValue;
    private final String format;

    public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
        super(context, R.layout.item_wheel, 0);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    @Override
    public int getItemsCount() {
        return maxValue - minValue + 1;
    }

    @Override
    protected CharSequence getItemText(int index) {
        return String.format(format, minValue + index);
    }
}
