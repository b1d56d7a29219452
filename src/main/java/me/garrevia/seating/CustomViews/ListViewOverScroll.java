package me.garrevia.seating.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that reports its vertical scroll position to an
 * {@link OverScrollListener} and limits vertical over-scroll to 100 px.
 */
public class ListViewOverScroll extends ListView {

    public interface OverScrollListener {
        /**
         * Called with the current vertical scroll position whenever the list
         * performs an over-scroll step.
         */
        public void onOverScroll(int scrollY);
    }

    public ListViewOverScroll(Context context) {
        super(context);
    }


    public ListViewOverScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public ListViewOverScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    OverScrollListener overScroll;

    /**
     * Set the listener that will receive over-scroll notifications.
     */
    public void setOverScrollListener(OverScrollListener overScroll) {
        this.overScroll = overScroll;
    }


    /**
     * The listener gets scrollY from before this delta is applied. The vertical over-scroll limit
     * is always 100 raw pixels, not dp, whatever the caller passes, so its visible size varies
     * with screen density.
     */
    @Override
    protected boolean overScrollBy (int deltaX,
                                    int deltaY,
                                    int scrollX,
                                    int scrollY,
                                    int scrollRangeX,
                                    int scrollRangeY,
                                    int maxOverScrollX,
                                    int maxOverScrollY,
                                    boolean isTouchEvent){
        if(overScroll!=null){
            overScroll.onOverScroll(scrollY);
        }
        return super.overScrollBy (deltaX,deltaY,scrollX,scrollY,scrollRangeX,scrollRangeY,maxOverScrollX,100,isTouchEvent);
    }

}
