/*
 * Builds the allergen section of a filter screen: a toggle switches the filter on or off, and a
 * flow of checkboxes, one per allergen, lets the user pick which allergens to filter by. The
 * allergen list is fetched with a Parse query scheduled 600 ms after the view is created, and its
 * callback fills the flow layout and hides the progress bar. The toggle state comes from, and is
 * written back to, the shared IndicatorFilters taken from the Home activity. Any change to the
 * toggle or a checkbox sets Home.filtersActivated, and getFiltersAllergen later reads the checked
 * boxes back out.
 */
package me.garrevia.seating.FragmentsActivityHome.Filters;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.CustomViews.CheckboxAllergen;
import me.garrevia.seating.FragmentsActivityHome.ProfileOwn.Favorite;
import me.garrevia.seating.IndicatorFilters;
import me.garrevia.seating.ObjectsParse.Allergen;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

import org.apmem.tools.layouts.FlowLayout;

public class Allergens extends Fragment {

    /**
     * Static, so every instance shares one root view; onCreateView overwrites it and resetView
     * clears it.
     */
    private static View v;
    /**
     * Filter set that the toggle reads and updates; stays null when the host is not Home and
     * nothing else set it.
     */
    private IndicatorFilters filter;

    // Set indicator
    public void setIndicatorFilters(IndicatorFilters filter) {
        this.filter = filter;
    }

    /**
     * Walks the flow layout's children and collects the Allergen of each checked CheckboxAllergen,
     * skipping other children. It needs onCreateView to have run so flow_layout is set. The list
     * is empty if nothing is checked or the query has not yet filled the layout.
     */
    public ArrayList<Allergen> getFiltersAllergen() {

        ArrayList<Allergen> allergens = new ArrayList<>();

        for (int i = 0; i < flow_layout.getChildCount(); i++) {

            if ((flow_layout.getChildAt(i) instanceof CheckboxAllergen) && (((CheckboxAllergen) flow_layout.getChildAt(i)).getChecked()))
                allergens.add(((CheckboxAllergen) flow_layout.getChildAt(i)).getAllergen());
        }

        return allergens;
    }


    /**
     * Holds one CheckboxAllergen per fetched allergen, added by the query callback.
     */
    FlowLayout flow_layout;
    ProgressBar progress_allergens;

    /**
     * Drops the shared view reference.
     */
    public static void resetView() {
        v = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.filters_fragment_allergen, container, false);

        Utils.setAllFontForLayout(Utils.getFont1Regular(),(ViewGroup) v);

        final View content_allergen = v.findViewById(R.id.filter_allergen_content);

        flow_layout = (FlowLayout) v.findViewById(R.id.filters_fragment_allergen_flow_layout);
        flow_layout.setDebugDraw(false);

        progress_allergens = ((ProgressBar) v.findViewById(R.id.filter_allergen_progress));



        // CACHE_ELSE_NETWORK serves cached allergens when present and goes to the network only
        // when the cache has none.
        final ParseQuery<Allergen> query = ParseQuery.getQuery(Allergen.class);
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);

        // Failures while reading the host are swallowed and leave filter null, which the code
        // below tolerates.
        try {

            // Take indicator filters from the host activity
            if (filter == null && getActivity()!=null && getActivity() instanceof Home)
                setIndicatorFilters(((Home)getActivity()).getIndicatorFilters());

        } catch (Exception e) {
        }

        // The fetch starts 600 ms after view creation on Favorite.worker; the callback builds the
        // checkboxes.
        Favorite.worker.schedule(new Runnable() {
            @Override
            public void run() {
                query.findInBackground(new FindCallback<Allergen>() {
                    @Override
                    public void done(List<Allergen> list, ParseException e) {
                        try {
                            // On error only the stack trace is printed, so the progress bar stays
                            // visible and no checkboxes appear.
                            if (e != null) {
                                e.printStackTrace();
                            } else {
                                // An empty result adds nothing and also leaves the progress bar
                                // showing.
                                if (list.size() > 0) {
                                    for (int i = 0; i < list.size(); i++) {

                                        CheckboxAllergen check = new CheckboxAllergen(getActivity());
                                        check.setAllergen(list.get(i));

                                        // The label defaults to getName and is swapped for the
                                        // Italian, French or German name by the user's language.
                                        // Any other language keeps the default, as does a failure
                                        // such as no current user or a null language, because
                                        // switching on a null String throws and is caught.
                                        String nameforTextAllergen = list.get(i).getName();
                                        try {
                                            switch (((UserExtended) UserExtended.getCurrentUser()).getLanguage()) {
                                                case "it":
                                                    nameforTextAllergen = list.get(i).getNameIT();
                                                    break;
                                                case "fr":
                                                    nameforTextAllergen = list.get(i).getNameFR();
                                                    break;
                                                case "de":
                                                    nameforTextAllergen = list.get(i).getNameDE();
                                                    break;
                                                default:
                                                    break;
                                            }
                                        } catch (Exception ee) {
                                        }

                                        check.setText(nameforTextAllergen);
                                        check.setChecked(false);
                                        // 10 dp horizontal and 5 dp vertical padding, 13 dp text,
                                        // inside a fixed 30 dp high slot with 10 dp left margin.
                                        check.setPadding(Utils.dpToPx(10), Utils.dpToPx(5), Utils.dpToPx(10), Utils.dpToPx(5));
                                        check.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);


                                        FlowLayout.LayoutParams lay_check = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Utils.dpToPx(30));
                                        lay_check.setMargins(Utils.dpToPx(10), Utils.dpToPx(5), Utils.dpToPx(0), Utils.dpToPx(5));
                                        check.setLayoutParams(lay_check);

                                        // Any box toggled marks the filters as changed on Home.
                                        check.setOnCheckChange(new CheckboxAllergen.CheckChange() {
                                            @Override
                                            public void onCheckChange(Boolean check) {
                                                Home.filtersActivated = true;
                                            }
                                        });

                                        flow_layout.addView(check);
                                    }

                                    // Hidden only after every checkbox has been added.
                                    progress_allergens.setVisibility(View.GONE);
                                }



                            }
                        } catch (Exception ee) {
                        }
                    }
                });


            }
        }, 600, TimeUnit.MILLISECONDS);




        ToggleButton toggle_filter = (ToggleButton) v.findViewById(R.id.fragment_allergen_toggle);

        // With a null filter, isInFilters throws and is caught, so the toggle and content keep
        // their layout defaults.
        try {

            toggle_filter.setChecked(filter.isInFilters(IndicatorFilters.FILTERS.ALLERGENS));
            // Enabled: full opacity and the stop-touch overlay hidden. Disabled: half opacity and
            // the overlay shown, so taps cannot reach the checkboxes.
            if (filter.isInFilters(IndicatorFilters.FILTERS.ALLERGENS)) {
                content_allergen.setAlpha(1);

                v.findViewById(R.id.filters_fragment_allergen_stop_touch_layout).setVisibility(View.GONE);
                flow_layout.setEnabled(true);
            } else {
                content_allergen.setAlpha((float) 0.5);

                v.findViewById(R.id.filters_fragment_allergen_stop_touch_layout).setVisibility(View.VISIBLE);
                flow_layout.setEnabled(false);
            }

        } catch (Exception e) {
        }


        // The user's toggle updates the shared filter set and the visual enabled state together.
        toggle_filter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                Home.filtersActivated = true;
                if (isChecked) {
                    content_allergen.setAlpha(1);
                    v.findViewById(R.id.filters_fragment_allergen_stop_touch_layout).setVisibility(View.GONE);
                    flow_layout.setEnabled(true);
                    if (filter != null)
                        filter.addFilter(IndicatorFilters.FILTERS.ALLERGENS);

                } else {

                    content_allergen.setAlpha((float) 0.5);
                    v.findViewById(R.id.filters_fragment_allergen_stop_touch_layout).setVisibility(View.VISIBLE);

                    flow_layout.setEnabled(false);
                    if (filter != null)
                        filter.removeFilter(IndicatorFilters.FILTERS.ALLERGENS);

                    // Turning the filter off clears every selection, so getFiltersAllergen then
                    // returns an empty list.
                    uncheckAllFilters(flow_layout);

                }

            }
        });


        return v;
    }


    /**
     * Sets every CheckboxAllergen child to unchecked and ignores other children.
     */
    private void uncheckAllFilters(FlowLayout flow) {
        for (int i = 0; i < flow.getChildCount(); i++) {
            if ((flow.getChildAt(i) instanceof CheckboxAllergen)) {
                ((CheckboxAllergen) flow.getChildAt(i)).setChecked(false);
            }
        }
    }
}
