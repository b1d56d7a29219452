/*
 * Tests the event page in Home from the app's start, against a backend that the static helpers
 * fill through master-key REST calls: Events, Reservations, Reviews, Feedback and Photos. Each
 * test signs up its viewer last, then startHome() runs Splash and builds Home through a controller
 * that is kept for newIntent and recreate. The page is reached either by clicking the event's row
 * in Explore or by handing a NEW_REVIEW push to PushReceiver and delivering its notification's
 * intent. Checks poll through waitFor, which advances the main looper 50 ms per try, and shown()
 * waits until a fragment is current and is the only view in Home's container. Every event made
 * goes into the static events list and is deleted after each test.
 */
package me.garrevia.seating.FragmentsActivityHome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.Activities.ImageViewActivity;
import me.garrevia.seating.Activities.Splash;
import me.garrevia.seating.CustomViews.RatingbarCustom;
import me.garrevia.seating.CustomViews.expandablelayout.library.ExpandableLayout;
import me.garrevia.seating.CustomViews.wheelHorizontal.WheelHorizontalView;
import me.garrevia.seating.FragmentsHelper;
import me.garrevia.seating.ObjectsParse.Event;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.PushReceiver;
import me.garrevia.seating.R;
import me.garrevia.seating.TestSupport;

/**
 * The page of an event and what it leads to, from the app's start: Splash with a signed-in user,
 * Home, then a tap on the event's row in Explore, or a push notification (its event comes bare).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventDetailFragmentTest {

    /**
     * Milliseconds in a minute; event times are placed as offsets from now.
     */
    private static final long MINUTE = 60000L;
    /**
     * 72 characters long, so cuts of 50 and 51 characters can be taken from it for the review
     * length check.
     */
    private static final String LONG_TEXT = "A lovely evening with great food, kind people and a view over the river.";
    /**
     * Set by startHome() and replaced after recreate(), since the recreated Home is a new
     * instance.
     */
    private Home home;
    private ActivityController<Home> controller;

    /** The events this test made, deleted after it so that Explore's first page stays for the next ones. */
    private static final java.util.List<String> events = new java.util.ArrayList<String>();

    @Before
    public void device() {
        TestSupport.device();
    }

    @org.junit.After
    public void deleteEvents() throws Exception {
        // The list is static, so it is emptied after the deletes so that each test starts with
        // none.
        for (String id : events) TestSupport.master("DELETE", "classes/Event/" + id, null);
        events.clear();
    }

    @Test
    public void seeAnEvent() throws Exception {
        UserExtended host = TestSupport.signUp("Marco", "Bianchi");
        // A red 60x40 PNG that becomes both the cover and the only gallery photo.
        String photo = photo(Color.RED);
        // persons 3 against event()'s default maxPersons of 8 gives the 3/8 asserted below; the
        // allergen relation points to the existing Allergen named Nuts.
        String id = open(host, "Risotto night", new JSONObject().put("description", "Saffron risotto by the river").put("persons", 3)
                .put("cover", pointer("Photo", photo)).put("photos", relation("Photo", photo))
                .put("allergens", relation("Allergen", first("classes/Allergen?where=" + where("name", "Nuts"))))).getString("objectId");
        // The viewer signs up after the host, so the page is seen by someone who is not the host.
        TestSupport.signUp("Anna", "Rossi");
        startHome();
        final View page = openFromExplore(id);
        // The host is shown by first name and surname initial.
        waitForText(page, R.id.event_detail_username, "Marco B.");
        // 25 is event()'s default price, shown with two decimals.
        waitForText(page, R.id.event_detail_price, "€ 25.00");
        waitForText(page, R.id.event_detail_type, "Dinner");
        waitForText(page, R.id.event_detail_allergens, "Nuts");
        // Screenshots at the top, 300 px down, and at 5000 px, which ScrollView clamps to the
        // bottom.
        screen("event_detail");
        ((ScrollView) page).scrollTo(0, 300);
        screen("event_detail_2");
        ((ScrollView) page).scrollTo(0, 5000);
        screen("event_detail_3");
        assertEquals("RISOTTO NIGHT", text(page, R.id.event_detail_title));
        assertEquals("Saffron risotto by the river", text(page, R.id.event_detail_description));
        // A word, a two-digit day, "at", then a 12-hour time with am or pm.
        assertTrue(text(page, R.id.event_detail_date).matches("\\w+ \\d\\d at \\d\\d:\\d\\d [ap]m"));
        // open() starts the event five minutes from now, so by the time the page is read 0 hours
        // and 1 to 4 minutes remain.
        assertEquals("0", text(page, R.id.event_detail_hour_remaining));
        assertTrue(text(page, R.id.event_detail_minute_remaining).matches("[1-4]"));
        assertEquals("3/8", text(page, R.id.event_detail_persons) + "/" + text(page, R.id.event_detail_max_persons));
        assertEquals("Milano", text(page, R.id.event_detail_city));

        // The gallery picture, once loaded, opens full screen with pinch zoom.
        waitFor("the gallery picture", new Callable<Boolean>() {
            public Boolean call() {
                ViewGroup gallery = (ViewGroup) page.findViewById(R.id.event_detail_gallery);
                return gallery.getChildCount() == 1 && ((ImageView) gallery.getChildAt(0)).getDrawable() != null;
            }
        });
        ImageView picture = (ImageView) ((ViewGroup) page.findViewById(R.id.event_detail_gallery)).getChildAt(0);
        picture.performClick();
        // The tap starts ImageViewActivity, taken from Home's next intent; it must show the very
        // same drawable object and scale by MATRIX, which the pinch zoom needs.
        ImageViewActivity full = (ImageViewActivity) TestSupport.start(TestSupport.nextStarted(home));
        ImageView shown = (ImageView) full.findViewById(R.id.imageview_activity_image);
        assertTrue(shown.getDrawable() == picture.getDrawable() && !full.isFinishing());
        assertEquals(ImageView.ScaleType.MATRIX, shown.getScaleType());
        // The close button finishes the full-screen activity.
        full.findViewById(R.id.imageview_activity_close).performClick();
        assertTrue(full.isFinishing());
        // The cover also leads to ImageViewActivity; only the started class is checked.
        page.findViewById(R.id.event_detail_cover).performClick();
        assertEquals(ImageViewActivity.class.getName(), TestSupport.nextStarted(home).getComponent().getClassName());

        // The host row opens ProfileHosterFragment for the event's author, compared through its
        // user_hoster field.
        page.findViewById(R.id.event_detail_host).performClick();
        shown(ProfileHosterFragment.class);
        assertEquals(host.getObjectId(), ((ProfileHosterFragment) FragmentsHelper.getActualFragment(home)).user_hoster.getObjectId());
    }

    @Test
    public void likeAndStar() throws Exception {
        UserExtended host = TestSupport.signUp("Marco", "Bianchi");
        String id = open(host, "Pasta class", new JSONObject()).getString("objectId");
        UserExtended me = TestSupport.signUp("Anna", "Rossi");
        startHome();
        View page = openFromExplore(id);
        // tap() waits for the page's data and then expects the label with its new count, 1 after
        // the first tap on each button.
        tap(page, R.id.event_detail_like, "Like · 1");
        tap(page, R.id.event_detail_favorite, "Favourite · 1");
        // Stored relations: likeUsers on the Event, and favourites kept in both directions,
        // favoriteUsers on the Event and favoriteEvents on the user.
        assertEquals(1, related("_User", "Event", id, "likeUsers").length());
        assertEquals(me.getObjectId(), related("_User", "Event", id, "favoriteUsers").getJSONObject(0).getString("objectId"));
        assertEquals(id, related("Event", "_User", me.getObjectId(), "favoriteEvents").getJSONObject(0).getString("objectId"));

        // Back to Explore and open again: both buttons must come back selected from the stored
        // state, not from the old page.
        home.onBackPressed();
        page = openFromExplore(id);
        final View reopened = page;
        waitFor("both chosen", new Callable<Boolean>() {
            public Boolean call() {
                return reopened.findViewById(R.id.event_detail_like).isSelected() && reopened.findViewById(R.id.event_detail_favorite).isSelected();
            }
        });
        waitForText(page, R.id.event_detail_favorite, "Favourite · 1");
        // A second favourite tap removes it on both sides, while the like stays.
        tap(page, R.id.event_detail_favorite, "Favourite · 0");
        assertEquals(0, related("_User", "Event", id, "favoriteUsers").length());
        assertEquals(0, related("Event", "_User", me.getObjectId(), "favoriteEvents").length());
        assertEquals(1, related("_User", "Event", id, "likeUsers").length());
    }

    @Test
    public void shareOnFacebookAndTwitter() throws Exception {
        UserExtended host = TestSupport.signUp("Marco", "Bianchi");
        String id = open(host, "Sushi evening", new JSONObject()).getString("objectId");
        TestSupport.signUp("Anna", "Rossi");
        // Fake share targets so the app's send intents resolve; with checkActivities(true)
        // Robolectric throws on any started intent that no activity handles.
        install("com.facebook.katana");
        install("com.twitter.android");
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        startHome();
        View page = openFromExplore(id);
        waitForText(page, R.id.event_detail_username, "Marco B.");
        page.findViewById(R.id.event_detail_share).performClick();
        View dialog = lastDialog();
        ((ToggleButton) dialog.findViewById(R.id.dialog_share_toggle_facebook)).setChecked(true);
        ((ToggleButton) dialog.findViewById(R.id.dialog_share_toggle_twitter)).setChecked(true);
        // With both toggles on, ok first opens the Facebook text dialog.
        dialog.findViewById(R.id.dialog_share_ok).performClick();
        View facebook = lastDialog();
        ((TextView) facebook.findViewById(R.id.dialog_share_facebook_text)).setText("Join me!");
        facebook.findViewById(R.id.dialog_share_facebook_ok).performClick();

        // getNextStartedActivity hands out the latest intent first, so the first call yields the
        // intent started second.
        Intent second = shadowOf(home).getNextStartedActivity();
        Intent first = shadowOf(home).getNextStartedActivity();
        assertEquals("com.facebook.katana", first.getPackage());
        assertEquals("Join me!", first.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("com.twitter.android", second.getPackage());
        assertEquals(Intent.ACTION_SEND, second.getAction());
        // Twitter gets the event title followed by the event link the app builds with the event
        // id.
        assertEquals("Sushi evening http://127.0.0.1:1337/assets/event.php?id=" + id, second.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void chatWithTheHost() throws Exception {
        UserExtended host = TestSupport.signUp("Marco", "Bianchi");
        String id = open(host, "Tapas", new JSONObject()).getString("objectId");
        UserExtended me = TestSupport.signUp("Anna", "Rossi");
        startHome();
        final View page = openFromExplore(id);
        waitForText(page, R.id.event_detail_username, "Marco B.");
        // On the event page the home_menu button opens the chat with the host, from the viewer to
        // the host.
        home.findViewById(R.id.home_menu).performClick();
        shown(ChatFragment.class);
        ChatFragment chat = (ChatFragment) FragmentsHelper.getActualFragment(home);
        assertEquals(me.getObjectId(), chat.fromUser.getObjectId());
        assertEquals(host.getObjectId(), chat.toUser.getObjectId());
    }

    @Test
    public void buySeats() throws Exception {
        UserExtended host = TestSupport.signUp("Marco", "Bianchi");
        String id = open(host, "Barbecue", new JSONObject()).getString("objectId");
        TestSupport.signUp("Anna", "Rossi");
        startHome();
        View page = openFromExplore(id);
        waitForText(page, R.id.event_detail_username, "Marco B.");
        // buy opens BuyEventFragment titled with this event.
        page.findViewById(R.id.event_detail_buy).performClick();
        waitForText(shown(BuyEventFragment.class), R.id.buy_event_title, "Barbecue");
    }

    /** Buying is refused when bookings are closed, the event is sold out or full, or to its host. */
    @Test
    public void buyingIsRefused() throws Exception {
        // Three refusals: closed has its reservations ended a minute ago though it starts in an
        // hour; soldOut has the isSoldOut flag; full has persons 8, equal to the default
        // maxPersons of 8.
        long now = System.currentTimeMillis();
        UserExtended host = TestSupport.signUp("Marco", "Bianchi");
        String closed = event(host, "Closed", new JSONObject().put("reservationEndTime", date(now - MINUTE))
                .put("startTime", date(now + 60 * MINUTE)).put("endTime", date(now + 240 * MINUTE))).getString("objectId");
        String soldOut = open(host, "Sold out", new JSONObject().put("isSoldOut", true)).getString("objectId");
        String full = open(host, "Full", new JSONObject().put("persons", 8)).getString("objectId");
        TestSupport.signUp("Anna", "Rossi");
        startHome();
        // refusal() opens each event through a push, taps buy, and returns the toast while the
        // page stays current.
        assertEquals(home.getString(R.string.event_detail_not_reservable), refusal(closed));
        assertEquals(home.getString(R.string.sold_out), refusal(soldOut));
        assertEquals(home.getString(R.string.no_more_seats), refusal(full));

        // Logged in as the host while Home keeps running: the full event is now refused as the
        // host's own event, so that message comes before the one about seats.
        UserExtended.logOut();
        UserExtended.logIn(host.getUsername(), TestSupport.PASSWORD);
        assertEquals(home.getString(R.string.event_detail_own_event), refusal(full));
    }

    @Test
    public void readTheReviews() throws Exception {
        UserExtended host = TestSupport.signUp("Marco", "Bianchi");
        String id = open(host, "Cous cous", new JSONObject()).getString("objectId");
        UserExtended guest = TestSupport.signUp("Luca", "Verdi");
        // The guest books 3 seats at 25 each and, being the last signed up, is the author of the
        // review sent right after.
        reservation(guest, id, 3, 25);
        // Food 4, location 5 and courtesy 3.5 average 12.5 / 3 = 4.17, shown as 4.2.
        review(id, 4, 5, 3.5, LONG_TEXT);
        TestSupport.signUp("Anna", "Rossi");
        startHome();
        View page = openFromExplore(id);
        waitForText(page, R.id.event_detail_rating_text, "4.2");
        page.findViewById(R.id.event_detail_reviews).performClick();
        final View reviews = shown(EventReviews.class);
        waitForText(reviews, R.id.event_reviews_username, "Marco B.");
        View row = firstRow(reviews, R.id.event_reviews_list_reviews);
        waitForText(row, R.id.item_event_reviews_username, "Luca V.");
        waitForText(row, R.id.item_event_reviews_seat_number, "3");
        assertEquals("4.2", text(row, R.id.item_event_reviews_rating_text));
        // For the 4.2 average the row's bar draws 4.5 stars; the courtesy bar draws the 3.5 given.
        assertEquals(4.5f, stars(row, R.id.item_event_reviews_rating), 0f);
        assertEquals("4.0 5.0 3.5", text(row, R.id.item_event_reviews_food_rate_text) + " " + text(row, R.id.item_event_reviews_location_rate_text)
                + " " + text(row, R.id.item_event_reviews_courtesy_rate_text));
        assertEquals(3.5f, stars(row, R.id.item_event_reviews_courtesy_rate), 0f);
        // The review text sits in the row's closed section; opened() expands it before reading it.
        assertEquals(LONG_TEXT, opened(row, R.id.item_event_reviews_text_review));
    }

    @Test
    public void reviewAnEventIAttended() throws Exception {
        UserExtended host = TestSupport.signUp("Marco", "Bianchi");
        // The event ended two hours ago, so the page offers a review to someone who booked.
        String id = finished(host, "Paella").getString("objectId");
        UserExtended me = TestSupport.signUp("Anna", "Rossi");
        reservation(me, id, 2, 25);
        java.util.HashMap<String, Object> follow = new java.util.HashMap<String, Object>();
        follow.put("userId", host.getObjectId());
        // The viewer follows the host through the followUser cloud function, which gives the
        // following count of 1 checked on the form.
        com.parse.ParseCloud.callFunction("followUser", follow);
        startHome();
        // Reached by push rather than through Explore.
        View page = openFromPush(id);
        waitForText(page, R.id.event_detail_price, "€ 25.00");
        waitFor("the review button", visible(page, R.id.event_detail_review_event));
        page.findViewById(R.id.event_detail_review_event).performClick();
        View form = shown(ReviewEvent.class);
        waitForText(form, R.id.review_event_following, "1");
        waitForText(form, R.id.review_event_follower, "0");
        // Wheel index 4 gives 1 + 4 x 0.5 = 3 stars for food and index 8 gives 5 for location; the
        // next test checks this rule step by step.
        pick(form, R.id.review_event__food_wheel_rate, 4);
        pick(form, R.id.review_event_location_wheel_rate, 8);
        assertEquals(3f, stars(form, R.id.review_event_food_rating), 0f);
        assertEquals(5f, stars(form, R.id.review_event_location_rating), 0f);
        ((TextView) form.findViewById(R.id.review_event_text_review)).setText(LONG_TEXT);
        form.findViewById(R.id.review_event_send_review).performClick();
        waitFor("the review sent", toast(R.string.review_sended));

        // The stored Review: author is the viewer, rates follow the wheels, and the untouched
        // courtesy wheel stays at its starting 1.
        JSONObject review = TestSupport.master("GET", "classes/Review?where=" + where("event", pointer("Event", id)), null).getJSONArray("results").getJSONObject(0);
        assertEquals(me.getObjectId(), review.getJSONObject("author").getString("objectId"));
        assertEquals(3, review.getDouble("foodRate"), 0);
        assertEquals(5, review.getDouble("locationRate"), 0);
        assertEquals(1, review.getDouble("cortesyRate"), 0);
        // After sending, Home is back on the event page, where the review button is now gone.
        page = shown(EventDetailFragment.class);
        waitForText(page, R.id.event_detail_username, "Marco B.");
        assertEquals(View.GONE, page.findViewById(R.id.event_detail_review_event).getVisibility());
        page.findViewById(R.id.event_detail_reviews).performClick();
        View row = firstRow(shown(EventReviews.class), R.id.event_reviews_list_reviews);
        waitForText(row, R.id.item_event_reviews_username, "Anna R.");
        assertEquals(LONG_TEXT, text(row, R.id.item_event_reviews_text_review));

        // Back from the event's reviews to the page, then the host profile's rating opens
        // UserReviews, which also lists the new review.
        home.onBackPressed();
        page = shown(EventDetailFragment.class);
        waitForText(page, R.id.event_detail_username, "Marco B.");
        page.findViewById(R.id.event_detail_host).performClick();
        waitForText(shown(ProfileHosterFragment.class), R.id.profile_hoster_expanded_username, "Marco B.");
        home.findViewById(R.id.profile_hoster_rating).performClick();
        waitForText(firstRow(shown(UserReviews.class), R.id.user_reviews_list_reviews), R.id.item_event_reviews_username, "Anna R.");
    }

    /** The review goes only with more than 50 characters; the wheels keep the stars in step. */
    @Test
    public void reviewNeedsMoreThanFiftyCharacters() throws Exception {
        UserExtended host = TestSupport.signUp("Marco", "Bianchi");
        String id = finished(host, "Paella").getString("objectId");
        UserExtended me = TestSupport.signUp("Anna", "Rossi");
        reservation(me, id, 2, 25);
        startHome();
        View page = openFromPush(id);
        waitFor("the review button", visible(page, R.id.event_detail_review_event));
        page.findViewById(R.id.event_detail_review_event).performClick();
        View form = shown(ReviewEvent.class);
        // The courtesy wheel starts at index 0, shown as 1 star.
        assertEquals(1f, stars(form, R.id.review_event_courtesy_rating), 0f);
        // Indexes 1 to 8 give 1.5 up to 5 stars in half steps, for example index 3 gives 1 + 1.5 =
        // 2.5.
        for (int item = 1; item < 9; item++) {
            pick(form, R.id.review_event_courtesy_wheel_rate, item);
            assertEquals(1 + item * 0.5f, stars(form, R.id.review_event_courtesy_rating), 0f);
        }
        pick(form, R.id.review_event_courtesy_wheel_rate, 3);
        assertEquals(2.5f, stars(form, R.id.review_event_courtesy_rating), 0f);

        TextView text = (TextView) form.findViewById(R.id.review_event_text_review);
        // 50 characters padded with spaces is 54 long, yet it is refused with min_char_50, so the
        // length is counted after trimming.
        text.setText("  " + LONG_TEXT.substring(0, 50) + "  ");
        form.findViewById(R.id.review_event_send_review).performClick();
        assertEquals(home.getString(R.string.min_char_50), text.getError().toString());
        // 51 characters pass and the review is sent.
        text.setText(LONG_TEXT.substring(0, 51));
        form.findViewById(R.id.review_event_send_review).performClick();
        waitFor("the review sent", toast(R.string.review_sended));
        // The stored courtesy rate is the wheel's last value, 2.5.
        assertEquals(2.5, TestSupport.master("GET", "classes/Review?where=" + where("event", pointer("Event", id)), null)
                .getJSONArray("results").getJSONObject(0).getDouble("cortesyRate"), 0);
    }

    @Test
    public void hostSeesParticipantsAndRatesAGuest() throws Exception {
        // Both guests sign up before the host, so the host, signed up last, views the page.
        UserExtended luca = TestSupport.signUp("Luca", "Verdi");
        UserExtended sara = TestSupport.signUp("Sara", "Neri");
        UserExtended host = TestSupport.signUp("Marco", "Bianchi");
        String id = finished(host, "Paella").getString("objectId");
        reservation(luca, id, 2, 25);
        // The second booking of the same guest is saved with alreadyBought true; the list merges
        // it into one row of 3 seats, and the total billed is (2 + 1 + 3) x 25 = 150.
        reservation(luca, id, 1, 25);
        reservation(sara, id, 3, 25);
        startHome();
        View page = openFromPush(id);
        waitFor("the participants button", visible(page, R.id.event_detail_participants));
        page.findViewById(R.id.event_detail_participants).performClick();
        View list = shown(ParticipiantsList.class);
        waitForText(list, R.id.participiants_list_fragment_total_billed, "€ 150.00");
        View row = participant(list, "Luca V.", R.id.item_participiants_list_fragment_seat_number, "3");
        participant(list, "Sara N.", R.id.item_participiants_list_fragment_seat_number, "3");
        // Only two rows, one for each guest.
        assertEquals(2, ((ListView) list.findViewById(R.id.participiants_list_fragment_list_expandable)).getCount());
        row.findViewById(R.id.item_participiants_list_fragment_review_button).performClick();
        View form = shown(ReviewParticipant.class);
        waitForText(form, R.id.review_participant_fragment_username, "Luca V.");
        waitForText(form, R.id.review_participant_fragment_title, "PAELLA");
        waitForText(form, R.id.review_participant_fragment_seat_number, "3");
        // Index 6 gives 1 + 6 x 0.5 = 4 stars.
        pick(form, R.id.review_participant_fragment_wheel_rate, 6);
        assertEquals(4f, stars(form, R.id.review_participant_fragment_rating), 0f);
        ((TextView) form.findViewById(R.id.review_participant_fragment_text_review)).setText(LONG_TEXT);
        form.findViewById(R.id.review_participant_fragment_send_review).performClick();
        waitFor("the feedback saved", toast(R.string.review_sended));
        // The Feedback row is about the rated guest, written by the host, with rate 4.
        JSONObject feedback = TestSupport.master("GET", "classes/Feedback?where=" + where("user", pointer("_User", luca.getObjectId())), null).getJSONArray("results").getJSONObject(0);
        assertEquals(4, feedback.getDouble("rate"), 0);
        assertEquals(host.getObjectId(), feedback.getJSONObject("author").getString("objectId"));

        // Back on the list, the rated row shows 4.0, hides its review button and holds the
        // feedback text in its closed section.
        row = participant(shown(ParticipiantsList.class), "Luca V.", R.id.item_participiants_list_fragment_rating_text, "4.0");
        assertEquals(View.GONE, row.findViewById(R.id.item_participiants_list_fragment_review_button).getVisibility());
        assertEquals(LONG_TEXT, opened(row, R.id.item_participiants_list_fragment_expanded));
    }

    /** UserFeedback lists the feedback the user gave, from the participants' list of the host. */
    @Test
    public void guestFeedbackList() throws Exception {
        UserExtended other = TestSupport.signUp("Paolo", "Gialli");
        UserExtended luca = TestSupport.signUp("Luca", "Verdi");
        // Feedback written by the guest about another user, stored directly with status 1.
        JSONObject given = new JSONObject().put("author", pointer("_User", luca.getObjectId())).put("user", pointer("_User", other.getObjectId()))
                .put("rate", 3.5).put("review", LONG_TEXT).put("status", 1);
        TestSupport.master("POST", "classes/Feedback", given);
        UserExtended host = TestSupport.signUp("Marco", "Bianchi");
        String id = finished(host, "Paella").getString("objectId");
        reservation(luca, id, 2, 25);
        startHome();
        View page = openFromPush(id);
        waitFor("the participants button", visible(page, R.id.event_detail_participants));
        page.findViewById(R.id.event_detail_participants).performClick();
        // Tapping the guest's name opens UserFeedback, which lists what that guest wrote, so its
        // row shows the other user's name and rate 3.5.
        participant(shown(ParticipiantsList.class), "Luca V.", R.id.item_participiants_list_fragment_username, "Luca V.").findViewById(R.id.item_participiants_list_fragment_username).performClick();
        View feedback = shown(UserFeedback.class);
        waitForText(feedback, R.id.user_reviews_username, "Luca V.");
        View row = firstRow(feedback, R.id.user_reviews_list_reviews);
        waitForText(row, R.id.item_participiants_list_fragment_username, "Paolo G.");
        assertEquals("3.5", text(row, R.id.item_participiants_list_fragment_rating_text));
        assertEquals(LONG_TEXT, opened(row, R.id.item_participiants_list_fragment_expanded));
    }

    @Test
    public void reviewsOfAUser() throws Exception {
        UserExtended host = TestSupport.signUp("Marco", "Bianchi");
        // The open event is how the host's profile is reached from Explore; the finished one
        // carries the review.
        String first = open(host, "Paella", new JSONObject()).getString("objectId");
        String second = finished(host, "Tajine").getString("objectId");
        UserExtended luca = TestSupport.signUp("Luca", "Verdi");
        reservation(luca, second, 2, 25);
        // Rates 2, 3 and 4 average 3.0, which both the host's profile and the review row show.
        review(second, 2, 3, 4, LONG_TEXT);
        TestSupport.signUp("Anna", "Rossi");
        startHome();
        View page = openFromExplore(first);
        page.findViewById(R.id.event_detail_host).performClick();
        waitForText(shown(ProfileHosterFragment.class), R.id.profile_hoster_rating_text, "3.0");
        home.findViewById(R.id.profile_hoster_rating).performClick();
        View reviews = shown(UserReviews.class);
        waitForText(reviews, R.id.user_reviews_username, "Marco B.");
        View row = firstRow(reviews, R.id.user_reviews_list_reviews);
        waitForText(row, R.id.item_event_reviews_username, "Luca V.");
        waitForText(row, R.id.item_event_reviews_seat_number, "2");
        assertEquals("3.0", text(row, R.id.item_event_reviews_rating_text));

    }

    /** A host without a surname: their reviews and the event's reviews show the rest of the header. */
    @Test
    public void hostWithoutSurname() throws Exception {
        // Signed up with a null surname; the header must still fill the following count on both
        // review pages.
        UserExtended host = TestSupport.signUp("Marco", null);
        String id = open(host, "Polenta", new JSONObject()).getString("objectId");
        TestSupport.signUp("Anna", "Rossi");
        startHome();
        View page = openFromExplore(id);
        page.findViewById(R.id.event_detail_host).performClick();
        shown(ProfileHosterFragment.class);
        home.findViewById(R.id.profile_hoster_rating).performClick();
        View reviews = shown(UserReviews.class);
        waitForText(reviews, R.id.user_reviews_following, "0");
        // Two backs: from UserReviews to the profile, then from the profile to the event page.
        home.onBackPressed();
        home.onBackPressed();
        shown(EventDetailFragment.class).findViewById(R.id.event_detail_reviews).performClick();
        reviews = shown(EventReviews.class);
        waitForText(reviews, R.id.event_reviews_following, "0");
    }

    /** A guest whose surname is empty: the host opens the guest's feedback and the review form. */
    @Test
    public void guestWithEmptySurname() throws Exception {
        // An empty surname leaves the participant's name text empty, so rows are matched by the
        // empty name together with the seat count.
        UserExtended luca = TestSupport.signUp("Luca", "");
        UserExtended host = TestSupport.signUp("Marco", "Bianchi");
        String id = finished(host, "Paella").getString("objectId");
        reservation(luca, id, 2, 25);
        startHome();
        View page = openFromPush(id);
        waitFor("the participants button", visible(page, R.id.event_detail_participants));
        page.findViewById(R.id.event_detail_participants).performClick();
        final View row = participant(shown(ParticipiantsList.class), "", R.id.item_participiants_list_fragment_seat_number, "2");
        // The name's click listener is waited on by itself, since the row can be drawn before the
        // listener is set.
        waitFor("the name tappable", new Callable<Boolean>() {
            public Boolean call() {
                return row.findViewById(R.id.item_participiants_list_fragment_username).hasOnClickListeners();
            }
        });
        row.findViewById(R.id.item_participiants_list_fragment_username).performClick();
        View feedback = shown(UserFeedback.class);
        waitForText(feedback, R.id.user_reviews_following, "0");
        home.onBackPressed();
        participant(shown(ParticipiantsList.class), "", R.id.item_participiants_list_fragment_seat_number, "2")
                .findViewById(R.id.item_participiants_list_fragment_review_button).performClick();
        View form = shown(ReviewParticipant.class);
        waitForText(form, R.id.review_participant_fragment_title, "PAELLA");
        waitForText(form, R.id.review_participant_fragment_seat_number, "2");
        assertEquals("", text(form, R.id.review_participant_fragment_username));
    }

    /** Home recreated by the system on a host's reviews: Home shows, and back leads to the reviews page, empty. */
    @Test
    public void recreatedOnUserReviews() throws Exception {
        UserExtended host = TestSupport.signUp("Marco", "Bianchi");
        String id = open(host, "Polenta", new JSONObject()).getString("objectId");
        TestSupport.signUp("Anna", "Rossi");
        startHome();
        openFromExplore(id).findViewById(R.id.event_detail_host).performClick();
        shown(ProfileHosterFragment.class);
        home.findViewById(R.id.profile_hoster_rating).performClick();
        shown(UserReviews.class);
        // recreate() returns a new Home, so the field is replaced; the new instance shows
        // HomeFragment, and back then reaches UserReviews with an empty username.
        home = controller.recreate().get();
        shown(HomeFragment.class);
        home.onBackPressed();
        assertEquals("", text(shown(UserReviews.class), R.id.user_reviews_username));
    }

    // ---- the app's start and the ways to the page ----

    private void startHome() throws Exception {
        Intent next = TestSupport.nextStarted(Robolectric.buildActivity(Splash.class).setup().get());
        // The controller is kept because openFromPush delivers intents through newIntent and a
        // test recreates Home with it.
        controller = Robolectric.buildActivity(Home.class, next).setup();
        home = controller.get();
    }

    private View openFromExplore(final String eventId) throws Exception {
        // A one-element array so that the anonymous Callable can store the position it found.
        final int[] row = {-1};
        waitFor("the event's row in Explore", new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) home.findViewById(R.id.explore_grid);
                // Until Explore has built its list and adapter, keep waiting.
                if (list == null || list.getAdapter() == null) return false;
                // Items that are not Events are skipped; if the id matched more than once, the
                // last position would win.
                for (int i = 0; i < list.getAdapter().getCount(); i++)
                    if (list.getAdapter().getItem(i) instanceof Event && eventId.equals(((Event) list.getAdapter().getItem(i)).getObjectId())) row[0] = i;
                return row[0] >= 0;
            }
        });
        ListView list = (ListView) home.findViewById(R.id.explore_grid);
        // The row view is built from the adapter for the click, since the row may not be laid out
        // on screen.
        list.performItemClick(list.getAdapter().getView(row[0], null, list), row[0], row[0]);
        return shown(EventDetailFragment.class);
    }

    /** A push about the event arrives; the user taps its notification. */
    private View openFromPush(String eventId) throws Exception {
        // A NEW_REVIEW push with the event id as actionId; PushReceiver posts a notification, read
        // back under the id NOTIFICATION_COUNT.
        JSONObject data = new JSONObject().put("action", PushReceiver.NEW_REVIEW).put("actionId", eventId).put("alert", "New review");
        new PushReceiver().onReceive(home, new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", data.toString()));
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(PushReceiver.NOTIFICATION_COUNT);
        // The intent saved in the notification's PendingIntent is delivered to the running Home
        // through newIntent, as a tap on the notification would do.
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        return shown(EventDetailFragment.class);
    }

    /** The toast shown when buying from the event's page, or null. */
    private String refusal(String eventId) throws Exception {
        View page = openFromPush(eventId);
        waitForText(page, R.id.event_detail_username, "Marco B.");
        page.findViewById(R.id.event_detail_buy).performClick();
        // One second of looper time lets the toast appear; the event page must still be current,
        // so buying went no further.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(FragmentsHelper.getActualFragment(home) instanceof EventDetailFragment);
        String toast = TestSupport.toast();
        // Back to the previous screen so that the next call starts from the same place.
        home.onBackPressed();
        return toast;
    }

    /** Waits until the fragment of that class is Home's current one with its view, returns the view. */
    private View shown(final Class<? extends Fragment> type) throws Exception {
        waitFor(type.getSimpleName() + " shown", new Callable<Boolean>() {
            public Boolean call() {
                Fragment f = FragmentsHelper.getActualFragment(home);
                ViewGroup container = (ViewGroup) home.findViewById(R.id.container_fragment_home_activity);
                // The container must hold exactly this fragment's view, so a fragment still
                // attached while leaving keeps it waiting.
                return type.isInstance(f) && f.getView() != null && container.getChildCount() == 1 && container.getChildAt(0) == f.getView();
            }
        });
        return FragmentsHelper.getActualFragment(home).getView();
    }

    private void screen(String name) throws Exception {
        TestSupport.endAnimations(home.getWindow().getDecorView());
        TestSupport.saveScreen(home, name);
    }

    private void tap(final View page, int button, String after) throws Exception {
        // The host's username appearing marks the page's data as loaded before the button is
        // clicked.
        waitFor("the counts", new Callable<Boolean>() {
            public Boolean call() {
                return page.findViewById(R.id.event_detail_username) != null && text(page, R.id.event_detail_username).length() > 0;
            }
        });
        page.findViewById(button).performClick();
        waitForText(page, button, after);
    }

    /** Taps values beside the wheel's current one (two at most either side are in sight) until that index is current. */
    private void pick(View form, int wheelId, int item) throws Exception {
        WheelHorizontalView wheel = (WheelHorizontalView) form.findViewById(wheelId);
        // At most 8 taps. Each lands at the centre plus an offset of width / 5 for every item,
        // clamped to 2 items either way: from index 0 to index 4 the first tap is at width / 2 + 2
        // x width / 5, that is 0.9 of the width, and moves two items.
        for (int taps = 0; taps < 8 && wheel.getCurrentItem() != item; taps++) {
            float x = wheel.getWidth() / 2f + Math.max(-2, Math.min(2, item - wheel.getCurrentItem())) * wheel.getWidth() / 5f;
            long t = SystemClock.uptimeMillis();
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, wheel.getHeight() / 2f, 0));
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, wheel.getHeight() / 2f, 0));
            // Half a second of looper time for the wheel to finish scrolling before its current
            // item is read again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        // Fails when eight taps did not reach the index.
        assertEquals(item, wheel.getCurrentItem());
    }

    /** The rating a star bar shows: full stars count 1, half stars 0.5. */
    private float stars(View root, int id) {
        ViewGroup bar = (RatingbarCustom) root.findViewById(id);
        float rate = 0;
        for (int i = 0; i < bar.getChildCount(); i++) {
            // Each star is matched by ConstantState identity against the full and half drawables
            // in three colour variants; empty stars add nothing.
            Object star = ((ImageView) bar.getChildAt(i)).getDrawable().getConstantState();
            for (int full : new int[] {R.drawable.rating_full, R.drawable.rating_full_primary, R.drawable.rating_full_inverse})
                if (home.getDrawable(full).getConstantState() == star) rate += 1;
            for (int half : new int[] {R.drawable.rating_half, R.drawable.rating_half_primary, R.drawable.rating_half_inverse})
                if (home.getDrawable(half).getConstantState() == star) rate += 0.5f;
        }
        return rate;
    }

    /** Waits for the participant's row showing that text, in the list as it is drawn now. */
    private View participant(final View list, final String name, final int id, final String expected) throws Exception {
        final View[] row = new View[1];
        waitFor("the row of " + name + " with '" + expected + "'", new Callable<Boolean>() {
            public Boolean call() {
                ListView rows = (ListView) list.findViewById(R.id.participiants_list_fragment_list_expandable);
                // Searches only the rows laid out now; a row must match both the name and the
                // expected text in the given view, so it waits until the data behind that text has
                // loaded.
                for (int i = 0; i < rows.getChildCount(); i++)
                    if (name.equals(text(rows.getChildAt(i), R.id.item_participiants_list_fragment_username)) && expected.equals(text(rows.getChildAt(i), id)))
                        row[0] = rows.getChildAt(i);
                return row[0] != null;
            }
        });
        return row[0];
    }

    /** The text in a row's closed section, once a tap on the row's header has opened it. */
    private String opened(View row, int id) throws Exception {
        final ExpandableLayout expandable = (ExpandableLayout) row;
        // The section starts hidden; the first child is the header, and its click opens the
        // section.
        assertFalse(row.findViewById(id).isShown());
        expandable.getChildAt(0).performClick();
        waitFor("the section opened", new Callable<Boolean>() {
            public Boolean call() {
                return expandable.isOpened();
            }
        });
        assertTrue(row.findViewById(id).isShown());
        return text(row, id);
    }

    /** Waits for the list's first row. */
    private View firstRow(View page, int listId) throws Exception {
        final ViewGroup rows = (ViewGroup) page.findViewById(listId);
        // The first laid-out child counts as the first row.
        waitFor("a row", new Callable<Boolean>() {
            public Boolean call() {
                return rows.getChildCount() > 0;
            }
        });
        return rows.getChildAt(0);
    }

    private Callable<Boolean> visible(final View page, final int id) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return page.findViewById(id).getVisibility() == View.VISIBLE;
            }
        };
    }

    private Callable<Boolean> toast(final int text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return home.getString(text).equals(TestSupport.toast());
            }
        };
    }

    private View lastDialog() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** A fake app of that package that takes shared text. */
    private static void install(String pkg) {
        // A component named after the package with .Share, which accepts ACTION_SEND of text/plain
        // in the default category, the category that startActivity's implicit intents need.
        ComponentName activity = new ComponentName(pkg, pkg + ".Share");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // Rethrown unchecked so that callers need no throws clause.
            throw new RuntimeException(e);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void waitForText(final View root, final int id, final String expected) throws Exception {
        waitFor("'" + expected + "'", new Callable<Boolean>() {
            public Boolean call() {
                return expected.equals(text(root, id));
            }
        });
    }

    /** Waits with the clock running (the app posts delayed work). */
    private static void waitFor(String what, final Callable<Boolean> condition) throws Exception {
        TestSupport.waitFor(what, 60, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // 50 ms of main-looper time on each try lets posted and delayed runnables run
                // before the condition is checked.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                return condition.call();
            }
        });
    }

    // ---- data, set up with the master key as the author's app and the backend would have saved it ----

    private static JSONObject pointer(String className, String id) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", id);
    }

    private static JSONObject relation(String className, String id) throws Exception {
        // An AddRelation operation; put into a POSTed object, it creates the relation with that
        // one object.
        return new JSONObject().put("__op", "AddRelation").put("objects", new JSONArray().put(pointer(className, id)));
    }

    private static String where(String key, Object value) throws Exception {
        // URL-encoded JSON for a where= parameter, for example {"name":"Nuts"}.
        return URLEncoder.encode(new JSONObject().put(key, value).toString(), "UTF-8");
    }

    private static JSONArray related(String className, String ownerClass, String ownerId, String key) throws Exception {
        JSONObject relatedTo = new JSONObject().put("object", pointer(ownerClass, ownerId)).put("key", key);
        // The rows of className found in the owner object's relation named key, through
        // $relatedTo.
        return TestSupport.master("GET", "classes/" + className + "?where=" + where("$relatedTo", relatedTo), null).getJSONArray("results");
    }

    private static JSONObject date(long millis) throws Exception {
        // The backend's Date value: ISO-8601 in UTC with milliseconds, for example
        // 2000-01-01T12:00:00.000Z.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JSONObject().put("__type", "Date").put("iso", iso.format(new Date(millis)));
    }

    private static String first(String path) throws Exception {
        // Adds limit=1 after & or ?, depending on whether the path already has a query; throws
        // when nothing matches.
        return TestSupport.master("GET", path + (path.contains("?") ? "&" : "?") + "limit=1", null).getJSONArray("results").getJSONObject(0).getString("objectId");
    }

    /** A published event of the author in the default currency, readable by all; fields add or replace. */
    private static JSONObject event(UserExtended author, String title, JSONObject fields) throws Exception {
        // Public read, with read and write for the author.
        JSONObject acl = new JSONObject().put("*", new JSONObject().put("read", true))
                .put(author.getObjectId(), new JSONObject().put("read", true).put("write", true));
        // Defaults: the default Currency and the Dinner Type, each looked up, price 25, persons 0,
        // seats from 2 to 8, city Milano.
        JSONObject event = new JSONObject().put("title", title).put("status", 1).put("ACL", acl)
                .put("author", pointer("_User", author.getObjectId()))
                .put("currency", pointer("Currency", first("classes/Currency?where=" + where("isDefault", true))))
                .put("type", pointer("Type", first("classes/Type?where=" + where("name", "Dinner"))))
                .put("price", 25).put("persons", 0).put("minPersons", 2).put("maxPersons", 8).put("city", "Milano");
        // Each caller field replaces the default of the same key.
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            event.put(key, fields.get(key));
        }
        JSONObject saved = TestSupport.master("POST", "classes/Event", event);
        // Kept for deleteEvents after the test.
        events.add(saved.getString("objectId"));
        return saved;
    }

    /** Bookings open for four more minutes, starting in five: first in Explore, which lists by start time. */
    private static JSONObject open(UserExtended author, String title, JSONObject fields) throws Exception {
        long now = System.currentTimeMillis();
        // Reservations end at +4 min, the start is at +5 min and the end at +185 min, three hours
        // after the start; these overwrite any of the same keys the caller passed.
        fields.put("startTime", date(now + 5 * MINUTE)).put("reservationEndTime", date(now + 4 * MINUTE)).put("endTime", date(now + 185 * MINUTE));
        return event(author, title, fields);
    }

    private static JSONObject finished(UserExtended author, String title) throws Exception {
        long now = System.currentTimeMillis();
        // Reservations closed at -300 min, start at -240 min, end at -120 min: the event is over.
        return event(author, title, new JSONObject().put("reservationEndTime", date(now - 300 * MINUTE))
                .put("startTime", date(now - 240 * MINUTE)).put("endTime", date(now - 120 * MINUTE)));
    }

    /** A booking as the app saves it (a user's later ones are alreadyBought); the backend adds it to the event. */
    private static void reservation(UserExtended guest, String eventId, int seats, int price) throws Exception {
        JSONObject booking = new JSONObject().put("user", pointer("_User", guest.getObjectId())).put("event", pointer("Event", eventId));
        // Checks for an earlier booking of the same user and event before the counts are added;
        // put then changes that same object into the POST body.
        boolean again = TestSupport.master("GET", "classes/Reservation?where=" + URLEncoder.encode(booking.toString(), "UTF-8"), null)
                .getJSONArray("results").length() > 0;
        // total is seats x price, for example 3 x 25 = 75.
        TestSupport.master("POST", "classes/Reservation", booking.put("numberPersons", seats).put("pricePerPerson", price)
                .put("total", seats * price).put("status", 0).put("alreadyBought", again));
    }

    /** The current user reviews the event through the backend's function, as ReviewEvent does. */
    private static void review(String eventId, double food, double location, double courtesy, String text) throws Exception {
        java.util.HashMap<String, Object> params = new java.util.HashMap<String, Object>();
        params.put("eventId", eventId);
        params.put("foodRate", food);
        params.put("locationRate", location);
        params.put("cortesyRate", courtesy);
        params.put("review", text);
        // Runs as the current Parse user, so the review's author is whoever signed up or logged in
        // last.
        com.parse.ParseCloud.callFunction("createReview", params);
    }

    /** A picture of that colour uploaded as a Photo's original. */
    private static String photo(int color) throws Exception {
        // A 60x40 ARGB bitmap filled with one colour and compressed to PNG.
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Posted to the backend's files endpoint through a plain HttpURLConnection with the
        // application and master-key headers.
        HttpURLConnection c = (HttpURLConnection) new URL(TestSupport.BACKEND + "files/photo.png").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
        c.setRequestProperty("X-Parse-Master-Key", "seating-master-key");
        c.setRequestProperty("Content-Type", "image/png");
        c.setDoOutput(true);
        c.getOutputStream().write(png.toByteArray());
        InputStream in = c.getInputStream();
        // The \A delimiter makes Scanner read the whole response as one token; the returned name
        // and url form the File value.
        JSONObject file = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        JSONObject original = new JSONObject().put("__type", "File").put("name", file.getString("name")).put("url", file.getString("url"));
        // The Photo row is primary, first in order, and has the uploaded file as its original.
        return TestSupport.master("POST", "classes/Photo", new JSONObject().put("original", original).put("isPrimary", true).put("order", 0)).getString("objectId");
    }
}
