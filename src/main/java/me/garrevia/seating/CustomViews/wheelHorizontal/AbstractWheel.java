package me.garrevia.seating.CustomViews.wheelHorizontal;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

import me.garrevia.seating.CustomViews.wheelHorizontal.adapters.AbstractWheelAdapter;

/**
 * A row of items from an AbstractWheelAdapter that the user drags, flings or taps. The item at the
 * centre is the current one: it follows the drag item by item, and once the row is let go it
 * slides until the current item sits exactly at the centre. Subclasses lay the items out along
 * their axis with currentItem and scrollingOffset.
 */
public abstract class AbstractWheel extends ViewGroup {

    private static final int SETTLE_DURATION = 200;

    private AbstractWheelAdapter viewAdapter;
    protected int currentItem;
    /**
     * Pixels along the axis by which the items sit away from their rest place, where the current
     * item is centred. Stays within half an item.
     */
    protected int scrollingOffset;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    private int lastScrollerPosition;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuildItems();
        }
    };

    /**
     * One frame of a fling or of the final slide, run until the scroller is done.
     */
    private final Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            if (!scroller.computeScrollOffset())
                return;
            int position = scroller.getCurrX();
            scrollBy(position - lastScrollerPosition);
            lastScrollerPosition = position;
            if (scroller.isFinished())
                settle();
            else
                ViewCompat.postOnAnimation(AbstractWheel.this, this);
        }
    };

    public AbstractWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // From here on the drag is the wheel's, not a scrolling parent's.
                getParent().requestDisallowInterceptTouchEvent(true);
                scrollBy(-Math.round(axis(distanceX, distanceY)));
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                lastScrollerPosition = 0;
                scroller.fling(0, 0, Math.round(axis(velocityX, velocityY)), 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2, 0, 0);
                ViewCompat.postOnAnimation(AbstractWheel.this, scrollStep);
                return true;
            }

            /**
             * The tapped item becomes current at once, then slides to the centre.
             */
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int size = getItemDimension();
                if (size > 0) {
                    int centre = Math.round(axis(getWidth() / 2f, getHeight() / 2f));
                    int item = clamp(currentItem + Math.round((axis(e.getX(), e.getY()) - centre - scrollingOffset) / size));
                    scrollingOffset += (item - currentItem) * size;
                    changeCurrentItem(item);
                    settle();
                }
                return true;
            }
        });
    }

    /**
     * An item's size along the axis, in pixels.
     */
    protected abstract int getItemDimension();

    /**
     * The component of a position, distance or velocity along the wheel's axis.
     */
    protected abstract float axis(float x, float y);

    /**
     * Places the children for the current item and offset.
     */
    protected abstract void layoutItems();

    public void setViewAdapter(AbstractWheelAdapter adapter) {
        if (viewAdapter != null)
            viewAdapter.unregisterDataSetObserver(dataObserver);
        viewAdapter = adapter;
        if (viewAdapter != null)
            viewAdapter.registerDataSetObserver(dataObserver);
        removeAllViews();
        currentItem = 0;
        scrollingOffset = 0;
        rebuildItems();
    }

    public AbstractWheelAdapter getViewAdapter() {
        return viewAdapter;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (viewAdapter == null)
            return false;
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // A plain release settles here; a fling or a tap has already started its own slide.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished())
            settle();
        return true;
    }

    private int getItemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    private int clamp(int item) {
        return Math.max(0, Math.min(getItemsCount() - 1, item));
    }

    /**
     * Moves the row by delta pixels. Each time an item passes the centre it becomes the current
     * one; past the first or last item the row stops half an item out.
     */
    private void scrollBy(int delta) {
        int size = getItemDimension();
        if (size <= 0 || getItemsCount() == 0)
            return;
        scrollingOffset += delta;
        int item = clamp(currentItem - Math.round((float) scrollingOffset / size));
        scrollingOffset += (item - currentItem) * size;
        scrollingOffset = Math.max(-size / 2, Math.min(size / 2, scrollingOffset));
        changeCurrentItem(item);
        layoutItems();
    }

    /**
     * Slides the current item back to the centre.
     */
    private void settle() {
        if (scrollingOffset == 0)
            return;
        lastScrollerPosition = 0;
        scroller.startScroll(0, 0, -scrollingOffset, 0, SETTLE_DURATION);
        ViewCompat.postOnAnimation(this, scrollStep);
    }

    private void changeCurrentItem(int item) {
        if (item == currentItem)
            return;
        int old = currentItem;
        currentItem = item;
        for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
            listener.onChanged(this, old, item);
        }
    }

    /**
     * Asks the adapter for every item again, handing each index its previous view to reuse.
     */
    private void rebuildItems() {
        int count = getItemsCount();
        for (int i = 0; i < count; i++) {
            View cached = i < getChildCount() ? getChildAt(i) : null;
            View view = viewAdapter.getItem(i, cached, this);
            if (view != cached) {
                if (cached != null)
                    removeViewAt(i);
                addView(view, i);
            }
        }
        while (getChildCount() > count) {
            removeViewAt(count);
        }
        requestLayout();
    }
}
