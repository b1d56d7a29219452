/*
 * Offers a single-choice grid of enabled countries loaded from the backend page by page.
 * getCountries requests up to limitQueryCountry rows ordered by the name field for the user's
 * language, appends them to the shared countries list, rebuilds the adapter and scrolls to a
 * checked row. It then asks for the next page as long as pages come back full. Rows start checked
 * when their object id is in the list given through setArray_country_passed, and ticking a row
 * clears every other check. OK passes the checked countries to the listener and closes the popup;
 * Cancel closes without calling it.
 */
package me.garrevia.seating.FragmentsActivityPublishEvent.Popup;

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

public class PopupCountry extends Fragment {

    View v;
    /**
     * Shows the country list; its adapter is replaced after each loaded page.
     */
    GridView grid_country;
    /**
     * All loaded rows across pages, with their check state; shared by the adapter, clearCheck and
     * scrollToSelected.
     */
    ArrayList<CountryChecked> countries;
    ListenerSelectedCountry listener_on_selected;
    /**
     * Page size; a page that returns exactly this many rows triggers another query.
     */
    int limitQueryCountry=1000;

    /**
     * Countries chosen earlier, used only to pre-check rows by object id.
     */
    ArrayList<Country> array_country_passed=new ArrayList<Country>();

    public PopupCountry() {
        // Required empty public constructor
    }

    public void setListenerOnSelectedcountries(ListenerSelectedCountry listener_on_selected) {
        this.listener_on_selected = listener_on_selected;
    }

    public void setArray_country_passed(ArrayList<Country> array_country_passed) {
        this.array_country_passed = array_country_passed;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v=inflater.inflate(R.layout.popup_type,container,false);
        Utils.setAllFontForLayout(Utils.getFont1Regular(),(ViewGroup) v);
        grid_country=(GridView)v.findViewById(R.id.popup_type_grid);

        v.findViewById(R.id.popup_type_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentsHelper.onPressBack(getActivity(),FragmentsHelper.PublishEventContainer);
            }
        });

        v.findViewById(R.id.popup_type_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until a page of countries is shown there is nothing to confirm.
                if (grid_country.getAdapter()==null) return;
                ArrayList<Country> array_countries=new ArrayList<>();

                // The adapter covers every page loaded so far, so countries from later pages are
                // included. More than one country can be returned if several passed countries were
                // pre-checked and the user has not ticked a row since.
                for(int i=0;i<grid_country.getAdapter().getCount();i++){
                    if(((CountryAdapter)grid_country.getAdapter()).getItem(i).getChecked()){
                        array_countries.add(((CountryAdapter)grid_country.getAdapter()).getItem(i).getCountry());
                    }
                }

                // Without a listener, OK does nothing and the popup stays open.
                if (listener_on_selected!=null){
                    listener_on_selected.onCountrySelected(array_countries);
                    FragmentsHelper.onPressBack(getActivity(),FragmentsHelper.PublishEventContainer);
                }

            }
        });

        // Reset on each view creation so rows from an earlier view are not repeated.
        countries=new ArrayList<>();



        try {
            // The first page starts at skip 0; later pages are chained from the query callback.
            getCountries(0,v);
        } catch (Exception e) {
            e.printStackTrace();
        }


        return v;
    }



    public void getCountries(final int skip,final View view) throws Exception{

        ParseQuery<Country> query= ParseQuery.getQuery(Country.class);
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.whereEqualTo("enabled",true);
        String orderBy="name";

        // The sort field follows the user's language: nameFR, nameIT or nameDE, otherwise name. A
        // failed lookup keeps name.
        try{
            switch( ((UserExtended)UserExtended.getCurrentUser()).getLanguage()){
                case "fr":
                    orderBy="nameFR";
                    break;
                case "it":
                    orderBy="nameIT";
                    break;
                case "de":
                    orderBy="nameDE";
                    break;
            }
        }catch(Exception e){}


        query.orderByAscending(orderBy);
        query.setLimit(limitQueryCountry);
        // Example with 2300 enabled countries: skips 0, 1000 and 2000 return 1000, 1000 and 300
        // rows, and the 300-row page ends the chain.
        query.setSkip(skip);
        query.findInBackground(new FindCallback<Country>() {
            @Override
            public void done(List<Country> objects, ParseException e) {
                if (getActivity()==null) return; // the popup was closed before the countries came

                if (e!=null){
                    e.printStackTrace();
                }else{

                    if (objects.size()>0){


                        for (int i=0;i<objects.size();i++){
                            CountryChecked country_chk=new CountryChecked(objects.get(i));
                            //set check
                            if (isContainedInArray(country_chk.getCountry())){
                                country_chk.setChecked(true);
                            }
                            countries.add(country_chk);
                        }

                        // A new adapter over the same growing list is set after each page, so the
                        // grid lengthens as pages arrive.
                        grid_country.setAdapter(new CountryAdapter(getActivity(), countries));
                        scrollToSelected(grid_country,countries);

                        // If the total is an exact multiple of the page size, one more query runs
                        // and returns nothing; its skip is not 0, so the empty view stays hidden.
                        if (objects.size()==limitQueryCountry){
                            try {
                                getCountries(skip+limitQueryCountry,view);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }

                    }else{
                        // The empty view appears only when the very first page has no rows.
                        if (skip==0){
                            view.findViewById(R.id.fragment_category_null).setVisibility(View.VISIBLE);
                        }
                    }

                }
            }
        });



    }

    /**
     * Unchecks every loaded row. The check listener calls this before marking the tapped row,
     * which keeps the choice to one row.
     */
    public void clearCheck(){
        if (countries!=null){
            for(int i=0;i<countries.size();i++){
                countries.get(i).setChecked(false);
            }
        }
    }

    /**
     * Selects each checked row in turn, so the grid ends on the last checked one. With none
     * checked, the position is left unchanged.
     */
    public void scrollToSelected(GridView grid,ArrayList<CountryChecked> countrypassed){

        for (int i=0;i<countrypassed.size();i++){

            if (countrypassed.get(i).getChecked()){
                grid.setSelection(i);
            }

        }


    }



    /**
     * Linear match by object id against the passed countries; returns false when none were passed.
     */
    public Boolean isContainedInArray(Country country){

        for (int i=0;i<array_country_passed.size();i++){
            if (country.getObjectId().equals(array_country_passed.get(i).getObjectId())){
                return true;
            }
        }
        return false;
    }


    /**
     * Pairs a country with its check state so the state survives rows being redrawn.
     */
    public class CountryChecked{
        Country country;
        Boolean checked=false;
        public CountryChecked(Country country){
            this.country=country;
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


            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call, and the listeners below capture this row's
            // position.
            View gridView = inflater.inflate(R.layout.item_filter_category, null);
            Utils.setAllFontForLayout(Utils.getFont1Regular(),(ViewGroup) gridView);
            final TextView text = (TextView) gridView.findViewById(R.id.item_filter_category_text);
            final CheckboxCustom check = (CheckboxCustom) gridView.findViewById(R.id.item_filter_category_checkbox);


            check.setChecked(getItem(position).getChecked());


            // Checked rows use the secondary gradient color, others the fixed #999999 text color.
            if (getItem(position).getChecked()) {
                text.setTextColor(getResources().getColor(R.color.secondary_color_gradient));
            } else {
                text.setTextColor(Color.parseColor("#999999"));
            }


            // Same language choice as the query's sort: the translated name for fr, it or de,
            // otherwise the default, which is also kept if the lookup fails.
            String nameforTextCountry=getItem(position).getCountry().getName();


            try {
                switch(((UserExtended)UserExtended.getCurrentUser()).getLanguage()){
                    case "fr":
                        nameforTextCountry =getItem(position).getCountry().getNameFR();
                        break;
                    case "it":
                        nameforTextCountry =getItem(position).getCountry().getNameIT();
                        break;
                    case "de":
                        nameforTextCountry =getItem(position).getCountry().getNameDE();
                        break;
                }
            } catch (Exception e) {
            }


            text.setText(nameforTextCountry);

            check.setSoundEffectsEnabled(false);

            check.setOnCheckChange(new CheckboxCustom.CheckChange() {
                @Override
                public void onCheckChange(Boolean check) {

                    // Clearing first and then setting the tapped row leaves at most one row
                    // checked. With A checked, ticking B unchecks A and then checks B; unticking B
                    // leaves none checked.
                    clearCheck();
                    notifyDataSetChanged();

                    if (check) {
                        text.setTextColor(getResources().getColor(R.color.secondary_color_gradient));
                    } else {
                        text.setTextColor(Color.parseColor("#999999"));
                    }
                    getItem(position).setChecked(check);
                }
            });
            // Tapping anywhere in the row toggles the checkbox, which runs the listener above.
            gridView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    check.performClick();
                }
            });

            return gridView;
        }
    }

    /**
     * Receives the checked countries, possibly an empty list, when OK is pressed.
     */
    public interface ListenerSelectedCountry{
        void onCountrySelected(ArrayList<Country> countries);
    }



}
