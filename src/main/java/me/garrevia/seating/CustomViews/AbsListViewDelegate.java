package me.garrevia.seating.CustomViews;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

/**
 * Tells whether a drag may pull a header down over a list: only while the list shows its first
 * row at the very top, so there is nothing above to scroll back to. A list not created yet, or
 * without rows, is always ready.
 */
public class AbsListViewDelegate implements ViewDelegate {

    public boolean isViewBeingDragged(MotionEvent event, AbsListView view) {
        return isReadyForPull(view, event.getX(), event.getY());
    }

    @Override
    public boolean isReadyForPull(View v, float x, float y) {
        AbsListView list = (AbsListView) v;
        if (list == null || list.getChildCount() == 0) {
            return true;
        }
        return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
    }
}
