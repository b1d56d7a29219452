/*
 * Lets the user choose a minimum and a maximum price on two wheels and toggle the PRICE entry in
 * the shared IndicatorFilters. The price steps come from the Currency of the current Parse user:
 * the user is fetched if needed, then the currency if its data is not loaded, and only then are
 * the two adapters built and attached. Until those callbacks finish, the wheels have no adapter.
 * The two wheels use the same range list offset by one, so at the same index the minimum is the
 * lower bound and the maximum is the next step up. A change listener on each wheel keeps the
 * minimum's index from passing the maximum's.
 */
package me.garrevia.seating.FragmentsActivityHome.Filters;

import android.content.Context;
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
import android.widget.TextView;
import android.widget.ToggleButton;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.text.DecimalFormat;

import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.CustomViews.wheel.widget.OnWheelChangedListener;
import me.garrevia.seating.CustomViews.wheel.widget.WheelView;
import me.garrevia.seating.CustomViews.wheel.widget.adapters.AbstractWheelTextAdapter;
import me.garrevia.seating.IndicatorFilters;
import me.garrevia.seating.ObjectsParse.Currency;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

public class Price extends Fragment {

    /**
     * Static, so every instance shares the last inflated layout; resetView clears it.
     */
    private static View v;
    private IndicatorFilters filter;
    WheelView wheel_min_price;
    WheelView wheel_max_price;

    public void setIndicatorFilters(IndicatorFilters filter) {
        this.filter = filter;
    }

    /**
     * Returns {min, max} read from the attached adapters, so it needs the currency callbacks to
     * have installed them. With ranges [0, 10, 20], a minimum at index 0 and a maximum at index 2
     * give {0, -1}.
     */
    public int[] getFiltersPrice() {
        int prize_max = ((PriceMaxAdapter) wheel_max_price.getViewAdapter()).getRange(wheel_max_price.getCurrentItem());
        int prize_min = ((PriceMinAdapter) wheel_min_price.getViewAdapter()).getRange(wheel_min_price.getCurrentItem());
        Log.i("RANGEPRIZES", prize_max + " " + prize_min);
        return new int[]{prize_min, prize_max};
    }

    /**
     * Forces both wheels to rebuild their item views when they and their adapters exist; before
     * the currency loads it does nothing.
     */
    public void notifyDataSetChanged() {
        if(wheel_max_price != null && ( AbstractWheelTextAdapter) wheel_max_price.getViewAdapter() !=null)
            (( AbstractWheelTextAdapter) wheel_max_price.getViewAdapter()).notifyDataChangedEvent();
        if(wheel_min_price != null &&( AbstractWheelTextAdapter) wheel_min_price.getViewAdapter() != null)
            (( AbstractWheelTextAdapter) wheel_min_price.getViewAdapter()).notifyDataChangedEvent();
    }

    public static void resetView() {
        v = null;
    }

    /**
     * Item i shows the upper edge of step i, which is ranges[i+1]; the item count equals the
     * number of ranges, so the last item stands for "above the top step".
     */
    private class PriceMaxAdapter extends AbstractWheelTextAdapter {

        Currency currency;

        protected PriceMaxAdapter(Context context) {
            super(context, R.layout.item_wheel, 0);
        }

        public void setCurrency (Currency c){this.currency = c;}

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            TextView view = (TextView) super.getItem(index, cachedView, parent);
            try {
                view.setText(getItemText(index));
                view.setGravity(Gravity.CENTER);
                view.setTypeface(Utils.getFont1Regular());
                view.setTextColor(getResources().getColor(R.color.gray_wheel_view));
                view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                if (wheel_max_price.getCurrentItem() == index) {
                    view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    view.setTextColor(getResources().getColor(R.color.primary_color_gradient));
                }
            } catch (Exception e) {

            }
            return view;
        }

        // The last item has no upper bound and maps to -1
        public int getRange(int index) {
            // With ranges [0, 10, 20], index 0 gives 10, index 1 gives 20 and index 2 gives -1.
            if(index + 1 >= currency.getRanges().size())
                return -1;
            return currency.getRanges().get(index+1);
        }

        @Override
        public int getItemsCount() {
            return currency.getRanges().size();
        }

        @Override
        protected CharSequence getItemText(int index) {
            // With the same ranges, the items read "symbol 10.00", "symbol 20.00" and "> symbol
            // 20.00". A zero upper edge is written as a plain "0" because "#.00" would render zero
            // as ".00".
            if(index+1 >= currency.getRanges().size())
                return "> " +currency.getSymbol() + " " + new DecimalFormat("#.00").format(currency.getRanges().get(index));
            return currency.getRanges().get(index+1) == 0 ? currency.getSymbol() + " "  + "0" : currency.getSymbol() + " "  + new DecimalFormat("#.00").format(currency.getRanges().get(index+1));
        }
    }

    /**
     * Item i is the lower edge ranges[i], so at equal indices the minimum and maximum wheels
     * bracket exactly one step.
     */
    private class PriceMinAdapter extends AbstractWheelTextAdapter {

        Currency currency;

        protected PriceMinAdapter(Context context) {
            super(context, R.layout.item_wheel, 0);
        }

        public void setCurrency(Currency c) {
            currency = c;
        }



        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            TextView view = (TextView) super.getItem(index, cachedView, parent);
            try {
                view.setText("" + getItemText(index));
                view.setGravity(Gravity.CENTER);
                view.setTypeface(Utils.getFont1Regular());
                view.setTextColor(getResources().getColor(R.color.gray_wheel_view));
                view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                if (wheel_min_price.getCurrentItem() == index) {
                    view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    view.setTextColor(getResources().getColor(R.color.primary_color_gradient));
                }
            } catch (Exception e) {

            }
            return view;
        }

        /**
         * Returns the raw lower bound; index 0 with ranges [0, 10, 20] gives 0.
         */
        public int getRange(int index) {
            return currency.getRanges().get(index);
        }

        @Override
        public int getItemsCount() {
            return currency.getRanges().size();
        }

        @Override
        protected CharSequence getItemText(int index) {
            // As in the maximum adapter, zero prints as "0" and other values get two decimals,
            // e.g. 10 becomes "10.00".
            return currency.getRanges().get(index) == 0 ? currency.getSymbol() + " " +"0" : currency.getSymbol() + " " + new DecimalFormat("#.00").format(currency.getRanges().get(index));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.filter_fragment_price, container, false);
        Utils.setAllFontForLayout(Utils.getFont1Regular(), (ViewGroup) v);
        final View content_price = v.findViewById(R.id.filter_price_content);
        wheel_min_price = (WheelView) v.findViewById(R.id.filter_fragment_min_price);
        wheel_max_price = (WheelView) v.findViewById(R.id.filter_fragment_max_price);

        // Uses the activity's filters only when none were injected earlier.
        try{
            if(filter == null && getActivity() != null && getActivity() instanceof Home) {
                setIndicatorFilters(((Home) getActivity()).getIndicatorFilters());
            }
        }catch (Exception e){}

        final ToggleButton toggle_filter = (ToggleButton) v.findViewById(R.id.fragment_price_toggle);
        // The initial state, the toggle's too, follows whether PRICE is active. With no filter the
        // call throws and the layout keeps its inflated state.
        try {
            // The first visual state uses alpha 0.4 when PRICE is inactive; the toggle listener
            // below uses 0.5.
            toggle_filter.setChecked(filter.isInFilters(IndicatorFilters.FILTERS.PRICE));
            if (filter.isInFilters(IndicatorFilters.FILTERS.PRICE)) {
                content_price.setAlpha((float) 1.0);
                wheel_min_price.setEnabled(true);
                wheel_max_price.setEnabled(true);
            } else {
                content_price.setAlpha((float) 0.4);
                wheel_min_price.setEnabled(false);
                wheel_max_price.setEnabled(false);
            }
        }catch (Exception e){}

        // The adapters depend on the user's currency, which may not be loaded yet, so they are
        // attached only inside these callbacks. getActivity() is checked first so no adapter is
        // built after the fragment has been detached.
        try {
            UserExtended currentUser = (UserExtended) UserExtended.getCurrentUser();
            currentUser.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(final ParseObject user, ParseException e) {
                    try{
                    if (e == null && Price.this.getActivity()!=null) {
                        final Currency currencyObj = ((UserExtended)user).getCurrency();
                        if(currencyObj != null) {
                            // The currency may need to be fetched before its ranges can be read
                            if(!currencyObj.isDataAvailable()){
                                // Second fetch level: the currency object itself, after the user
                                // is available.
                                currencyObj.fetchInBackground(new GetCallback<ParseObject>() {
                                    @Override
                                    public void done(ParseObject parseObject, ParseException e) {
                                        try {
                                            if (e != null)
                                                e.printStackTrace();
                                            else {
                                                ((Currency) parseObject).getRanges();
                                                // The fetched object, not currencyObj, is handed to
                                                // both adapters, and setting them on the wheels
                                                // makes the wheels draw their items.
                                                PriceMinAdapter adapter_min_prices = new PriceMinAdapter(getActivity());
                                                adapter_min_prices.setCurrency((Currency) parseObject);
                                                PriceMaxAdapter adapter_max_prices = new PriceMaxAdapter(getActivity());
                                                adapter_max_prices.setCurrency((Currency) parseObject);
                                                wheel_min_price.setViewAdapter(adapter_min_prices);
                                                wheel_max_price.setViewAdapter(adapter_max_prices);
                                            }
                                        } catch (Exception e1) {
                                        }
                                    }
                                });
                            }else{
                                currencyObj.getRanges();
                                // The currency is already loaded, so the adapters are attached at
                                // once, without a second request.
                                PriceMinAdapter adapter_min_prices = new PriceMinAdapter(getActivity());
                                adapter_min_prices.setCurrency(currencyObj);
                                PriceMaxAdapter adapter_max_prices = new PriceMaxAdapter(getActivity());
                                adapter_max_prices.setCurrency(currencyObj);
                                wheel_min_price.setViewAdapter(adapter_min_prices);
                                wheel_max_price.setViewAdapter(adapter_max_prices);
                            }
                        }
                    } else {
                        // When the user fetch fails or the fragment has no activity, the view
                        // marked as the empty state is shown instead.
                        v.findViewById(R.id.fragment_price_null).setVisibility(View.VISIBLE);
                        e.printStackTrace();
                    }
                }catch (Exception e1){}
                }
            });
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // Checking the toggle enables both wheels and adds PRICE, and unchecking disables them and
        // removes it. The adapter refresh is wrapped because the adapters may not have been
        // attached yet.
        toggle_filter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Home.filtersActivated = true;
                if (isChecked) {
                    content_price.setAlpha((float) 1.0);
                    wheel_min_price.setEnabled(true);
                    wheel_max_price.setEnabled(true);
                    if(filter != null)
                        filter.addFilter(IndicatorFilters.FILTERS.PRICE);
                } else {
                    content_price.setAlpha((float) 0.5);
                    wheel_min_price.setEnabled(false);
                    wheel_max_price.setEnabled(false);
                    if(filter != null)
                        filter.removeFilter(IndicatorFilters.FILTERS.PRICE);
                }
                try {
                    ((PriceMinAdapter) wheel_min_price.getViewAdapter()).notifyDataChangedEvent();
                    ((PriceMaxAdapter) wheel_max_price.getViewAdapter()).notifyDataChangedEvent();
                }catch (Exception e){}
            }
        });

        // Keep the minimum wheel from passing the maximum wheel and vice versa
        wheel_max_price.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                Home.filtersActivated = true;
                ((PriceMaxAdapter) wheel.getViewAdapter()).notifyDataChangedEvent();
                // Moving the maximum down onto or below the minimum pulls the minimum to the same
                // index. For example, with the minimum at 3 and the maximum moving from 4 to 3,
                // the minimum is set to 3, which still spans ranges[3] to ranges[4].
                if (wheel.getCurrentItem() <= wheel_min_price.getCurrentItem()) {
                    wheel_min_price.setCurrentItem(newValue);
                }
            }
        });

        wheel_min_price.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                Home.filtersActivated = true;
                ((PriceMinAdapter) wheel.getViewAdapter()).notifyDataChangedEvent();
                // Moving the minimum up onto or past the maximum pushes the maximum to the same
                // index, so the range stays one step wide at least.
                if (wheel.getCurrentItem() >= wheel_max_price.getCurrentItem()) {
                    wheel_max_price.setCurrentItem(newValue);
                }
            }
        });
        // Returns the layout at once, while the currency callbacks may still be running; the
        // wheels get their adapters later.
        return v;
    }
}
