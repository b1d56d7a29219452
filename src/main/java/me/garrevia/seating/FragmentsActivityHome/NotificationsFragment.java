/*
 * Lists the current user's notifications and reopens the home screen with a notification's action
 * when one is tapped. onCreateView styles the action bar, binds the list, empty-state and loader
 * views, then getNotifications queries the user's notifications relation in the background. Its
 * callback hides the loader and either installs AdapterNotifications with a click handler or shows
 * the empty state. Each row shows the alert text and date at once and fills in the sender's avatar
 * after a background fetch.
 */
package me.garrevia.seating.FragmentsActivityHome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.makeramen.roundedimageview.RoundedImageView;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.ObjectsParse.Notification;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.PushReceiver;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

public class NotificationsFragment extends Fragment {
    View v;
    ListView list_notifications;
    ArrayList<Notification> notifications_list=new ArrayList<>();
    LinearLayout no_notifications;
    ProgressBar notifications_loader;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v= inflater.inflate(R.layout.notifications_fragment, container, false);
            // The cast fails when another activity hosts the fragment; the exception is ignored
            // and only the action bar styling is skipped.
            try {
                ((Home) getActivity()).coloredBgActionBar();
            } catch (Exception e) {
            }
            list_notifications=(ListView)v.findViewById(R.id.notifications_list);
            no_notifications=(LinearLayout) v.findViewById(R.id.notifications_no_notifications);
            notifications_loader=(ProgressBar)v.findViewById(R.id.notifications_loader);
            getNotifications();
        return v;
    }
    public void getNotifications() {
        ParseQuery<Notification> query = ((UserExtended) UserExtended.getCurrentUser()).getNotifications().getQuery();
        query.orderByDescending("updatedAt");
        // Newest updates first, capped at 1000 results; notifications beyond that are not listed.
        query.setLimit(1000);
        query.findInBackground(new FindCallback<Notification>() {
            @Override
            public void done(final List<Notification> list, ParseException e) {
                // The loader hides on every outcome; an error is only printed and leaves the list
                // and the empty state untouched.
                notifications_loader.setVisibility(View.GONE);
                if (e != null) {
                    e.printStackTrace();
                } else {
                    if (list.size() > 0) {
                        try {
                            notifications_list = new ArrayList<Notification>(list);
                            Log.e("LISTONSALE", "LIST" + notifications_list.size());
                                final AdapterNotifications adp_list = new AdapterNotifications(getActivity(), notifications_list);
                                list_notifications.setAdapter(adp_list);
                                adp_list.notifyDataSetChanged();

                            /**For setting on click linstener**/
                            list_notifications.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                                    // A tap starts Home again carrying the notification's action
                                    // and actionId extras, leaving Home to decide what to open;
                                    // both values come from the adapter item at the tapped
                                    // position.
                                    Intent resultIntent = new Intent(getContext(), Home.class);
                                    resultIntent.putExtra("action", adp_list.getItem(position).getAction());
                                    resultIntent.putExtra("actionId",adp_list.getItem(position).getActionId());
                                    startActivity(resultIntent);
                                }
                            });
                            }
                        catch (Exception error)
                        {
                            error.printStackTrace();
                        }
                    } else {
                        // With no notifications, the empty-state layout replaces the list.
                        no_notifications.setVisibility(View.VISIBLE);
                        list_notifications.setVisibility(View.GONE);
                        Log.e("LISTONSALE", "EMPTY LIST");
                    }
                }
            }
        });
    }

    /****************************************ADAPTER NOTIFICATIONS*************************************************************************/
    private class AdapterNotifications extends ArrayAdapter<Notification> {
        public AdapterNotifications(Context context, ArrayList<Notification> notifications) {
            // Layout id 0 is passed because getView inflates item_notifications itself.
            super(context, 0, notifications);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {


            // Each call inflates a fresh row; the text and date are set right away, and only the
            // avatar waits on a fetch.
            final LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final View v;
            v = vi.inflate(R.layout.item_notifications, null);
            Utils.setAllFontForLayout(Utils.getFont1Regular(), (ViewGroup) v);
            final RoundedImageView notifications_avatar = (RoundedImageView) v.findViewById(R.id.item_notifications_avatar);
            final TextView notification_body = (TextView) v.findViewById(R.id.item_notifications_body);
            final TextView notification_date = (TextView) v.findViewById(R.id.item_notifications_date);

            // Only alerts whose action equals PushReceiver.NEW_MESSAGE pass through
            // detectEmailAndNumberforString, the same treatment the conversation list gives
            // message bodies; other alerts are shown as stored.
            if (getItem(position).getAction().equals(PushReceiver.NEW_MESSAGE))
            {
                notification_body.setText(Utils.detectEmailAndNumberforString(getItem(position).getAlert()));
            }
            else
            {
                notification_body.setText(getItem(position).getAlert());
            }
            /**Date**/
            Calendar date = Calendar.getInstance();
            // The date label uses the notification's creation time, not the updatedAt value the
            // query sorts by.
            date.setTime(getItem(position).getCreatedAt());
            /**Detect the date **/
            notification_date.setText(Utils.getTextFromCalendar(date,getContext()));
            // The sender is fetched only if not already loaded, since this query includes no
            // pointers; the avatar is then loaded by its URL, resized to 200x200 and
            // center-cropped.
            getItem(position).getFromUser().fetchIfNeededInBackground(new GetCallback<UserExtended>() {
                @Override
                public void done(UserExtended user, ParseException e) {
                    if (e!=null)
                    {
                        e.printStackTrace();
                    }
                    else
                    {
                        try
                        {
                            Glide.with(getContext()).load(user.getAvatar().getUrl()).diskCacheStrategy(DiskCacheStrategy.ALL).override(200,200).centerCrop().into(notifications_avatar);
                        }
                        catch (Exception er)
                        {
                            // A failure while loading is printed and the row keeps the image from
                            // its layout.
                            er.printStackTrace();
                        }
                    }
                }

            });
            // Returned before the avatar callback runs.
            return v;
        }
    }
}
