/*
 * Shows a one-to-one conversation between the current user and one other user, stored as Parse
 * objects: a MessageBox whose messages relation is read newest-first in pages of maxMessages, then
 * shown oldest-first in a ListView. onCreateView builds the UI and finds the box, either from
 * setMessagebox or by looking it up by both users and the current owner. getMessagesFromMessagebox
 * then loads pages, and the "load more" header asks for the next page by advancing skipMessages.
 * Sending shows the message at once, saves it in the background and reloads from the first page on
 * success. The box, list view, adapter, message list and page offset are static, so every instance
 * and the static refreshConversation entry point share them.
 */
package me.garrevia.seating.FragmentsActivityHome;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.makeramen.roundedimageview.RoundedImageView;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.ObjectsParse.Message;
import me.garrevia.seating.ObjectsParse.MessageBox;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

public class ChatFragment extends Fragment {

    /**
     * Box of the open conversation, shared statically so refreshConversation can match its object
     * id; null means no box is known and onCreateView must look one up.
     */
    protected static MessageBox messagebox;
    /**
     * The two participants; controlUsers reorders them so that fromUser is the current user
     * whenever both are set.
     */
    protected UserExtended fromUser, toUser;
    protected static ListView chat_list;
    /**
     * Page size: the limit of every message query and the step by which skipMessages grows.
     */
    protected static int maxMessages = 20;
    /**
     * Messages gathered newest-first, in the order the queries return them; adapters built after a
     * load get a reversed copy, so the oldest message is at the top of the list.
     */
    protected static ArrayList<Message> array_messages = new ArrayList<>();
    protected static AdapterChat chat_adapter;
    protected static ProgressBar progress_chat, progress_load_more_chat;
    protected static ViewGroup container_header;
    protected static Button header;
    /**
     * Offset of the next page to fetch, reset to 0 for a fresh load. Example: after the first page
     * and one load-more it is 40, so the next query skips the 40 newest messages.
     */
    private static int skipMessages = 0;
    View v;
    /**
     * One player shared for the incoming-message beep; playBeep replaces it on every call.
     */
    private static MediaPlayer m = new MediaPlayer();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            if (chat_adapter != null && chat_list != null) {
                chat_list.setSelection(chat_adapter.getCount() - 1);
            }
        }
    }

    /**
     * Returns true only when the given id matches the open box and a reload has been started. It
     * returns false when no box is open, when the id differs, or when an exception is thrown
     * before the query starts, for instance on a null id.
     */
    public static boolean refreshConversation(final Context context, final boolean sound, String messageboxObjID) {
        try{
            if (messagebox != null && messageboxObjID.equals(messagebox.getObjectId())) {
                // A refresh always starts again from the newest page.
                skipMessages = 0;

                ParseQuery<Message> query_messages = messagebox.getMessages().getQuery();
                query_messages.include("fromUser");
                query_messages.include("toUser");
                query_messages.orderByDescending("createdAt");
                query_messages.setLimit(maxMessages);
                query_messages.setSkip(skipMessages);

                // The skip grows by one page per load, so the next load starts after this one.
                skipMessages += maxMessages;

                query_messages.findInBackground(new FindCallback<Message>() {
                    @Override
                    public void done(List<Message> list, ParseException e) {
                        try{
                            if (e != null) {
                                e.printStackTrace();
                            } else {
                                // The list is replaced rather than appended to, so after a refresh
                                // only the newest page is shown, even if older pages were loaded
                                // before.
                                array_messages.clear();

                                array_messages.addAll(list);

                                // Without a context the adapter is not rebuilt, and the previous
                                // adapter is attached again.
                                if (context != null) {
                                    ArrayList<Message> array_messages_reversed = new ArrayList<Message>(array_messages);
                                    Collections.reverse(array_messages_reversed);
                                    chat_adapter = new AdapterChat(context, array_messages_reversed);
                                }

                                chat_list.setAdapter(chat_adapter);

                                if(sound) playBeep(context);

                                // The box is fetched again before it is marked read. It is saved
                                // only when its read flag is false or missing, so a box that is
                                // already read costs no write.
                                messagebox.fetchInBackground(new GetCallback<MessageBox>() {
                                    @Override
                                    public void done(MessageBox msgbox, ParseException e) {
                                        if(e != null) {
                                            e.printStackTrace();
                                        } else {
                                            if (msgbox.getRead() != null) {
                                                if (!msgbox.getRead()) {
                                                    msgbox.setRead(true);
                                                    msgbox.saveInBackground();
                                                }
                                            } else {
                                                msgbox.setRead(true);
                                                msgbox.saveInBackground();
                                            }
                                        }
                                    }
                                });
                            }
                        }catch(Exception er){
                            er.printStackTrace();
                        }
                    }
                });
                return true;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * After this, refreshConversation returns false for every id, and a new screen looks the box
     * up by its users.
     */
    public static void resetMessageBox(){
        messagebox = null;
    }

    /**
     * Writes the static field through the instance, so it changes the box for all instances. It
     * must be called before onCreateView for the lookup query to be skipped.
     */
    public void setMessagebox(MessageBox messagebox) {
        this.messagebox = messagebox;
    }

    public void setFromUser(UserExtended fromUser) {
        this.fromUser = fromUser;
    }

    public void setToUser(UserExtended toUser) {
        this.toUser = toUser;
    }

    /**
     * Makes fromUser the current user. Example: with fromUser=B, toUser=A and the current user A,
     * the pair becomes fromUser=A, toUser=B. Nothing changes unless both users are set.
     */
    private void controlUsers() {
        if (fromUser != null && toUser != null) {
            if (!fromUser.getObjectId().equals(UserExtended.getCurrentUser().getObjectId())) {
                toUser = fromUser;
                fromUser = (UserExtended) UserExtended.getCurrentUser();
            }
        }
    }

    /**
     * Fetches toUser if it is not loaded yet, then titles the action bar with the first name, the
     * first letter of the last name and a period. If an avatar exists, Glide loads it into the
     * returned image view, disk-cached and center-cropped at 200x200. Exceptions in the callback
     * are swallowed, so the placeholder from onCreateView stays in place.
     */
    private void setActionBar(final Activity activityHome) {
        toUser.fetchIfNeededInBackground(new GetCallback<UserExtended>() {
            @Override
            public void done(final UserExtended userFetched, final ParseException e) {
                try{
                    if (activityHome != null) {
                        if(e != null) {
                            e.printStackTrace();
                            Home.getImageAvatarActionBar(true, true,
                                    userFetched.getFirstName() + " " + userFetched.getLastName().charAt(0) + ".");
                        }else {
                            if (userFetched.getAvatar() != null) {
                                Glide.with(activityHome).load(userFetched.getAvatar().getUrl())
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .override(200, 200)
                                        .centerCrop()
                                        .into(Home.getImageAvatarActionBar(true, true,
                                                userFetched.getFirstName() + " " + userFetched.getLastName().charAt(0) + "."));

                            } else {
                                Home.getImageAvatarActionBar(true, true,
                                        userFetched.getFirstName() + " " + userFetched.getLastName().charAt(0) + ".");
                            }
                        }
                    }
                }catch(Exception er){}
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.chat_fragment, container, false);

        // When hosted by Home, the action bar gets a back button and the menu, and the avatar
        // shows a placeholder until setActionBar replaces it.
        if(getActivity() instanceof Home) {
            ((Home) getActivity()).setBackButton();
            ((Home) getActivity()).restoreIconMenu();
            ((Home) getActivity()).resetClickMenu();
            ((Home) getActivity()).showMenu();
            ((Home) getActivity()).getImageAvatarActionBar(true, true, "").setImageResource(R.drawable.placeholder_rounded);
        }

        // Users are normalised before the lookup query below, so that it searches with fromUser as
        // the current user.
        controlUsers();
        // The offset is static and may still hold a value from an earlier conversation, so a new
        // screen starts from the newest page.
        skipMessages = 0;

        // Resize mode makes the keyboard shrink the list instead of covering the input row.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // ---- Chat UI
        chat_list = ((ListView) v.findViewById(R.id.chat_list));
        progress_chat = ((ProgressBar) v.findViewById(R.id.chat_progress));
        // The header is inflated against the list for its layout params but not attached here;
        // addHeaderView attaches it.
        container_header = (ViewGroup) inflater.inflate(R.layout.chat_load_more, chat_list, false);
        header = ((Button) container_header.findViewById(R.id.chat_load_more_button));
        header.setTypeface(Utils.getFont1Regular());
        progress_load_more_chat = ((ProgressBar) container_header.findViewById(R.id.chat_load_more_progress));

        // The header is not selectable (false), and it stays hidden until a loaded page shows
        // there may be older messages.
        chat_list.addHeaderView(container_header, null, false);
        container_header.setVisibility(View.GONE);

        // The button is swapped for a spinner, and the next page is loaded with first=false so
        // that the scroll position is kept.
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progress_load_more_chat.setVisibility(View.VISIBLE);
                header.setVisibility(View.GONE);
                getMessagesFromMessagebox(messagebox, false, getActivity(), false);
            }
        });

        if(getActivity() instanceof Home){
            ((Home) getActivity()).coloredBgActionBar();
        }

        // The list starts empty with an adapter backed by the shared array, so that nothing stale
        // shows while loading.
        array_messages.clear();
        chat_adapter = new AdapterChat(getContext(), array_messages);
        chat_list.setAdapter(chat_adapter);

        if(toUser != null){
            setActionBar(getActivity());
        }

        // Without a known box, the box between the two users is searched in either direction and
        // limited to copies whose owner is the current user; getFirst takes a single match. If the
        // lookup fails or returns no box, the spinner is hidden and the list stays empty.
        if(messagebox != null){
            getMessagesFromMessagebox(messagebox, true, getActivity(), false);
        }else{
            ParseQuery<MessageBox> query_messages_2 = ParseQuery.getQuery(MessageBox.class);
            ParseQuery<MessageBox> query_messages = ParseQuery.getQuery(MessageBox.class);
            query_messages.whereEqualTo("fromUser", fromUser);
            query_messages.whereEqualTo("toUser", toUser);
            query_messages_2.whereEqualTo("fromUser", toUser);
            query_messages_2.whereEqualTo("toUser", fromUser);

            List<ParseQuery<MessageBox>> queries = new ArrayList<>();
            queries.add(query_messages); queries.add(query_messages_2);
            ParseQuery<MessageBox> final_query = ParseQuery.or(queries);
            // The owner constraint is added to the combined OR query, so it applies to both
            // directions.
            final_query.whereEqualTo("owner" , UserExtended.getCurrentUser());
            final_query.getFirstInBackground(new GetCallback<MessageBox>() {
                @Override
                public void done(MessageBox messageBox, ParseException e) {
                    try{
                        progress_chat.setVisibility(View.GONE);
                        if (e != null) {
                            e.printStackTrace();
                        }else{
                            if(messageBox != null){
                                messagebox = messageBox;
                                getMessagesFromMessagebox(messagebox, true, getActivity(), false);
                            }
                        }
                    }catch(Exception err){}
                }
            });
        }

        final EditText text_message = ((EditText) v.findViewById(R.id.chat_text_message));

        // After touching the input, the list scrolls to the end with a 500 ms delay, which gives
        // the keyboard time to resize the list. Returning false lets the normal focus and cursor
        // handling go on.
        text_message.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                chat_list.postDelayed(new Runnable() {
                    public void run() {
                        chat_list.setSelection(chat_adapter.getCount() - 1);
                    }
                }, 500);
                return false;
            }
        });

        final ImageButton send_message = ((ImageButton) v.findViewById(R.id.chat_send_message));

        // The keyboard's Send action goes through the send button's click handler, so both ways of
        // sending share one path; other actions are left unhandled.
        text_message.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction (TextView v,int actionId, KeyEvent event){
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {

                    send_message.performClick();

                    handled = true;
                }
                return handled;
            }
        });

        send_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // Text that is blank or only whitespace is not sent.
                    if(!text_message.getText().toString().trim().isEmpty()) {

                        final Message message = new Message();
                        message.setFromUser(fromUser);
                        message.settoUser(toUser);
                        message.setBody(Utils.detectEmailAndNumberforString(text_message.getText().toString()));

                        if(chat_adapter != null) {
                            // The message is shown before it is saved. It has no createdAt yet, so
                            // its row shows the "sending" label.
                            chat_adapter.add(message);
                            chat_adapter.notifyDataSetChanged();

                            text_message.setText("");
                            chat_list.setSelection(chat_adapter.getCount() - 1);
                        }

                        // On success, the conversation reloads from the first page. If no box was
                        // known, it is looked up again by both users, as in onCreateView, and
                        // loaded when found.
                        message.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                try{
                                    if (e != null) {
                                        e.printStackTrace();
                                        // The unsent row is taken back and its text returned to the
                                        // input, so that it can be sent again.
                                        chat_adapter.remove(message);
                                        text_message.setText(message.getBody());
                                        Toast.makeText(getActivity(), getResources().getString(R.string.sending_error), Toast.LENGTH_SHORT).show();
                                    } else {
                                        // The shared array is cleared first because
                                        // getMessagesFromMessagebox appends to it.
                                        skipMessages = 0;
                                        array_messages.clear();
                                        if(messagebox != null){
                                            getMessagesFromMessagebox(messagebox, true, getActivity(), false);
                                        }else{
                                            ParseQuery<MessageBox> query_messages_2 = ParseQuery.getQuery(MessageBox.class);
                                            ParseQuery<MessageBox> query_messages = ParseQuery.getQuery(MessageBox.class);
                                            query_messages.whereEqualTo("fromUser", fromUser);
                                            query_messages.whereEqualTo("toUser", toUser);
                                            query_messages_2.whereEqualTo("fromUser", toUser);
                                            query_messages_2.whereEqualTo("toUser", fromUser);

                                            List<ParseQuery<MessageBox>> queries = new ArrayList<>();
                                            queries.add(query_messages); queries.add(query_messages_2);
                                            ParseQuery<MessageBox> final_query = ParseQuery.or(queries);
                                            final_query.whereEqualTo("owner" , UserExtended.getCurrentUser());
                                            final_query.getFirstInBackground(new GetCallback<MessageBox>() {
                                                @Override
                                                public void done(MessageBox messageBox, ParseException e) {
                                                    try{
                                                        if (e != null) {
                                                            e.printStackTrace();
                                                        }else{
                                                            if(messageBox != null){
                                                                messagebox = messageBox;
                                                                getMessagesFromMessagebox(messagebox, true, getActivity(), false);
                                                            }
                                                        }
                                                    }catch(Exception err){}
                                                }
                                            });
                                        }
                                    }
                                }catch(Exception er){}
                            }
                        });
                    }
                }catch(Exception ee){
                    ee.printStackTrace();
                }
            }
        });

        return v;
    }

    /**
     * Marks the box read with a background save before querying. A box whose read flag is null is
     * treated as unread. Pass first=true for the initial load, or false for load-more to keep the
     * scroll position.
     */
    private void getMessagesFromMessagebox(final MessageBox messageBoxPassed, final boolean first, final Activity context, final boolean sound) {
        // A null box does nothing. Otherwise the next page is appended to array_messages and the
        // adapter is rebuilt from a reversed copy, so the newly fetched older messages appear
        // above those already shown.
        if(messageBoxPassed != null){
            if (messageBoxPassed.getRead() != null) {
                if (!messageBoxPassed.getRead()) {
                    messageBoxPassed.setRead(true);
                    messageBoxPassed.saveInBackground();
                }
            } else {
                messageBoxPassed.setRead(true);
                messageBoxPassed.saveInBackground();
            }

            ParseQuery<Message> query_messages = messageBoxPassed.getMessages().getQuery();
            query_messages.include("fromUser");
            query_messages.include("toUser");
            query_messages.orderByDescending("createdAt");
            query_messages.setLimit(maxMessages);
            query_messages.setSkip(skipMessages);

            // The offset advances as soon as the query is sent, whether or not it succeeds.
            skipMessages += maxMessages;

            query_messages.findInBackground(new FindCallback<Message>() {
                @Override
                public void done(List<Message> list, ParseException e) {
                    if(e != null){
                        e.printStackTrace();
                    }else {
                        try {
                            progress_chat.setVisibility(View.GONE);
                            if (e != null) {
                                e.printStackTrace();
                            } else {
                                // The load-more button shows only when the page returned at least
                                // 10 messages; otherwise the header is removed from the list.
                                // Example: a page of 7 removes it, while a page of 20 shows the
                                // button again.
                                if (list.size() < 10) {
                                    chat_list.removeHeaderView(container_header);
                                } else {
                                    container_header.setVisibility(View.VISIBLE);
                                    progress_load_more_chat.setVisibility(View.GONE);
                                    header.setVisibility(View.VISIBLE);
                                }

                                // The participants are taken from the box and then reordered by
                                // controlUsers further down, so fromUser ends up as the current
                                // user.
                                fromUser = messageBoxPassed.getFromUSer();
                                toUser = messageBoxPassed.getToUSer();

                                array_messages.addAll(list);
                                // The current scroll offset is kept so that a load-more can put
                                // the rows back near where they were.
                                int scrolly = chat_list.getScrollY();

                                // Without an activity the adapter is not rebuilt, and the previous
                                // adapter is attached again.
                                if (context != null) {
                                    ArrayList<Message> array_messages_reversed = new ArrayList<Message>(array_messages);
                                    Collections.reverse(array_messages_reversed);
                                    chat_adapter = new AdapterChat(context, array_messages_reversed);
                                }

                                chat_list.setAdapter(chat_adapter);

                                controlUsers();
                                if(toUser != null){
                                    setActionBar(context);
                                }

                                // On a load-more, the list selects row list.size(), where the
                                // messages shown before now begin, below the older batch that was
                                // just added.
                                if(!first) {
                                    chat_list.setSelectionFromTop(list.size(), scrolly);
                                }
                            }
                        } catch (Exception er) {
                            er.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Any previous player is stopped if it is playing, then released and replaced, so only one
     * beep plays at a time. The sound is read from the asset by file descriptor, offset and
     * length, and the descriptor is closed once the data source is set. prepare runs
     * synchronously, and the beep plays once at 0.6 volume on both channels. Errors are only
     * printed.
     */
    private static void playBeep(Context context) {
        try {
            if (m.isPlaying()) {
                m.stop();
                m.release();
                m = new MediaPlayer();
            } else {
                m.release();
                m = new MediaPlayer();
            }
            AssetFileDescriptor descriptor = context.getAssets().openFd("chat_live_sound.mp3");
            m.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            m.prepare();
            m.setVolume(0.6f, 0.6f);
            m.setLooping(false);
            m.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses a row layout by sender: messages from the current user use the own layout, and all
     * others use the other-party layout. A new view is inflated for every row, and convertView is
     * not reused.
     */
    private static class AdapterChat extends ArrayAdapter<Message> {

        GlideDrawable hoster_img = null;

        public AdapterChat(Context context, ArrayList<Message> messages) {
            super(context, 0, messages);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View layout_item;

            if (getItem(position).getFromUser().getObjectId()
                    .equals(((UserExtended)UserExtended.getCurrentUser()).getObjectId())) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                layout_item = inflater.inflate(R.layout.item_chat_own, null);

                Utils.setAllFontForLayout(Utils.getFont1Regular(), ((ViewGroup) layout_item));

                // padding on top for items pre-next (previous and next of this item !)
                int dimen_5_dp = Utils.dpToPx(5);
                // Example: own messages at positions 0 and 1 followed by another user's message at
                // 2 give row 0 20 dp on top and 5 dp at the bottom. Row 1 has no same-side
                // successor, so its padding is unchanged.
                if (position < getCount() - 1) {
                    // next message
                    if(getItem(position + 1).getFromUser().getObjectId()
                            .equals(((UserExtended)UserExtended.getCurrentUser()).getObjectId())){
                        layout_item.setPadding(0, 0, 0, dimen_5_dp);
                        if (position == 0) layout_item.setPadding(0, Utils.dpToPx(20), 0, dimen_5_dp);
                    }else{
                        if (position == 0) layout_item.setPadding(0, Utils.dpToPx(20), 0, dimen_5_dp);
                    }
                }

                if (position > 0) {
                    // previous message
                    if (getItem(position - 1).getFromUser().getObjectId()
                            .equals(((UserExtended)UserExtended.getCurrentUser()).getObjectId())) {
                    }
                }


                ((TextView) layout_item.findViewById(R.id.item_chat_own_content)).setText(Utils.detectEmailAndNumberforString((getItem(position).getBody())));
                // createdAt stays null until the server has saved the message, so rows added while
                // sending show the "sending" label.
                if(getItem(position).getCreatedAt() != null) {
                    Calendar date = Calendar.getInstance();
                    date.setTime(getItem(position).getCreatedAt());
                    ((TextView) layout_item.findViewById(R.id.item_chat_own_date)).setText(Utils.getTextFromCalendar(date, getContext()));
                }else{
                    ((TextView) layout_item.findViewById(R.id.item_chat_own_date)).setText(getContext().getResources().getString(R.string.sending));
                }
            }else{
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                layout_item = inflater.inflate(R.layout.item_chat_hoster, null);
                Utils.setAllFontForLayout(Utils.getFont1Regular(), ((ViewGroup) layout_item));

                int dimen_dp = Utils.dpToPx(5);

                if (position < getCount() - 1) {
                    // next message
                    if(!getItem(position + 1).getFromUser().getObjectId()
                            .equals(((UserExtended)UserExtended.getCurrentUser()).getObjectId())) {
                        layout_item.setPadding(0, 0, 0, dimen_dp);
                        if (position == 0) layout_item.setPadding(0, Utils.dpToPx(20), 0, dimen_dp);
                    }else{
                        if (position == 0) layout_item.setPadding(0, Utils.dpToPx(20), 0, dimen_dp);
                    }
                }

                // In a run of consecutive messages from the other user, only the first row keeps
                // the avatar; each row after it hides the avatar.
                if (position > 0) {
                    // previous message
                    if (!getItem(position - 1).getFromUser().getObjectId()
                            .equals(((UserExtended)UserExtended.getCurrentUser()).getObjectId())) {
                        // hide the img
                        ((RoundedImageView) layout_item.findViewById(R.id.item_chat_hoster_avatar)).setVisibility(View.GONE);
                    }
                }

                ((TextView) layout_item.findViewById(R.id.item_chat_hoster_content))
                        .setText(Utils.detectEmailAndNumberforString(getItem(position).getBody()));

                // The date label is built from createdAt through Utils.getTextFromCalendar, the
                // same as for own messages that have been saved.
                Calendar date = Calendar.getInstance();
                date.setTime(getItem(position).getCreatedAt());
                ((TextView)layout_item.findViewById(R.id.item_chat_hoster_date)).setText(Utils.getTextFromCalendar(date, getContext()));
            }
            return layout_item;
        }
    }

}
