package com.baoyz.swipemenulistview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import java.util.List;

/**
 * Stands in for the baoyz SwipeMenuListView library (not served by any registry). A ListView whose
 * rows reveal a menu when swiped to the left: every row view of the adapter is wrapped together
 * with the menu the creator fills for it. Released past half the menu's width, the menu stays
 * open; a tap on one of its items calls the OnMenuItemClickListener with the row position, the
 * menu and the item index. One row is open at a time, and touching anything else closes it.
 */
public class SwipeMenuListView extends ListView {

    public static final int DIRECTION_LEFT = 1;

    public interface OnMenuItemClickListener {
        /**
         * Returning false closes the menu, true leaves it open.
         */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private Interpolator closeInterpolator;
    private final int touchSlop;
    private float downX;
    private float downY;
    private int startOffset;
    private boolean swiping;
    /**
     * True when the gesture began away from the open menu: it only closes that menu and is
     * swallowed.
     */
    private boolean closingGesture;
    private SwipeRow touchRow;
    private SwipeRow openRow;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    public void setCloseInterpolator(Interpolator interpolator) {
        this.closeInterpolator = interpolator;
    }

    /**
     * Menus open with a left swipe only, the one direction the app asks for.
     */
    public void setSwipeDirection(int direction) {
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            swiping = false;
            touchRow = rowAt(downX, downY);
            closingGesture = openRow != null && (openRow != touchRow || downX < openRow.getRight() - openRow.offset);
            if (closingGesture) {
                openRow.close();
                return true;
            }
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && startSwipe(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (closingGesture) {
            return true;
        }
        if (!swiping && ev.getActionMasked() == MotionEvent.ACTION_MOVE && startSwipe(ev)) {
            // The list has seen the press so far: cancel it, so no row click or long press follows.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        if (!swiping) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                touchRow.setOffset(startOffset + (int) (downX - ev.getX()));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                swiping = false;
                if (touchRow.offset > touchRow.menuWidth / 2) {
                    touchRow.open();
                } else {
                    touchRow.close();
                }
                break;
        }
        return true;
    }

    /**
     * A move wider than the touch slop and more horizontal than vertical, over a row with a menu,
     * starts a swipe.
     */
    private boolean startSwipe(MotionEvent ev) {
        float dx = ev.getX() - downX;
        swiping = touchRow != null && touchRow.menuWidth > 0 && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY);
        if (swiping) {
            startOffset = touchRow.offset;
            requestDisallowInterceptTouchEvent(true);
        }
        return swiping;
    }

    private SwipeRow rowAt(float x, float y) {
        int position = pointToPosition((int) x, (int) y);
        View child = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
        return child instanceof SwipeRow ? (SwipeRow) child : null;
    }

    /**
     * A row: the adapter's view over the full width, and the menu just past its right edge. The
     * offset is how far both are shifted left, from 0 (closed) to the menu's width (open).
     */
    private class SwipeRow extends FrameLayout {
        final SwipeMenu menu = new SwipeMenu();
        final LinearLayout menuView;
        int menuWidth;
        int offset;
        int position;
        View content;
        ValueAnimator animator;

        SwipeRow() {
            super(SwipeMenuListView.this.getContext());
            if (menuCreator != null) {
                menuCreator.create(menu);
            }
            menuView = new LinearLayout(getContext());
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                final int index = i;
                ImageView button = new ImageView(getContext());
                button.setScaleType(ImageView.ScaleType.CENTER);
                button.setImageDrawable(items.get(i).getIcon());
                button.setBackground(items.get(i).getBackground());
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (menuItemClickListener == null || !menuItemClickListener.onMenuItemClick(position, menu, index)) {
                            close();
                        }
                    }
                });
                menuView.addView(button, new LinearLayout.LayoutParams(items.get(i).getWidth(), LayoutParams.MATCH_PARENT));
                menuWidth += items.get(i).getWidth();
            }
            menuView.setTranslationX(menuWidth);
            addView(menuView, new LayoutParams(menuWidth, LayoutParams.MATCH_PARENT, Gravity.END));
        }

        /**
         * Shows view for position, closed.
         */
        void bind(View view, int position) {
            if (view != content) {
                if (content != null) {
                    removeView(content);
                }
                content = view;
                addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            this.position = position;
            if (animator != null) {
                animator.cancel();
            }
            if (openRow == this) {
                openRow = null;
            }
            setOffset(0);
        }

        void setOffset(int newOffset) {
            offset = Math.max(0, Math.min(menuWidth, newOffset));
            content.setTranslationX(-offset);
            menuView.setTranslationX(menuWidth - offset);
        }

        void open() {
            if (openRow != null && openRow != this) {
                openRow.close();
            }
            openRow = this;
            animateTo(menuWidth, null);
        }

        void close() {
            if (openRow == this) {
                openRow = null;
            }
            animateTo(0, closeInterpolator);
        }

        private void animateTo(int target, Interpolator interpolator) {
            if (animator != null) {
                animator.cancel();
            }
            animator = ValueAnimator.ofInt(offset, target);
            animator.setDuration(250);
            if (interpolator != null) {
                animator.setInterpolator(interpolator);
            }
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setOffset((Integer) animation.getAnimatedValue());
                }
            });
            animator.start();
        }
    }

    /**
     * Hands everything to the app's adapter and wraps each of its views in a SwipeRow, reusing the
     * row and the view inside it when the list recycles one.
     */
    private class MenuAdapter implements WrapperListAdapter {
        final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeRow row = convertView instanceof SwipeRow ? (SwipeRow) convertView : new SwipeRow();
            row.bind(adapter.getView(position, row.content, parent), position);
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
