/*
 * Lists the current user's draft events in a swipe list and lets each one be cancelled or opened.
 * onCreateView wires the views and the swipe menu, then calls loadDrafts. loadDrafts asks Parse
 * for events whose author is the current user and whose status equals the number for
 * Event.Status.Bozza, and builds an AdapterDrafts over the result. Confirming the swipe's delete
 * action sets the event to Annullato, saves it in the background and calls loadDrafts again.
 * Tapping a row hands the event to PublishEvent before starting it. events_list is shared by the
 * adapter, the swipe handler and the row-click handler, which all index it by position.
 */
package me.garrevia.seating.FragmentsActivityHome;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.makeramen.roundedimageview.RoundedImageView;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.Activities.PublishEvent;
import me.garrevia.seating.CustomViews.CustomProgressDialog;
import me.garrevia.seating.CustomViews.DialogTwoButtons;
import me.garrevia.seating.ObjectsParse.Event;
import me.garrevia.seating.ObjectsParse.Photo;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

public class DraftsFragment extends Fragment
{
    View v;
    SwipeMenuListView list_drafts;
    LinearLayout no_drafts;
    ProgressBar drafts_loader;
    /**
     * Replaced by a fresh copy on each non-empty load and never cleared; the swipe and row-click
     * handlers look up events here by position, so it has to be the list the current adapter was
     * built from.
     */
    ArrayList<Event> events_list = new ArrayList<>();
    @Override
    public void onResume() {
        super.onResume();

    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.drafts_fragment, container, false);
        // Any failure here, such as the host activity not being Home, is swallowed and the action
        // bar is left unchanged.
        try
        {
            ((Home) getActivity()).coloredBgActionBar();
        }
        catch (Exception r)
        {

        }
        list_drafts =  (SwipeMenuListView)v.findViewById(R.id.drafts_list);
        no_drafts = (LinearLayout) v.findViewById(R.id.drafts_no_drafts);
        drafts_loader = (ProgressBar) v.findViewById(R.id.drafts_loader);
        // Each row gets a one-item menu, so the only index onMenuItemClick can receive is 0, the
        // delete item.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                try {
                    // add
                    SwipeMenuItem deleteItem = new SwipeMenuItem(
                            getActivity());
                    // set item background
                    deleteItem.setBackground(new ColorDrawable(Color.parseColor("#ff4e50")));
                    // set item width
                    deleteItem.setWidth(Utils.dpToPx(70));
                    deleteItem.setIcon(R.drawable.delete_ic);

                    // add to menu
                    menu.addMenuItem(deleteItem);



                }
                catch (Exception e)
                {

                }
            }
        };

        list_drafts.setMenuCreator(creator);
        list_drafts.setCloseInterpolator(new BounceInterpolator());
        // listener item click event
        list_drafts.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            // Kept on the listener rather than as locals so the nested click and save callbacks
            // can reach and dismiss them after onMenuItemClick has returned.
            CustomProgressDialog progress;
            DialogTwoButtons dialog;
            @Override
            public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
                switch (index)
                {
                    case 0:

                        if (getActivity() != null) {
                            // The first listener is the confirm action and the second only closes
                            // the dialog; the row's position is captured as final for the confirm
                            // path.
                            dialog = new DialogTwoButtons(getActivity(),getResources().getString(R.string.cancel_event),getResources().getString(R.string.cancel_event_confirm_text_dialog),new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    progress = new CustomProgressDialog(getContext());
                                    progress.setIndeterminate(true);
                                    progress.setMessage(getResources().getString(R.string.deleting));
                                    progress.setCancelable(false);
                                    progress.show();
                                    // The status is changed on the in-memory object before saving,
                                    // so the object already holds Annullato when saveInBackground
                                    // runs.
                                    events_list.get(position).setStatus(Event.Status.Annullato);
                                    events_list.get(position).saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(com.parse.ParseException e) {
                                            try {
                                                // The progress dialog is closed whether the save
                                                // succeeded or failed; on failure only the stack
                                                // trace is printed and the list is not reloaded.
                                                progress.dismiss();
                                                if (e == null) {
                                                    // A fresh query no longer matches the cancelled
                                                    // event, because its saved status differs from the
                                                    // Bozza number, so it drops out of the rebuilt list.
                                                    loadDrafts();
                                                    Toast.makeText(getActivity(), getResources().getString(R.string.cancelled_event), Toast.LENGTH_SHORT).show();
                                                } else {
                                                    e.printStackTrace();
                                                }
                                            }catch (Exception i){}
                                        }
                                    });
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                        }
                        dialog.show();
                        break;
                }
                // false : close the menu; true : not close the menu
                return false;
            }
        });

        // set swipe direction
        list_drafts.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
        // The ProgressBar from the layout stays visible until the query callback hides it.
        loadDrafts();
        return v;

    }
    /**
     * Runs asynchronously and returns at once; the adapter is replaced only inside the callback.
     * It is called from onCreateView and again after each successful cancellation.
     */
    public void loadDrafts()
    {

        ParseQuery<Event> query = ParseQuery.getQuery(Event.class);
        query.whereEqualTo("author", (UserExtended)UserExtended.getCurrentUser());
        // Status is stored as a number, so the enum is converted through Event.getStatusNumber
        // before it is compared.
        query.whereEqualTo("status", Event.getStatusNumber(Event.Status.Bozza));
        query.findInBackground(new FindCallback<Event>() {
            @Override
            public void done(List<Event> list, com.parse.ParseException e) {
               try
               {
                   // The loader is hidden first so it disappears on error, on an empty result and
                   // on success alike; on error the previous list stays as it was.
                   drafts_loader.setVisibility(View.GONE);
                   if (e != null)
                   {
                       e.printStackTrace();
                   }
                   else
                   {
                       if (list.size() > 0) {
                           try {
                               // Copying into a new list means the new adapter and the click
                               // handlers share this list, while the older list is dropped.
                               events_list = new ArrayList<>(list);
                               Log.e("LISTONSALE", "LIST" + events_list.size());
                               // A new adapter is built on every load rather than refilling the
                               // old one.
                               AdapterDrafts adp_list = new AdapterDrafts(getActivity(), events_list);
                               list_drafts.setAdapter(adp_list);
                               adp_list.notifyDataSetChanged();
                               list_drafts.deferNotifyDataSetChanged();
                               // The listener is set again on every load and reads events_list
                               // when the click happens, so it always sees the latest copy.
                               list_drafts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                   @Override
                                   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                       // PublishEvent receives its event through a static setter,
                                       // so this must run before startActivity or the new screen
                                       // would see whatever event was set before.
                                       PublishEvent.setEvent(events_list.get(position));
                                       try {
                                           getActivity().startActivity(new Intent(getActivity(), PublishEvent.class));
                                           // Called right after startActivity so the new screen
                                           // slides in from the right while this one fades out.
                                           getActivity().overridePendingTransition(R.anim.enter_from_right, android.R.anim.fade_out);
                                       } catch (Exception i) {

                                       }
                                   }
                               });
                           } catch (Exception nu) {

                           }
                       }
                       else
                       {
                           // An empty result swaps the list for the no-drafts panel.
                           no_drafts.setVisibility(View.VISIBLE);
                           list_drafts.setVisibility(View.GONE);
                           Log.e("LISTONSALE", "EMPTY LIST");
                       }
                   }
               }
               catch (Exception er)
               {
                    er.printStackTrace();
               }
            }
        });
    }
    /**
     * Inflates a fresh row on every getView without reusing convertView, then fills it
     * asynchronously. The event is fetched if needed, then its cover photo, and each callback
     * writes into the final views captured from that row.
     */
    private class AdapterDrafts extends ArrayAdapter<Event>
    {
        public AdapterDrafts(Context context,ArrayList<Event> events)
        {
            // Resource id 0 is passed because getView inflates its own layout, so ArrayAdapter's
            // built-in row creation is never used.
            super(context, 0, events);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_drafts_list, null);
            Utils.setAllFontForLayout(Utils.getFont1Regular(), (ViewGroup) view);
            final RoundedImageView event_image = (RoundedImageView) view.findViewById(R.id.item_drafts_image);
            final TextView event_title = (TextView) view.findViewById(R.id.item_drafts_title);
            final TextView event_date = (TextView) view.findViewById(R.id.item_drafts_date);
            final TextView event_persons = (TextView) view.findViewById(R.id.item_drafts_persons);
            final TextView event_max_persons = (TextView) view.findViewById(R.id.item_drafts_max_persons);

            // Returns the row immediately; the title, image, counts and date appear only when this
            // fetch calls back.
            getItem(position).fetchIfNeededInBackground(new GetCallback<Event>() {
                @Override
                public void done(Event event, com.parse.ParseException e) {
                    try {
                        if (event.getTitle() != null) {
                            event_title.setText(event.getTitle());
                        }
                        try
                        {
                            // If getCover() returns null the call throws, and the catch below puts
                            // the rounded placeholder in the image view instead.
                            event.getCover().fetchIfNeededInBackground(new GetCallback<Photo>() {
                                @Override
                                public void done(final Photo photo, com.parse.ParseException e) {
                                    if (e != null)
                                    {
                                        e.printStackTrace();
                                    }
                                    else
                                    {
                                        // Loads the photo's original file into the row image,
                                        // scaled to 200×200, with a 200 ms cross-fade and every
                                        // form of the image cached on disk.
                                        Glide.with(getContext())
                                                .load(photo.getOriginal().getUrl())
                                                .crossFade(200)
                                                .override(200, 200)
                                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                                .into(event_image);
                                    }
                                }
                            });
                        }
                        catch (Exception r)
                        {
                            Utils.setPlaceHolderRoundedCorners(event_image,getActivity());
                            r.printStackTrace();
                        }
                    }
                    catch (Exception r)
                    {
                        r.printStackTrace();
                    }
                    if (event.getMaxPersons() != null) {
                        event_max_persons.setText("" + event.getMaxPersons().intValue());
                    }
                    // The booked-seat count is fixed at "0" here rather than read from the event.
                    event_persons.setText("0");
                    if (event.getStartTime() != null) {
                        // Month and day use the default locale and the hour part is lower-cased,
                        // so a start at 19:30 on 5 March shows as "Mar 05", the R.string.at text,
                        // then "07:30 pm".
                        SimpleDateFormat month_date = new SimpleDateFormat("MMM dd", Locale.getDefault());
                        SimpleDateFormat hour_date = new SimpleDateFormat("hh:mm aa");
                        String hour_string = hour_date.format(event.getStartTime());
                        String month_name = month_date.format(event.getStartTime());
                        event_date.setText(month_name + " " + getResources().getString(R.string.at) + " " + hour_string.toLowerCase());
                    }else
                    {
                        Log.e("STARTTIME","START TIME NULL");
                    }


                }
            });

            return view;
            }
        }
    }
