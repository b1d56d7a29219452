/*
 * Lists the users who follow a chosen user, with a follow or unfollow button on each row that
 * reflects whether the signed-in user follows them. onCreateView loads the signed-in user's
 * following relation into following_list first, and only then loads the chosen user's followers
 * and builds AdapterListFollower, so rows can look up follow state. The header's follower count
 * loads separately at the same time. Each row then fetches its user, avatar, name and follower
 * count asynchronously. The click listeners call the followUser and unfollowUser cloud functions,
 * keep following_list in step, and swap the button's style and listener.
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
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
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

public class FollowerListFragment extends Fragment{
    /**
     * The user whose followers are shown. setUser must run before onCreateView, which dereferences
     * it outside any try block.
     */
    UserExtended user;
    /**
     * The signed-in user's followed users, null until the first query in onCreateView returns. The
     * adapter is only built after it is filled, and the click handlers add to it or remove from it
     * so that rows drawn later show the current state.
     */
    ArrayList<UserExtended> following_list;
    /**
     * Stays null until the followers query returns at least one user, and only then are there rows
     * to click.
     */
    AdapterListFollower follower_adapter;
    View v;

    public FollowerListFragment() {
        super();
    }

    public void setUser(UserExtended user_ext){
        user=user_ext;
    }

    /**
     * Matches by objectId rather than object identity, because the two queries return separate
     * instances for the same user. Scans the whole list: with 3 followed users it makes up to 3
     * comparisons and returns false if none match.
     */
    public Boolean isOnFollowing(UserExtended user_search){
        for (int i=0;i<following_list.size();i++){
            if (user_search.getObjectId().equals(following_list.get(i).getObjectId())){
                return true;
            }
}
        return false;

    }
    public class AdapterListFollower extends ArrayAdapter<UserExtended>{

        public AdapterListFollower(Context context, int resource, ArrayList<UserExtended> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_follower_following_list, parent, false);

            Utils.setAllFontForLayout(Utils.getFont1Regular(), (ViewGroup) convertView);
            final View finalConvertView = convertView;

            // The signed-in user's own entry gets no follow button.
            if (getItem(position).getObjectId().equals(UserExtended.getCurrentUser().getObjectId())){
                ((Button)finalConvertView.findViewById(R.id.item_follower_following_button)).setVisibility(View.GONE);
            }
            // Followed users get the primary-colour style, the unfollow text and an unfollow
            // listener; everyone else gets the gray style with follow. Both branches set the same
            // listener twice, and the second call simply replaces the first.
            if (isOnFollowing(getItem(position))){
                ((Button)finalConvertView.findViewById(R.id.item_follower_following_button)).setBackgroundResource(R.drawable.button_bg_rounded_primary_color);
                ((Button)finalConvertView.findViewById(R.id.item_follower_following_button)).setTextColor(getResources().getColor(R.color.primary_color_gradient));
                ((Button)finalConvertView.findViewById(R.id.item_follower_following_button)).setText(getResources().getString(R.string.unfollow));
                ((Button)finalConvertView.findViewById(R.id.item_follower_following_button)).setOnClickListener(getUnFollowCLick(getItem(position)));
                ((Button)finalConvertView.findViewById(R.id.item_follower_following_button)).setOnClickListener(getUnFollowCLick(getItem(position)));

            }

            else{
                ((Button)finalConvertView.findViewById(R.id.item_follower_following_button)).setBackgroundResource(R.drawable.button_bg_rounded_gray);
                ((Button)finalConvertView.findViewById(R.id.item_follower_following_button)).setTextColor(getResources().getColor(R.color.gray));
                ((Button)finalConvertView.findViewById(R.id.item_follower_following_button)).setText(getResources().getString(R.string.follow));
                ((Button)finalConvertView.findViewById(R.id.item_follower_following_button)).setOnClickListener(getFollowCLick(getItem(position)));
                ((Button)finalConvertView.findViewById(R.id.item_follower_following_button)).setOnClickListener(getFollowCLick(getItem(position)));

            }
            ((RoundedImageView)finalConvertView.findViewById(R.id.item_follower_following_image)).setImageResource(R.drawable.placeholder_rounded);

            // The placeholder set just above stays visible until this fetch and any avatar
            // download finish.
            getItem(position).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {


                    final UserExtended user_follower=(UserExtended) object;
                    try {
                        if (user_follower.getAvatar() != null) {
                            // The drawable cached by onResourceReady is reused, so a row drawn
                            // again for the same item skips the download and the Glide request.
                            if (getItem(position).getAvatarGlide()!=null){
                                ((RoundedImageView)finalConvertView.findViewById(R.id.item_follower_following_image)).setImageDrawable(getItem(position).getAvatarGlide());
                            }
                            else{

                            final ParseFile image_profile = user_follower.getAvatar();
                            // The avatar bytes are downloaded in the background; Glide starts once
                            // they arrive.
                            image_profile.getDataInBackground(new GetDataCallback() {
                                @Override
                                public void done(byte[] data, ParseException err) {
                                    try {
                                        // Decodes the downloaded bytes at 200x200 and caches them
                                        // on disk.
                                        Glide.with(getContext()).load(data)
                                                .override(200, 200)
                                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                                .listener(new RequestListener<byte[], GlideDrawable>() {
                                                    @Override
                                                    public boolean onException(Exception e, byte[] model, Target<GlideDrawable> target, boolean isFirstResource) {
                                                        // Returning false leaves Glide's default handling in
                                                        // place, so a failed load is not treated as handled
                                                        // here.
                                                        return false;
                                                    }

                                                    @Override
                                                    public boolean onResourceReady(GlideDrawable resource, byte[] model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                                        // Keeps the loaded drawable on the item so later
                                                        // getView calls can set it directly.
                                                        getItem(position).setAvatarGlide(resource);
                                                        return false;
                                                    }
                                                })
                                                .into(((RoundedImageView) finalConvertView.findViewById(R.id.item_follower_following_image)));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        }
                    }catch(Exception er){
                        try {
                            er.printStackTrace();
                        }catch(Exception e1){
                            e1.printStackTrace();
                            return;
                        }
                    }

                    try {
                        // The display name is the first name, a space, the first letter of the
                        // last name and a dot: first "Ana" with last "Lopez" gives "Ana L.". An
                        // empty last name throws here, and the catch below then leaves the name
                        // blank and skips the count query.
                        Log.i("FOLLOWERSUSER", user_follower.getFirstName()+" "+user_follower.getLastName().charAt(0)+".");
                        ((TextView) finalConvertView.findViewById(R.id.item_follower_following_username)).setText(user_follower.getFirstName()+" "+user_follower.getLastName().charAt(0)+".");

                        // Counts the row user's own followers. Exactly 1 uses the singular string;
                        // any other count, including 0, uses the plural, so 5 shows "5 " plus the
                        // followers string.
                        user_follower.getFollowers().getQuery().countInBackground(new CountCallback() {
                            @Override
                            public void done(int count, ParseException e) {
                                try {

                                    if (count==1){
                                        ((TextView) finalConvertView.findViewById(R.id.item_follower_following_number)).setText(count+" "+getResources().getString(R.string.follower));

                                    }
                                    else{
                                        ((TextView) finalConvertView.findViewById(R.id.item_follower_following_number)).setText(count+" "+getResources().getString(R.string.followers));
                                    }
                                }catch (Exception e1){

                                }

                            }
                        });

                    }catch (Exception er){
                        er.printStackTrace();
                    }

                }
            });


            return convertView;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because the query callbacks below reach back into this view after
        // onCreateView has returned.
        v= inflater.inflate(R.layout.follower_following_fragment,container,false);
        Utils.setAllFontForLayout(Utils.getFont1Regular(), (ViewGroup) v);
        ((Home) getActivity()).coloredBgActionBar();

        final ListView list_users=(ListView) v.findViewById(R.id.following_follower_list);

        UserExtended userExtended=(UserExtended) UserExtended.getCurrentUser();

                    // Step one: the signed-in user's following list. The followers query is
                    // started only inside this callback, so isOnFollowing never runs before
                    // following_list exists.
                    userExtended.getFollowing().getQuery().findInBackground(new FindCallback<UserExtended>() {
                        @Override
                        public void done(List<UserExtended> objects, ParseException e) {
                            // On failure nothing else runs, so the progress indicator stays
                            // visible and no adapter is set.
                            if (e != null) {
                                e.printStackTrace();

                            } else {
                                try{
                                following_list = new ArrayList<UserExtended>(objects);
                                // Step two: the chosen user's followers, which become the list
                                // rows.
                                user.getFollowers().getQuery().findInBackground(new FindCallback<UserExtended>() {
                                    @Override
                                    public void done(List<UserExtended> object, ParseException e) {
                                        if (e != null) {
                                            e.printStackTrace();
                                        } else {
                                            // The callback may arrive after the fragment has left
                                            // its activity, so the UI is touched only while one is
                                            // attached.
                                            if (getActivity()!=null){
                                                ((View)v.findViewById(R.id.following_follower_progress)).setVisibility(View.GONE);
                                                // A non-empty result fills the list; an empty result
                                                // shows the no-users view instead. The progress
                                                // indicator is hidden in both cases.
                                                if (object.size()>0){

                                                follower_adapter=new FollowerListFragment.AdapterListFollower(getActivity(),R.layout.item_follower_following_list,new ArrayList<UserExtended>(object));
                                                list_users.setAdapter(follower_adapter);



                                            }
                                            else{
                                                v.findViewById(R.id.following_follower_no_users).setVisibility(View.VISIBLE);
                                                }

                                            }
                                        }
                                    }
                                });
                            }catch (Exception warg){

                                }

                            }
                        }
                    });

        // Runs alongside the list queries rather than after them, and always uses the plural
        // string, so a count of 1 reads "1 followers". Any exception here, such as reading
        // resources once the fragment is detached, is swallowed.
        user.getFollowers().getQuery().countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                try {
                    ((TextView) v.findViewById(R.id.following_follower_header_text)).setText(count + " " + getResources().getString(R.string.followers));
                }catch(Exception erre){}
            }
        });
        // Tapping a row opens that follower's profile through the adapter item at the tapped
        // position.
        list_users.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Utils.openProfileHoster(follower_adapter.getItem(position),getActivity());

            }
        });

                return v;
    }

    /**
     * Builds a listener that sends the target's objectId as userId to the followUser cloud
     * function. Only on success with an attached activity does it add the user to following_list,
     * then switch the button to the unfollow style with an unfollow listener, so taps alternate
     * between the two actions. On error the button stays as it was.
     */
    public View.OnClickListener getFollowCLick(final UserExtended user_follow){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked button is captured because the cloud callback runs later and
                // restyles that same view.
                final View butt=v;
                HashMap<String,Object> params=new HashMap<>();
                params.put("userId",user_follow.getObjectId());

                ParseCloud.callFunctionInBackground("followUser", params, new FunctionCallback<Object>() {
                    @Override
                    public void done(Object object, ParseException e) {
                        if (e!=null){
                            e.printStackTrace();
                        }
                        else if (getActivity()!=null){
                            following_list.add(user_follow);
                            ((Button) butt).setBackgroundResource(R.drawable.button_bg_rounded_primary_color);
                            ((Button)butt).setTextColor(getResources().getColor(R.color.primary_color_gradient));
                            ((Button)butt).setText(getResources().getString(R.string.unfollow));
                            ((Button)butt).setOnClickListener(getUnFollowCLick(user_follow));
                        }
                    }
                });
            }
        };

    }

    /**
     * Mirror of getFollowCLick: it calls unfollowUser, and on success with an attached activity it
     * removes the user from following_list and returns the button to the gray follow state with a
     * follow listener.
     */
    public View.OnClickListener getUnFollowCLick(final UserExtended user_follow){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final View butt=v;
                HashMap<String,Object> params=new HashMap<>();
                params.put("userId", user_follow.getObjectId());

                ParseCloud.callFunctionInBackground("unfollowUser", params, new FunctionCallback<Object>() {
                    @Override
                    public void done(Object object, ParseException e) {
                        if (e != null) {
                            e.printStackTrace();

                        } else if (getActivity() != null) {
                            // Removes every entry whose id matches, not just the first one. It
                            // walks backwards so that a removal does not shift entries still to be
                            // checked. With 3 entries and a match at index 1, removing it leaves
                            // index 0 in place for the next step.
                            for (int i = following_list.size() - 1; i >= 0; i--) {
                                if (following_list.get(i).getObjectId().equals(user_follow.getObjectId()))
                                    following_list.remove(i);
                            }
                            ((Button) butt).setBackgroundResource(R.drawable.button_bg_rounded_gray);
                            ((Button) butt).setTextColor(getResources().getColor(R.color.gray));
                            ((Button) butt).setText(getResources().getString(R.string.follow));
                            ((Button) butt).setOnClickListener(getFollowCLick(user_follow));

                        }
                    }
                });

            }
        };
    }

}
