/*
 * Builds the date filter section: four wheels pick month, day, hour and minute, and a toggle adds
 * or removes DATE in the shared IndicatorFilters. The static calendar holds the chosen values
 * across view recreations: the wheels start from it and a shared change listener writes them back,
 * rebuilding the day wheel whenever a wheel moves so its range fits the month. getFilterDate turns
 * the wheel positions into a Calendar in the calendar's year, pushing dates well in the past into
 * next year. The two inner adapters draw wheel cells, enlarging and colouring the selected one.
 */
package me.garrevia.seating.FragmentsActivityHome.Filters;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import me.grantland.widget.AutofitTextView;
import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.CustomViews.wheel.widget.OnWheelChangedListener;
import me.garrevia.seating.CustomViews.wheel.widget.WheelView;
import me.garrevia.seating.CustomViews.wheel.widget.adapters.AbstractWheelAdapter;
import me.garrevia.seating.CustomViews.wheel.widget.adapters.ArrayWheelAdapter;
import me.garrevia.seating.CustomViews.wheel.widget.adapters.NumericWheelAdapter;
import me.garrevia.seating.IndicatorFilters;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

public class Date extends Fragment {

    /**
     * Shared by all instances and created on the first onCreateView; it is the only source of the
     * year, and the wheel listener keeps its month, day, hour and minute in step with the wheels.
     */
    public static Calendar calendar;

    private static View v;
    private IndicatorFilters filter;

    /**
     * Month index 0–11 matches Calendar.MONTH, day index is the day minus one, and hour and minute
     * indexes equal their values because those adapters start at 0.
     */
    WheelView month, day, hour, minutes;

    // Set indicator
    public void setIndicatorFilters(IndicatorFilters filter) {
        this.filter = filter;
    }

    /**
     * Needs onCreateView to have run. Seconds and milliseconds keep the current time's values. The
     * cutoff 259200000 ms is 3 × 24 × 60 × 60 × 1000. For example, if today is 10 March and the
     * wheels show 5 March, that is five days back and the result moves to next year, while 8 March
     * stays in this year.
     */
    public Calendar getFilterDate() {

        Calendar calendarpassed = Calendar.getInstance();
        calendarpassed.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        calendarpassed.set(Calendar.MONTH, month.getCurrentItem());
        calendarpassed.set(Calendar.DAY_OF_MONTH, day.getCurrentItem() + 1);
        calendarpassed.set(Calendar.HOUR_OF_DAY, hour.getCurrentItem());
        calendarpassed.set(Calendar.MINUTE, minutes.getCurrentItem());


        // Dates more than three days in the past are moved to next year
        if (calendarpassed.getTimeInMillis() < (Calendar.getInstance().getTimeInMillis() - 259200000L))
            calendarpassed.add(Calendar.YEAR, 1);


        return calendarpassed;
    }

    /**
     * Drops the shared view reference.
     */
    public static void resetView() {
        v = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.filters_fragment_date, container, false);

        Utils.setAllFontForLayout(Utils.getFont1Regular(),(ViewGroup) v);

        // A failed host lookup is swallowed and leaves filter null.
        try {

            // Take indicator filters from the host activity
            if (filter == null && getActivity()!=null && getActivity() instanceof Home)
                setIndicatorFilters(((Home)getActivity()).getIndicatorFilters());

        } catch (Exception e) {
        }

        final View content_date = v.findViewById(R.id.filter_date_content);


        // Created only once, so a recreated view shows the previous selection.
        if (calendar == null)
            calendar = Calendar.getInstance();

        month = (WheelView) v.findViewById(R.id.date_month_wheel);
        day = (WheelView) v.findViewById(R.id.date_day_wheel);
        hour = (WheelView) v.findViewById(R.id.date_hour_wheel);
        minutes = (WheelView) v.findViewById(R.id.date_minutes_wheel);

        // Minutes, hours and days wrap around; the month wheel does not.
        minutes.setCyclic(true);
        hour.setCyclic(true);
        day.setCyclic(true);


        ToggleButton toggle_filter = (ToggleButton) v.findViewById(R.id.fragment_date_toggle);

        // With a null filter the check throws and is caught, leaving the wheels enabled and at
        // full opacity as laid out.
        try {

            toggle_filter.setChecked(filter.isInFilters(IndicatorFilters.FILTERS.DATE));
            if (filter.isInFilters(IndicatorFilters.FILTERS.DATE)) {
                content_date.setAlpha(1);

                month.setEnabled(true);
                day.setEnabled(true);
                hour.setEnabled(true);
                minutes.setEnabled(true);

            } else {
                content_date.setAlpha((float) 0.5);

                month.setEnabled(false);
                day.setEnabled(false);
                hour.setEnabled(false);
                minutes.setEnabled(false);
            }

        } catch (Exception e) {
        }


        // Either branch updates the filter set and enabled state. All four adapters are then
        // notified so every cell is redrawn.
        toggle_filter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                Home.filtersActivated =true;

                if (isChecked) {

                    month.setEnabled(true);
                    day.setEnabled(true);
                    hour.setEnabled(true);
                    minutes.setEnabled(true);

                    if (filter != null)
                        filter.addFilter(IndicatorFilters.FILTERS.DATE);

                    content_date.setAlpha(1);

                } else {


                    month.setEnabled(false);
                    day.setEnabled(false);
                    hour.setEnabled(false);
                    minutes.setEnabled(false);

                    if (filter != null)
                        filter.removeFilter(IndicatorFilters.FILTERS.DATE);


                    content_date.setAlpha((float) 0.5);

                }

                ((AbstractWheelAdapter) month.getViewAdapter()).notifyDataChangedEvent();
                ((AbstractWheelAdapter) day.getViewAdapter()).notifyDataChangedEvent();
                ((AbstractWheelAdapter) hour.getViewAdapter()).notifyDataChangedEvent();
                ((AbstractWheelAdapter) minutes.getViewAdapter()).notifyDataChangedEvent();


            }
        });

        // Month
        OnWheelChangedListener listener = new OnWheelChangedListener() {
            // Shared by all four wheels. It rebuilds the day wheel for the chosen month, refreshes
            // the moved wheel so the highlight follows the selection, and copies all four
            // positions into the static calendar. For example, day 31 in January becomes day 28
            // after switching to February of a non-leap year.
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                Home.filtersActivated =true;
                updateDays(calendar.get(Calendar.YEAR), month, day);
                if (wheel.getViewAdapter() instanceof AbstractWheelAdapter)
                    ((AbstractWheelAdapter) wheel.getViewAdapter()).notifyDataChangedEvent();


                calendar.set(Calendar.MONTH, month.getCurrentItem());
                calendar.set(Calendar.DATE, day.getCurrentItem() + 1);
                calendar.set(Calendar.MINUTE, minutes.getCurrentItem());
                calendar.set(Calendar.HOUR_OF_DAY, hour.getCurrentItem());


            }
        };
        // Month names come from SimpleDateFormat "MMMM" in the default locale, recased so
        // "JANUARY" or "january" both become "January".
        ArrayList<String> monthsArr = new ArrayList<>();
        int[] months = new int[]{Calendar.JANUARY, Calendar.FEBRUARY, Calendar.MARCH, Calendar.APRIL, Calendar.MAY, Calendar.JUNE, Calendar.JULY, Calendar.AUGUST, Calendar.SEPTEMBER, Calendar.OCTOBER, Calendar.NOVEMBER, Calendar.DECEMBER};
        for (int i = 0; i < months.length; i++) {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat month_date = new SimpleDateFormat("MMMM");
            cal.set(Calendar.MONTH, months[i]);
            String month_name = month_date.format(cal.getTime());
            monthsArr.add(month_name.substring(0, 1).toUpperCase() + month_name.substring(1).toLowerCase());
        }


        // The month wheel shows names with right alignment and starts at the calendar's month.
        int curMonth = calendar.get(Calendar.MONTH);
        String[] mStringArray = new String[monthsArr.size()];
        mStringArray = monthsArr.toArray(mStringArray);
        DateArrayAdapter adp_months = new DateArrayAdapter(getActivity(), mStringArray, curMonth, month);
        adp_months.setRightGravity(true);
        month.setViewAdapter(adp_months);
        month.setCurrentItem(curMonth);
        month.addChangingListener(listener);

        // Day
        updateDays(calendar.get(Calendar.YEAR), month, day);
        day.setCurrentItem(calendar.get(Calendar.DATE) - 1);
        day.addChangingListener(listener);

        // Hour
        // Range 0–23 formatted "%02d", so 7 shows as "07".
        DateNumericAdapter adp_hour = new DateNumericAdapter(getActivity(), 0, 23, calendar.get(Calendar.HOUR_OF_DAY), hour, "%02d");
        hour.setViewAdapter(adp_hour);
        hour.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));
        hour.addChangingListener(listener);

        // Minutes
        minutes.addChangingListener(listener);
        // Range 0–59, shown the same two-digit way.
        DateNumericAdapter adp_minutes = new DateNumericAdapter(getActivity(), 0, 59, calendar.get(Calendar.MINUTE), minutes, "%02d");
        minutes.setViewAdapter(adp_minutes);
        minutes.setCurrentItem(calendar.get(Calendar.MINUTE));


        // Month and day are set again from the calendar after every wheel has its adapter and
        // listener.
        month.setCurrentItem(calendar.get(Calendar.MONTH));
        day.setCurrentItem(calendar.get(Calendar.DATE) - 1);
        Log.i("CALENDAR2",calendar.get(Calendar.DATE)+"-"+calendar.get(Calendar.MONTH));

        return v;
    }


    /**
     * Rebuilds the day wheel with days 1..maxDays for the month wheel's selection in the
     * calendar's year. For example, February 2023 gives 28 and February 2024 gives 29. The current
     * day is clamped: index 30 (the 31st) becomes min(28, 31) = 28, so index 27.
     */
    void updateDays(int year, WheelView month, WheelView day) {
        Calendar calendar2 = Calendar.getInstance();
        calendar2.set(Calendar.DAY_OF_MONTH, 1); // so that today's 29th to 31st can't roll the month over
        calendar2.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        calendar2.set(Calendar.MONTH, month.getCurrentItem());

        int maxDays = calendar2.getActualMaximum(Calendar.DAY_OF_MONTH);
        DateNumericAdapter adp_day = new DateNumericAdapter(getActivity(), 1, maxDays, calendar2.get(Calendar.DATE) - 1, day, "%02d");


        day.setViewAdapter(adp_day);
        int curDay = Math.min(maxDays, day.getCurrentItem() + 1);
        day.setCurrentItem(curDay - 1, true);

    }


    /**
     * Numeric wheel adapter using R.layout.item_wheel; each cell is drawn at 13 dp in gray, and
     * the wheel's selected cell at 20 dp in the primary colour.
     */
    private class DateNumericAdapter extends NumericWheelAdapter {

        int currentItem;
        int currentValue;
        WheelView wheel;

        public DateNumericAdapter(Context context, int minValue, int maxValue, int current, WheelView wheel, String format) {
            super(context, minValue, maxValue, format);
            this.currentValue = current;
            setItemResource(R.layout.item_wheel);
            this.wheel = wheel;
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            // Records the last index drawn.
            currentItem = index;

            AutofitTextView view = (AutofitTextView) super.getItem(index, cachedView, parent);

            // Styling failures are swallowed and the view is still returned as built so far.
            try {

                view.setText(getItemText(index));

                view.setBackgroundColor(Color.WHITE);

                view.setLines(1);
                view.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                view.setTypeface(Utils.getFont1Regular());

                view.setTextColor(getResources().getColor(R.color.gray_wheel_view));
                view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);

                // Compares against the live wheel position, so a redraw after
                // notifyDataChangedEvent moves the highlight.
                if (wheel.getCurrentItem() == index) {

                    view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    view.setTextColor(getResources().getColor(R.color.primary_color_gradient));

                }
            } catch (Exception e) {
            }
            return view;
        }

    }


    /**
     * String wheel adapter with the same styling as DateNumericAdapter, plus optional right
     * alignment, used for month names.
     */
    private class DateArrayAdapter extends ArrayWheelAdapter<String> {

        int currentValue;
        WheelView wheel;
        int currentItem;
        private Boolean right_gravity = false;

        public DateArrayAdapter(Context context, String[] items, int current, WheelView wheel) {
            super(context, items);
            this.currentValue = current;
            setItemResource(R.layout.item_wheel);
            this.wheel = wheel;
        }

        public void setRightGravity(Boolean right_gravity) {
            this.right_gravity = right_gravity;
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            AutofitTextView view = (AutofitTextView) super.getItem(index, cachedView, parent);

            try {

                view.setText(getItemText(index));

                view.setBackgroundColor(Color.WHITE);

                view.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                // Right alignment, when set, replaces the centred gravity applied just before.
                if (right_gravity)
                    view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

                view.setTypeface(Utils.getFont1Regular());

                view.setLines(1);
                view.setTextColor(getResources().getColor(R.color.gray_wheel_view));
                view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);

                // The selected month is enlarged and coloured like the numeric wheels.
                if (wheel.getCurrentItem() == index) {
                    view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    view.setTextColor(getResources().getColor(R.color.primary_color_gradient));
                }
            } catch (Exception e) {
            }
            return view;
        }

    }


}
