/*
 * Shows the Parse `Type` records as a grid of checkable tiles and turns the category filter on or
 * off through a toggle. The toggle's state is read from, and written to, a shared
 * `IndicatorFilters`. The records are fetched once by a query scheduled on `Favorite.worker` and
 * kept in `categories`, so a later `onCreateView` on the same instance rebinds them with their
 * check marks instead of querying again. Each tile's checkbox writes into its `TypeChecked`
 * wrapper, and `getFiltersTypes` collects the checked wrappers' types from the grid adapter in
 * grid order.
 */
package me.garrevia.seating.FragmentsActivityHome.Filters;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.CustomViews.CheckboxCustom;
import me.garrevia.seating.FragmentsActivityHome.ProfileOwn.Favorite;
import me.garrevia.seating.IndicatorFilters;
import me.garrevia.seating.ObjectsParse.Category;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

public class Type extends Fragment {

    /**
     * Static, so it holds whichever layout was inflated last; the toggle listener and the load
     * callback look views up through it when they run rather than capturing one.
     */
    private static View v;
    /**
     * Null until a query returns at least one record; once set, `onCreateView` reuses it and the
     * check states it carries.
     */
    ArrayList<TypeChecked> categories;
    GridView grid_category;
    ProgressBar progress_type;
    /**
     * Shared filter state, either injected through the setter or taken from `Home` in
     * `onCreateView`.
     */
    private IndicatorFilters filter;


    public void setIndicatorFilters(IndicatorFilters filter) {
        this.filter = filter;
    }

    /**
     * Unchecks every wrapper and does nothing before the list is loaded; callers must call
     * `notifyDataSetChanged` themselves for the tiles to redraw.
     */
    public void clearCheck() {
        if (categories != null) {
            for (int i = 0; i < categories.size(); i++) {
                categories.get(i).setChecked(false);
            }
        }
    }

    /**
     * Needs `onCreateView` to have run and the grid to have an adapter. Example: with three tiles
     * where the first and third are checked, it returns those two types in that order.
     */
    public ArrayList<me.garrevia.seating.ObjectsParse.Type> getFiltersTypes() {
        ArrayList<me.garrevia.seating.ObjectsParse.Type> array_categories = new ArrayList<>();
        for (int i = 0; i < grid_category.getAdapter().getCount(); i++) {
            if (((CategoryAdapter) grid_category.getAdapter()).getItem(i).getChecked()) {
                array_categories.add(((CategoryAdapter) grid_category.getAdapter()).getItem(i).getType());
            }
        }
        return array_categories;
    }

    public static void resetView() {
        v = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.filters_fragment_type, container, false);
        Utils.setAllFontForLayout(Utils.getFont1Regular(), (ViewGroup) v);
        progress_type = (ProgressBar) v.findViewById(R.id.filter_type_progress);
        ToggleButton toggle_filter = (ToggleButton) v.findViewById(R.id.fragment_category_toggle);
        grid_category = (GridView) v.findViewById(R.id.fragment_category_grid);
        final View content_type = v.findViewById(R.id.filter_type_content);


        try {
            // Takes the activity's filter only when none was injected; any failure here is
            // ignored.
            if (filter == null && getActivity() != null && getActivity() instanceof Home) {
                setIndicatorFilters(((Home) getActivity()).getIndicatorFilters());
            }
        } catch (Exception ignored) {

        }


        // If `filter` is still null, the first call throws and the catch leaves the toggle,
        // overlay and alpha as the layout defines them.
        try {
            toggle_filter.setChecked(filter.isInFilters(IndicatorFilters.FILTERS.CATEGORY));
            if (filter.isInFilters(IndicatorFilters.FILTERS.CATEGORY)) {
                v.findViewById(R.id.fragment_category_disable).setVisibility(View.GONE);
                grid_category.setEnabled(true);
                content_type.setAlpha(1.0f);
            } else {
                v.findViewById(R.id.fragment_category_disable).setVisibility(View.VISIBLE);
                grid_category.setEnabled(false);
                content_type.setAlpha(0.5f);
            }
        } catch (Exception ignored) {

        }

        // Both branches clear every check, so turning the filter on or off always starts from no
        // selection; either change marks `Home.filtersActivated`.
        toggle_filter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Home.filtersActivated = true;
                if (isChecked) {
                    content_type.setAlpha(1.0f);
                    clearCheck();
                    if (grid_category.getAdapter() != null) {
                        ((CategoryAdapter) grid_category.getAdapter()).notifyDataSetChanged();
                    }
                    grid_category.setEnabled(true);
                    if (filter != null) {
                        filter.addFilter(IndicatorFilters.FILTERS.CATEGORY);
                    }

                    v.findViewById(R.id.fragment_category_disable).setVisibility(View.GONE);
                } else {
                    clearCheck();
                    if (grid_category.getAdapter() != null) {
                        ((CategoryAdapter) grid_category.getAdapter()).notifyDataSetChanged();
                    }
                    grid_category.setEnabled(false);
                    if (filter != null) {
                        filter.removeFilter(IndicatorFilters.FILTERS.CATEGORY);
                    }
                    v.findViewById(R.id.fragment_category_disable).setVisibility(View.VISIBLE);
                    content_type.setAlpha(0.5f);
                }
            }
        });


        // A new adapter over the same list keeps the selections made before the view was rebuilt.
        if (categories != null) {
            grid_category.setAdapter(new CategoryAdapter(getActivity(), categories));
            progress_type.setVisibility(View.GONE);
        } else {
            final ParseQuery<me.garrevia.seating.ObjectsParse.Type> query;
            query = ParseQuery.getQuery(me.garrevia.seating.ObjectsParse.Type.class);
            // Uses a cached result when there is one and otherwise the network; rows come sorted
            // ascending by the "order" column.
            query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
            query.orderByAscending("order");
            // The query starts 100 ms later on the shared worker; its callback builds the wrappers
            // and binds the adapter.
            Favorite.worker.schedule(new Runnable() {
                @Override
                public void run() {
                    query.findInBackground(new FindCallback<me.garrevia.seating.ObjectsParse.Type>() {
                        @Override
                        public void done(List<me.garrevia.seating.ObjectsParse.Type> list, ParseException e) {
                            // Any exception while building the adapter is ignored, which leaves
                            // the progress bar showing.
                            try {
                                if (e != null) {
                                    e.printStackTrace();
                                } else {
                                    // An empty result shows the empty-state view and leaves
                                    // `categories` null, so the next `onCreateView` queries again.
                                    if (list.size() > 0) {
                                        categories = new ArrayList<>();
                                        for (int i = 0; i < list.size(); i++) {
                                            categories.add(new TypeChecked(list.get(i)));
                                        }
                                        grid_category.setAdapter(new CategoryAdapter(getActivity(), categories));
                                        progress_type.setVisibility(View.GONE);
                                    } else {
                                        v.findViewById(R.id.fragment_category_null).setVisibility(View.VISIBLE);
                                        progress_type.setVisibility(View.GONE);
                                    }
                                }
                            } catch (Exception ignored) {

                            }
                        }
                    });
                }
            }, 100, TimeUnit.MILLISECONDS);
        }
        return v;
    }

    /**
     * Pairs a `Type` with a selection flag that starts false; the adapter draws this flag and
     * `getFiltersTypes` reads it.
     */
    public class TypeChecked {
        me.garrevia.seating.ObjectsParse.Type type;

        Boolean checked = false;

        public TypeChecked(me.garrevia.seating.ObjectsParse.Type type) {
            this.type = type;
        }

        public me.garrevia.seating.ObjectsParse.Type getType() {
            return type;
        }

        public void setType(Category category) {
            this.type = type;
        }

        public Boolean getChecked() {
            return checked;
        }

        public void setChecked(Boolean checked) {
            this.checked = checked;
        }
    }

    /**
     * Resource id 0 is passed because `getView` inflates its own tile layout.
     */
    public class CategoryAdapter extends ArrayAdapter {
        public CategoryAdapter(Context context, ArrayList<TypeChecked> types) {
            super(context, 0, types);
        }

        @Override
        public
        @Nullable
        TypeChecked getItem(int position) {
            // The cast is needed because the superclass is the raw `ArrayAdapter`.
            return (TypeChecked) super.getItem(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh tile is inflated on every call and `convertView` is ignored, so each
            // listener is bound only to its own position.
            View gridView = inflater.inflate(R.layout.item_filter_category, null);
            // If any binding step throws, the tile is returned as far as it got.
            try {
                Utils.setAllFontForLayout(Utils.getFont1Regular(), (ViewGroup) gridView);
                final TextView text = (TextView) gridView.findViewById(R.id.item_filter_category_text);

                final CheckboxCustom check = (CheckboxCustom) gridView.findViewById(R.id.item_filter_category_checkbox);
                // The checkbox and the text colour start from the wrapper's flag: the primary
                // gradient colour when checked, light grey otherwise.
                check.setChecked(getItem(position).getChecked());
                if (getItem(position).getChecked()) {
                    text.setTextColor(getResources().getColor(R.color.primary_color_gradient));
                } else {
                    text.setTextColor(Color.parseColor("#d9d9d9"));
                }

                // Starts from the default name; a user language of "it", "fr" or "de" swaps in
                // that translation (for example "fr" uses `getNameFR`), and any other value keeps
                // the default.
                String nameforTextCategory = getItem(position).getType().getName();

                try {
                    // A null language or a missing user throws here, and the catch keeps the
                    // default name.
                    switch (((UserExtended) UserExtended.getCurrentUser()).getLanguage()) {
                        case "it":
                            nameforTextCategory = getItem(position).getType().getNameIT();
                            break;
                        case "fr":
                            nameforTextCategory = getItem(position).getType().getNameFR();
                            break;
                        case "de":
                            nameforTextCategory = getItem(position).getType().getNameDE();
                            break;

                    }
                } catch (Exception ignored) {

                }

                text.setText(nameforTextCategory);
                check.setSoundEffectsEnabled(false);

                // Each change writes back to the wrapper, which is what `getFiltersTypes` reads,
                // and also marks `Home.filtersActivated`.
                check.setOnCheckChange(new CheckboxCustom.CheckChange() {
                    @Override
                    public void onCheckChange(Boolean check) {
                        Home.filtersActivated = true;
                        Log.i("customCheck", check + "");

                        if (check) {
                            text.setTextColor(getResources().getColor(R.color.primary_color_gradient));
                        } else {
                            text.setTextColor(Color.parseColor("#d9d9d9"));
                        }
                        getItem(position).setChecked(check);
                    }
                });

                // Clicking anywhere on the tile clicks the checkbox, so the whole cell toggles the
                // selection.
                gridView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        check.performClick();

                    }
                });

            } catch (Exception e) {

            }

            return gridView;
        }
    }


}
