/*
 * Shows one event's details above a list of its reservations, filling every view from Parse
 * callbacks that finish after onCreateView returns. The fetched event fills the header, and two
 * reservation queries run side by side. The first, for reservations with alreadyBought false and
 * status at most 1, feeds the row adapter. The second, for all reservations with status at most 1,
 * is summed into the billed total with the event currency's symbol. Each row fetches its
 * reservation, sums that user's seats for the event, shows a review button or an existing rating
 * once the event has ended, and loads the user's name and avatar. Taps open ReviewParticipant or
 * UserFeedback through FragmentsHelper in the home container.
 */
package me.garrevia.seating.FragmentsActivityHome;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.makeramen.roundedimageview.RoundedImageView;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import me.garrevia.seating.CustomViews.RatingbarCustom;
import me.garrevia.seating.CustomViews.expandablelayout.library.ExpandableLayout;
import me.garrevia.seating.FragmentsHelper;
import me.garrevia.seating.ObjectsParse.Currency;
import me.garrevia.seating.ObjectsParse.Event;
import me.garrevia.seating.ObjectsParse.Feedback;
import me.garrevia.seating.ObjectsParse.Photo;
import me.garrevia.seating.ObjectsParse.Reservation;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

/**
 * Shows one event's header (title, date, seats, time left, cover, total billed) above its list of
 * reservations. setEvent must be called before the view is created; without an event the screen
 * stays empty.
 */
public class ParticipiantsList extends Fragment {

    /**
     * Gets its adapter only once the first reservation query returns with a non-empty result while
     * the activity is attached.
     */
    private ListView list_accordion_participiants;

    /**
     * Must be set through setEvent before onCreateView runs. The cover lookup and every row's
     * end-time check read this field rather than the fetched copy, so it has to stay the same
     * event while callbacks are pending.
     */
    Event event;

    public void setEvent(Event event) {
        this.event = event;
    }

    /**
     * Root of the inflated layout, kept in a field so the background callbacks can later find the
     * remaining-time container and the no-participants message.
     */
    View v;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.participiants_list_fragment, container, false);
        // A fragment recreated by the system has no event and stays empty.
        if (event == null) return v;

        // Fonts are applied to the whole inflated tree before any text is set, so later setText
        // calls keep the regular font.
        Utils.setAllFontForLayout(Utils.getFont1Regular(), (ViewGroup) v);



        final RoundedImageView event_image = (RoundedImageView) v.findViewById(R.id.participiants_list_fragment_image);
        final TextView event_title = (TextView) v.findViewById(R.id.participiants_list_fragment_title);
        final TextView event_date = (TextView) v.findViewById(R.id.participiants_list_fragment_date);
        final TextView event_persons = (TextView) v.findViewById(R.id.participiants_list_fragment_persons);
        final TextView event_max_persons = (TextView) v.findViewById(R.id.participiants_list_fragment_max_persons);
        final TextView event_hour_remaining = (TextView) v.findViewById(R.id.participiants_list_fragment_hour_remaining);
        final TextView event_minutes_remaining = (TextView) v.findViewById(R.id.participiants_list_fragment_minute_remaining);

        final TextView event_hour_remaining_text = (TextView) v.findViewById(R.id.participiants_list_fragment_hour_remaining_text);
        final TextView event_minutes_remaining_text = (TextView) v.findViewById(R.id.participiants_list_fragment_minute_remaining_text);

        final TextView total_billed= (TextView) v.findViewById(R.id.participiants_list_fragment_total_billed);



        // The header stays as inflated until the event's data is available.
        // fetchIfNeededInBackground only goes to the network when the object is not yet loaded.
        event.fetchIfNeededInBackground(new GetCallback<Event>() {
            @Override
            public void done(Event event_fetched, ParseException e) {
                // Nothing is filled in once the user has left the screen.
                if (getActivity() == null) return;
                if (e != null) {
                    e.printStackTrace();
                } else {
                    // A null title clears the field; otherwise it is upper-cased.
                    if (event_fetched.getTitle() != null) {
                        event_title.setText(event_fetched.getTitle().toUpperCase());
                    } else event_title.setText("");

                    //TIME REMAINING

                    try {

                        // Any exception from the remaining-time helper or from isFinished is only
                        // logged, so the date, seats and cover below are still filled.
                        Utils.setTimeRemainingText(getContext(), event_hour_remaining_text, event_minutes_remaining_text, event_hour_remaining, event_minutes_remaining, event_fetched.getStartTime());

                        // Once the event is finished the whole countdown container is removed from
                        // the layout, not just emptied.
                        if (event_fetched.isFinished()) {
                            v.findViewById(R.id.participiants_list_fragment_container_remaining).setVisibility(View.GONE);
                        }
                    } catch (Exception err) {
                        err.printStackTrace();
                    }


                    if (event_fetched.getStartTime() != null) {


                        // Start time 19:30 on 5 March in an English locale gives "Mar 05", then
                        // the R.string.at text, then "07:30 pm"; the AM/PM marker is lower-cased
                        // below.
                        SimpleDateFormat month_date = new SimpleDateFormat("MMM dd", Locale.getDefault());
                        SimpleDateFormat hour_date = new SimpleDateFormat("hh:mm aa");

                        String hour_string = hour_date.format(event_fetched.getStartTime());
                        String month_name = month_date.format(event_fetched.getStartTime());

                        event_date.setText(month_name + " " + getResources().getString(R.string.at) + " " + hour_string.toLowerCase());

                    } else Log.e("STARTTIME", "START TIME NULL");



                    // Seats are shown as whole numbers; a null count shows "-", while a null
                    // maximum leaves the inflated text in place.
                    if (event_fetched.getPersons() != null) {
                        event_persons.setText(event_fetched.getPersons().intValue() + "");
                    } else event_persons.setText("-");

                    if (event_fetched.getMaxPersons() != null) {
                        event_max_persons.setText(event_fetched.getMaxPersons().intValue() + "");
                    }

                    // Any exception while reaching the cover is logged, and the rest of the header
                    // is already set by this point.
                    try {

                        if (event.getCover() != null) {
                            // The cover Photo is a separate object and needs its own fetch before
                            // its original file URL can be read.
                            event.getCover().fetchIfNeededInBackground(new GetCallback<Photo>() {
                                @Override
                                public void done(Photo photo, ParseException e) {
                                    try {
                                        if (e != null)
                                            e.printStackTrace();
                                        else {
                                            if (photo.getOriginal() != null) {


                                                // The cover loads at 200x200 with a 200 ms
                                                // cross-fade and caches all versions on disk. Any
                                                // exception inside this callback is dropped without
                                                // logging.
                                                Glide.with(getContext())
                                                        .load
                                                                (photo.getOriginal().getUrl())
                                                        .crossFade(200)
                                                        .override(200,200)
                                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                                        .into(event_image);

                                            }
                                        }
                                    } catch (Exception e1) {

                                    }
                                }
                            });

                        }


                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }


                }
            }
        });




        // Found after the header fetch has started but before the queries below, whose callbacks
        // set its adapter.
        list_accordion_participiants = (ListView) v.findViewById(R.id.participiants_list_fragment_list_expandable);


        // Only the currency pointer is taken here. Its symbol is fetched later, and only inside
        // the total query's callback.
        final Currency currency_event = event.getCurrency();




        // Reservations through the event's relation that are not already bought and have a status
        // of 1 or lower; these become the list rows.
        ParseQuery<Reservation> query_participiants = event.getReservations().getQuery();
        query_participiants.whereEqualTo("alreadyBought", false);
        query_participiants.whereLessThanOrEqualTo("status", 1);

        query_participiants.findInBackground(new FindCallback<Reservation>() {
            @Override
            public void done(final List<Reservation> list, ParseException e) {
                if (e == null) {

                    if (list.size() > 0) {

                        // Copied because the adapter's constructor takes an ArrayList, not a List.
                        ArrayList<Reservation> res_list = new ArrayList<Reservation>(list);

                        // The adapter needs the activity as its context, so without it the result
                        // is discarded.
                        if (getActivity() != null) {
                            AdapterParticipiants adp_participiants = new AdapterParticipiants(getActivity(), res_list);
                            list_accordion_participiants.setAdapter(adp_participiants);
                        }
                    } else {

                        // An empty result shows the no-participants message and leaves the list
                        // without an adapter.
                        v.findViewById(R.id.participiants_no_participiants).setVisibility(View.VISIBLE);
                    }
                } else {
                    e.printStackTrace();
                }
            }
        });

        // Unlike the list query, this one has no alreadyBought filter. The total therefore covers
        // bought and unbought reservations with status 1 or lower.
        ParseQuery<Reservation> query_participiants_total = event.getReservations().getQuery();
        query_participiants_total.whereLessThanOrEqualTo("status", 1);

        query_participiants_total.findInBackground(new FindCallback<Reservation>() {
            @Override
            public void done(final List<Reservation> list, ParseException e) {
                if (e == null) {

                    if (list.size() >0 ) {

                        // A null currency leaves the total text as inflated, whether or not
                        // reservations exist.
                        if (currency_event != null) {
                            currency_event.fetchIfNeededInBackground(new GetCallback<Currency>() {
                                @Override
                                public void done(Currency currency, ParseException e) {
                                    if (e != null) {
                                        e.printStackTrace();
                                        return;
                                    }
                                    // Sums each reservation's total as a float; every total must
                                    // be non-null. Totals 12.5 and 7.25 give 19.75, shown as the
                                    // symbol, a space and "19.75".
                                    float total_pr = 0;

                                    for (int i = 0; i<list.size(); i++) {
                                        total_pr += list.get(i).getTotal().floatValue();
                                    }


                                    // String.format uses the default locale and can produce
                                    // "19,75"; the replace turns any comma into a dot.
                                    total_billed.setText(currency.getSymbol()+" "+ String.format("%.2f",total_pr).replace(",","."));
                                }
                            });


                        }

                    } else {

                        if (currency_event != null) {
                            currency_event.fetchIfNeededInBackground(new GetCallback<Currency>() {
                                @Override
                                public void done(Currency currency, ParseException e) {
                                    if (e != null) {
                                        e.printStackTrace();
                                        return;
                                    }

                                    // With no matching reservations the total is still shown with
                                    // the currency symbol, as 0.00.
                                    total_billed.setText(currency.getSymbol()+" 0.00");
                                }
                            });


                        }
                    }
                } else {
                    e.printStackTrace();
                }
            }
        });



        return v;
    }



    /**
     * Builds each row from scratch, ignoring convertView, so every getView call inflates a new
     * row. Each call also fetches the reservation again and runs the seat query and the user fetch
     * again.
     */
    private class AdapterParticipiants extends ArrayAdapter<Reservation> {

        public AdapterParticipiants(Context context, ArrayList<Reservation> reservations) {
            // Resource id 0 is passed because getView inflates its own layout and never uses the
            // default one.
            super(context, 0, reservations);


        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Inflated with the parent only for layout parameters and not attached, since ListView
            // attaches the returned view itself.
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.item_participiants_list_fragment, parent, false);

            Utils.setAllFontForLayout(Utils.getFont1Regular(), (ViewGroup) view);

            final RoundedImageView user_avatar = (RoundedImageView) view.findViewById(R.id.item_participiants_list_fragment_image);
            final TextView user_name = (TextView) view.findViewById(R.id.item_participiants_list_fragment_username);
            final TextView seats_number = (TextView) view.findViewById(R.id.item_participiants_list_fragment_seat_number);

            final LinearLayout block_right = (LinearLayout) view.findViewById(R.id.item_participiants_list_fragment_block_right);
            final Button review = (Button) view.findViewById(R.id.item_participiants_list_fragment_review_button);

            final TextView item_expanded = (TextView) view.findViewById(R.id.item_participiants_list_fragment_expanded);


            ImageButton button = (ImageButton) view.findViewById(R.id.item_participiants_list_fragment_accordion_button);





            final ExpandableLayout item_expandable = (ExpandableLayout)  view.findViewById(R.id.participiants_list_fragment_expandable_item);

            final ImageButton button_accordion = (ImageButton) view.findViewById(R.id.item_participiants_list_fragment_accordion_button);

            // The review text is hidden until a feedback with a rating is found for this
            // reservation.
            item_expanded.setVisibility(View.GONE);

            // The arrow turns as the expand animation starts. A closed item rotates it from 0 to
            // 180 degrees, and an open one from 180 back to 0, each over 200 ms. fillAfter keeps
            // the final angle after the animation ends.
            item_expandable.setLayoutAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (!item_expandable.isOpened()) {

                        RotateAnimation rotate = new RotateAnimation(0, 180,
                                Animation.RELATIVE_TO_SELF, 0.5f,
                                Animation.RELATIVE_TO_SELF, 0.5f);
                        rotate.setDuration(200);
                        rotate.setFillAfter(true);
                        button_accordion.startAnimation(rotate);

                    } else {

                        RotateAnimation rotate = new RotateAnimation(180, 0,
                                Animation.RELATIVE_TO_SELF, 0.5f,
                                Animation.RELATIVE_TO_SELF, 0.5f);
                        rotate.setDuration(200);
                        rotate.setFillAfter(true);
                        button_accordion.startAnimation(rotate);


                    }

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });



            // Every row field except the arrow is filled only after the reservation at this
            // position is fetched.
            getItem(position).fetchIfNeededInBackground(new GetCallback<Reservation>() {
                @Override
                public void done(Reservation reservation, ParseException e) {

                    // Seats are summed over all of this user's reservations for this event with
                    // status 1 or lower. A user holding reservations for 2 and 3 persons shows 5
                    // on each of those rows.
                    ParseQuery<Reservation> query_participiants = ParseQuery.getQuery(Reservation.class);
                    query_participiants.whereLessThanOrEqualTo("status", 1);
                    query_participiants.whereEqualTo("user", reservation.getUser());
                    query_participiants.whereEqualTo("event", reservation.getEvent());
                    query_participiants.findInBackground(new FindCallback<Reservation>() {
                        @Override
                        public void done(List<Reservation> list, ParseException e) {

                            // Null person counts add nothing. The text is rewritten on each loop
                            // pass, so it ends with the full sum, and an empty result leaves it
                            // unchanged.
                            int totalPersons = 0;

                            if (e != null)
                                e.printStackTrace();
                            else {
                                for (Reservation reservation : list) {

                                    if (reservation.getNumberPersons() != null) {

                                        totalPersons += reservation.getNumberPersons().intValue();

                                    }

                                    seats_number.setText(totalPersons+"");
                                }
                            }
                        }
                    });


                    // Review controls appear only after the event's end time has passed, and that
                    // end time must be non-null. Before then neither the button nor the rating
                    // block is touched.
                    if (event.getEndTime().before(new Date())) {



                        // A feedback pointer is fetched to decide the row's state. A null object
                        // after the fetch shows the review button, and a loaded one shows its
                        // rating and text instead.
                        if (reservation.getFeedback() != null) {
                            reservation.getFeedback().fetchIfNeededInBackground(new GetCallback<Feedback>() {
                                @Override
                                public void done(Feedback review_obj, ParseException e) {
                                    if (e == null) {

                                        if (review_obj == null) {
                                            review.setVisibility(View.VISIBLE);
                                            review.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                    // The review screen gets this row's reservation and
                                                    // is pushed into the home container.
                                                    ReviewParticipant rev_frag = new ReviewParticipant();
                                                    rev_frag.setReservation(reservation);

                                                FragmentsHelper.addToListAndDisplay(rev_frag, getActivity(), FragmentsHelper.HomeContainer);



                                                }
                                            });
                                        } else {

                                            //if there is already a review

                                            block_right.setVisibility(View.VISIBLE);

                                            RatingbarCustom rating_custom = (RatingbarCustom) block_right.findViewById(R.id.item_participiants_list_fragment_rating);
                                            // The rate must be non-null, because both the stars
                                            // and the number are built from its float value.
                                            rating_custom.setRating(review_obj.getRate().floatValue());
                                            TextView rating_text = (TextView) block_right.findViewById(R.id.item_participiants_list_fragment_rating_text);

                                            // Formatted with one decimal and any locale comma
                                            // replaced, so a rate of 4 shows "4.0" and 3.75 shows
                                            // "3.8".
                                            rating_text.setText(String.format("%.1f", review_obj.getRate().floatValue()).replace(",", "."));

                                            item_expanded.setVisibility(View.VISIBLE);
                                            item_expanded.setText(review_obj.getReview());




                                        }
                                    } else {
                                        e.printStackTrace();
                                    }
                                }
                            });

                        } else {
                            // Without any feedback pointer the rating block is hidden and the
                            // review button is offered at once.
                            block_right.setVisibility(View.GONE);
                            review.setVisibility(View.VISIBLE);
                            review.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    ReviewParticipant rev_frag = new ReviewParticipant();
                                    rev_frag.setReservation(reservation);

                                    FragmentsHelper.addToListAndDisplay(rev_frag, getActivity(), FragmentsHelper.HomeContainer);



                                }
                            });
                        }

                    }



                    // The name and avatar are filled only once the user object is loaded.
                    reservation.getUser().fetchIfNeededInBackground(new GetCallback<UserExtended>() {
                        @Override
                        public void done(final UserExtended user, ParseException e) {
                            if (e != null) {
                                e.printStackTrace();
                            } else {

                                // Tapping the name or the avatar opens UserFeedback for this same
                                // user in the home container.
                                user_name.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        UserFeedback user_feedback_fragment = new UserFeedback();
                                        user_feedback_fragment.setUser(user);
                                        FragmentsHelper.addToListAndDisplay(user_feedback_fragment, getActivity(), FragmentsHelper.HomeContainer);
                                    }
                                });

                                user_avatar.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        UserFeedback user_feedback_fragment = new UserFeedback();
                                        user_feedback_fragment.setUser(user);
                                        FragmentsHelper.addToListAndDisplay(user_feedback_fragment, getActivity(), FragmentsHelper.HomeContainer);
                                    }
                                });


                                // The name is shown as the first name plus the last initial, e.g.
                                // "Anna Rossi" becomes "Anna R.". If either part is null, or the
                                // last name is empty, the inflated text stays.
                                if (user.getFirstName() != null && user.getLastName() != null && user.getLastName().length() > 0) {
                                    user_name.setText(user.getFirstName() + " " + user.getLastName().charAt(0) + ".");


                                }


                                if (user.getAvatar() != null) {
                                    try {


                                        // The avatar loads at 200x200, center-cropped and cut into
                                        // a circle, with full disk caching; any exception here is
                                        // only logged.
                                        Glide.with(getContext())
                                                .load
                                                        (user.getAvatar().getUrl())
                                                .crossFade(200)
                                                .bitmapTransform(new CropCircleTransformation(Glide.get(getContext()).getBitmapPool()))
                                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                                .override(200,200)
                                                .centerCrop()
                                                .into(user_avatar);

                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }

                                }


                            }
                        }
                    });

                }
            });



            // The row is returned straight away, and its texts, buttons and image fill in as the
            // callbacks above complete.
            return view;
        }
    }



}
