/*
 * Shows a wheel of fixed search radii and a toggle that adds or removes the POSITION entry in the
 * shared IndicatorFilters. The filters object is taken from the Home activity when no one has set
 * it, and any change on the wheel or the toggle sets the static Home.filtersActivated flag.
 * getFilterDistance turns the wheel's current label into a whole number. When Utils.isGPSEnabled
 * reports false, the wheel is hidden and a button opens the system location settings. onResume
 * checks this again, so the wheel comes back after the user turns location on.
 */
package me.garrevia.seating.FragmentsActivityHome.Filters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.CustomViews.wheel.widget.OnWheelChangedListener;
import me.garrevia.seating.CustomViews.wheel.widget.WheelView;
import me.garrevia.seating.CustomViews.wheel.widget.adapters.AbstractWheelTextAdapter;
import me.garrevia.seating.IndicatorFilters;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

public class Distance extends Fragment {

    /**
     * Static, so every instance shares the most recently inflated layout; resetView sets it back
     * to null.
     */
    private static View v;
    /**
     * May stay null if neither setIndicatorFilters nor the Home fallback in onCreateView supplies
     * it; the toggle listener checks for that.
     */
    private IndicatorFilters filter;

    public void setIndicatorFilters(IndicatorFilters filter) {
        this.filter = filter;
    }

    /**
     * Strips every non-digit run from the selected label, e.g. "150 Km" becomes "150" and then
     * 150. It needs onCreateView to have set wheel_distance, and each label must contain digits or
     * parseInt throws.
     */
    public int getFilterDistance(){
        String item = arrayString[wheel_distance.getCurrentItem()];
        String num = item.replaceAll("\\D+","");
        return Integer.parseInt(num);
    }

    public static void resetView(){v = null;}

    /**
     * The wheel position indexes straight into this array, so its order is the order shown on
     * screen.
     */
    String[] arrayString = {"1 Km","5 Km", "10 Km", "20 Km", "30 Km", "50 Km", "100 Km", "150 Km", "200 Km"};
        WheelView wheel_distance;

    /**
     * Labels come from the array passed to setItems, and getItemsCount reads its length, so
     * setItems must run before the adapter reaches the wheel.
     */
    private class DistanceAdapter extends AbstractWheelTextAdapter {
        String[] arrayString;

        protected DistanceAdapter(Context context) {
            super(context, R.layout.item_wheel, 0);
        }

        public void setItems (String[] arrayString){
            this.arrayString = arrayString;
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            TextView view = (TextView) super.getItem(index, cachedView, parent);
            // Any exception while styling is swallowed, and the view is returned with whatever
            // text and style were set up to that point.
            try {
                view.setText(getItemText(index));
                view.setGravity(Gravity.CENTER);
                view.setTypeface(Utils.getFont1Regular());
                view.setTextColor(getResources().getColor(R.color.gray_wheel_view));
                view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                // The selected item is drawn larger and highlighted
                if(wheel_distance.getCurrentItem() == index){
                    view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    view.setTextColor(getResources().getColor(R.color.primary_color_gradient));
                }
            }catch (Exception e){

            }
            return view;
        }

        @Override
        public int getItemsCount() {
            return arrayString.length;
        }

        @Override
        protected CharSequence getItemText(int index) {
            return arrayString[index];
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.filters_fragment_distance, container, false);
        Utils.setAllFontForLayout(Utils.getFont1Regular(), (ViewGroup) v);
        wheel_distance = (WheelView) v.findViewById(R.id.distance_wheel);
        final ToggleButton toggle_filter = (ToggleButton) v.findViewById(R.id.fragment_distance_toggle);
        final View content_distance = v.findViewById(R.id.filter_distance_content);

        try{
            // Falls back to the activity's filters only when none were injected, so a filter set
            // earlier through setIndicatorFilters is kept.
            if(filter == null && getActivity() != null && getActivity() instanceof Home) {
                setIndicatorFilters(((Home) getActivity()).getIndicatorFilters());
            }
        }catch (Exception e){}

        // getActivity() supplies the context the adapter inflates R.layout.item_wheel with.
        DistanceAdapter adptr_distance = new DistanceAdapter(getActivity());
        adptr_distance.setItems(arrayString);
        wheel_distance.setViewAdapter(adptr_distance);
        wheel_distance.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Refreshing the adapter makes getItem run again, so the large highlighted style
                // moves to the new selection.
                Home.filtersActivated = true;
                ((DistanceAdapter)wheel.getViewAdapter()).notifyDataChangedEvent();
                wheel.requestLayout();
            }
        });
        // The wheel starts enabled and opaque, and the toggle checked, only when POSITION is already
        // active. With no filter the call throws and the layout keeps its inflated state.
        try {
            toggle_filter.setChecked(filter.isInFilters(IndicatorFilters.FILTERS.POSITION));
            if (filter.isInFilters(IndicatorFilters.FILTERS.POSITION)) {
                wheel_distance.setEnabled(true);
                content_distance.setAlpha((float) 1.0);
            } else {
                wheel_distance.setEnabled(false);
                content_distance.setAlpha((float) 0.5);
            }
        }catch (Exception e){}
        // The toggle's checked state is the only place POSITION is added to or removed from the
        // filters here. The wheel refresh at the end updates the item styling after the wheel is
        // enabled or disabled.
        toggle_filter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Home.filtersActivated = true;
                if(isChecked){
                    content_distance.setAlpha((float)1.0);
                    wheel_distance.setEnabled(true);
                    if(filter != null)
                        filter.addFilter(IndicatorFilters.FILTERS.POSITION);
                }else{
                    content_distance.setAlpha((float) 0.5);
                    wheel_distance.setEnabled(false);
                    if(filter != null)
                        filter.removeFilter(IndicatorFilters.FILTERS.POSITION);
                }
                ((DistanceAdapter)wheel_distance.getViewAdapter()).notifyDataChangedEvent();
            }
        });

        // Without GPS the wheel is removed from the layout rather than disabled, and a short toast
        // gives the reason.
        if(!Utils.isGPSEnabled(getActivity())){
            wheel_distance.setVisibility(View.GONE);
            Toast.makeText(getContext(), getResources().getString(R.string.no_gps_toast), Toast.LENGTH_SHORT).show();
            v.findViewById(R.id.filters_fragment_distance_gps_button).setVisibility(View.VISIBLE);
            v.findViewById(R.id.filters_fragment_distance_gps_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    getActivity().startActivity(i);
                }
            });
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getView() can return null here, and the catch then only logs the failure. Both branches
        // set both views' visibility, so the screen follows the current GPS state whichever state
        // it had before.
        try{
            if(!Utils.isGPSEnabled(getActivity())){
                getView().findViewById(R.id.distance_wheel).setVisibility(View.GONE);
                getView().findViewById(R.id.filters_fragment_distance_gps_button).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.filters_fragment_distance_gps_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        getActivity().startActivity(i);
                    }
                });
            } else{
                getView().findViewById(R.id.distance_wheel).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.filters_fragment_distance_gps_button).setVisibility(View.GONE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
