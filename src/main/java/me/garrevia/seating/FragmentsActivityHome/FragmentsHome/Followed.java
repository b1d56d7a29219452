/*
 * Shows, in a paged list with pull-to-refresh, the events whose author is among the users the
 * current user follows. One inflated view and list are kept in static fields, so later
 * onCreateView calls return the same view until resetFragment clears it. The first page is fetched
 * 400 ms after inflation on Favorite.worker, and a pull replaces it with a freshly fetched page. A
 * scroll listener appends further pages by skipping past the rows already held. events_list,
 * adapter_grid, query, query2 and stoploading are shared by these three paths, and the click
 * listener opens the tapped row's event through adapter_grid.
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
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

public class Followed extends Fragment {
    /**
     * Static so the inflated layout outlives this fragment instance. While it is non-null,
     * onCreateView hands it back without rebuilding anything, including listeners and queries.
     */
    private static View v;
    /**
     * Static so returnToTop can reach the list without an instance; it points at the list inside
     * v.
     */
    private static ListView gridView;
    HomeGridAdapter adapter_grid;
    /**
     * Null until the first non-empty page arrives, which keeps the scroll listener from paging
     * before then. Refreshes swap in a new list rather than clearing this one.
     */
    ArrayList events_list;
    /**
     * Shared by the first load, refresh and paging. Paging moves its skip forward and refresh sets
     * it back to 0, so whichever ran last decides the next request's offset.
     */
    ParseQuery<Event>   query;
    /**
     * Query over the current user's following relation, used as the author constraint on query.
     * Refresh rebuilds it so newly followed users count.
     */
    ParseQuery<UserExtended>      query2;
    /**
     * Set once a page comes back shorter than Home.limitQueryHome, which ends paging; a non-empty
     * refresh clears it again.
     */
    boolean stoploading=false;


    /**
     * Scrolls to the first item after any list headers; does nothing before the list has been
     * inflated.
     */
    public static void returnToTop(){
        if (gridView!=null)
            gridView.setSelectionAfterHeaderView();
    }

    /**
     * Drops the cached view so the next onCreateView inflates and queries afresh; gridView keeps
     * pointing at the old list until that next inflation.
     */
    public static void  resetFragment(){
        v=null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reusing the cached view skips every setup step below, so the earlier listeners, queries
        // and adapter stay in effect.
        if (v != null)
            return v;
        else {



            v = inflater.inflate(R.layout.fragment_explore, container, false);

            ( (TextView) v.findViewById(R.id.fragment_explore_error_text)).setTypeface(Utils.getFont1Regular());


            final ProgressBar loader =  (ProgressBar) v.findViewById(R.id.fragment_explore_loader);

            // Paging starts enabled for each newly built view.
            stoploading=false;

            gridView = (ListView) v.findViewById(R.id.explore_grid);


            // Built once and reused as the footer shown while a further page loads.
            final ProgressBar progress = new ProgressBar(getContext());
            progress.setIndeterminate(true);

            // Tracks scroll state so more rows are asked for only when scrolling stops at the end
            // of the list.
            gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
                private int currentVisibleItemCount;
                private int currentScrollState;
                // Guards against a second page request while one is in flight. It lives in the
                // listener, so a refresh does not reset it.
                boolean isLoading=false;
                private int currentFirstVisibleItem;

                private void isScrollCompleted() {
                    // Fires only when scrolling has settled with rows visible, the last visible
                    // position reaches the final row, a first page is held, and no load is running
                    // or finished. For example, with 20 rows and no footer, getCount is 20, so a
                    // last visible position of 19 triggers a load.
                    if (currentVisibleItemCount > 0 && currentScrollState == SCROLL_STATE_IDLE && events_list != null && gridView.getLastVisiblePosition()>=gridView.getCount()-1  && !isLoading && !stoploading) {
                        /*** In this way I detect if there's been a
                         scroll which has completed ***/
                        /*** do the work for load more date! ***/

                        isLoading=true;
                        // Non-selectable footer, so taps on the spinner are not passed to
                        // click_event.
                        gridView.addFooterView(progress, null, false);

                        // The request is handed to Favorite.worker with a 10 ms delay rather than
                        // made inline in the scroll callback.
                        Favorite.worker.schedule(new Runnable() {
                                                     @Override
                                                     public void run() {
                                                         final ArrayList page_list = events_list;
                                                         // Skip equals the rows already held: with 20 rows,
                                                         // the next request starts at the 21st event, under
                                                         // the same author constraint and filters as the
                                                         // first page.
                                                         query.setSkip(page_list.size());
                                                         query.findInBackground(new FindCallback<Event>() {
                                                             @Override
                                                             public void done(final List<Event> list, ParseException e) {

                                                                 try {
                                                                     // Removal can throw if the list or footer state
                                                                     // changed meanwhile; such errors are ignored so the
                                                                     // result is still handled.
                                                                     gridView.removeFooterView(progress);
                                                                 } catch (Exception ignored) {
                                                                 }



                                                                 if (e != null) {

                                                                     e.printStackTrace();
                                                                     // Clearing the flag on failure lets the next scroll
                                                                     // to the bottom retry the same offset.
                                                                     isLoading=false;

                                                                 } else {

                                                                     // Rows are appended only for a non-empty page while
                                                                     // the fragment is attached, to the list they were
                                                                     // asked for (one a refresh replaced meanwhile is no
                                                                     // longer shown). isLoading is cleared here so a
                                                                     // later scroll can ask for the next page.
                                                                     if (list.size() > 0 && getActivity() != null) {

                                                                         page_list.addAll(list);
                                                                         adapter_grid.notifyDataSetChanged();
                                                                         isLoading=false;

                                                                     }

                                                                     // A short page means the server has no more rows:
                                                                     // with a limit of 20, a page of 7 stops further
                                                                     // paging. This branch also clears isLoading for
                                                                     // empty pages, which the branch above skips.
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




            /*QUERY*/

            query = Home.getQueryWithFilters("", 0, Home.limitQueryHome);
            // Drops any cached result for this query before the first load is configured.
            query.clearCachedResult();
            query2 = ((UserExtended) UserExtended.getCurrentUser()).getFollowing().getQuery();
            // Cache first: the following list is read from the local cache when present, and from
            // the network otherwise.
            query2.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);



            final PtrFrameLayout pull_to_refresh = (PtrFrameLayout) v.findViewById(R.id.fragment_explore_pull_to_refresh);


            // The header needs an activity context and resources; without one the layout keeps its
            // default header.
            if (getActivity()!=null) {
                final MaterialHeader header = new MaterialHeader(getActivity());
                int[] colors = getResources().getIntArray(R.array.pull_to_refresh_colors);
                header.setColorSchemeColors(colors);
                header.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                header.setPadding(0, Utils.dpToPx(20), 0, Utils.dpToPx(20));
                header.setPtrFrameLayout(pull_to_refresh);

                pull_to_refresh.setHeaderView(header);
                pull_to_refresh.addPtrUIHandler(header);
            }




            // Pull-to-refresh reloads the first page with a freshly built following query.
            pull_to_refresh.setPtrHandler(new PtrDefaultHandler() {
                @Override
                public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {

                    try {

                        // Clearing every cached query result makes the CACHE_ELSE_NETWORK request
                        // below go to the network.
                        ParseQuery.clearAllCachedResults();

                        (  (TextView) v.findViewById(R.id.fragment_explore_error_text)).setVisibility(View.GONE);

                        query2.clearCachedResult();
                        // Rebuilt from the current user each time, so follows added since the last
                        // load are included.
                        query2 = ((UserExtended) UserExtended.getCurrentUser()).getFollowing().getQuery();

                        query.whereMatchesQuery("author",query2);
                        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
                        // Resets the offset that paging advanced, so the refresh starts again at
                        // the first row.
                        query.setSkip(0);



                        query.findInBackground(new FindCallback<Event>() {

                            @Override
                            public void done(final List<Event> list, ParseException e) {

                                // The loader and refresh indicator are stopped on every outcome,
                                // including errors, which leave the current rows in place.
                                loader.setVisibility(View.GONE);
                                pull_to_refresh.refreshComplete();


                                if (e != null) {

                                    e.printStackTrace();

                                } else {


                                    // A non-empty page replaces events_list and the adapter
                                    // outright instead of merging, so afterwards the list shows
                                    // only this page.
                                    if (list.size() > 0 && getContext() != null) {


                                        events_list = new ArrayList<>(list);

                                        adapter_grid = new HomeGridAdapter(getContext(), events_list);

                                        Handler handler = new Handler();
                                        // The adapter is attached 200 ms later through a Handler
                                        // bound to the current thread's looper.
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                gridView.setAdapter(adapter_grid);

                                                pull_to_refresh.refreshComplete();

                                                // Asks for a single location fix only when none is
                                                // stored yet. When it arrives, it is saved in
                                                // Home.currentLocation and the rows are redrawn.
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

                                                // Paging is re-enabled only once the new adapter is
                                                // attached, so a stop caused by an earlier short
                                                // page does not carry over.
                                                Followed.this.stoploading=false;
                                            }
                                        }, 200);





                                        loader.setVisibility(View.GONE);
                                    } else {
                                        // An empty result clears the list with an empty adapter
                                        // and shows the no-events text; events_list is left
                                        // unchanged.
                                        if (getContext()!=null) {
                                            adapter_grid = new HomeGridAdapter(getContext(), new ArrayList<Event>());
                                            loader.setVisibility(View.GONE);
                                            gridView.setAdapter(adapter_grid);
                                            pull_to_refresh.refreshComplete();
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




            // First load, started 400 ms after inflation on Favorite.worker. The author constraint
            // is added here, so no request runs before query2 exists.
            Favorite.worker.schedule(new Runnable() {
                                      @Override
                                      public void run() {

                                          // With CACHE_THEN_NETWORK the callback can run twice,
                                          // first with cached rows and then with network rows.
                                          // Each run replaces the list and adapter.
                                          query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);

                                          query.whereMatchesQuery("author",query2);

                                          query.findInBackground(new FindCallback<Event>() {

                                              @Override
                                              public void done(final List<Event> list, ParseException e) {

                                                  // Any exception while handling the result, including
                                                  // one thrown after the fragment has lost its
                                                  // activity, is caught and ignored.
                                                  try {


                                                      ((TextView) v.findViewById(R.id.fragment_explore_error_text)).setVisibility(View.GONE);
                                                      Log.i("follwed charged","followed charged");
                                                      loader.setVisibility(View.GONE);

                                                      pull_to_refresh.refreshComplete();


                                                      // A failed query shows the no-events message rather
                                                      // than a separate error text.
                                                      if (e != null) {

                                                          e.printStackTrace();
                                                          ((TextView) v.findViewById(R.id.fragment_explore_error_text)).setText(getResources().getString(R.string.no_events));
                                                          ((TextView) v.findViewById(R.id.fragment_explore_error_text)).setVisibility(View.VISIBLE);

                                                      } else {

                                                          // Takes the same replace-and-attach path as a
                                                          // refresh, except that stoploading is left as it was
                                                          // set during inflation.
                                                          if (list.size() > 0 && getContext() != null) {


                                                              events_list = new ArrayList<>(list);

                                                              adapter_grid = new HomeGridAdapter(getContext(), events_list);



                                                              Handler handler = new Handler();
                                                              handler.postDelayed(new Runnable() {
                                                                  @Override
                                                                  public void run() {
                                                                      gridView.setAdapter(adapter_grid);

                                                                      pull_to_refresh.refreshComplete();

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
                                                          } else {


                                                              // Empty result: an empty adapter clears the list and
                                                              // the no-events text is shown, but only while an
                                                              // activity is attached.
                                                              if (getActivity() != null) {

                                                                  adapter_grid = new HomeGridAdapter(getActivity(), new ArrayList<Event>());

                                                                  gridView.setAdapter(adapter_grid);
                                                                  pull_to_refresh.refreshComplete();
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
     * Opens the detail screen for the tapped row's event. The position indexes adapter_grid
     * directly, which works because no header is added and the loading footer is not selectable.
     */
    AdapterView.OnItemClickListener click_event = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Log.i("CLICK","CLICK");


            EventDetailFragment fragment_event = new EventDetailFragment();
            fragment_event.setEvent(adapter_grid.getItem(position));


            // Displayed only while attached, since the helper is given the activity.
            if (getActivity()!=null)
            FragmentsHelper.addToListAndDisplay(fragment_event,getActivity(),FragmentsHelper.HomeContainer);

        }
    };




}
