/*
 * Shows events whose news field is true in a paged list with pull-to-refresh, reusing one
 * statically held view across fragment instances until resetFragment clears it. A single query
 * built from Home.getQueryWithFilters drives all loading. The first page is fetched 400 ms after
 * inflation on Favorite.worker, and a pull refetches the first page with caches cleared. A scroll
 * listener appends further pages by skipping the rows already held. events_list, adapter_grid and
 * stoploading are shared by these paths, and the click listener opens the tapped row's event from
 * adapter_grid.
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

public class News extends Fragment {
    /**
     * Static so the inflated view outlives the fragment instance. onCreateView returns it
     * unchanged while it is set, so the listeners, query and adapter from the first build remain.
     */
    private static View v;
    /**
     * Static handle used by returnToTop without an instance.
     */
    private static ListView gridView;
    /**
     * Stays null until a non-empty first page arrives, which keeps paging from starting before
     * that. Refresh replaces it rather than clearing it.
     */
    ArrayList<Event>    events_list;
    /**
     * Turned on by a page shorter than Home.limitQueryHome, and turned back off by a non-empty
     * refresh.
     */
    boolean stoploading=false;


    /**
     * Jumps to the first row after any headers; a no-op until the list exists.
     */
    public static void returnToTop(){
        if (gridView!=null)
        gridView.setSelectionAfterHeaderView();

    }

    /**
     * Forgets the cached view so the next onCreateView inflates, queries and wires up listeners
     * anew.
     */
    public static void  resetFragment(){
        v=null;
    }

    HomeGridAdapter adapter_grid;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With a cached view, every step below is skipped.
        if (v != null)
            return v;
        else {



            v = inflater.inflate(R.layout.fragment_explore, container, false);

            ( (TextView) v.findViewById(R.id.fragment_explore_error_text)).setTypeface(Utils.getFont1Regular());

            stoploading=false;


            final ProgressBar loader =  (ProgressBar) v.findViewById(R.id.fragment_explore_loader);

            gridView = (ListView) v.findViewById(R.id.explore_grid);


            /*QUERY*/

            final ParseQuery<Event> query = Home.getQueryWithFilters("",0,Home.limitQueryHome);

            // Restricts the filtered home query to events whose news field is true. The query is
            // final so the listeners below can share this one query object and its skip offset.
            query.whereEqualTo("news",true);
            // Read from the local cache when one exists, else from the network; clearing caches
            // before each load sends those loads to the network.
            query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);

            // Footer spinner, created once and added only while a next page is loading.
            final ProgressBar progress = new ProgressBar(getContext());
            progress.setIndeterminate(true);

            gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
                private int currentVisibleItemCount;
                private int currentScrollState;
                // In-flight flag kept inside the listener, so it survives refreshes.
                boolean isLoading=false;
                private int currentFirstVisibleItem;

                private void isScrollCompleted() {
                    // Loads more only when scrolling is idle at the last row with items visible, a
                    // first page exists, no load is running and paging has not ended. For example,
                    // with 15 rows and no footer, getCount is 15, so a last visible position of 14
                    // qualifies.
                    if (currentVisibleItemCount > 0 && currentScrollState == SCROLL_STATE_IDLE && events_list != null && gridView.getLastVisiblePosition() >= gridView.getCount()-1 && !isLoading  && !stoploading) {
                        /*** In this way I detect if there's been a
                         scroll which has completed ***/
                        /*** do the work for load more date! ***/

                        isLoading=true;
                        // Added with selectable false, so the spinner never reaches click_event.
                        gridView.addFooterView(progress, null, false);

                        Favorite.worker.schedule(new Runnable() {
                                                     @Override
                                                     public void run() {
                                                         final ArrayList<Event> page_list = events_list;
                                                         // The offset is the current row count: with 40 rows
                                                         // held, the request starts at row 41. The refresh
                                                         // sets this back to 0 on the same query.
                                                         query.setSkip(page_list.size());
                                                         query.findInBackground(new FindCallback<Event>() {
                                                             @Override
                                                             public void done(final List<Event> list, ParseException e) {

                                                                 try {
                                                                     // Removing the footer is attempted on every outcome;
                                                                     // a failure there is ignored so the page is still
                                                                     // processed.
                                                                     gridView.removeFooterView(progress);
                                                                 } catch (Exception ignored) {
                                                                 }



                                                                 if (e != null) {

                                                                     e.printStackTrace();
                                                                     // A failed page leaves the offset unchanged, so the
                                                                     // next idle scroll at the bottom asks for it again.
                                                                     isLoading=false;

                                                                 } else {

                                                                     // Non-empty pages are appended only while attached,
                                                                     // to the list they were asked for (one a refresh
                                                                     // replaced meanwhile is no longer shown), and
                                                                     // isLoading is cleared so the next page can be
                                                                     // requested.
                                                                     if (list.size() > 0 && getActivity() != null) {

                                                                         page_list.addAll(list);
                                                                         adapter_grid.notifyDataSetChanged();
                                                                         isLoading=false;

                                                                     }

                                                                     // Fewer rows than the page size means the end has
                                                                     // been reached: for a limit of 20, a 0-row or 12-row
                                                                     // page stops paging. This branch also clears
                                                                     // isLoading for the empty page that the branch above
                                                                     // skips.
                                                                     if (list.size() < Home.limitQueryHome) {
                                                                         stoploading=true;
                                                                         isLoading=false;

                                                                     }


                                                                 }
                                                             }
                                                         });
                                                     }
                                                 }

                                , 10, TimeUnit.MILLISECONDS);

                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    currentScrollState = scrollState;
                    isScrollCompleted();
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {
                    currentFirstVisibleItem = firstVisibleItem;
                    currentVisibleItemCount = visibleItemCount;
                }
            });

            final PtrFrameLayout pull_to_refresh = (PtrFrameLayout) v.findViewById(R.id.fragment_explore_pull_to_refresh);


            // Material-style refresh header, coloured from the pull_to_refresh_colors array and
            // padded 20 dp above and below.
            final MaterialHeader header = new MaterialHeader(getActivity());
            int[] colors = getResources().getIntArray(R.array.pull_to_refresh_colors);
            header.setColorSchemeColors(colors);
            header.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            header.setPadding(0, Utils.dpToPx(20), 0, Utils.dpToPx(20));
            header.setPtrFrameLayout(pull_to_refresh);

            pull_to_refresh.setHeaderView(header);
            pull_to_refresh.addPtrUIHandler(header);

            // Pull-to-refresh clears caches and reloads the first page.
            pull_to_refresh.setPtrHandler(new PtrDefaultHandler() {
                @Override
                public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {

                    try {
                        // Clearing every cached result, and then this query's own, makes the
                        // CACHE_ELSE_NETWORK fetch go to the network.
                        ParseQuery.clearAllCachedResults();

                        (  (TextView) v.findViewById(R.id.fragment_explore_error_text)).setVisibility(View.GONE);


                        query.clearCachedResult();
                        // Undoes the offset that paging advanced, so results start again at the
                        // first row.
                        query.setSkip(0);

                        query.findInBackground(new FindCallback<Event>() {

                            @Override
                            public void done(final List<Event> list, ParseException e) {


                                // The refresh indicator stops on every outcome; an error leaves
                                // the shown rows alone.
                                pull_to_refresh.refreshComplete();

                                if (e != null) {

                                    e.printStackTrace();

                                } else {

                                    // A non-empty page becomes the whole list: a new events_list
                                    // and a new adapter rather than an append.
                                    if (list.size() > 0 && getActivity() != null) {

                                        events_list = new ArrayList<>(list);
                                        adapter_grid = new HomeGridAdapter(getActivity(), events_list);

                                        Handler handler = new Handler();
                                        // The adapter is attached 200 ms later through a Handler
                                        // on the current thread's looper.
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                gridView.setAdapter(adapter_grid);

                                                pull_to_refresh.refreshComplete();

                                                // Requests one location fix only if none is stored;
                                                // the fix goes into Home.currentLocation and the
                                                // rows are redrawn.
                                                if (Home.currentLocation==null && getActivity()!=null) {

                                                    SmartLocation.with(getActivity()).location()
                                                            .oneFix()
                                                            .start(new OnLocationUpdatedListener() {
                                                                @Override
                                                                public void onLocationUpdated(Location location) {
                                                                    Log.i("LOCUP","LOCUP");
                                                                    Home.currentLocation = location;
                                                                    adapter_grid.notifyDataSetChanged();
                                                                }
                                                            });
                                                }
                                                // Paging is re-enabled after the fresh list is
                                                // attached, undoing a stop caused by an earlier
                                                // short page.
                                                News.this.stoploading=false;
                                            }
                                        }, 200);


                                        loader.setVisibility(View.GONE);
                                    } else {
                                        // No rows: while attached, an empty adapter and the
                                        // no-events text replace the list; events_list keeps its
                                        // previous value.
                                        if (getActivity() != null) {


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

                    } catch (Exception ignored) {

                    }

                }


            });

            // Clearing this query's cached result before the first load makes its
            // CACHE_ELSE_NETWORK request use the network.
            query.clearCachedResult();


            // First load, run 400 ms after inflation on Favorite.worker.
            Favorite.worker.schedule(new Runnable() {
                                         @Override
                                         public void run() {
                                             query.findInBackground(new FindCallback<Event>() {

                                                 @Override
                                                 public void done(final List<Event> list, ParseException e) {

                                                     // Exceptions raised while updating the view, for
                                                     // instance once the fragment has no activity, are
                                                     // caught and ignored.
                                                     try {


                                                         ((TextView) v.findViewById(R.id.fragment_explore_error_text)).setVisibility(View.GONE);


                                                         pull_to_refresh.refreshComplete();


                                                         // A failed query hides the loader and shows the
                                                         // no-events text.
                                                         if (e != null) {

                                                             e.printStackTrace();
                                                             loader.setVisibility(View.GONE);
                                                             ((TextView) v.findViewById(R.id.fragment_explore_error_text)).setText(getResources().getString(R.string.no_events));
                                                             ((TextView) v.findViewById(R.id.fragment_explore_error_text)).setVisibility(View.VISIBLE);
                                                         } else {

                                                             // Success replaces the list and adapter as a refresh
                                                             // does, except that stoploading is left as it was
                                                             // set during inflation.
                                                             if (list.size() > 0 && getActivity() != null) {


                                                                 events_list = new ArrayList<>(list);
                                                                 adapter_grid = new HomeGridAdapter(getActivity(), events_list);


                                                                  // The new list is also passed to
                                                                  // Explore.resolveAllImagesItem with the context;
                                                                  // only this first-load path does so.
                                                                  Explore.resolveAllImagesItem(events_list,getContext());


                                                                 Handler handler = new Handler();
                                                                 handler.postDelayed(new Runnable() {
                                                                     @Override
                                                                     public void run() {
                                                                         gridView.setAdapter(adapter_grid);

                                                                         pull_to_refresh.refreshComplete();

                                                                         // One location fix is requested only when none is
                                                                         // stored; its arrival updates Home.currentLocation
                                                                         // and redraws the rows.
                                                                         if (Home.currentLocation==null && getActivity()!=null) {
                                                                             SmartLocation.with(getActivity()).location()
                                                                                     .oneFix()
                                                                                     .start(new OnLocationUpdatedListener() {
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
                                                                 loader.setVisibility(View.GONE);
                                                             } else {
                                                                 // Empty first page: an empty adapter and the
                                                                 // no-events message, but only while an activity is
                                                                 // attached.
                                                                 if (getActivity() != null) {


                                                                     adapter_grid = new HomeGridAdapter(getActivity(), new ArrayList<Event>());
                                                                     loader.setVisibility(View.GONE);
                                                                     gridView.setAdapter(adapter_grid);
                                                                     ((TextView) v.findViewById(R.id.fragment_explore_error_text)).setText(getResources().getString(R.string.no_events));
                                                                     ((TextView) v.findViewById(R.id.fragment_explore_error_text)).setVisibility(View.VISIBLE);
                                                                     loader.setVisibility(View.GONE);
                                                                 }
                                                             }


                                                         }

                                                     }catch (Exception ignored){}
                                                 }
                                             });
                                         }
                                     }
    , 400, TimeUnit.MILLISECONDS);








            /*CLICK ITEM LISTENER*/

            gridView.setOnItemClickListener(click_event);








            return v;


        }
    }

    /**
     * Opens the detail fragment for the tapped event. position is used on adapter_grid directly,
     * which matches because the list has no header and its loading footer is not selectable.
     */
    AdapterView.OnItemClickListener click_event = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Log.i("CLICK","CLICK");


            EventDetailFragment fragment_event = new EventDetailFragment();
            fragment_event.setEvent(adapter_grid.getItem(position));


            // Shown only while attached, since the helper is given the activity.
            if (getActivity()!=null)
                FragmentsHelper.addToListAndDisplay(fragment_event,getActivity(),FragmentsHelper.HomeContainer);

        }
    };




}
