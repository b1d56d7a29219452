/*
 * Loads one user's profile header and the list of Feedback records with status 1 whose author is
 * that user. The views are filled from Parse background callbacks. onCreateView inflates the
 * layout and starts two independent requests that may finish in either order. The first fetches
 * the user for name, avatar, follow counts and average hoster rating; the second queries the
 * Feedback rows. When rows come back, AdapterFeedbacks builds one row each and fetches that
 * Feedback and then its user to fill the row, so each row fills in after the list appears.
 */
package me.garrevia.seating.FragmentsActivityHome;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.makeramen.roundedimageview.RoundedImageView;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import me.garrevia.seating.CustomViews.RatingbarCustom;
import me.garrevia.seating.CustomViews.expandablelayout.library.ExpandableLayout;
import me.garrevia.seating.ObjectsParse.Feedback;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

/**
 * Shows a user's profile header and a list of the Feedback entries that user wrote with status 1.
 * setUser must be called before the view is created; without a user the screen stays empty.
 */
public class UserFeedback extends Fragment {

    public UserFeedback() {}
    /**
     * The profile shown. Both the header fetch and the Feedback query read it once in
     * onCreateView, so calling setUser later changes nothing until the view is built again.
     */
    UserExtended userHoster;
    public void setUser(UserExtended user){
        this.userHoster = user;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.user_reviews_fragment,container,false);
        // A fragment recreated by the system has no user and stays empty.
        if(userHoster == null) return v;
        Utils.setAllFontForLayout(Utils.getFont1Regular(),(ViewGroup) v);

        // These locals are final because the Parse callbacks below capture them; each callback
        // writes only into views of this inflated layout.
        final TextView username = (TextView) v.findViewById(R.id.user_reviews_username);
        final TextView user_following = (TextView) v.findViewById(R.id.user_reviews_following);
        final TextView user_follower = (TextView) v.findViewById(R.id.user_reviews_follower);
        final TextView user_rating = (TextView) v.findViewById(R.id.user_reviews_user_rating_text);
        final RatingbarCustom user_rating_stars = (RatingbarCustom) v.findViewById(R.id.user_reviews_user_rating);
        user_rating_stars.setInverseColor(true);
        final ImageView user_avatar = (ImageView) v.findViewById(R.id.user_reviews_user_avatar);
        final LinearLayout no_reviews = (LinearLayout) v.findViewById(R.id.user_reviews_fragment_no_reviews);
        final ListView list_reviews = (ListView) v.findViewById(R.id.user_reviews_list_reviews);

        // fetchIfNeededInBackground goes to the server only when the user object has no data yet.
        // Its callback runs after onCreateView has returned, so the header starts with the
        // layout's defaults.
        userHoster.fetchIfNeededInBackground(new GetCallback<UserExtended>() {
            @Override
            public void done(UserExtended user, ParseException e) {
                // On a fetch error the whole header keeps its layout defaults; the Feedback query
                // below runs regardless.
                if(e!=null){
                    e.printStackTrace();
                    return;
                }
                Utils.setImageProfile(getActivity(),user_avatar,user);
                // Shows the first name plus the last initial, for example "Anna R.". Without a last
                // name the name is left as laid out.
                if(user.getFirstName()!=null && user.getLastName()!=null && user.getLastName().length()>0){
                    username.setText(user.getFirstName()+" "+user.getLastName().charAt(0)+".");
                }
                // Two separate count queries, built from the objects that getFollowing and
                // getFollowers return. Each sets only its own number, for example 12 and 3,
                // whichever returns first.
                user.getFollowing().getQuery().countInBackground(new CountCallback() {
                    @Override
                    public void done(int i, ParseException e) {
                        user_following.setText(""+i);
                    }
                });
                user.getFollowers().getQuery().countInBackground(new CountCallback() {
                    @Override
                    public void done(int i, ParseException e) {
                        user_follower.setText(""+i);
                    }
                });
                // A null average means no rating: zero stars and the placeholder text. Otherwise
                // one decimal is printed and a comma becomes a point, so 3.46 in a comma-decimal
                // locale formats as "3,5" and shows "3.5".
                if(user.getHosterRateAVG()!=null){
                    user_rating_stars.setRating(user.getHosterRateAVG().floatValue());
                    user_rating.setText(String.format("%.1f",user.getHosterRateAVG().floatValue()).replace(",","."));
                }else{
                    user_rating_stars.setRating(0);
                    user_rating.setText("-.-");
                }
            }
        });

        // Matches Feedback whose status equals 1 and whose author field points to userHoster. No
        // order or limit is set, so the query's defaults apply.
        ParseQuery<Feedback> query_reviews = ParseQuery.getQuery(Feedback.class);
        query_reviews.whereEqualTo("status",1);
        query_reviews.whereEqualTo("author",userHoster);
        query_reviews.findInBackground(new FindCallback<Feedback>() {
            @Override
            public void done(List<Feedback> list, ParseException e) {
                // A failed query shows the same empty-state block as a query that returns no rows.
                if(e!=null){
                    e.printStackTrace();
                    no_reviews.setVisibility(View.VISIBLE);
                }else{
                    if(list.size() > 0){
                        // The result can arrive after the fragment is detached. Then getActivity
                        // is null, no adapter is built, and the list stays blank without the
                        // empty-state block.
                        if(getActivity()!=null){
                            AdapterFeedbacks adp_reviews = new AdapterFeedbacks(getActivity(),new ArrayList<>(list));
                            list_reviews.setAdapter(adp_reviews);
                        }
                    }else{
                        no_reviews.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        return v;
    }

    /**
     * Builds rows from the participants-list item layout. The seat block is hidden for good, and
     * the review text stays hidden until its Feedback has been fetched.
     */
    private class AdapterFeedbacks extends ArrayAdapter<Feedback> {
        public AdapterFeedbacks(Context context, ArrayList<Feedback> feedbacks) {
            // Resource id 0 is passed because getView inflates its own layout and never uses the
            // ArrayAdapter default view.
            super(context, 0, feedbacks);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not used. Each background
            // callback below therefore writes into the row it was created for.
            View view = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_participiants_list_fragment,parent,false);
            Utils.setAllFontForLayout(Utils.getFont1Regular(),(ViewGroup) view);
            final RoundedImageView user_avatar = (RoundedImageView) view.findViewById(R.id.item_participiants_list_fragment_image);
            final TextView user_name = (TextView) view.findViewById(R.id.item_participiants_list_fragment_username);
            final TextView seat_number = (TextView) view.findViewById(R.id.item_participiants_list_fragment_seat_number);
            final LinearLayout block_right = (LinearLayout) view.findViewById(R.id.item_participiants_list_fragment_block_right);
            Button button = (Button) view.findViewById(R.id.item_participiants_list_fragment_review_button);
            final TextView item_expanded = (TextView) view.findViewById(R.id.item_participiants_list_fragment_expanded);
            ImageButton button1 = (ImageButton) view.findViewById(R.id.item_participiants_list_fragment_accordion_button);
            final ExpandableLayout item_expandable = (ExpandableLayout) view.findViewById(R.id.participiants_list_fragment_expandable_item);
            final ImageButton button_accordion = (ImageButton) view.findViewById(R.id.item_participiants_list_fragment_accordion_button);
            item_expanded.setVisibility(View.GONE);
            view.findViewById(R.id.item_participiants_block_seats).setVisibility(View.GONE);

            // Turns the accordion arrow as the expandable part animates. If the layout reports it
            // is not opened, the arrow rotates from 0 to 180 degrees about its centre in 200 ms;
            // otherwise it rotates back from 180 to 0. setFillAfter keeps the final angle once the
            // animation ends.
            item_expandable.setLayoutAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if(!item_expandable.isOpened()) {
                        final RotateAnimation rotate = new RotateAnimation(0, 180,
                                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                        rotate.setDuration(200);
                        rotate.setFillAfter(true);
                        button_accordion.startAnimation(rotate);
                    }else{
                        final RotateAnimation rotate = new RotateAnimation(180, 0,
                                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                        rotate.setDuration(200);
                        rotate.setFillAfter(true);
                        button_accordion.startAnimation(rotate);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            // Fetches this position's Feedback if its data is missing, then fills the rating and
            // text. On error the row keeps its hidden text and the layout's name.
            getItem(position).fetchIfNeededInBackground(new GetCallback<Feedback>() {
                @Override
                public void done(Feedback object, ParseException e) {
                    if(e!=null){
                        e.printStackTrace();
                        return;
                    }
                    // The right block shows the rate as stars and as one-decimal text with a
                    // point, so a rate of 4 reads "4.0".
                    block_right.setVisibility(View.VISIBLE);
                    ((RatingbarCustom) block_right.findViewById(R.id.item_participiants_list_fragment_rating)).setRating(object.getRate().floatValue());
                    ((TextView) block_right.findViewById(R.id.item_participiants_list_fragment_rating_text)).setText(String.format("%.1f",object.getRate().floatValue()).replace(",","."));
                    item_expanded.setVisibility(View.VISIBLE);
                    item_expanded.setText(object.getReview());
                    // The user is fetched only after the Feedback is available, because getUser
                    // reads the fetched Feedback's data.
                    object.getUser().fetchIfNeededInBackground(new GetCallback<UserExtended>() {
                        @Override
                        public void done(UserExtended object, ParseException e) {
                            if(e!=null){
                                e.printStackTrace();
                                return;
                            }
                            // Same first-name-and-initial form as the header; without a last name
                            // the layout's name text stays.
                            if(object.getFirstName()!=null && object.getLastName()!=null && object.getLastName().length()>0){
                                user_name.setText(object.getFirstName()+" "+object.getLastName().charAt(0)+".");
                            }

                            if(object.getAvatar()!=null){
                                try{
                                    // Loads the avatar from its file URL, cut to a circle and
                                    // sized to 200 by 200 pixels, cached on disk, and faded in
                                    // over 200 ms. Any exception while building the request is
                                    // printed and the avatar is left unchanged.
                                    Glide.with(getContext()).load(object.getAvatar().getUrl())
                                            .crossFade(200)
                                            .bitmapTransform(new CropCircleTransformation(Glide.get(getContext()).getBitmapPool()))
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .override(200,200)
                                            .centerCrop().into(user_avatar);

                                }catch (Exception e2){
                                    e2.printStackTrace();
                                }
                            }
                        }
                    });

                }
            });

            return view;
        }
    }
}
