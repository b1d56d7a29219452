/*
 * Drives a guest buying seats from Home's event page under Robolectric; each event is written to
 * the backend by event() and deleted after the test. The static helpers chain in purchase order:
 * openEvent goes through Splash, Home and Explore to the event page, openBuy opens the buy screen,
 * and pay taps Pay and returns the payment intent. After that, payment and markPaid read and
 * rewrite the payment's JSON file located by the intent's paycode, and result waits for the
 * payment page and hands its result back to Home. Backend checks go through find and reservation,
 * which query with the master key.
 */
package me.garrevia.seating.FragmentsActivityHome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import me.garrevia.seating.Activities.PayPalPaymentActivity;
import me.garrevia.seating.Activities.Splash;
import me.garrevia.seating.FragmentsActivityHome.FragmentsHome.Explore;
import me.garrevia.seating.FragmentsHelper;
import me.garrevia.seating.ObjectsParse.Event;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.TestSupport;

/**
 * Buying seats from the event page: seats and total, the PayPal pay key, the payment page and its
 * check (PaymentDetails), and the booking kept only for a paid payment. The PayPal stand-in keeps
 * a payment unpaid; a test marks it paid by rewriting its file in the backend's data folder
 * (stubs/backend/data/paypal, or the folder in the system property paypal.dir).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuyEventFragmentTest {

    /** The events that event() wrote, deleted after each test so that Explore's first page stays for the next ones. */
    private static final java.util.List<String> events = new java.util.ArrayList<String>();

    @Before
    public void device() {
        TestSupport.device();
    }

    @After
    public void deleteEvents() throws Exception {
        // The master key is needed because each event's ACL lets only its host write it.
        for (String id : events) TestSupport.master("DELETE", "classes/Event/" + id, null);
        events.clear();
    }

    /** On a phone's height, so that target/buy_event.png shows the whole buy screen. */
    @Test
    @Config(qualifiers = "h640dp")
    public void payingBooksTheSeatsAndShowsTheBooking() throws Exception {
        UserExtended host = host();
        String eventId = event(host, "Buy " + System.nanoTime(), new JSONObject()).getString("objectId");
        // Signing up the guest after the host makes the guest the current user, so the purchase
        // and the reservation's user are the guest's.
        UserExtended guest = TestSupport.signUp("Anna", "Rossi");
        FragmentActivity home = openBuy(openEvent(eventId));
        // With event()'s defaults of 6 seats and 0 taken, all 6 are left.
        assertEquals("6 seats left", text(home, R.id.buy_event_seats_left));
        home.findViewById(R.id.buy_event_more).performClick();
        home.findViewById(R.id.buy_event_more).performClick();
        // The count starts at 1, so two taps give 3, and 3 × 20.00 in the default currency gives €
        // 60.00.
        assertEquals("3", text(home, R.id.buy_event_seats));
        assertEquals("€ 60.00", text(home, R.id.buy_event_total));
        screen(home, "buy_event");

        Intent payment = pay(home);
        // The app's request for a pay key left this JSON file, which carries the amount, receiver,
        // currency and URLs it sent.
        JSONObject request = payment(payment);
        assertEquals("EUR", request.getString("currencyCode"));
        // The amount goes to PayPal as a two-decimal string, 3 × 20 = "60.00".
        assertEquals("60.00", request.getJSONObject("receiverList").getJSONArray("receiver").getJSONObject(0).getString("amount"));
        assertEquals(host.getPayPalEmail(), request.getJSONObject("receiverList").getJSONArray("receiver").getJSONObject(0).getString("email"));
        // Marked paid before the page opens, so the check the page runs when it closes finds the
        // payment paid.
        markPaid(payment);
        PayPalPaymentActivity page = (PayPalPaymentActivity) TestSupport.start(payment);
        WebView web = (WebView) page.findViewById(R.id.paypal_payment_webview);
        // The return URL with the pay key appended is the address PayPal sends the browser to when
        // it is done.
        String closeUrl = request.getString("returnUrl") + "?paykey=" + request.getString("payKey");
        // True means the page's WebViewClient catches that address itself instead of loading it,
        // which starts the payment check.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, closeUrl));
        assertEquals(BuyEventFragment.STATUS_SUCCESS, result(home, payment, page));

        // After a successful payment Home replaces the buy screen with the booking page.
        final EventDetailPurchasedFragment booking = shown(home, EventDetailPurchasedFragment.class);
        // The booking rows load asynchronously, so the test waits for one row whose price is
        // filled in.
        TestSupport.waitFor("the booked seats", 60, new Callable<Boolean>() {
            public Boolean call() {
                ViewGroup rows = (ViewGroup) booking.getView().findViewById(R.id.event_detail_purchased_reservation_list);
                return rows.getChildCount() == 1 && text(rows, R.id.event_detail_purchased_price).length() > 0;
            }
        });
        assertEquals("3", text(home, R.id.event_detail_purchased_number_seats));
        assertEquals("€ 60.00", text(home, R.id.event_detail_purchased_price));

        // Looks the booking up by pay key and asserts exactly one was stored.
        JSONObject reservation = reservation(request.getString("payKey"));
        assertEquals(guest.getObjectId(), reservation.getJSONObject("user").getString("objectId"));
        assertEquals(eventId, reservation.getJSONObject("event").getString("objectId"));
        assertEquals(3, reservation.getInt("numberPersons"));
        assertEquals(20, reservation.getDouble("pricePerPerson"), 0.001);
        assertEquals(60, reservation.getDouble("total"), 0.001);
        assertEquals("Currency", reservation.getJSONObject("currency").getString("className"));
        assertEquals(host.getPayPalEmail(), reservation.getString("payPalEmail"));
        // A freshly paid booking is stored with status 0 and alreadyBought false.
        assertEquals(0, reservation.getInt("status"));
        assertFalse(reservation.getBoolean("alreadyBought"));
        // $relatedTo finds the Reservations in the guest's purchasedEvents relation, proving the
        // booking was linked to the guest as well as stored.
        String purchased = "{\"$relatedTo\":{\"object\":" + pointer("_User", guest.getObjectId()) + ",\"key\":\"purchasedEvents\"}}";
        assertEquals(reservation.getString("objectId"), find("Reservation", purchased).getJSONObject(0).getString("objectId"));
        // The event's taken seats rise from 0 to the 3 just bought.
        assertEquals(3, TestSupport.master("GET", "classes/Event/" + eventId, null).getInt("persons"));
    }

    @Test
    public void closingAnUnpaidPaymentKeepsNoBooking() throws Exception {
        String eventId = event(host(), "Unpaid " + System.nanoTime(), new JSONObject()).getString("objectId");
        TestSupport.signUp("Anna", "Rossi");
        final FragmentActivity home = openBuy(openEvent(eventId));
        Intent payment = pay(home);
        String payKey = payment(payment).getString("payKey");
        PayPalPaymentActivity page = (PayPalPaymentActivity) TestSupport.start(payment);
        // The payment was never marked paid, so closing the page makes the check fail.
        page.findViewById(R.id.paypal_payment_close).performClick();
        assertEquals(BuyEventFragment.STATUS_ERROR, result(home, payment, page));
        TestSupport.waitFor("the payment error", 10, new Callable<Boolean>() {
            public Boolean call() { return home.getString(R.string.buy_payment_error).equals(TestSupport.toast()); }
        });
        // After the failure the guest stays on the buy screen.
        assertTrue(FragmentsHelper.getActualFragment(home) instanceof BuyEventFragment);
        // Neither a booking nor a change to the event's seat count is kept for the unpaid pay key.
        assertEquals(0, find("Reservation", "{\"payKey\":\"" + payKey + "\"}").length());
        assertEquals(0, TestSupport.master("GET", "classes/Event/" + eventId, null).getInt("persons"));
    }

    /**
     * Seats stay between one and the seats left; a host without a PayPal e-mail gets no pay key,
     * so the guest is told and no payment page opens.
     */
    @Test
    public void seatsStayWithinWhatIsLeftAndARefusedPayKeyOpensNoPage() throws Exception {
        // A plain sign-up, so this host has no PayPal e-mail.
        UserExtended host = TestSupport.signUp("Marco", "Bianchi");
        // persons 4 replaces the default 0, so 6 − 4 = 2 seats are left.
        String eventId = event(host, "Left " + System.nanoTime(), new JSONObject().put("persons", 4)).getString("objectId");
        TestSupport.signUp("Anna", "Rossi");
        final FragmentActivity home = openBuy(openEvent(eventId));
        assertEquals("2 seats left", text(home, R.id.buy_event_seats_left));
        // At one seat, the lowest count, the less button is off.
        assertFalse(home.findViewById(R.id.buy_event_less).isEnabled());
        home.findViewById(R.id.buy_event_more).performClick();
        assertEquals("2", text(home, R.id.buy_event_seats));
        // One tap reaches 2, the seats left, so more turns off and less turns on.
        assertFalse(home.findViewById(R.id.buy_event_more).isEnabled());
        assertTrue(home.findViewById(R.id.buy_event_less).isEnabled());
        // 2 seats at 20.00 each.
        assertEquals("€ 40.00", text(home, R.id.buy_event_total));

        home.findViewById(R.id.buy_event_pay).performClick();
        TestSupport.waitFor("the payment error", 60, new Callable<Boolean>() {
            public Boolean call() { return home.getString(R.string.buy_payment_error).equals(TestSupport.toast()); }
        });
        // Without a pay key no payment page is started.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /** A host user with a PayPal e-mail. */
    static UserExtended host() throws Exception {
        UserExtended host = TestSupport.signUp("Marco", "Bianchi");
        // nanoTime keeps each host's PayPal e-mail distinct between runs.
        host.setPayPalEmail("host" + System.nanoTime() + "@example.com");
        host.save();
        return host;
    }

    /** Taps the event page's buy button and waits for the buy screen with the event's seats. */
    static FragmentActivity openBuy(final FragmentActivity home) throws Exception {
        final View buy = home.findViewById(R.id.event_detail_buy);
        // The buy button's listener is set only once the event page has loaded, so tapping sooner
        // would do nothing.
        TestSupport.waitFor("the buy button", 60, new Callable<Boolean>() {
            public Boolean call() { return buy.hasOnClickListeners(); }
        });
        buy.performClick();
        TestSupport.waitFor("the buy screen", 60, new Callable<Boolean>() {
            public Boolean call() {
                // A filled-in total shows that the buy screen has loaded the event's seats and
                // price.
                return FragmentsHelper.getActualFragment(home) instanceof BuyEventFragment && text(home, R.id.buy_event_total).length() > 0;
            }
        });
        return home;
    }

    /** Taps Pay and returns the payment page Home was asked to start (for a result). */
    static Intent pay(FragmentActivity home) throws Exception {
        home.findViewById(R.id.buy_event_pay).performClick();
        // The start must come from this tap; any other activity here fails the class check below.
        Intent payment = TestSupport.nextStarted(home);
        assertEquals(PayPalPaymentActivity.class.getName(), payment.getComponent().getClassName());
        return payment;
    }

    /** The payment request the PayPal stand-in holds for the page's pay key. */
    static JSONObject payment(Intent payment) throws Exception {
        // Reads the whole file as UTF-8 JSON.
        return new JSONObject(new String(Files.readAllBytes(paymentFile(payment).toPath()), "UTF-8"));
    }

    /** Does what the buyer's PayPal would: the payment becomes INCOMPLETE, which the app takes as paid. */
    static void markPaid(Intent payment) throws Exception {
        // The rest of the request is written back unchanged, so the pay key and amounts read later
        // stay the same.
        Files.write(paymentFile(payment).toPath(), payment(payment).put("status", "INCOMPLETE").toString().getBytes("UTF-8"));
    }

    private static File paymentFile(Intent payment) {
        // The paypal.dir system property overrides the default folder; the file is named by the
        // intent's paycode extra plus .json.
        return new File(System.getProperty("paypal.dir", "stubs/backend/data/paypal"), payment.getStringExtra("paycode") + ".json");
    }

    /** Waits for the payment page to finish, hands its result back to Home and returns it. */
    static int result(FragmentActivity home, Intent payment, final Activity page) throws Exception {
        // The page finishes only after its payment check, so finishing marks the check done.
        TestSupport.waitFor("the payment checked", 60, new Callable<Boolean>() {
            public Boolean call() { return page.isFinishing(); }
        });
        int code = shadowOf(page).getResultCode();
        // Robolectric does not route results itself, so Home gets the page's result as if it had
        // started the page for one.
        shadowOf(home).receiveResult(payment, code, shadowOf(page).getResultIntent());
        return code;
    }

    @SuppressWarnings("unchecked")
    static <T> T shown(final FragmentActivity home, final Class<T> type) throws Exception {
        TestSupport.waitFor(type.getSimpleName() + " shown", 60, new Callable<Boolean>() {
            // Waits for both the fragment type and its view, because getView stays null until the
            // fragment has created its view.
            public Boolean call() { return type.isInstance(FragmentsHelper.getActualFragment(home)) && FragmentsHelper.getActualFragment(home).getView() != null; }
        });
        return (T) FragmentsHelper.getActualFragment(home);
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        TextView view = (TextView) root.findViewById(id);
        // A missing view gives an empty string, so wait conditions can poll before a screen exists
        // instead of failing.
        return view == null ? "" : view.getText().toString();
    }

    static JSONObject reservation(String payKey) throws Exception {
        JSONArray found = find("Reservation", "{\"payKey\":\"" + payKey + "\"}");
        // Exactly one booking must match a pay key; none or several fails here.
        assertEquals(1, found.length());
        return found.getJSONObject(0);
    }

    static JSONArray find(String className, String where) throws Exception {
        // The where JSON is URL-encoded into the query string, and the matches come back in the
        // results array.
        return TestSupport.master("GET", "classes/" + className + "?where=" + URLEncoder.encode(where, "UTF-8"), null).getJSONArray("results");
    }

    /**
     * Saves the screen as it is once the fragment transitions have ended. Under Robolectric a view
     * animation never advances (nothing sets the window's drawing time), so the views of a
     * replaced fragment would stay drawn as disappearing children.
     */
    static void screen(Activity activity, String name) throws Exception {
        // Each of the 25 steps advances the main looper 40 ms and also sleeps 40 ms of real time,
        // about one second of each in total.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            Thread.sleep(40);
        }
        // Runs after the wait, so views left by finished transitions are cleared just before the
        // picture is taken.
        clearDisappearing(activity.getWindow().getDecorView());
        TestSupport.saveScreen(activity, name);
    }

    private static void clearDisappearing(View view) {
        // Only view groups hold disappearing children, so leaf views end the recursion.
        if (!(view instanceof ViewGroup)) return;
        ((ViewGroup) view).clearDisappearingChildren();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) clearDisappearing(((ViewGroup) view).getChildAt(i));
    }

    /** Splash with the signed-in user -> Home (here in Milan); taps the event's Explore row. */
    static FragmentActivity openEvent(final String eventId) throws Exception {
        // Splash with the signed-in user starts Home, which is then launched itself.
        final FragmentActivity home = (FragmentActivity) TestSupport.start(TestSupport.nextStarted(Robolectric.buildActivity(Splash.class).setup().get()));
        LocationManager lm = (LocationManager) home.getSystemService(Activity.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.46);
        here.setLongitude(9.19);
        here.setTime(System.currentTimeMillis());
        // The enabled GPS provider and a fresh fix let Explore list events near this point, which
        // is where event() places each event.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);
        // An array, because the anonymous Callable cannot assign a local; −1 means not found yet.
        final int[] row = {-1};
        TestSupport.waitFor("the event in Explore", 60, new Callable<Boolean>() {
            public Boolean call() {
                // Idling the looper on every poll lets location updates and the list's loading run
                // between checks.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                ListView list = (ListView) home.findViewById(R.id.explore_grid);
                ListAdapter adapter = list == null ? null : list.getAdapter();
                for (int i = 0; adapter != null && i < adapter.getCount(); i++)
                    if (adapter.getItem(i) instanceof Event && eventId.equals(((Event) adapter.getItem(i)).getObjectId())) row[0] = i;
                return row[0] >= 0;
            }
        });
        ((ListView) home.findViewById(R.id.explore_grid)).performItemClick(null, row[0], 0);
        shown(home, EventDetailFragment.class);
        return home;
    }

    /**
     * A published event of the host, written with the master key as the host's app saves it: the
     * default currency, 20.00 a person, 0 of 6 seats taken, reservations open for 5 more minutes,
     * cancelling for 8, start in 10, in Milan. The given fields replace these (a Date as a Parse date).
     */
    static JSONObject event(UserExtended host, String title, JSONObject fields) throws Exception {
        long now = System.currentTimeMillis();
        // The first Currency with isDefault set is the one the event uses.
        JSONObject currency = find("Currency", "{\"isDefault\":true}").getJSONObject(0);
        // Anyone may read the event; only its host may also write it.
        JSONObject acl = new JSONObject().put("*", new JSONObject().put("read", true))
                .put(host.getObjectId(), new JSONObject().put("read", true).put("write", true));
        JSONObject event = new JSONObject().put("title", title).put("status", 1).put("ACL", acl)
                .put("author", pointer("_User", host.getObjectId())).put("currency", pointer("Currency", currency.getString("objectId")))
                .put("price", 20).put("minPersons", 1).put("maxPersons", 6).put("persons", 0).put("isSoldOut", false)
                .put("startTime", new Date(now + 10 * 60000L)).put("endTime", new Date(now + 120 * 60000L))
                .put("reservationEndTime", new Date(now + 5 * 60000L)).put("cancelEndTime", new Date(now + 8 * 60000L))
                .put("city", "Milano").put("address", "Via Dante, 12").put("phone", "+39 02 1234567")
                .put("instructions", "Ring twice").put("description", "A dinner")
                .put("location", new JSONObject().put("__type", "GeoPoint").put("latitude", 45.4642).put("longitude", 9.19));
        // The given fields replace the defaults key by key, so persons 4 overrides persons 0.
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            event.put(key, fields.get(key));
        }
        // Dates are converted after the overrides, so any Date passed in fields becomes a Parse
        // date too.
        for (Iterator<String> keys = event.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (event.get(key) instanceof Date) event.put(key, date((Date) event.get(key)));
        }
        JSONObject answer = TestSupport.master("POST", "classes/Event", event);
        // On failure the backend's whole answer is the message.
        assertTrue(answer.toString(), answer.has("objectId"));
        // Recorded so deleteEvents removes it after the test.
        events.add(answer.getString("objectId"));
        return answer;
    }

    static JSONObject pointer(String className, String id) throws Exception {
        // The Parse REST form of a pointer to an object of the given class.
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", id);
    }

    private static JSONObject date(Date date) throws Exception {
        // Parse dates use this ISO form in UTC with milliseconds; Locale.US keeps the digits
        // ASCII.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JSONObject().put("__type", "Date").put("iso", iso.format(date));
    }
}
