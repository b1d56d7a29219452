/*
 * onCreateView inflates the scroll view, ties the action bar's look to the scroll position and
 * fetches the event, then showEvent fills the plain fields and starts one background Parse request
 * for each related object: currency, type, allergens, dishes, cover, gallery, the like and
 * favourite relations and the author. Each callback writes into the shared root v, so the fields
 * fill in whatever order the server answers. showHost and showActions run only once the author is
 * fetched, since both need the host. Several callbacks check getView() or getContext() first, as
 * the fragment may be detached by the time the answer arrives.
 */
package me.garrevia.seating.FragmentsActivityHome;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseRelation;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.Activities.ImageViewActivity;
import me.garrevia.seating.CustomViews.DialogShareFacebook;
import me.garrevia.seating.CustomViews.DialogShareSocial;
import me.garrevia.seating.CustomViews.RatingbarCustom;
import me.garrevia.seating.FragmentsHelper;
import me.garrevia.seating.ObjectsParse.Allergen;
import me.garrevia.seating.ObjectsParse.Currency;
import me.garrevia.seating.ObjectsParse.Event;
import me.garrevia.seating.ObjectsParse.Photo;
import me.garrevia.seating.ObjectsParse.Reservation;
import me.garrevia.seating.ObjectsParse.Type;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

/**
 * The page of one event: cover and photo gallery, details, host, like and favourite, share, and
 * what the viewer may do next: buy seats, chat with the host, read the reviews, see the
 * participants (the host only) and review the event (a guest, once it has finished). The event may
 * come as a bare pointer, for example from a push, so it is fetched before anything is shown.
 */
public class EventDetailFragment extends Fragment {

    //OBJECTS
    private Event event;

    /**
     * Root view, kept so the asynchronous callbacks can still find their widgets after
     * onCreateView has returned.
     */
    ObservableScrollView v;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public EventDetailFragment() {

    }

    /**
     * Call this before the fragment's view is created. The event is not stored in the arguments
     * bundle.
     */
    public void setEvent(Event event) {
        // Must not be null: onCreateView calls fetchIfNeededInBackground on it straight away.
        this.event = event;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root must be an ObservableScrollView for this cast and for the scroll
        // callbacks below.
        v = (ObservableScrollView) inflater.inflate(R.layout.event_detail_fragment, container, false);

        // As on the purchased detail: the bar fades in over the first 255 px and takes its colour
        // past 100 px.
        v.setScrollViewCallbacks(new ObservableScrollViewCallbacks() {
            @Override
            public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
                // Only Home has the action bar helpers; after detaching, getActivity() is null and
                // instanceof is false, so a detached fragment is skipped too.
                if (!(getActivity() instanceof Home))
                    return;
                ((Home) getActivity()).setAlphaBackgroundActionBar(Math.min(scrollY, 255) / 255f);
                // Example: at scrollY 50 the alpha is 50/255, about 0.2, and the bar stays
                // transparent; at 300 the alpha is capped at 1 and the coloured background is set.
                if (scrollY > 100)
                    ((Home) getActivity()).coloredBgActionBar();
                else
                    ((Home) getActivity()).transparentBgActionBar();
            }

            // Both touch callbacks are required by the interface and do nothing here.
            @Override
            public void onDownMotionEvent() {

            }

            @Override
            public void onUpOrCancelMotionEvent(ScrollState scrollState) {

            }
        });

        Utils.setAllFontForLayout(Utils.getFont1Regular(), v);

        // The bar starts fully transparent, matching scrollY 0 before the first scroll event.
        if (getActivity() instanceof Home) {
            ((Home) getActivity()).transparentBgActionBar();
            ((Home) getActivity()).setAlphaBackgroundActionBar(0f);
        }

        // fetchIfNeeded shows an event that already holds its data without loading it again; a
        // bare pointer is loaded first.
        event.fetchIfNeededInBackground(new GetCallback<Event>() {
            @Override
            public void done(Event event_fetched, ParseException e) {
                // getView() is null once the view has been destroyed; the answer is then dropped
                // without touching v.
                if (e != null || getView() == null) {
                    if (e != null) {
                        e.printStackTrace();
                        Toast.makeText(getContext(), R.string.event_loading_error, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                // An exception thrown while filling the page is printed, and the page stays partly
                // filled.
                try {
                    showEvent(event_fetched);
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        });

        return v;
    }

    private void showEvent(final Event event) {
        // The signed-in user, cast to UserExtended; the like, favourite and buyer checks all
        // compare against its object id.
        final UserExtended me = (UserExtended) UserExtended.getCurrentUser();

        ((TextView) v.findViewById(R.id.event_detail_title)).setText(event.getTitle() != null ? event.getTitle().toUpperCase() : "");
        ((TextView) v.findViewById(R.id.event_detail_description)).setText(event.getDescription());
        ((TextView) v.findViewById(R.id.event_detail_city)).setText(event.getCity());

        // Dates read like "Mar 05 at 07:30 pm".
        SimpleDateFormat month_date = new SimpleDateFormat("MMM dd", Locale.getDefault());
        // hh is the 12-hour clock and aa the am/pm marker, which is lower-cased when shown; this
        // format uses the default locale.
        SimpleDateFormat hour_date = new SimpleDateFormat("hh:mm aa");
        // Padded with spaces so the month part, the word and the hour join into one phrase.
        String at = " " + getResources().getString(R.string.at) + " ";
        // Without a start time, neither the date nor the countdown is set and the layout's own
        // text stays.
        if (event.getStartTime() != null) {
            ((TextView) v.findViewById(R.id.event_detail_date)).setText(month_date.format(event.getStartTime()) + at + hour_date.format(event.getStartTime()).toLowerCase());
            Utils.setTimeRemainingText(getContext(), (TextView) v.findViewById(R.id.event_detail_hour_remaining_text), (TextView) v.findViewById(R.id.event_detail_minute_remaining_text), (TextView) v.findViewById(R.id.event_detail_hour_remaining), (TextView) v.findViewById(R.id.event_detail_minute_remaining), event.getStartTime());
        }
        // Once the event has started the countdown block is hidden entirely.
        if (event.isStarted())
            v.findViewById(R.id.event_detail_container_remaining).setVisibility(View.GONE);
        if (event.getReservationEndTime() != null)
            ((TextView) v.findViewById(R.id.event_detail_reservation_end)).setText(month_date.format(event.getReservationEndTime()) + at + hour_date.format(event.getReservationEndTime()).toLowerCase());

        ((TextView) v.findViewById(R.id.event_detail_persons)).setText(event.getPersons() != null ? "" + event.getPersons().intValue() : "-");
        // A missing maximum or minimum leaves the layout's text, while a missing person count
        // shows "-".
        if (event.getMaxPersons() != null)
            ((TextView) v.findViewById(R.id.event_detail_max_persons)).setText("" + event.getMaxPersons().intValue());
        if (event.getMinPersons() != null)
            ((TextView) v.findViewById(R.id.event_detail_min_persons)).setText("" + event.getMinPersons().intValue());

        // Rating of the event, "-.-" while it has none. A tap anywhere on it opens the reviews.
        final RatingbarCustom event_rating = (RatingbarCustom) v.findViewById(R.id.event_detail_rating);
        // A missing average draws an empty bar. The text after it formats with the default
        // locale's %.1f and swaps a decimal comma for a dot, so 4.25 reads "4.3" in any locale; an
        // average of 0 or none reads "-.-".
        event_rating.setRating(event.getRateAVG() != null ? event.getRateAVG().floatValue() : 0f);
        ((TextView) v.findViewById(R.id.event_detail_rating_text)).setText(event.getRateAVG() != null && event.getRateAVG().floatValue() > 0 ? String.format("%.1f", event.getRateAVG().floatValue()).replace(",", ".") : "-.-");
        v.findViewById(R.id.event_detail_reviews).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reviews list is pushed onto Home's container, so Back returns to this page.
                EventReviews reviews = new EventReviews();
                reviews.setEvent(event);
                FragmentsHelper.addToListAndDisplay(reviews, getActivity(), FragmentsHelper.HomeContainer);
            }
        });

        // The price waits for the currency, because it needs the symbol; with no currency the
        // price field is never set.
        if (event.getCurrency() != null) {
            event.getCurrency().fetchIfNeededInBackground(new GetCallback<Currency>() {
                @Override
                public void done(Currency currency, ParseException e) {
                    // Example: symbol € and price 12.5 give "€ 12.50"; a failed fetch or a missing
                    // price leaves the field unchanged.
                    if (e == null && event.getPrice() != null)
                        ((TextView) v.findViewById(R.id.event_detail_price)).setText(currency.getSymbol() + " " + String.format("%.2f", event.getPrice().floatValue()).replace(",", "."));
                }
            });
        }

        if (event.getType() != null) {
            event.getType().fetchIfNeededInBackground(new GetCallback<Type>() {
                @Override
                public void done(Type type, ParseException e) {
                    // The type's name in the user's language, through localized below.
                    if (e == null)
                        ((TextView) v.findViewById(R.id.event_detail_type)).setText(localized(type.getName(), type.getNameIT(), type.getNameFR(), type.getNameDE()));
                }
            });
        }

        // Allergen names joined by commas, or "None".
        event.getAllergens().getQuery().findInBackground(new FindCallback<Allergen>() {
            @Override
            public void done(List<Allergen> list, ParseException e) {
                // getContext() is null once detached, and getResources below would then throw, so
                // the result is dropped.
                if (e != null || getContext() == null) {
                    if (e != null)
                        e.printStackTrace();
                    return;
                }
                StringBuilder names = new StringBuilder();
                for (Allergen allergen : list) {
                    // The separator is added only after something has been written: three
                    // allergens give "A, B, C" with no leading comma.
                    names.append(names.length() > 0 ? ", " : "").append(localized(allergen.getName(), allergen.getNameIT(), allergen.getNameFR(), allergen.getNameDE()));
                }
                ((TextView) v.findViewById(R.id.event_detail_allergens)).setText(list.isEmpty() ? getResources().getString(R.string.event_detail_no_allergens) : names.toString());
            }
        });

        // Only the count of dishes is shown, so no dish object is loaded.
        event.getDishes().getQuery().countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                if (e == null)
                    ((TextView) v.findViewById(R.id.event_detail_dishes)).setText("" + count);
            }
        });

        // Cover and gallery: a tap shows the picture full screen, where it can be zoomed.
        final ImageView cover = (ImageView) v.findViewById(R.id.event_detail_cover);
        // Wired before any image arrives; openImage ignores taps while the view has no drawable.
        cover.setOnClickListener(openImage);
        if (event.getCover() != null) {
            event.getCover().fetchIfNeededInBackground(new GetCallback<Photo>() {
                @Override
                public void done(Photo photo, ParseException e) {
                    // The original file, cached on disk and cropped to fill the cover; nothing is
                    // loaded once the fragment is detached.
                    if (e == null && photo.getOriginal() != null && getContext() != null)
                        Glide.with(getContext()).load(photo.getOriginal().getUrl()).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().into(cover);
                }
            });
        }
        // Photos come ordered by their order field, smallest first, and are added to the gallery
        // in that order.
        event.getPhoto().getQuery().orderByAscending("order").findInBackground(new FindCallback<Photo>() {
            @Override
            public void done(List<Photo> list, ParseException e) {
                if (e != null || getContext() == null)
                    return;
                LinearLayout gallery = (LinearLayout) v.findViewById(R.id.event_detail_gallery);
                for (Photo photo : list) {
                    // A photo without an original file gets no thumbnail.
                    if (photo.getOriginal() == null)
                        continue;
                    ImageView image = new ImageView(getContext());
                    // Each thumbnail is a 100 dp square with an 8 dp gap to its right.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.dpToPx(100), Utils.dpToPx(100));
                    params.rightMargin = Utils.dpToPx(8);
                    image.setLayoutParams(params);
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    image.setOnClickListener(openImage);
                    gallery.addView(image);
                    // Loaded with the same caching and cropping as the cover.
                    Glide.with(getContext()).load(photo.getOriginal().getUrl()).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().into(image);
                }
            }
        });

        // Like and favourite share one toggle and differ only in their relation, cloud function
        // names and label.
        bindToggle((Button) v.findViewById(R.id.event_detail_like), event, event.getlikeUsers(), me, "likeEvent", "unlikeEvent", R.string.event_detail_like);
        bindToggle((Button) v.findViewById(R.id.event_detail_favorite), event, event.getFavoriteUsers(), me, "starEvent", "unstarEvent", R.string.event_detail_favorite);

        v.findViewById(R.id.event_detail_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cover view is passed on so share can take a snapshot of it for Facebook.
                share(event, cover);
            }
        });

        event.getAuthor().fetchIfNeededInBackground(new GetCallback<UserExtended>() {
            @Override
            public void done(final UserExtended author, ParseException e) {
                if (e != null || getView() == null) {
                    if (e != null)
                        e.printStackTrace();
                    return;
                }
                // Both need the fetched author: showHost for its profile fields, showActions to
                // tell the host from a guest.
                showHost(author);
                showActions(event, author, me);
            }
        });
    }

    /**
     * Host block: name, avatar, host rating and follow counts; a tap opens the host's profile.
     */
    private void showHost(final UserExtended author) {
        // The name is shown as the first name and the last initial, so it needs a non-empty last
        // name for charAt(0); otherwise the layout's text stays.
        if (author.getFirstName() != null && author.getLastName() != null && author.getLastName().length() > 0)
            ((TextView) v.findViewById(R.id.event_detail_username)).setText(author.getFirstName() + " " + author.getLastName().charAt(0) + ".");
        Utils.setImageProfile(getContext(), (ImageView) v.findViewById(R.id.event_detail_user_avatar), author);

        RatingbarCustom user_rating = (RatingbarCustom) v.findViewById(R.id.event_detail_user_rating);
        user_rating.setInverseColor(true);
        // Unlike the event rating, a host average of 0 still reads "0.0"; only a missing one reads
        // "-.-".
        Number user_avg = author.getHosterRateAVG();
        user_rating.setRating(user_avg != null ? user_avg.floatValue() : 0f);
        ((TextView) v.findViewById(R.id.event_detail_user_rating_text)).setText(user_avg != null ? String.format("%.1f", user_avg.floatValue()).replace(",", ".") : "-.-");

        // Followers and following are counted on the server rather than loaded.
        author.getFollowers().getQuery().countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                if (e == null)
                    ((TextView) v.findViewById(R.id.event_detail_follower)).setText("" + count);
            }
        });
        author.getFollowing().getQuery().countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                if (e == null)
                    ((TextView) v.findViewById(R.id.event_detail_following)).setText("" + count);
            }
        });

        v.findViewById(R.id.event_detail_host).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap anywhere on the host block opens the host's profile.
                Utils.openProfileHoster(author, getActivity());
            }
        });
    }

    /**
     * What the viewer may do. The host sees the participants; a guest gets the chat with the host
     * in Home's menu icon, and once the event is over a review button if they booked it and have
     * not reviewed it yet. Buying is refused to the host and when the event is not reservable,
     * sold out or full.
     */
    private void showActions(final Event event, final UserExtended author, final UserExtended me) {
        // Object ids are compared rather than references, as the fetched author and the current
        // user can be separate instances of the same user.
        final boolean isAuthor = author.getObjectId().equals(me.getObjectId());

        // 0 means buying is allowed; otherwise the first matching reason in this order wins.
        // Example: a host viewing their own sold-out event is told it is their own event.
        int refusal = 0;
        if (isAuthor)
            refusal = R.string.event_detail_own_event;
        else if (!event.isReservable())
            refusal = R.string.event_detail_not_reservable;
        else if (event.getIsSoldOut())
            refusal = R.string.sold_out;
        else if (event.getPersons() != null && event.getMaxPersons() != null && event.getPersons().intValue() >= event.getMaxPersons().intValue())
            refusal = R.string.no_more_seats;

        final Button buy = (Button) v.findViewById(R.id.event_detail_buy);
        // A one-element array so the reservations callback below can set it from inside an
        // anonymous class. The buy listener reads it at tap time, so a tap before that query
        // answers passes false.
        final boolean[] booked = {false};
        if (refusal != 0) {
            // Copied into a final local so the listener can use it.
            final int message = refusal;
            // The gray border marks a refused purchase, but the button still answers taps, with
            // the reason.
            buy.setBackgroundResource(R.drawable.background_rounded_border_gray);
            buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(getContext(), getResources().getString(message), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BuyEventFragment frag_buy = new BuyEventFragment();
                    frag_buy.setEvent(event);
                    // When the viewer already holds a booking, the buy screen marks the new one
                    // alreadyBought.
                    frag_buy.setAlreadyBought(booked[0]);
                    FragmentsHelper.addToListAndDisplay(frag_buy, getActivity(), FragmentsHelper.HomeContainer);
                }
            });
        }

        // The host gets the participants list and returns here, so no chat icon, booking lookup or
        // review button is set up for them.
        if (isAuthor) {
            View participants = v.findViewById(R.id.event_detail_participants);
            participants.setVisibility(View.VISIBLE);
            participants.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ParticipiantsList list = new ParticipiantsList();
                    list.setEvent(event);
                    FragmentsHelper.addToListAndDisplay(list, getActivity(), FragmentsHelper.HomeContainer);
                }
            });
            return;
        }

        // Home's static menu methods swap its menu icon for the chat icon and make it open a chat
        // from the viewer to the host.
        if (getActivity() instanceof Home) {
            Home.setMessageIconMenu();
            Home.setClickListenerMenu(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ChatFragment chat = new ChatFragment();
                    chat.setFromUser(me);
                    chat.setToUser(author);
                    chat.setMessagebox(null);
                    FragmentsHelper.addToListAndDisplay(chat, getActivity(), FragmentsHelper.HomeContainer);
                }
            });
        }

        // The viewer's bookings of this event that are not cancelled.
        event.getReservations().getQuery().whereEqualTo("user", me).whereLessThanOrEqualTo("status", 1).findInBackground(new FindCallback<Reservation>() {
            @Override
            public void done(final List<Reservation> list, ParseException e) {
                // A failed query or no booking leaves booked false and shows no review button.
                if (e != null || list.isEmpty())
                    return;
                // Set before the finished check, so buying more seats of an event still running is
                // marked as well.
                booked[0] = true;
                // Reviews open only once the event has finished.
                if (!event.isFinished())
                    return;
                event.getReviews().getQuery().whereEqualTo("author", me).countInBackground(new CountCallback() {
                    @Override
                    public void done(int count, ParseException e) {
                        // An existing review by the viewer, a failed count or a view already gone
                        // leaves the review button as the layout sets it.
                        if (e != null || count > 0 || getView() == null)
                            return;
                        View review = v.findViewById(R.id.event_detail_review_event);
                        review.setVisibility(View.VISIBLE);
                        review.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ReviewEvent review_event = new ReviewEvent();
                                // With several active bookings, the first one in the result is the
                                // one reviewed.
                                review_event.setReservation(list.get(0));
                                FragmentsHelper.addToListAndDisplay(review_event, getActivity(), FragmentsHelper.HomeContainer);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * A like or favourite button: selected while the user is in relation, with the number of its
     * users in the label. A tap calls the cloud function that adds or removes the user (the event
     * is writable by its author only) and shows the new state once it has answered.
     */
    private void bindToggle(final Button button, final Event event, ParseRelation<UserExtended> relation, UserExtended me, final String addFunction, final String removeFunction, final int label) {
        // A one-element array shared by the count callback and the tap callback. After a tap the
        // number is moved by one locally instead of being counted again: 3 likes become 4 once the
        // add succeeds.
        final int[] count = {0};
        // Shows 0 until the server count arrives.
        button.setText(getResources().getString(label, 0));
        relation.getQuery().countInBackground(new CountCallback() {
            @Override
            public void done(int total, ParseException e) {
                if (e == null && getContext() != null) {
                    count[0] = total;
                    button.setText(getResources().getString(label, count[0]));
                }
            }
        });
        // Selected when the relation holds the viewer: the query is narrowed to the viewer's id,
        // so the count is 0 or more.
        relation.getQuery().whereEqualTo("objectId", me.getObjectId()).countInBackground(new CountCallback() {
            @Override
            public void done(int mine, ParseException e) {
                if (e == null)
                    button.setSelected(mine > 0);
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Whether this tap adds or removes is decided from the selected state at the
                // moment of the tap.
                final boolean add = !button.isSelected();
                // Disabled until the cloud call answers, so a second tap cannot send a second call
                // while the first is pending.
                button.setEnabled(false);
                HashMap<String, Object> params = new HashMap<String, Object>();
                // The cloud function receives only the event's id, under eventId.
                params.put("eventId", event.getObjectId());
                ParseCloud.callFunctionInBackground(add ? addFunction : removeFunction, params, new FunctionCallback<Object>() {
                    @Override
                    public void done(Object o, ParseException e) {
                        // Enabled again whatever the result; on an error the selection and the
                        // count stay as they were.
                        button.setEnabled(true);
                        if (e != null) {
                            e.printStackTrace();
                            if (getContext() != null)
                                Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        button.setSelected(add);
                        count[0] += add ? 1 : -1;
                        if (getContext() != null)
                            button.setText(getResources().getString(label, count[0]));
                    }
                });
            }
        });
    }

    /**
     * Asks where to share the event's title and link. With Facebook chosen, the text can first be
     * edited beside the cover before it goes to the Facebook app; Twitter gets it as it is.
     */
    private void share(final Event event, final ImageView cover) {
        // The title, a space and the event's web link; without a title the text is the link alone.
        final String text = (event.getTitle() != null ? event.getTitle() + " " : "") + Utils.linkAssetsWebview + "event.php?id=" + event.getObjectId();
        // A one-element holder lets the click listener reach the dialog that is created in this
        // same statement.
        final DialogShareSocial[] dialog = new DialogShareSocial[1];
        dialog[0] = new DialogShareSocial(getActivity(), getResources().getString(R.string.event_detail_share_title), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog[0].dismiss();
                final boolean twitter = dialog[0].getToogleTwitter();
                // With Facebook off, Twitter gets the text straight away; with both off nothing is
                // shared.
                if (!dialog[0].getToogleFacebook()) {
                    if (twitter)
                        Utils.shareText("twitter", text, getActivity());
                    return;
                }
                Bitmap photo = null;
                // A snapshot of the cover as it is drawn now; a view not yet laid out has zero
                // size, so no bitmap is made and the photo stays null.
                if (cover.getWidth() > 0 && cover.getHeight() > 0) {
                    photo = Bitmap.createBitmap(cover.getWidth(), cover.getHeight(), Bitmap.Config.ARGB_8888);
                    cover.draw(new Canvas(photo));
                }
                final DialogShareFacebook[] facebook = new DialogShareFacebook[1];
                // One listener for both buttons of the Facebook dialog: only OK shares the edited
                // text, and Twitter, if chosen, follows either way.
                View.OnClickListener close = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        facebook[0].dismiss();
                        if (view.getId() == R.id.dialog_share_facebook_ok)
                            Utils.shareText("facebook", facebook[0].getTextContent(), getActivity());
                        // Twitter gets the original text, not the text edited for Facebook.
                        if (twitter)
                            Utils.shareText("twitter", text, getActivity());
                    }
                };
                facebook[0] = new DialogShareFacebook(getActivity(), getResources().getString(R.string.event_detail_share_facebook_title), photo, text, close, close);
                facebook[0].show();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog[0].dismiss();
            }
        });
        dialog[0].show();
    }

    /**
     * Shows the tapped picture full screen.
     */
    private final View.OnClickListener openImage = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Taps on an image that has not loaded yet are ignored.
            if (((ImageView) view).getDrawable() == null)
                return;
            // The drawable is handed over through a static setter on ImageViewActivity rather than
            // through the intent.
            ImageViewActivity.setdrawableImage(((ImageView) view).getDrawable());
            startActivity(new Intent(getActivity(), ImageViewActivity.class));
        }
    };

    /**
     * The name in the current user's language (it, fr, de), else the base name.
     */
    private static String localized(String name, String it, String fr, String de) {
        // Any exception, for example from a missing current user or a null language (a switch on a
        // null String throws NullPointerException), falls back to the base name.
        try {
            switch (((UserExtended) UserExtended.getCurrentUser()).getLanguage()) {
                case "it":
                    return it;
                case "fr":
                    return fr;
                case "de":
                    return de;
            }
        } catch (Exception e) {
        }
        // Also reached for any language other than it, fr and de.
        return name;
    }
}
