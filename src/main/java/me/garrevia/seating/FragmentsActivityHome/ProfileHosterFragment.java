/*
 * Shows another user's profile: a header with avatar, short name, follower and following counts,
 * bio and rating, and a pager of their on-sale, sold and (if public) favorite items. The user must
 * be given through setUserHoster before onCreateView, which reads it everywhere. Follow state
 * comes from a background check and then flips between two click listeners that swap each other in
 * after each cloud call succeeds. Touch callbacks from ViewPagerHeaderHelper drive onMove and
 * onMoveEnded, which slide the header between expanded (translation 0) and folded (minus
 * mHeaderHeight). The pager is kept just below the header throughout.
 */
package me.garrevia.seating.FragmentsActivityHome;

import android.graphics.Point;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.parse.CountCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.CustomViews.RatingbarCustom;
import me.garrevia.seating.CustomViews.ScrollableListener;
import me.garrevia.seating.CustomViews.TouchCallbackLayout;
import me.garrevia.seating.CustomViews.ViewPagerHeaderHelper;
import me.garrevia.seating.FragmentsActivityHome.ProfileHoster.Favorite;
import me.garrevia.seating.FragmentsActivityHome.ProfileHoster.OnSale;
import me.garrevia.seating.FragmentsActivityHome.ProfileHoster.Sold;
import me.garrevia.seating.FragmentsHelper;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.PushReceiver;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

/**
 * A simple {@link Fragment} subclass.
 */
public class ProfileHosterFragment extends Fragment implements TouchCallbackLayout.TouchEventListener, ViewPagerHeaderHelper.OnViewPagerTouchListener {

    /**
     * Inflated root; every callback, including the async Parse and scheduler callbacks, looks
     * views up through this field.
     */
    View v = null;

    /**
     * Each listener, once its cloud call succeeds, installs the other on all four follow controls,
     * so a control always offers the opposite of the current state.
     */
    View.OnClickListener click_follow, click_unfollow;

    /**
     * Built in onCreateView with the child fragment manager; its page count depends on whether the
     * user's favorites are public.
     */
    ProfileOwnPagerAdapter pager_profile;

    /**
     * Must be non-null before onCreateView; a null here is caught by the setup try block, so the
     * pager and rating wiring are skipped.
     */
    UserExtended user_hoster;

    ViewPager viewPager;
    /**
     * mHeaderLayoutView and header_profile are looked up by the same id, so they refer to the same
     * header view.
     */
    private ViewPagerHeaderHelper mViewPagerHeaderHelper;
    private View mHeaderLayoutView;
    View header_profile;

    /**
     * Multiplier applied to the fling-based duration in headerMoveDuration; DEFAULT_DURATION is
     * both the non-fling duration and the cap, in milliseconds.
     */
    private static final float DEFAULT_DAMPING = 1.5f;
    private static final long DEFAULT_DURATION = 300;

    /**
     * Pixel height of the collapsible header: 150dp plus the action bar dimension; header
     * translation stays between 0 and its negative.
     */
    private int mHeaderHeight;
    private int mTouchSlop;
    private int mTabHeight;

    /**
     * Display size in pixels, read once in onCreateView; only the width is used, to place the
     * avatar when folded.
     */
    int widthScreen;
    int heightScreen;

    /**
     * Shared by every fold and expand animation so both directions ease out the same way.
     */
    private Interpolator mInterpolator = new DecelerateInterpolator();

    public void setUserHoster(UserExtended user_hoster) {
        this.user_hoster = user_hoster;
    }

    /**
     * Blocking query: counts rows in the current user's following relation whose objectId contains
     * the hoster's id, and returns true when at least one matches. Because count() waits on the
     * network, callers must run it off the UI thread, as the scheduler in onCreateView does.
     */
    public Boolean isOnFollowing() throws ParseException {

        ParseQuery<UserExtended> query_prefer = ((UserExtended) UserExtended.getCurrentUser()).getFollowing().getQuery();
        query_prefer.whereContains("objectId", user_hoster.getObjectId());

        int count = query_prefer.count();

        if (count > 0)
            return true;

        return false;
    }

    /**
     * Fragments need a public no-argument constructor; the user is supplied afterwards through
     * setUserHoster.
     */
    public ProfileHosterFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        v = inflater.inflate(R.layout.profile_hoster, container, false);
        PushReceiver.clearNotificationsUser(getContext());
        // Applies the regular font to every text view in the inflated tree before any text is set.
        Utils.setAllFontForLayout(Utils.getFont1Regular(), (ViewGroup) v);
        ((Home) getActivity()).transparentBgActionBar();


        // The click parameter is named vi so that v inside the callback still means the fragment's
        // root view. On error only the stack trace is printed and the button keeps its follow
        // state.
        click_follow = new View.OnClickListener() {
            @Override
            public void onClick(View vi) {
                HashMap<String, Object> params = new HashMap<String, Object>();
                // The cloud function receives the hoster's object id under the userId key.
                params.put("userId", user_hoster.getObjectId());
                ParseCloud.callFunctionInBackground("followUser", params, new FunctionCallback<Object>() {
                    @Override
                    public void done(Object o, ParseException e) {
                        if (e != null) {
                            e.printStackTrace();
                        } else {
                            ((TextView) v.findViewById(R.id.profile_hoster_follow_text_button)).setText(getResources().getString(R.string.unfollow));
                            ((ImageButton) v.findViewById(R.id.profile_hoster_collapsed_follow)).setImageResource(R.drawable.profile_unfollow);
                            ((ImageButton) v.findViewById(R.id.profile_hoster_expanded_follow_second)).setImageResource(R.drawable.profile_unfollow);
                            // All four follow controls get click_unfollow, so whichever one is
                            // tapped next unfollows.
                            v.findViewById(R.id.profile_hoster_follow_text_button).setOnClickListener(click_unfollow);
                            ((ImageButton) v.findViewById(R.id.profile_hoster_expanded_follow_second)).setOnClickListener(click_unfollow);
                            v.findViewById(R.id.profile_hoster_collapsed_follow).setOnClickListener(click_unfollow);
                            v.findViewById(R.id.profile_hoster_expanded_follow_block).setOnClickListener(click_unfollow);

                            Log.i("ALL OK", "ALL OK");
                        }
                    }
                });
            }
        };

        // Mirror of click_follow: calls unfollowUser and, on success, restores the follow label,
        // icons and click_follow on the same four controls.
        click_unfollow = new View.OnClickListener() {
            @Override
            public void onClick(View vi) {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("userId", user_hoster.getObjectId());
                ParseCloud.callFunctionInBackground("unfollowUser", params, new FunctionCallback<Object>() {
                    @Override
                    public void done(Object o, ParseException e) {
                        if (e != null) {
                            e.printStackTrace();
                        } else {
                            ((TextView) v.findViewById(R.id.profile_hoster_follow_text_button)).setText(getResources().getString(R.string.follow));
                            ((ImageButton) v.findViewById(R.id.profile_hoster_collapsed_follow)).setImageResource(R.drawable.profile_follow);
                            ((ImageButton) v.findViewById(R.id.profile_hoster_expanded_follow_second)).setImageResource(R.drawable.profile_follow);
                            ((ImageButton) v.findViewById(R.id.profile_hoster_expanded_follow_second)).setOnClickListener(click_follow);
                            v.findViewById(R.id.profile_hoster_follow_text_button).setOnClickListener(click_follow);
                            v.findViewById(R.id.profile_hoster_collapsed_follow).setOnClickListener(click_follow);
                            v.findViewById(R.id.profile_hoster_expanded_follow_block).setOnClickListener(click_follow);

                        }
                    }
                });
            }
        };

        // Expanded and collapsed header variants each have their own following and follower
        // labels, so every action is wired twice; both open a list for user_hoster in the home
        // container.
        v.findViewById(R.id.profile_hoster_expanded_following_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FollowingListFragment list_following = new FollowingListFragment();
                list_following.setUser(user_hoster);
                FragmentsHelper.addToListAndDisplay(list_following, getActivity(), FragmentsHelper.HomeContainer);
            }
        });

        v.findViewById(R.id.profile_hoster_collapsed_following_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FollowingListFragment list_following = new FollowingListFragment();
                list_following.setUser(user_hoster);
                FragmentsHelper.addToListAndDisplay(list_following, getActivity(), FragmentsHelper.HomeContainer);
            }
        });

        // Opens the follower list for the same user; the click parameter shadows the root view
        // field and is not used.
        v.findViewById(R.id.profile_hoster_expanded_follower_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FollowerListFragment list_follower = new FollowerListFragment();
                list_follower.setUser(user_hoster);
                FragmentsHelper.addToListAndDisplay(list_follower, getActivity(), FragmentsHelper.HomeContainer);
            }
        });

        v.findViewById(R.id.profile_hoster_collapsed_follower_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FollowerListFragment list_follower = new FollowerListFragment();
                list_follower.setUser(user_hoster);
                FragmentsHelper.addToListAndDisplay(list_follower, getActivity(), FragmentsHelper.HomeContainer);
            }
        });

        // isOnFollowing blocks, so it runs on a single background thread after 10 ms, and each
        // branch posts the matching button state back to the UI thread.
        ScheduledExecutorService scheduler =
                Executors.newSingleThreadScheduledExecutor();
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    // Until this check finishes, the follow controls show whatever the layout
                    // defines and have no listener.
                    if (isOnFollowing()) {

                        // getActivity is null once the fragment is detached; then the result is
                        // dropped rather than posting to a missing activity.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((TextView) v.findViewById(R.id.profile_hoster_follow_text_button)).setText(getResources().getString(R.string.unfollow));
                                    ((ImageButton) v.findViewById(R.id.profile_hoster_collapsed_follow)).setImageResource(R.drawable.profile_unfollow);
                                    ((ImageButton) v.findViewById(R.id.profile_hoster_expanded_follow_second)).setImageResource(R.drawable.profile_unfollow);
                                    v.findViewById(R.id.profile_hoster_follow_text_button).setOnClickListener(click_unfollow);
                                    v.findViewById(R.id.profile_hoster_collapsed_follow).setOnClickListener(click_unfollow);
                                    ((ImageButton) v.findViewById(R.id.profile_hoster_expanded_follow_second)).setOnClickListener(click_unfollow);
                                    v.findViewById(R.id.profile_hoster_expanded_follow_block).setOnClickListener(click_unfollow);
                                }
                            });
                        }
                    } else if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((TextView) v.findViewById(R.id.profile_hoster_follow_text_button)).setText(getResources().getString(R.string.follow));
                                ((ImageButton) v.findViewById(R.id.profile_hoster_collapsed_follow)).setImageResource(R.drawable.profile_follow);
                                ((ImageButton) v.findViewById(R.id.profile_hoster_expanded_follow_second)).setImageResource(R.drawable.profile_follow);
                                ((ImageButton) v.findViewById(R.id.profile_hoster_expanded_follow_second)).setOnClickListener(click_follow);
                                v.findViewById(R.id.profile_hoster_follow_text_button).setOnClickListener(click_follow);
                                v.findViewById(R.id.profile_hoster_collapsed_follow).setOnClickListener(click_follow);
                                v.findViewById(R.id.profile_hoster_expanded_follow_block).setOnClickListener(click_follow);
                            }
                        });
                    }
                } catch (ParseException e) {
                    // A failed count leaves the follow controls without a listener.
                    e.printStackTrace();
                }
            }
        }, 10, TimeUnit.MILLISECONDS);
        // The scheduled check still runs; the thread ends after it.
        scheduler.shutdown();

        /***************
         * ANIMATION PART
         */

        // Информация о размере экрана
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        // Screen size in pixels, e.g. 1080 wide, feeds the avatar's sideways travel in onMove and
        // headerFold.
        Point size = new Point();
        display.getSize(size);
        widthScreen = size.x;
        heightScreen = size.y;

        // Minimum finger travel that onMoveEnded treats as a deliberate up or down drag.
        mTouchSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();
        // The tab strip height (48dp) is added to the header height to form the touch bound handed
        // to the helper.
        mTabHeight = Utils.dpToPx(48);
        // Example: at a density of 3, 150dp is 450px, plus an action bar of 168px gives 618px.
        mHeaderHeight = (int) (Utils.dpToPx(150) + getResources().getDimension(R.dimen.actionBarSize));

        viewPager = (ViewPager) v.findViewById(R.id.viewpager_profile_hoster);
        header_profile = v.findViewById(R.id.header_profile_hoster);

        // ViewPagerHeaderHelper is the core for implementation
        mViewPagerHeaderHelper = new ViewPagerHeaderHelper(getActivity(), this);

        // It provides dispatchTouchEvent callback: TouchEventListener.
        final TouchCallbackLayout touchCallbackLayout = (TouchCallbackLayout) v.findViewById(R.id.layout_profile_hoster);
        // Routes this layout's intercepted and handled touch events to onLayoutInterceptTouchEvent
        // and onLayoutTouchEvent below.
        touchCallbackLayout.setTouchEventListener(this);

        mHeaderLayoutView = v.findViewById(R.id.header_profile_hoster);
        // The header starts expanded, so the collapsed detail block begins invisible and disabled;
        // onMove fades it in later.
        mHeaderLayoutView.findViewById(R.id.profile_hoster_block_detail_collapsed).setAlpha(0f);
        mHeaderLayoutView.findViewById(R.id.profile_hoster_block_detail_collapsed).setEnabled(false);

        // onMove, headerFold and headerExpand keep the pager's translation at mHeaderHeight plus
        // the header's translation, so the pager follows the header's bottom edge.
        ViewCompat.setTranslationY(viewPager, mHeaderHeight); // Set initial viewPager offset

        // Any exception in the rest of setup is printed and the view is still returned, possibly
        // without adapter or tabs.
        try {
            // The favorites flag is set before setAdapter so the pager sees the right page count
            // on its first layout.
            pager_profile = new ProfileOwnPagerAdapter(getChildFragmentManager());
            if (user_hoster.getFavoritesArePublic() != null)
                pager_profile.setFavoritesPublic(user_hoster.getFavoritesArePublic());
            viewPager.setAdapter(pager_profile);

            // Loads the user record if needed, then fills the header; the avatar and the text
            // fields sit in separate try blocks, so a failure in one does not block the other.
            user_hoster.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, ParseException e) {

                    UserExtended user = (UserExtended) parseObject;

                    try {
                        // A missing avatar gets a rounded placeholder; otherwise Glide decodes the
                        // avatar bytes into a 200 by 200 center-cropped image with all disk
                        // caching.
                        if (user.getAvatar() == null) {
                            Utils.setPlaceHolderTotallyRoundedCorners((ImageView) v.findViewById(R.id.profile_hoster_image), getContext());
                        } else {
                            Glide.with(getContext())
                                    .load(user.getAvatar().getData())
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .override(200, 200)
                                    .centerCrop()
                                    .into(((ImageView) v.findViewById(R.id.profile_hoster_image)));
                        }
                    } catch (Exception er) {
                        er.printStackTrace();
                    }

                    // Names appear as first name plus last initial, e.g. "Ana" and "Lopez" become
                    // "Ana L."; an empty last name throws here, and the counts, bio and rating
                    // below are skipped.
                    try {
                        ((TextView) v.findViewById(R.id.profile_hoster_collapsed_username)).setText(user.getFirstName() + " " + user.getLastName().charAt(0) + ".");
                        ((TextView) v.findViewById(R.id.profile_hoster_expanded_username)).setText(user.getFirstName() + " " + user.getLastName().charAt(0) + ".");

                        // Counts run asynchronously; each result is written to both the collapsed
                        // and expanded labels, and the exception argument is not checked.
                        user.getFollowing().getQuery().countInBackground(new CountCallback() {
                            @Override
                            public void done(int i, ParseException e) {
                                ((TextView) v.findViewById(R.id.profile_hoster_collapsed_following)).setText("" + i);
                                ((TextView) v.findViewById(R.id.profile_hoster_expanded_following)).setText("" + i);
                            }
                        });
                        user.getFollowers().getQuery().countInBackground(new CountCallback() {
                            @Override
                            public void done(int i, ParseException e) {
                                ((TextView) v.findViewById(R.id.profile_hoster_collapsed_follower)).setText("" + i);
                                ((TextView) v.findViewById(R.id.profile_hoster_expanded_follower)).setText("" + i);
                            }
                        });
                        ((TextView) v.findViewById(R.id.profile_hoster_expanded_user_description)).setText(user.getBio());
                        // Rating is shown with one decimal in the default locale, then commas
                        // become dots, so 3.46 shows as "3.5" even where the decimal separator is
                        // a comma; with no rating the label reads "-.-" and zero stars are set.
                        if (user.getHosterRateAVG() != null) {
                            ((TextView)v.findViewById(R.id.profile_hoster_rating_text)).setText(String.format("%.1f", user.getHosterRateAVG().floatValue()).replace(",", "."));
                            ((RatingbarCustom)v.findViewById(R.id.profile_hoster_rating)).setRating(user.getHosterRateAVG().floatValue());
                        }else{
                            ((TextView)v.findViewById(R.id.profile_hoster_rating_text)).setText("-.-");
                            ((RatingbarCustom)v.findViewById(R.id.profile_hoster_rating)).setRating(0);
                        }
                        ((RatingbarCustom)v.findViewById(R.id.profile_hoster_rating)).setInverseColor(true);
                    } catch (Exception er) {
                        er.printStackTrace();
                    }
                }
            });

            // Both the rating text and the rating bar open the reviews of the same user.
            v.findViewById(R.id.profile_hoster_rating_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserReviews frag_user_reviews = new UserReviews();
                    frag_user_reviews.setUser(user_hoster);
                    FragmentsHelper.addToListAndDisplay(frag_user_reviews, getActivity(), FragmentsHelper.HomeContainer);
                }
            });

            v.findViewById(R.id.profile_hoster_rating).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserReviews frag_user_reviews = new UserReviews();
                    frag_user_reviews.setUser(user_hoster);
                    FragmentsHelper.addToListAndDisplay(frag_user_reviews, getActivity(), FragmentsHelper.HomeContainer);
                }
            });


            // Tab titles come from a custom view per position: 0 in progress, 1 sold, 2 favorites;
            // any other position throws. The adapter only reports 2 or 3 pages.
            SmartTabLayout viewPagerTab = (SmartTabLayout) v.findViewById(R.id.profile_hoster_pager_tab);
            viewPagerTab.setCustomTabView(new SmartTabLayout.TabProvider() {
                @Override
                public View createTabView(ViewGroup viewGroup, int position, PagerAdapter pagerAdapter) {
                    TextView text = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.tab_home_text, viewGroup, false);
                    text.setTypeface(Utils.getFont1Regular());
                    switch (position) {
                        case 0:
                            text.setText(getResources().getString(R.string.in_progress));
                            break;
                        case 1:
                            text.setText(getResources().getString(R.string.sold));
                            break;
                        case 2:
                            text.setText(getResources().getString(R.string.favorites));
                            break;
                        default:
                            throw new IllegalStateException("Invalid position: " + position);
                    }
                    return text;
                }
            });
            // Binding must follow setAdapter, since the tab strip reads pages from the pager's
            // adapter.
            viewPagerTab.setViewPager(viewPager);

            // With at most three pages, a limit of 3 keeps every page fragment alive while
            // swiping.
            viewPager.setOffscreenPageLimit(3);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returned even when setup failed partway.
        return v;
    }

    /**
     * TouchCallbackLayout.TouchEventListener callback
     */
    @Override
    public boolean onLayoutInterceptTouchEvent(MotionEvent ev) {
        // Passes the combined pixel height of header and tab strip as the bound for the helper's
        // intercept decision.
        return mViewPagerHeaderHelper.onLayoutInterceptTouchEvent(ev, mTabHeight + mHeaderHeight);
    }

    @Override
    public boolean onLayoutTouchEvent(MotionEvent event) {
        // Once intercepted, events go to the helper, which calls back onMoveStarted, onMove and
        // onMoveEnded.
        return mViewPagerHeaderHelper.onLayoutTouchEvent(event);
    }

    /**
     * ViewPagerHeaderHelper.OnViewPagerTouchListener callback
     */
    @Override
    public boolean isViewBeingDragged(MotionEvent event) {
        // Defaults to true; it is replaced only by the current page's listener, looked up in the
        // Home activity's sparse array by index (valueAt), not by key. Any exception, such as a
        // non-Home activity or an index out of range, leaves true.
        boolean result = true;
        try {
            Home activity = (Home) getActivity();
            SparseArrayCompat<ScrollableListener> mScrollTabHolders = activity.getScrollableListeners();
            ScrollableListener currentScrollableListener = mScrollTabHolders.valueAt(viewPager.getCurrentItem());
            if (currentScrollableListener != null) {
                result = currentScrollableListener.isViewBeingDragged(event);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Nothing needs preparing when a drag starts; all state is read in onMove.
     */
    @Override
    public void onMoveStarted(float y) {
    }

    /**
     * downtime is shared by the synthetic DOWN and MOVE events. The two counters track how many
     * onMove calls arrived while the header sat at its top or bottom limit, and onMoveEnded resets
     * both.
     */
    long downtime = -1;
    int countPushEnd=0;
    int countPullEnd=0;
    @Override
    public void onMove(float y, float yDx) {
        float headerY = ViewCompat.getTranslationY(mHeaderLayoutView);

        float headerTranslationY = headerY + yDx;

        float offSet = Math.abs(headerTranslationY) / (mHeaderHeight);

        int[] loc_screen = new int[2];
        float divider2 = 3f;

        mHeaderLayoutView.findViewById(R.id.profile_hoster_image).getLocationOnScreen(loc_screen);

        float scaleImage = 1.0f - Math.abs(headerTranslationY) / (mHeaderHeight);

        // Half-way folded is the switch point: below it the expanded block shows, above it the
        // collapsed one.
        if (offSet <= 0.5f) {
            mHeaderLayoutView.findViewById(R.id.profile_hoster_block_detail_collapsed).setVisibility(View.GONE);
            mHeaderLayoutView.findViewById(R.id.profile_hoster_block_detail_expanded).setVisibility(View.VISIBLE);
            mHeaderLayoutView.findViewById(R.id.profile_hoster_block_detail_collapsed).setEnabled(true);
            mHeaderLayoutView.findViewById(R.id.profile_hoster_block_detail_expanded).setEnabled(false);
        } else {
            mHeaderLayoutView.findViewById(R.id.profile_hoster_block_detail_collapsed).setVisibility(View.VISIBLE);
            mHeaderLayoutView.findViewById(R.id.profile_hoster_block_detail_expanded).setVisibility(View.GONE);
            mHeaderLayoutView.findViewById(R.id.profile_hoster_block_detail_collapsed).setEnabled(false);
            mHeaderLayoutView.findViewById(R.id.profile_hoster_block_detail_expanded).setEnabled(true);
        }
        // The collapsed block fades in over the last quarter of travel, e.g. offSet 0.875 gives
        // alpha 0.5.
        if (offSet > 0.75f && offSet <= 1.0f) {
            mHeaderLayoutView.findViewById(R.id.profile_hoster_block_detail_collapsed).setAlpha((offSet - 0.75f) * 4f);
        }

        // The expanded block fades three times faster than the fold, e.g. offSet 0.2 gives alpha
        // 0.4, and it is fully transparent from a third folded.
        mHeaderLayoutView.findViewById(R.id.profile_hoster_block_detail_expanded).setAlpha(1.0f - offSet * divider2);

        // The rating block sits inside the moving header, so an equal and opposite translation
        // keeps it fixed on screen while the header slides up.
        if (headerTranslationY <= 0) {
            mHeaderLayoutView.findViewById(R.id.profile_hoster_block_rating).setTranslationY(-headerTranslationY);
        }

        // The avatar drifts left in proportion to offSet and stops at the bound. Example: width
        // 1080px, 20dp 60px and 40dp 120px give shift -480·offSet, applied while it stays at or
        // above -420, i.e. up to offSet 0.875.
        if (-((widthScreen / 2) - Utils.dpToPx(20)) * offSet >= -((widthScreen / 2) - Utils.dpToPx(40)) && -((widthScreen / 2) - Utils.dpToPx(20)) * offSet <= 0) {
            mHeaderLayoutView.findViewById(R.id.profile_hoster_image).setTranslationX(-((widthScreen / 2) - Utils.dpToPx(20)) * offSet);
        }

        // The avatar cancels the header's upward move, so it stays in place until it is within
        // 20dp of the header height.
        if (-headerTranslationY < mHeaderHeight - Utils.dpToPx(20)) {
            mHeaderLayoutView.findViewById(R.id.profile_hoster_image).setTranslationY((int) (-headerTranslationY));
        }

        // Scaling is limited to 0.55 to 1, the same minimum headerFold animates to, so a drag and
        // a fold end at the same size.
        if (scaleImage >= 0.55f && scaleImage <= 1.0f) {
            mHeaderLayoutView.findViewById(R.id.profile_hoster_image).setScaleX(1.0f - Math.abs(headerTranslationY) / (mHeaderHeight));
            mHeaderLayoutView.findViewById(R.id.profile_hoster_image).setScaleY(1.0f - Math.abs(headerTranslationY) / (mHeaderHeight));
        }

        // At or past the top, the header snaps expanded. The first such call only counts; the
        // second sends a synthetic DOWN to the pager and later ones send MOVEs at x 250 and y
        // shifted by mHeaderHeight, so the page content takes over the drag.
        if (headerTranslationY >= 0) {
            headerExpand(0);

            if(countPullEnd>=1) {
                if (countPullEnd == 1) {
                    downtime = SystemClock.uptimeMillis();
                    simulateTouchEvent(viewPager, downtime, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 250, y + mHeaderHeight);
                }
                simulateTouchEvent(viewPager, downtime, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 250, y + mHeaderHeight);
            }

            countPullEnd++;
        } else if (headerTranslationY <= -mHeaderHeight) {
            headerFold(0);
            if(countPushEnd>=1) {
                if (countPushEnd == 1) {
                    downtime = SystemClock.uptimeMillis();
                    simulateTouchEvent(viewPager, downtime, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 250, y + mHeaderHeight);
                }
                simulateTouchEvent(viewPager, downtime, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 250, y + mHeaderHeight);
            }
            countPushEnd++;
        } else {
            // Between the limits, header and pager move with zero-duration animations, and the
            // pager's translation keeps its top at the header's bottom.
            ViewCompat.animate(mHeaderLayoutView).translationY(headerTranslationY).setDuration(0).start();
            ViewCompat.animate(viewPager).translationY(mHeaderHeight + headerTranslationY).setDuration(0).start();
        }
    }

    /**
     * Builds a single-pointer event at the current uptime with the given action and coordinates
     * and dispatches it to the view. Any throwable is logged, and the event is always recycled so
     * the pooled object returns to the pool.
     */
    private void simulateTouchEvent(View dispatcher, long downTime, long eventTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(
                SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(),
                action,
                x,
                y,
                0
        );
        try {
            dispatcher.dispatchTouchEvent(event);
        } catch (Throwable ex) {
            Log.e("kaede", "simulateTouchEvent error: " + ex.toString());
        } finally {
            event.recycle();
        }
    }

    /**
     * Resetting the counters makes the next drag at a limit start with a fresh synthetic DOWN.
     */
    @Override
    public void onMoveEnded(boolean isFling, float velocityYInPxPerS) {

        countPullEnd=0;
        countPushEnd=0;

        float headerY = ViewCompat.getTranslationY(mHeaderLayoutView);
        // Only a header left between the limits needs settling. A clear downward drag beyond the
        // slop expands, a clear upward one folds, and otherwise the nearer end wins: with
        // mHeaderHeight 400, a headerY of -150 is above -200, so it expands.
        if (headerY != 0f && headerY != -mHeaderHeight) {
            if (mViewPagerHeaderHelper.getInitialMotionY() - mViewPagerHeaderHelper.getLastMotionY() < -mTouchSlop ) {
                //监测到下滑动作
                headerExpand(headerMoveDuration(true, headerY, isFling, velocityYInPxPerS));
            } else if (mViewPagerHeaderHelper.getInitialMotionY() - mViewPagerHeaderHelper.getLastMotionY() > mTouchSlop ) {
                //监测到上滑动作
                headerFold(headerMoveDuration(false, headerY, isFling, velocityYInPxPerS));
            } else {
                if (headerY > -mHeaderHeight / 2f) {
                    headerExpand(headerMoveDuration(true, headerY, isFling, velocityYInPxPerS));
                } else {
                    headerFold(headerMoveDuration(false, headerY, isFling, velocityYInPxPerS));
                }
            }
        }
    }

    /**
     * Without a fling the duration is DEFAULT_DURATION. With a fling, a distance term
     * (mHeaderHeight minus |headerY| when expanding, |headerY| when folding) is divided by speed
     * in px/ms and scaled by DEFAULT_DAMPING. Example: fold at -300 with 2000 px/s gives 300/2·1.5
     * = 225 ms. Zero speed gives infinity, which is capped to 300.
     */
    private long headerMoveDuration(boolean expand, float headerY, boolean isFling, float velocityYInPxPerS) {
        long duration = DEFAULT_DURATION;
        if (isFling) {
            float flingDuration = (expand ? Math.abs(mHeaderHeight) - Math.abs(headerY) : Math.abs(headerY)) / (Math.abs(velocityYInPxPerS) / 1000f) * DEFAULT_DAMPING;
            duration = (long) flingDuration;
            if (duration > DEFAULT_DURATION) {
                duration = DEFAULT_DURATION;
            }
        }
        return duration;
    }

    /**
     * Animates every header part to its folded end state together: header up by mHeaderHeight,
     * pager to 0, avatar shrunk to 0.55 and moved toward the left edge, rating block
     * counter-shifted down. It then tells the helper the header is no longer expanded.
     */
    private void headerFold(long duration) {
        ViewCompat.animate(mHeaderLayoutView).translationY(-mHeaderHeight).setDuration(duration).setInterpolator(mInterpolator).start();
        ViewCompat.animate(viewPager).translationY(0).setDuration(duration).setInterpolator(mInterpolator).start();
        ViewCompat.animate(mHeaderLayoutView.findViewById(R.id.profile_hoster_image)).scaleX(0.55f).scaleY(0.55f).translationX((-widthScreen / 2) + (Utils.dpToPx(40))).translationY(mHeaderHeight - Utils.dpToPx(20)).setDuration(duration).setInterpolator(mInterpolator).start();

        // Visibility and enabled flags switch at once, while alpha animates, so the collapsed
        // controls take taps at the start of the fold.
        mHeaderLayoutView.findViewById(R.id.profile_hoster_block_detail_collapsed).setVisibility(View.VISIBLE);
        mHeaderLayoutView.findViewById(R.id.profile_hoster_block_detail_expanded).setVisibility(View.GONE);
        mHeaderLayoutView.findViewById(R.id.profile_hoster_block_detail_collapsed).setEnabled(true);
        mHeaderLayoutView.findViewById(R.id.profile_hoster_block_detail_expanded).setEnabled(false);

        ViewCompat.animate(mHeaderLayoutView.findViewById(R.id.profile_hoster_block_detail_expanded)).alpha(0).setDuration(duration).setInterpolator(mInterpolator).start();
        ViewCompat.animate(mHeaderLayoutView.findViewById(R.id.profile_hoster_block_detail_collapsed)).alpha(1).setDuration(duration).setInterpolator(mInterpolator).start();
        ViewCompat.animate(mHeaderLayoutView.findViewById(R.id.profile_hoster_block_rating)).translationY(mHeaderHeight).setDuration(duration).setInterpolator(mInterpolator).start();

        mViewPagerHeaderHelper.setHeaderExpand(false);
    }

    /**
     * Exact inverse of headerFold: every translation and scale returns to its resting value and
     * the helper is told the header is expanded. onMove also calls it with zero duration to snap
     * at the top.
     */
    private void headerExpand(long duration) {
        ViewCompat.animate(mHeaderLayoutView).translationY(0).setDuration(duration).setInterpolator(mInterpolator).start();
        ViewCompat.animate(viewPager).translationY(mHeaderHeight).setDuration(duration).setInterpolator(mInterpolator).start();
        ViewCompat.animate(mHeaderLayoutView.findViewById(R.id.profile_hoster_image)).scaleX(1).scaleY(1).translationX(0).translationY(0).setDuration(duration).setInterpolator(mInterpolator).start();

        mHeaderLayoutView.findViewById(R.id.profile_hoster_block_detail_collapsed).setVisibility(View.GONE);
        mHeaderLayoutView.findViewById(R.id.profile_hoster_block_detail_expanded).setVisibility(View.VISIBLE);
        mHeaderLayoutView.findViewById(R.id.profile_hoster_block_detail_collapsed).setEnabled(false);
        mHeaderLayoutView.findViewById(R.id.profile_hoster_block_detail_expanded).setEnabled(true);

        ViewCompat.animate(mHeaderLayoutView.findViewById(R.id.profile_hoster_block_detail_collapsed)).alpha(0).setDuration(duration).setInterpolator(mInterpolator).start();
        ViewCompat.animate(mHeaderLayoutView.findViewById(R.id.profile_hoster_block_detail_expanded)).alpha(1).setDuration(duration).setInterpolator(mInterpolator).start();
        ViewCompat.animate(mHeaderLayoutView.findViewById(R.id.profile_hoster_block_rating)).translationY(0).setDuration(duration).setInterpolator(mInterpolator).start();

        mViewPagerHeaderHelper.setHeaderExpand(true);
    }

    /**
     * Pages are OnSale, Sold and optionally Favorite, each built for user_hoster with its
     * position.
     */
    private class ProfileOwnPagerAdapter extends FragmentPagerAdapter {

        /**
         * Defaults to true; set false from the user's favoritesArePublic value, which drops the
         * third page.
         */
        boolean favoritesEnabled = true;

        public void setFavoritesPublic(boolean arePublic) {
            favoritesEnabled = arePublic;
        }

        public ProfileOwnPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * POSITION_NONE makes the pager re-request every page whenever the adapter's data changes,
         * for example when the page count changes.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * Called by FragmentPagerAdapter only when no fragment is stored for the position yet.
         * Positions outside 0 to 2 get an empty Fragment, though getCount never exposes them.
         */
        @Override
        public Fragment getItem(int position) {
            Log.i("GETITEM", "GETITEM " + position);
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = OnSale.newInstance(position, user_hoster);
                    break;
                case 1:
                    fragment = Sold.newInstance(position, user_hoster);
                    break;
                case 2:
                    fragment = Favorite.newInstance(position, user_hoster);
                    break;
                default:
                    fragment = new Fragment();
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Three pages when favorites are shown, otherwise two, matching the tab titles for
            // positions 0 to 2.
            return (favoritesEnabled) ? 3 : 2;
        }
    }

}
