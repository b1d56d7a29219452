/*
 * Supplies address suggestions to an auto-complete text field from a Google Places autocomplete
 * endpoint. Typed text goes through the Filter into autocomplete, which builds a request from the
 * configured base URL, the country ("it" when unset) and the device language, downloads the JSON
 * and turns each prediction into an AddressComplete. publishResults then swaps in the new list,
 * and getCount, getItem and getItemAddressComplete read only that list, not ArrayAdapter's own
 * storage. setCountry has to run before text is typed for its value to reach the next request.
 */
package me.garrevia.seating.CustomViews;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import me.garrevia.seating.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class GooglePlacesAutocompleteAdapter extends ArrayAdapter implements Filterable {
        private static final String LOG_TAG = "Google Places Autocomplete";
        /**
         * Read from the places_api_base setting, so the app can be pointed at another server.
         */
        private final String PLACES_API_BASE;
        private static final String TYPE_AUTOCOMPLETE = "/autocomplete";
        private static final String OUT_JSON = "/json";
        /**
         * Sent as components=country:...; null means "it", both in the request and in each
         * AddressComplete built from the reply.
         */
        String country;
        private static final String API_KEY = "YOUR_GOOGLE_PLACES_API_KEY";

        /**
         * Replaced as a whole in publishResults and never edited in place; it starts empty, so
         * getCount is 0 before the first filter run.
         */
        private ArrayList<AddressComplete> resultList = new ArrayList<AddressComplete>();

        public GooglePlacesAutocompleteAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            // The base comes from a string resource, so it needs the Context here; the path and
            // query are appended on each request.
            PLACES_API_BASE = context.getString(R.string.places_api_base);
        }

        public void setCountry(String country){
            this.country=country;
        }
        /**
         * Counts resultList, not ArrayAdapter's internal list, which this class never fills;
         * getItem reads the same list, so the two agree.
         */
        @Override
        public int getCount() {
            return resultList.size();
        }

        @Override
        public String getItem(int index) {
            // An index at or past the end gives an empty string instead of throwing; otherwise the
            // text is the prediction's description.
            return index<resultList.size()?resultList.get(index).getComplete():"";
        }
        public AddressComplete getItemAddressComplete(int index) {
            // Past the end it returns a new AddressComplete whose complete is null and whose other
            // fields are empty strings.
            return index<resultList.size()?resultList.get(index):new AddressComplete();
        }

        @Override
        public Filter getFilter() {
            Filter filter = new Filter() {
                // Filter runs this on its worker thread, so the blocking network call is allowed
                // here. The list is handed over in publishResults, on the UI thread that reads it.
                // A null constraint leaves resultList as it was and reports a count of 0.
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    if (constraint != null) {
                        // Retrieve the autocomplete results.
                        ArrayList<AddressComplete> resultList = autocomplete(constraint.toString());
                        Log.i("autocomplete","const: "+constraint.toString()+" resSize: "+resultList.size());
                        // Assign the data to the FilterResults
                        filterResults.values = resultList;
                        filterResults.count = resultList.size();
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    if (results != null && results.values != null)
                        resultList = (ArrayList<AddressComplete>) results.values;
                    // A count of 0 covers a failed request, a reply with no predictions and a null
                    // constraint; in each case the view is told the data is invalid rather than
                    // changed.
                    if (results != null && results.count > 0) {
                        notifyDataSetChanged();
                    }
                    else {
                        notifyDataSetInvalidated();
                    }
                }};
            return filter;
        }

        /**
         * Blocking call that builds the request URL, reads the whole JSON body, then maps each
         * prediction to an AddressComplete. It returns an empty list if the request fails. If
         * parsing throws, it returns an empty list or the entries built so far.
         */
        private ArrayList autocomplete(String input) {
            ArrayList<AddressComplete> resultList = new ArrayList<AddressComplete>();

            HttpURLConnection conn = null;
            StringBuilder jsonResults = new StringBuilder();
            try {

                // With country unset, an English locale and input "via roma", the URL is the base
                // followed by
                // /autocomplete/json?key=...&components=country:it&types=address&language=en&input=via+roma.
                StringBuilder sb = new StringBuilder(PLACES_API_BASE + TYPE_AUTOCOMPLETE + OUT_JSON);
                sb.append("?key=" + API_KEY);
                sb.append("&components=country:"+((country==null)?"it":country));
                sb.append("&types=address");
                sb.append("&language="+ Locale.getDefault().getLanguage().toLowerCase());

                // URLEncoder turns spaces into + and escapes non-ASCII characters as UTF-8 percent
                // codes, so any typed text forms a valid query value.
                sb.append("&input=" + URLEncoder.encode(input, "utf8"));

                // The key is replaced by *** before the URL is logged.
                Log.i("urlapi", "api: " + sb.toString().replace(API_KEY, "***"));

                URL url = new URL(sb.toString());
                conn = (HttpURLConnection) url.openConnection();
                // getInputStream throws for an HTTP error status as well as for a network failure,
                // and both land in the catch below.
                InputStreamReader in = new InputStreamReader(conn.getInputStream());

                // Load the results into a StringBuilder
                int read;
                char[] buff = new char[1024];
                while ((read = in.read(buff)) != -1) {
                    jsonResults.append(buff, 0, read);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Returning here still runs the finally block, so the connection is disconnected
                // on both paths.
                return resultList;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            try {

                // A body with no "predictions" array throws here, and the method then returns
                // the empty list.
                JSONObject jsonObj = new JSONObject(jsonResults.toString());
                JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");
                // Extract the Place descriptions from the results
                resultList = new ArrayList<AddressComplete>(predsJsonArray.length());
                for (int i = 0; i < predsJsonArray.length(); i++) {
                    AddressComplete add_complete = new AddressComplete();
                    add_complete.setCountry((country==null)?"it":country);
                    add_complete.setCompleteString(predsJsonArray.getJSONObject(i).getString("description"));
                    // Terms are matched by their character offset in the description. With terms
                    // at offset 0 "Via Roma", 11 "10" and 20 "Milano", address becomes "Via Roma
                    // 10" and city "Milano". Without an offset-11 term the address keeps a
                    // trailing space, and without an offset-0 term it stays empty.
                    String numberOfStreet = "";
                    // This first pass finds the number before the offset-0 term is read; if
                    // several terms sit at offset 11, the last one wins.
                    for (int j=0; j<predsJsonArray.getJSONObject(i).getJSONArray("terms").length();j++){
                        if(predsJsonArray.getJSONObject(i).getJSONArray("terms").getJSONObject(j).getInt("offset")==11){
                            numberOfStreet = predsJsonArray.getJSONObject(i).getJSONArray("terms").getJSONObject(j).getString("value");
                        }
                    }
                    for (int j=0; j<predsJsonArray.getJSONObject(i).getJSONArray("terms").length();j++){
                        if(predsJsonArray.getJSONObject(i).getJSONArray("terms").getJSONObject(j).getInt("offset")==0){
                            add_complete.setAddress(predsJsonArray.getJSONObject(i).getJSONArray("terms").getJSONObject(j).getString("value")+" "+numberOfStreet);
                        }
                        // When terms exist at both 15 and 20, the one later in the array sets the
                        // city.
                        if(predsJsonArray.getJSONObject(i).getJSONArray("terms").getJSONObject(j).getInt("offset")==15
                            || predsJsonArray.getJSONObject(i).getJSONArray("terms").getJSONObject(j).getInt("offset")==20){
                            add_complete.setCity(predsJsonArray.getJSONObject(i).getJSONArray("terms").getJSONObject(j).getString("value"));
                        }
                    }
                    // complete and completeString both hold the description, and getItem shows
                    // complete.
                    add_complete.setComplete(predsJsonArray.getJSONObject(i).getString("description"));
                    resultList.add(add_complete);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return resultList;
        }

        /**
         * Holds one suggestion. autocomplete fills country, completeString, address, city and
         * complete, while postal_code keeps its empty default unless a caller sets it.
         */
        public static class AddressComplete {
            /**
             * Unlike the other fields it has no default, so it is null until setComplete runs.
             */
            String complete;
            String city = "";
            String address = "";
            String country = "";
            String postal_code = "";
            String completeString = "";

            public String getCompleteString() {
                return completeString;
            }

            public void setCompleteString(String completeString) {
                this.completeString = completeString;
            }

            public String getPostal_code() {
                return postal_code;
            }

            public void setPostal_code(String postal_code) {
                this.postal_code = postal_code;
            }

            public String getComplete() {
                return complete;
            }

            public void setComplete(String complete) {
                this.complete = complete;
            }

            public String getCity() {
                return city;
            }

            public void setCity(String city) {
                this.city = city;
            }

            public String getAddress() {
                return address;
            }

            public void setAddress(String address) {
                this.address = address;
            }

            public String getCountry() {
                return country;
            }

            public void setCountry(String country) {
                this.country = country;
            }
        }
    }
