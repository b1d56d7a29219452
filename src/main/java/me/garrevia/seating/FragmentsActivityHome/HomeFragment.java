/*
 * Hosts the home screen: a ViewPager with four tabs in the fixed order Explore, Followed,
 * Recommended, News, driven by a SmartTabLayout, plus a search overlay that opens a
 * SearchFragment. The selected tab index lives in a static field. The page-change listener updates
 * it, and it is reapplied 200 ms after the view is created and after each resume, so it survives
 * the fragment being recreated. animateSearch is called from outside with a search button and
 * toggles the overlay. Tapping the overlay, submitting a search or hiding the keyboard closes it
 * again. refreshFragments resets the tab fragments' static state and installs a new adapter.
 */
package me.garrevia.seating.FragmentsActivityHome;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.CustomViews.EditTextKeyboardListener;
import me.garrevia.seating.FragmentsActivityHome.FragmentsHome.Explore;
import me.garrevia.seating.FragmentsActivityHome.FragmentsHome.Followed;
import me.garrevia.seating.FragmentsActivityHome.FragmentsHome.News;
import me.garrevia.seating.FragmentsActivityHome.FragmentsHome.Recommended;
import me.garrevia.seating.FragmentsHelper;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

public class HomeFragment extends Fragment {

    /**
     * Pager items outlive the view: onCreateView reuses any that are non-null, and clearFragments
     * drops them so the next view builds new ones.
     */
    private FragmentPagerItem explore_frag;
    private FragmentPagerItem followed_frag;
    private FragmentPagerItem recommended_frag;
    private FragmentPagerItem news_frag;
    private ViewPager viewPager;
    private View v;
    /**
     * Static, so every instance shares the last selected tab; it starts at 0, the Explore tab.
     */
    private static int actual_position = 0;
    FragmentPagerItemAdapter adapter_pager_home;
    EditTextKeyboardListener search_edit_text;
    View home_search_layout;
    SmartTabLayout viewPagerTab;

    /**
     * Button handed in by animateSearch; it stays null until the first call, so the close paths
     * check it before fading it back in.
     */
    ImageButton search_button;

    /**
     * Whether the search overlay is showing; animateSearch flips it and each close path sets it
     * back to false.
     */
    Boolean search_opened = false;

    /**
     * Rebuilds the tabs from scratch: new pager items, resetFragment on each tab class, and a new
     * adapter on the child fragment manager. The pager is looked up from v only if none is held;
     * with neither present, setAdapter fails inside the try and only a stack trace is printed.
     */
    public void refreshFragments(FragmentActivity activity){
        try {
            explore_frag = FragmentPagerItem.of("Explore", Explore.class);
            followed_frag = FragmentPagerItem.of("Followed", Followed.class);
            recommended_frag = FragmentPagerItem.of("Recommended", Recommended.class);
            news_frag = FragmentPagerItem.of("News", News.class);

            Explore.resetFragment();
            Followed.resetFragment();
            News.resetFragment();
            Recommended.resetFragment();
            adapter_pager_home = new FragmentPagerItemAdapter(getChildFragmentManager(), FragmentPagerItems.with(activity).add(explore_frag).add(followed_frag).add(recommended_frag).add(news_frag).create());

            if (v != null) {
                if (viewPager == null) {
                    viewPager = (ViewPager) v.findViewById(R.id.pager_home);
                }
            }
            viewPager.setAdapter(adapter_pager_home);
            adapter_pager_home.notifyDataSetChanged();
        }catch(Exception err){
            err.printStackTrace();
        }
    }

    /**
     * Makes the next onCreateView create fresh pager items instead of reusing these.
     */
    public void clearFragments(){
        explore_frag = null;
        followed_frag = null;
        recommended_frag = null;
        news_frag = null;
    }

    /**
     * Only drops the saved root view; a later refreshFragments then keeps using whatever pager it
     * already holds.
     */
    public void refresh(){
        v = null;
    }


    @Override
    @Nullable public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Raises the calling thread, the UI thread that runs onCreateView, to foreground priority.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
        v = inflater.inflate(R.layout.home_container,container,false);
        ((Home)getActivity()).showFilters();
        Home.setSearchButton();
        ((Home)getActivity()).coloredBgActionBar();
        // Pan mode moves the window instead of resizing it when the keyboard opens for the search
        // field.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        home_search_layout = v.findViewById(R.id.home_search_layout);
        search_edit_text = (EditTextKeyboardListener) home_search_layout.findViewById(R.id.home_search_layout_edittext);

        if(explore_frag==null)
            explore_frag = FragmentPagerItem.of("Explore", Explore.class);
        if(followed_frag==null)
             followed_frag = FragmentPagerItem.of("Followed", Followed.class);
        if(recommended_frag==null)
             recommended_frag = FragmentPagerItem.of("Recommended", Recommended.class);
        if(news_frag==null)
             news_frag = FragmentPagerItem.of("News", News.class);

        // The child fragment manager nests the tab fragments in this fragment; the order of the
        // add calls fixes positions 0 to 3, which the tab titles and the tab-click switch below
        // rely on.
        adapter_pager_home = new FragmentPagerItemAdapter(getChildFragmentManager(), FragmentPagerItems.with(getActivity()).add(explore_frag).add(followed_frag).add(recommended_frag).add(news_frag).create());
        viewPager = (ViewPager) v.findViewById(R.id.pager_home);
        viewPager.setAdapter(adapter_pager_home);

        viewPagerTab = (SmartTabLayout) v.findViewById(R.id.home_pager_tab);

        viewPagerTab.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // Saved on every page change so the delayed restores here and in onResume return
                // to it.
                actual_position = i;
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        viewPagerTab.setCustomTabView(new SmartTabLayout.TabProvider() {

            @Override
            public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
                TextView text = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.tab_home_text,container,false);
                text.setTypeface(Utils.getFont1Regular());

                // Any position past 3 throws, so the adapter must hold no more than these four
                // pages.
                switch (position){
                    case 0:
                        text.setText(getResources().getString(R.string.KEY_TAB_FIRST).toUpperCase());
                        break;
                    case 1:
                        text.setText(getResources().getString(R.string.KEY_TAB_SECOND).toUpperCase());
                        break;
                    case 2:
                        text.setText(getResources().getString(R.string.KEY_TAB_THIRD).toUpperCase());
                        break;
                    case 3:
                        text.setText(getResources().getString(R.string.KEY_TAB_FOURTH).toUpperCase());
                        break;
                    default:
                        throw new IllegalStateException("Invalid position: " + position);
                }

                return text;
            }

        });

        viewPagerTab.setViewPager(viewPager);

        // A tab click scrolls that tab's content to the top through its class's static
        // returnToTop; other indices do nothing.
        viewPagerTab.setOnTabClickListener(new SmartTabLayout.OnTabClickListener() {
            @Override
            public void onTabClicked(int i) {
                switch(i){
                    case 0:
                        Explore.returnToTop();
                        break;
                    case 1:
                        Followed.returnToTop();
                        break;
                    case 2:
                        Recommended.returnToTop();
                        break;
                    case 3:
                        News.returnToTop();
                        break;
                }
            }
        });

        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);

        // Restore the last selected tab once the pager is laid out
        Handler handler = new Handler();
        // The Handler is bound to the UI thread running onCreateView, so the restore runs there
        // 200 ms later.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(viewPager!=null)
                    viewPager.setCurrentItem(actual_position);
            }
        },200);

        // Tapping the overlay itself closes search: the button fades back in, the overlay fades
        // out, the keyboard is hidden and the text is cleared.
        home_search_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                search_opened = false;
                if(search_button!=null){
                    Utils.fadeIn(search_button);
                }
                Utils.fadeOut(home_search_layout);
                 InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                search_edit_text.setText("");

            }
        });

        search_edit_text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {

                boolean res = false;

                // Only the keyboard's search action is handled; returning true consumes it, while
                // other actions return false and get the default handling.
                if(i == EditorInfo.IME_ACTION_SEARCH) {
                    search_opened = false;
                    if (search_button != null) {
                        Utils.fadeIn(search_button);
                    }
                    Utils.fadeOut(home_search_layout);
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                    SearchFragment fragment_search = new SearchFragment();
                    // The query is read before the field is cleared below; in the other order the
                    // search would get an empty string.
                    fragment_search.setStringSearch(textView.getText().toString());
                    FragmentsHelper.addToListAndDisplay(fragment_search, getActivity(), FragmentsHelper.HomeContainer);
                    search_edit_text.setText("");
                    res = true;
                    }

                return res;
            }
        });


        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the saved tab each time the fragment resumes, using the same 200 ms delay as
        // onCreateView.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(viewPager!=null)
                    viewPager.setCurrentItem(actual_position);
            }
        },200);
    }


    /**
     * Toggles the search overlay on each call. Opening makes the overlay focusable and clickable,
     * focuses the field, arranges for a keyboard dismissal to close everything, and asks for the
     * keyboard; closing reverses this. Called before onCreateView, the null overlay makes it fail
     * inside the try with only a stack trace.
     */
    public void animateSearch(final ImageButton button_search){

        try {
            search_button = button_search;
            search_opened = (search_opened) ? false : true;
            if (search_opened) {

                home_search_layout.setFocusable(true);
                home_search_layout.setClickable(true);
                Utils.fadeOut((button_search));
                Utils.fadeIn(home_search_layout);
                search_edit_text.requestFocus();
                // Dismissing the keyboard closes the overlay the same way the other close paths
                // do, including resetting search_opened.
                search_edit_text.setOnHideKeyBoardListener(new EditTextKeyboardListener.ListenerKeyboard() {
                    @Override
                    public void onHideKeyboard() {
                        Utils.fadeIn(button_search);
                        Utils.fadeOut(home_search_layout);
                        search_opened = false;
                        search_edit_text.setText("");
                    }
                });

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(home_search_layout.findViewById(R.id.home_search_layout_edittext), InputMethodManager.SHOW_IMPLICIT);
            } else {

                home_search_layout.setFocusable(false);
                home_search_layout.setClickable(false);
                search_edit_text.setText("");
                Utils.fadeIn(button_search);
                Utils.fadeOut(home_search_layout);
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }catch(Exception err){
            err.printStackTrace();
        }

    }


}
