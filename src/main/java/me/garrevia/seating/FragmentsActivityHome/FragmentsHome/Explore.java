/*
 * Lists events from a filtered Parse query in a `ListView`, with pull-to-refresh, paging on
 * scroll, and tapping a row to open its detail. The view, list, adapter and `ListView` are static,
 * so they are shared by every instance and reused until `resetFragment` clears the view. One query
 * object serves three paths that differ only in skip: the first load 400 ms after inflation, pages
 * appended when the list is scrolled to its end, and a refresh that resets skip to 0 and replaces
 * the list and adapter. `resolveAllImagesItem` is separate: it fills each `Event` with decoded
 * bitmaps of its primary photo and its author's avatar.
 */
package me.garrevia.seating.FragmentsActivityHome.FragmentsHome;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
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
import me.garrevia.seating.ObjectsParse.Photo;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

public class Explore extends Fragment {

    /**
     * Replaced with a new adapter on each successful first load or refresh; the row click handler
     * and the paging callback use whichever adapter is current.
     */
    public static HomeGridAdapter adapter_grid;
    /**
     * The adapter's backing list: pages are appended to it and a refresh replaces it. It stays
     * null until a non-empty load, and paging waits for it.
     */
    private static ArrayList<Event> events_list;
    /**
     * Static so that `returnToTop` can scroll the list without an instance.
     */
    private static ListView gridView;
    private static View v;
    /**
     * Set when a page comes back shorter than `Home.limitQueryHome`; it is reset to false on
     * inflation and after a refresh, which re-enables paging.
     */
    boolean stoploading = false;
    /**
     * Opens the tapped event's detail in the home container, but only while the fragment is
     * attached.
     */
    AdapterView.OnItemClickListener click_event = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            EventDetailFragment fragment_event = new EventDetailFragment();
            fragment_event.setEvent(adapter_grid.getItem(position));

            if (getActivity() != null) {
                Log.i("CLICK", "CLICK");
                FragmentsHelper.addToListAndDisplay(fragment_event, getActivity(), FragmentsHelper.HomeContainer);
            }

        }
    };


    /**
     * Scrolls to the first row below any header; before the first inflation it does nothing.
     */
    public static void returnToTop() {
        if (gridView != null) {
            gridView.setSelectionAfterHeaderView();
        }
    }

    /**
     * Makes the next `onCreateView` inflate again and run a new first load.
     */
    public static void resetFragment() {
        v = null;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached statically and reused until resetFragment() is called
        if (v == null) {
            Log.i("EXPLORE", "explore refresh");
            v = inflater.inflate(R.layout.fragment_explore, container, false);
            ((TextView) v.findViewById(R.id.fragment_explore_error_text)).setTypeface(Utils.getFont1Regular());

            // This single query is shared by the first load, paging and refresh, which change only
            // its skip.
            final ParseQuery<Event> query = Home.getQueryWithFilters("", 0, Home.limitQueryHome);
            // Clearing every cached Parse result means the `CACHE_ELSE_NETWORK` policy finds no
            // cached entry and goes to the network for this load.
            ParseQuery.clearAllCachedResults();
            query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);


            stoploading = false;
            final ProgressBar loader = (ProgressBar) v.findViewById(R.id.fragment_explore_loader);
            gridView = (ListView) v.findViewById(R.id.explore_grid);

            // One footer spinner, created here, is added while a page loads and removed when it
            // returns.
            final ProgressBar progress = new ProgressBar(getContext());
            progress.setIndeterminate(true);


            gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
                int currentFirstVisibleItem;
                int currentScrollState;
                int currentVisibleItemCount;

                // Keeps a second page request from starting while one is still in flight.
                boolean isLoading = false;

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    this.currentScrollState = scrollState;
                    this.isScrollCompleted();
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    this.currentFirstVisibleItem = firstVisibleItem;
                    this.currentVisibleItemCount = visibleItemCount;
                }

                // Fires only when scrolling has stopped, rows are visible, the list is loaded, and
                // the last row is on screen. Example: with 20 rows the count is 20, so a last
                // visible position of 19 meets `>= 19`.
                private void isScrollCompleted() {
                    if (this.currentVisibleItemCount > 0 && this.currentScrollState == SCROLL_STATE_IDLE && events_list != null
                            && gridView.getLastVisiblePosition() >= gridView.getCount() - 1) {
                        if (!isLoading && !stoploading) {
                            isLoading = true;

                            // The footer is removed in the callback whatever the outcome,
                            // including an error.
                            gridView.addFooterView(progress, null, false);
                            Favorite.worker.schedule(new Runnable() {
                                @Override
                                public void run() {
                                    final ArrayList<Event> page_list = events_list;
                                    // Skip equals the rows already held: with 20 loaded, the query
                                    // asks for rows from the 21st onward, up to the limit.
                                    query.setSkip(page_list.size());
                                    query.findInBackground(new FindCallback<Event>() {
                                        @Override
                                        public void done(List<Event> list, ParseException e) {
                                            try {
                                                gridView.removeFooterView(progress);
                                            } catch (Exception ignored) {

                                            }
                                            if (e != null) {
                                                e.printStackTrace();
                                                isLoading = false;
                                            } else {
                                                // Rows are appended only while the fragment is
                                                // attached, to the list they were asked for: one
                                                // replaced by a refresh meanwhile is no longer shown.
                                                if (list.size() > 0) {
                                                    if (getActivity() != null) {
                                                        page_list.addAll(list);
                                                        Explore.adapter_grid.notifyDataSetChanged();
                                                        isLoading = false;
                                                    }
                                                }
                                                // A short page, including an empty one, stops paging
                                                // until a refresh. Example: with a limit of 20, a
                                                // page of 7 rows is appended and `stoploading` is
                                                // set to true.
                                                if (list.size() < Home.limitQueryHome) {
                                                    stoploading = true;
                                                    isLoading = false;
                                                }
                                            }

                                        }
                                    });
                                }
                            }, 10, TimeUnit.MILLISECONDS);
                        }
                    }
                }
            });

            // The pull-to-refresh header is built only while attached; it uses the colour array
            // from resources and 20 dp of vertical padding.
            final PtrFrameLayout pull_to_refresh = (PtrFrameLayout) v.findViewById(R.id.fragment_explore_pull_to_refresh);
            if (getActivity() != null) {
                MaterialHeader header = new MaterialHeader(getActivity());
                int[] colors = getResources().getIntArray(R.array.pull_to_refresh_colors);
                header.setColorSchemeColors(colors);
                header.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                header.setPadding(0, Utils.dpToPx(20), 0, Utils.dpToPx(20));
                header.setPtrFrameLayout(pull_to_refresh);
                pull_to_refresh.setHeaderView(header);
                pull_to_refresh.addPtrUIHandler(header);
            }
            pull_to_refresh.setPtrHandler(new PtrDefaultHandler() {
                @Override
                public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
                    try {
                        ParseQuery.clearAllCachedResults();
                        ((TextView) v.findViewById(R.id.fragment_explore_error_text)).setVisibility(View.GONE);
                        query.clearCachedResult();
                        query.setSkip(0);
                        query.findInBackground(new FindCallback<Event>() {
                            @Override
                            public void done(List<Event> list, ParseException e) {
                                pull_to_refresh.refreshComplete();
                                if (e != null) {
                                    e.printStackTrace();
                                } else {
                                    if (list.size() > 0) {
                                        if (getActivity() != null) {

                                            events_list = new ArrayList<>(list);
                                            adapter_grid = new HomeGridAdapter(getActivity(), events_list);

                                            // The adapter is attached 200 ms later through a
                                            // `Handler` on this thread's looper, while the loader
                                            // is hidden at once.
                                            Handler handler = new Handler();
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {

                                                    gridView.setAdapter(adapter_grid);
                                                    // A single location fix is requested only when
                                                    // `Home` has no location; when it arrives it is
                                                    // stored in `Home` and the rows are redrawn.
                                                    if (Home.currentLocation == null && getActivity() != null) {
                                                        SmartLocation.with(getActivity()).location().oneFix().start(new OnLocationUpdatedListener() {
                                                            @Override
                                                            public void onLocationUpdated(Location location) {
                                                                Log.i("LOCUP", "LOCUP");
                                                                Home.currentLocation = location;
                                                                adapter_grid.notifyDataSetChanged();
                                                            }
                                                        });
                                                    }
                                                    stoploading = false;
                                                }
                                            }, 200);

                                            loader.setVisibility(View.GONE);

                                        }
                                    } else {
                                        // An empty result binds an empty adapter and shows the
                                        // no-events text.
                                        if (getActivity() != null) {
                                            adapter_grid = new HomeGridAdapter(getActivity(), new ArrayList<Event>());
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
            // Drops any cached result for this query before the scheduled first load.
            query.clearCachedResult();
            // First load starts 400 ms after inflation on the shared worker. A failed load shows the
            // no-events text; exceptions inside the callback are ignored.
            Favorite.worker.schedule(new Runnable() {
                @Override
                public void run() {
                    query.findInBackground(new FindCallback<Event>() {
                        @Override
                        public void done(List<Event> list, ParseException e) {
                            try {
                                ((TextView) v.findViewById(R.id.fragment_explore_error_text)).setVisibility(View.GONE);
                                if (e != null) {
                                    e.printStackTrace();
                                    loader.setVisibility(View.GONE);
                                    ((TextView) v.findViewById(R.id.fragment_explore_error_text)).setText(getResources().getString(R.string.no_events));
                                    ((TextView) v.findViewById(R.id.fragment_explore_error_text)).setVisibility(View.VISIBLE);
                                } else {
                                    if (list.size() > 0) {
                                        if (getActivity() != null) {
                                            events_list = new ArrayList<>(list);
                                            adapter_grid = new HomeGridAdapter(getActivity(), events_list);
                                            Handler handler = new Handler();
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    gridView.setAdapter(adapter_grid);
                                                    // Also ends a pull-to-refresh animation if one is
                                                    // showing when the first load arrives.
                                                    pull_to_refresh.refreshComplete();
                                                    if (Home.currentLocation == null && getActivity() != null) {
                                                        SmartLocation.with(getActivity()).location().oneFix().start(new OnLocationUpdatedListener() {
                                                            @Override
                                                            public void onLocationUpdated(Location location) {
                                                                Log.i("LOCUP", "LOCUP");
                                                                Home.currentLocation = location;
                                                                adapter_grid.notifyDataSetChanged();
                                                            }
                                                        });
                                                    }
                                                }
                                            }, 200);
                                            loader.setVisibility(View.GONE);

                                        }
                                    } else {
                                        // An empty first result is treated like a failed one: an
                                        // empty adapter plus the no-events text.
                                        if (getActivity() != null) {
                                            adapter_grid = new HomeGridAdapter(getActivity(), new ArrayList<Event>());
                                            loader.setVisibility(View.GONE);
                                            gridView.setAdapter(adapter_grid);
                                            ((TextView) v.findViewById(R.id.fragment_explore_error_text)).setText(getResources().getString(R.string.no_events));
                                            ((TextView) v.findViewById(R.id.fragment_explore_error_text)).setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            } catch (Exception ignored) {

                            }
                        }
                    });
                }
            }, 400, TimeUnit.MILLISECONDS);

            // The row click listener is set once for each inflation.
            gridView.setOnItemClickListener(click_event);
        }

        return v;
    }


    /**
     * For each event, a task on `AsyncTask`'s default serial executor queries the event's primary
     * photos and decodes the author's avatar. A null list does nothing. The bitmaps are stored on
     * the `Event` objects only; this method does not refresh any adapter.
     */
    public static void resolveAllImagesItem(ArrayList<Event> eventList, final Context context) {
        if (eventList != null) {
            for (int i = 0; i < eventList.size(); i++) {
                final Event event = eventList.get(i);
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        ParseQuery<Photo> query;

                        // Queries through the event's photo relation, restricted to rows whose
                        // `isPrimary` is true.
                        query = event.getPhoto().getQuery();
                        query.whereEqualTo("isPrimary", true);
                        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
                        query.findInBackground(new FindCallback<Photo>() {
                            @Override
                            public void done(final List<Photo> list, ParseException e) {
                                // The callback comes on the UI thread: the download and decoding
                                // go back to AsyncTask's executor.
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // If several photos are primary, each is decoded and
                                            // the last one wins; a null list on a query error
                                            // throws here and is printed.
                                            for (int i = 0; i < list.size(); i++) {
                                                if (list.get(i).getisPrimary()) {
                                                    try {
                                                        // `getData` fetches the file content synchronously,
                                                        // and 200, 200 are passed as the decode size.
                                                        event.setImageEvent(Utils.decodeBytesBitmap(list.get(i).getOriginal().getData(), 200, 200));
                                                    } catch (ParseException e1) {
                                                        e1.printStackTrace();
                                                    }
                                                }
                                            }
                                        } catch (Exception e3) {
                                            e3.printStackTrace();
                                        }
                                    }
                                });
                            }
                        });

                        try {
                            // The avatar is decoded only when its data exists and is non-empty;
                            // any failure is printed and the event keeps no avatar bitmap.
                            if (event.getAuthor().getAvatar() != null) {
                                if (event.getAuthor().getAvatar().getData() != null && event.getAuthor().getAvatar().getData().length != 0) {
                                    event.setAvatarAuthor(Utils.decodeBytesBitmap(event.getAuthor().getAvatar().getData(), 200, 200));
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

                new Runnable() {
                    @Override
                    public void run() {
                    }
                };

            }
        }
    }


    /**
     * Callback that receives a finished list of loaded events.
     */
    public interface ListenerFinishLoadEvents {
        void onFinish(ArrayList<Event> events);
    }


}
