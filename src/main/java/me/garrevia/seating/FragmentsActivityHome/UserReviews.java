/*
 * Shows one user's profile header and the Review records with status 1 whose user field is that
 * user, with each review's ratings, text, author and seat count. onCreateView starts a background
 * fetch of the user for the header and, in parallel, a query for the reviews. AdapterReviews then
 * fetches each Review and fills its three sub-ratings and their mean. It then chains two more
 * requests: the author's reservations for the reviewed event, summed into a seat count, and the
 * author's profile for name and avatar. userHoster must be set through setUser before the view is
 * created.
 */
package me.garrevia.seating.FragmentsActivityHome;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

import me.garrevia.seating.CustomViews.RatingbarCustom;
import me.garrevia.seating.CustomViews.expandablelayout.library.ExpandableLayout;
import me.garrevia.seating.ObjectsParse.Reservation;
import me.garrevia.seating.ObjectsParse.Review;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

/**
 * Same header as UserFeedback, but the list holds Review rows filtered on the user field, not the
 * author field, and each row carries three sub-ratings.
 */
public class UserReviews extends Fragment {
    public UserReviews() {}
    /**
     * Read once in onCreateView; setting it after the view exists has no effect on what is shown.
     */
    UserExtended userHoster;
    public void setUser(UserExtended user){
        this.userHoster = user;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.user_reviews_fragment,container,false);
        // A fragment recreated by the system has no user and stays empty.
        if(userHoster == null) return v;
        Utils.setAllFontForLayout(Utils.getFont1Regular(),(ViewGroup) v);

        final TextView username = (TextView) v.findViewById(R.id.user_reviews_username);
        final TextView user_following = (TextView) v.findViewById(R.id.user_reviews_following);
        final TextView user_follower = (TextView) v.findViewById(R.id.user_reviews_follower);
        final TextView user_rating = (TextView) v.findViewById(R.id.user_reviews_user_rating_text);
        final RatingbarCustom user_rating_stars = (RatingbarCustom) v.findViewById(R.id.user_reviews_user_rating);
        user_rating_stars.setInverseColor(true);
        final ImageView user_avatar = (ImageView) v.findViewById(R.id.user_reviews_user_avatar);
        final LinearLayout no_reviews = (LinearLayout) v.findViewById(R.id.user_reviews_fragment_no_reviews);
        final ListView list_reviews = (ListView) v.findViewById(R.id.user_reviews_list_reviews);

        // Fills the header after the user is fetched if needed; on error the header keeps the
        // layout's defaults while the review query still runs.
        userHoster.fetchIfNeededInBackground(new GetCallback<UserExtended>() {
            @Override
            public void done(UserExtended user, ParseException e) {
                if(e!=null){
                    e.printStackTrace();
                    return;
                }
                Utils.setImageProfile(getActivity(),user_avatar,user);
                // Shows the first name, a space, the last name's first letter and a point. The
                // length check keeps charAt(0) off an empty last name, in which case the layout
                // text stays.
                if(user.getFirstName()!=null && user.getLastName()!=null && user.getLastName().length()>0){
                    username.setText(user.getFirstName()+" "+user.getLastName().charAt(0)+".");
                }
                // Each count callback sets only its own number, so the two values may appear in
                // either order.
                user.getFollowing().getQuery().countInBackground(new CountCallback() {
                    @Override
                    public void done(int i, ParseException e) {
                        user_following.setText(""+i);
                    }
                });
                user.getFollowers().getQuery().countInBackground(new CountCallback() {
                    @Override
                    public void done(int i, ParseException e) {
                        user_follower.setText(""+i);
                    }
                });

                // Without an average, zero stars and "-.-" are shown. Otherwise the same value
                // drives the stars and the one-decimal text.
                if(user.getHosterRateAVG()!=null){
                    user_rating_stars.setRating(user.getHosterRateAVG().floatValue());
                    user_rating.setText(String.format("%.1f",user.getHosterRateAVG().floatValue()).replace(",","."));
                }else{
                    user_rating_stars.setRating(0);
                    user_rating.setText("-.-");
                }
            }
        });

        // Reviews with status 1 whose user field is userHoster. An error and an empty result both
        // reveal the no-reviews block.
        ParseQuery<Review> query_reviews = ParseQuery.getQuery(Review.class);
        query_reviews.whereEqualTo("status",1);
        query_reviews.whereEqualTo("user",userHoster);
        query_reviews.findInBackground(new FindCallback<Review>() {
            @Override
            public void done(List<Review> list, ParseException e) {
                if(e!=null){
                    e.printStackTrace();
                    no_reviews.setVisibility(View.VISIBLE);
                }else{
                    if(list.size() > 0){
                        // Skipped when the callback arrives after the fragment is detached,
                        // because the adapter needs the Activity as its context.
                        if(getActivity()!=null){
                            AdapterReviews adp_reviews = new AdapterReviews(getActivity(),new ArrayList<>(list));
                            list_reviews.setAdapter(adp_reviews);
                        }
                    }else{
                        no_reviews.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        return v;
    }

    /**
     * Builds one event-review row per Review. Each row fills in asynchronously through up to three
     * chained Parse requests.
     */
    private class AdapterReviews extends ArrayAdapter<Review>{

        public AdapterReviews(Context context, ArrayList<Review> reviews) {
            super(context, 0, reviews);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row on every call, never convertView, so the late callbacks below always
            // update the row they belong to.
            View view = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_event_reviews,parent,false);
            Utils.setAllFontForLayout(Utils.getFont1Regular(),(ViewGroup) view);

            final RoundedImageView user_avatar = (RoundedImageView) view.findViewById(R.id.item_event_reviews_avatar);
            final TextView user_name = (TextView) view.findViewById(R.id.item_event_reviews_username);
            final TextView seats_number = (TextView) view.findViewById(R.id.item_event_reviews_seat_number);
            final TextView user_rating_text = (TextView) view.findViewById(R.id.item_event_reviews_rating_text);
            final RatingbarCustom user_rating = (RatingbarCustom) view.findViewById(R.id.item_event_reviews_rating);
            final LinearLayout layout = (LinearLayout) view.findViewById(R.id.item_event_reviews_block_right);
            final TextView rating_text = (TextView) view.findViewById(R.id.item_event_reviews_text_review);
            final ImageButton button_accordion = (ImageButton) view.findViewById(R.id.item_event_reviews_accordion_button);
            final ExpandableLayout item_expandable = (ExpandableLayout) view.findViewById(R.id.item_event_reviews_expandable_item);


            // Three sub-ratings, each shown as stars and as one-decimal text. The overall star bar
            // further down is their mean.
            final RatingbarCustom rating_food = (RatingbarCustom) view.findViewById(R.id.item_event_reviews_food_rate);
            final RatingbarCustom rating_courtesy = (RatingbarCustom) view.findViewById(R.id.item_event_reviews_courtesy_rate);
            final RatingbarCustom rating_location = (RatingbarCustom) view.findViewById(R.id.item_event_reviews_location_rate);
            final TextView rating_text_food = (TextView) view.findViewById(R.id.item_event_reviews_food_rate_text);
            final TextView rating_text_location = (TextView) view.findViewById(R.id.item_event_reviews_location_rate_text);
            final TextView rating_text_courtesy = (TextView) view.findViewById(R.id.item_event_reviews_courtesy_rate_text);


            // Same arrow rotation as in UserFeedback: 0 to 180 degrees when the layout is not
            // opened, 180 back to 0 otherwise, 200 ms, kept at the end angle.
            item_expandable.setLayoutAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if(!item_expandable.isOpened()) {
                        final RotateAnimation rotate = new RotateAnimation(0, 180,
                                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                        rotate.setDuration(200);
                        rotate.setFillAfter(true);
                        button_accordion.startAnimation(rotate);
                    }else{
                        final RotateAnimation rotate = new RotateAnimation(180, 0,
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

            // Fetches this position's Review if needed. On error the row keeps its layout defaults
            // and no further request starts.
            getItem(position).fetchIfNeededInBackground(new GetCallback<Review>() {
                @Override
                public void done(Review object, ParseException e) {
                    if(e!=null){
                        e.printStackTrace();
                        return;
                    }
                    // Everything from the reservations request to the overall rating sits in one
                    // try. An exception there, for example from a null rate, stops the rest of
                    // this block, but the author fetch after it still runs.
                    try {
                        // Seat count: queries the reviewed event's reservations whose user is the
                        // review's author and sums their person counts. For example, reservations
                        // for 2 and 3 persons show "5", and none show "0"; an error leaves the
                        // field as laid out.
                        object.getEvent().getReservations().getQuery().whereEqualTo("user", object.getAuthor())
                                .findInBackground(new FindCallback<Reservation>() {
                                    @Override
                                    public void done(List<Reservation> list, ParseException e) {
                                        try{
                                            if (e != null) {
                                                e.printStackTrace();
                                            } else {
                                                int count_seats = 0;
                                                for (Reservation res_obj : list) {
                                                    count_seats += res_obj.getNumberPersons().intValue();
                                                }
                                                seats_number.setText("" + count_seats);
                                            }
                                        }catch (Exception e2){

                                        }

                                    }
                                });
                        // One decimal, with a comma turned into a point so comma-decimal locales
                        // also show a point; 3.46 becomes "3.5".
                        rating_text_courtesy.setText(String.format("%.1f",object.getCortesyRate().floatValue()).replace(",","."));
                        rating_text_location.setText(String.format("%.1f",object.getLocationRate().floatValue()).replace(",","."));
                        rating_text_food.setText(String.format("%.1f",object.getFoodRate().floatValue()).replace(",","."));
                        rating_courtesy.setRating(object.getCortesyRate().floatValue());
                        rating_location.setRating(object.getLocationRate().floatValue());
                        rating_food.setRating(object.getFoodRate().floatValue());
                        rating_text.setText(object.getReview());
                        // The overall rating is the plain mean of the three sub-ratings. For
                        // example, courtesy 4, location 5 and food 3 give 12 / 3 = 4.0, shown as
                        // "4.0" next to four stars.
                        float media = (object.getCortesyRate().floatValue() + object.getLocationRate().floatValue() + object.getFoodRate().floatValue()) / 3;
                        user_rating.setRating(media);
                        user_rating_text.setText(String.format("%.1f",media).replace(",","."));
                    }catch (Exception e3){

                    }
                    // The author is fetched separately from the Review. Its name and avatar fill
                    // in independently of the ratings and seat count.
                    object.getAuthor().fetchIfNeededInBackground(new GetCallback<UserExtended>() {
                        @Override
                        public void done(UserExtended object, ParseException e) {
                            if(e!=null){
                                e.printStackTrace();
                                return;
                            }
                            if(object.getFirstName()!=null && object.getLastName()!=null && object.getLastName().length()>0){
                                user_name.setText(object.getFirstName()+" "+object.getLastName().charAt(0)+".");
                            }

                            // The avatar file's bytes are loaded into the image with a centre
                            // crop. An empty byte array loads nothing, and a ParseException from
                            // reading the file is printed.
                            if(object.getAvatar()!=null){
                                try{
                                    if(object.getAvatar().getData().length!=0){
                                        Glide.with(getContext()).load(object.getAvatar().getData()).centerCrop().into(user_avatar);
                                    }
                                }catch (ParseException parse_e){
                                    parse_e.printStackTrace();
                                }
                            }
                        }
                    });

                }
            });

            return view;
        }
    }
}
