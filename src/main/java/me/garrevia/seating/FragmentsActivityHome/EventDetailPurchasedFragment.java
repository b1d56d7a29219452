/*
 * Shows the detail page of an event the signed-in user has reserved, together with the actions on
 * it. It queries that user's reservations of the event and lists each one with its seat count and
 * total price. It then fills in the event's host, address, schedule, price and cover, and wires
 * the cancel, rebuy and chat actions. Nearly all the work is in onCreateView, which inflates the
 * layout and then chains asynchronous Parse fetches whose callbacks write into views held as final
 * locals and into the root view field. The event must be handed in through setEvent before the
 * view is built, and the host activity is expected to be Home, whose action bar this page fades
 * and recolors on scroll.
 */
package me.garrevia.seating.FragmentsActivityHome;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.makeramen.roundedimageview.RoundedImageView;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.CustomViews.CustomProgressDialog;
import me.garrevia.seating.CustomViews.DialogTwoButtons;
import me.garrevia.seating.CustomViews.RatingbarCustom;
import me.garrevia.seating.FragmentsHelper;
import me.garrevia.seating.ObjectsParse.Currency;
import me.garrevia.seating.ObjectsParse.Event;
import me.garrevia.seating.ObjectsParse.Photo;
import me.garrevia.seating.ObjectsParse.Reservation;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

/**
 * Keeps two fields, the event and the root scroll view. Every listener and Parse callback created
 * in onCreateView reads them, so they stay tied to this fragment instance for as long as those
 * callbacks can still run.
 */
public class EventDetailPurchasedFragment extends Fragment {

    //OBJECTS
	private Event event;

	/**
	 * Root of the inflated layout, kept so later callbacks can look up views long after
	 * onCreateView has returned. Several click handlers below take a parameter also named v, which
	 * hides this field inside their bodies.
	 */
	ObservableScrollView v;

	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them; an
	 * instance built this way has no event until setEvent is called.
	 */
	public EventDetailPurchasedFragment(){

	}

	@Override
	public void onDestroyView(){
		if (getActivity() != null && getActivity() instanceof Home) {
		}
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		if (getActivity() != null && getActivity() instanceof Home) {
		}
		super.onDetach();
	}

	/**
	 * Call this before the fragment's view is created. The event is not stored in the arguments
	 * bundle, so a fragment recreated by the system has none and shows an empty page.
	 */
	public void setEvent(Event event){
		this.event = event;
	}

	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// Inflated with attachToRoot false because the fragment manager adds the returned view to
		// the container itself; attaching it here as well would give the view a parent twice.
		v = (ObservableScrollView) inflater.inflate(R.layout.event_detail_purchased_fragment,container, false);
		// A fragment recreated by the system has no event and stays empty.
		if (event == null) return v;

		// Switches Home's menu button to the message icon for as long as this page is shown;
		// setHamburgericonMenu further down switches it back when a cancellation run closes the
		// page.
		Home.setMessageIconMenu();
		// Turns the menu button into a shortcut to a chat with the event's author. The listener
		// reads the event field at tap time, not when it is created.
		Home.setClickListenerMenu(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    ChatFragment chat = new ChatFragment();
                    // The sender is the signed-in user and the recipient is the event author, and
                    // no message box is passed. Any exception while building or showing the chat
                    // is printed, and the tap then has no other effect.
                    chat.setFromUser((UserExtended)UserExtended.getCurrentUser());
                    chat.setToUser(event.getAuthor());
                    chat.setMessagebox(null);
                    FragmentsHelper.addToListAndDisplay(chat, getActivity(), FragmentsHelper.HomeContainer);

                }
                catch (Exception eee){
                    eee.printStackTrace();
                }
            }
        });

		v.setScrollViewCallbacks(new ObservableScrollViewCallbacks() {
			// Sets the action bar alpha from the scroll offset. Up to 255 the alpha is
			// scrollY/255, so an offset of 51 gives 0.2 and 255 gives 1.0; past 255 the value 255f
			// is passed as is. Each call casts the host to Home.
			@Override
			public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

				//set background alpha navbar
				if(scrollY <= 255) {
					//top of page
					((Home)getActivity()).setAlphaBackgroundActionBar(scrollY/255f);
				}
				else if(scrollY > 255){
					//bg full alpha
					((Home)getActivity()).setAlphaBackgroundActionBar(255f);
				}
				else{
					//default
					((Home)getActivity()).setAlphaBackgroundActionBar(0f);
				}

				// Apart from the alpha, the bar takes its colored background once the offset
				// passes 100 and goes back to transparent at 100 or less. At scrollY 101, for
				// example, it is colored at an alpha of about 0.4.
				if(scrollY > 100){
					//set colored the navbar
					((Home)getActivity()).coloredBgActionBar();
				}
				else{
					//set transparent the navbar
					((Home)getActivity()).transparentBgActionBar();
				}
			}

			@Override
			public void onDownMotionEvent() {

			}

			@Override
			public void onUpOrCancelMotionEvent(ScrollState scrollState) {

			}
		});

		// Applies the regular app font to every view in the inflated tree. Reservation rows are
		// inflated later and get the same call on their own, because they are not yet part of this
		// tree.
		Utils.setAllFontForLayout(Utils.getFont1Regular(), v);

		// Starts the action bar fully transparent, matching a scroll offset of zero, before any
		// scroll event has arrived.
		if(getActivity() instanceof  Home) {
			((Home)getActivity()).transparentBgActionBar();
			((Home)getActivity()).setAlphaBackgroundActionBar(0f);
		}

		// Views are looked up once and held as final locals so the nested Parse callbacks below
		// can still write to them after this method has returned.
		final RoundedImageView user_avatar = (RoundedImageView)v.findViewById(R.id.event_detail_purchased_user_avatar);
		final TextView user_name = (TextView)v.findViewById(R.id.event_detail_purchased_username);
		final TextView user_following = (TextView)v.findViewById(R.id.event_detail_purchased_following);
		final TextView user_followers = (TextView)v.findViewById(R.id.event_detail_purchased_follower);
		final TextView user_rating_text = (TextView)v.findViewById(R.id.event_detail_purchased_user_rating_text);
		final RatingbarCustom user_rating_bar = (RatingbarCustom)v.findViewById(R.id.event_detail_purchased_user_rating);
		// Inverted colors for the host's rating bar; what inversion means is defined in
		// RatingbarCustom.
		user_rating_bar.setInverseColor(true);
		final TextView event_phone = (TextView)v.findViewById(R.id.event_detail_purchased_phone);
		final TextView event_address = (TextView)v.findViewById(R.id.event_detail_purchased_address);
		final TextView event_instructions = (TextView)v.findViewById(R.id.event_detail_purchased_instructions);
		final RoundedImageView event_image = (RoundedImageView)v.findViewById(R.id.event_detail_purchased_event_image);
		final TextView event_title = (TextView)v.findViewById(R.id.event_detail_purchased_event_title);
		final TextView event_date = (TextView)v.findViewById(R.id.event_detail_purchased_event_date);
		final TextView event_seats = (TextView)v.findViewById(R.id.event_detail_purchased_event_persons);
		final TextView event_max_seats = (TextView)v.findViewById(R.id.event_detail_purchased_event_max_persons);
		final TextView event_hours_remaining = (TextView)v.findViewById(R.id.event_detail_purchased_event_hour_remaining);
		final TextView event_minutes_remaining = (TextView)v.findViewById(R.id.event_detail_purchased_event_minute_remaining);
		final TextView event_hours_remaining_text = (TextView)v.findViewById(R.id.event_detail_purchased_event_hour_remaining_text);
		final TextView event_minutes_remaining_text = (TextView)v.findViewById(R.id.event_detail_purchased_event_minute_remaining_text);

		final TextView event_price = (TextView)v.findViewById(R.id.event_detail_purchased_event_price);
		// Container that receives one inflated row for each reservation the query returns.
		final LinearLayout list_reservation = (LinearLayout)v.findViewById(R.id.event_detail_purchased_reservation_list);

		// Reads the event's reservations relation, narrowed to the signed-in user. The resulting
		// list drives both the rows below and the cancel action, which cancels every reservation
		// in it.
		ParseQuery<Reservation> query_reservation = event.getReservations().getQuery();
		query_reservation.whereEqualTo("user", UserExtended.getCurrentUser());
		// Keeps only reservations whose status is at most 1; reservations with a higher status
		// neither appear as rows nor take part in a cancellation.
		query_reservation.whereLessThanOrEqualTo("status", 1);
		// Everything else on the page, including event details, host info and the cancel and rebuy
		// buttons, is filled in from inside this callback and only when the query returns at least
		// one reservation. After an error or an empty list, the page keeps its layout defaults.
		query_reservation.findInBackground(new FindCallback<Reservation>() {
			@Override
			public void done(final List<Reservation> list, ParseException e) {
                try{
                    if(e == null){
                        if(list.size() > 0){
                            for(int i = 0; i < list.size(); i++){
                                // Each row is inflated with no parent, so the layout parameters on
                                // the item's root are not applied. addView then gives the row the
                                // container's default parameters.
                                final LinearLayout item_reservation = (LinearLayout)inflater.inflate(R.layout.item_event_detail_purchased_reservation, null);
                                Utils.setAllFontForLayout(Utils.getFont1Regular(), item_reservation);
                                final TextView reservation_seats_buyed = (TextView) item_reservation.findViewById(R.id.event_detail_purchased_number_seats);
                                final TextView reservation_total_price = (TextView) item_reservation.findViewById(R.id.event_detail_purchased_price);
                                // The seat count is shown as a whole number. A reservation with no
                                // count leaves the row's default text in place.
                                if(list.get(i).getNumberPersons() != null){
                                    reservation_seats_buyed.setText(""+list.get(i).getNumberPersons().intValue());
                                }

                                // The total is written only after two further fetches, first the
                                // reservation's event and then that event's currency. Row prices
                                // can therefore appear later than the rows and in any order.
                                if(list.get(i).getTotal() != null){
                                    // Copies the loop index into a final local so the nested
                                    // callbacks pick the same reservation from the list when they
                                    // finally run.
                                    final int finalI = i;
                                    list.get(i).getEvent().fetchIfNeededInBackground(new GetCallback<Event>() {
                                        @Override
                                        public void done(Event event, ParseException e) {
                                            try{
                                                if (e != null) {
                                                    //an error occurred while fetching the event
                                                    e.printStackTrace();
                                                } else {
                                                    // Uses the currency of the reservation's own event,
                                                    // fetched in turn if needed. A failed fetch at
                                                    // either step leaves that row's price at its layout
                                                    // default.
                                                    event.getCurrency().fetchIfNeededInBackground(new GetCallback<Currency>() {
                                                        public void done(Currency currency, ParseException e) {
                                                            if (e == null) {
                                                                try{
                                                                    // Formats the total with two decimals and forces a
                                                                    // dot as the separator. A total of 12.5 with the
                                                                    // symbol $ therefore reads "$ 12.50", even in a
                                                                    // locale that would write 12,50. Exceptions here are
                                                                    // dropped silently.
                                                                    reservation_total_price.setText(currency.getSymbol() + " " + String.format("%.2f", list.get(finalI).getTotal().floatValue()).replace(",", "."));

                                                                }
                                                                catch (Exception err){

                                                                }
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                            catch (Exception err){

                                            }
                                        }
                                    });

                                }

                                // Rows are added at once, in query order; their price text is
                                // filled in later by the callbacks above.
                                list_reservation.addView(item_reservation);
                            }

                            // Fetches the page's own event, the field rather than a reservation's
                            // event, if it is not yet loaded. The callback parameter of the same
                            // name shadows the field, and all the code below reads that parameter.
                            event.fetchIfNeededInBackground(new GetCallback<Event>() {
                                @Override
                                public void done(final Event event,final ParseException e) {
                                    try {
                                        if(e != null){
                                            e.printStackTrace();
                                            return;
                                        }

                                        // Cancelling is wired only while the event has not
                                        // started. Once it has started, the cancel button's text
                                        // is grayed and the cancel view gets no click listener
                                        // from this code.
                                        if(! event.isStarted()) {

                                            // Here v is the root field, while inside onClick below
                                            // it is the clicked view. The message and the dialog
                                            // are fields of this listener so that the dialog's own
                                            // button handlers can reach the dialog to dismiss it.
                                            v.findViewById(R.id.event_detail_purchased_cancel).setOnClickListener(new View.OnClickListener() {

                                                String textDialogCancel;
                                                DialogTwoButtons dialog_cancel_reservations;

                                                @Override
                                                public void onClick(View v) {

                                                    try {
                                                        // Chooses between two messages by comparing the
                                                        // event's cancel end time with the current moment. A
                                                        // deadline that has already passed selects the MINOR
                                                        // text, otherwise the MAJOR one. A null cancel end
                                                        // time throws here, is caught below, and no dialog
                                                        // appears.
                                                        if (event.getCancelEndTime().before(new Date())) {
                                                            textDialogCancel = getResources().getString(R.string.KEY_CANCEL_RESERVATION_END_TIME_MINOR);
                                                        } else {
                                                            textDialogCancel = getResources().getString(R.string.KEY_CANCEL_RESERVATION_END_TIME_MAJOR);
                                                        }

                                                        // The first listener confirms the cancellation and
                                                        // the second only closes the dialog.
                                                        dialog_cancel_reservations = new DialogTwoButtons(getContext(), getResources().getString(R.string.cancel_purchase), textDialogCancel, new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {

                                                                dialog_cancel_reservations.dismiss();

                                                                // A modal progress dialog that back presses cannot
                                                                // dismiss stays up while the cloud calls run. It is
                                                                // closed from the worker thread once they end.
                                                                final CustomProgressDialog progress_cancel_reservations = new CustomProgressDialog(getContext());
                                                                progress_cancel_reservations.setIndeterminate(true);
                                                                progress_cancel_reservations.setCancelable(false);
                                                                progress_cancel_reservations.setMessage(getResources().getString(R.string.cancel_purchase_loading));
                                                                progress_cancel_reservations.show();

                                                                // executeOnExecutor with THREAD_POOL_EXECUTOR lets
                                                                // this task run in parallel with other AsyncTasks
                                                                // instead of queuing behind them on the default
                                                                // serial executor.
                                                                new AsyncTask<Void, Void, Void>() {
                                                                    @Override
                                                                    protected Void doInBackground(Void... params) {
                                                                        try {

                                                                            Log.i("reservationSize", "" + list.size());
                                                                            // Cancels the reservations one at a time, in list
                                                                            // order. With three reservations there are three
                                                                            // cloud calls, and each waits for the previous one
                                                                            // to return.
                                                                            for(int i = 0; i < list.size(); i++) {
                                                                                HashMap<String, Object> par = new HashMap<String, Object>();
                                                                                // Each call gets a fresh parameter map holding just
                                                                                // the reservation's object id under reservationId.
                                                                                par.put("reservationId", list.get(i).getObjectId());

                                                                                try {
                                                                                    // callFunction blocks this worker thread until the
                                                                                    // server answers or fails, which is why the loop
                                                                                    // runs in the background task.
                                                                                    ParseCloud.callFunction("cancelReservation", par);
                                                                                } catch (ParseException e1) {
                                                                                    // An error whose message is exactly "-1" is ignored
                                                                                    // and the loop moves on to the next reservation. Any
                                                                                    // other error shows a toast on the main thread,
                                                                                    // closes the progress dialog and stops the loop, so
                                                                                    // later reservations are not sent.
                                                                                    if (!e1.getMessage().equals("-1")) {
                                                                                        e1.printStackTrace();
                                                                                        getActivity().runOnUiThread(new Runnable() {
                                                                                            @Override
                                                                                            public void run() {
                                                                                                Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
                                                                                            }
                                                                                        });
                                                                                        progress_cancel_reservations.dismiss();
                                                                                        break;
                                                                                    }
                                                                                }
                                                                            }
                                                                            // Runs once the loop has ended, whether every call
                                                                            // returned or the loop stopped on an error. In both
                                                                            // cases the progress dialog is closed and the page
                                                                            // is left.
                                                                            progress_cancel_reservations.dismiss();
                                                                            getActivity().runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    // Restores Home's menu icon before going back,
                                                                                    // undoing the message icon that was set when this
                                                                                    // page opened.
                                                                                    if(getActivity() != null && getActivity() instanceof Home) {
                                                                                        ((Home)getActivity()).setHamburgericonMenu();
                                                                                    }
                                                                                    // Navigates back from this page within the Home
                                                                                    // container through FragmentsHelper.
                                                                                    FragmentsHelper.onPressBack(getActivity(), FragmentsHelper.HomeContainer);
                                                                                }
                                                                            });

                                                                        } catch (ArrayIndexOutOfBoundsException e) {
                                                                            // Only an index error is caught here. It is printed,
                                                                            // the generic error toast is shown on the main
                                                                            // thread and the progress dialog is closed.
                                                                            e.printStackTrace();
                                                                            getActivity().runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
                                                                                }
                                                                            });
                                                                            progress_cancel_reservations.dismiss();
                                                                        }
                                                                        return null;
                                                                    }
                                                                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                            }
                                                        }, new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                // Declining closes the dialog and sends no cloud
                                                                // calls.
                                                                dialog_cancel_reservations.dismiss();
                                                            }
                                                        });
                                                        // Building and showing the dialog needs getResources
                                                        // and getContext. An exception anywhere in this tap
                                                        // handler is printed and no dialog is shown.
                                                        dialog_cancel_reservations.show();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        }
                                        else{
                                            ((Button)v.findViewById(R.id.event_detail_purchased_cancel_button)).setTextColor(Color.parseColor("#999999"));
                                        }

                                        // Loads the event's author if needed and fills the host
                                        // section: name, avatar, social links, rating, and
                                        // follower and following counts. A fetch error is printed
                                        // and the whole section keeps its defaults.
                                        event.getAuthor().fetchIfNeededInBackground(new GetCallback<UserExtended>() {
                                            @Override
                                            public void done(final UserExtended user, ParseException e) {
                                                if (e == null) {

                                                    if (user.getFirstName() != null && user.getLastName() != null) {
                                                        // Shows the first name followed by the initial of
                                                        // the last name, so Ann Lee becomes "Ann L.". If
                                                        // either part is missing, the name view keeps its
                                                        // default text.
                                                        user_name.setText(user.getFirstName() + " " + user.getLastName().charAt(0) + ".");
                                                    }
                                                    if (user.getAvatar() != null) {
                                                        try {
                                                            // Loads the avatar at 200 by 200 pixels, cropped to
                                                            // a circle, with a 200 ms cross-fade and disk
                                                            // caching of both source and result. Any exception
                                                            // while starting the load is printed and the avatar
                                                            // keeps its default.
                                                            Glide.with(getContext())
                                                                .load(user.getAvatar().getUrl())
                                                                .crossFade(200)
                                                                .bitmapTransform(new CropCircleTransformation(Glide.get(getContext()).getBitmapPool()))
                                                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                                                .override(200, 200)
                                                                .centerCrop()
                                                                .into(user_avatar);
                                                        } catch (Exception err) {
                                                            err.printStackTrace();
                                                        }
                                                    }
                                                    //DISABLE ICONS
                                                    int controlSocial = 0;
                                                    // All three social links follow the same rule. A
                                                    // non-empty profile string makes the icon open that
                                                    // string as a URI through an ACTION_VIEW intent. A
                                                    // null or empty string shows the icon at half
                                                    // opacity with no listener set here and adds one to
                                                    // controlSocial, which therefore ends between 0 and
                                                    // 3.
                                                    if(user.getFacebookProfile() != null){
                                                        if (! user.getFacebookProfile().equals("")) {
                                                            v.findViewById(R.id.event_detail_purchased_facebook_profile).setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    try{
                                                                        // Reads the profile again when tapped and does
                                                                        // nothing if it has become null. A string that no
                                                                        // app can open makes startActivity throw, and that
                                                                        // exception is printed here.
                                                                        if(user.getFacebookProfile() != null) {
                                                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(user.getFacebookProfile()));
                                                                            startActivity(browserIntent);
                                                                        }
                                                                    }
                                                                    catch (Exception err){
                                                                        err.printStackTrace();
                                                                    }
                                                                }
                                                            });
                                                            v.findViewById(R.id.event_detail_purchased_facebook_profile).setVisibility(View.VISIBLE);

                                                        }else {
                                                            // An empty profile string is treated the same as a
                                                            // missing one: the icon is visible but dimmed.
                                                            v.findViewById(R.id.event_detail_purchased_facebook_profile).setVisibility(View.VISIBLE);
                                                            v.findViewById(R.id.event_detail_purchased_facebook_profile).setAlpha(0.5f);
                                                            controlSocial++;
                                                        }
                                                    }else {
                                                        v.findViewById(R.id.event_detail_purchased_facebook_profile).setVisibility(View.VISIBLE);
                                                        v.findViewById(R.id.event_detail_purchased_facebook_profile).setAlpha(0.5f);
                                                        controlSocial++;
                                                    }

                                                    // Same handling as the first link, applied to the
                                                    // second profile string.
                                                    if(user.getTwitterProfile() != null){
                                                        if (! user.getTwitterProfile().equals("")) {
                                                            v.findViewById(R.id.event_detail_purchased_twitter_profile).setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    try{
                                                                        if(user.getTwitterProfile() != null) {
                                                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(user.getTwitterProfile()));
                                                                            startActivity(browserIntent);
                                                                        }
                                                                    }
                                                                    catch (Exception err){
                                                                        err.printStackTrace();
                                                                    }
                                                                }
                                                            });
                                                            v.findViewById(R.id.event_detail_purchased_twitter_profile).setVisibility(View.VISIBLE);
                                                        }else {
                                                            v.findViewById(R.id.event_detail_purchased_twitter_profile).setVisibility(View.VISIBLE);
                                                            v.findViewById(R.id.event_detail_purchased_twitter_profile).setAlpha(0.5f);
                                                            controlSocial++;
                                                        }
                                                    }else {
                                                        v.findViewById(R.id.event_detail_purchased_twitter_profile).setVisibility(View.VISIBLE);
                                                        v.findViewById(R.id.event_detail_purchased_twitter_profile).setAlpha(0.5f);
                                                        controlSocial++;
                                                    }

                                                    // Same handling again, applied to the third profile
                                                    // string.
                                                    if(user.getInstagramProfile() != null){
                                                        if (! user.getInstagramProfile().equals("")) {
                                                            v.findViewById(R.id.event_detail_purchased_instagram_profile).setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    try{
                                                                        if(user.getInstagramProfile() != null) {
                                                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(user.getInstagramProfile()));
                                                                            startActivity(browserIntent);
                                                                        }
                                                                    }
                                                                    catch (Exception err){
                                                                        err.printStackTrace();
                                                                    }
                                                                }
                                                            });
                                                            v.findViewById(R.id.event_detail_purchased_instagram_profile).setVisibility(View.VISIBLE);
                                                        }else {
                                                            v.findViewById(R.id.event_detail_purchased_instagram_profile).setVisibility(View.VISIBLE);
                                                            v.findViewById(R.id.event_detail_purchased_instagram_profile).setAlpha(0.5f);
                                                            controlSocial++;
                                                        }
                                                    }else {
                                                        v.findViewById(R.id.event_detail_purchased_instagram_profile).setVisibility(View.VISIBLE);
                                                        v.findViewById(R.id.event_detail_purchased_instagram_profile).setAlpha(0.5f);
                                                        controlSocial++;
                                                    }

                                                    //END DISABLE ICONS

                                                    Number user_avg = user.getHosterRateAVG();
                                                    // A stored average sets the bar and a one-decimal
                                                    // label with a dot separator, so 3.6 shows "3.6"
                                                    // even in comma locales.
                                                    if(user_avg != null){
                                                        user_rating_bar.setRating(user_avg.floatValue());
                                                        user_rating_text.setText(String.format("%.1f", user_avg.floatValue()).replace(",",  "."));
                                                    }
                                                    else{
                                                        // With no average, the bar is emptied and the label
                                                        // shows "-.-" instead of a number.
                                                        user_rating_bar.setRating(0f);
                                                        user_rating_text.setText("-.-");
                                                    }

                                                    // Counts the user's followers relation on the server
                                                    // without downloading the objects. The number
                                                    // replaces the label text when it arrives, and an
                                                    // error leaves the label as it was.
                                                    user.getFollowers().getQuery().countInBackground(new CountCallback() {
                                                        public void done(int count, ParseException e) {
                                                            if (e == null) {
                                                                user_followers.setText("" + count);
                                                            } else {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });

                                                    // Same count for the following relation. The two
                                                    // requests run side by side and can finish in either
                                                    // order.
                                                    user.getFollowing().getQuery().countInBackground(new CountCallback() {
                                                        public void done(int count, ParseException e) {
                                                            if (e == null) {
                                                                user_following.setText("" +count);
                                                            }
                                                            else{
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });

                                                } else {
                                                    e.printStackTrace();
                                                }

                                            }
                                        });

                                        // Each text field from here on is set only when its value
                                        // exists; otherwise the view keeps whatever the layout
                                        // gave it.
                                        if(event.getPhone() != null){
                                            event_phone.setText(event.getPhone());
                                        }

                                        // Builds the address as the city, then " - ", then the
                                        // street, so city A and street B give "A - B". With only a
                                        // city the text ends in " - ", and with neither part it is
                                        // empty.
                                        String address = "";

                                        if(event.getCity() != null){
                                            address += event.getCity() + " - ";
                                        }

                                        if(event.getAddress() != null){
                                            address += event.getAddress();
                                        }

                                        event_address.setText(address);

                                        if(event.getInstructions() != null){
                                            event_instructions.setText(event.getInstructions());
                                        }

                                        // The title is shown in upper case using the default
                                        // locale, and a missing title clears the view.
                                        if(event.getTitle() != null){
                                            event_title.setText(event.getTitle().toUpperCase());
                                        }
                                        else{
                                            event_title.setText("");
                                        }

                                        // The event price needs the currency symbol, so it is
                                        // written only after the currency object has been fetched.
                                        // A missing currency leaves the price view untouched, and
                                        // a fetched currency with no event price clears it.
                                        final Currency currency = event.getCurrency();
                                        if(currency != null) {
                                            currency.fetchIfNeededInBackground(new GetCallback<Currency>() {
                                                public void done(Currency currency, ParseException e) {
                                                    if (e != null) {
                                                        //an error occurred while fetching the currency
                                                        e.printStackTrace();
                                                    } else {
                                                        Number eventPrice = event.getPrice();
                                                        if(eventPrice != null){
                                                            // Uses the same two-decimal, dot-separated format as
                                                            // the reservation totals; the symbol $ and a price
                                                            // of 40 give "$ 40.00".
                                                            event_price.setText(currency.getSymbol() + " " + String.format("%.2f", eventPrice.floatValue()).replace(",",  "."));
                                                        }
                                                        else{
                                                            event_price.setText("");
                                                        }

                                                    }
                                                }
                                            });
                                        }


                                        //Set Date
                                        try {
                                            // Fills the hours and minutes left until the start
                                            // time through Utils. Any exception there is dropped
                                            // so the rest of the page still loads.
                                            Utils.setTimeRemainingText(getContext(), event_hours_remaining_text, event_minutes_remaining_text, event_hours_remaining, event_minutes_remaining, event.getStartTime());
                                        } catch (Exception err) {

                                        }
                                        // With no start time, the date view keeps its default text
                                        // and the case is only logged.
                                        if (event.getStartTime() != null) {
                                            // The month pattern uses the device locale, and so
                                            // does the hour pattern, which names no locale. A
                                            // start at 19:05 shows its time part as "07:05 pm"
                                            // once the hour string is lowercased.
                                            SimpleDateFormat month_date = new SimpleDateFormat("MMM dd", Locale.getDefault());
                                            SimpleDateFormat hour_date = new SimpleDateFormat("hh:mm aa");
                                            String hour_string = hour_date.format(event.getStartTime());

                                            String month_name = month_date.format(event.getStartTime());
                                            event_date.setText(month_name + " at " + hour_string.toLowerCase());
                                        } else {
                                            Log.e("STARTTIME", "START TIME NULL");
                                        }

                                        // Seats taken shows "-" when unknown. The maximum instead
                                        // keeps its layout default when it is unknown.
                                        if (event.getPersons() != null) {
                                            event_seats.setText("" + event.getPersons().intValue());
                                        } else {
                                            event_seats.setText("-");
                                        }

                                        if (event.getMaxPersons() != null) {
                                            event_max_seats.setText("" + event.getMaxPersons().intValue());
                                        }

                                        // The rebuy button's state and listener depend on whether
                                        // the event has started and, if it has not, on whether it
                                        // is full.
                                        final Button rebuy = (Button) v.findViewById(R.id.event_detail_purchased_rebuy);

                                        // A started event hides the countdown block and grays the
                                        // rebuy button. The button gets a listener that does
                                        // nothing, so taps have no effect.
                                        if(event.isStarted()){
                                            v.findViewById(R.id.event_detail_purchased_event_container_remaining).setVisibility(View.GONE);
                                            rebuy.setBackgroundResource(R.drawable.background_rounded_border_gray);
                                            rebuy.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    //DO NOTHING
                                                }
                                            });
                                        }
                                        else{
                                            // For an event that has not started, rebuy opens
                                            // BuyEventFragment in the Home container for the same
                                            // event, marked as already bought.
                                            rebuy.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                    final BuyEventFragment frag_buy = new BuyEventFragment();
                                                    frag_buy.setEvent(event);
                                                    frag_buy.setAlreadyBought(true);

                                                    FragmentsHelper.addToListAndDisplay(frag_buy, getActivity(), FragmentsHelper.HomeContainer);
                                                }
                                            });

                                            // A full event replaces the listener just set with one
                                            // that only shows a no-more-seats toast, and the
                                            // button is grayed. For example, 8 persons against a
                                            // maximum of 8 counts as full. When either count is
                                            // missing, rebuy stays enabled.
                                            if(event.getPersons() != null && event.getMaxPersons() != null && event.getPersons().intValue() >= event.getMaxPersons().intValue()){
                                                rebuy.setBackgroundResource(R.drawable.background_rounded_border_gray);
                                                rebuy.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Toast.makeText(getContext(), getResources().getString(R.string.no_more_seats), Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                        }

                                    }catch (Exception err){
                                        // Any exception while filling the page ends this callback
                                        // here, so in that case the cover image below is never
                                        // requested.
                                        return;
                                    }
                                    // Fetches the cover photo if needed and loads its original
                                    // image at 200 by 200 pixels, with a 200 ms cross-fade and
                                    // full disk caching. A fetch error or load exception is
                                    // printed and the image keeps its default.
                                    try {
                                        // set Image

                                        event.getCover().fetchIfNeededInBackground(new GetCallback<Photo>() {
                                            public void done(Photo photo, ParseException e) {
                                                try{
                                                    if (e != null) {
                                                        //an error occurred while fetching the cover
                                                        e.printStackTrace();
                                                    } else {
                                                        // getContext is read when the fetch returns; any
                                                        // exception from the load is caught just below and
                                                        // printed.
                                                        Glide.with(getContext()).load(photo.getOriginal().getUrl()).crossFade(200).override(200, 200).diskCacheStrategy(DiskCacheStrategy.ALL).into(event_image);
                                                    }
                                                }
                                                catch(Exception err){
                                                    err.printStackTrace();
                                                }
                                            }
                                        });
                                    } catch (Exception err) {
                                        try {
                                            // Reached when starting the cover fetch throws, for
                                            // example when the event has no cover object. A
                                            // rounded placeholder is shown instead, and a failure
                                            // while setting it is printed as well.
                                            Utils.setPlaceHolderRoundedCorners(event_image, getActivity());
                                            err.printStackTrace();
                                        } catch (Exception errr) {
                                            errr.printStackTrace();
                                        }
                                    }
                                }
                            });

                        }
                    }
                    else{
                        e.printStackTrace();
                    }
                }
                catch(Exception er){
                    er.printStackTrace();
                }
			}
		});


		return v;
	}

}
