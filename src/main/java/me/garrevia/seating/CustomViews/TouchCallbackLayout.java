package me.garrevia.seating.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * FrameLayout that lets a TouchEventListener decide whether it takes a gesture away from its
 * children, and then handle that gesture. Without a listener it behaves as a plain FrameLayout.
 */
public class TouchCallbackLayout extends FrameLayout {

    public interface TouchEventListener {
        /**
         * Sees every event before the children. Returning true takes the rest of the gesture.
         */
        boolean onLayoutInterceptTouchEvent(MotionEvent ev);

        /**
         * Gets the events of a taken gesture, and of one that no child consumed.
         */
        boolean onLayoutTouchEvent(MotionEvent ev);
    }

    private TouchEventListener mTouchEventListener;

    public TouchCallbackLayout(Context context) {
        super(context);
    }

    public TouchCallbackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchCallbackLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTouchEventListener(TouchEventListener listener) {
        mTouchEventListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mTouchEventListener != null ? mTouchEventListener.onLayoutInterceptTouchEvent(ev) : super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mTouchEventListener != null ? mTouchEventListener.onLayoutTouchEvent(ev) : super.onTouchEvent(ev);
    }
}
