/*
 * Offers a grid of enabled countries, each with a checkbox, and reports the checked ones through
 * ListenerSelectedCountry when OK is pressed. Countries load in pages of limitQueryCountry,
 * ordered by the column for the current user's language. Countries whose objectId appears in
 * array_country_passed start checked. After each page the grid gets a new adapter over the whole
 * accumulated list and scrolls to a checked entry. Checking any box first clears all others, so
 * one tap leaves at most one country checked. Cancel, or OK with a listener set, pops back from
 * the publish-event container.
 */
package me.garrevia.seating.FragmentsActivityHome;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

import me.garrevia.seating.CustomViews.CheckboxCustom;
import me.garrevia.seating.FragmentsHelper;
import me.garrevia.seating.ObjectsParse.Country;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

/**
 * The listener and the preselected countries should be set before the view is created, because
 * loading and preselection start in onCreateView.
 */
public class PopupCountry extends Fragment {
    View v;

    GridView grid_country;

    /**
     * A page of exactly this size triggers a request for the next page.
     */
    int limitQueryCountry = 1000;

    ArrayList<CountryChecked> countries;
    /**
     * Starts empty so preselection works when no setter is called. Passing null to the setter
     * makes isContainedInArray throw inside the query callback.
     */
    ArrayList<Country> array_country_passed = new ArrayList<>();

    /**
     * Without a listener, OK neither reports a choice nor closes the popup.
     */
    ListenerSelectedCountry listener_on_selected;

    public void setListenerOnSelectedcountries(ListenerSelectedCountry listener_on_selected) {
        this.listener_on_selected = listener_on_selected;
    }

    public void setArray_country_passed(ArrayList<Country> array_country_passed) {
        this.array_country_passed = array_country_passed;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.popup_type, container, false);

        // Top padding of one action-bar height keeps the grid below the bar.
        v.setPadding(0, (int) getContext().getResources().getDimension(R.dimen.actionBarSize), 0, 0);


        Utils.setAllFontForLayout(Utils.getFont1Regular(), (ViewGroup) v);


        grid_country = (GridView) v.findViewById(R.id.popup_type_grid);

        v.findViewById(R.id.popup_type_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentsHelper.onPressBack(getActivity(), FragmentsHelper.PublishEventContainer);
            }
        });

        v.findViewById(R.id.popup_type_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until a page of countries is shown there is nothing to confirm.
                if (grid_country.getAdapter() == null) return;
                // Checked countries are collected in grid order from the adapter's items, which
                // share state with the countries list.
                ArrayList<Country> array_countries = new ArrayList<>();


                for (int i = 0; i < grid_country.getAdapter().getCount(); i++) {

                    if (((CountryAdapter) grid_country.getAdapter()).getItem(i).getChecked())
                        array_countries.add((((CountryAdapter) grid_country.getAdapter()).getItem(i).getCountry()));

                }

                if (listener_on_selected != null) {


                    listener_on_selected.onCountrySelected(array_countries);

                    FragmentsHelper.onPressBack(getActivity(), FragmentsHelper.PublishEventContainer);
                }
            }
        });

        // Reset on every view creation so a recreated view does not show rows twice.
        countries = new ArrayList<>();

        try {
            getCountries(0, v);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    /**
     * Queries enabled countries with CACHE_ELSE_NETWORK, which uses a cached result when one
     * exists and otherwise goes to the network. Each full page triggers a recursive call with a
     * larger skip.
     */
    public void getCountries(int skip, final View view) throws Exception {
        ParseQuery<Country> query = ParseQuery.getQuery(Country.class);

        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        String orderBy = "name";

        query.whereEqualTo("enabled", true);
        try {
            // Ordering follows the language: "it", "fr" and "de" select the localized name column,
            // and any other value keeps "name". A null language or a missing user throws, and the
            // catch also keeps "name".
            switch (((UserExtended) UserExtended.getCurrentUser()).getLanguage()) {
                case "it":
                    orderBy = "nameIT";
                    break;
                case "fr":
                    orderBy = "nameFR";
                    break;
                case "de":
                    orderBy = "nameDE";
                    break;
            }
        } catch (Exception e) {

        }

        query.orderByAscending(orderBy);

        query.setLimit(limitQueryCountry);
        // The first call skips 0 and the next skips 1000, so pages follow one another in the same
        // order.
        query.setSkip(skip);
        query.findInBackground(new FindCallback<Country>() {
            @Override
            public void done(List<Country> list, ParseException e) {
                if (e != null) {
                    e.printStackTrace();
                } else if (getActivity() != null) {
                    if (list.size() > 0) {

                        for (int i = 0; i < list.size(); i++) {

                            CountryChecked country_chk = new CountryChecked(list.get(i));
                            // Preselection matches countries by objectId against the passed list.
                            if (isContainedInArray(country_chk.getCountry()))
                                country_chk.setChecked(true);

                            countries.add(country_chk);
                        }


                        // A new adapter over all countries loaded so far replaces the old one
                        // after every page. The scroll position is then reset to a checked
                        // country.
                        grid_country.setAdapter(new CountryAdapter(getActivity(), countries));
                        //Scroll to selected country
                        scrollToSelected(grid_country, countries);

                        // Exactly 1000 results request the next page from skip + limit. If that
                        // page comes back empty, nothing more happens, because the empty message
                        // only shows when skip is 0.
                        if (list.size() == limitQueryCountry) {
                            try {
                                getCountries(skip + limitQueryCountry, view);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    } else {
                        if (skip == 0) {
                            view.findViewById(R.id.fragment_category_null).setVisibility(View.VISIBLE);
                        }
                    }

                }
            }
        });


    }

    /**
     * Unchecks every loaded country; the adapter calls it before marking the tapped one.
     */
    public void clearCheck() {
        if (countries != null) {
            for (int i = 0; i < countries.size(); i++) {
                countries.get(i).setChecked(false);
            }
        }
    }

    /**
     * Keeps a country's checked state outside the row views, so the state survives rows being
     * inflated again.
     */
    public class CountryChecked {

        Country country;
        Boolean checked = false;

        public CountryChecked(Country country) {
            this.country = country;
        }

        public Country getCountry() {
            return country;
        }

        public void setCountry(Country country) {
            this.country = country;
        }

        public Boolean getChecked() {
            return checked;
        }

        public void setChecked(Boolean checked) {
            this.checked = checked;
        }
    }

    public class CountryAdapter extends ArrayAdapter<CountryChecked> {
        public CountryAdapter(Context context, ArrayList<CountryChecked> countries) {
            super(context, 0, countries);
        }

        @Override
        public CountryChecked getItem(int position) {
            return super.getItem(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, creating a new cell on every call; the cell's look comes
            // entirely from the stored item state.
            View gridView = inflater.inflate(R.layout.item_filter_category, null);

            Utils.setAllFontForLayout(Utils.getFont1Regular(), (ViewGroup) gridView);

            final TextView text = (TextView) gridView.findViewById(R.id.item_filter_category_text);
            final CheckboxCustom check = (CheckboxCustom) gridView.findViewById(R.id.item_filter_category_checkbox);

            check.setChecked(getItem(position).getChecked());

            // Checked items use the secondary gradient colour and unchecked ones use grey.
            if (getItem(position).getChecked())
                text.setTextColor(getResources().getColor(R.color.secondary_color_gradient));
            else text.setTextColor(Color.parseColor("#999999"));


            // Shows the localized name for "it", "fr" and "de" and the base name otherwise. An
            // exception while reading the language keeps the base name.
            String nameforTextCountry = getItem(position).getCountry().getName();

            try {
                switch (((UserExtended) UserExtended.getCurrentUser()).getLanguage()) {
                    case "it":
                        nameforTextCountry = getItem(position).getCountry().getNameIT();
                        break;
                    case "fr":
                        nameforTextCountry = getItem(position).getCountry().getNameFR();
                        break;
                    case "de":
                        nameforTextCountry = getItem(position).getCountry().getNameDE();
                        break;
                }
            } catch (Exception e) {

            }
            text.setText(nameforTextCountry);



            check.setSoundEffectsEnabled(false);
            check.setOnCheckChange(new CheckboxCustom.CheckChange() {
                @Override
                public void onCheckChange(Boolean check) {

                    // Clears every entry, asks for a redraw, then stores this item's new state. If
                    // one country is checked and another is tapped, the first is cleared and only
                    // the tapped one ends up checked; unchecking leaves none checked.
                    clearCheck();
                    notifyDataSetChanged();

                    if (check)
                        text.setTextColor(getResources().getColor(R.color.secondary_color_gradient));
                    else text.setTextColor(Color.parseColor("#999999"));

                    getItem(position).setChecked(check);

                }
            });

            gridView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping anywhere on the cell toggles its checkbox and goes through the same
                    // change handler.
                    check.performClick();
                }
            });


            return gridView;
        }
    }

    /**
     * Selects each checked index in turn, so the last checked country wins when several were
     * preselected; with nothing checked the position is unchanged.
     */
    public void scrollToSelected(GridView grid, ArrayList<CountryChecked> countrypassed) {

        for(int i = 0; i< countrypassed.size(); i++) {
            if (countrypassed.get(i).getChecked())
                grid.setSelection(i);
        }

    }

    /**
     * A linear scan comparing objectIds, so different instances of the same country still match.
     */
    public Boolean isContainedInArray(Country country) {
        for (int i = 0; i < array_country_passed.size(); i++) {
            if (country.getObjectId().equals(array_country_passed.get(i).getObjectId())) {
                return true;
            }
        }
        return false;
    }



    /**
     * Receives the countries checked when OK is pressed, or an empty list if none are checked.
     */
    public interface ListenerSelectedCountry {
        public void onCountrySelected(ArrayList<Country> countries);
    }
}
