/*
 * Lets the user pick allergens from a checkbox list loaded from the backend. onCreateView wires
 * Cancel and OK, then queries Allergen objects, cache first, and adds one labelled checkbox per
 * result to a flow layout. Boxes start checked when their object id appears in the list given
 * through setAllergen_passed. OK gathers the checked boxes in view order, hands them to the
 * listener and closes the popup; Cancel closes without calling the listener. Both setters should
 * be called before the view is created.
 */
package me.garrevia.seating.FragmentsActivityPublishEvent.Popup;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

import me.garrevia.seating.CustomViews.CheckboxAllergen;
import me.garrevia.seating.FragmentsHelper;
import me.garrevia.seating.ObjectsParse.Allergen;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

import org.apmem.tools.layouts.FlowLayout;

public class PopupAllergens extends Fragment {
    /**
     * Receives the selection on OK; when it is null, OK reports nothing and the popup stays open.
     */
    ListenerSelectedAllergens listener_on_selected;
    /**
     * Allergens chosen earlier, matched by object id to pre-check boxes; it defaults to empty, so
     * nothing starts checked.
     */
    ArrayList<Allergen> allergen_passed=new ArrayList<>();

    View v;

    /**
     * Holds the checkboxes and is read by the OK handler, so pressing OK before the query returns
     * yields an empty list.
     */
    FlowLayout flow_layout;

    public PopupAllergens(){

    }

    public void setListenerOnSelectedAllergens(ListenerSelectedAllergens listener_on_selected) {
        this.listener_on_selected = listener_on_selected;
    }

    public void setAllergen_passed(ArrayList<Allergen> allergen_passed) {
        this.allergen_passed = allergen_passed;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        v=inflater.inflate(R.layout.popup_allergens,container,false);

        v.findViewById(R.id.popup_allergens_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentsHelper.onPressBack(getActivity(),FragmentsHelper.PublishEventContainer);
            }
        });

        v.findViewById(R.id.popup_allergens_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ArrayList<Allergen> allergens=new ArrayList<Allergen>();

                // Only CheckboxAllergen children count. The result follows the order in which the
                // boxes were added, which is the query's order.
                for (int i=0;i<flow_layout.getChildCount();i++){
                    if (flow_layout.getChildAt(i) instanceof CheckboxAllergen){
                        if(((CheckboxAllergen)flow_layout.getChildAt(i)).getChecked()){
                            allergens.add(((CheckboxAllergen)flow_layout.getChildAt(i)).getAllergen());
                        }

                    }
                }

                if (listener_on_selected!=null){
                    listener_on_selected.onAllergensSelected(allergens);
                    FragmentsHelper.onPressBack(getActivity(),FragmentsHelper.PublishEventContainer);
                }


            }
        });

        Utils.setAllFontForLayout(Utils.getFont1Regular(),container);

        flow_layout=(FlowLayout)v.findViewById(R.id.popup_allergens_flow);
        flow_layout.setDebugDraw(false);

        ParseQuery<Allergen> query=ParseQuery.getQuery(Allergen.class);
        // Serves a cached result when one exists and only goes to the network otherwise.
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.findInBackground(new FindCallback<Allergen>() {
            @Override
            public void done(List<Allergen> objects, ParseException e) {
                if (getActivity()==null) return; // the popup was closed before the allergens came

                if (e!=null){
                    e.printStackTrace();
                }else{
                    // An empty or failed result leaves the flow layout empty and shows no message.
                    if (objects.size()>0){

                        for (int i=0;i<objects.size();i++){

                            final CheckboxAllergen check = new CheckboxAllergen(getActivity());
                            check.setAllergen(objects.get(i));

                            String nameforTextAllergen=objects.get(i).getName();

                            // The label follows the current user's language: fr, it and de use the
                            // matching translated name, and any other value keeps the default
                            // name. If the lookup throws, for example with no logged-in user, the
                            // default name is kept as well.
                            try{
                                switch(((UserExtended)UserExtended.getCurrentUser()).getLanguage()){
                                    case "fr":
                                        nameforTextAllergen=objects.get(i).getNameFR();
                                        break;
                                    case "it":
                                        nameforTextAllergen=objects.get(i).getNameIT();
                                        break;
                                    case "de":
                                        nameforTextAllergen=objects.get(i).getNameDE();
                                        break;
                                }
                            }catch (Exception ex){
                            }

                            check.setText(nameforTextAllergen);
                            check.setChecked(false);
                            //set check
                            if (isContainedInArray(check.getAllergen())){
                                check.setChecked(true);
                            }


                            // Sizes are converted from dp so boxes keep their size across screen
                            // densities: 10 and 5 dp padding, 30 dp height, 5 dp margin on every
                            // side.
                            check.setPadding(Utils.dpToPx(10),Utils.dpToPx(5),Utils.dpToPx(10),Utils.dpToPx(5));
                            check.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);

                            FlowLayout.LayoutParams lay_check=new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT,Utils.dpToPx(30));
                            lay_check.setMargins(Utils.dpToPx(5),Utils.dpToPx(5),Utils.dpToPx(5),Utils.dpToPx(5));
                            check.setLayoutParams(lay_check);



                            check.setOnCheckChange(new CheckboxAllergen.CheckChange() {
                                @Override
                                public void onCheckChange(Boolean check) {

                                }
                            });

                            flow_layout.addView(check);

                        }

                    }
                }

            }
        });

        return v;
    }



    /**
     * Linear scan by object id, so a different instance of the same stored allergen still matches.
     * With no passed allergens it returns false.
     */
    public Boolean isContainedInArray(Allergen allergen){

        for (int i=0;i<allergen_passed.size();i++){
            if (allergen.getObjectId().equals(allergen_passed.get(i).getObjectId())){
                return true;
            }
        }
        return false;
    }


    /**
     * Callback given the checked allergens, possibly an empty list, when OK is pressed.
     */
    public interface ListenerSelectedAllergens{
        void onAllergensSelected(ArrayList<Allergen> allergens);
    }



}
