/*
 * Builds a review form for one Reservation: three star bars each driven by a horizontal wheel over
 * a shared list of half-point ratings, a text box, and read-only header data about the guest and
 * the event. After inflating, onCreateView starts independent background Parse fetches for the
 * reservation's user and event, and every callback writes into views captured as final locals, so
 * results appear in whatever order the fetches finish. On send, the wheels' current indices are
 * mapped back through the same rating list and passed with the text to the createReview cloud
 * function, which then returns to the home container. setReservation must run before onCreateView.
 */
package me.garrevia.seating.FragmentsActivityHome;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.parse.CountCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import me.garrevia.seating.CustomViews.CustomProgressDialog;
import me.garrevia.seating.CustomViews.RatingbarCustom;
import me.garrevia.seating.CustomViews.wheelHorizontal.AbstractWheel;
import me.garrevia.seating.CustomViews.wheelHorizontal.OnWheelChangedListener;
import me.garrevia.seating.CustomViews.wheelHorizontal.WheelHorizontalView;
import me.garrevia.seating.CustomViews.wheelHorizontal.adapters.AbstractWheelAdapter;
import me.garrevia.seating.FragmentsHelper;
import me.garrevia.seating.ObjectsParse.Event;
import me.garrevia.seating.ObjectsParse.Photo;
import me.garrevia.seating.ObjectsParse.Reservation;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

/**
 * Lets a guest rate a reserved event on food, location and courtesy and write a text review. The
 * reservation must be set before the view is created; without it the screen stays empty.
 */
public class ReviewEvent extends Fragment {

    /**
     * Root of the inflated layout, replaced on every onCreateView; the click listener's own
     * parameter named v shadows it.
     */
    View v;
    /**
     * Read both at view creation and later inside the async callbacks and the send handler, which
     * call getUser and getEvent on it again.
     */
    Reservation reservation;

    /**
     * Call this before the fragment's view is created. Without a reservation onCreateView returns
     * the empty layout.
     */
    public void setReservation(Reservation reservation) {
        this.reservation = reservation;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        v = inflater.inflate(R.layout.review_event_fragment, container, false);
        // A fragment recreated by the system has no reservation and stays empty.
        if (reservation == null) return v;
        // Applies the regular font to the whole tree first, so the light typeface set on
        // user_rating_text afterwards is the one that remains for that view.
        Utils.setAllFontForLayout(Utils.getFont1Regular(), (ViewGroup) v);

        final ImageView event_image = (ImageView) v.findViewById(R.id.review_event_image);
        final TextView event_title = (TextView) v.findViewById(R.id.review_event_title);
        final TextView event_date = (TextView) v.findViewById(R.id.review_event_date);
        final TextView event_persons = (TextView) v.findViewById(R.id.review_event_persons);
        final TextView event_max_persons = (TextView) v.findViewById(R.id.review_event_max_persons);
        final TextView event_hour_remaining = (TextView) v.findViewById(R.id.review_event_hour_remaining);
        final TextView event_minutes_remaining = (TextView) v.findViewById(R.id.review_event_minute_remaining);
        final TextView event_hour_remaining_text = (TextView) v.findViewById(R.id.review_event_hour_remaining_text);
        final TextView event_minutes_remaining_text = (TextView) v.findViewById(R.id.review_event_minute_remaining_text);
        final TextView text_review = (TextView) v.findViewById(R.id.review_event_text_review);

        final RatingbarCustom food_rate_stars = (RatingbarCustom) v.findViewById(R.id.review_event_food_rating);
        final WheelHorizontalView food_rate_wheel = (WheelHorizontalView) v.findViewById(R.id.review_event__food_wheel_rate);

        final RatingbarCustom location_rate_stars = (RatingbarCustom) v.findViewById(R.id.review_event_location_rating);
        final WheelHorizontalView location_rate_wheel = (WheelHorizontalView) v.findViewById(R.id.review_event_location_wheel_rate);

        final RatingbarCustom courtesy_rate_stars = (RatingbarCustom) v.findViewById(R.id.review_event_courtesy_rating);
        final WheelHorizontalView courtesy_rate_wheel = (WheelHorizontalView) v.findViewById(R.id.review_event_courtesy_wheel_rate);

        // Each bar starts at 1, the value of the first entry in rateArr.
        food_rate_stars.setPrimary_color(true);
        food_rate_stars.setRating(1f);
        location_rate_stars.setPrimary_color(true);
        location_rate_stars.setRating(1f);
        courtesy_rate_stars.setPrimary_color(true);
        courtesy_rate_stars.setRating(1f);

        final ImageView user_avatar = (ImageView) v.findViewById(R.id.review_event_user_avatar);
        final TextView user_name = (TextView) v.findViewById(R.id.review_event_username);
        final TextView user_following = (TextView) v.findViewById(R.id.review_event_following);
        final TextView user_followers = (TextView) v.findViewById(R.id.review_event_follower);
        final TextView user_rating_text = (TextView) v.findViewById(R.id.review_event_user_rating_text);
        user_rating_text.setTypeface(Utils.getFont1Light());

        final RatingbarCustom user_rating = (RatingbarCustom) v.findViewById(R.id.review_event_user_rating);
        user_rating.setInverseColor(true);
        // rating steps offered by the wheels, from 1 to 5 in half points
        final ArrayList<String> rateArr = new ArrayList<>();
        rateArr.add("1");
        rateArr.add("1.5");
        rateArr.add("2");
        rateArr.add("2.5");
        rateArr.add("3");
        rateArr.add("3.5");
        rateArr.add("4");
        rateArr.add("4.5");
        rateArr.add("5");
        // toArray fills and returns the presized array when it fits, so mStringArray1 is the same
        // object as mStringArray.
        String[] mStringArray = new String[rateArr.size()];
        String[] mStringArray1 = rateArr.toArray(mStringArray);
        // Without an attached context the wheels get no adapter or listener, so the stars stay at
        // 1 while the send handler still reads the wheels' current items.
        if(getContext()!=null){

            final ReviewParticipant.RateArrayAdapter adp_location = new ReviewParticipant.RateArrayAdapter(getContext(),
                    mStringArray1, location_rate_wheel);
            final ReviewParticipant.RateArrayAdapter adp_food = new ReviewParticipant.RateArrayAdapter(getContext(),
                    mStringArray1, food_rate_wheel);
            final ReviewParticipant.RateArrayAdapter adp_courtesy = new ReviewParticipant.RateArrayAdapter(getContext(),
                    mStringArray1, courtesy_rate_wheel);

            courtesy_rate_wheel.setViewAdapter(adp_courtesy);
            // newValue is an index into rateArr, so for example index 4 gives "3" and sets the
            // courtesy stars to 3.0; the same mapping is used by the other two wheels.
            courtesy_rate_wheel.addChangingListener(new OnWheelChangedListener() {
                @Override
                public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                    // Guards the cast below; a wheel with no adapter also fails the instanceof
                    // test and is ignored.
                    if (wheel.getViewAdapter() instanceof AbstractWheelAdapter) {
                        // Notifying the adapter after updating the stars makes the wheel redraw
                        // its items for the new position.
                        courtesy_rate_stars.setRating(Float.parseFloat(rateArr.get(newValue)));
                        ((AbstractWheelAdapter) wheel.getViewAdapter()).notifyDataChangedEvent();
                    }
                }
            });

            location_rate_wheel.setViewAdapter(adp_location);
            location_rate_wheel.addChangingListener(new OnWheelChangedListener() {
                @Override
                public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                    if (wheel.getViewAdapter() instanceof AbstractWheelAdapter) {
                        location_rate_stars.setRating(Float.parseFloat(rateArr.get(newValue)));
                        ((AbstractWheelAdapter) wheel.getViewAdapter()).notifyDataChangedEvent();
                    }
                }
            });
            food_rate_wheel.setViewAdapter(adp_food);
            food_rate_wheel.addChangingListener(new OnWheelChangedListener() {
                @Override
                public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                    if (wheel.getViewAdapter() instanceof AbstractWheelAdapter) {
                        food_rate_stars.setRating(Float.parseFloat(rateArr.get(newValue)));
                        ((AbstractWheelAdapter) wheel.getViewAdapter()).notifyDataChangedEvent();
                    }
                }
            });
        }



        // Fetches the user only if its data is not already loaded; Parse runs this callback on the
        // main thread, so views can be set directly.
        reservation.getUser().fetchIfNeededInBackground(new GetCallback<UserExtended>() {
            @Override
            public void done(UserExtended user, ParseException e) {
                if (e == null) {
                    if (user.getFirstName() != null && user.getLastName() != null)
                        user_name.setText(user.getFirstName() + " " + user.getLastName().charAt(0) + ".");
                    if (user.getHosterRateAVG() != null) {
                        user_rating.setRating(user.getHosterRateAVG().floatValue());
                        // String.format uses the default locale, which may print a comma decimal;
                        // the replace makes it a point, so 4.26 becomes "4.3" either way.
                        user_rating_text.setText(String.format("%.1f", user.getHosterRateAVG().floatValue()).replace(",", "."));
                    }

                    if (user.getAvatar() != null)
                        try {
                            Glide.with(getContext()).load(user.getAvatar().getUrl()).crossFade(200).
                                    bitmapTransform(new CropCircleTransformation(Glide.get(getContext()).getBitmapPool())).
                                    diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .override(200, 200)
                                    .centerCrop()
                                    .into(user_avatar);
                        } catch (Exception er) {
                            er.printStackTrace();
                        }
                    // The follower and following counts are separate queries started only after
                    // the user fetch succeeds; each updates its own view, in either order.
                    reservation.getUser().getFollowers().getQuery().countInBackground(new CountCallback() {
                        @Override
                        public void done(int i, ParseException e) {
                            if (e != null)
                                e.printStackTrace();
                            else {
                                user_followers.setText(i+"");

                            }
                        }
                    });
                    reservation.getUser().getFollowing().getQuery().countInBackground(new CountCallback() {
                        @Override
                        public void done(int i, ParseException e) {
                            if (e != null)
                                e.printStackTrace();
                            else {
                                user_following.setText(i+"");

                            }
                        }
                    });
                }
                else e.printStackTrace();
            }
        });

        // Runs alongside the user fetch; a null result ends the callback, logging the error when
        // there is one.
        reservation.getEvent().fetchIfNeededInBackground(new GetCallback<Event>() {
            @Override
            public void done(Event event_fetched, ParseException e) {
                if (event_fetched == null) {
                    if (e != null)
                        e.printStackTrace();
                    return;
                }
                // A missing title clears the text instead of leaving the layout's placeholder.
                if (event_fetched.getTitle() != null)
                    event_title.setText(event_fetched.getTitle().toUpperCase());
                else event_title.setText("");

                // Any exception from the remaining-time helper, such as one caused by a missing
                // start time, is silently ignored so the rest of the event data still loads.
                try{
                    Utils.setTimeRemainingText(getContext(),event_hour_remaining_text,event_minutes_remaining_text,event_hour_remaining,event_minutes_remaining, event_fetched.getStartTime());
                }catch(Exception ex){}

                if (event_fetched.getStartTime() != null) {
                    // Both formatters use the default locale; the second gives a 12-hour clock, so
                    // a 19:05 start becomes "07:05 PM" and is then lowercased.
                    SimpleDateFormat month_date = new SimpleDateFormat("MMM dd", Locale.getDefault());
                    SimpleDateFormat hour_date = new SimpleDateFormat("hh:mm aa");
                    String hour_string = hour_date.format(event_fetched.getStartTime());
                    String month_name = month_date.format(event_fetched.getStartTime());

                    // Joins the month and day, the localized "at" string and the lowercase time.
                    event_date.setText(month_name + " " + ReviewEvent.this.getResources().getString(R.string.at) + " " + hour_string.toLowerCase());
                }else{
                    Log.e("STARTTIME","START TIME NULL");
                }
                // A missing person count shows "-", while a missing maximum leaves the layout's
                // text unchanged.
                if (event_fetched.getPersons() != null)
                    event_persons.setText("" + event_fetched.getPersons().intValue());
                else event_persons.setText("-");
                if (event_fetched.getMaxPersons() != null)
                    event_max_persons.setText("" + event_fetched.getMaxPersons().intValue());
                // The cover is a separate object that needs its own fetch before its image URL can
                // be read; exceptions from starting that fetch are logged.
                try {
                    if (event_fetched.getCover() != null)
                        event_fetched.getCover().fetchIfNeededInBackground(new GetCallback<Photo>() {
                            @Override
                            public void done(Photo photo, ParseException e) {
                                if (photo == null) {
                                    if (e != null)
                                        e.printStackTrace();
                                    return;
                                }
                                // Loads the cover's original image, scaled to 200 by 200 and
                                // cached on disk.
                                Glide.with(getContext()).load(photo.getOriginal().getUrl()).crossFade(200)
                                        .override(200, 200)
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .into(event_image);
                            }
                        });
                } catch (Exception r) {
                    r.printStackTrace();
                }
            }
        });

        v.findViewById(R.id.review_event_send_review).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text must be strictly longer than 50 characters, so exactly 50 is
                // rejected and 51 accepted; trimming only applies to this check, the untrimmed
                // text is what gets sent.
                if(text_review.getText().toString().trim().length()>50){
                    final CustomProgressDialog progress = new CustomProgressDialog(getActivity());
                    progress.setIndeterminate(true);
                    progress.setMessage(getResources().getString(R.string.sending));
                    // Not cancelable, so the dialog stays up until the cloud call returns; both
                    // branches of the callback dismiss it.
                    progress.setCancelable(false);
                    progress.show();

                    HashMap<String, Object> params = new HashMap<String, Object>();
                    // These keys form the parameter set passed to the createReview cloud function.
                    params.put("eventId", reservation.getEvent().getObjectId());
                    // The wheel's current index is mapped through rateArr, for example index 8
                    // sends 5.0 as the food rate.
                    params.put("foodRate", Float.parseFloat(rateArr.get(food_rate_wheel.getCurrentItem())));
                    params.put("locationRate", Float.parseFloat(rateArr.get(location_rate_wheel.getCurrentItem())));
                    params.put("cortesyRate", Float.parseFloat(rateArr.get(courtesy_rate_wheel.getCurrentItem())));
                    params.put("review", text_review.getText().toString());
                    // The returned object is not used; only whether an error came back decides the
                    // outcome.
                    ParseCloud.callFunctionInBackground("createReview", params, new FunctionCallback<Object>() {
                        @Override
                        public void done(Object o, ParseException e) {
                            if(e!=null){
                                e.printStackTrace();
                                progress.dismiss();
                                Toast.makeText(getActivity(),getResources().getString(R.string.sending_error),Toast.LENGTH_SHORT).show();
                            }else{
                                progress.dismiss();
                                Toast.makeText(getActivity(),getResources().getString(R.string.review_sended),Toast.LENGTH_SHORT).show();
                                // On success the screen leaves itself by performing a back
                                // navigation in the home container.
                                FragmentsHelper.onPressBack(getActivity(),FragmentsHelper.HomeContainer);
                            }
                        }
                    });
                }else{
                    // Shows the minimum-length error on the text field and sends nothing.
                    text_review.setError(getResources().getString(R.string.min_char_50));
                }

            }
        });

        return v;
    }

}
