/*
 * Routes fragment navigation for the activities through the support fragment manager's back stack.
 * Every back-stack entry and fragment tag is named after the fragment's class name, so entries can
 * be found again by class. Adding a fragment either pushes a new replace transaction or, when an
 * entry of the same class is still reachable, pops back to it; onPressBack pops one entry or
 * finishes the activity. Around each change, a Home activity has its action bar, menu, filters and
 * buttons adjusted, and a PublishEvent activity gets its top buttons back when a popup is left.
 * getActualFragment reads the top entry's name as a tag, which works because both add methods use
 * the same string for both.
 */
package me.garrevia.seating;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import java.util.ArrayList;

import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.Activities.PublishEvent;
import me.garrevia.seating.FragmentsActivityHome.ChatFragment;
import me.garrevia.seating.FragmentsActivityHome.EventDetailFragment;
import me.garrevia.seating.FragmentsActivityHome.EventDetailPurchasedFragment;
import me.garrevia.seating.FragmentsActivityHome.HomeFragment;
import me.garrevia.seating.FragmentsActivityHome.PopupCountry;
import me.garrevia.seating.FragmentsActivityHome.ProfileEdit;
import me.garrevia.seating.FragmentsActivityHome.ProfileHosterFragment;
import me.garrevia.seating.FragmentsActivityHome.SearchFragment;
import me.garrevia.seating.FragmentsActivityPublishEvent.FirstStep;
import me.garrevia.seating.FragmentsActivityPublishEvent.Popup.PopupAllergens;
import me.garrevia.seating.FragmentsActivityPublishEvent.Popup.PopupType;

public class FragmentsHelper {

	private static final int durationAnimation = 400;
	private static ArrayList<Fragment> fragments_list = new ArrayList<Fragment>();
	
	/**
	 * Container view IDs that callers pass as containerID: one for the Home activity, one for
	 * PublishEvent.
	 */
	public static int HomeContainer = R.id.container_fragment_home_activity;
	public static int PublishEventContainer = R.id.publish_event_container;
	
	public static void addToListAndDisplay(Fragment fragment, FragmentActivity activity, int containerID ){
		
		try {
			Utils.hideKeyboard(activity, activity.getWindow().getDecorView().getRootView());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Home chrome is reset only when something is already on the stack, so the very first
		// fragment keeps the activity's initial action bar; filters are shown for a SearchFragment
		// and hidden for anything else.
		if(activity.getSupportFragmentManager().getBackStackEntryCount() > 0 &&  activity instanceof Home){
			((Home) activity).resetActionBar();
			((Home) activity).setBackButton();
			((Home) activity).restoreIconMenu();
			((Home) activity).showMenu();
			((Home) activity).resetClickMenu();
			((Home) activity).coloredBgActionBar();
			((Home) activity).setAlphaBackgroundActionBar(255);
			if(fragment.getClass().getName().equals(SearchFragment.class.getName())){
				((Home) activity).showFilters();
			} else {
				((Home) activity).hideFilters();
			}	
				
			// These two pickers hide the Home buttons; onPressBack shows them again when either
			// one is left.
			if(fragment.getClass().getName().equals(PopupCountry.class.getName())||fragment.getClass().getName().equals(ProfileEdit.DatePickerFragment.class.getName())){
				((Home) activity).hideButtons();
			}
			
		}
		
		
		// control ends true only if the last relevant entry, scanning bottom to top, names this
		// fragment's class; an entry for any of the four listed classes resets it. Example: stack
		// [HomeFragment, SearchFragment, ProfileEdit] with SearchFragment added gives true, while
		// [HomeFragment, SearchFragment, EventDetailFragment] gives false, so a new SearchFragment
		// is pushed. Adding one of the four listed classes always gives false, since its match is
		// cleared in the same iteration.
		Boolean control = false;
		for(int i  = 0; i < activity.getSupportFragmentManager().getBackStackEntryCount(); i++){
			if(activity.getSupportFragmentManager().getBackStackEntryAt(i)!=null && activity.getSupportFragmentManager().getBackStackEntryAt(i).getName().equals(fragment.getClass().getName())){
					control = true;
			}
			
			if(activity.getSupportFragmentManager().getBackStackEntryAt(i).getName().equals(ChatFragment.class.getName())||
					activity.getSupportFragmentManager().getBackStackEntryAt(i).getName().equals(EventDetailFragment.class.getName()) ||
					activity.getSupportFragmentManager().getBackStackEntryAt(i).getName().equals(EventDetailPurchasedFragment.class.getName()) ||
					activity.getSupportFragmentManager().getBackStackEntryAt(i).getName().equals(ProfileHosterFragment.class.getName()) ){
				control = false;
			}
			
		}
		
		if(!control){
			// The class name serves as both back-stack name and tag, which the scan above and
			// getActualFragment depend on; the animations are set before replace so they apply to
			// it, with no pop-enter animation and exit_to_left on pop-exit.
			activity.getSupportFragmentManager().beginTransaction()
			.addToBackStack(fragment.getClass().getName())
            .setCustomAnimations(R.anim.enter_from_right, android.R.anim.fade_out, 0, R.anim.exit_to_left)
			.replace(containerID, fragment, fragment.getClass().getName())
			.commit();
		} else {
			// Flag 0 keeps the named entry, so only the entries above it are popped and the
			// existing instance returns to the top instead of a duplicate being pushed.
			activity.getSupportFragmentManager().popBackStack(fragment.getClass().getName(), 0);
			
		}
	}
	
	public static Fragment getActualFragment(FragmentActivity activity){
		Fragment fragment = null;
		try{
			
				// With an empty stack a new, unattached HomeFragment is returned; callers in this
				// class only compare its class name. Any exception leaves the result null.
				if(activity.getSupportFragmentManager().getBackStackEntryCount() > 0){
					FragmentManager.BackStackEntry backEntry = activity.getSupportFragmentManager().getBackStackEntryAt(activity.getSupportFragmentManager().getBackStackEntryCount()-1);
					String backStackEntryName = backEntry.getName();
					fragment = activity.getSupportFragmentManager().findFragmentByTag(backStackEntryName);
				} else {
					fragment = new HomeFragment();
				}
				
			
		}catch(Exception e){}
		
		return fragment;
	}
	
	public static void onPressBack(FragmentActivity activity, int containerID) {
		
		ChatFragment.resetMessageBox();
		
		try {
			Utils.hideKeyboard(activity, activity.getWindow().getDecorView().getRootView());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		if(activity instanceof Home){
			((Home) activity).resetActionBar();
			((Home) activity).restoreIconMenu();
			((Home) activity).enableMenu();
			((Home) activity).showMenu();
			
			// getActualFragment is read before popping, so this checks the fragment being left,
			// undoing the hideButtons done when it was added.
			if(FragmentsHelper.getActualFragment(activity).getClass().getName().equals(PopupCountry.class.getName())||
					FragmentsHelper.getActualFragment(activity).getClass().getName().equals(ProfileEdit.DatePickerFragment.class.getName()) ){
				((Home) activity).showButtons();
			}
			
		}
		
		if(activity instanceof PublishEvent){
			
			
			if(FragmentsHelper.getActualFragment(activity).getClass().getName().equals(me.garrevia.seating.FragmentsActivityPublishEvent.Popup.PopupCountry.class.getName())||
					FragmentsHelper.getActualFragment(activity).getClass().getName().equals(PopupType.class.getName())||
					FragmentsHelper.getActualFragment(activity).getClass().getName().equals(PopupAllergens.class.getName())||
					FragmentsHelper.getActualFragment(activity).getClass().getName().equals(FirstStep.TimePickerFragment.class.getName())){
				((PublishEvent) activity).showTopButtons();
			}
			
		}
		
		Log.i("backstackentrycount", ""+activity.getSupportFragmentManager().getBackStackEntryCount());
		
		// With one or no entries the activity finishes instead of popping, so back never empties
		// the container.
		if(activity.getSupportFragmentManager().getBackStackEntryCount() > 1){
		
			activity.getSupportFragmentManager().popBackStack();
			
			// popBackStack is asynchronous, so counts read right after it still include the popped
			// entry: count 2 means one entry will remain, and index count-2 is the entry that
			// becomes the top. Example: [HomeFragment, SearchFragment, EventDetailFragment] has
			// count 3, index 1 is SearchFragment, so filters are shown.
			if(activity.getSupportFragmentManager().getBackStackEntryCount() == 2){
				if(activity instanceof Home){
					((Home) activity).showFilters();
					((Home) activity).setSearchButton();
					((Home) activity).coloredBgActionBar();
				}
			
			} else {
			
				Log.i("FRAGNAME", ""+activity.getSupportFragmentManager().getBackStackEntryAt(activity.getSupportFragmentManager().getBackStackEntryCount()-2).getName());
				if(activity.getSupportFragmentManager().getBackStackEntryAt(activity.getSupportFragmentManager().getBackStackEntryCount()-2).getName().equals(SearchFragment.class.getName())){
					if(activity instanceof Home){
						((Home) activity).showFilters();
						((Home) activity).setBackButton();
					}
				} else {
					if(activity instanceof Home){
						((Home) activity).hideFilters();
						((Home) activity).setBackButton();
					}
				}	
					
			}
		} else {
			activity.finish();
		}
	}
	
	
	public static void addToListAndDisplayWithCustomAnimation(Fragment fragment, FragmentActivity activity, int containerID, int animEnter, int animExit){
		try {
			Utils.hideKeyboard(activity, activity.getWindow().getDecorView().getRootView());
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
		// Unlike addToListAndDisplay, only the back button, filters and buttons are touched here,
		// not the rest of the action bar and menu.
		if(activity.getSupportFragmentManager().getBackStackEntryCount() > 0 && activity instanceof Home){
			((Home) activity).setBackButton();
			if(fragment.getClass().getName().equals(SearchFragment.class.getName())){
				((Home) activity).showFilters();
			} else {
				((Home) activity).hideFilters();
			}
			
			if(fragment.getClass().getName().equals(PopupCountry.class.getName())||fragment.getClass().getName().equals(ProfileEdit.DatePickerFragment.class.getName())){
				((Home) activity).hideButtons();
			}
		}
		
		// Same scan as addToListAndDisplay, but only an EventDetailFragment entry resets control.
		Boolean control = false;
		for(int i  = 0; i < activity.getSupportFragmentManager().getBackStackEntryCount(); i++){
			if(activity.getSupportFragmentManager().getBackStackEntryAt(i)!=null && activity.getSupportFragmentManager().getBackStackEntryAt(i).getName().equals(fragment.getClass().getName())){
					control = true;
			}
			
			if(activity.getSupportFragmentManager().getBackStackEntryAt(i).getName().equals(EventDetailFragment.class.getName())){
				control = false;
			}
		}
		
		if(!control){
			// The given enter and exit animations are reused for the pop direction too.
			activity.getSupportFragmentManager().beginTransaction().addToBackStack(fragment.getClass().getName()).setCustomAnimations(animEnter,animExit , animEnter, animExit).replace(containerID, fragment, fragment.getClass().getName()).commit();
		} else {
			activity.getSupportFragmentManager().popBackStack(fragment.getClass().getName(), 0);
		}
	}
	
	
	
	public static void refreshActualFragment(FragmentActivity frag_act, int containerID)
	{
		// Needs a fragment currently in containerID; the lookup goes by container, not by the
		// class-name tag.
		Fragment currentFragment = frag_act.getSupportFragmentManager().findFragmentById(containerID);
		FragmentTransaction fragTransaction = frag_act.getSupportFragmentManager().beginTransaction();
		// Detaching and attaching in one transaction rebuilds the fragment's view in place.
		fragTransaction.detach(currentFragment);
		fragTransaction.attach(currentFragment);
		fragTransaction.commit();
	}
	
	
	
}
