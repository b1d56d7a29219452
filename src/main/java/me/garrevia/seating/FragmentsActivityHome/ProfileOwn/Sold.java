/*
 * Lists the signed-in user's sold events that are in the Pubblicato status and whose end time has
 * passed, opening event details on tap. onCreateView inflates the same layout as Purchased and
 * builds the query on the user's sold-events relation. It runs the query after a 400 ms delay on
 * Favorite.worker. Rows are rendered by the AdapterOnSale nested in ProfileHoster's Favorite.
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
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.garrevia.seating.CustomViews.AbsListViewDelegate;
import me.garrevia.seating.CustomViews.BaseViewPagerFragment;
import me.garrevia.seating.FragmentsActivityHome.EventDetailFragment;
import me.garrevia.seating.FragmentsActivityHome.ProfileHoster.Favorite.AdapterOnSale;
import me.garrevia.seating.FragmentsHelper;
import me.garrevia.seating.ObjectsParse.Event;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;

public class Sold extends BaseViewPagerFragment {
    /**
     * Does the drag check for list_on_sale, which this pager page must answer through
     * isViewBeingDragged.
     */
    private AbsListViewDelegate mAbsListViewDelegate = new AbsListViewDelegate();

    @Override
    public boolean isViewBeingDragged(MotionEvent event) {
        return mAbsListViewDelegate.isViewBeingDragged(event, list_on_sale);
    }

    // newInstance for creating fragment with arguments
    public static Sold newInstance(int index) {
        Sold fragment = new Sold();
        Bundle args = new Bundle();
        args.putInt("BaseFragment.BUNDLE_FRAGMENT_INDEX", index);
        fragment.setArguments(args);

        return fragment;
    }
    View v;
    ListView list_on_sale;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.profile_own_fragment_on_sale,container,false);
        list_on_sale = (ListView)v.findViewById(R.id.list_on_sale);

        list_on_sale.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        list_on_sale.setFastScrollEnabled(false);

        // The cast requires the current user to be a UserExtended; the status must equal the
        // number Event.getStatusNumber gives for Event.Status.Pubblicato.
        final ParseQuery<Event> query = ((UserExtended) UserExtended.getCurrentUser()).getSoldEvents().getQuery();
        query.whereEqualTo("status", Event.getStatusNumber(Event.Status.Pubblicato));
        // The cutoff is read once here, so it is the time onCreateView ran, not when the delayed
        // query executes.
        query.whereLessThanOrEqualTo("endTime", Calendar.getInstance().getTime());

        // The query starts 400 ms later on the worker shared with Favorite; results arrive in
        // done().
        Favorite.worker.schedule(new Runnable() {
            @Override
            public void run() {
                // STUFF TO DO ONCE IN BACKGROUND WITHOUT BLOCKING THREAD EXECUTION
                query.findInBackground(new FindCallback<Event>() {
                    @Override
                    public void done(final List<Event> list, ParseException e) {try {
                        // The loader is hidden first, so an error leaves an empty list with no
                        // message.
                        v.findViewById(R.id.profile_own_loader).setVisibility(View.GONE);
                        if(e != null)
                        {
                            e.printStackTrace();
                        }else
                        {

                            // The adapter is set only for a non-empty result while an activity is
                            // attached; otherwise the empty-state text is shown.
                            if(list.size() > 0 && getActivity()!= null) {

                                // The result is copied into a new ArrayList before it is handed to
                                // the adapter.
                                final ArrayList<Event> events_list = new ArrayList<>(list);
                                Log.e("LISTSOLD","LIST" + events_list.size());

                                final AdapterOnSale adp_list = new AdapterOnSale(getActivity(),events_list);
                                list_on_sale.setAdapter(adp_list);
                                list_on_sale.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        Log.i("CLICK","CLICK");
                                        // Every tapped row opens EventDetailFragment with that
                                        // Event, pushed into the home container.
                                        EventDetailFragment fragment_event = new EventDetailFragment();
                                        fragment_event.setEvent(adp_list.getItem(position));
                                        FragmentsHelper.addToListAndDisplay(fragment_event, getActivity(), FragmentsHelper.HomeContainer);
                                    }
                                });
                            }else
                            {
                                // Empty-state view and its no_events text are shown in place of
                                // the list.
                                v.findViewById(R.id.profile_own_no_events).setVisibility(View.VISIBLE);
                                ((TextView)v.findViewById(R.id.profile_own_no_events_text)).setText(getResources().getString(R.string.no_events));
                                Log.e("LISTSOLD","EMPTY LIST");
                            }
                        }
                    } catch (Exception er) {
                        // Any exception in the callback is printed and swallowed.
                        er.printStackTrace();
                    }
                    }
                });
            }
        },
        400, TimeUnit.MILLISECONDS);

        return v;
    }
}
