package me.garrevia.seating;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Pager of the five filter pages in Home's sliding panel (distance, date, category, price,
 * allergens, in the order of the IndicatorFilters icons). It is turned by a swipe or by tapping
 * an icon; the wheels on its pages keep vertical drags to themselves.
 */
public class ViewPagerFilters extends ViewPager {

    public ViewPagerFilters(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
