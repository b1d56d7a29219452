/*
 * Shows the published events in a user's favorite-events relation as one page of a view pager.
 * newInstance stores the user on the fragment and a page index in its arguments. onCreateView
 * queries the relation 400 ms later through the worker of the ProfileOwn Favorite class, then
 * either fills the list with an AdapterOnSale or shows a no-events message. AdapterOnSale binds
 * each row's title, cover, remaining time, persons, price, date and status; it fetches the cover
 * and currency in the background and drops results whose row view has since been bound to another
 * position.
 */
package me.garrevia.seating.FragmentsActivityHome.ProfileHoster;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.makeramen.roundedimageview.RoundedImageView;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseRelation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import me.grantland.widget.AutofitTextView;
import me.garrevia.seating.CustomViews.AbsListViewDelegate;
import me.garrevia.seating.CustomViews.BaseViewPagerFragment;
import me.garrevia.seating.FragmentsActivityHome.EventDetailFragment;
import me.garrevia.seating.FragmentsHelper;
import me.garrevia.seating.ObjectsParse.Currency;
import me.garrevia.seating.ObjectsParse.Event;
import me.garrevia.seating.ObjectsParse.Photo;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

public class Favorite extends BaseViewPagerFragment {

    /**
     * Set only through setUserHoster or newInstance and not saved in the arguments.
     */
    UserExtended user_hoster;
    ListView list_on_sale;
    View v;
    /**
     * Tells the pager host whether the list is mid-drag; list_on_sale is null until onCreateView
     * builds it.
     */
    private AbsListViewDelegate mAbsListViewDelegate = new AbsListViewDelegate();

    @Override
    public boolean isViewBeingDragged(MotionEvent event) {
        return mAbsListViewDelegate.isViewBeingDragged(event, list_on_sale);
    }

    public void setUserHoster(UserExtended user_hoster){
        this.user_hoster=user_hoster;
    }

    /**
     * The index is stored under a literal key, so any code that reads it must use the same text.
     */
    public static Favorite newInstance(int index, UserExtended user_host) {
        Favorite fragment = new Favorite();
        fragment.setUserHoster(user_host);
        Bundle args = new Bundle();
        args.putInt("BaseFragment.BUNDLE_FRAGMENT_INDEX", index);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A page the system recreates has no hoster set, so it stays empty.
        if (user_hoster == null) return null;
        v = inflater.inflate(R.layout.profile_own_fragment_on_sale, container, false);

        list_on_sale = (ListView) v.findViewById(R.id.list_on_sale);
        list_on_sale.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        list_on_sale.setFastScrollEnabled(false);

        // The query runs over the user's favorite-events relation, limited to events whose status
        // number is that of Pubblicato.
        ParseRelation relation = user_hoster.getFavoriteEvents();
        ParseQuery favorites_query = relation.getQuery();
        favorites_query.whereEqualTo("status", Event.getStatusNumber(Event.Status.Pubblicato));
        final ParseQuery query=favorites_query;

        // The request is deferred by 400 ms through the worker of the ProfileOwn Favorite class;
        // the callback updates views in the v built here.
        me.garrevia.seating.FragmentsActivityHome.ProfileOwn.Favorite.worker.schedule(new Runnable() {
            public void run() {
                query.findInBackground(new FindCallback<Event>() {
                    @Override
                    public void done(List<Event> objects, ParseException e) {
                        try {
                            // The loader is hidden on every outcome, including failure, where the
                            // list simply stays empty.
                            v.findViewById(R.id.profile_own_loader).setVisibility(View.GONE);
                            if (e != null) {
                                e.printStackTrace();
                            } else {
                                // A result with no rows shows the no-events view; a detached
                                // fragment also takes this branch, and the getResources call there
                                // throws, which the catch below reports.
                                if (objects.size() > 0 && getActivity() != null) {
                                    ArrayList events_list = new ArrayList(objects);
                                    Log.e("LISTFAVORITE", "LIST" + events_list.size());
                                    final AdapterOnSale adp_list = new AdapterOnSale(getActivity(), events_list);
                                    list_on_sale.setAdapter(adp_list);

                                    list_on_sale.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            Log.i("CLICK", "CLICK");
                                            EventDetailFragment fragment_event = new EventDetailFragment();
                                            fragment_event.setEvent(adp_list.getItem(position));
                                            // Each tap opens the event's detail in the home
                                            // container through FragmentsHelper.
                                            FragmentsHelper.addToListAndDisplay(fragment_event, getActivity(), FragmentsHelper.HomeContainer);
                                        }
                                    });
                                } else {
                                    v.findViewById(R.id.profile_own_no_events).setVisibility(View.VISIBLE);
                                    ((TextView) v.findViewById(R.id.profile_own_no_events_text)).setText(getResources().getString(R.string.no_events));

                                    Log.e("LISTFAVORITE", "EMPTY LIST");
                                }
                            }
                        } catch (Exception er) {
                            // Any exception while updating the views is printed and the page stays
                            // as it was.
                            er.printStackTrace();
                        }
                    }
                });
            }
        }, 400L, TimeUnit.MILLISECONDS);


        return v;
    }

    /**
     * Passes 0 as the layout resource because getView inflates its own row layout.
     */
    public static class AdapterOnSale extends ArrayAdapter<Event> {

        public AdapterOnSale(Context context, ArrayList<Event> events) {
            super(context, 0, events);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Recycler recycler;
            // A new row builds a Recycler holding its views and stores it as the tag; a recycled
            // row reads it back to skip the lookups.
            if(convertView==null){
                recycler=new Recycler();
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_profile_own_on_sale, null);
                recycler.title = (TextView) convertView.findViewById(R.id.profile_own_item_title);
                recycler.photoEv= (RoundedImageView) convertView.findViewById(R.id.profile_own_item_image);
                convertView.setTag(recycler);
            }else{
                recycler= (Recycler) convertView.getTag();
            }
            // Clears what the recycled row showed for its previous event before binding this one.
            recycler.title.setText("");
            recycler.photoEv.setImageBitmap(null);
            // Records which position the row now shows, so background callbacks can tell whether
            // their result still belongs to it.
            recycler.position = position;

            Utils.setAllFontForLayout(Utils.getFont1Regular(), (ViewGroup) convertView);
            ((TextView) convertView.findViewById(R.id.profile_own_item_sold_out)).setText("SOLD OUT");
            // Resets the sold-out label and remaining-time block, since a recycled row may carry
            // the terminated or sold-out state of another event.
            convertView.findViewById(R.id.profile_own_item_sold_out).setVisibility(View.GONE);
            convertView.findViewById(R.id.profile_own_item_time_remaining_container).setVisibility(View.VISIBLE);

            final int row_position=position;
            recycler.title.setText(getItem(position).getTitle());

            try {

                recycler.photoEv.setImageResource(R.drawable.placeholder_square);

                // A drawable already kept on the event is shown at once; otherwise the cover is
                // fetched and loaded through Glide at 200 by 200, with both source and result
                // cached on disk.
                if (getItem(row_position).getImageGlide() == null) {
                    if(getItem(row_position).getCover()!=null) {

                        final Recycler recycler1 = recycler;
                        getItem(row_position).getCover().fetchIfNeededInBackground(new GetCallback<Photo>() {
                            @Override
                            public void done(final Photo cover, ParseException e) {
                                try {
                                    if (e != null) {
                                        e.printStackTrace();
                                    } else if (recycler1.position == row_position) {
                                        Glide.with(getContext()).load(cover.getOriginal().getUrl())
                                                .crossFade(200)
                                                .override(200, 200)
                                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                                .listener(new RequestListener<String, GlideDrawable>() {
                                                    @Override
                                                    public boolean onException(Exception e, String model, Target<GlideDrawable> glideDrawableTarget, boolean isFirstResource) {
                                                        // Returning false leaves Glide's own handling of the
                                                        // failure in place.
                                                        return false;
                                                    }

                                                    @Override
                                                    public boolean onResourceReady(GlideDrawable glideDrawable, String model, Target<GlideDrawable> glideDrawableTarget, boolean isFromMemoryCache, boolean isFirstResource) {
                                                        // Keep the loaded image on the event so it is reused on rebinding
                                                        getItem(position).setImageGlide(glideDrawable);
                                                        // Returning false lets Glide put the drawable into
                                                        // the image view as usual.
                                                        return false;
                                                    }
                                                })
                                                .into(recycler1.photoEv);
                                    }
                                } catch (Exception er) {
                                }
                            }
                        });
                    }

                } else {
                    recycler.photoEv.setImageDrawable(getItem(row_position).getImageGlide());
                }

            }catch (Exception er){
                er.printStackTrace();
            }


            TextView hour_remaining = (TextView) convertView.findViewById(R.id.profile_own_item_hour_remaining);
            TextView minute_remaining = (TextView) convertView.findViewById(R.id.profile_own_item_minute_remaining);
            TextView hour_remaining_text = (TextView) convertView.findViewById(R.id.profile_own_item_hour_remaining_text);
            TextView minute_remaining_text = (TextView) convertView.findViewById(R.id.profile_own_item_minute_remaining_text);
            final TextView persons = (TextView) convertView.findViewById(R.id.profile_own_item_persons);
            TextView max_persons = (TextView) convertView.findViewById(R.id.profile_own_item_max_persons);
            final TextView price = (TextView) convertView.findViewById(R.id.profile_own_item_price);


            try {
                // Any exception while working out the remaining time, such as from a missing start
                // time, is ignored and those views keep their current text.
                Utils.setTimeRemainingText(getContext(), hour_remaining_text, minute_remaining_text, hour_remaining, minute_remaining, getItem(row_position).getStartTime());
            }catch (Exception er){}

            // Missing persons shows as a dash.
            if(getItem(row_position).getPersons()!=null){
                persons.setText(""+getItem(row_position).getPersons().intValue());
            }else{
                persons.setText("-");
            }


            // The price appears only once the currency has been fetched. With no currency, the
            // price stays empty.
            price.setText("");
            if(getItem(row_position).getPrice()!=null){
                Currency currency = getItem(row_position).getCurrencyVAR();
                if(currency!=null) {
                    currency.fetchIfNeededInBackground(new GetCallback<Currency>() {
                        @Override
                        public void done(Currency object, ParseException e) {
                            try{
                                if (e != null) {
                                    e.printStackTrace();
                                } else if (recycler.position == row_position) {
                                    Number n = getItem(row_position).getPriceVAR();
                                    if(n!=null) {
                                        String symbol = object.getSymbol();
                                        // Two decimals, with a comma swapped for a dot: 12.5 in a
                                        // comma-decimal locale gives "12,50", shown as the symbol
                                        // then "12.50".
                                        price.setText(symbol + " " + String.format("%.2f", n.floatValue()).replace(",", "."));
                                    }
                                }
                            }catch (Exception er){}
                        }
                    });
                }
            }

            if(getItem(row_position).getMaxPersons()!=null){
                max_persons.setText(""+getItem(row_position).getMaxPersons().intValue());
            }

            if(getItem(row_position).getStartTime()!=null){
                // Month and day use the default locale and hours use a 12-hour clock, e.g. "Mar
                // 05", the at string, then "08:30 pm" once lowercased.
                SimpleDateFormat month_date = new SimpleDateFormat("MMM dd", Locale.getDefault());
                SimpleDateFormat hour_date = new SimpleDateFormat("hh:mm aa");
                String hour_string = hour_date.format(getItem(row_position).getStartTime());
                String month_name = month_date.format(getItem(row_position).getStartTime());
                ((AutofitTextView) convertView.findViewById(R.id.profile_own_item_date)).setText(month_name + " " + getContext().getResources().getString(R.string.at) + " " + hour_string.toLowerCase());
            }else{
                Log.e("STARTTIME", "START TIME NULL");
            }

            // An event whose start time has passed hides the remaining-time block and shows the
            // terminated text in upper case.
            if(getItem(row_position).getStartTime()!=null && getItem(row_position).getStartTime().before(Calendar.getInstance().getTime())){
                convertView.findViewById(R.id.profile_own_item_time_remaining_container).setVisibility(View.GONE);
                ((TextView) convertView.findViewById(R.id.profile_own_item_sold_out)).setText(getContext().getResources().getString(R.string.terminated).toUpperCase());
                convertView.findViewById(R.id.profile_own_item_sold_out).setVisibility(View.VISIBLE);
            }

            if(getItem(row_position).getPersons()!=null && getItem(row_position).getMaxPersons()!=null){
                Log.i("persons",""+getItem(position).getPersons().intValue());

                // Persons at or over the maximum (10 of 10) shows sold out; this runs after the
                // terminated check, so sold out wins when both hold.
                if(getItem(row_position).getPersons().intValue()>=getItem(row_position).getMaxPersons().intValue()){
                    convertView.findViewById(R.id.profile_own_item_time_remaining_container).setVisibility(View.GONE);
                    ((TextView) convertView.findViewById(R.id.profile_own_item_sold_out)).setText(getContext().getResources().getString(R.string.sold_out));
                    convertView.findViewById(R.id.profile_own_item_sold_out).setVisibility(View.VISIBLE);
                }
            }

            return convertView;
        }

        /**
         * Per-row view holder, kept in the row's tag, with the position the row was last bound to.
         */
        private class Recycler {
            TextView title;
            RoundedImageView photoEv;
            int position;
            TextView persons;
        }
    }
}
