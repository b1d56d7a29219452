/*
 * Shows a review form for one participant of an event and saves the written review with a rating.
 * The reservation must be set first. onCreateView then starts several background Parse requests:
 * one sums the participant's reserved seats, one loads their name and avatar, and one loads the
 * event's details and cover photo. Each request fills its own views when it completes. A
 * horizontal wheel picks the rating, and its change listener keeps the star bar in step with it.
 * The send button checks the review length, stores a Feedback object and then navigates back.
 */
package me.garrevia.seating.FragmentsActivityHome;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.garrevia.seating.CustomViews.CustomProgressDialog;
import me.garrevia.seating.CustomViews.RatingbarCustom;
import me.garrevia.seating.CustomViews.wheelHorizontal.AbstractWheel;
import me.garrevia.seating.CustomViews.wheelHorizontal.OnWheelChangedListener;
import me.garrevia.seating.CustomViews.wheelHorizontal.WheelHorizontalView;
import me.garrevia.seating.CustomViews.wheelHorizontal.adapters.AbstractWheelAdapter;
import me.garrevia.seating.CustomViews.wheelHorizontal.adapters.ArrayWheelAdapter;
import me.garrevia.seating.FragmentsHelper;
import me.garrevia.seating.ObjectsParse.Event;
import me.garrevia.seating.ObjectsParse.Feedback;
import me.garrevia.seating.ObjectsParse.Photo;
import me.garrevia.seating.ObjectsParse.Reservation;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

public class ReviewParticipant extends Fragment {
    View v;
    /**
     * Shared by the seat query, both fetches and the send button, so it must not change while this
     * view is alive.
     */
    Reservation reservation;


    /**
     * Must be called before the view is created: onCreateView reads reservation's user and event
     * right away. Without a reservation the screen stays empty.
     */
    public void setReservation( final Reservation reservation )
    {
        this.reservation = reservation;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching, since the fragment manager adds the returned view to the
        // container.
        v = inflater.inflate( R.layout.review_participant_fragment, container, false );
        // A fragment recreated by the system has no reservation and stays empty.
        if ( reservation == null ) return v;
        Utils.setAllFontForLayout(Utils.getFont1Regular(), (ViewGroup) v);

        final ImageView event_image = (ImageView) v.findViewById(R.id.review_participant_fragment_image);
        final TextView event_title = (TextView) v.findViewById(R.id.review_participant_fragment_title);

        final TextView event_date = (TextView) v.findViewById(R.id.review_participant_fragment_date);
        final TextView event_persons = (TextView) v.findViewById(R.id.review_participant_fragment_persons);
        final TextView event_max_persons = (TextView) v.findViewById(R.id.review_participant_fragment_max_persons);
        final TextView event_hour_remaining = (TextView) v.findViewById(R.id.review_participant_fragment_hour_remaining);
        final TextView event_minutes_remaining = (TextView) v.findViewById(R.id.review_participant_fragment_minute_remaining);
        final TextView event_hour_remaining_text = (TextView) v.findViewById( R.id.review_participant_fragment_hour_remaining_text );
        final TextView event_minutes_remaining_text = (TextView) v.findViewById(R.id.review_participant_fragment_minute_remaining_text);

        final EditText text_review = (EditText) v.findViewById(R.id.review_participant_fragment_text_review);
        final RatingbarCustom rate_stars = (RatingbarCustom) v.findViewById( R.id.review_participant_fragment_rating );
        final WheelHorizontalView rate_wheel = (WheelHorizontalView) v.findViewById( R.id.review_participant_fragment_wheel_rate );

        text_review.setTypeface( Utils.getFont1Light() );
        rate_stars.setPrimary_color( true );
        // The stars start at 1.0 to match the first wheel entry, "1", before the user turns the
        // wheel.
        rate_stars.setRating( 1.0F );

        final ImageView user_avatar = (ImageView) v.findViewById(R.id.review_participant_fragment_avatar_user);
        final TextView user_name = (TextView) v.findViewById(R.id.review_participant_fragment_username);
        final TextView seats_number = (TextView) v.findViewById(R.id.review_participant_fragment_seat_number);

        // Rating steps offered on the wheel
        final ArrayList<String> rateArr = new ArrayList<>();

        // The wheel position maps to a rating as 1 + 0.5 × index; for example, index 3 gives
        // "2.5". The same list is read by the change listener and when sending, so the order must
        // stay ascending and contiguous.
        rateArr.add( "1" );
        rateArr.add( "1.5" );
        rateArr.add( "2" );
        rateArr.add( "2.5" );
        rateArr.add( "3" );
        rateArr.add( "3.5" );
        rateArr.add( "4" );
        rateArr.add( "4.5" );
        rateArr.add( "5" );

        // Sum the seats this participant reserved for the event
        final ParseQuery<Reservation> query_participiants = ParseQuery.getQuery( Reservation.class );
        // Only reservations whose status is 1 or lower count. Matching on both user and event adds
        // up every such booking this user has for this event, not just the one passed in.
        query_participiants.whereLessThanOrEqualTo( "status", 1 );
        query_participiants.whereEqualTo( "user", reservation.getUser() );
        query_participiants.whereEqualTo( "event", reservation.getEvent() );
        query_participiants.findInBackground( new FindCallback<Reservation>() {
            @Override
            public void done(List<Reservation> list, ParseException e) {
                // Within this loop, reservation refers to each query result, not to the fragment's
                // field. A null number of persons counts as zero, so bookings of 2, null and 3 add
                // up to 5.
                int totalPersons = 0;
                if( e!= null )
                    e.printStackTrace();
                else {
                    for ( final Reservation reservation : list)
                    {
                        if( reservation.getNumberPersons() != null )
                            totalPersons += reservation.getNumberPersons().intValue();

                        // Each pass writes the running total, so the last pass leaves the full
                        // sum. An empty result never writes, which leaves the seat count as laid
                        // out.
                        seats_number.setText( ""+totalPersons );
                    }
                }
            }
        } );

        final OnWheelChangedListener listener_wheel = new OnWheelChangedListener() {
            @Override
            public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                // The instanceof check guards the cast below. If the wheel has no adapter of that
                // type, the stars stay unchanged.
                if( wheel.getViewAdapter() instanceof AbstractWheelAdapter )
                {
                    // Turning the wheel to index 6 parses "4" and shows four stars.
                    rate_stars.setRating( Float.parseFloat( rateArr.get( newValue )));
                    ((AbstractWheelAdapter)wheel.getViewAdapter() ).notifyDataChangedEvent();
                }
            }
        };

        String[] mStringArray = new String[ rateArr.size() ];
        // toArray fills the passed array when it is large enough and returns it, so both names
        // refer to the same nine strings.
        String[] mStringArray1 = rateArr.toArray(mStringArray);

        // The adapter needs an Activity context. When the fragment is detached, the wheel gets
        // neither adapter nor listener.
        if( getActivity() != null ) {
            // The wheel looked up again here is the same view as rate_wheel. The adapter keeps it
            // so it can ask which item is current.
            final RateArrayAdapter adp_rate = new RateArrayAdapter(getActivity(), mStringArray1, (WheelHorizontalView) v.findViewById(R.id.review_participant_fragment_wheel_rate) );
            rate_wheel.setViewAdapter(adp_rate);
            rate_wheel.addChangingListener(listener_wheel);
        }


        reservation.getUser().fetchIfNeededInBackground( new GetCallback<UserExtended>() {
            @Override
            public void done(final UserExtended user, ParseException e) {
                // A failed or empty fetch leaves the name and avatar as laid out.
                if (e != null || user == null) {
                    if (e != null) e.printStackTrace();
                    return;
                }
                // The name is shown as the first name plus the last initial; for example, "Anna"
                // and "Smith" become "Anna S.". A missing or empty last name leaves the name view
                // untouched.
                if (user.getFirstName() != null && user.getLastName() != null && user.getLastName().length() > 0)
                    user_name.setText(user.getFirstName() + " " + user.getLastName().charAt(0) + ".");

                if (user.getAvatar() != null) {
                    try {
                        // An avatar file with no bytes clears the image view instead of decoding.
                        if (user.getAvatar().getData().length == 0) {
                            ((Activity) getContext()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    user_avatar.setImageBitmap(null);
                                }
                            });
                        } else {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // inSampleSize 8 decodes each side at one eighth of its size, which is
                            // 1/64 of the pixels. This keeps memory low before the image is
                            // cropped round and scaled to 150 by 150.
                            options.inSampleSize = 8;
                            options.inPurgeable = true;
                            // getData is called on this thread, so any ParseException it throws is
                            // caught below and the avatar is left unchanged.
                            final Bitmap bitmap = Bitmap.createScaledBitmap(Utils.getRoundedAngleBitmapCropCenter(BitmapFactory.decodeByteArray(user.getAvatar().getData(), 0, user.getAvatar().getData().length, options), 1000), 150, 150, true);
                            ((Activity) getContext()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    user_avatar.setImageBitmap(bitmap);
                                }
                            });
                        }
                    } catch (ParseException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        } );

        reservation.getEvent().fetchIfNeededInBackground( new GetCallback<Event>() {
            @Override
            public void done(Event event_fetched, ParseException e) {
                // Without the event, the title, date, counts and cover all stay as laid out.
                if (e != null || event_fetched == null) {
                    if (e != null) e.printStackTrace();
                    return;
                }
                if (event_fetched.getTitle() != null)
                    event_title.setText(event_fetched.getTitle().toUpperCase());
                else
                    event_title.setText("");

                try {
                    // Any exception from the countdown is swallowed, so a failure there does not
                    // stop the date, counts and cover from being filled.
                    Utils.setTimeRemainingText(getContext(), event_hour_remaining_text, event_minutes_remaining_text, event_hour_remaining, event_minutes_remaining, event_fetched.getStartTime());
                } catch (Exception ignored) {
                }

                if (event_fetched.getStartTime() != null) {
                    SimpleDateFormat month_date = new SimpleDateFormat("MMM dd", Locale.getDefault());
                    // hh is the 12-hour clock and aa the AM/PM marker. A start at 19:30 on 5 March
                    // gives "Mar 05 at 07:30 pm" after lowercasing.
                    SimpleDateFormat hour_date = new SimpleDateFormat("hh:mm aa");
                    String hour_string = hour_date.format(event_fetched.getStartTime());
                    String month_name = month_date.format(event_fetched.getStartTime());
                    event_date.setText(month_name + " at " + hour_string.toLowerCase());
                } else Log.e("STARTTIME", "START TIME NULL");

                // A missing current count shows "-", while a missing maximum leaves that view as
                // laid out.
                if ( event_fetched.getPersons() != null )
                    event_persons.setText(""+event_fetched.getPersons().intValue() );
                else
                    event_persons.setText("-");

                if ( event_fetched.getMaxPersons() != null )
                    event_max_persons.setText(""+event_fetched.getMaxPersons().intValue() );


                try {
                    if ( event_fetched.getCover() != null) {
                        // The cover is a separate Photo object, so it needs its own fetch nested
                        // inside the event callback.
                        event_fetched.getCover().fetchIfNeededInBackground(new GetCallback<Photo>() {
                            @Override
                            public void done(Photo photo, ParseException e) {
                                if (e != null) {
                                    e.printStackTrace();
                                    return;
                                }
                                // Once the user has left the screen, the image stays as laid out.
                                if (getContext() == null) return;
                                // Loads the original image URL, resizes it to 200 by 200 and fades
                                // it in over 200 ms. Both source and resized data are cached on
                                // disk.
                                Glide.with(getContext()).load(photo.getOriginal().getUrl()).crossFade(200).override(200, 200).diskCacheStrategy(DiskCacheStrategy.ALL).into(event_image);
                            }
                        });
                    }

                } catch (final Exception r )
                {
                    r.printStackTrace();
                }
            }
        } );


        v.findViewById(R.id.review_participant_fragment_send_review).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The trimmed text must be longer than 50 characters. Exactly 50 characters, or 49
                // with surrounding spaces, shows the error below instead of sending.
                if( text_review.getText().toString().trim().length() > 50 )
                {
                    final CustomProgressDialog progress = new CustomProgressDialog( getActivity() );
                    progress.setIndeterminate(true);
                    progress.setMessage( getResources().getString(R.string.sending) );
                    // Not cancelable, so the dialog stays until one of the three outcomes below
                    // dismisses it and shows a toast.
                    progress.setCancelable(false);
                    progress.show();

                    // Re-fetches the reviewed user, so the Feedback refers to a loaded object even
                    // if the earlier fetch failed.
                    reservation.getUser().fetchIfNeededInBackground( new GetCallback<UserExtended>() {
                        @Override
                        public void done(final UserExtended user, ParseException e) {
                            if( e==null )
                            {
                                try {


                                    final Feedback feedback = new Feedback();
                                    feedback.setReservation( reservation );
                                    // The rate comes from the wheel's current position, not from
                                    // the star bar.
                                    feedback.setRate( Float.parseFloat( rateArr.get( rate_wheel.getCurrentItem() ) ) );
                                    // The author is the signed-in user. The user set on the next
                                    // line is the reservation's participant being reviewed.
                                    feedback.setAuthor((UserExtended) UserExtended.getCurrentUser());
                                    feedback.setUser( user );
                                    feedback.setStatus( Feedback.Status.VISIBLE );
                                    // The untrimmed text is stored, even though the length check
                                    // used the trimmed text.
                                    feedback.setReview(text_review.getText().toString());
                                    feedback.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            if( e== null )
                                            {
                                                progress.dismiss();
                                                Toast.makeText( getActivity(), getResources().getString(R.string.review_sended), Toast.LENGTH_SHORT ).show();
                                                // After a successful save, the screen pops back
                                                // within the home container.
                                                FragmentsHelper.onPressBack( getActivity(), FragmentsHelper.HomeContainer );
                                            }
                                            else
                                            {
                                                e.printStackTrace();
                                                progress.dismiss();
                                                Toast.makeText( getActivity(), getResources().getString(R.string.sending_error), Toast.LENGTH_SHORT ).show();
                                            }
                                        }
                                    });

                                }catch(Exception er)
                                {
                                    // Catches anything thrown while building the Feedback or
                                    // starting the save, for example a cast or parse failure.
                                    // These take the same error path as a failed save.
                                    er.printStackTrace();
                                    progress.dismiss();
                                    Toast.makeText( getActivity(), getResources().getString(R.string.sending_error), Toast.LENGTH_SHORT ).show();
                                }
                            }
                            else
                            {
                                e.printStackTrace();
                                progress.dismiss();
                                Toast.makeText( getActivity(), getResources().getString(R.string.sending_error), Toast.LENGTH_SHORT ).show();
                            }
                        }
                    } );

                }
                else {
                    text_review.setError( getResources().getString(R.string.min_char_50) );
                }
            }
        } );
        return v;
    }

    /**
     * Renders the rating strings on the wheel, drawing the current item larger and in the primary
     * colour.
     */
    public static class RateArrayAdapter extends ArrayWheelAdapter<String> {

        int currentItem;
        int currentValue;
        /**
         * The selected item uses 33 dp. Every other item uses 8 dp less, which is 25 dp.
         */
        int fontSizeDp = 33;
        private int gravity = Gravity.CENTER;
        WheelHorizontalView wheel;


        public RateArrayAdapter(Context context, String[] items, WheelHorizontalView wheel ) {
            super(context, items);
            setItemResource(R.layout.item_wheel_horizontal);
            this.wheel = wheel;
        }


        public void setGravity(int gravity) {
            this.gravity = gravity;
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {

            // The cast requires item_wheel_horizontal to produce a TextView.
            final TextView view = (TextView) super.getItem(index, cachedView, parent);
            view.setText(getItemText( index ));
            view.setGravity(gravity);
            view.setTypeface( Utils.getFont1Regular());
            view.setLines( 1 );
            // Every item is first reset to gray and the small size, because cachedView may be a
            // recycled view that was highlighted before.
            view.setTextColor( context.getResources().getColor( R.color.gray ) );
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizeDp - 8);

            // Highlight the selected rating
            if( wheel.getCurrentItem() == index ) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizeDp );
                view.setTextColor(context.getResources().getColor(R.color.primary_color_gradient));
            }
            return view;
        }
    }
}
