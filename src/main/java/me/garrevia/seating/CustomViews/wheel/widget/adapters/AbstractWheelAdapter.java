package me.garrevia.seating.CustomViews.wheel.widget.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Supplies the items of a WheelView: how many there are and a view for each.
 */
public abstract class AbstractWheelAdapter {

    private final ArrayList<DataSetObserver> observers = new ArrayList<>();

    public abstract int getItemsCount();

    /**
     * Returns the view of the item at index. cachedView is a view this adapter made earlier for
     * any item, or null; it can be filled again and returned.
     */
    public abstract View getItem(int index, View cachedView, ViewGroup parent);

    public void registerDataSetObserver(DataSetObserver observer) {
        observers.add(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.remove(observer);
    }

    /**
     * Makes the wheels showing this adapter build their item views again, e.g. so the highlight
     * follows the new current item.
     */
    public void notifyDataChangedEvent() {
        for (DataSetObserver observer : new ArrayList<>(observers)) {
            observer.onChanged();
        }
    }
}
