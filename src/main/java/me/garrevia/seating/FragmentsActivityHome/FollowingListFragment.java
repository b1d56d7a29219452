/*
 * Shows the list of users that one profile follows, with a follow or unfollow button on each row
 * that shows whether the signed-in user already follows that person. onCreateView first loads the
 * signed-in user's own following relation into following_list. Only inside that query's callback
 * does it load the profile's following list and build AdapterListFollower, so row styling never
 * runs before following_list exists. A separate count query fills the header. The follow and
 * unfollow listeners call Parse Cloud functions, keep following_list in step with the server
 * result, and swap in each other's listener so one button toggles back and forth.
 */
package me.garrevia.seating.FragmentsActivityHome;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.makeramen.roundedimageview.RoundedImageView;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

public class FollowingListFragment extends Fragment {

    /**
     * Profile whose following list is shown; setUser must be called before onCreateView, which
     * uses it directly for the header count query.
     */
    UserExtended user;
    /**
     * Set only when the profile follows at least one user; the item click listener reads rows from
     * it.
     */
    AdapterListFollower following_adapter;
    /**
     * Root view kept so the asynchronous callbacks can still reach the progress bar, empty-state
     * text and header after onCreateView has returned.
     */
    View v;

    public void setUser(UserExtended user_ext){
        user = user_ext;
    }

    /**
     * Users the signed-in user follows, from the first query in onCreateView; it stays null until
     * that query succeeds. The follow and unfollow callbacks add to it and remove from it, so rows
     * drawn later show the new state.
     */
    ArrayList<UserExtended> following_list ;

    /**
     * Matches by objectId, so two separate objects for the same user count as a match; returns
     * false on an empty list and must not run before following_list is assigned.
     */
    public Boolean isOnFollowing(UserExtended user_search){
        Boolean b = false;
        for(int i = 0 ; i < following_list.size() ; i = i+1){
            if(user_search.getObjectId().equals(following_list.get(i).getObjectId())){
               b = true;
                break;
            }
        }
        return b;
    }

    @Override @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.follower_following_fragment,container,false);
        Utils.setAllFontForLayout(Utils.getFont1Regular(),(ViewGroup) v);
        ((Home)getActivity()).coloredBgActionBar();
        final ListView list_users = (ListView) v.findViewById(R.id.following_follower_list);

        ((UserExtended)UserExtended.getCurrentUser()).getFollowing().getQuery().findInBackground(new FindCallback<UserExtended>() {
            @Override
            public void done(List<UserExtended> list, ParseException e) {
                if(e!=null){
                    e.printStackTrace();
                }
                else{
                    // Copied into an ArrayList that the follow and unfollow callbacks later add to
                    // and remove from.
                    following_list = new ArrayList<UserExtended>(list);

                    try {
                        user.getFollowing().getQuery().findInBackground(new FindCallback<UserExtended>() {
                            @Override
                            public void done(List<UserExtended> list, ParseException e) {
                                if(e!=null){
                                    e.printStackTrace();
                                }else if( getActivity()!=null) {
                                    v.findViewById(R.id.following_follower_progress).setVisibility(View.GONE);

                                    // An empty result shows the no-users text instead of an
                                    // adapter, leaving following_adapter null.
                                    if(list.size()>0) {
                                        following_adapter = new AdapterListFollower(getActivity(), R.layout.item_follower_following_list, new ArrayList<UserExtended>(list));
                                        list_users.setAdapter(following_adapter);
                                    }else{
                                        v.findViewById(R.id.following_follower_no_users).setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        });
                    }catch(Exception err){

                    }
                }
            }
        });

        // Runs alongside the list queries, so the header may fill in before or after the rows. The
        // text is the count followed by the following label, so 3 gives "3 " plus that string. Any
        // exception, for example from a detached fragment, is dropped.
        user.getFollowing().getQuery().countInBackground(new CountCallback() {
            @Override
            public void done(int i, ParseException e) {

                try {
                    ((TextView) v.findViewById(R.id.following_follower_header_text)).setText(i + " " + getResources().getString(R.string.following));
                }catch(Exception err){

                }

            }
        });



        // Position i indexes the adapter directly; clicks can only happen once rows exist, which
        // is after following_adapter has been set.
        list_users.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Utils.openProfileHoster(following_adapter.getItem(i),getActivity());
            }
        });


        return v;
    }


    /**
     * Builds a listener that asks the followUser Cloud function to follow user_follow; the button
     * changes only after the server answers, and on error it stays as it was.
     */
    public View.OnClickListener getFollowCLick(final UserExtended user_follow){
        return new View.OnClickListener() {
            @Override
            public void onClick(final View butt) {

               final FunctionCallback<Object> callback = new FunctionCallback<Object>() {
                    @Override
                    public void done(Object o, ParseException e) {
                       if(e!=null){
                           e.printStackTrace();
                       }
                       else if(getActivity()!=null) {
                           // Recording the user makes rows drawn later for the same user show
                           // unfollow; the button then gets the unfollow listener so the next tap
                           // reverses the action.
                           following_list.add(user_follow);
                           (((Button) butt)).setBackgroundResource(R.drawable.button_bg_rounded_primary_color);
                           (((Button) butt)).setTextColor(getResources().getColor(R.color.primary_color_gradient));
                           (((Button) butt)).setText(getResources().getString(R.string.unfollow));
                           (((Button) butt)).setOnClickListener(getUnFollowCLick(user_follow));
                       }
                    }
                };

                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("userId",user_follow.getObjectId());
                ParseCloud.callFunctionInBackground("followUser", params, callback);

            }
        };

    }

    /**
     * Counterpart of getFollowCLick: calls unfollowUser and, on success, restores the gray follow
     * styling and the follow listener.
     */
    public View.OnClickListener getUnFollowCLick(final UserExtended user_follow){
        return new View.OnClickListener() {
            @Override
            public void onClick(final View butt) {
                FunctionCallback<Object> callback = new FunctionCallback<Object>() {
                    @Override
                    public void done(Object o, ParseException e) {
                        if(e!=null){
                            e.printStackTrace();
                        }else if(getActivity()!=null) {
                            // Walks backwards so removing an entry does not shift entries not yet
                            // visited, which removes every copy of the user; for [A, B, A] and A,
                            // index 2 goes, then index 0, leaving [B].
                            for(int i = following_list.size()-1 ; i >= 0 ; i = i-1){
                                if(following_list.get(i).getObjectId().equals(user_follow.getObjectId()))
                                    following_list.remove(i);
                            }
                            (((Button)butt)).setBackgroundResource(R.drawable.button_bg_rounded_gray);
                            (((Button)butt)).setTextColor(getResources().getColor(R.color.gray));
                            (((Button)butt)).setText(getResources().getString(R.string.follow));
                            (((Button)butt)).setOnClickListener(getFollowCLick(user_follow));
                        }
                    }
                };

                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("userId", user_follow.getObjectId());
                ParseCloud.callFunctionInBackground("unfollowUser", params, callback);
            }
        };

    }

    /**
     * Row adapter for the profile's following list; button styling depends on the enclosing
     * fragment's following_list, while name, avatar and follower count are filled in
     * asynchronously after the row is returned.
     */
    public class AdapterListFollower extends ArrayAdapter<UserExtended> {
        public AdapterListFollower(Context context, int resource, ArrayList<UserExtended> objects) {
            super(context, resource, objects);
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored, so each asynchronous
            // callback below writes into a row that no other position reuses.
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View v = inflater.inflate(R.layout.item_follower_following_list,parent,false);
            Utils.setAllFontForLayout(Utils.getFont1Regular(),(ViewGroup) v);
            final View finalConvertView = v;

            // The current user cannot follow themselves
            if(getItem(position).getObjectId().equals(UserExtended.getCurrentUser().getObjectId())){
                (((Button)finalConvertView.findViewById(R.id.item_follower_following_button))).setVisibility(View.GONE);
            }

            // Uses the unfollow styling when the signed-in user already follows this row's user,
            // otherwise the gray follow styling; the installed listener matches that state.
            if(isOnFollowing(getItem(position))){
                (((Button)finalConvertView.findViewById(R.id.item_follower_following_button))).setBackgroundResource(R.drawable.button_bg_rounded_primary_color);
                (((Button)finalConvertView.findViewById(R.id.item_follower_following_button))).setTextColor(getResources().getColor(R.color.primary_color_gradient));
                (((Button)finalConvertView.findViewById(R.id.item_follower_following_button))).setText(getResources().getString(R.string.unfollow));
                (((Button)finalConvertView.findViewById(R.id.item_follower_following_button))).setOnClickListener((getUnFollowCLick(getItem(position))));
                (((Button)finalConvertView.findViewById(R.id.item_follower_following_button))).setOnClickListener((getUnFollowCLick(getItem(position))));

            }else{
                (((Button)finalConvertView.findViewById(R.id.item_follower_following_button))).setBackgroundResource(R.drawable.button_bg_rounded_gray);
                (((Button)finalConvertView.findViewById(R.id.item_follower_following_button))).setTextColor(getResources().getColor(R.color.gray));
                (((Button)finalConvertView.findViewById(R.id.item_follower_following_button))).setText(getResources().getString(R.string.follow));
                (((Button)finalConvertView.findViewById(R.id.item_follower_following_button))).setOnClickListener((getFollowCLick(getItem(position))));
                (((Button)finalConvertView.findViewById(R.id.item_follower_following_button))).setOnClickListener((getFollowCLick(getItem(position))));
            }

            // The item is fetched if its fields are not yet loaded before name, avatar and counts
            // are read. The avatar block prints and swallows its own failures, so a missing avatar
            // does not stop the name and count from being set.
            getItem(position).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, ParseException e) {
                    final UserExtended user_following = (UserExtended)parseObject;

                    try {

                        if(user_following.getAvatar()!=null) {
                            final ParseFile image_profile = user_following.getAvatar();
                            // The avatar bytes are downloaded in the background; Glide binds them
                            // into the view once they arrive.
                            image_profile.getDataInBackground(new GetDataCallback() {
                                @Override
                                public void done(byte[] data, ParseException err) {
                                    try {
                                        // Glide decodes the downloaded bytes at 200 by 200 pixels
                                        // and caches them on disk; a failure, such as a context
                                        // that is gone, only prints a stack trace.
                                        Glide.with(getContext()).load(data).override(200, 200).diskCacheStrategy(DiskCacheStrategy.ALL).into((RoundedImageView) (finalConvertView.findViewById(R.id.item_follower_following_image)));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                    }catch(Exception er){
                        try {
                            er.printStackTrace();
                        }catch(Exception err){
                            err.printStackTrace();
                            return;
                        }
                    }

                    try {
                        // Shows the first name plus the initial of the last name, so Ana and Lopez
                        // become "Ana L."; an empty last name makes charAt throw, and the catch
                        // below then skips the follower count too.
                        Log.i("FOLLOWingUSER", user_following.getFirstName() + " " + user_following.getLastName().charAt(0) + ".");

                        (((TextView) (finalConvertView.findViewById(R.id.item_follower_following_username)))).setText(user_following.getFirstName() + " " + user_following.getLastName().charAt(0) + ".");

                        // Counts this user's followers; a count of 1 uses the singular label, and
                        // every other count, including 0, uses the plural.
                        user_following.getFollowers().getQuery().countInBackground(new CountCallback() {
                            @Override
                            public void done(int i, ParseException e) {
                                try {
                                    if (i == 1) {
                                        (((TextView) (finalConvertView.findViewById(R.id.item_follower_following_number)))).setText(i + " " + getResources().getString(R.string.follower));
                                    } else {
                                        (((TextView) (finalConvertView.findViewById(R.id.item_follower_following_number)))).setText(i + " " + getResources().getString(R.string.followers));
                                    }
                                } catch (Exception err) {

                                }
                            }
                        });
                    }catch(Exception err){
                        err.printStackTrace();
                    }

                }
            });

            return v;
        }


    }

}
