package me.garrevia.seating.CustomViews.wheel.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;

import me.garrevia.seating.CustomViews.wheel.widget.adapters.AbstractWheelAdapter;

/**
 * Vertical picker wheel. It shows visibleItems item views of its adapter, one above another, with
 * the current item in the middle. A drag moves the items, a fling keeps them turning, and on
 * release the nearest item settles in the middle. The current item is always the one nearest the
 * middle, and listeners hear each change of it. A cyclic wheel runs on from the last item to the
 * first; any other stops at both ends. A disabled wheel ignores touches.
 */
public class WheelView extends ViewGroup {

    private static final int SETTLE_MILLIS = 300;

    private AbstractWheelAdapter adapter;
    private final ArrayList<OnWheelChangedListener> listeners = new ArrayList<>();
    private int currentItem;
    private int visibleItems = 5;
    private boolean cyclic;

    /**
     * Height of every item, that of the tallest item view.
     */
    private int itemHeight;
    /**
     * How many pixels the items sit below their rest place, while dragged or settling.
     */
    private int offset;
    /**
     * Item indices (counted on past the ends on a cyclic wheel) of the first and last child.
     */
    private int firstShown, lastShown;
    private boolean itemsDirty = true;

    private final Scroller scroller;
    private boolean flinging;
    private int lastScrollY;
    private VelocityTracker velocity;
    private float lastTouchY;
    private final int minFling, maxFling;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            invalidateItems();
        }
    };

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        minFling = config.getScaledMinimumFlingVelocity();
        maxFling = config.getScaledMaximumFlingVelocity();
    }

    /**
     * The current item index is kept, so callers that swap adapters clamp it themselves.
     */
    public void setViewAdapter(AbstractWheelAdapter viewAdapter) {
        if (adapter != null)
            adapter.unregisterDataSetObserver(observer);
        adapter = viewAdapter;
        if (adapter != null)
            adapter.registerDataSetObserver(observer);
        // Views made by the old adapter are not handed to the new one
        removeAllViewsInLayout();
        invalidateItems();
    }

    public AbstractWheelAdapter getViewAdapter() {
        return adapter;
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        listeners.add(listener);
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        invalidateItems();
    }

    public void setCyclic(boolean isCyclic) {
        cyclic = isCyclic;
        invalidateItems();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * Past the ends a cyclic wheel counts round (-1 is the last item) and any other takes the
     * nearer end. Without items the index is kept as it is for the adapter to come. The current
     * item changes at once; animated, the items then roll to it the short way round.
     */
    public void setCurrentItem(int index, boolean animated) {
        int count = itemsCount();
        if (count > 0)
            index = cyclic ? wrap(index, count) : Math.max(0, Math.min(index, count - 1));
        if (index == currentItem)
            return;
        scroller.forceFinished(true);
        int steps = index - currentItem;
        if (cyclic && Math.abs(steps) > count / 2)
            steps -= Integer.signum(steps) * count;
        // The new item starts where it was drawn and moves to the middle
        offset = animated ? offset + steps * itemHeight : 0;
        changeCurrent(index);
        if (animated)
            settle();
        invalidateItems();
    }

    private int itemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private static int wrap(int index, int count) {
        return (index % count + count) % count;
    }

    private void invalidateItems() {
        itemsDirty = true;
        requestLayout();
        invalidate();
    }

    private void changeCurrent(int index) {
        int old = currentItem;
        currentItem = index;
        itemsDirty = true;
        for (OnWheelChangedListener listener : new ArrayList<>(listeners))
            listener.onChanged(this, old, index);
    }

    /**
     * Moves the items dy pixels down (up when negative), making the item nearest the middle the
     * current one.
     */
    private void doScroll(int dy) {
        int count = itemsCount();
        if (count == 0 || itemHeight == 0)
            return;
        // Position of the middle along the column of items, item i resting at i * itemHeight
        int position = currentItem * itemHeight - offset - dy;
        if (!cyclic)
            position = Math.max(0, Math.min(position, (count - 1) * itemHeight));
        int nearest = Math.round((float) position / itemHeight);
        offset = nearest * itemHeight - position;
        if (cyclic)
            nearest = wrap(nearest, count);
        if (nearest != currentItem)
            changeCurrent(nearest);
        layoutItems();
        invalidate();
    }

    /**
     * Rolls the current item back to the middle.
     */
    private void settle() {
        flinging = false;
        if (offset != 0) {
            scroller.startScroll(0, offset, 0, -offset, SETTLE_MILLIS);
            invalidate();
        }
    }

    @Override
    public void computeScroll() {
        if (!scroller.computeScrollOffset())
            return;
        if (flinging) {
            doScroll(scroller.getCurrY() - lastScrollY);
            lastScrollY = scroller.getCurrY();
            if (scroller.isFinished())
                settle();
        } else {
            offset = scroller.getCurrY();
            layoutItems();
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || itemsCount() == 0)
            return false;
        if (velocity == null)
            velocity = VelocityTracker.obtain();
        velocity.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                // The pager or scroll view around the wheel must not take the drag
                getParent().requestDisallowInterceptTouchEvent(true);
                lastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                int dy = (int) (event.getY() - lastTouchY);
                lastTouchY += dy;
                doScroll(dy);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocity.computeCurrentVelocity(1000, maxFling);
                int speed = (int) velocity.getYVelocity();
                velocity.recycle();
                velocity = null;
                if (Math.abs(speed) > minFling) {
                    flinging = true;
                    lastScrollY = 0;
                    scroller.fling(0, 0, 0, speed, 0, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2);
                    invalidate();
                } else {
                    settle();
                }
                break;
        }
        return true;
    }

    /**
     * Makes the children the item views from just above the top edge to just below the bottom
     * edge, asking the adapter again when they or the items changed.
     */
    private void buildItems() {
        int count = itemsCount();
        int half = visibleItems / 2 + 1;
        float middle = currentItem;
        if (itemHeight > 0) {
            half = Math.max(half, getHeight() / itemHeight / 2 + 1);
            middle -= (float) offset / itemHeight;
        }
        int first = (int) Math.floor(middle) - half;
        int last = (int) Math.ceil(middle) + half;
        if (!cyclic) {
            first = Math.max(first, 0);
            last = Math.min(last, count - 1);
        }
        if (!itemsDirty && first == firstShown && last == lastShown)
            return;
        ArrayList<View> spare = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++)
            spare.add(getChildAt(i));
        removeAllViewsInLayout();
        for (int i = first; count > 0 && i <= last; i++) {
            View item = adapter.getItem(wrap(i, count), spare.isEmpty() ? null : spare.remove(spare.size() - 1), this);
            addViewInLayout(item, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT), true);
        }
        firstShown = first;
        lastShown = last;
        itemsDirty = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        buildItems();
        int itemWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY);
        itemHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(itemWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            itemHeight = Math.max(itemHeight, getChildAt(i).getMeasuredHeight());
        }
        setMeasuredDimension(width, resolveSize(itemHeight * visibleItems + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutItems();
    }

    /**
     * Places the children one item height apart, the current item in the middle moved by offset.
     */
    private void layoutItems() {
        buildItems();
        int left = getPaddingLeft();
        int width = Math.max(0, getWidth() - left - getPaddingRight());
        int top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - itemHeight) / 2
                + (firstShown - currentItem) * itemHeight + offset;
        for (int i = 0; i < getChildCount(); i++, top += itemHeight) {
            View item = getChildAt(i);
            item.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
            item.layout(left, top, left + width, top + itemHeight);
        }
    }
}
