/*
 * Lets the user pick event types from a grid filled from the Parse Type class and hands the picks
 * back through a listener. The caller sets the listener and, optionally, the types chosen earlier;
 * the passed types must be in place before the query's callback runs. onCreateView starts a
 * background query whose callback wraps each Type in a TypeChecked, pre-checks those whose
 * objectId matches a passed type, and fills the grid through CategoryAdapter. Tapping a cell
 * clears every check before setting the tapped one, so taps leave at most one type checked. OK
 * gathers the checked types for the listener and closes the popup; Cancel only closes it.
 */
package me.garrevia.seating.FragmentsActivityPublishEvent.Popup;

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
import android.widget.GridView;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

import me.garrevia.seating.CustomViews.CheckboxCustom;
import me.garrevia.seating.FragmentsHelper;
import me.garrevia.seating.ObjectsParse.Category;
import me.garrevia.seating.ObjectsParse.Type;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

public class PopupType extends Fragment {
    /**
     * Receives the chosen types; while it is null, OK neither reports nor closes the popup.
     */
    ListenerSelectedType listener_on_selected;

    public void setListenerOnSelectedTypes(ListenerSelectedType listener_on_selected) {
        this.listener_on_selected = listener_on_selected;
    }

    public interface ListenerSelectedType {
        public void onTypesSelected(ArrayList<Type> categories_selected);
    }

    GridView grid_category;
    View v;

    /**
     * Types chosen earlier, matched by objectId to pre-check cells. It starts empty so nothing is
     * pre-checked, and it must not be set to null because isContainedInArray iterates it.
     */
    ArrayList<Type> array_type_passed = new ArrayList<>();

    public void setArray_type_passed(ArrayList<Type> array_type_passed) {
        this.array_type_passed = array_type_passed;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.popup_type, container, false);
        grid_category = (GridView) v.findViewById(R.id.popup_type_grid);
        v.findViewById(R.id.popup_type_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentsHelper.onPressBack(getActivity(), FragmentsHelper.PublishEventContainer);
            }
        });
        v.findViewById(R.id.popup_type_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ArrayList<Type> array_categories = new ArrayList<Type>();
                    // Walks every adapter position and keeps the Type of each checked entry. The
                    // grid has no adapter until the query returns, so a tap before that throws,
                    // and the catch ends the click with nothing sent.
                    for (int i = 0; i < grid_category.getAdapter().getCount(); i++) {
                        if (((CategoryAdapter) grid_category.getAdapter()).getItem(i).getChecked()) {
                            array_categories.add(((CategoryAdapter) grid_category.getAdapter()).getItem(i).getType());
                        }
                    }
                    if (listener_on_selected != null) {
                        listener_on_selected.onTypesSelected(array_categories);
                        FragmentsHelper.onPressBack(getActivity(), FragmentsHelper.PublishEventContainer);
                    }
                } catch (Exception e) {
                }
            }
        });

        ParseQuery<Type> query = ParseQuery.getQuery(Type.class);
        // Uses a cached result when one exists and goes to the network otherwise; results come
        // sorted ascending by the order column.
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.orderByAscending("order");
        query.findInBackground(new FindCallback<Type>() {
            @Override
            public void done(List<Type> list, ParseException e) {
                if (getActivity() == null) return; // the popup was closed before the types came
                if (e != null) {
                    e.printStackTrace();
                } else if (list.size() > 0) {
                    // Rebuilt on each load; the adapter is given this same list, so clearCheck and
                    // the cells share the TypeChecked flags.
                    categories = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        TypeChecked type_chk = new TypeChecked(list.get(i));
                        if (isContainedInArray(type_chk.getType())) {
                            type_chk.setChecked(true);
                        }
                        categories.add(type_chk);
                    }
                    grid_category.setAdapter(new CategoryAdapter(getActivity(), categories));
                } else {
                    v.findViewById(R.id.fragment_category_null).setVisibility(View.VISIBLE);
                }
            }
        });

        return v;
    }

    /**
     * Null until the query returns, which is why clearCheck tests it.
     */
    ArrayList<TypeChecked> categories;

    /**
     * Only resets the flags; the caller must follow with notifyDataSetChanged for the cells to
     * redraw.
     */
    public void clearCheck() {
        if (categories != null) {
            for (int i = 0; i < categories.size(); i++) {
                categories.get(i).setChecked(false);
            }
        }
    }

    public class CategoryAdapter extends ArrayAdapter {
        public CategoryAdapter(Context context, ArrayList<TypeChecked> types) {
            super(context, 0, types);
        }

        @Override
        public TypeChecked getItem(int position) {
            return (TypeChecked) super.getItem(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new cell is inflated on every call and convertView is ignored, so each redraw
            // rebuilds the checkbox and colour from the TypeChecked flag.
            View gridView = inflater.inflate(R.layout.item_filter_category, null);

            Utils.setAllFontForLayout(Utils.getFont1Regular(), (ViewGroup) gridView);
            final TextView text = (TextView) gridView.findViewById(R.id.item_filter_category_text);
            final CheckboxCustom check = (CheckboxCustom) gridView.findViewById(R.id.item_filter_category_checkbox);
            check.setChecked(getItem(position).getChecked());
            if (getItem(position).getChecked()) {
                text.setTextColor(getResources().getColor(R.color.secondary_color_gradient));
            } else {
                text.setTextColor(Color.parseColor("#999999"));
            }
            String nameforTextCategory = getItem(position).getType().getName();
            try {
                // Uses the localized name for it, fr or de, and the default name for any other
                // language. A missing user or a null language throws inside the try, which also
                // leaves the default name.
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
            } catch (Exception e) {
            }
            text.setText(nameforTextCategory);
            check.setSoundEffectsEnabled(false);

            check.setOnCheckChange(new CheckboxCustom.CheckChange() {
                @Override
                public void onCheckChange(Boolean check) {
                    // Clears all flags first and then sets only this one. For example, tapping B
                    // while A is checked leaves just B checked, and unchecking B leaves none.
                    clearCheck();
                    notifyDataSetChanged();
                    Log.i("customCheck", check + "");
                    if (check) {
                        text.setTextColor(getResources().getColor(R.color.secondary_color_gradient));
                    } else {
                        text.setTextColor(Color.parseColor("#999999"));
                    }
                    getItem(position).setChecked(check);
                }
            });

            // Makes the whole cell a tap target by forwarding its clicks to the checkbox.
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
     * Linear search by objectId, so distinct Type instances for the same record still match; with
     * an empty passed list it returns false.
     */
    public Boolean isContainedInArray(Type type) {
        for (int i = 0; i < array_type_passed.size(); i++) {
            if (type.getObjectId().equals(array_type_passed.get(i).getObjectId())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Pairs a Type with the selection flag that the adapter draws and the OK button reads; every
     * flag starts false.
     */
    public class TypeChecked {
        public TypeChecked(Type category) {
            this.type = category;
        }

        public Type getType() {
            return type;
        }

        public void setType(Category category) {
            this.type = type;
        }

        Type type;

        public Boolean getChecked() {
            return checked;
        }

        public void setChecked(Boolean checked) {
            this.checked = checked;
        }

        Boolean checked = false;
    }


}
