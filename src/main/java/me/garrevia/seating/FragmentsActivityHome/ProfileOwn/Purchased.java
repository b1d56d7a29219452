/*
 * Shows the signed-in user's purchased reservations as a list, filling each row with event details
 * loaded in the background. onCreateView inflates the layout and builds a Parse query on the
 * user's purchased-events relation. It runs that query 400 ms later on Favorite.worker. The result
 * is filtered a second time by event status and handed to AdapterOnSale; a tap opens one of two
 * detail fragments. Each row fetches its event, cover, currency and image asynchronously.
 * Recycler.position is checked in every callback so a recycled row is not overwritten with data
 * for an earlier position.
 */
package me.garrevia.seating.FragmentsActivityHome.ProfileOwn;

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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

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
import me.garrevia.seating.FragmentsActivityHome.EventDetailPurchasedFragment;
import me.garrevia.seating.FragmentsHelper;
import me.garrevia.seating.ObjectsParse.Currency;
import me.garrevia.seating.ObjectsParse.Event;
import me.garrevia.seating.ObjectsParse.Photo;
import me.garrevia.seating.ObjectsParse.Reservation;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

public class Purchased extends BaseViewPagerFragment {

    /**
     * Does the drag check for list_on_sale, which this pager page must answer through
     * isViewBeingDragged.
     */
    private AbsListViewDelegate mAbsListViewDelegate = new AbsListViewDelegate();

    @Override
    public boolean isViewBeingDragged(MotionEvent event) {
        // list_on_sale is only assigned in onCreateView, so before that the delegate receives
        // null.
        return mAbsListViewDelegate.isViewBeingDragged(event, list_on_sale);
    }

    // newInstance for creating fragment with arguments
    public static Purchased newInstance(int index) {
        // The index goes into the arguments bundle under this literal key, so it survives fragment
        // recreation with the arguments.
        Purchased fragment = new Purchased();
        Bundle args = new Bundle();
        args.putInt("BaseFragment.BUNDLE_FRAGMENT_INDEX", index);
        fragment.setArguments(args);

        return fragment;
    }
    /**
     * Kept as fields because the delayed query callback and isViewBeingDragged use them after
     * onCreateView has returned.
     */
    View v;
    ListView list_on_sale;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.profile_own_fragment_on_sale,container,false);
        list_on_sale = (ListView)v.findViewById(R.id.list_on_sale);
        list_on_sale.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        list_on_sale.setFastScrollEnabled(false);

        // The cast requires the current Parse user to be a UserExtended; the query runs over that
        // user's purchased-events relation of Reservation objects.
        final ParseQuery<Reservation> query = ((UserExtended) UserExtended.getCurrentUser()).getPurchasedEvents().getQuery();
        // Server-side filter keeps reservations with alreadyBought false and reservation status at
        // most 1; include("event") returns the pointed Event in the same result, so getEvent()
        // below has data.
        query.whereEqualTo("alreadyBought",false);
        query.whereLessThanOrEqualTo("status",1);
        query.include("event");

        // The query starts after a 400 ms delay on the shared Favorite.worker; findInBackground
        // returns at once and done() runs when results arrive.
        Favorite.worker.schedule(new Runnable() {
            @Override
            public void run() {
                // STUFF TO DO ONCE IN BACKGROUND WITHOUT BLOCKING THREAD EXECUTION
                query.findInBackground(new FindCallback<Reservation>() {
                    @Override
                    public void done(final List<Reservation> list, ParseException e) {
                        try
                        {
                            // The loader is hidden before the error check, so a failed query
                            // leaves an empty list with no message.
                            v.findViewById(R.id.profile_own_loader).setVisibility(View.GONE);
                            if (e != null) {
                                e.printStackTrace();
                            } else {
                                ArrayList<Reservation> events_list = new ArrayList<>();
                                // A second filter on the event's own status: Event.getStatusNumber
                                // converts it and only values up to 1 are kept, e.g. a reservation
                                // with status 0 whose event maps to 2 is dropped here.
                                for (Reservation reservationNotCancelled : list) {
                                    if (Event.getStatusNumber(reservationNotCancelled.getEvent().getStatus()) <= 1)
                                        events_list.add(reservationNotCancelled);
                                }
                                // The adapter is built only when at least one reservation survived
                                // and the fragment still has an activity; otherwise the
                                // empty-state text is shown.
                                if (events_list.size() > 0 && getActivity() != null) {
                                    final AdapterOnSale adp_list = new AdapterOnSale(getActivity(), events_list);
                                    list_on_sale.setAdapter(adp_list);
                                    list_on_sale.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            try
                                            {
                                                Log.i("isStarted", "" + adp_list.getItem(position).getEvent().isStarted());
                                                // An event that isStarted opens EventDetailFragment,
                                                // any other opens EventDetailPurchasedFragment; both
                                                // are pushed into the home container through
                                                // FragmentsHelper, and any exception on tap is
                                                // ignored.
                                                if (adp_list.getItem(position).getEvent().isStarted()) {
                                                    EventDetailFragment fragment_event = new EventDetailFragment();
                                                    fragment_event.setEvent(adp_list.getItem(position).getEvent());
                                                    FragmentsHelper.addToListAndDisplay(fragment_event, getActivity(), FragmentsHelper.HomeContainer);
                                                } else {
                                                    EventDetailPurchasedFragment fragment_event = new EventDetailPurchasedFragment();
                                                    fragment_event.setEvent(adp_list.getItem(position).getEvent());
                                                    FragmentsHelper.addToListAndDisplay(fragment_event, getActivity(), FragmentsHelper.HomeContainer);
                                                }
                                            }catch (Exception er) { }
                                        }
                                    });

                                } else {
                                    // Empty-state view and its no_events text replace the list.
                                    v.findViewById(R.id.profile_own_no_events).setVisibility(View.VISIBLE);
                                    ((TextView) v.findViewById(R.id.profile_own_no_events_text)).setText(getResources().getString(R.string.no_events));
                                }
                            }
                        }catch (Exception er)
                        {
                            // Any exception inside the callback is printed and swallowed, leaving
                            // the loader already hidden.
                            er.printStackTrace();
                        }
                    }
                });
            }
        }, 400, TimeUnit.MILLISECONDS);


        return v;
    }

    /**
     * One row per Reservation; getView returns the row at once and its content is filled by nested
     * background callbacks.
     */
    public class AdapterOnSale extends ArrayAdapter<Reservation>{
        public AdapterOnSale(Context context, ArrayList<Reservation> events){
            // Resource id 0 is passed because getView inflates item_profile_own_on_sale itself.
            super(context,0,events);
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // View-holder pattern: a new row stores its Recycler as the tag, a recycled row reads
            // it back.
            Recycler recycler;
            if(convertView == null){
                recycler = new Recycler();
                convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_profile_own_on_sale,null);
                recycler.title = (TextView)convertView.findViewById(R.id.profile_own_item_title);
                recycler.photoEv = (ImageView)convertView.findViewById(R.id.profile_own_item_image);

                convertView.setTag(recycler);
            }else{
                recycler = (Recycler)convertView.getTag();
            }
            // Title and image are cleared and the position recorded before any fetch, so a
            // recycled row does not show the previous item while loading and late callbacks can
            // detect reuse.
            recycler.title.setText("");
            recycler.photoEv.setImageBitmap(null);
            recycler.position = position;



            // Fonts are applied on every bind, including recycled rows.
            Utils.setAllFontForLayout(Utils.getFont1Regular(), (ViewGroup) convertView);
            final View finalConvertView = convertView;
            final Recycler recyclerHolder = recycler;
            ((TextView)convertView.findViewById(R.id.profile_own_item_sold_out)).setText(getResources().getString(R.string.sold_out).toUpperCase());

            // Default state for every bind: sold-out label hidden and countdown shown; the fetch
            // callback may flip both.
            convertView.findViewById(R.id.profile_own_item_sold_out).setVisibility(View.GONE);
            convertView.findViewById(R.id.profile_own_item_time_remaining_container).setVisibility(View.VISIBLE);

            // The reservation's event is fetched only if not already loaded; on error the row
            // keeps its cleared title and image.
            getItem(position).getEvent().fetchIfNeededInBackground(new GetCallback<Event>() {
                @Override
                public void done(final Event eventFetched, ParseException e) {
                    if (e != null) {
                        e.printStackTrace();
                        return;
                    }
                    // A row recycled for another position meanwhile is left to that position.
                    if (recyclerHolder.position != position) return;
                    recyclerHolder.title.setText(eventFetched.getTitle());

                    try {
                        // The placeholder shows first; a drawable stored on the Event by
                        // setImageGlide lets later binds of the same Event object skip Glide.
                        recyclerHolder.photoEv.setImageResource(R.drawable.placeholder_square);
                        if (eventFetched.getImageGlide() == null) {
                            if (eventFetched.getCover() != null) {
                                // The cover Photo is fetched, and the position is checked again
                                // because the row may be recycled during this second fetch too.
                                eventFetched.getCover().fetchIfNeededInBackground(new GetCallback<Photo>() {
                                    @Override
                                    public void done(Photo cover, ParseException e) {
                                        if (e != null) {
                                            e.printStackTrace();
                                        } else if (recyclerHolder.position == position) {
                                            try {

                                                // Glide loads the original URL scaled to 200x200
                                                // with full disk caching; both listener methods
                                                // return false so Glide still sets the image, and
                                                // onResourceReady also stores it on the Event.
                                                Glide.with(getContext()).load(cover.getOriginal().getUrl())
                                                        .crossFade(200)
                                                        .override(200, 200)
                                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                                        .listener(new RequestListener<String, GlideDrawable>() {
                                                            @Override
                                                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                                                return false;
                                                            }

                                                            @Override
                                                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                                                eventFetched.setImageGlide(resource);
                                                                return false;
                                                            }
                                                        })
                                                        .into(recyclerHolder.photoEv);
                                            } catch (Exception e3) {
                                            }
                                        }
                                    }
                                });
                            }
                        } else {
                            recyclerHolder.photoEv.setImageDrawable(eventFetched.getImageGlide());
                        }
                        TextView hour_remaining = ((TextView) finalConvertView.findViewById(R.id.profile_own_item_hour_remaining));
                        TextView minute_remaining = ((TextView) finalConvertView.findViewById(R.id.profile_own_item_minute_remaining));
                        TextView hour_remaining_text = ((TextView) finalConvertView.findViewById(R.id.profile_own_item_hour_remaining_text));
                        TextView minute_remaining_text = ((TextView) finalConvertView.findViewById(R.id.profile_own_item_minute_remaining_text));
                        final TextView persons = ((TextView) finalConvertView.findViewById(R.id.profile_own_item_persons));
                        final TextView max_persons = ((TextView) finalConvertView.findViewById(R.id.profile_own_item_max_persons));
                        final TextView price = ((TextView) finalConvertView.findViewById(R.id.profile_own_item_price));
                        try {
                            // Utils computes the remaining-time texts from the start time; any
                            // exception leaves those four views as they were.
                            Utils.setTimeRemainingText(getContext(), hour_remaining_text, minute_remaining_text, hour_remaining, minute_remaining, eventFetched.getStartTime());
                        } catch (Exception e2) {
                        }
                        // Price is cleared, then set only after the currency fetch and only if the
                        // row still shows this position; getPrice() decides whether to fetch,
                        // getPriceVAR() supplies the printed value.
                        price.setText("");
                        if (eventFetched.getPrice() != null) {
                            Currency currency = eventFetched.getCurrencyVAR();
                            if (currency != null) {
                                currency.fetchIfNeededInBackground(new GetCallback<Currency>() {
                                    @Override
                                    public void done(Currency currency, ParseException e) {
                                        if (e != null) {
                                            e.printStackTrace();
                                        } else if (recyclerHolder.position == position) {
                                            Number eventPrice = eventFetched.getPriceVAR();
                                            if (eventPrice != null) {
                                                // Two decimals in the default locale with commas
                                                // turned into dots, e.g. 12.5 becomes "12,50" or
                                                // "12.50", then "12.50", prefixed as "symbol 12.50".
                                                price.setText(currency.getSymbol() + " " + String.format("%.2f", eventPrice.floatValue()).replace(",", "."));
                                            }
                                        }
                                    }
                                });
                            }

                        }

                        // Persons shows "-" when unset; max_persons is not touched when its value
                        // is null.
                        if (eventFetched.getPersons() != null)
                            persons.setText("" + eventFetched.getPersons().intValue());
                        else
                            persons.setText("-");

                        if (eventFetched.getMaxPersons() != null)
                            max_persons.setText("" + eventFetched.getMaxPersons().intValue());

                        if (eventFetched.getStartTime() != null) {
                            // Label example: a start at 19:30 on 5 March gives "Mar 05", the at
                            // string, then "07:30 pm" since hh is 12-hour and the AM/PM marker is
                            // lowercased.
                            SimpleDateFormat month_date = new SimpleDateFormat("MMM dd", Locale.getDefault());
                            SimpleDateFormat hour_date = new SimpleDateFormat("hh:mm aa");
                            String hour_string = hour_date.format(eventFetched.getStartTime());
                            String month_name = month_date.format(eventFetched.getStartTime());
                            ((AutofitTextView) finalConvertView.findViewById(R.id.profile_own_item_date)).setText(month_name + " " + getResources().getString(R.string.at) + " " + hour_string.toLowerCase());
                        } else
                        {
                            Log.e("STARTTIME","START TIME NULL");
                        }
                        // A start time already past hides the countdown and shows the terminated
                        // label.
                        if (eventFetched.getStartTime().before(Calendar.getInstance().getTime())) {
                            finalConvertView.findViewById(R.id.profile_own_item_time_remaining_container).setVisibility(View.GONE);
                            finalConvertView.findViewById(R.id.profile_own_item_sold_out).setVisibility(View.VISIBLE);
                            ((TextView)finalConvertView.findViewById(R.id.profile_own_item_sold_out)).setText(getResources().getString(R.string.terminated).toUpperCase());

                        }


                        // Runs after the terminated check, so a row that is both past and full
                        // (e.g. 20 of 20 persons) ends with the sold-out text.
                        if(eventFetched.getPersons().intValue() >= eventFetched.getMaxPersons().intValue())
                        {
                            finalConvertView.findViewById(R.id.profile_own_item_time_remaining_container).setVisibility(View.GONE);
                            ((TextView)finalConvertView.findViewById(R.id.profile_own_item_sold_out)).setText(getResources().getString(R.string.sold_out).toUpperCase());

                            finalConvertView.findViewById(R.id.profile_own_item_sold_out).setVisibility(View.VISIBLE);
                        }
                    }catch (Exception r)
                    {
                        // Any failure while filling the row is printed; whatever was already set
                        // stays visible.
                        r.printStackTrace();
                    }
                }
            });

            return convertView;

        }

        /**
         * Holder for one row; position is the last position bound and is compared by every async
         * callback.
         */
        private class Recycler{
            int position;
            TextView title,persons;
            ImageView photoEv;

        }

    }
}
