/*
 * Runs the main screen: a side drawer menu, an action bar whose buttons and icon other screens
 * restyle through static methods, a sliding-up panel holding five filter pages, and a fragment
 * container driven through FragmentsHelper. onCreate binds the views into static fields, wires
 * each drawer entry to push a fragment or start an activity, and links the filter indicator, pager
 * and panel to one another. getQueryWithFilters reads the filter pages held by the adapter to
 * build the event search query. Notification intents, at launch or through onNewIntent, are
 * fetched from Parse and opened as detail fragments after a one-second delay. The static fields
 * and methods hold null until onCreate has run.
 */
package me.garrevia.seating.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.facebook.appevents.AppEventsLogger;
import com.parse.CountCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.viewpagerindicator.IconPagerAdapter;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.garrevia.seating.CustomViews.CustomProgressDialog;
import me.garrevia.seating.CustomViews.DialogTwoButtons;
import me.garrevia.seating.CustomViews.OverlayDrawerFix;
import me.garrevia.seating.CustomViews.ScrollableFragmentListener;
import me.garrevia.seating.CustomViews.ScrollableListener;
import me.garrevia.seating.FragmentsActivityHome.ChatFragment;
import me.garrevia.seating.FragmentsActivityHome.DraftsFragment;
import me.garrevia.seating.FragmentsActivityHome.EventDetailFragment;
import me.garrevia.seating.FragmentsActivityHome.Filters.Allergens;
import me.garrevia.seating.FragmentsActivityHome.Filters.Distance;
import me.garrevia.seating.FragmentsActivityHome.Filters.Price;
import me.garrevia.seating.FragmentsActivityHome.FragmentsHome.Explore;
import me.garrevia.seating.FragmentsActivityHome.FragmentsHome.Followed;
import me.garrevia.seating.FragmentsActivityHome.FragmentsHome.News;
import me.garrevia.seating.FragmentsActivityHome.FragmentsHome.Recommended;
import me.garrevia.seating.FragmentsActivityHome.HomeFragment;
import me.garrevia.seating.FragmentsActivityHome.InviteFriendsFragment;
import me.garrevia.seating.FragmentsActivityHome.MessagesFragment;
import me.garrevia.seating.FragmentsActivityHome.NotificationsFragment;
import me.garrevia.seating.FragmentsActivityHome.ProfileEdit;
import me.garrevia.seating.FragmentsActivityHome.ProfileHosterFragment;
import me.garrevia.seating.FragmentsActivityHome.ProfileOwnFragment;
import me.garrevia.seating.FragmentsActivityHome.SearchFragment;
import me.garrevia.seating.FragmentsActivityHome.SettingsFragment;
import me.garrevia.seating.FragmentsActivityHome.WebViewFragment;
import me.garrevia.seating.FragmentsHelper;
import me.garrevia.seating.IndicatorFilters;
import me.garrevia.seating.ObjectsParse.Allergen;
import me.garrevia.seating.ObjectsParse.Event;
import me.garrevia.seating.ObjectsParse.InstallationExtended;
import me.garrevia.seating.ObjectsParse.MessageBox;
import me.garrevia.seating.ObjectsParse.Type;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.PushReceiver;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;
import me.garrevia.seating.ViewPagerFilters;

import net.simonvt.menudrawer.MenuDrawer;

public class Home extends FragmentActivity implements ScrollableFragmentListener  {

    /**
     * Last known device location. onResume seeds it from stored preferences and then replaces it
     * with a one-shot location update. getQueryWithFilters drops the distance filter while it is
     * null.
     */
    public static Location currentLocation = null;
    /**
     * Views and state are static so the static helpers below can reach them from fragments without
     * an activity reference. Each is assigned in onCreate and is null before then.
     */
    private static OverlayDrawerFix mDrawerMenu;

    /**
     * Animation the drawer slide drives on the menu icon. Every icon setter resets it to
     * burger-to-X, so sliding morphs between those two shapes.
     */
    private static MaterialMenuDrawable.AnimationState slideStateIconMenu = MaterialMenuDrawable.AnimationState.BURGER_X;
    private static MaterialMenuDrawable drawerArrowDrawable;

    /**
     * Set by updateProfile and consumed on the next drawer opening, which reloads the avatar once
     * and clears the flag.
     */
    private static boolean updateImageProfile = false;
    /**
     * Read and cleared when the filter panel collapses. While it is true the home fragments
     * refresh even when no filter is selected.
     */
    public static  boolean filtersActivated = false;

    public static int limitQueryHome = 20;


    /**
     * Page titles for the filter pager. Their count of five sets getCount and matches the
     * positions handled in getItem and instantiateItem.
     */
    private static final String[] CONTENT = new String[]{"filter1", "filter2", "filter3", "filter4","filter5"};


    private static SlidingUpPanelLayout sliding_filters;
    private static IndicatorFilters filter;
    private static ViewPagerFilters pager;

    public static FiltersAdapter adapter_filters;
    private static HomeFragment home_fragment;
    /**
     * This activity, kept so the static setBackButton listener can call onBackPressed.
     */
    private static FragmentActivity HomeActivity;

    public static boolean appInForeground = false;

    private static ImageButton search_button_home;
    private static ImageButton home_menu;
    private static ImageView homeSeatingText;

    ParseQuery query_filters;
    /**
     * Logged-in user read in onCreate. The avatar, the header and the publish entry use this
     * instance, while the drawer-open counts read the current user again.
     */
    UserExtended user;
    ArrayList<Event> events_list = new ArrayList<>();

    /**
     * Drawer header avatar. It is loaded in onCreate and reloaded on drawer opening after
     * updateProfile.
     */
    private ImageView avatar;

    private static ImageView avatarActionbar;
    private static TextView textActionbar;


    /**
     * Scroll listeners of attached fragments, keyed by page position. A later attach at the same
     * position replaces the earlier listener, and detach removes whatever sits at that position.
     */
    public static  SparseArrayCompat<ScrollableListener> mScrollableListenerArrays = new SparseArrayCompat<>();


    /**
     * Returns the cached indicator and looks it up in the layout only while the static field is
     * null. An exception during the lookup is printed, and the field is returned as it stands,
     * possibly still null.
     */
    public IndicatorFilters getIndicatorFilters(){
        try {
            if (filter!=null){
                return filter;
            }
            else{
                filter = (IndicatorFilters)findViewById(R.id.filter_indicator_container);
                return filter;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return filter;
    }
    /**
     * Collapsed is the panel's resting state, showing just the indicator strip. If the state
     * actually changes, the panel listener in onCreate runs its collapsed branch and applies any
     * selected filters.
     */
    public void showFilters(){
        sliding_filters.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }
    /**
     * Hides the dimming overlay first, because the panel listener only reacts to the collapsed and
     * expanded states and would never clear it for hidden. It then hides the whole panel.
     */
    public void hideFilters(){
        try{
            findViewById(R.id.home_foreground).setVisibility(View.GONE);
        }
        catch (Exception e){
        }
        sliding_filters.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
    }

    /**
     * Reapplies the gradient so the alpha is set on that background, then maps 0..1 to 0..255. For
     * example, 0.5 gives (int)127.5 = 127, and 1 gives fully opaque.
     */
    public void setAlphaBackgroundActionBar(float alpha){

            findViewById(R.id.actionBarHome).setBackgroundResource(R.drawable.gradient_background);
            findViewById(R.id.actionBarHome).getBackground().setAlpha((int)(255*alpha));
    }

    /**
     * Records which background style was last requested. The drawer uses it to restore that style
     * on close, and to fade the gradient in while sliding only for transparent screens.
     */
    protected Boolean actionbarTransparent = false;
    public Boolean isActionBarTransparent(){
        return actionbarTransparent;
    }



    /**
     * The flag is set before the view lookup, so it records transparency even if the lookup throws
     * and is ignored.
     */
    public void transparentBgActionBar(){


        try{
            actionbarTransparent = true;
            findViewById(R.id.actionBarHome).setBackgroundColor(Color.TRANSPARENT);
        }
        catch (Exception e){

        }
    }

    public void coloredBgActionBar(){


        try{
            actionbarTransparent = false;
            findViewById(R.id.actionBarHome).setBackgroundResource(R.drawable.gradient_background);
        }
        catch (Exception e){

        }
    }
    /**
     * Restores the search icon and its action. Unlike the listener set in onCreate, it does not
     * hide the filter panel before starting the search animation.
     */
    public static void setSearchButton(){
        search_button_home.setImageResource(R.drawable.home_search);
        search_button_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                home_fragment.animateSearch(search_button_home);
            }
        });
    }
    /**
     * Turns the search button into a back arrow that runs the same handling as the back key,
     * including the drawer and filter panel checks.
     */
    public static void setBackButton(){
        search_button_home.setImageResource(R.drawable.back_ic);
        search_button_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeActivity.onBackPressed();
            }
        });
    }

    /**
     * Restores the drawer toggle after setClickListenerMenu or setMessageIconMenu and clears the
     * padding the message icon adds. The image is left unchanged, so restoreIconMenu is needed to
     * bring back the morphing icon.
     */
    public static void resetClickMenu() {
        home_menu.setPadding(0,0,0,0);

        home_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawerMenu.getDrawerState() == OverlayDrawerFix.STATE_OPEN)
                    mDrawerMenu.closeMenu();
                else
                    mDrawerMenu.openMenu();
            }
        });
    }

    /**
     * Replaces the drawer toggle entirely. The button no longer opens the drawer until
     * resetClickMenu or setHamburgericonMenu runs.
     */
    public static void setClickListenerMenu(View.OnClickListener listener){
        home_menu.setOnClickListener(listener);
    }

    /**
     * Back closes the innermost layer first. An open drawer closes; otherwise an expanded filter
     * panel collapses, without being hidden. Only when neither applies does it restore the
     * coloured action bar and burger icon and then pop a fragment through FragmentsHelper, so
     * styling set by the current screen does not carry over.
     */
    @Override
    public void onBackPressed()
    {
        try{
            if (mDrawerMenu.getDrawerState() == OverlayDrawerFix.STATE_OPEN)
                mDrawerMenu.closeMenu();
            else if (sliding_filters.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED){
                sliding_filters.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
            else{
                coloredBgActionBar();
                setHamburgericonMenu();
                FragmentsHelper.onPressBack(this, FragmentsHelper.HomeContainer);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Puts the new-message image on the menu button with 15dp padding on every side, which shrinks
     * the image inside the button. This replaces the morphing drawable, which restoreIconMenu puts
     * back.
     */
    public static void setMessageIconMenu(){
        home_menu.setPadding(Utils.dpToPx(15),Utils.dpToPx(15),Utils.dpToPx(15),Utils.dpToPx(15));
        home_menu.setImageResource(R.drawable.new_message_icon);
    }


    /**
     * Last icon the menu button was asked to show. The drawer-closed handler reads it to animate
     * back to CHECK after sliding has moved the drawable along burger-to-X.
     */
    private static MaterialMenuDrawable.IconState stateIconMenu = MaterialMenuDrawable.IconState.BURGER;

    public static void restoreIconMenu(){
        home_menu.setImageDrawable(drawerArrowDrawable);
    }

    /**
     * The null check covers calls made before onCreate created the drawable. The state fields are
     * updated either way, so the icon is still restored on the next drawer close.
     */
    public static void setCheckIconMenu() {
        if (drawerArrowDrawable != null) {
            drawerArrowDrawable.animateIconState(MaterialMenuDrawable.IconState.CHECK);
        }
        slideStateIconMenu = MaterialMenuDrawable.AnimationState.BURGER_X;
        stateIconMenu = MaterialMenuDrawable.IconState.CHECK;
    }

    /**
     * Does what resetClickMenu does, and also animates the icon back to burger and records that
     * state. onBackPressed calls it on every fragment pop.
     */
    public void setHamburgericonMenu() {
        if (drawerArrowDrawable != null) {
            drawerArrowDrawable.animateIconState(MaterialMenuDrawable.IconState.BURGER);
        }
        slideStateIconMenu = MaterialMenuDrawable.AnimationState.BURGER_X;
        stateIconMenu = MaterialMenuDrawable.IconState.BURGER;
        home_menu.setPadding(0, 0, 0, 0);
        home_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawerMenu.getDrawerState() == OverlayDrawerFix.STATE_OPEN)
                    mDrawerMenu.closeMenu();
                else
                    mDrawerMenu.openMenu();
            }
        });
    }

    /**
     * TOUCH_MODE_NONE stops the drawer from being dragged open. Bezel mode, restored by
     * enableMenu, allows opening with a drag from the screen edge.
     */
    public void disableMenu(){
        mDrawerMenu.setTouchMode(MenuDrawer.TOUCH_MODE_NONE);
    }
    public void enableMenu(){
        mDrawerMenu.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
    }

    /**
     * Does nothing while the drawer view is not yet bound.
     */
    public static void closeMenu() {
        if (mDrawerMenu != null)
            mDrawerMenu.closeMenu();
    }

    public static void hideMenu() {
        home_menu.setVisibility(View.GONE);
    }

    public static void showMenu(){
        home_menu.setVisibility(View.VISIBLE);
    }


    /**
     * Fades the two buttons, whereas hideMenu and showMenu switch the menu button's visibility at
     * once.
     */
    public void hideButtons(){
        Utils.fadeOut(home_menu);
        Utils.fadeOut(search_button_home);
    }

    public void showButtons(){
        Utils.fadeIn(home_menu);
        Utils.fadeIn(search_button_home);
    }

    /**
     * Only marks the avatar as stale. The image reloads the next time the drawer opens.
     */
    public static void updateProfile(){
        updateImageProfile = true;
    }

    /**
     * Switches the action bar back from the chat look to the app logo. Failures while the views
     * are unbound are ignored.
     */
    public static void resetActionBar(){
        try {
            homeSeatingText.setVisibility(View.VISIBLE);
            avatarActionbar.setVisibility(View.GONE);
            textActionbar.setVisibility(View.GONE);
        }
        catch (Exception e){

        }
    }
    /**
     * Prepares the action bar for a chat screen and returns the avatar view for the caller to
     * fill. hideevery hides the logo, showForChat shows the avatar and name, and the name text is
     * set in every case. Returns null if a view is still unbound.
     */
    public static  ImageView getImageAvatarActionBar(boolean hideevery, boolean showForChat, String textUser){

        try {
            if (hideevery){
                homeSeatingText.setVisibility(View.GONE);
            }
            if (showForChat){
                avatarActionbar.setVisibility(View.VISIBLE);
                textActionbar.setVisibility(View.VISIBLE);
            }
            textActionbar.setText(textUser);
            return avatarActionbar;
        }
        catch (Exception e){

            return null;
        }
    }

    /**
     * Notifies the filter adapter. Because getItemPosition reports every page as changed, the
     * pager detaches and re-attaches each filter fragment, rebuilding their views. Errors such as
     * an unset pager are ignored.
     */
    public static void refreshFiltersPager(){
        try{
            pager.getAdapter().notifyDataSetChanged();
        }
        catch (Exception e){

        }
    }

    /**
     * Asks the home fragment to reload its lists for the given activity. Any exception, including
     * an unset home fragment, is ignored.
     */
    public static void refreshHome(FragmentActivity context){
        try{
            home_fragment.refreshFragments(context);
        }
        catch (Exception e){

        }
    }


    /**
     * Order matters here. The locale is applied before setContentView so inflated text uses the
     * user's language. Views are bound before the listeners and filter wiring use them.
     * processIntent runs last, after the home fragment is pushed, so a notification target opens
     * on top of it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.isTablet(this);

        try{
            // A stored language such as "it" becomes the default locale and the base resources'
            // configuration. A null user throws here and is caught, which leaves the device
            // language in place.
            user = (UserExtended)UserExtended.getCurrentUser();
            if (user.getLanguage()!= null){
                String languageToLoad  = user.getLanguage();
                Locale locale = new Locale(languageToLoad);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

            }
        }
        catch (Exception e){
            e.printStackTrace();
        }


        setContentView(R.layout.activity_home);

        Utils.init(this);
        HomeActivity = this;


        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        Log.i("STARTACT","STARTACT");
        // Applies the regular font to every view in the drawer menu layout before the menu is
        // used.
        Utils.setAllFontForLayout(Utils.getFont1Regular(), (ViewGroup)findViewById(R.id.mdMenu));

        mDrawerMenu = (OverlayDrawerFix) findViewById(R.id.drawermenu_home);
        homeSeatingText = (ImageView)findViewById(R.id.home_seating_text);
        avatarActionbar = (ImageView)findViewById(R.id.actionBarAvatarForChat);
        textActionbar = (TextView)findViewById(R.id.actionBarTextUserForChat);
        textActionbar.setTypeface(Utils.getFont1Regular());

        avatar = (ImageView) findViewById(R.id.header_profile_image);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width_act = metrics.widthPixels;
        int pixelsHeight = metrics.heightPixels;
        // The drawer covers the screen width minus 40dp. On a 1080-pixel-wide screen where 40dp is
        // 120 pixels, that gives 960. When Utils.sizeIsTablet reports a tablet, the second call
        // overrides this with a third of the width, 360 in that example.
        mDrawerMenu.setMenuSize(width_act - Utils.dpToPx(40));

        if (Utils.sizeIsTablet(this))
            mDrawerMenu.setMenuSize(width_act / 3);


        mDrawerMenu.setDropShadowEnabled(false);

        // Action bar height in pixels. The slide handler moves the chat user bar up by this height
        // times the drawer's open ratio.
        final int ACTIONBAR_SIZE = (int) getResources().getDimension(R.dimen.actionBarSize);

        mDrawerMenu.setOnDrawerStateChangeListener(new MenuDrawer.OnDrawerStateChangeListener() {
            @Override
            public void onDrawerStateChange(int oldState, int newState) {
                // On opening, the handler hides the keyboard, reloads the avatar if updateProfile
                // was called, and refetches the following and follower counts so the header shows
                // current numbers. The count callbacks set the text inside a try because the
                // activity may be gone when they return.
                if (newState == MenuDrawer.STATE_OPEN) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mDrawerMenu.getWindowToken(), 0);

                    if (updateImageProfile){
                        updateImageProfile = false;
                        Utils.setImageProfile(Home.this, avatar, user);

                    }

                    try{
                        ((UserExtended)UserExtended.getCurrentUser()).getFollowing().getQuery().countInBackground(new CountCallback() {
                            @Override
                            public void done(int i, ParseException e) {
                                try{
                                    ((TextView)findViewById(R.id.header_profile_following)).setText(""+i);
                                }
                                catch(Exception es){

                                }
                            }
                        });
                        ((UserExtended)UserExtended.getCurrentUser()).getFollowers().getQuery().countInBackground(new CountCallback() {
                            @Override
                            public void done(int i, ParseException e) {
                                try{
                                    ((TextView)findViewById(R.id.header_profile_follower)).setText(""+i);
                                }
                                catch(Exception es){

                                }
                            }
                        });
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }

                // On closing, the style recorded by transparentBgActionBar or coloredBgActionBar
                // is reapplied, undoing the alpha changes made while sliding. A CHECK icon is
                // animated back because sliding drove the drawable along burger-to-X.
                if (newState == MenuDrawer.STATE_CLOSED) {
                    if (isActionBarTransparent()){
                        transparentBgActionBar();
                    }
                    else
                        coloredBgActionBar();

                    if (stateIconMenu== MaterialMenuDrawable.IconState.CHECK){
                        drawerArrowDrawable.animateIconState(MaterialMenuDrawable.IconState.CHECK);}
                }
            }


            // Worked example at openRatio 0.3: the search button is 70% opaque and disabled, since
            // anything above 0.1 disables it. The chat bar moves up by 0.3 of the action bar
            // height, and a transparent action bar's gradient gets alpha 76 (255 × 0.3 = 76.5).
            @Override
            public void onDrawerSlide(float openRatio, int offsetPixels) {
                if (isActionBarTransparent()){
                    setAlphaBackgroundActionBar(openRatio);

                }
                findViewById(R.id.home_search).setAlpha(1f - openRatio);
                if ( (openRatio) > 0.1)
                    findViewById(R.id.home_search).setEnabled(false);
                else
                    findViewById(R.id.home_search).setEnabled(true);


                if (openRatio>0.0f)
                    findViewById(R.id.actionBarContainerChatUser).setTranslationY(-(ACTIONBAR_SIZE*openRatio));


                // The icon offset is 1 - openRatio while the drawer still reports closed, and
                // openRatio otherwise.
                drawerArrowDrawable.setTransformationOffset(
                        slideStateIconMenu, mDrawerMenu.getDrawerState() == MenuDrawer.STATE_CLOSED ? 1f - openRatio : openRatio);
            }
        });

        // Hides the filter panel and its overlay before the home fragment animates into search
        // from this button.
        search_button_home = (ImageButton)findViewById(R.id.home_search);
        search_button_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideFilters();
                home_fragment.animateSearch(search_button_home);




            }
        });

        // The content area is the sliding panel, and only the filter indicator acts as its drag
        // handle.
        sliding_filters = (SlidingUpPanelLayout)findViewById(R.id.mdContent);
        sliding_filters.setDragView(R.id.filter_indicator_container);
        sliding_filters.setClipPanel(false);
        sliding_filters.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View view, float v) {


            }

            @Override
            public void onPanelStateChanged(View view, SlidingUpPanelLayout.PanelState panelState, SlidingUpPanelLayout.PanelState panelState1) {
                // Collapsing is where filter choices take effect. The overlay goes away and the
                // indicator scrolls back to its start.
                if (panelState1.equals(SlidingUpPanelLayout.PanelState.COLLAPSED)){

                    findViewById(R.id.home_foreground).setVisibility(View.GONE);
                    filter.resetPosition();

                    try {
                        // If any filter is selected or filtersActivated was set, an open
                        // SearchFragment reloads its list and the home fragments refresh.
                        // filtersActivated is cleared before that refresh, so the next collapse
                        // without a selection does nothing.
                        if (filtersActivated || filter.getFilters().size()>0){
                            filtersActivated = false;
                            if (FragmentsHelper.getActualFragment(Home.this).getClass().getName().equals(SearchFragment.class.getName())){
                                ((SearchFragment)FragmentsHelper.getActualFragment(Home.this)).refreshList();
                            }
                            home_fragment.refreshFragments(Home.this);


                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else if (panelState1.equals(SlidingUpPanelLayout.PanelState.EXPANDED)){
                    findViewById(R.id.home_foreground).setVisibility(View.VISIBLE);

                    filter.refreshFilters(filter.getPosition());

                    pager.setCurrentItem(filter.getPosition());

                }

            }
        });

        // A touch on the overlay collapses the panel, which applies the filters. Returning true
        // keeps the touch from reaching the content beneath.
        findViewById(R.id.home_foreground).setOnTouchListener(new View.OnTouchListener() {
                                                                  @Override
                                                                  public boolean onTouch(View view, MotionEvent motionEvent) {
                                                                      sliding_filters.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                                                                      return true;

                                                                  }
                                                              }

        );

        // Consumes every touch on this view, so nothing behind it receives them.
        findViewById(R.id.dragger_filters).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        home_menu = (ImageButton)findViewById(R.id.home_menu);
        home_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawerMenu.getDrawerState() == OverlayDrawerFix.STATE_OPEN)
                    mDrawerMenu.closeMenu();
                else
                    mDrawerMenu.openMenu();
            }
        });

        // White, thin morphing icon shared by the slide handler and the icon setters. The field is
        // static, so they animate the instance from the latest onCreate.
        drawerArrowDrawable = new MaterialMenuDrawable(this, Color.WHITE, MaterialMenuDrawable.Stroke.THIN);
        home_menu.setImageDrawable(drawerArrowDrawable);

        // Indicator for Filter e viewpager
        Log.d("oncreate","oncreateload");
        filter = (IndicatorFilters)findViewById(R.id.filter_indicator_container);

        pager = (ViewPagerFilters)findViewById(R.id.home_pager_filters);
        adapter_filters = new FiltersAdapter(getSupportFragmentManager());
        adapter_filters.setIndicatorFilters(filter);


        // The adapter received the indicator before being set on the pager, so every page it
        // builds already reports to the indicator. The indicator is then linked to the pager and
        // the panel.
        pager.setAdapter(adapter_filters);
        adapter_filters.notifyDataSetChanged();
        // With five pages, an offscreen limit of four keeps every filter page alive at once. The
        // adapter's getters therefore return fragments that stay attached while the user moves
        // between pages.
        pager.setOffscreenPageLimit(4);
        filter.setPager(pager);
        filter.setDrawer(sliding_filters);

        //home fragment; after a recreation it is the restored one, the one shown
        home_fragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag(HomeFragment.class.getName());
        if (home_fragment == null)
            home_fragment = new HomeFragment();

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            // The indicator is refreshed only while the panel is expanded. The expand handler
            // resyncs it anyway when the panel next opens.
            @Override
            public void onPageSelected(int i) {
                if (sliding_filters.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED){
                    filter.refreshFilters(i);

                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // These static resets run on every creation, recreation included, before the home fragment
        // is shown.
        Explore.resetFragment();
        Followed.resetFragment();
        News.resetFragment();
        Recommended.resetFragment();


        // Pushes the home fragment, restored or new, as the first screen in the home container.
        // The drawer's home entry later pops back to it.
        FragmentsHelper.addToListAndDisplay(home_fragment, this, FragmentsHelper.HomeContainer);



        // Each drawer entry pushes its screen through FragmentsHelper and then closes the drawer,
        // so the new screen is visible without a further tap.
        findViewById(R.id.menu_invite_friends_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentsHelper.addToListAndDisplay(new InviteFriendsFragment(), Home.this, FragmentsHelper.HomeContainer);
                mDrawerMenu.closeMenu();

            }
        });


        // If a web page is already on top, it is reloaded with the new title and path instead of
        // stacking a second web view; otherwise a new one is pushed. The path carries the default
        // locale set in onCreate, so language "it" gives tos.php?lang=it.
        findViewById(R.id.menu_condition_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FragmentsHelper.getActualFragment(Home.this).getClass().getName().equals(WebViewFragment.class.getName())){
                    if (FragmentsHelper.getActualFragment(Home.this) instanceof WebViewFragment){
                        ((WebViewFragment)FragmentsHelper.getActualFragment(Home.this)).refreshUrlAndtitle("TOS","tos.php?lang="+Locale.getDefault().getLanguage());
                    }
                }
                else{
                    WebViewFragment fragment_webview = new WebViewFragment();
                    fragment_webview.setTitle("TOS");
                    fragment_webview.setUrl("tos.php?lang="+Locale.getDefault().getLanguage());
                    FragmentsHelper.addToListAndDisplay(fragment_webview, Home.this, FragmentsHelper.HomeContainer);
                }
                mDrawerMenu.closeMenu();
            }
        });

        // Same reuse-or-push logic as the terms entry, for the privacy page.
        findViewById(R.id.menu_privacy_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FragmentsHelper.getActualFragment(Home.this).getClass().getName().equals(WebViewFragment.class.getName())){
                    if (FragmentsHelper.getActualFragment(Home.this) instanceof WebViewFragment){
                        ((WebViewFragment)FragmentsHelper.getActualFragment(Home.this)).refreshUrlAndtitle("Privacy","privacy.php?lang="+Locale.getDefault().getLanguage());
                    }
                }
                else{
                    WebViewFragment fragment_webview = new WebViewFragment();
                    fragment_webview.setTitle("Privacy");
                    fragment_webview.setUrl("privacy.php?lang="+Locale.getDefault().getLanguage());
                    FragmentsHelper.addToListAndDisplay(fragment_webview, Home.this, FragmentsHelper.HomeContainer);
                }
                mDrawerMenu.closeMenu();
            }
        });
        // Same reuse-or-push logic, for the guide page.
        findViewById(R.id.menu_guide_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FragmentsHelper.getActualFragment(Home.this).getClass().getName().equals(WebViewFragment.class.getName())){
                    if (FragmentsHelper.getActualFragment(Home.this) instanceof WebViewFragment){
                        ((WebViewFragment)FragmentsHelper.getActualFragment(Home.this)).refreshUrlAndtitle("Guida","guide.php?lang="+Locale.getDefault().getLanguage());
                    }
                }
                else{
                    WebViewFragment fragment_webview = new WebViewFragment();
                    fragment_webview.setTitle("Guida");
                    fragment_webview.setUrl("guide.php?lang="+Locale.getDefault().getLanguage());
                    FragmentsHelper.addToListAndDisplay(fragment_webview, Home.this, FragmentsHelper.HomeContainer);
                }
                mDrawerMenu.closeMenu();
            }
        });

        // Same reuse-or-push logic, for the ethics page.
        findViewById(R.id.menu_ethic_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FragmentsHelper.getActualFragment(Home.this).getClass().getName().equals(WebViewFragment.class.getName())){
                    if (FragmentsHelper.getActualFragment(Home.this) instanceof WebViewFragment){
                        ((WebViewFragment)FragmentsHelper.getActualFragment(Home.this)).refreshUrlAndtitle("Etica","ethics.php?lang="+Locale.getDefault().getLanguage());
                    }
                }
                else{
                    WebViewFragment fragment_webview = new WebViewFragment();
                    fragment_webview.setTitle("Etica");
                    fragment_webview.setUrl("ethics.php?lang="+Locale.getDefault().getLanguage());
                    FragmentsHelper.addToListAndDisplay(fragment_webview, Home.this, FragmentsHelper.HomeContainer);
                }
                mDrawerMenu.closeMenu();
            }
        });

        // Same reuse-or-push logic, for the help page.
        findViewById(R.id.menu_help_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FragmentsHelper.getActualFragment(Home.this).getClass().getName().equals(WebViewFragment.class.getName())){
                    if (FragmentsHelper.getActualFragment(Home.this) instanceof WebViewFragment){
                        ((WebViewFragment)FragmentsHelper.getActualFragment(Home.this)).refreshUrlAndtitle("Aiuto","help.php?lang="+Locale.getDefault().getLanguage());
                    }
                }
                else{
                    WebViewFragment fragment_webview = new WebViewFragment();
                    fragment_webview.setTitle("Aiuto");
                    fragment_webview.setUrl("help.php?lang="+Locale.getDefault().getLanguage());
                    FragmentsHelper.addToListAndDisplay(fragment_webview, Home.this, FragmentsHelper.HomeContainer);
                }
                mDrawerMenu.closeMenu();
            }
        });

        findViewById(R.id.menu_settings_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                SettingsFragment fragment_settings= new SettingsFragment();
                FragmentsHelper.addToListAndDisplay(fragment_settings, Home.this, FragmentsHelper.HomeContainer);
                mDrawerMenu.closeMenu();
            }
        });
        findViewById(R.id.menu_dratfs_event_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                DraftsFragment fragment_drafts = new DraftsFragment();
                FragmentsHelper.addToListAndDisplay(fragment_drafts, Home.this, FragmentsHelper.HomeContainer);
                mDrawerMenu.closeMenu();
            }
        });
        findViewById(R.id.menu_notification_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                NotificationsFragment fragment_notifications = new NotificationsFragment();
                FragmentsHelper.addToListAndDisplay(fragment_notifications, Home.this, FragmentsHelper.HomeContainer);
                mDrawerMenu.closeMenu();
            }
        });


        findViewById(R.id.menu_messages_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                MessagesFragment fragment_messages = new MessagesFragment();
                FragmentsHelper.addToListAndDisplay(fragment_messages, Home.this, FragmentsHelper.HomeContainer);
                mDrawerMenu.closeMenu();
            }
        });

        // When another fragment is on top, this pops back toward home. The loop starts at the
        // back-stack count and calls onPressBack once for each step down to 2, so four entries
        // give three pops. The count is read only once, at the start.
        findViewById(R.id.menu_home_button).setOnClickListener(new View.OnClickListener() {

             @Override
             public void onClick(View view) {

                 if (!FragmentsHelper.getActualFragment(Home.this).getClass().getName().equals(home_fragment.getClass().getName())) {
                     for (int i = getSupportFragmentManager().getBackStackEntryCount();i>=2;i--){
                         Log.i("entrycount",""+getSupportFragmentManager().getBackStackEntryCount());
                         FragmentsHelper.onPressBack(Home.this,FragmentsHelper.HomeContainer);
                     }
                 }
                 mDrawerMenu.closeMenu();
             }
         });

        // Opens the user's own profile on its default page. The purchases entry below opens the
        // same fragment on page 2.
        findViewById(R.id.menu_profile).setOnClickListener(new View.OnClickListener() {

             @Override
             public void onClick(View view) {
                 ProfileOwnFragment fragment_profile = new ProfileOwnFragment();
                 FragmentsHelper.addToListAndDisplay(fragment_profile, Home.this, FragmentsHelper.HomeContainer);
                 mDrawerMenu.closeMenu();
             }
         });

        findViewById(R.id.menu_buyed_button).setOnClickListener(new View.OnClickListener() {

             @Override
             public void onClick(View view) {
                 ProfileOwnFragment fragment_profile = new ProfileOwnFragment();
                 fragment_profile.setPageSelected(2);
                 FragmentsHelper.addToListAndDisplay(fragment_profile, Home.this, FragmentsHelper.HomeContainer);
                 mDrawerMenu.closeMenu();
             }
         });

        // Publishing needs payment data on the user. If it is there, PublishEvent starts with a
        // slide-in transition. If not, a dialog offers to open ProfileEdit in fiscal-data mode,
        // closing the drawer, or to dismiss.
        findViewById(R.id.menu_publish_event_button).setOnClickListener(new View.OnClickListener() {
            // Held in a field of the listener so the dialog's own button listeners, created before
            // it is assigned, can dismiss it.
            DialogTwoButtons dialogTwoButtons;
            @Override
            public void onClick(View v) {
                if (user.isAvailableForPayments()){
                    startActivity(new Intent(Home.this, PublishEvent.class));
                    overridePendingTransition(R.anim.enter_from_right, android.R.anim.fade_out);
                }

                else{

                    dialogTwoButtons = new DialogTwoButtons(Home.this, getResources().getString(R.string.missing_data),getResources().getString(R.string.missing_billing_data), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            dialogTwoButtons.dismiss();
                            ProfileEdit edit_profile = new ProfileEdit();
                            edit_profile.setFiscalData(true);
                            FragmentsHelper.addToListAndDisplay(edit_profile,Home.this,FragmentsHelper.HomeContainer);
                            closeMenu();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogTwoButtons.dismiss();

                        }
                    });
                    dialogTwoButtons.show();
                }

            }
        });


        // Logout first removes the user link from this device's installation and waits for the
        // save. Only on success does it log out and open Login in a cleared task, so back cannot
        // return here. On failure the user stays logged in and sees a toast. The non-cancelable
        // progress dialog blocks input until the save returns.
        findViewById(R.id.menu_logout_button).setOnClickListener(new View.OnClickListener() {
            DialogTwoButtons dialog_logout;
            @Override
            public void onClick(View v) {

                dialog_logout = new DialogTwoButtons(Home.this, getResources().getString(R.string.logout) ,getResources().getString(R.string.logout_confirm_text), new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        dialog_logout.dismiss();
                        final CustomProgressDialog progressLogout = new CustomProgressDialog(Home.this);
                        progressLogout.setCancelable(false);
                        progressLogout.setMessage(getResources().getString(R.string.logout_loading));
                        progressLogout.show();


                            ((InstallationExtended) InstallationExtended.getCurrentInstallation()).remove("user");
                            ((InstallationExtended)InstallationExtended.getCurrentInstallation()).saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    progressLogout.dismiss();

                                    if (e != null){
                                        e.printStackTrace();
                                        Toast.makeText(Home.this,getResources().getString(R.string.error_logout),Toast.LENGTH_SHORT).show();
                                    }
                                   else{
                                        UserExtended.logOut();

                                        Intent launch_login = new Intent(Home.this, Login.class);
                                        launch_login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(launch_login);
                                        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);

                                    }
                                }
                            });

                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog_logout.dismiss();

                    }
                });
                dialog_logout.show();



             }
         });

        // Header fonts, counts and name are set in one try, so an exception such as a missing user
        // skips the rest. The name reads as first name, last-name initial and a dot. An empty last
        // name throws at charAt and is caught, which leaves the name unset.
        try{
            ((TextView)findViewById(R.id.header_profile_me)).setTypeface(Utils.getFont1Regular());
            ((TextView)findViewById(R.id.header_profile_follower_text)).setTypeface(Utils.getFont1Regular());
            ((TextView)findViewById(R.id.header_profile_follower)).setTypeface(Utils.getFont1Regular());
            ((TextView)findViewById(R.id.header_profile_following)).setTypeface(Utils.getFont1Regular());
            ((TextView)findViewById(R.id.header_profile_following_text)).setTypeface(Utils.getFont1Regular());

            // The count callbacks check the error and write to the views inside a try, since the
            // views may be gone when a result arrives.
            user.getFollowing().getQuery().countInBackground(new CountCallback() {
                @Override
                public void done(int i, ParseException e) {
                    try{
                        if (e != null){
                            e.printStackTrace();

                        }
                        else{
                            ((TextView)findViewById(R.id.header_profile_following)).setText(""+i);
                        }
                    }
                    catch (Exception es){

                    }

                }
            });
            user.getFollowers().getQuery().countInBackground(new CountCallback() {
                @Override
                public void done(int i, ParseException e) {
                    try{
                        if (e != null){
                            e.printStackTrace();

                        }
                        else{
                            ((TextView)findViewById(R.id.header_profile_follower)).setText(""+i);
                        }
                    }
                    catch (Exception es){

                    }

                }
            });




            ((TextView)findViewById(R.id.header_profile_me)).setText(user.getFirstName()+" "+user.getLastName().charAt(0)+".");
        }
        catch(Exception e){
            e.printStackTrace();
        }

        // First avatar load. Later reloads happen on drawer opening after updateProfile.
        Utils.setImageProfile(this, avatar, user);

        // Links this device's installation to the current user, and the logout entry removes that
        // link again. A failed save is only logged.
        InstallationExtended installation = (InstallationExtended) InstallationExtended.getCurrentInstallation();
        installation.setUser((UserExtended) UserExtended.getCurrentUser());
        installation.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e!=null){
                    try{
                        Log.e("error save installation","error save installation");
                        e.printStackTrace();
                    }
                    catch (Exception eee){
                        Log.e("error save installation","error save installation");
                        eee.printStackTrace();
                    }
                }
            }
        });
        // Handles a notification that launched the activity. onNewIntent covers those arriving
        // while it is running.
        processIntent(getIntent());
    }

    /*
            Adapter for filters viewpager
         */
    public class FiltersAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

        /**
         * Fragments for the five filter pages, in pager order: distance, date, type, price,
         * allergens. getQueryWithFilters reads the current selections through the getters, so
         * these need to be the fragments the pager shows.
         */
        protected Distance distance = new Distance();
        protected me.garrevia.seating.FragmentsActivityHome.Filters.Allergens alergen = new me.garrevia.seating.FragmentsActivityHome.Filters.Allergens();
        protected me.garrevia.seating.FragmentsActivityHome.Filters.Date date = new me.garrevia.seating.FragmentsActivityHome.Filters.Date();
        protected me.garrevia.seating.FragmentsActivityHome.Filters.Type category = new me.garrevia.seating.FragmentsActivityHome.Filters.Type();
        protected me.garrevia.seating.FragmentsActivityHome.Filters.Price price = new Price();
        private IndicatorFilters filter_layout;


        /**
         * Replaces all five fields with fresh fragments with reset views. No indicator is linked
         * to them here.
         */
        public void reset(){
            distance = new Distance();
            alergen = new Allergens();
            date = new me.garrevia.seating.FragmentsActivityHome.Filters.Date();
            category = new me.garrevia.seating.FragmentsActivityHome.Filters.Type();
            price = new Price();



            distance.resetView();
            alergen.resetView();
            date.resetView();
            category.resetView();
            price.resetView();

        }

        /**
         * The field initializers have already created the fragments, so the constructor only
         * resets their views.
         */
        public FiltersAdapter(FragmentManager fm) {
            super(fm);
            distance.resetView();
            alergen.resetView();
            date.resetView();
            category.resetView();
            price.resetView();
        }
        /**
         * Stores the indicator for getItem and rebuilds the five fragments linked to it. onCreate
         * calls this right after construction and before setAdapter.
         */
        public void setIndicatorFilters(IndicatorFilters filter_layout){
            this.filter_layout = filter_layout;

            distance = new Distance();
            alergen = new me.garrevia.seating.FragmentsActivityHome.Filters.Allergens();
            date = new me.garrevia.seating.FragmentsActivityHome.Filters.Date();
            category = new me.garrevia.seating.FragmentsActivityHome.Filters.Type();
            price = new Price();

            distance.resetView();
            alergen.resetView();
            date.resetView();
            category.resetView();
            price.resetView();

            distance.setIndicatorFilters(filter_layout);
            alergen.setIndicatorFilters(filter_layout);
            date.setIndicatorFilters(filter_layout);
            category.setIndicatorFilters(filter_layout);
            price.setIndicatorFilters(filter_layout);
        }

        public Distance getDistance() {
            return distance;
        }

        public me.garrevia.seating.FragmentsActivityHome.Filters.Allergens getAllergen() {
            return alergen;
        }

        public me.garrevia.seating.FragmentsActivityHome.Filters.Date getDate() {
            return date;
        }

        public me.garrevia.seating.FragmentsActivityHome.Filters.Type getCategory() {
            return category;
        }

        public me.garrevia.seating.FragmentsActivityHome.Filters.Price getPrice() {
            return price;
        }


        /**
         * Each call builds a new fragment and stores it in the field; instantiateItem keeps the
         * field on the page the pager shows, so the getters return that page. Positions outside 0
         * to 4 get a distance filter that is not stored.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    distance = new Distance();
                    distance.resetView(); distance.setIndicatorFilters(filter_layout);
                    return distance;
                case 1:
                    date = new me.garrevia.seating.FragmentsActivityHome.Filters.Date();
                    date.resetView(); date.setIndicatorFilters(filter_layout);
                    return date;
                case 2:
                    category = new me.garrevia.seating.FragmentsActivityHome.Filters.Type();
                    category.resetView();
                    category.setIndicatorFilters(filter_layout);
                    return category;
                case 3:
                    price = new me.garrevia.seating.FragmentsActivityHome.Filters.Price();
                    price.resetView(); price.setIndicatorFilters(filter_layout);
                    return price;
                case 4:
                    alergen = new me.garrevia.seating.FragmentsActivityHome.Filters.Allergens();
                    alergen.resetView();
                    alergen.setIndicatorFilters(filter_layout);
                    return alergen;

                default:

                    Distance default_distance = new me.garrevia.seating.FragmentsActivityHome.Filters.Distance();
                    default_distance.setIndicatorFilters(filter_layout);
                    return default_distance;

            }

        }

        /**
         * After the activity is recreated the pager re-attaches the restored pages without calling
         * getItem, so the fields are set to the pages the pager actually shows.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns the fragment found by tag or built by getItem. Each cast assumes the
            // same position order as getItem.
            Object item = super.instantiateItem(container, position);
            switch (position) {
                case 0: distance = (Distance) item; break;
                case 1: date = (me.garrevia.seating.FragmentsActivityHome.Filters.Date) item; break;
                case 2: category = (me.garrevia.seating.FragmentsActivityHome.Filters.Type) item; break;
                case 3: price = (Price) item; break;
                case 4: alergen = (Allergens) item; break;
            }
            return item;
        }



        /**
         * Titles come from CONTENT, wrapped by modulo: position 0 gives FILTER1, and position 6
         * would give FILTER2.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return CONTENT[position % CONTENT.length].toUpperCase();
        }

        /**
         * No page has an icon; 0 is returned for every position.
         */
        @Override
        public int getIconResId(int i) {
            return 0;
        }

        /**
         * Reporting every page as gone makes notifyDataSetChanged detach and re-attach all pages,
         * which is how refreshFiltersPager and onCreate redraw them.
         */
        @Override
        public int getItemPosition(final Object object) {
            return POSITION_NONE;
        }


        @Override
        public int getCount() {
            return CONTENT.length;
        }

    }

    /**
     * Builds an event query from a search string and the selected filters, paged by skip and
     * limit. Two queries are kept in step, one matching words and one hashtags, and every filter
     * is applied to both. Both start from events whose reservation end is after now. A non-empty
     * string returns the OR of the two; an empty string returns only the words query, sorted by
     * start time. Needs filter and adapter_filters from onCreate.
     */
    public static ParseQuery getQueryWithFilters(String string, int skip, int limit) {
        ParseQuery<Event> query_search_string_words = ParseQuery.getQuery(Event.class);
        ParseQuery<Event> query_search_string_hash = ParseQuery.getQuery(Event.class);
        Date today = new Date();
        query_search_string_hash.whereGreaterThan("reservationEndTime", today);
        query_search_string_words.whereGreaterThan("reservationEndTime", today);

        // Filters come from the indicator's selected list, one switch case per entry. An empty
        // list goes straight to the text handling.
        if (filter.getFilters().size() > 0) {

            for (int i = 0; i < filter.getFilters().size(); i++) {
                switch (filter.getFilters().get(i)) {
                    case DATE:

                        // The date page's chosen day is applied as the reservation-end lower bound
                        // on both queries, in place of now.
                        Calendar date_selected = adapter_filters.getDate().getFilterDate();
                        Date date = date_selected.getTime();
                        query_search_string_words.whereGreaterThan("reservationEndTime", date);
                        query_search_string_hash.whereGreaterThan("reservationEndTime", date);

                        break;


                    case POSITION:

                        // Distance is in kilometres around the last known location; a selection of
                        // 10 keeps events within 10 km. Without a location this filter is skipped
                        // and no error is raised.
                        int distance_selected = adapter_filters.getDistance().getFilterDistance();

                        if (currentLocation != null) {
                                query_search_string_words.whereWithinKilometers("location", new ParseGeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude()), distance_selected);
                                query_search_string_hash.whereWithinKilometers("location", new ParseGeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude()), distance_selected);

                        }

                        break;


                    case CATEGORY:

                        ArrayList<Type> array_types = adapter_filters.getCategory().getFiltersTypes();

                        // An empty type selection adds no constraint rather than matching nothing.
                        if (array_types.size() > 0) {
                            query_search_string_words.whereContainedIn("type", array_types);
                            query_search_string_hash.whereContainedIn("type", array_types);
                        }
                        break;

                    case PRICE:
                        // The price page gives a minimum and a maximum, where -1 as the maximum
                        // means no upper bound. [10, -1] keeps prices of 10 or more, and [10, 30]
                        // keeps 10 through 30. Prices are also restricted to the current user's
                        // currency; if reading it throws, only the bounds apply.
                        int[] price_range = adapter_filters.getPrice().getFiltersPrice();

                        query_search_string_words.whereGreaterThanOrEqualTo("price", price_range[0]);
                        query_search_string_hash.whereGreaterThanOrEqualTo("price", price_range[0]);
                        try{

                            query_search_string_words.whereEqualTo("currency", ((UserExtended)UserExtended.getCurrentUser()).getCurrency());
                            query_search_string_hash.whereEqualTo("currency", ((UserExtended)UserExtended.getCurrentUser()).getCurrency());
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                        if (price_range[1] != -1) {
                            query_search_string_words.whereLessThanOrEqualTo("price", price_range[1]);
                            query_search_string_hash.whereLessThanOrEqualTo("price", price_range[1]);
                        }
                        break;

                    case ALLERGENS:
                        ArrayList<Allergen> array_allergens = adapter_filters.getAllergen().getFiltersAllergen();
                        // Excludes events whose allergens include any selected allergen, passing
                        // the allergen objects to whereNotContainedIn. An empty selection adds
                        // nothing.
                        if (array_allergens.size() > 0) {
                            ArrayList<String> string_obj_id_allergens = new ArrayList<String>();
                            for (int j = 0; j < array_allergens.size(); j++) {
                                string_obj_id_allergens.add(array_allergens.get(j).getObjectId());
                            }

                            query_search_string_words.whereNotContainedIn("allergens", array_allergens);
                            query_search_string_hash.whereNotContainedIn("allergens", array_allergens);
                        }

                        break;


                    default:
                        break;

                }
            }
            // A search string turns the two queries into an OR, so an event matches on either
            // words or hashtags. The string is lowercased, so "Pizza" searches as "pizza". Status,
            // includes and paging go on the combined query, and no sort order is set.
            if (!string.equals("")) {
                Log.i("stringsearch",""+string);
                if (!string.equals("")) {
                    query_search_string_words.whereEqualTo("words", string.toLowerCase());
                    query_search_string_hash.whereEqualTo("hashtags", string.toLowerCase());
                    List<ParseQuery<Event>> queries = new ArrayList<>();
                    queries.add(query_search_string_words);
                    queries.add(query_search_string_hash);

                    ParseQuery<Event> mainQuery = ParseQuery.or(queries);
                    mainQuery.whereEqualTo("status", Event.getStatusNumber(Event.Status.Pubblicato));
                    mainQuery.include("currency");
                    mainQuery.include("author");
                    mainQuery.include("cover");
                    mainQuery.setLimit(limit);
                    mainQuery.setSkip(skip);
                    return mainQuery;
                }
            }
        } else {
            // Same text handling as in the filtered branch, for when no filter is selected.
            if (!string.equals("")) {

                if (!string.equals("")) {
                    query_search_string_words.whereEqualTo("words", string.toLowerCase());
                    query_search_string_hash.whereEqualTo("hashtags", string.toLowerCase());
                    List<ParseQuery<Event>> queries = new ArrayList<>();
                    queries.add(query_search_string_words);
                    queries.add(query_search_string_hash);

                    ParseQuery<Event> mainQuery = ParseQuery.or(queries);
                    mainQuery.whereEqualTo("status", Event.getStatusNumber(Event.Status.Pubblicato));
                    mainQuery.include("currency");
                    mainQuery.include("author");
                    mainQuery.include("cover");
                    mainQuery.setLimit(limit);
                    mainQuery.setSkip(skip);
                    return mainQuery;
                }
            }

        }

        // Without a search string, only the words query is used, carrying the filters but no text
        // constraint. It includes the author, currency and cover pointers and sorts by start time.
        // Paging example: skip 20 with limit 20 returns the second page of 20.
        query_search_string_words.include("author");
        query_search_string_words.include("currency");
        query_search_string_words.include("cover");
        query_search_string_words.orderByAscending("startTime");
        query_search_string_words.whereEqualTo("status", Event.getStatusNumber(Event.Status.Pubblicato));
        query_search_string_words.setLimit(limit);
        query_search_string_words.setSkip(skip);
        return query_search_string_words;
    }


    /**
     * The cached coordinates give getQueryWithFilters a location straight away. The one-shot
     * request then replaces it and rewrites the cache when it arrives. Any exception in this block
     * is ignored, leaving the cached or null location.
     */
    @Override
    protected void onResume() {
        try{
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            if (pref.contains("last_lat") && pref.contains("last_lon")) {
                currentLocation = new Location("");
                // Coordinates are stored as strings, so 45.5 is saved as "45.5" and parsed back
                // with parseDouble. Both keys must be present before either is read.
                currentLocation.setLatitude(Double.parseDouble(pref.getString("last_lat", "0.0")));
                currentLocation.setLongitude(Double.parseDouble(pref.getString("last_lon", "0.0")));
            }

            SmartLocation.with(this).location()
                    .oneFix().start(new OnLocationUpdatedListener() {

                        @Override
                        public void onLocationUpdated(Location location) {
                            currentLocation = location;
                            SharedPreferences.Editor pref_edit = pref.edit();
                            pref_edit.putString("last_lat", "" + location.getLatitude());
                            pref_edit.putString("last_lon", "" + location.getLongitude());
                            // commit writes the pair synchronously before returning.
                            pref_edit.commit();
                        }

                    });
        }
        catch (Exception e){

        }
        // appInForeground is true between onResume and onPause and is read through the public
        // static field.
        AppEventsLogger.activateApp(this);
        Utils.init(this);
        appInForeground = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        AppEventsLogger.deactivateApp(this);
        appInForeground  = false;
        super.onPause();
    }

    @Override
    public void onFragmentAttached(ScrollableListener listener, int position) {

        mScrollableListenerArrays.put(position, listener);
    }

    @Override
    public void onFragmentDetached(ScrollableListener listener, int position) {

        mScrollableListenerArrays.remove(position);
    }

    /**
     * Returns the shared static array itself, so callers see later attaches and detaches.
     */
    public  SparseArrayCompat<ScrollableListener> getScrollableListeners() {
        return mScrollableListenerArrays;
    }

    /**
     * Handles a notification intent delivered to the already running activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        processIntent(intent);

    }


    /**
     * Reads action and actionId, then removes both from the intent at once, so a later call with
     * the same Intent object finds no action and does nothing. The action decides what actionId
     * names: a chat message box, an event for likes, stars, reviews and purchases, or a user for
     * follows. Missing or unknown actions are ignored.
     */
    public void processIntent(final Intent intent){
        if (intent!=null){
            String action_intent = intent.getStringExtra("action");
            final String actionId = intent.getStringExtra("actionId");

            Log.i("actionIntent",action_intent+" "+actionId);

            intent.removeExtra("action");
            intent.removeExtra("actionId");

            if (action_intent != null){
                if (action_intent.equals(PushReceiver.NEW_MESSAGE)){
                    // Each fetch shows a non-cancelable progress dialog until its result is
                    // handled.
                    final CustomProgressDialog progressOpenChat = new CustomProgressDialog(this);
                    progressOpenChat.setMessage(getResources().getString(R.string.chat_loading));
                    progressOpenChat.setCancelable(false);
                    progressOpenChat.setIndeterminate(true);
                    progressOpenChat.show();
                    // The message box is fetched by object id. The dialog is dismissed as soon as
                    // the fetch returns, and on success the chat is pushed 1000 ms later.
                    ParseQuery<MessageBox> query_chat = ParseQuery.getQuery(MessageBox.class);
                    query_chat.getInBackground(actionId, new GetCallback<MessageBox>() {
                        @Override
                        public void done(final MessageBox messageBox, ParseException e) {
                            try{
                                progressOpenChat.dismiss();

                                if (e != null){
                                    e.printStackTrace();
                                    Toast.makeText(Home.this, getResources().getString(R.string.chat_loading_error),Toast.LENGTH_SHORT).show();
                                }
                                else{
                                    final ChatFragment fragment_chat = new ChatFragment();

                                    fragment_chat.setMessagebox(messageBox);
                                    Handler handler2 = new Handler();

                                    handler2.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            FragmentsHelper.addToListAndDisplay(fragment_chat, Home.this, FragmentsHelper.HomeContainer);
                                        }

                                    }, 1000);


                                }
                            }
                            catch (Exception es){

                            }

                        }
                    });

                }
                else if (action_intent.equals(PushReceiver.LIKE_EVENT) || action_intent.equals(PushReceiver.STAR_EVENT) || action_intent.equals(PushReceiver.NEW_REVIEW) || action_intent.equals(PushReceiver.BUY_EVENT)){
                    // In the event branch the dialog stays up through the 1000 ms delay and is
                    // dismissed just before the detail fragment is pushed. An error dismisses it
                    // at once and shows a toast.
                    final CustomProgressDialog progressOpenEvent = new CustomProgressDialog(this);
                    progressOpenEvent.setMessage(getResources().getString(R.string.event_loading));
                    progressOpenEvent.setCancelable(false);
                    progressOpenEvent.setIndeterminate(true);
                    progressOpenEvent.show();
                    ParseQuery<Event> query_event_notification = ParseQuery.getQuery(Event.class);
                    query_event_notification.getInBackground(actionId, new GetCallback<Event>() {
                        @Override
                        public void done(final Event event, ParseException e) {
                            try{
                                if (e != null){
                                    e.printStackTrace();
                                    progressOpenEvent.dismiss();
                                    Toast.makeText(Home.this, getResources().getString(R.string.event_loading_error),Toast.LENGTH_SHORT).show();
                                }
                                else{
                                    if (event!=null){
                                        final  EventDetailFragment fragment_event = new EventDetailFragment();
                                        fragment_event.setEvent(event);
                                        Handler handler2 = new Handler();

                                        handler2.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                try{
                                                    progressOpenEvent.dismiss();
                                                    FragmentsHelper.addToListAndDisplay(fragment_event, Home.this, FragmentsHelper.HomeContainer);
                                                }
                                                catch(Exception es){

                                                }
                                            }

                                        }, 1000);


                                    }
                                }
                            }
                            catch (Exception es){

                            }

                        }
                    });

                }
                else if (action_intent.equals(PushReceiver.FOLLOW_USER)){
                    // Follow notifications open the profile named by actionId through
                    // ProfileHosterFragment, with the same dialog handling and delay as the event
                    // branch.
                    final CustomProgressDialog progressOpenUser = new CustomProgressDialog(this);
                    progressOpenUser.setMessage(getResources().getString(R.string.user_loading));
                    progressOpenUser.setCancelable(false);
                    progressOpenUser.setIndeterminate(true);
                    progressOpenUser.show();
                    ParseQuery<UserExtended> query_user_notification = ParseQuery.getQuery(UserExtended.class);
                    query_user_notification.getInBackground(actionId, new GetCallback<UserExtended>() {
                        @Override
                        public void done(final UserExtended user, ParseException e) {
                            try{
                                if (e != null){
                                    e.printStackTrace();
                                    progressOpenUser.dismiss();
                                    Toast.makeText(Home.this, getResources().getString(R.string.user_loading_error),Toast.LENGTH_SHORT).show();
                                }
                                else if (user != null){
                                    final ProfileHosterFragment fragment_hoster = new ProfileHosterFragment();
                                    fragment_hoster.setUserHoster(user);
                                    Handler handler2 = new Handler();

                                    handler2.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try{
                                                progressOpenUser.dismiss();

                                                FragmentsHelper.addToListAndDisplay(fragment_hoster, Home.this, FragmentsHelper.HomeContainer);
                                            }
                                            catch (Exception es){

                                            }

                                        }

                                    }, 1000);
                                }
                            }
                            catch (Exception es){

                            }

                        }
                    });

                }

            }

        }
    }
}
