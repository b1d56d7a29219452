/*
 * Shows a paged, pull-to-refresh list of events flagged as recommended, fetched with the filtered
 * query that Home builds. onCreateView inflates and wires everything once and keeps the view in
 * the static v, so later calls return the same view until resetFragment clears it. The first page
 * is requested 400 ms after creation through Favorite.worker, a pull refresh reloads from offset
 * zero, and the scroll listener appends further pages by skipping as many rows as are already
 * loaded. All three paths share events_list, adapter_grid, stoploading and one query object, and
 * paging stops once a page comes back shorter than Home.limitQueryHome.
 */
package me.garrevia.seating.FragmentsActivityHome.FragmentsHome;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.FragmentsActivityHome.EventDetailFragment;
import me.garrevia.seating.FragmentsActivityHome.ProfileOwn.Favorite;
import me.garrevia.seating.FragmentsHelper;
import me.garrevia.seating.HomeGridAdapter;
import me.garrevia.seating.ObjectsParse.Event;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

public class Recommended extends Fragment {

    /**
     * Static, so the inflated view outlives this fragment instance; onCreateView reuses it while
     * non-null, and only resetFragment makes the next call inflate and query again.
     */
    private static View v;

    /**
     * Static so returnToTop can reach it without an instance; it keeps pointing at the last list
     * built by onCreateView.
     */
    private static ListView gridView;
    HomeGridAdapter adapter_grid;
    /**
     * Null until the first non-empty load, and the scroll listener will not page while it is null.
     * A successful non-empty refresh replaces it and paging appends to it.
     */
    ArrayList events_list;
    /**
     * Set when a page returns fewer rows than the limit, and cleared when the view is built and
     * after a successful non-empty refresh.
     */
    boolean stoploading=false;

    /**
     * Selects the first row after any list headers, which brings the list back to its start; does
     * nothing before the list exists.
     */
    public static void returnToTop(){
        if(gridView!=null){
            gridView.setSelectionAfterHeaderView();
        }
    }

    /**
     * gridView is left as it is, so returnToTop still acts on the old list until onCreateView runs
     * again.
     */
    public static void resetFragment(){
        v = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A cached view is returned unchanged, with the adapter and listeners it already has, and
        // no new query is made.
        if (v != null) {

        } else {
            v = inflater.inflate(R.layout.fragment_explore, container, false);
            TextView error_text = (TextView) v.findViewById(R.id.fragment_explore_error_text);
            error_text.setTypeface(Utils.getFont1Regular());

            final ProgressBar loader = (ProgressBar) v.findViewById(R.id.fragment_explore_loader);
            stoploading=false;
            gridView = (ListView) v.findViewById(R.id.explore_grid);

            // One query object serves the first load, refresh and paging, so the skip that one
            // path sets is still in place when another path runs it next.
            final ParseQuery<Event> query = Home.getQueryWithFilters("", 0, Home.limitQueryHome);
            query.whereEqualTo("recommended", true);
            // CACHE_ELSE_NETWORK answers from the local cache when a result is stored, which is
            // why the cached result is cleared before the first load and before each refresh.
            query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
            // Built once and reused as the loading footer for every page request.
            final ProgressBar progress = new ProgressBar(getContext());
            progress.setIndeterminate(true);

            gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    int currentFirstVisibleItem;
                    int currentVisibleItemCount;
                    int currentScrollState;
                    // Stays true while a page request is pending, so idle events that arrive
                    // meanwhile do not start a second request.
                    boolean isLoading=false;

                    // Loads the next page once the list has been scrolled to its end
                    private void isScrollCompleted() {
                        // Only a scroll that has settled to idle, with rows on screen, can trigger
                        // a page load, not every frame of a fling.
                        if (this.currentVisibleItemCount > 0 && this.currentScrollState == SCROLL_STATE_IDLE){
                            // getCount includes footer views; with 20 events and no footer, count
                            // is 20 and the load fires once row 19 is visible.
                            if(events_list!=null && gridView.getLastVisiblePosition()>=gridView.getCount()-1){
                                if(!isLoading && !stoploading){
                                    isLoading=true;
                                    // The false argument makes the spinner footer unselectable, so
                                    // it never reaches the click listener as an item.
                                    gridView.addFooterView(progress, null, false);
                                    Favorite.worker.schedule(new Runnable(){
                                        public void run(){
                                            final ArrayList page_list = events_list;
                                            // The skip equals the rows already held: with 20
                                            // loaded and a limit of 20, the request asks for rows
                                            // 21 to 40.
                                            query.setSkip(page_list.size());
                                            query.findInBackground(new FindCallback<Event>() {
                                                @Override
                                                public void done(List<Event> objects, ParseException e) {
                                                    try {
                                                        // Any exception from removing the footer is
                                                        // swallowed, so the result is still handled.
                                                        gridView.removeFooterView(progress);
                                                    } catch (Exception err) {}
                                                    if(e!=null){
                                                        e.printStackTrace();
                                                        // Clearing the flag on failure lets the next idle
                                                        // scroll at the end of the list try the same page
                                                        // again.
                                                        isLoading=false;
                                                    }else {
                                                        // New events are appended to the list they were
                                                        // asked for. Unless a refresh has replaced it, the
                                                        // adapter holds that list, so notifyDataSetChanged()
                                                        // is enough to show them.
                                                        if (objects.size() > 0 && getActivity() != null) {
                                                            page_list.addAll(objects);
                                                            adapter_grid.notifyDataSetChanged();
                                                            isLoading=false;
                                                        }
                                                        // A short page means the server has nothing more:
                                                        // with a limit of 20 and 7 rows returned, paging
                                                        // stops. The flag is also cleared here for an empty
                                                        // page, which the branch above skips.
                                                        if(objects.size()<Home.limitQueryHome){
                                                            stoploading=true;
                                                            isLoading=false;
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }, 10L, TimeUnit.MILLISECONDS);
                                }
                            }
                        }
                    }
                    // The end-of-list check runs only on state changes, so the idle state after a
                    // scroll is what starts loading.
                    @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
                        this.currentScrollState = scrollState;
                        this.isScrollCompleted();
                    }

                    // Records how many rows are visible for the check in isScrollCompleted.
                    @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        this.currentFirstVisibleItem = firstVisibleItem;
                        this.currentVisibleItemCount = visibleItemCount;
                    }
                }
            );

            final PtrFrameLayout pull_to_refresh = (PtrFrameLayout) v.findViewById(R.id.fragment_explore_pull_to_refresh);
            // The MaterialHeader is both the header view and a UI handler of the layout, so it
            // draws the pull and refresh progress.
            MaterialHeader header = new MaterialHeader(getActivity());
            int[] colors = getResources().getIntArray(R.array.pull_to_refresh_colors);
            header.setColorSchemeColors(colors);
            header.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Twenty dp of vertical padding around the spinner, converted to pixels for the
            // current screen.
            header.setPadding(0, Utils.dpToPx(20), 0, Utils.dpToPx(20));
            header.setPtrFrameLayout(pull_to_refresh);
            pull_to_refresh.setHeaderView(header);
            pull_to_refresh.addPtrUIHandler(header);

            pull_to_refresh.setPtrHandler(new PtrDefaultHandler() {
                @Override
                public void onRefreshBegin(final PtrFrameLayout ptrFrameLayout) {
                    try {
                        // This clears every cached Parse query result, not only this one, so other
                        // CACHE_ELSE_NETWORK queries also go to the network next time.
                        ParseQuery.clearAllCachedResults();
                        ((TextView) v.findViewById(R.id.fragment_explore_error_text)).setVisibility(View.GONE);
                        query.clearCachedResult();
                        // Resets the offset that scroll loads left on the shared query, so the
                        // refresh fetches the first page.
                        query.setSkip(0);
                        query.findInBackground(new FindCallback<Event>() {
                            @Override
                            public void done(List<Event> objects, ParseException e) {
                                // Called on every outcome so the header stops spinning even on
                                // error or an empty result.
                                pull_to_refresh.refreshComplete();
                                if(e!=null){
                                    e.printStackTrace();
                                }else {
                                    if (objects.size() > 0 && getActivity() != null) {
                                        // A fresh list and adapter replace the old ones; the
                                        // paging callback then appends to this list through
                                        // events_list.
                                        events_list = new ArrayList(objects);

                                        adapter_grid = new HomeGridAdapter(getActivity(), events_list);
                                        Handler handler = new Handler();
                                        // The adapter swap runs 200 ms later through a Handler;
                                        // the loader is hidden at once, before that swap.
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                gridView.setAdapter(adapter_grid);
                                                pull_to_refresh.refreshComplete();

                                                // With no known location, one fix is requested; when
                                                // it arrives it is stored in Home.currentLocation
                                                // and the rows are bound again.
                                                if(Home.currentLocation==null && getActivity()!=null){
                                                    SmartLocation.with(getActivity()).location().oneFix().start(new OnLocationUpdatedListener() {
                                                        @Override
                                                        public void onLocationUpdated(Location location) {
                                                            Log.i("LOCUP","LOCUP");
                                                            Home.currentLocation = location;
                                                            adapter_grid.notifyDataSetChanged();
                                                        }
                                                    });
                                                }
                                                // Paging is enabled again only after a successful
                                                // non-empty refresh; an empty or failed refresh
                                                // leaves stoploading as it was.
                                                stoploading=false;
                                            }
                                        }, 200);

                                        loader.setVisibility(View.GONE);
                                    } else {
                                        if(getActivity()!=null){
                                            // An empty result installs an empty adapter and shows
                                            // the no-events text in place of the list.
                                            adapter_grid = new HomeGridAdapter(getActivity(), new ArrayList<Event>());
                                            loader.setVisibility(View.GONE);
                                            gridView.setAdapter(adapter_grid);
                                            ((TextView) v.findViewById(R.id.fragment_explore_error_text)).setText(getResources().getString(R.string.no_events));
                                            ((TextView) v.findViewById(R.id.fragment_explore_error_text)).setVisibility(View.VISIBLE);
                                            loader.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }
                        });
                    } catch (Exception er) {}
                }
            });

            // Makes the first load skip any cached copy of this query and go to the network.
            query.clearCachedResult();
            // The first load is deferred by 400 ms through Favorite.worker. The result is handled
            // the same way as a refresh, except that stoploading is not reset and a failure shows
            // the no-events text.
            Favorite.worker.schedule(new Runnable() {
                public void run() {
                    query.findInBackground(new FindCallback<Event>() {
                        @Override
                        public void done(List<Event> objects, ParseException e) {
                            try {
                                ((TextView) v.findViewById(R.id.fragment_explore_error_text)).setVisibility(View.GONE);
                                // Also stops the header in case a pull started before the first
                                // result arrived.
                                pull_to_refresh.refreshComplete();
                                if(e!=null){
                                    e.printStackTrace();
                                    loader.setVisibility(View.GONE);
                                    ((TextView) v.findViewById(R.id.fragment_explore_error_text)).setText(getResources().getString(R.string.no_events));
                                    ((TextView) v.findViewById(R.id.fragment_explore_error_text)).setVisibility(View.VISIBLE);
                                }else {
                                    if (objects.size() > 0 && getActivity() != null) {
                                        events_list = new ArrayList(objects);

                                        adapter_grid = new HomeGridAdapter(getActivity(), events_list);
                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {

                                                gridView.setAdapter(adapter_grid);
                                                pull_to_refresh.refreshComplete();

                                                if(Home.currentLocation==null && getActivity()!=null){
                                                    SmartLocation.with(getActivity()).location().oneFix().start(new OnLocationUpdatedListener() {
                                                        @Override
                                                        public void onLocationUpdated(Location location) {
                                                            Log.i("LOCUP","LOCUP");
                                                            Home.currentLocation = location;
                                                            adapter_grid.notifyDataSetChanged();
                                                        }
                                                    });
                                                }

                                            }
                                        }, 200);

                                        loader.setVisibility(View.GONE);
                                    } else {
                                        if(getActivity()!=null){
                                            adapter_grid = new HomeGridAdapter(getActivity(), new ArrayList<Event>());
                                            loader.setVisibility(View.GONE);
                                            gridView.setAdapter(adapter_grid);
                                            ((TextView) v.findViewById(R.id.fragment_explore_error_text)).setText(getResources().getString(R.string.no_events));
                                            ((TextView) v.findViewById(R.id.fragment_explore_error_text)).setVisibility(View.VISIBLE);
                                            loader.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }catch (Exception er){}
                        }
                    });
                }
            }, 400L, TimeUnit.MILLISECONDS);

            // Set only when the view is first built; a reused view keeps the listener from that
            // build.
            gridView.setOnItemClickListener(click_event);
        }
        return v;
    }

    /**
     * Created with each fragment instance; position indexes adapter_grid directly, which holds
     * because no header rows are added to the list.
     */
    AdapterView.OnItemClickListener click_event = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Log.i("CLICK","CLICK");

            EventDetailFragment fragment_event = new EventDetailFragment();
            fragment_event.setEvent(adapter_grid.getItem(position));
            // Opens the detail only while attached, since FragmentsHelper needs the activity.
            if(getActivity()!=null) {
                FragmentsHelper.addToListAndDisplay(fragment_event, getActivity(), FragmentsHelper.HomeContainer);
            }

        }
    };
}
