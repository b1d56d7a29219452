/*
 * Runs a filtered event search, shows the results as rows and opens an event's detail screen when
 * a row is tapped. A search starts when the view is created, when the keyboard's search action
 * fires, or when a hashtag in a row is tapped; each path sets search_string and then calls
 * searchEventsByString. That method's background callback swaps in a new SearchAdapter, so the
 * adapter field always points at the list currently shown. Rows load cover images, currency and
 * location asynchronously, and finished cover drawables are stored on the Event for reuse.
 */
package me.garrevia.seating.FragmentsActivityHome;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.makeramen.roundedimageview.RoundedImageView;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.CustomViews.EditTextKeyboardListener;
import me.garrevia.seating.CustomViews.LinkableText.Link;
import me.garrevia.seating.CustomViews.LinkableText.LinkableTextView;
import me.garrevia.seating.FragmentsHelper;
import me.garrevia.seating.ObjectsParse.Currency;
import me.garrevia.seating.ObjectsParse.Event;
import me.garrevia.seating.ObjectsParse.Photo;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchFragment extends Fragment{

    ListView list_search_events;
    ArrayList<Event> events_list;
    SearchAdapter adpater_search;
    ProgressBar loader_search;
    /**
     * Search text shared by every search path; when set before the view exists it also prefills
     * the edit text in onCreateView.
     */
    protected String search_string = "";
    EditTextKeyboardListener searchEditText;
    LinearLayout no_events;
    View v;

    /**
     * Only stores the text; nothing is queried until refreshList or searchEventsByString runs.
     */
    public void setStringSearch(String searchString) {
        search_string = searchString;
    }

    /**
     * Requires onCreateView to have run, because list_search_events is used without a null check;
     * only the edit text is guarded.
     */
    public void refreshList(){
        if(searchEditText != null)
            searchEditText.setText(search_string);
        // Detaching the adapter clears the old rows while the new query is running.
        list_search_events.setAdapter(null);
        searchEventsByString();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.search_fragment, container, false);
        list_search_events = (ListView) v.findViewById(R.id.search_fragment_list);
        loader_search = (ProgressBar) v.findViewById(R.id.search_fragment_loader);
        no_events = (LinearLayout) v.findViewById(R.id.search_fragment_no_events);
        searchEditText = (EditTextKeyboardListener) v.findViewById(R.id.search_fragment_edittext);

        searchEditText.setText(search_string);
        // Returns true for every editor action, so non-search actions are consumed too and do
        // nothing.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    search_string = v.getText().toString();

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    // An empty adapter is installed first, so previous results vanish before the
                    // new query answers.
                    adpater_search = new SearchAdapter(getActivity(), new ArrayList<Event>());
                    list_search_events.setAdapter(adpater_search);

                    searchEventsByString();
                }
                return true;
            }
        });
        // The first search uses whatever search_string holds at this point, so the list fills
        // without any typing.
        searchEventsByString();
        ((Home)getActivity()).coloredBgActionBar();
        ((Home)getActivity()).showFilters();
        Home.setBackButton();
        return v;
    }

    /**
     * Reads adpater_search at tap time, so the position maps into whichever adapter is currently
     * set on the list.
     */
    AdapterView.OnItemClickListener click_event = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            EventDetailFragment fragment_event = new EventDetailFragment();
            fragment_event.setEvent(adpater_search.getItem(position));
            FragmentsHelper.addToListAndDisplay(fragment_event, getActivity(), FragmentsHelper.HomeContainer);
        }
    };

    public void searchEventsByString() {
        loader_search.setVisibility(View.VISIBLE);
        no_events.setVisibility(View.GONE);

        ParseQuery<Event> query = Home.getQueryWithFilters(search_string, 0, 1000);
        // Parse answers from its cache when this query is cached and only goes to the network
        // otherwise, so a repeated search can show earlier results.
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        // Including these pointers fetches currency, author and cover together with the events,
        // which lets the row's later fetchIfNeededInBackground calls return without another
        // request.
        query.include("currency");
        query.include("author");
        query.include("cover");
        query.findInBackground(new FindCallback<Event>() {
            @Override
            public void done(final List<Event> list, ParseException e) {
                // The loader is hidden on both success and error; on error the no-results view
                // stays hidden and the previous list is left as it was.
                loader_search.setVisibility(View.GONE);

                if(e != null){
                    e.printStackTrace();
                }else{
                    Log.i("SEARCHRESULT", "SIZELIST " + list.size());
                    // The activity check covers a callback that arrives after the fragment is
                    // detached; in that case, as with an empty result, the else branch runs.
                    if(list.size() > 0 && getActivity() != null){
                        events_list = new ArrayList<Event>(list);
                        adpater_search = new SearchAdapter(getActivity(), events_list);
                        list_search_events.setAdapter(adpater_search);
                        list_search_events.setOnItemClickListener(click_event);

                        // A single location fix is requested only while the shared
                        // Home.currentLocation is unset; when it arrives, the rows are redrawn
                        // through the adapter current at that moment.
                        if(Home.currentLocation == null) {
                            SmartLocation.with(getActivity()).location()
                                    .oneFix()
                                    .start(new OnLocationUpdatedListener() {
                                        @Override
                                        public void onLocationUpdated(Location location) {
                                            Log.i("LOCUP", "LOCUP");
                                            Home.currentLocation = location;

                                            adpater_search.notifyDataSetChanged();
                                        }
                                    });
                        }

                    }else{
                        no_events.setVisibility(View.VISIBLE);
                        if(getActivity() != null) {
                            adpater_search = new SearchAdapter(getActivity(), new ArrayList<Event>());
                            list_search_events.setAdapter(adpater_search);
                        }
                    }
                }
            }
        });
    }

    /**
     * Keeps its own reference to the list it was given, and getCount reads that list.
     */
    public class SearchAdapter extends ArrayAdapter<Event>{

        ArrayList<Event> events = new ArrayList<>();

        public SearchAdapter(Context context, ArrayList<Event> events) {
            // Resource id 0 is passed because getView inflates its own row layout instead of using
            // ArrayAdapter's default view.
            super(context, 0, events);
            this.events = events;
        }

        @Override
        public int getCount() {
            return this.events.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call and convertView is ignored; reusing it would
            // pile up hashtag views, because one is added to the container on each bind.
            convertView = inflater.inflate(R.layout.item_search_fragment, null);

            final RoundedImageView photoEv = (RoundedImageView) convertView.findViewById(R.id.search_fragment_item_image);
            final TextView persons = (TextView) convertView.findViewById(R.id.search_fragment_item_persons);
            final TextView price = (TextView) convertView.findViewById(R.id.search_fragment_item_price);
            final TextView hours = (TextView) convertView.findViewById(R.id.search_fragment_item_hour_remaining);
            final TextView minutes = (TextView) convertView.findViewById(R.id.search_fragment_item_minute_remaining);
            final TextView title = (TextView) convertView.findViewById(R.id.search_fragment_item_title);
            final Event event = getItem(position);

            // The placeholder shows until the cover arrives, and stays if loading fails.
            photoEv.setImageResource(R.drawable.placeholder_square);

            try {
                // The first bind fetches the cover Photo and loads it through Glide at 200x200;
                // onResourceReady stores the drawable on the Event, so later binds set it directly
                // without a fetch.
                if(event.getImageGlide() == null) {

                    if (event.getCover() != null) {
                        event.getCover().fetchIfNeededInBackground(new GetCallback<Photo>() {
                            @Override
                            public void done(Photo photo, ParseException e) {
                                if (e != null || photo == null) {
                                    if (e != null) {
                                        e.printStackTrace();
                                    }
                                    return;
                                }
                                Glide
                                        .with(getContext())
                                        .load(photo.getOriginal().getUrl())
                                        .crossFade(200)
                                        .listener(new RequestListener<String, GlideDrawable>() {
                                            @Override
                                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                                // Returning false from both listener methods lets
                                                // Glide apply its default handling, so the image is
                                                // still set into photoEv.
                                                return false;
                                            }

                                            @Override
                                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                                event.setImageGlide(resource);
                                                return false;
                                            }
                                        })
                                        .override(200, 200)
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .into(photoEv);
                            }
                        });
                    }

                }else {
                    photoEv.setImageDrawable(event.getImageGlide());
                }

            } catch (Exception  e) {
                e.printStackTrace();
            }

            String titlestr = event.getTitleVAR();

            if (titlestr != null) {
                title.setText(titlestr.toUpperCase());
            } else {
                title.setText("");
            }

            final Currency currency = event.getCurrencyVAR();

            if (currency != null) {
                // If the event has no currency, the price view keeps its inflated text. Otherwise
                // the price gets two decimals and any comma becomes a dot: 12.5 formats as "12,50"
                // in a comma locale and is shown as "12.50" after the symbol and a space.
                currency.fetchIfNeededInBackground(new GetCallback<Currency>() {
                    @Override
                    public void done(Currency currency, ParseException e) {
                        if (e != null) {
                            e.printStackTrace();
                        } else {
                            Number eventPrice = event.getPriceVAR();
                            if (eventPrice != null) {
                                price.setText(currency.getSymbol() + " " + String.format("%.2f", eventPrice.floatValue()).replace(",", "."));
                            } else {
                                price.setText("");
                            }
                        }
                    }
                });
            }

            TextView hour_remaining_text = (TextView) convertView.findViewById(R.id.search_fragment_item_hour_remaining_text);
            TextView minute_remaining_text = (TextView) convertView.findViewById(R.id.search_fragment_item_minute_remaining_text);
            TextView max_persons = (TextView) convertView.findViewById(R.id.search_fragment_item_max_persons);

            // Any exception from the remaining-time helper is logged, so the rest of the row still
            // renders.
            try {
                Utils.setTimeRemainingText(getContext(), hour_remaining_text, minute_remaining_text, hours, minutes, event.getStartTimeVAR());
            }catch (Exception e) {
                e.printStackTrace();
            }

            Date startTime = event.getStartTimeVAR();
            if(startTime != null){
                // Neither formatter is given an explicit locale other than the default. In an
                // English locale, 3:05 PM on 7 March gives "Mar 07", the at string, then "03:05
                // pm" after lowercasing.
                SimpleDateFormat month_date = new SimpleDateFormat("MMM dd", Locale.getDefault());
                SimpleDateFormat hour_date = new SimpleDateFormat("hh:mm aa");

                String hour_string = hour_date.format(startTime);
                String month_name = month_date.format(startTime);

                ((TextView)convertView.findViewById(R.id.search_fragment_item_date)).setText(month_name + " " +
                        getResources().getString(R.string.at)+ " " +
                        hour_string.toLowerCase());
            }else{
                Log.e("STARTTIME", "START TIME NULL");
            }

            // A new LinkableTextView is created for each bind and added to the row's hashtag
            // container below.
            final LinkableTextView link_hashtag_textview = new LinkableTextView(getContext());
            link_hashtag_textview.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            link_hashtag_textview.setTextColor(getResources().getColor(R.color.primary_color_gradient));

            // Each "#word" run becomes a link. Tapping it removes every '#', trims the text,
            // reruns the search with it through refreshList and hides the keyboard.
            Link linkHashtag = new Link(Pattern.compile("(#\\w+)")).setUnderlined(false).setClickListener(new Link.OnClickListener() {
                @Override
                public void onClick(String text) {
                    setStringSearch(text.replaceAll("#", "").trim());
                    refreshList();
                    Utils.hideKeyboard(getContext(), link_hashtag_textview);
                }
            });

            List<Link> links = new ArrayList<>();
            links.add(linkHashtag);

            String hashtagsString = "";

            JSONArray hashtagArray = event.getHashTagsVAR();

            if(hashtagArray != null){
                // Builds a single string such as "#food #jazz " from ["food","jazz"], with a
                // trailing space; entries that fail to read are logged and skipped.
                for(int i = 0; i < hashtagArray.length(); i++){
                    try {
                        hashtagsString += "#"+ hashtagArray.getString(i) +" ";
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }

            link_hashtag_textview.setText(hashtagsString).addLinks(links).build();
            ((ViewGroup)convertView.findViewById(R.id.search_fragment_item_container_hashtags)).addView(link_hashtag_textview);

            // A missing person count shows "-", while a missing maximum leaves that view's
            // inflated text unchanged.
            Number personsnumb = event.getPersonsVAR();
            if(personsnumb != null){
                persons.setText(""+personsnumb.intValue());
            }else{
                persons.setText("-");
            }


            Number maxPersons = event.getMaxPersonsVAR();
            if(maxPersons != null){
                max_persons.setText(""+maxPersons.intValue());
            }

            // Applies the regular font to the whole row after every text has been set.
            Utils.setAllFontForLayout(Utils.getFont1Regular(), (ViewGroup)convertView);

            return convertView;
        }
    }
}
