/*
 * Robolectric tests that seed events and reservations on a backend and drive Home's Purchased tab
 * into EventDetailPurchasedFragment. Each test creates an event with a time-based title and books
 * it with book(), which saves a Reservation and links it to the guest. It then opens the booking
 * with openBooking, which chains purchasedList, row and waitForBooking; each of these polls for up
 * to 60 seconds because the views fill asynchronously. Assertions read both the views and the
 * backend through master-key REST requests. After each test, deleteEvents removes the events that
 * event() created.
 */
package me.garrevia.seating.FragmentsActivityHome;

import static me.garrevia.seating.FragmentsActivityHome.BuyEventFragmentTest.event;
import static me.garrevia.seating.FragmentsActivityHome.BuyEventFragmentTest.find;
import static me.garrevia.seating.FragmentsActivityHome.BuyEventFragmentTest.shown;
import static me.garrevia.seating.FragmentsActivityHome.BuyEventFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.parse.ParseObject;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.Activities.PayPalPaymentActivity;
import me.garrevia.seating.Activities.Splash;
import me.garrevia.seating.FragmentsActivityHome.ProfileOwn.Purchased;
import me.garrevia.seating.FragmentsHelper;
import me.garrevia.seating.ObjectsParse.Currency;
import me.garrevia.seating.ObjectsParse.Event;
import me.garrevia.seating.ObjectsParse.Reservation;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.TestSupport;

/**
 * A guest's bookings: the Purchased tab, the booking's page (seats and totals, host, address,
 * phone, instructions), cancelling it and buying more seats.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventDetailPurchasedFragmentTest {

    @Before
    public void device() {
        TestSupport.device();
    }

    /** Deletes the events that BuyEventFragmentTest.event() wrote for this test. */
    @After
    public void deleteEvents() throws Exception {
        new BuyEventFragmentTest().deleteEvents();
    }

    /** On a tall screen, so that the picture target/event_detail_purchased.png holds the whole page. */
    @Test
    @Config(qualifiers = "h1100dp")
    public void purchasedOpensTheBookingWithItsDetails() throws Exception {
        UserExtended host = BuyEventFragmentTest.host();
        // Only the Facebook profile is set, so the Twitter button is expected to be dimmed and the
        // Facebook button has a URL to open.
        host.setFacebookProfile("https://facebook.example/marco");
        host.save();
        // The nanoTime suffix keeps the title distinct from events left by other runs.
        String eventId = event(host, "Booked " + System.nanoTime(), new JSONObject()).getString("objectId");
        UserExtended guest = TestSupport.signUp("Anna", "Rossi");
        // Two reservations for one event, the second flagged alreadyBought as a later purchase;
        // the booking page must then list both rows.
        book(guest, eventId, 2, false);
        book(guest, eventId, 1, true);
        FragmentActivity home = home();
        home.findViewById(R.id.menu_buyed_button).performClick();
        final View booking = openBooking(home, eventId, 2);
        // The screenshot is taken only after openBooking has waited for every row and the host's
        // name, so the picture shows a filled page.
        BuyEventFragmentTest.screen(home, "event_detail_purchased");

        ViewGroup rows = (ViewGroup) booking.findViewById(R.id.event_detail_purchased_reservation_list);
        HashSet<String> seen = new HashSet<String>();
        // Rows are gathered into a set because their order is not asserted; each key is "seats
        // price", e.g. 2 seats at 20 each gives "2 € 40.00".
        for (int i = 0; i < rows.getChildCount(); i++)
            seen.add(text(rows.getChildAt(i), R.id.event_detail_purchased_number_seats) + " " + text(rows.getChildAt(i), R.id.event_detail_purchased_price));
        assertEquals(new HashSet<String>(Arrays.asList("2 € 40.00", "1 € 20.00")), seen);
        assertEquals("Marco B.", text(booking, R.id.event_detail_purchased_username));
        // The persons count 3 is the sum of the two reservations, 2 + 1.
        assertEquals("3", text(booking, R.id.event_detail_purchased_event_persons));
        assertEquals("Milano - Via Dante, 12", text(booking, R.id.event_detail_purchased_address));
        assertEquals("+39 02 1234567", text(booking, R.id.event_detail_purchased_phone));
        assertEquals("Ring twice", text(booking, R.id.event_detail_purchased_instructions));
        assertEquals(0.5f, booking.findViewById(R.id.event_detail_purchased_twitter_profile).getAlpha(), 0.01);
        booking.findViewById(R.id.event_detail_purchased_facebook_profile).performClick();
        // Robolectric records the intent the click started without launching it, so its action and
        // data can be checked.
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://facebook.example/marco", browser.getDataString());
    }

    @Test
    public void cancellingTheBookingTakesItOffThePurchasedTab() throws Exception {
        String eventId = event(BuyEventFragmentTest.host(), "Cancel " + System.nanoTime(), new JSONObject()).getString("objectId");
        UserExtended guest = TestSupport.signUp("Anna", "Rossi");
        // Both reservations are kept so the test can check that cancelling reaches each of them,
        // not only the first.
        String first = book(guest, eventId, 2, false), more = book(guest, eventId, 1, true);
        final FragmentActivity home = home();
        home.findViewById(R.id.menu_profile).performClick();
        shown(home, ProfileOwnFragment.class);
        // Child 0 of the pager's tab view holds the tab buttons; index 2 is the Purchased tab,
        // which purchasedList then finds.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) home.findViewById(R.id.profile_own_pager_tab)).getChildAt(0);
        tabs.getChildAt(2).performClick();
        View booking = openBooking(home, eventId, 2);

        Dialog confirm = cancelDialog(booking);
        // This event's cancelEndTime has not passed, so the MAJOR text is expected, not the MINOR
        // text that the late-cancel test checks.
        assertEquals(home.getString(R.string.KEY_CANCEL_RESERVATION_END_TIME_MAJOR), text(confirm.getWindow().getDecorView(), R.id.dialog_double_buttons_content));
        confirm.findViewById(R.id.dialog_double_buttons_ok).performClick();
        shown(home, ProfileOwnFragment.class);
        for (String id : new String[] {first, more})
            assertEquals(2, TestSupport.master("GET", "classes/Reservation/" + id, null).getInt("status"));
        // Once both reservations are cancelled, the event's persons count falls back to 0.
        assertEquals(0, TestSupport.master("GET", "classes/Event/" + eventId, null).getInt("persons"));
        final View list = purchasedList(home);
        // The tab reloads asynchronously after the cancel, so the test polls until the empty-list
        // view shows.
        TestSupport.waitFor("the Purchased tab reloaded", 60, new Callable<Boolean>() {
            public Boolean call() { return list.findViewById(R.id.profile_own_no_events).getVisibility() == View.VISIBLE; }
        });
    }

    /**
     * A booking whose event has started opens the event's page; after cancelEndTime the cancel
     * dialog says so, and backing out of it cancels nothing.
     */
    @Test
    public void startedBookingOpensTheEventAndLateCancellingWarns() throws Exception {
        long now = System.currentTimeMillis();
        UserExtended host = BuyEventFragmentTest.host();
        // A startTime a minute in the past makes this event already started; the other event has a
        // cancelEndTime a minute past instead.
        String started = event(host, "Started " + now, new JSONObject().put("startTime", new Date(now - 60000L))).getString("objectId");
        String late = event(host, "Late " + now, new JSONObject().put("cancelEndTime", new Date(now - 60000L))).getString("objectId");
        UserExtended guest = TestSupport.signUp("Anna", "Rossi");
        book(guest, started, 1, false);
        String id = book(guest, late, 2, false);
        FragmentActivity home = home();
        home.findViewById(R.id.menu_buyed_button).performClick();
        ListView list = (ListView) purchasedList(home).findViewById(R.id.list_on_sale);
        // A row of an event that has started opens EventDetailFragment rather than the booking
        // page.
        list.performItemClick(null, row(list, started), 0);
        shown(home, EventDetailFragment.class);
        // Back returns to the Purchased list, so the late booking can be opened from the same
        // list.
        home.onBackPressed();

        View booking = openBooking(home, late, 1);
        Dialog confirm = cancelDialog(booking);
        assertEquals(home.getString(R.string.KEY_CANCEL_RESERVATION_END_TIME_MINOR), text(confirm.getWindow().getDecorView(), R.id.dialog_double_buttons_content));
        // Backing out only closes the dialog; the page stays and the reservation keeps status 0.
        confirm.findViewById(R.id.dialog_double_buttons_cancel).performClick();
        assertFalse(confirm.isShowing());
        assertTrue(FragmentsHelper.getActualFragment(home) instanceof EventDetailPurchasedFragment);
        assertEquals(0, TestSupport.master("GET", "classes/Reservation/" + id, null).getInt("status"));
    }

    @Test
    public void buyingMoreSeatsAddsToTheBookingUntilFull() throws Exception {
        // With maxPersons 3 and 1 seat booked, 2 seats are left, which the buy screen must show.
        String eventId = event(BuyEventFragmentTest.host(), "More " + System.nanoTime(), new JSONObject().put("maxPersons", 3)).getString("objectId");
        UserExtended guest = TestSupport.signUp("Anna", "Rossi");
        book(guest, eventId, 1, false);
        final FragmentActivity home = home();
        home.findViewById(R.id.menu_buyed_button).performClick();
        View booking = openBooking(home, eventId, 1);
        booking.findViewById(R.id.event_detail_purchased_rebuy).performClick();
        TestSupport.waitFor("the buy screen", 60, new Callable<Boolean>() {
            public Boolean call() { return text(home, R.id.buy_event_seats_left).equals("2 seats left"); }
        });
        home.findViewById(R.id.buy_event_more).performClick();
        // The payment intent is captured and its payKey read, then it is marked paid on the
        // backend before the payment page starts, so the close-window load for that payKey reports
        // STATUS_SUCCESS.
        Intent payment = BuyEventFragmentTest.pay(home);
        String payKey = BuyEventFragmentTest.payment(payment).getString("payKey");
        BuyEventFragmentTest.markPaid(payment);
        PayPalPaymentActivity page = (PayPalPaymentActivity) TestSupport.start(payment);
        WebView web = (WebView) page.findViewById(R.id.paypal_payment_webview);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:1337/paypal/webapps/adaptivepayment/flow/closewindow?paykey=" + payKey);
        assertEquals(BuyEventFragment.STATUS_SUCCESS, BuyEventFragmentTest.result(home, payment, page));

        // The new purchase adds a second reservation row to the same booking page.
        booking = waitForBooking(home, 2);
        JSONObject reservation = BuyEventFragmentTest.reservation(payKey);
        assertTrue(reservation.getBoolean("alreadyBought"));
        // The new reservation holds 2 seats, so the event reaches 1 + 2 = 3, its maximum.
        assertEquals(2, reservation.getInt("numberPersons"));
        assertEquals("3", text(booking, R.id.event_detail_purchased_event_persons));
        // With the event full, buying more only shows the no_more_seats toast and the booking page
        // stays.
        booking.findViewById(R.id.event_detail_purchased_rebuy).performClick();
        assertEquals(home.getString(R.string.no_more_seats), TestSupport.toast());
        assertTrue(FragmentsHelper.getActualFragment(home) instanceof EventDetailPurchasedFragment);
    }

    /** Home recreated by the system on the booking's page: Home shows, and back leads to the booking's page, empty. */
    @Test
    public void recreatedOnTheBooking() throws Exception {
        String eventId = event(BuyEventFragmentTest.host(), "Recreated " + System.nanoTime(), new JSONObject()).getString("objectId");
        book(TestSupport.signUp("Anna", "Rossi"), eventId, 1, false);
        // A controller is kept, rather than only the activity, so that recreate() can simulate the
        // system rebuilding Home.
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class, TestSupport.nextStarted(Robolectric.buildActivity(Splash.class).setup().get())).setup();
        controller.get().findViewById(R.id.menu_buyed_button).performClick();
        openBooking(controller.get(), eventId, 1);
        FragmentActivity home = controller.recreate().get();
        shown(home, HomeFragment.class);
        home.onBackPressed();
        // After recreation the restored booking page has an empty host name: its details are not
        // loaded again.
        assertEquals("", text(shown(home, EventDetailPurchasedFragment.class).getView(), R.id.event_detail_purchased_username));
    }

    /** A paid booking as BuyEventFragment leaves it, saved by the signed-in guest. */
    private static String book(UserExtended guest, String eventId, int seats, boolean alreadyBought) throws Exception {
        // The default currency is looked up on the backend; if there is none, getJSONObject(0)
        // throws and the booking is not saved.
        JSONArray currency = find("Currency", "{\"isDefault\":true}");
        Reservation reservation = new Reservation();
        reservation.setUser(guest);
        // The event is referenced by its id alone, without fetching it.
        reservation.setEvent(ParseObject.createWithoutData(Event.class, eventId));
        reservation.setNumberPersons(seats);
        reservation.setPricePerPerson(20);
        // The total is derived from 20 per seat, e.g. 2 seats give 40, which the page shows as "€
        // 40.00".
        reservation.setTotal(20 * seats);
        reservation.setCurrency(ParseObject.createWithoutData(Currency.class, currency.getJSONObject(0).getString("objectId")));
        reservation.setPayPalEmail("host@example.com");
        // nanoTime keeps each payKey unique across bookings.
        reservation.setPayKey("AP-TEST" + System.nanoTime());
        // Status 0 is the value that cancelling changes to 2.
        reservation.setStatus(0);
        reservation.setAlreadyBought(alreadyBought);
        reservation.save();
        // The guest is saved again so that the new reservation is also stored in the guest's
        // purchased events.
        guest.getPurchasedEvents().add(reservation);
        guest.save();
        return reservation.getObjectId();
    }

    private static FragmentActivity home() throws Exception {
        // Splash is set up, the intent it started next is taken, and that activity is started and
        // used as Home.
        return (FragmentActivity) TestSupport.start(TestSupport.nextStarted(Robolectric.buildActivity(Splash.class).setup().get()));
    }

    /** The list of the Purchased tab of the profile shown. */
    private static View purchasedList(FragmentActivity home) throws Exception {
        final ProfileOwnFragment profile = shown(home, ProfileOwnFragment.class);
        // A one-element array lets the anonymous Callable hand back the view, since the local
        // variables it captures must be final.
        final View[] page = new View[1];
        TestSupport.waitFor("the Purchased tab", 60, new Callable<Boolean>() {
            public Boolean call() {
                // getFragments can be null before any child fragment is added, so it is checked
                // before the loop.
                if (profile.getChildFragmentManager().getFragments() != null)
                    for (Fragment f : profile.getChildFragmentManager().getFragments())
                        if (f instanceof Purchased && f.getView() != null) page[0] = f.getView();
                return page[0] != null;
            }
        });
        return page[0];
    }

    /** Taps the event's row in the Purchased tab and waits for the booking with its reservations. */
    private static View openBooking(FragmentActivity home, String eventId, int reservations) throws Exception {
        ListView list = (ListView) purchasedList(home).findViewById(R.id.list_on_sale);
        list.performItemClick(null, row(list, eventId), 0);
        return waitForBooking(home, reservations);
    }

    /** Waits for the row of the event's booking in the Purchased list. */
    private static int row(final ListView list, final String eventId) throws Exception {
        // -1 means that no row has been found yet; if several rows match, the last index is kept.
        final int[] row = {-1};
        TestSupport.waitFor("the booking in Purchased", 60, new Callable<Boolean>() {
            public Boolean call() {
                ListAdapter adapter = list.getAdapter();
                // The adapter is null until the list has loaded, so the loop then does nothing and
                // polling continues.
                for (int i = 0; adapter != null && i < adapter.getCount(); i++)
                    if (eventId.equals(((Reservation) adapter.getItem(i)).getEvent().getObjectId())) row[0] = i;
                return row[0] >= 0;
            }
        });
        return row[0];
    }

    private static View waitForBooking(FragmentActivity home, final int reservations) throws Exception {
        final View booking = shown(home, EventDetailPurchasedFragment.class).getView();
        TestSupport.waitFor("the booking's details", 60, new Callable<Boolean>() {
            public Boolean call() {
                ViewGroup rows = (ViewGroup) booking.findViewById(R.id.event_detail_purchased_reservation_list);
                // The page counts as ready only when the row count matches, the last row has a
                // price, the host name is filled and the cancel button has a listener;
                // reservations must be at least 1, since row reservations - 1 is read.
                return rows.getChildCount() == reservations && text(rows.getChildAt(reservations - 1), R.id.event_detail_purchased_price).length() > 0
                        && text(booking, R.id.event_detail_purchased_username).length() > 0 && booking.findViewById(R.id.event_detail_purchased_cancel).hasOnClickListeners();
            }
        });
        return booking;
    }

    private static Dialog cancelDialog(View booking) {
        booking.findViewById(R.id.event_detail_purchased_cancel).performClick();
        // Robolectric returns the dialog shown most recently, which is the one the cancel click
        // opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }
}
