package com.baoyz.swipemenulistview;

/**
 * Stands in for the baoyz SwipeMenuListView library (not served by any registry). Fills the menu
 * of a row; SwipeMenuListView calls it once for every row view it builds.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
