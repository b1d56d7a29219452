package me.garrevia.seating.CustomViews.wheelHorizontal.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies a wheel with its items. The wheel registers itself as an observer and rebuilds its
 * item views on notifyDataChangedEvent, so an adapter whose views depend on the wheel's state (for
 * example the selected item drawn larger) calls it after each change.
 */
public abstract class AbstractWheelAdapter {

    private final List<DataSetObserver> observers = new ArrayList<>();

    public abstract int getItemsCount();

    /**
     * Returns the view of the item at index. cachedView is the view this index had before, or
     * null, and may be filled again instead of creating a new one.
     */
    public abstract View getItem(int index, View cachedView, ViewGroup parent);

    public void registerDataSetObserver(DataSetObserver observer) {
        observers.add(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.remove(observer);
    }

    public void notifyDataChangedEvent() {
        for (DataSetObserver observer : new ArrayList<>(observers)) {
            observer.onChanged();
        }
    }
}
