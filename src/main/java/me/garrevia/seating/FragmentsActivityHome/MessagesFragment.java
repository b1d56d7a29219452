/*
 * Shows the current user's conversation list and opens a chat when one is tapped. onCreateView
 * clears chat notifications, styles the action bar and finds the list, empty-state and loader
 * views. It then calls getMessages, which queries the user's message boxes in the background. The
 * query callback hides the loader and either fills the list with AdapterMessages or shows the
 * empty state. Each row built by AdapterMessages.getView runs two more background lookups of its
 * own, one for the other participant's name and avatar and one for the box's newest message and
 * date, and fills the row's views when they answer.
 */
package me.garrevia.seating.FragmentsActivityHome;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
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
import me.garrevia.seating.FragmentsHelper;
import me.garrevia.seating.ObjectsParse.Message;
import me.garrevia.seating.ObjectsParse.MessageBox;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.PushReceiver;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

public class MessagesFragment extends Fragment {
    View v;
    SwipeMenuListView list_messages;
    /**
     * Holds the boxes last loaded; the adapter and the click handler both use this same list, so a
     * tapped position maps to the box shown in that row.
     */
    ArrayList<MessageBox> messages_list=new ArrayList<>();
    LinearLayout no_messagess;
    ProgressBar messages_loader;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v= inflater.inflate(R.layout.messages_fragment, container, false);
        // Opening the list clears pending chat notifications before any data is loaded.
        PushReceiver.clearNotificationsChat(getContext());
        try {
            ((Home) getActivity()).coloredBgActionBar();
        } catch (Exception e) {
        }
        list_messages=(SwipeMenuListView) v.findViewById(R.id.messages_list);
        no_messagess=(LinearLayout) v.findViewById(R.id.messages_no_messages);
        messages_loader=(ProgressBar) v.findViewById(R.id.messages_loader);
        // Describes a swipe menu with one delete item: a 70 dp wide button in the same color used
        // for unread dates, with the delete icon; dpToPx converts the width to pixels for the
        // current screen.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                try {
                    // Create menu of delete when swipe
                    SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
                    deleteItem.setBackground(new ColorDrawable(Color.parseColor("#ff4e50")));
                    deleteItem.setWidth(Utils.dpToPx(70));
                    deleteItem.setIcon(R.drawable.delete_ic);
                    menu.addMenuItem(deleteItem);
                }
                catch (Exception e)
                {

                }
            }
        };

        // Loading starts only after the views are bound, because the callback touches the loader,
        // list and empty-state fields.
        getMessages();
        return v;
    }

    private void getMessages() {
        // The boxes come from a relation on the current user, so only that user's conversations
        // are returned; the cast requires the logged-in user to be a UserExtended.
        ParseQuery<MessageBox> query = ((UserExtended) UserExtended.getCurrentUser()).getMessageBoxes().getQuery();
        // Most recently updated conversation first; including both user pointers asks Parse to
        // return them populated, so the adapter's fetchIfNeededInBackground calls can answer
        // without another request when the data is already present.
        query.orderByDescending("updatedAt");
            query.include("fromUser");
            query.include("toUser");
        query.findInBackground(new FindCallback<MessageBox>() {
            @Override
            public void done(final List<MessageBox> list, ParseException e) {
                // The loader is hidden on every outcome; after an error neither the list nor the
                // empty state is changed.
                messages_loader.setVisibility(View.GONE);
                if (e != null) {
                    e.printStackTrace();
                } else {
                    if (list.size() > 0) {
                        try {
                            // A fresh copy replaces the field, so the click handler below indexes
                            // exactly the rows the adapter displays.
                            messages_list = new ArrayList<MessageBox>(list);
                            Log.e("LISTONSALE", "LIST" + messages_list.size());
                                final AdapterMessages adp_list = new AdapterMessages(getActivity(), messages_list);
                                list_messages.setAdapter(adp_list);
                                adp_list.notifyDataSetChanged();
                                /**For setting on click linstener**/
                                list_messages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                                        // Each tap builds a new ChatFragment bound to the tapped
                                        // box and pushes it through FragmentsHelper into the home
                                        // container.
                                        ChatFragment frag_chat=new ChatFragment();
                                        frag_chat.setMessagebox(messages_list.get(position));
                                        FragmentsHelper.addToListAndDisplay(frag_chat,getActivity(),FragmentsHelper.HomeContainer);

                                    }
                                });
                            }
                        catch (Exception error)
                        {
                            error.printStackTrace();
                        }
                    } else {
                        // An empty result swaps the list for the no-messages layout.
                        no_messagess.setVisibility(View.VISIBLE);
                        list_messages.setVisibility(View.GONE);
                        Log.e("LISTONSALE", "EMPTY LIST");
                    }
                }
            }
        });
    }

    /**********************************************ADAPTER FOR MESSAGES************************************************************************************/

    private class AdapterMessages extends ArrayAdapter<MessageBox> {
        /**
         * Resource id 0 is passed because getView inflates its own row layout instead of letting
         * ArrayAdapter do it.
         */
        public AdapterMessages(Context context, ArrayList<MessageBox> boxes) {
            super(context, 0, boxes);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Every call inflates a new item_messages row and starts its own background requests;
            // the callbacks write into the views captured here, so they fill the row whenever the
            // answers arrive.
            final LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final View v;
            v = vi.inflate(R.layout.item_messages, null);
            Utils.setAllFontForLayout(Utils.getFont1Regular(), (ViewGroup) v);
            final RoundedImageView messages_avatar = (RoundedImageView) v.findViewById(R.id.item_messages_avatar);
            final TextView messages_username = (TextView) v.findViewById(R.id.item_messages_username);
            final TextView messages_date = (TextView) v.findViewById(R.id.item_messages_date);
            final TextView messages_last_message = (TextView) v.findViewById(R.id.item_messages_last_message);

            // Unread boxes are marked by coloring the date with the accent color and switching the
            // last-message text to the light font; read boxes keep the layout's styling.
            if (getItem(position).getRead()==false) {
                messages_date.setTextColor(Color.parseColor("#ff4e50"));
                messages_last_message.setTypeface(Utils.getFont1Light());

            }
            /************Get the user ready**************/
            /**
             * First check if the current user is the user from or to user
             * after fetch the other user
             * and set the username and image with it
             *
             */
            /**First here we check if the current user is the from or to**/
                if(getItem(position).getToUSer().getObjectId().equals(UserExtended.getCurrentUser().getObjectId()))
                {
                    /**We need to fetch the from user**/
                    getItem(position).getFromUSer().fetchIfNeededInBackground(new GetCallback<UserExtended>() {
                        @Override
                        public void done(UserExtended user, ParseException e) {
                            if (e!=null)
                            {
                                e.printStackTrace();
                            }
                            else
                            {
                                try {
                                    // The name shows as the first name plus the last name's
                                    // initial, for example first name Ana and last name Lopez give
                                    // "Ana L."; an empty last name or a failing avatar load
                                    // throws, is printed, and leaves the rest of this block
                                    // undone.
                                    messages_username.setText(user.getFirstName()+" "+ user.getLastName().charAt(0)+".");
                                    // Glide loads the avatar file's bytes, resizes them to 200x200
                                    // pixels, center-crops them and caches both the source and the
                                    // result on disk.
                                    Glide.with(getContext()).load(user.getAvatar().getData()).diskCacheStrategy(DiskCacheStrategy.ALL).override(200,200).centerCrop().into(messages_avatar);

                                }
                                catch (Exception er)
                                {
                                    er.printStackTrace();
                                }
                            }
                        }
                    });
                }
            else
                {
                    /**We need to fetch the to user**/
                    getItem(position).getToUSer().fetchIfNeededInBackground(new GetCallback<UserExtended>() {
                        // Same handling as the branch above, applied to the recipient when the
                        // current user is not the recipient.
                        @Override
                        public void done(UserExtended user, ParseException e) {
                            if (e!=null)
                            {
                                e.printStackTrace();
                            }
                            else
                            {
                                try {
                                    messages_username.setText(user.getFirstName()+" "+ user.getLastName().charAt(0)+".");
                                    Glide.with(getContext()).load(user.getAvatar().getData()).diskCacheStrategy(DiskCacheStrategy.ALL).override(200,200).centerCrop().into(messages_avatar);

                                }
                                catch (Exception er)
                                {
                                    er.printStackTrace();
                                }
                            }
                        }
                    });
                }
/***** DEAL WITH LAST MESSAGE AND DATE******/
            ParseQuery<Message> query_messages = getItem(position).getMessages().getQuery();
            // Sorting by createdAt descending and taking only the first result yields the newest
            // message in this box.
            query_messages.orderByDescending("createdAt");
            query_messages.getFirstInBackground(new GetCallback<Message>() {
                @Override
                public void done(Message message, ParseException e) {
                    // An error is only printed, so the row keeps the last-message and date text
                    // from its layout.
                    if(e!=null)
                    {
                        e.printStackTrace();
                    }
                    else
                    {
                        try
                        {
                            /**Last message**/
                            messages_last_message.setText(Utils.detectEmailAndNumberforString(message.getBody()));
                            /**Date**/
                            Calendar date = Calendar.getInstance();
                            // The message's creation time becomes the row's date label through
                            // Utils.getTextFromCalendar.
                            date.setTime(message.getCreatedAt());
                            messages_date.setText(Utils.getTextFromCalendar(date,getContext()));
                            Calendar dateMessage = Calendar.getInstance();
                            dateMessage.setTime(message.getCreatedAt());
                            Calendar yesterday=Calendar.getInstance();
                            yesterday.add(Calendar.DATE,-1);
                        }
                        catch (Exception ee)
                        {
                            ee.printStackTrace();
                        }
                    }
                }
            });

            // The row is returned at once, before any of its background callbacks have answered.
            return v;
        }
    }
}
