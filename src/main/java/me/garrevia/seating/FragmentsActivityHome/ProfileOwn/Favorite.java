/*
 * Lists the current user's favorite events that are in the published state, with no end-time
 * filter, so past favorites appear too. The class also owns the static scheduled pool that all
 * four profile lists use to delay their queries. onCreateView builds the query from the logged-in
 * user's favorites relation and schedules it. The callback then fills the list through the adapter
 * from the ProfileHoster package or shows the no-events block.
 */
package me.garrevia.seating.FragmentsActivityHome.ProfileOwn;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import me.garrevia.seating.CustomViews.AbsListViewDelegate;
import me.garrevia.seating.CustomViews.BaseViewPagerFragment;
import me.garrevia.seating.FragmentsActivityHome.EventDetailFragment;
import me.garrevia.seating.FragmentsHelper;
import me.garrevia.seating.ObjectsParse.Event;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;

public class Favorite extends BaseViewPagerFragment {


    /**
     * Number of core threads kept in the shared pool.
     */
    public static final int CORE_POOL_SIZE = 4;
    /**
     * Created once when the class loads and shared by Favorite, both OnSale pages and Sold; each
     * of them only uses it to schedule a 400 ms delayed start.
     */
    public static ScheduledExecutorService worker = Executors.newScheduledThreadPool(CORE_POOL_SIZE);
    /**
     * Root view kept so the delayed callback can reach the loader, list and empty-state views.
     */
    View v;
    ListView list_on_sale;
    private AbsListViewDelegate mAbsListViewDelegate = new AbsListViewDelegate();



    /**
     * Uses the list built in onCreateView; it is null before that.
     */
    @Override
    public boolean isViewBeingDragged(MotionEvent event) {
        return mAbsListViewDelegate.isViewBeingDragged(event, list_on_sale);
    }



    /**
     * Only the page index goes into the arguments, under a literal string key; the page needs
     * nothing else because it reads the current user itself.
     */
    public static Favorite newInstance(int index) {
        Favorite fragment = new Favorite();
        final Bundle args = new Bundle();
        args.putInt("BaseFragment.BUNDLE_FRAGMENT_INDEX", index);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.profile_own_fragment_on_sale, container, false);

        list_on_sale = (ListView) v.findViewById(R.id.list_on_sale);
        list_on_sale.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        list_on_sale.setFastScrollEnabled(false);


        // Needs a logged-in user whose object is a UserExtended, since the cast and the relation
        // call run here, before any loading starts.
        final ParseQuery<Event> query = ((UserExtended) UserExtended.getCurrentUser()).getFavoriteEvents().getQuery();
        // Only the status is filtered, so a favorite event that has already ended still appears
        // while it is published.
        query.whereEqualTo("status", Event.getStatusNumber(Event.Status.Pubblicato));

        // The delayed task just starts the background find and returns.
        Runnable task = new Runnable() {
            public void run() {
                query.findInBackground(new FindCallback<Event>() {
                    @Override
                    public void done(List<Event> list, ParseException e) {
                        try {
                            // Hidden before any branch so the loader never stays up after a result
                            // or an error.
                            v.findViewById(R.id.profile_own_loader).setVisibility(View.GONE);
                            // An error prints a trace and leaves both the list and the no-events
                            // block hidden.
                            if (e != null) {
                                e.printStackTrace();
                            } else if (list.size() > 0 && getActivity() != null) {


                                // lista di eventi
                                final ArrayList<Event> events_list = new ArrayList<>(list);
                                // Reached with at least one favorite and an attached activity; for
                                // example, four favorites give a four-row adapter over a copy of
                                // the result.
                                Log.e("LISTFAVORITE", "LIST" + events_list.size());
                                // Fully qualified because, inside this class, the name Favorite
                                // means ProfileOwn.Favorite itself, not the ProfileHoster class
                                // that holds the adapter.
                                final me.garrevia.seating.FragmentsActivityHome.ProfileHoster.Favorite.AdapterOnSale adp_list = new me.garrevia.seating.FragmentsActivityHome.ProfileHoster.Favorite.AdapterOnSale(getActivity(), events_list);
                                list_on_sale.setAdapter(adp_list);


                                // listener per il click
                                list_on_sale.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        EventDetailFragment fragment_event = new EventDetailFragment();
                                        // The tapped row's position picks the adapter item, so row
                                        // 0 opens the first favorite's detail page in the home
                                        // container.
                                        fragment_event.setEvent(adp_list.getItem(position));
                                        FragmentsHelper.addToListAndDisplay(fragment_event, getActivity(), FragmentsHelper.HomeContainer);
                                    }
                                });

                            } else {
                                // Used for zero results and for a detached fragment, showing the
                                // no_events text.
                                v.findViewById(R.id.profile_own_no_events).setVisibility(View.VISIBLE);
                                ((TextView) v.findViewById(R.id.profile_own_no_events_text)).setText(getResources().getString(R.string.no_events));
                                Log.e("LISTFAVORITE", "EMPTY LIST");
                            }
                        } catch (Exception er) {
                            // Any exception from the view updates is swallowed here after
                            // printing.
                            er.printStackTrace();
                        }
                    }
                });
            }
        };
        // Delays the start by 400 ms on this class's own static pool.
        worker.schedule(task, 400, TimeUnit.MILLISECONDS);

        // The view goes back immediately with the loader on; content follows from the callback.
        return v;
    }


}
