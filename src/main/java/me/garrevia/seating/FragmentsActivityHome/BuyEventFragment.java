package me.garrevia.seating.FragmentsActivityHome;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.SaveCallback;

import java.net.URI;
import java.util.Locale;

import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.Activities.PayPalPaymentActivity;
import me.garrevia.seating.CustomViews.CustomProgressDialog;
import me.garrevia.seating.FragmentsHelper;
import me.garrevia.seating.ObjectsParse.Currency;
import me.garrevia.seating.ObjectsParse.Event;
import me.garrevia.seating.ObjectsParse.Reservation;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Buys seats of an event. The guest picks how many of the seats left to take, and Pay asks PayPal
 * Adaptive Payments for a pay key (a Pay request with the host's PayPal e-mail as receiver).
 * PayPalPaymentActivity shows the payment page for that key and answers STATUS_SUCCESS or
 * STATUS_ERROR. Only a successful payment leaves a Reservation; the server then adds it to the
 * event's reservations and seat count, because only the author may write the event.
 */
public class BuyEventFragment extends Fragment {

    /**
     * Result codes of PayPalPaymentActivity. They differ from RESULT_OK and RESULT_CANCELED, so a
     * page closed any other way never reads as paid.
     */
    public static final int STATUS_SUCCESS = 2;
    public static final int STATUS_ERROR = 3;
    private static final int REQUEST_PAYMENT = 1;

    private Event event;
    private boolean alreadyBought = false;
    private Currency currency;
    private int seats = 0, seatsLeft = 0;
    private float pricePerPerson = 0;
    /**
     * Kept from the Pay request for the Reservation saved after the payment.
     */
    private String payKey, hostPayPalEmail;

    View v;
    TextView seats_text, total_text;
    Button less, more, pay;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public BuyEventFragment(){

    }

    /**
     * Call this before the fragment's view is created.
     */
    public void setEvent(Event event){
        this.event = event;
    }

    /**
     * True when the user already holds a booking for this event (buy more seats). The new
     * Reservation is then marked alreadyBought, so the purchased list keeps one row per event.
     */
    public void setAlreadyBought(boolean alreadyBought){
        this.alreadyBought = alreadyBought;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.buy_event_fragment, container, false);
        Utils.setAllFontForLayout(Utils.getFont1Regular(), (ViewGroup) v);
        if(getActivity() instanceof Home){
            ((Home) getActivity()).coloredBgActionBar();
        }

        final TextView title = (TextView) v.findViewById(R.id.buy_event_title);
        final TextView price = (TextView) v.findViewById(R.id.buy_event_price);
        final TextView seats_left = (TextView) v.findViewById(R.id.buy_event_seats_left);
        seats_text = (TextView) v.findViewById(R.id.buy_event_seats);
        total_text = (TextView) v.findViewById(R.id.buy_event_total);
        less = (Button) v.findViewById(R.id.buy_event_less);
        more = (Button) v.findViewById(R.id.buy_event_more);
        pay = (Button) v.findViewById(R.id.buy_event_pay);

        less.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seats--;
                updateSeats();
            }
        });
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seats++;
                updateSeats();
            }
        });
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPayKey();
            }
        });

        // Fetched again rather than if needed: seats may have been booked since the event was
        // listed. Everything stays disabled until the event and its currency are known.
        event.fetchInBackground(new GetCallback<Event>() {
            @Override
            public void done(Event eventFetched, ParseException e) {
                if(e != null || eventFetched.getCurrency() == null){
                    if(e != null) e.printStackTrace();
                    if(getActivity() != null) Toast.makeText(getContext(), R.string.event_loading_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                eventFetched.getCurrency().fetchIfNeededInBackground(new GetCallback<Currency>() {
                    @Override
                    public void done(Currency currencyFetched, ParseException e) {
                        try{
                            if(e != null){
                                e.printStackTrace();
                                return;
                            }
                            currency = currencyFetched;
                            // The plain getters, as the cached ones may hold the values from
                            // before the fetch. A missing count reads as 0 booked, a missing
                            // maximum as no seats, a missing price as 0 (which PayPal refuses).
                            Number max = event.getMaxPersons(), persons = event.getPersons();
                            seatsLeft = (max == null ? 0 : max.intValue()) - (persons == null ? 0 : persons.intValue());
                            seats = seatsLeft > 0 ? 1 : 0;
                            pricePerPerson = event.getPrice() == null ? 0 : event.getPrice().floatValue();
                            title.setText(event.getTitle());
                            price.setText(getMoney(pricePerPerson));
                            seats_left.setText(getResources().getString(R.string.buy_seats_left, Math.max(0, seatsLeft)));
                            if(seatsLeft <= 0){
                                Toast.makeText(getContext(), R.string.no_more_seats, Toast.LENGTH_SHORT).show();
                            }
                            updateSeats();
                        }
                        catch (Exception err){
                            // The fragment may be gone by the time the answer arrives.
                            err.printStackTrace();
                        }
                    }
                });
            }
        });

        return v;
    }

    /**
     * The symbol and two decimals with a dot, as on the other screens: "€ 45.00".
     */
    private String getMoney(float amount){
        return currency.getSymbol() + " " + String.format(Locale.US, "%.2f", amount);
    }

    private float getTotal(){
        return pricePerPerson * seats;
    }

    /**
     * Shows the chosen seats and their total. Seats stay between 1 and the seats left (0 when
     * none is left), and Pay is enabled only while at least one seat is chosen.
     */
    private void updateSeats(){
        seats_text.setText("" + seats);
        total_text.setText(getMoney(getTotal()));
        less.setEnabled(seats > 1);
        more.setEnabled(seats < seatsLeft);
        pay.setEnabled(seats > 0);
    }

    /**
     * Sends the Pay request to PayPal Adaptive Payments and opens the payment page for the pay key
     * it answers with. PayPal sends the buyer back to returnUrl or cancelUrl; both point at the
     * closewindow page beside the payment page, on which PayPalPaymentActivity checks the payment.
     */
    private void requestPayKey(){
        final CustomProgressDialog progressDialog = new CustomProgressDialog(getContext());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

        final String payUrl = getResources().getString(R.string.paypal_pay_url);
        final String closeUrl = URI.create(getResources().getString(R.string.paypal_payment_page_url)).resolve("closewindow").toString();
        final String amount = String.format(Locale.US, "%.2f", getTotal());

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    UserExtended host = (UserExtended) event.getAuthor().fetchIfNeeded();
                    hostPayPalEmail = host.getPayPalEmail();

                    HttpPost httppost = new HttpPost(payUrl);
                    httppost.addHeader("X-PAYPAL-SECURITY-USERID", "YOUR_PAYPAL_API_USERID");
                    httppost.addHeader("X-PAYPAL-SECURITY-PASSWORD", "YOUR_PAYPAL_API_PASSWORD");
                    httppost.addHeader("X-PAYPAL-SECURITY-SIGNATURE", "YOUR_PAYPAL_API_SIGNATURE");
                    httppost.addHeader("X-PAYPAL-APPLICATION-ID", "YOUR_PAYPAL_APPLICATION_ID");
                    httppost.addHeader("X-PAYPAL-REQUEST-DATA-FORMAT", "JSON");
                    httppost.addHeader("X-PAYPAL-RESPONSE-DATA-FORMAT", "JSON");

                    JSONObject receiver = new JSONObject();
                    receiver.put("amount", amount);
                    receiver.put("email", hostPayPalEmail);
                    JSONObject receiverList = new JSONObject();
                    receiverList.put("receiver", new JSONArray().put(receiver));
                    JSONObject jsonRequestEnvelope = new JSONObject();
                    jsonRequestEnvelope.put("errorLanguage", "it_IT");

                    JSONObject json_request = new JSONObject();
                    json_request.put("actionType", "PAY");
                    json_request.put("currencyCode", currency.getCode());
                    json_request.put("receiverList", receiverList);
                    json_request.put("returnUrl", closeUrl);
                    json_request.put("cancelUrl", closeUrl);
                    json_request.put("requestEnvelope", jsonRequestEnvelope);
                    httppost.setEntity(new StringEntity(json_request.toString()));

                    HttpResponse response = new DefaultHttpClient().execute(httppost);
                    JSONObject jsonResp = new JSONObject(EntityUtils.toString(response.getEntity()));
                    // A refused request (ack Failure) carries no payKey.
                    return jsonResp.optString("payKey", null);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String key) {
                progressDialog.dismiss();
                if(getActivity() == null) return;
                if(key == null){
                    Toast.makeText(getContext(), R.string.buy_payment_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                payKey = key;
                Intent payment = new Intent(getActivity(), PayPalPaymentActivity.class);
                payment.putExtra("paycode", key);
                // Started from the fragment, so Home hands the result back to onActivityResult here.
                startActivityForResult(payment, REQUEST_PAYMENT);
            }
        }.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode != REQUEST_PAYMENT) return;
        if(resultCode == STATUS_SUCCESS){
            saveReservation();
        }
        else{
            Toast.makeText(getContext(), R.string.buy_payment_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves the paid booking and adds it to the user's purchased events, then shows it. Status 0
     * is an active booking: the lists read status 1 or lower, and a cancelled one is set above.
     */
    private void saveReservation(){
        final CustomProgressDialog progressDialog = new CustomProgressDialog(getContext());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getResources().getString(R.string.save_in_progress));
        progressDialog.setCancelable(false);
        progressDialog.show();

        final UserExtended user = (UserExtended) UserExtended.getCurrentUser();
        final Reservation reservation = new Reservation();
        reservation.setUser(user);
        reservation.setEvent(event);
        reservation.setNumberPersons(seats);
        reservation.setPricePerPerson(pricePerPerson);
        reservation.setTotal(getTotal());
        reservation.setCurrency(currency);
        reservation.setPayPalEmail(hostPayPalEmail);
        reservation.setPayKey(payKey);
        reservation.setStatus(0);
        reservation.setAlreadyBought(alreadyBought);
        reservation.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if(e != null){
                    e.printStackTrace();
                    progressDialog.dismiss();
                    if(getActivity() != null) Toast.makeText(getContext(), R.string.save_error, Toast.LENGTH_LONG).show();
                    return;
                }
                user.getPurchasedEvents().add(reservation);
                user.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if(e != null) e.printStackTrace();
                        // The server has counted the new seats; fetching shows them on the booking.
                        event.fetchInBackground(new GetCallback<Event>() {
                            @Override
                            public void done(Event eventFetched, ParseException e) {
                                progressDialog.dismiss();
                                showBooking();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Leaves the buy screen for the booking. When the buy screen was opened from the booking (buy
     * more seats), going back shows it again with the new seats; otherwise the booking is opened.
     */
    private void showBooking(){
        if(getActivity() == null) return;
        FragmentManager fm = getActivity().getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        boolean fromBooking = count > 1 && EventDetailPurchasedFragment.class.getName().equals(fm.getBackStackEntryAt(count - 2).getName());
        FragmentsHelper.onPressBack(getActivity(), FragmentsHelper.HomeContainer);
        if(!fromBooking){
            EventDetailPurchasedFragment booking = new EventDetailPurchasedFragment();
            booking.setEvent(event);
            FragmentsHelper.addToListAndDisplay(booking, getActivity(), FragmentsHelper.HomeContainer);
        }
    }
}
