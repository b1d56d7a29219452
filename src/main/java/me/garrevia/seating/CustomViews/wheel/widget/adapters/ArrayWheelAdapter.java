/*
 * Adapts a fixed array to the text wheel: the item count is the array's length and each index's
 * label is its element's toString, so every element must be non-null.
 */
package me.garrevia.seating.CustomViews.wheel.widget.adapters;

import android.content.Context;

import me.garrevia.seating.R;

/**
 * The items of an array, as their toString, in item_wheel views.
 */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {

    private final T[] items;

    public ArrayWheelAdapter(Context context, T[] items) {
        super(context, R.layout.item_wheel, 0);
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    protected CharSequence getItemText(int index) {
        return items[index].toString();
    }
}
