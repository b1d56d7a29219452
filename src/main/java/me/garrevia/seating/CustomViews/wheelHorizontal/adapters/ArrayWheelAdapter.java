package me.garrevia.seating.CustomViews.wheelHorizontal.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One item per array element, shown as text in a TextView inflated from the item resource (set
 * with setItemResource; the resource's root must be a TextView).
 */
public class ArrayWheelAdapter<T> extends AbstractWheelAdapter {

    protected Context context;
    private final T[] items;
    private int itemResource;

    public ArrayWheelAdapter(Context context, T[] items) {
        this.context = context;
        this.items = items;
    }

    public void setItemResource(int itemResource) {
        this.itemResource = itemResource;
    }

    /**
     * The element's text, or null for an index outside the array.
     */
    public CharSequence getItemText(int index) {
        return index >= 0 && index < items.length ? String.valueOf(items[index]) : null;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    public View getItem(int index, View cachedView, ViewGroup parent) {
        TextView view = cachedView instanceof TextView ? (TextView) cachedView
                : (TextView) LayoutInflater.from(context).inflate(itemResource, parent, false);
        view.setText(getItemText(index));
        return view;
    }
}
