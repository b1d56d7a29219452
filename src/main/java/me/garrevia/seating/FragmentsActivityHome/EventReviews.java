/*
 * Fills the review screen through a chain of background Parse fetches. The event comes first; from
 * its callback the author, the reviews and the cover are fetched separately, and the currency is
 * fetched inside the author callback. Each callback writes into final views captured in
 * onCreateView, so parts appear in whatever order the network answers. A failed event fetch pops
 * the screen off FragmentsHelper.HomeContainer. AdapterReviews appends one row per review to
 * list_reviews, and each row starts its own fetches for the review, its author and that author's
 * reservations.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.makeramen.roundedimageview.RoundedImageView;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.garrevia.seating.CustomViews.RatingbarCustom;
import me.garrevia.seating.CustomViews.expandablelayout.library.ExpandableLayout;
import me.garrevia.seating.FragmentsHelper;
import me.garrevia.seating.ObjectsParse.Currency;
import me.garrevia.seating.ObjectsParse.Event;
import me.garrevia.seating.ObjectsParse.Photo;
import me.garrevia.seating.ObjectsParse.Reservation;
import me.garrevia.seating.ObjectsParse.Review;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

/**
 * Shows the event's author with follow counts and host rating, the event details, and one
 * expandable row per review. setEvent must be called before onCreateView; without an event the
 * screen stays empty.
 */
public class EventReviews extends Fragment {
    View v;
    Event event_passed;
    private LinearLayout list_reviews;

    /**
     * Only stores the reference; nothing is fetched until onCreateView runs.
     */
    public void setEvent(Event ev)
    {
        event_passed  = ev;
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.event_reviews_fragment, container, false);
        // A fragment recreated by the system has no event and stays empty.
        if (event_passed == null) return v;
        Utils.setAllFontForLayout(Utils.getFont1Regular(), (ViewGroup)v);
        final TextView username = (TextView)v.findViewById(R.id.event_reviews_username);
        final TextView user_following = (TextView)v.findViewById(R.id.event_reviews_following);
        final TextView user_follower = (TextView)v.findViewById(R.id.event_reviews_follower);
        final TextView user_rating = (TextView)v.findViewById(R.id.event_reviews_user_rating_text);
        final RatingbarCustom user_rating_stars = (RatingbarCustom)v.findViewById(R.id.event_reviews_user_rating);
        user_rating_stars.setInverseColor(true);
        final ImageView user_avatar = (ImageView)v.findViewById(R.id.event_reviews_user_avatar);
        final LinearLayout no_reviews = (LinearLayout)v.findViewById(R.id.event_reviews_fragment_no_reviews);
        final TextView event_title = (TextView)v.findViewById(R.id.event_reviews_event_title);
        final TextView event_date = (TextView)v.findViewById(R.id.event_reviews_event_date);
        final TextView event_seats_max = (TextView)v.findViewById(R.id.event_reviews_event_max_persons);
        final TextView event_seats = (TextView)v.findViewById(R.id.event_reviews_event_persons);
        final TextView event_price = (TextView)v.findViewById(R.id.event_reviews_event_price);
        final RoundedImageView event_image = (RoundedImageView)v.findViewById(R.id.event_reviews_event_image);
         // Held in a field so the reviews callback can hand it to AdapterReviews.setviews.
         list_reviews = (LinearLayout)v.findViewById(R.id.event_reviews_list_reviews);
        event_passed.fetchIfNeededInBackground(new GetCallback<Event>() {
            @Override
            public void done(final Event event, ParseException e) {
                // Nothing is filled in once the user has left the screen.
                if (getActivity() == null) return;
                if (e == null)
                {
                    event.getAuthor().fetchIfNeededInBackground(new GetCallback<UserExtended>() {
                        @Override
                        public void done(UserExtended user, ParseException e) {
                            Utils.setImageProfile(getActivity(),user_avatar,user);

                            // The currency is fetched before the author error check below, so the
                            // price can appear even when the author fetch failed.
                            Currency currency = event.getCurrency();
                            if (currency != null) {
                                currency.fetchIfNeededInBackground(new GetCallback<Currency>() {
                                    @Override
                                    public void done(Currency c, ParseException e) {
                                        if (e != null) {
                                            e.printStackTrace();
                                        } else {
                                            Number price_n = event.getPrice();
                                            if (price_n != null) {
                                                // The price is formatted to two decimals and any
                                                // locale comma becomes a dot, so 12.5 with symbol
                                                // "$" shows as "$ 12.50" even where the locale
                                                // writes "12,50".
                                                event_price.setText(c.getSymbol() + " " + String.format("%.2f", price_n.floatValue()).replace(",", "."));
                                            }
                                            else
                                            {
                                                event_price.setText("");
                                            }
                                        }
                                    }
                                });
                            }
                            // On an author error the name, follow counts and host rating are all
                            // skipped; the avatar call above has already run with the unfetched
                            // user.
                            if (e != null) {
                                e.printStackTrace();
                                return;
                            }
                            // Shows first name, a space, the last-name initial and a dot. Without a
                            // last name the name is left as laid out.
                            if (user.getFirstName() != null && user.getLastName() != null && user.getLastName().length() > 0)
                                username.setText(user.getFirstName() + " " + user.getLastName().charAt(0) + ".");
                            // Both counts run independently and each writes its TextView when it
                            // returns, whatever the error argument holds.
                            user.getFollowing().getQuery().countInBackground(new CountCallback() {
                                @Override
                                public void done(int count, ParseException e) {
                                    user_following.setText("" + count);
                                }
                            });
                            user.getFollowers().getQuery().countInBackground(new CountCallback() {
                                @Override
                                public void done(int count, ParseException e) {
                                    user_follower.setText("" + count);
                                }
                            });
                            // The average is shown to one decimal with a dot, so 4.25 becomes
                            // "4.3"; with no average the stars are emptied and "-.-" is shown.
                            if (user.getHosterRateAVG() != null) {
                                user_rating_stars.setRating(user.getHosterRateAVG().floatValue());
                                user_rating.setText(String.format("%.1f", user.getHosterRateAVG().floatValue()).replace(",", "."));
                            } else {
                                user_rating_stars.setRating(0.0f);
                                user_rating.setText("-.-");
                            }
                        }
                    });
                    // Title, date and seats are written at once from the fetched event, without
                    // waiting for the author.
                    event_title.setText(event.getTitle());
                    if (event.getStartTime() != null) {
                        SimpleDateFormat month_date = new SimpleDateFormat("MMM dd", Locale.getDefault());
                        SimpleDateFormat hour_date = new SimpleDateFormat("hh:mm aa");
                        String hour_string = hour_date.format(event.getStartTime());
                        String month_name = month_date.format(event.getStartTime());
                        event_date.setText(month_name + " " + getResources().getString(R.string.at) + " " + hour_string.toLowerCase());
                    }else
                    {
                        Log.e("STARTTIME","START TIME NULL");
                    }
                    if (event.getMaxPersons() != null) {
                        event_seats_max.setText("" + event.getMaxPersons().intValue());
                    }
                    // With no persons value the seat count shows "-" instead of a number.
                    if (event.getPersons() != null)
                    {
                        event_seats.setText("" + event.getPersons().intValue());
                    }
                    else
                    {
                        event_seats.setText("-");
                    }
                    // Takes every review in the event's reviews relation, with no extra filter or
                    // ordering.
                    ParseQuery<Review> query_review  = event.getReviews().getQuery();
                    query_review.findInBackground(new FindCallback<Review>() {
                        @Override
                        public void done(List<Review> list, ParseException e) {
                            if (e ==null)
                            {
                                if (list.size() > 0) {
                                    // A new helper is built on each result, and setviews adds all
                                    // rows at once.
                                    AdapterReviews adp_reviews = new AdapterReviews(getActivity(), new ArrayList<>(list));
                                    adp_reviews.setviews(list_reviews);
                                }
                                else
                                {
                                    no_reviews.setVisibility(View.VISIBLE);
                                }
                            }
                            else
                            {
                                e.printStackTrace();
                                // A failed review query also shows the no-reviews panel, so an
                                // error looks the same as having no reviews.
                                no_reviews.setVisibility(View.VISIBLE);

                            }
                        }
                    });
                    // The cover is only fetched when the event has one; otherwise the image keeps
                    // its layout default.
                    if (event.getCover() != null) {
                        event.getCover().fetchIfNeededInBackground(new GetCallback<Photo>() {
                            @Override
                            public void done(final Photo photo, ParseException e) {
                                if (e != null) {
                                    e.printStackTrace();
                                } else {
                                    if (photo != null) {
                                        Glide.with(getContext())
                                                .load(photo.getOriginal().getUrl())
                                                .crossFade(200)
                                                .override(200, 200)
                                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                                .into(event_image);
                                    }
                                }
                            }
                        });
                    }
                }
                else
                {
                    e.printStackTrace();
                    // Leaves the screen when the event cannot be loaded.
                    FragmentsHelper.onPressBack(getActivity(), FragmentsHelper.HomeContainer);
                }
            }
        });
        return v;
    }
    /**
     * A plain helper, not an Android Adapter, that inflates every review row up front into a
     * LinearLayout with no view recycling. The stored context is kept, but setviews inflates
     * through the fragment's getContext().
     */
    private class AdapterReviews
    {
        ArrayList<Review> reviews;
        Context context;
        public AdapterReviews(Context current_context,ArrayList<Review> reviewList)
        {
            context = current_context;
            reviews = reviewList;
        }
        public Review getItem(int position)
        {
            return reviews.get(position);
        }
        /**
         * Rows are appended to whatever linear already holds; nothing is removed first.
         */
        public void  setviews(LinearLayout linear)
        {
            for (int k  = 0; k < reviews.size(); k++) {
                // Inflated without a root, which drops the XML root's layout params, so they are
                // set explicitly with full width and wrapped height.
                View v_current = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_event_reviews, null,false);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                v_current.setLayoutParams(params);
                Utils.setAllFontForLayout(Utils.getFont1Regular(), (ViewGroup) v_current);
                final RoundedImageView user_avatar = (RoundedImageView)v_current.findViewById(R.id.item_event_reviews_avatar);
                final TextView user_name= (TextView)v_current.findViewById(R.id.item_event_reviews_username);
                final TextView seats_number = (TextView)v_current.findViewById(R.id.item_event_reviews_seat_number);
                final TextView user_rating_text= (TextView)v_current.findViewById(R.id.item_event_reviews_rating_text);
                final RatingbarCustom user_rating = (RatingbarCustom)v_current.findViewById(R.id.item_event_reviews_rating);
                final LinearLayout layout = (LinearLayout)v_current.findViewById(R.id.item_event_reviews_block_right);
                final TextView rating_text = (TextView)v_current.findViewById(R.id.item_event_reviews_text_review);
                final ImageButton button_accordion = (ImageButton)v_current.findViewById(R.id.item_event_reviews_accordion_button);
                final ExpandableLayout item_expandable = (ExpandableLayout)v_current.findViewById(R.id.item_event_reviews_expandable_item);
                final RatingbarCustom rating_food = (RatingbarCustom)v_current.findViewById(R.id.item_event_reviews_food_rate);
                final RatingbarCustom rating_courtesy = (RatingbarCustom)v_current.findViewById(R.id.item_event_reviews_courtesy_rate);
                final RatingbarCustom rating_location = (RatingbarCustom)v_current.findViewById(R.id.item_event_reviews_location_rate);
                final TextView rating_text_food = (TextView)v_current.findViewById(R.id.item_event_reviews_food_rate_text);
                final TextView rating_text_location = (TextView)v_current.findViewById(R.id.item_event_reviews_location_rate_text);
                final TextView rating_text_courtesy = (TextView)v_current.findViewById(R.id.item_event_reviews_courtesy_rate_text);
                // When the panel starts to open, the accordion button turns from 0 to 180 degrees;
                // when it starts to close, it turns back from 180 to 0. Each turn lasts 200 ms,
                // and fillAfter keeps the final angle.
                item_expandable.setLayoutAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (!item_expandable.isOpened())
                        {
                            RotateAnimation rotate = new RotateAnimation(0, 180,
                                    RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                                    RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                            rotate.setDuration(200);
                            rotate.setFillAfter(true);
                            button_accordion.startAnimation(rotate);
                        }
                        else
                        {
                            RotateAnimation rotate = new RotateAnimation(180, 0,
                                    RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                                    RotateAnimation.RELATIVE_TO_SELF, 0.5f);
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
                // Each row fills itself in later from this fetch, and a failed fetch leaves the
                // whole row as laid out.
                getItem(k).fetchIfNeededInBackground(new GetCallback<Review>() {
                    @Override
                    public void done(Review review, ParseException e) {
                        if (e != null) {
                            e.printStackTrace();
                            return;
                        }
                        try {
                            // Counts the seats the review's author holds at this event by summing
                            // numberPersons over their reservations, so reservations of 2 and 3
                            // show "5".
                            review.getEvent().getReservations().getQuery().whereEqualTo("user",review.getAuthor()).findInBackground(new FindCallback<Reservation>() {
                                @Override
                                public void done(List<Reservation> list, ParseException e) {
                                    try {
                                        if (e != null) {
                                            e.printStackTrace();
                                        } else {
                                            int count_seats = 0;
                                            for (Reservation res_obj : list) {
                                                count_seats = count_seats + res_obj.getNumberPersons().intValue();
                                            }
                                            seats_number.setText("" + count_seats);
                                        }
                                    }catch (Exception e1){

                                    }
                                }
                            });
                            // A null rate makes floatValue() throw; the empty catch absorbs it and
                            // the remaining views in this block stay as laid out.
                            rating_text_courtesy.setText(String.format("%.1f", review.getCortesyRate().floatValue()).replace(",", "."));
                            rating_text_location.setText(String.format("%.1f", review.getLocationRate().floatValue()).replace(",", "."));
                            rating_text_food.setText(String.format("%.1f", review.getFoodRate().floatValue()).replace(",", "."));
                            rating_courtesy.setRating(review.getCortesyRate().floatValue());
                            rating_location.setRating(review.getLocationRate().floatValue());
                            rating_food.setRating(review.getFoodRate().floatValue());
                            rating_text.setText(review.getReview());
                            // The row's overall score is the plain mean of the three rates, so
                            // courtesy 4, location 5 and food 3 give 12 / 3 = 4.0, shown as "4.0".
                            float media = (review.getCortesyRate().floatValue() + review.getLocationRate().floatValue() + review.getFoodRate().floatValue()) / 3;
                            user_rating.setRating(media);
                            user_rating_text.setText(String.format("%.1f", media).replace(",", "."));
                        }catch (Exception e2){

                        }
                        // Runs even when the rating block above threw, so the name and avatar can
                        // still appear.
                        review.getAuthor().fetchIfNeededInBackground(new GetCallback<UserExtended>() {
                            @Override
                            public void done(UserExtended user, ParseException e) {
                                try {
                                    if (e != null) {
                                        e.printStackTrace();
                                    } else {
                                        // An empty last name leaves the name as laid out too.
                                        if (user.getFirstName() != null && user.getLastName() != null && user.getLastName().length() > 0) {
                                            user_name.setText(user.getFirstName() + " " + user.getLastName().charAt(0) + ".");
                                        }
                                        if (user.getAvatar() != null) {
                                            try {
                                                // The avatar bytes are read with getData and passed
                                                // to Glide directly; empty data leaves the layout's
                                                // default avatar.
                                                if (user.getAvatar().getData().length != 0) {
                                                    Glide.with(getContext()).load(user.getAvatar().getData()).centerCrop().into(user_avatar);
                                                }
                                            } catch (com.parse.ParseException eaa) {
                                                eaa.printStackTrace();
                                            }
                                        }
                                    }
                                }catch (Exception ee)
                                {
                                    ee.printStackTrace();
                                }
                            }
                        });

                    }
                });
                // The row is added at once, before its fetches return, so rows keep review order
                // while their contents fill in later.
                linear.addView(v_current);
            }
        }

    }


}
