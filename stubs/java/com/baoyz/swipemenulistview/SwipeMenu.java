package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the baoyz SwipeMenuListView library (not served by any registry). The items a
 * left swipe reveals on one row, in the order they were added; that order is the index handed to
 * SwipeMenuListView.OnMenuItemClickListener.
 */
public class SwipeMenu {

    private final List<SwipeMenuItem> items = new ArrayList<>();

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return items;
    }
}
