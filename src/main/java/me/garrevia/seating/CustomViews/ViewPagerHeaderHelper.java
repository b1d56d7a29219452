package me.garrevia.seating.CustomViews;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Decides which vertical drags over a screen with a header above a pager move the header instead
 * of the page's list, and reports them to an OnViewPagerTouchListener, which moves the header.
 * A drag is taken once it passes the touch slop, mostly vertically, when:
 * - it goes up while the header is expanded (the header folds before the list scrolls);
 * - it goes down while the header is folded and the listener says the page is ready for it
 *   (its list is back at the top);
 * - it started on the expanded header itself, where nothing else scrolls.
 * Other drags, and all taps, are left to the children. The listener tells the header's resting
 * state through setHeaderExpand.
 */
public class ViewPagerHeaderHelper {

    public interface OnViewPagerTouchListener {
        /**
         * Whether the current page lets this event pull the folded header down.
         */
        boolean isViewBeingDragged(MotionEvent event);

        void onMoveStarted(float y);

        /**
         * y is the finger's position in the layout, yDx how far it moved since the last call
         * (positive downwards).
         */
        void onMove(float y, float yDx);

        /**
         * velocityY is in px per second, positive downwards; isFling when it is fast enough to
         * count as a fling.
         */
        void onMoveEnded(boolean isFling, float velocityY);
    }

    private final OnViewPagerTouchListener mListener;
    private final int mTouchSlop, mMinFlingVelocity, mMaxFlingVelocity;
    private VelocityTracker mVelocityTracker;
    private boolean mHeaderExpand = true;
    private boolean mTouchOnHeader, mDragging;
    private float mInitialMotionX, mInitialMotionY, mLastMotionY;

    public ViewPagerHeaderHelper(Context context, OnViewPagerTouchListener listener) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        mListener = listener;
    }

    public void setHeaderExpand(boolean expand) {
        mHeaderExpand = expand;
    }

    /**
     * Y where the current gesture went down.
     */
    public float getInitialMotionY() {
        return mInitialMotionY;
    }

    /**
     * Y of the latest event of the current, or last, taken drag.
     */
    public float getLastMotionY() {
        return mLastMotionY;
    }

    /**
     * Sees every event before the layout's children. headerHeight is the height of the expanded
     * header with its tab strip: a gesture going down above it starts on the header. Returns true
     * once the drag is taken, so the layout takes the rest of the gesture.
     */
    public boolean onLayoutInterceptTouchEvent(MotionEvent event, int headerHeight) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                resetDrag();
                mVelocityTracker = VelocityTracker.obtain();
                mInitialMotionX = event.getX();
                mInitialMotionY = mLastMotionY = event.getY();
                mTouchOnHeader = mHeaderExpand && mInitialMotionY < headerHeight;
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfTaken(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                resetDrag();
                return false;
        }
        trackVelocity(event);
        return mDragging;
    }

    /**
     * Gets the events of a taken drag (and of a gesture no child consumed, whose down was already
     * seen by onLayoutInterceptTouchEvent) and reports the moves and the release.
     */
    public boolean onLayoutTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                trackVelocity(event);
                startDragIfTaken(event);
                if (mDragging) {
                    float y = event.getY();
                    mListener.onMove(y, y - mLastMotionY);
                    mLastMotionY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                trackVelocity(event);
                if (mDragging) {
                    mLastMotionY = event.getY();
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    float velocityY = mVelocityTracker.getYVelocity();
                    mListener.onMoveEnded(Math.abs(velocityY) > mMinFlingVelocity, velocityY);
                }
                resetDrag();
                break;
        }
        return true;
    }

    private void startDragIfTaken(MotionEvent event) {
        float dy = event.getY() - mInitialMotionY;
        if (mDragging || Math.abs(dy) <= mTouchSlop || Math.abs(dy) <= Math.abs(event.getX() - mInitialMotionX)) {
            return;
        }
        if (mTouchOnHeader || (dy < 0 ? mHeaderExpand : !mHeaderExpand && mListener.isViewBeingDragged(event))) {
            mDragging = true;
            mLastMotionY = event.getY();
            mListener.onMoveStarted(mLastMotionY);
        }
    }

    private void trackVelocity(MotionEvent event) {
        if (mVelocityTracker != null) {
            mVelocityTracker.addMovement(event);
        }
    }

    private void resetDrag() {
        mDragging = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
