/*
 * Lays the wheel's items out left to right in equal slots, five slots across the width inside the
 * padding. layoutItems computes one left edge from the view's size, currentItem and
 * scrollingOffset, and places child i exactly i slots to the right of it. AbstractWheel calls
 * layoutItems after each scroll step and onLayout reuses it, so positions always follow the latest
 * state.
 */
package me.garrevia.seating.CustomViews.wheelHorizontal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The wheel as a horizontal row: VISIBLE_ITEMS items share its width and the current one sits in
 * the middle. Unless its height is set exactly, it is as tall as its tallest item.
 */
public class WheelHorizontalView extends AbstractWheel {

    private static final int VISIBLE_ITEMS = 5;

    public WheelHorizontalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getItemDimension() {
        // Integer division: a 503 px content width gives 100 px items, and the 3 px left over stay
        // empty.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / VISIBLE_ITEMS;
    }

    @Override
    protected float axis(float x, float y) {
        return x;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Each child is forced to exactly one slot's width; Math.max keeps the size at 0 when
        // padding is wider than the view.
        int itemSpec = MeasureSpec.makeMeasureSpec(Math.max(0, width - getPaddingLeft() - getPaddingRight()) / VISIBLE_ITEMS, MeasureSpec.EXACTLY);
        int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), LayoutParams.WRAP_CONTENT);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(itemSpec, childHeightSpec);
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(width, resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutItems();
    }

    @Override
    protected void layoutItems() {
        int size = getItemDimension();
        // Example: width 500, no padding, size 100, currentItem 2, offset 0: left = 200 + 0 - 200
        // = 0, so child 2 spans 200..300, the middle slot.
        int left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2 + scrollingOffset - currentItem * size;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each child is centred vertically on its own measured height.
            int top = (getHeight() - child.getMeasuredHeight()) / 2;
            child.layout(left + i * size, top, left + (i + 1) * size, top + child.getMeasuredHeight());
        }
        invalidate();
    }
}
