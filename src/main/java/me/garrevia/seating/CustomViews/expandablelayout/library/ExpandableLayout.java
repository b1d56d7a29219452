package me.garrevia.seating.CustomViews.expandablelayout.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import me.garrevia.seating.HeightAnimation;

/**
 * A vertical block whose first child is a header and whose second child is content that starts
 * collapsed. A tap on the header slides the content open or shut. isOpened changes only when the
 * slide ends, so a listener's onAnimationStart still sees the state before the tap.
 */
public class ExpandableLayout extends LinearLayout {

    private static final int DURATION = 200;

    private boolean opened = false;
    private boolean animating = false;
    private Animation.AnimationListener layoutAnimationListener;

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * Told when each open or close slide starts and ends.
     */
    public void setLayoutAnimationListener(Animation.AnimationListener listener) {
        layoutAnimationListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        getChildAt(1).setVisibility(GONE);
        getChildAt(0).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

    /**
     * Taps during a slide are ignored.
     */
    private void toggle() {
        if (animating)
            return;
        final View content = getChildAt(1);
        int height;
        if (opened) {
            height = content.getHeight();
        } else {
            content.measure(MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height = content.getMeasuredHeight();
            content.getLayoutParams().height = 0;
            content.setVisibility(VISIBLE);
        }
        Animation slide = opened ? new HeightAnimation(height, -height, content) : new HeightAnimation(0, height, content);
        slide.setDuration(DURATION);
        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (layoutAnimationListener != null)
                    layoutAnimationListener.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                opened = !opened;
                animating = false;
                if (!opened)
                    content.setVisibility(GONE);
                content.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                content.requestLayout();
                if (layoutAnimationListener != null)
                    layoutAnimationListener.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        animating = true;
        // Run on this layout, which is always drawn; the animation itself resizes the content.
        startAnimation(slide);
    }
}
