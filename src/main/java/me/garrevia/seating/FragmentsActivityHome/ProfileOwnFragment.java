/*
 * Shows the signed-in user's own profile as a collapsible header above a four-page ViewPager with
 * tabs. Touches on the root TouchCallbackLayout go to ViewPagerHeaderHelper, which calls back into
 * onMove and onMoveEnded. Those calls move the header and pager together, shrink and slide the
 * avatar, and swap the expanded and collapsed detail blocks. Once the header reaches either end,
 * further drag is replayed to the pager as synthetic touches. A background fetch of the current
 * user fills in the name, follow counts, bio and rating after the view is returned.
 */
package me.garrevia.seating.FragmentsActivityHome;

import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.parse.CountCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.CustomViews.RatingbarCustom;
import me.garrevia.seating.CustomViews.ScrollableListener;
import me.garrevia.seating.CustomViews.TouchCallbackLayout;
import me.garrevia.seating.CustomViews.ViewPagerHeaderHelper;
import me.garrevia.seating.FragmentsActivityHome.ProfileOwn.Favorite;
import me.garrevia.seating.FragmentsActivityHome.ProfileOwn.OnSale;
import me.garrevia.seating.FragmentsActivityHome.ProfileOwn.Purchased;
import me.garrevia.seating.FragmentsActivityHome.ProfileOwn.Sold;
import me.garrevia.seating.FragmentsHelper;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

public class ProfileOwnFragment extends Fragment implements TouchCallbackLayout.TouchEventListener, ViewPagerHeaderHelper.OnViewPagerTouchListener {
	/**
	 * Multiplies fling-based durations in headerMoveDuration. DEFAULT_DURATION is the duration in
	 * milliseconds for non-fling settles, and also the cap for fling durations.
	 */
	private static final float DEFAULT_DAMPING = 1.5f;
	private static final long DEFAULT_DURATION = 300;
	private ViewPagerHeaderHelper mViewPagerHeaderHelper;
	private View mHeaderLayoutView;
	/**
	 * mHeaderHeight is the full distance the header travels between expanded (translation 0) and
	 * folded (translation -mHeaderHeight). mTabHeight is added to it when intercept decisions are
	 * delegated to the helper.
	 */
	private int mHeaderHeight, mTabHeight, mTouchSlop;
	private Interpolator mInterpolator = new DecelerateInterpolator();
	private static boolean expandedheader = true;
	ViewPager viewPager;
	ProfileOwnPagerAdapter pager_profile;
	/**
	 * Read only in onCreateView, so a page chosen with setPageSelected must be set before the view
	 * is created.
	 */
	int pageSelected = 0;
	/**
	 * Root of the inflated layout, kept so the asynchronous Parse callbacks can look up views
	 * after onCreateView has returned.
	 */
	View v = null;
	View header_profile;
	int widthScreen, heightScreen;
	/**
	 * Uptime recorded when a synthetic ACTION_DOWN is sent to the pager during an overdrag at
	 * either end of the header's travel.
	 */
	long downtime = -1;

	/**
	 * Any value other than 0 also makes onCreateView start with the header folded.
	 */
	public void setPageSelected(int pageSelected) {
		this.pageSelected = pageSelected;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.profile_own, container, false);

		if (getActivity() instanceof Home) {
			((Home) getActivity()).coloredBgActionBar();
		}

		Utils.setAllFontForLayout(Utils.getFont1Regular(), (ViewGroup) v);

		// Edit, following and follower buttons exist in both the expanded and collapsed header
		// blocks, because the two blocks swap, so each action is wired twice (edit three times).
		// Each action pushes a new fragment into the home container.
		v.findViewById(R.id.profile_own_expanded_edit_profile).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentsHelper.addToListAndDisplay(new ProfileEdit(), getActivity(), FragmentsHelper.HomeContainer);
			}
		});

		v.findViewById(R.id.profile_own_expanded_edit_profile_second).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentsHelper.addToListAndDisplay(new ProfileEdit(), getActivity(), FragmentsHelper.HomeContainer);
			}
		});

		v.findViewById(R.id.profile_own_collapsed_modify_profile).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentsHelper.addToListAndDisplay(new ProfileEdit(), getActivity(), FragmentsHelper.HomeContainer);
			}
		});

		v.findViewById(R.id.profile_own_expanded_following_text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FollowingListFragment list_following = new FollowingListFragment();
				// The list is bound to the current user. This cast assumes the Parse current user
				// is a UserExtended.
				list_following.setUser((UserExtended) UserExtended.getCurrentUser());
				FragmentsHelper.addToListAndDisplay(list_following, getActivity(), FragmentsHelper.HomeContainer);
			}
		});

		v.findViewById(R.id.profile_own_collapsed_following_text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FollowingListFragment list_following = new FollowingListFragment();
				list_following.setUser((UserExtended) UserExtended.getCurrentUser());
				FragmentsHelper.addToListAndDisplay(list_following, getActivity(), FragmentsHelper.HomeContainer);
			}
		});

		v.findViewById(R.id.profile_own_expanded_follower_text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FollowerListFragment list_follower = new FollowerListFragment();
				list_follower.setUser((UserExtended) UserExtended.getCurrentUser());
				FragmentsHelper.addToListAndDisplay(list_follower, getActivity(), FragmentsHelper.HomeContainer);
			}
		});

		v.findViewById(R.id.profile_own_collapsed_follower_text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FollowerListFragment list_follower = new FollowerListFragment();
				list_follower.setUser((UserExtended) UserExtended.getCurrentUser());
				FragmentsHelper.addToListAndDisplay(list_follower, getActivity(), FragmentsHelper.HomeContainer);
			}
		});

		// Screen width drives the avatar's horizontal slide in onMove and headerFold. The height
		// is only logged.
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		widthScreen = size.x;
		heightScreen = size.y;

		Log.i("screenrotation", "rotation: " + widthScreen + "   " + heightScreen + "   " + (display.getRotation() == Surface.ROTATION_180 ? "180" : "0") + " " + (display.getRotation() == Surface.ROTATION_270 ? "270" : "0"));

		// Minimum finger travel that onMoveEnded treats as a deliberate drag direction.
		mTouchSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();
		mTabHeight = Utils.dpToPx(48f);
		// Example: if dpToPx(150f) gives 300 and the action bar dimension is 112px, the header
		// travels 412px.
		mHeaderHeight = (int) (Utils.dpToPx(150f) + getResources().getDimension(R.dimen.actionBarSize));

		viewPager = (ViewPager) v.findViewById(R.id.viewpager_profile_own);
		header_profile = v.findViewById(R.id.header_profile_own);

		mViewPagerHeaderHelper = new ViewPagerHeaderHelper(getActivity(), this);

		TouchCallbackLayout touchCallbackLayout = (TouchCallbackLayout) v.findViewById(R.id.layout_profile_own);
		touchCallbackLayout.setTouchEventListener(this);

		mHeaderLayoutView = v.findViewById(R.id.header_profile_own);
		// The header starts expanded, so the collapsed block begins invisible and disabled, and
		// the pager is pushed down by the full header height to sit just below it.
		mHeaderLayoutView.findViewById(R.id.profile_own_block_detail_collapsed).setAlpha(0);
		mHeaderLayoutView.findViewById(R.id.profile_own_block_detail_collapsed).setEnabled(false);
		ViewCompat.setTranslationY(viewPager, mHeaderHeight);

		try {
			// Pages are nested fragments, so they use the child fragment manager rather than the
			// activity's.
			pager_profile = new ProfileOwnPagerAdapter(getChildFragmentManager());
			viewPager.setAdapter(pager_profile);

			// Opening directly on a non-first tab folds the header over 100 ms so that tab's
			// content is in view.
			if (pageSelected != 0) {
				headerFold(100);
			}
			viewPager.setCurrentItem(pageSelected);

			SmartTabLayout viewPagerTab = (SmartTabLayout) v.findViewById(R.id.profile_own_pager_tab);
			// Labels match the adapter's four pages. Any other position throws, which getCount
			// returning 4 keeps from happening.
			viewPagerTab.setCustomTabView(new SmartTabLayout.TabProvider() {
				@Override
				public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
					TextView text = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.tab_home_text, container, false);
					text.setTypeface(Utils.getFont1Regular());

					switch (position) {
						case 0:
							text.setText(getResources().getString(R.string.in_progress));
							break;
						case 1:
							text.setText(getResources().getString(R.string.sold));
							break;
						case 2:
							text.setText(getResources().getString(R.string.purchased));
							break;
						case 3:
							text.setText(getResources().getString(R.string.favorites));
							break;
						default:
							throw new IllegalStateException("Invalid position: " + position);
					}
					return text;
				}
			});
			// The custom tab provider is set before the pager is attached, because tabs are built
			// when setViewPager runs.
			viewPagerTab.setViewPager(viewPager);
			// Set the number of pages that should be retained to either side of the current page in the view hierarchy in an idle state.
			// Pages beyond this limit will be recreated from the adapter when needed.
			viewPager.setOffscreenPageLimit(3);

			((UserExtended) UserExtended.getCurrentUser()).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
				@Override
				public void done(ParseObject parseObject, ParseException e) {
					// Fetched object fills the header. Any exception here, such as an empty last
					// name failing at charAt(0), is caught below and leaves the remaining fields
					// unset.
					final UserExtended user = (UserExtended) parseObject;

					try {
						if (user.getAvatar() != null) {
							// The avatar file's bytes are loaded through Glide, center-cropped to
							// 200x200 and disk-cached.
							Glide.with(getContext()).load(user.getAvatar().getData()).diskCacheStrategy(DiskCacheStrategy.ALL).override(200, 200).centerCrop().into((ImageView) v.findViewById(R.id.profile_own_image));
						}

						((TextView) v.findViewById(R.id.profile_own_collapsed_username)).setText(user.getFirstName() + " " + user.getLastName().charAt(0) + ".");
						((TextView) v.findViewById(R.id.profile_own_expanded_username)).setText(user.getFirstName() + " " + user.getLastName().charAt(0) + ".");

						// Following and follower counts are two independent queries. Each writes
						// both the collapsed and expanded labels, so their arrival order does not
						// matter.
						user.getFollowing().getQuery().countInBackground(new CountCallback() {
							@Override
							public void done(int i, ParseException e) {
								((TextView) v.findViewById(R.id.profile_own_collapsed_following)).setText("" + i);
								((TextView) v.findViewById(R.id.profile_own_expanded_following)).setText("" + i);
							}
						});

						user.getFollowers().getQuery().countInBackground(new CountCallback() {
							@Override
							public void done(int i, ParseException e) {
								((TextView) v.findViewById(R.id.profile_own_collapsed_follower)).setText("" + i);
								((TextView) v.findViewById(R.id.profile_own_expanded_follower)).setText("" + i);
							}
						});

						((TextView) v.findViewById(R.id.profile_own_expanded_user_description)).setText(user.getBio());

					// With an average, the text shows one decimal and any locale comma becomes a
					// dot. For example, 3.46 becomes "3.5" in any locale. Without an average, the
					// text shows "-.-" and the bar is empty.
					if (user.getHosterRateAVG() != null) {
						((TextView) v.findViewById(R.id.profile_own_rating_text)).setText(String.format("%.1f", user.getHosterRateAVG().floatValue()).replace(",", "."));
						((RatingbarCustom) v.findViewById(R.id.profile_own_rating)).setRating(user.getHosterRateAVG().floatValue());
					} else {
						((TextView) v.findViewById(R.id.profile_own_rating_text)).setText("-.-");
						((RatingbarCustom) v.findViewById(R.id.profile_own_rating)).setRating(0);
					}

						((RatingbarCustom) v.findViewById(R.id.profile_own_rating)).setInverseColor(true);

						((TextView) v.findViewById(R.id.profile_own_rating_text)).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Both the rating text and the rating bar open the reviews list
								// for the fetched user.
								UserReviews frag_user_reviews = new UserReviews();
								frag_user_reviews.setUser(user);
								FragmentsHelper.addToListAndDisplay(frag_user_reviews, getActivity(), FragmentsHelper.HomeContainer);
							}
						});

						((RatingbarCustom) v.findViewById(R.id.profile_own_rating)).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								UserReviews frag_user_reviews = new UserReviews();
								frag_user_reviews.setUser(user);
								FragmentsHelper.addToListAndDisplay(frag_user_reviews, getActivity(), FragmentsHelper.HomeContainer);
							}
						});
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		((Home) getActivity()).transparentBgActionBar();

		return v;
	}

	@Override
	public boolean onLayoutInterceptTouchEvent(MotionEvent ev) {
		// Intercept decisions are delegated, passing header plus tab height as the helper's region
		// size.
		return mViewPagerHeaderHelper.onLayoutInterceptTouchEvent(ev, mTabHeight + mHeaderHeight);
	}

	@Override
	public boolean onLayoutTouchEvent(MotionEvent ev) {
		return mViewPagerHeaderHelper.onLayoutTouchEvent(ev);
	}

	@Override
	public boolean isViewBeingDragged(MotionEvent event) {
		// Asks the scroll listener at the current pager index whether its content is being
		// dragged. A missing listener, or any exception such as a non-Home activity, answers true.
		try {
			Home activity = (Home) getActivity();
			ScrollableListener listener = activity.getScrollableListeners().valueAt(viewPager.getCurrentItem());

			return (listener != null) ? listener.isViewBeingDragged(event) : true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	@Override
	public void onMoveStarted(float y) {
	}

	/**
	 * Count onMove calls made while the header sits at the expanded end (pull) or the folded end
	 * (push). Both are reset in onMoveEnded.
	 */
	int countPushEnd = 0;
	int countPullEnd = 0;

	@Override
	public void onMove(float y, float yDx) {
		// Proposed header translation after this move's delta. It stays between -mHeaderHeight
		// (folded) and 0 (expanded) except at the ends, where it is snapped below.
		float headerTranslationY = ViewCompat.getTranslationY(mHeaderLayoutView) + yDx;

		float xImage = ViewCompat.getTranslationX(mHeaderLayoutView.findViewById(R.id.profile_own_image));
		// Fraction folded. Example: with a 400px header and translation -200, offSet is 0.5.
		float offSet = Math.abs(headerTranslationY) / mHeaderHeight;

		int[] loc_screen = new int[2];
		mHeaderLayoutView.findViewById(R.id.profile_own_image).getLocationOnScreen(loc_screen);

		// Equal to 1 - offSet. At offSet 0.45 it reaches 0.55, the scale headerFold ends at.
		float scaleImage = 1f - Math.abs(headerTranslationY) / (float) mHeaderHeight;

		// The detail blocks swap visibility at the halfway point of the fold.
		if (offSet <= 0.5f) {
			mHeaderLayoutView.findViewById(R.id.profile_own_block_detail_collapsed).setVisibility(View.GONE);
			mHeaderLayoutView.findViewById(R.id.profile_own_block_detail_expanded).setVisibility(View.VISIBLE);

			mHeaderLayoutView.findViewById(R.id.profile_own_block_detail_collapsed).setEnabled(true);
			mHeaderLayoutView.findViewById(R.id.profile_own_block_detail_expanded).setEnabled(false);
		} else {
			mHeaderLayoutView.findViewById(R.id.profile_own_block_detail_collapsed).setVisibility(View.VISIBLE);
			mHeaderLayoutView.findViewById(R.id.profile_own_block_detail_expanded).setVisibility(View.GONE);

			mHeaderLayoutView.findViewById(R.id.profile_own_block_detail_collapsed).setEnabled(false);
			mHeaderLayoutView.findViewById(R.id.profile_own_block_detail_expanded).setEnabled(true);
		}

		// The collapsed block fades in over the last quarter of the fold. Example: offSet 0.875
		// gives alpha 0.5.
		if (offSet > 0.75f && offSet <= 1.0f)
			mHeaderLayoutView.findViewById(R.id.profile_own_block_detail_collapsed).setAlpha((offSet - 0.75f) * 4f);

		// The expanded block fades out over the first third. Example: offSet 0.2 gives alpha 0.4.
		mHeaderLayoutView.findViewById(R.id.profile_own_block_detail_expanded).setAlpha(1f - (offSet * 3f));

		if (headerTranslationY <= 0) {
			// Moving the rating block down by the header's upward offset keeps it at the same
			// place on screen.
			mHeaderLayoutView.findViewById(R.id.profile_own_block_rating).setTranslationY(-headerTranslationY);
		}

		// The avatar slides left by (w/2 - 20dp) times offSet, applied only while the result stays
		// within [-(w/2 - 40dp), 0]. Example: w 1080 with 3px per dp gives 480 * 0.5 = -240
		// (applied). At 0.9 it gives -432, which is past -420, so the last applied value stays.
		if (-((widthScreen / 2 - Utils.dpToPx(20f)) * offSet) >= -(widthScreen / 2 - Utils.dpToPx(40f)) && -((widthScreen / 2 - Utils.dpToPx(20f)) * offSet) <= 0f) {
			mHeaderLayoutView.findViewById(R.id.profile_own_image).setTranslationX(-((widthScreen / 2 - Utils.dpToPx(20f)) * offSet));
		}

		// The avatar is counter-translated to hold its screen position until it is within 20dp of
		// the fully folded offset.
		if (-headerTranslationY < mHeaderHeight - Utils.dpToPx(20f)) {
			mHeaderLayoutView.findViewById(R.id.profile_own_image).setTranslationY((int) -headerTranslationY);
		}

		// Scaling stops at 0.55, matching the folded avatar scale, so a fast drag cannot shrink it
		// further.
		if (scaleImage >= 0.55f && scaleImage <= 1f) {
			mHeaderLayoutView.findViewById(R.id.profile_own_image).setScaleX(1f - Math.abs(headerTranslationY) / (float) mHeaderHeight);
			mHeaderLayoutView.findViewById(R.id.profile_own_image).setScaleY(1f - Math.abs(headerTranslationY) / (float) mHeaderHeight);
		}

		// At or past the expanded end, the header snaps to expanded. The first such call only
		// snaps. On the second call a synthetic DOWN starts a gesture on the pager, and every call
		// after that forwards a MOVE, shifted by the header height, so the drag continues into the
		// page content.
		if (headerTranslationY >= 0) {
			headerExpand(0);

			if (countPullEnd >= 1) {
				if (countPullEnd == 1) {
					downtime = SystemClock.uptimeMillis();
					simulateTouchEvent(viewPager, downtime, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 250, y + mHeaderHeight);
				}
				simulateTouchEvent(viewPager, downtime, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 250, y + mHeaderHeight);
			}
			countPullEnd++;
		} else if (headerTranslationY <= -mHeaderHeight) {
			headerFold(0);

			if (countPushEnd >= 1) {
				if (countPushEnd == 1) {
					downtime = SystemClock.uptimeMillis();
					simulateTouchEvent(viewPager, downtime, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 250, y + mHeaderHeight);
				}
				simulateTouchEvent(viewPager, downtime, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 250, y + mHeaderHeight);
			}
			countPushEnd++;
		} else {
			// Between the ends, header and pager move instantly and together. Example: header at
			// -100 puts the pager at mHeaderHeight - 100.
			ViewCompat.animate(mHeaderLayoutView).translationY(headerTranslationY).setDuration(0).start();
			ViewCompat.animate(viewPager).translationY(mHeaderHeight + headerTranslationY).setDuration(0).start();
		}
	}

	/**
	 * Event times come from the current uptime with no meta state. The event is recycled in
	 * finally even if dispatch throws.
	 */
	private void simulateTouchEvent(View dispatcher, long downTime, long eventTime, int action, float x, float y) {
		MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);

		try {
			dispatcher.dispatchTouchEvent(motionEvent);
		} catch (Throwable t) {
			Log.e("kaede", "simulateTouchEvent error: " + t.toString());
		} finally {
			motionEvent.recycle();
		}
	}

	@Override
	public void onMoveEnded(boolean isFling, float velocityY) {
		// Resetting the counters makes the next drag that reaches an end start a fresh synthetic
		// gesture.
		countPullEnd = 0;
		countPushEnd = 0;

		float headerY = ViewCompat.getTranslationY(mHeaderLayoutView);

		// Detect idle state
		if (headerY == 0 || headerY == -mHeaderHeight) {
			// The header already rests at one end, so no settle animation is needed.
			return;
		}

		// Initial minus last Y below -slop means the finger moved down. Example: initial 500, last
		// 560 gives -60, so the header expands.
		if (mViewPagerHeaderHelper.getInitialMotionY() - mViewPagerHeaderHelper.getLastMotionY() < -mTouchSlop) {
			// Scrolling up
			headerExpand(headerMoveDuration(true, headerY, isFling, velocityY));
		} else if (mViewPagerHeaderHelper.getInitialMotionY() - mViewPagerHeaderHelper.getLastMotionY() > mTouchSlop) {
			// Scrolling down
			headerFold(headerMoveDuration(false, headerY, isFling, velocityY));
		} else if (headerY > -mHeaderHeight / 2.0f) {
			// Drags within the slop settle to the nearer end. Example: header 400, headerY -150 is
			// above -200, so it expands.
			headerExpand(headerMoveDuration(true, headerY, isFling, velocityY));
		} else {
			headerFold(headerMoveDuration(false, headerY, isFling, velocityY));
		}
	}

	/**
	 * For a fling, duration is remaining distance divided by speed in px per ms, times the
	 * damping, capped at 300. Example: expanding from -100 with a 400px header leaves 300px. At
	 * 3000 px/s that is 3 px/ms, giving 100 ms, times 1.5 for 150 ms. A zero velocity gives an
	 * infinite quotient, which is capped to 300.
	 */
	private long headerMoveDuration(boolean isExpand, float currentHeaderY, boolean isFling, float velocityY) {
		long duration = DEFAULT_DURATION;
		if (isFling) {
			duration = (long) ((isExpand ? Math.abs(mHeaderHeight) - Math.abs(currentHeaderY) : Math.abs(currentHeaderY)) / (Math.abs(velocityY) / 1000) * DEFAULT_DAMPING);
			if (duration > DEFAULT_DURATION) {
				duration = DEFAULT_DURATION;
			}
		}
		return duration;
	}

	/**
	 * Folded end state: the header moves up by its full height, the pager sits at 0, and the
	 * avatar shrinks to 0.55 and moves to the left. The collapsed block is shown at once while the
	 * alphas animate, and the helper is told the header is folded.
	 */
	private void headerFold(long duration) {
		expandedheader = false;

		ViewCompat.animate(mHeaderLayoutView).translationY(-mHeaderHeight).setDuration(duration).setInterpolator(mInterpolator).start();
		ViewCompat.animate(viewPager).translationY(0).setDuration(duration).setInterpolator(mInterpolator).start();

		ViewCompat.animate(mHeaderLayoutView.findViewById(R.id.profile_own_image)).scaleX(0.55f).scaleY(0.55f).translationX(-widthScreen / 2 + Utils.dpToPx(40f)).translationY(mHeaderHeight - Utils.dpToPx(20f)).setDuration(duration).setInterpolator(mInterpolator).start();

		mHeaderLayoutView.findViewById(R.id.profile_own_block_detail_collapsed).setVisibility(View.VISIBLE);
		mHeaderLayoutView.findViewById(R.id.profile_own_block_detail_expanded).setVisibility(View.GONE);

		mHeaderLayoutView.findViewById(R.id.profile_own_block_detail_collapsed).setEnabled(true);
		mHeaderLayoutView.findViewById(R.id.profile_own_block_detail_expanded).setEnabled(false);

		ViewCompat.animate(mHeaderLayoutView.findViewById(R.id.profile_own_block_detail_expanded)).alpha(0).setDuration(duration).setInterpolator(mInterpolator).start();
		ViewCompat.animate(mHeaderLayoutView.findViewById(R.id.profile_own_block_detail_collapsed)).alpha(1).setDuration(duration).setInterpolator(mInterpolator).start();

		ViewCompat.animate(mHeaderLayoutView.findViewById(R.id.profile_own_block_rating)).translationY(mHeaderHeight).setDuration(duration).setInterpolator(mInterpolator).start();

		mViewPagerHeaderHelper.setHeaderExpand(false);
	}

	/**
	 * Exact inverse of headerFold. It restores header, pager, avatar and rating block to
	 * translation 0, shows the expanded block, and tells the helper the header is expanded.
	 */
	private void headerExpand(long duration) {
		expandedheader = true;

		ViewCompat.animate(mHeaderLayoutView).translationY(0).setDuration(duration).setInterpolator(mInterpolator).start();
		ViewCompat.animate(viewPager).translationY(mHeaderHeight).setDuration(duration).setInterpolator(mInterpolator).start();

		ViewCompat.animate(mHeaderLayoutView.findViewById(R.id.profile_own_image)).scaleX(1f).scaleY(1f).translationX(0).translationY(0).setDuration(duration).setInterpolator(mInterpolator).start();

		mHeaderLayoutView.findViewById(R.id.profile_own_block_detail_collapsed).setVisibility(View.GONE);
		mHeaderLayoutView.findViewById(R.id.profile_own_block_detail_expanded).setVisibility(View.VISIBLE);

		mHeaderLayoutView.findViewById(R.id.profile_own_block_detail_collapsed).setEnabled(false);
		mHeaderLayoutView.findViewById(R.id.profile_own_block_detail_expanded).setEnabled(true);

		ViewCompat.animate(mHeaderLayoutView.findViewById(R.id.profile_own_block_detail_collapsed)).alpha(0).setDuration(duration).setInterpolator(mInterpolator).start();
		ViewCompat.animate(mHeaderLayoutView.findViewById(R.id.profile_own_block_detail_expanded)).alpha(1).setDuration(duration).setInterpolator(mInterpolator).start();

		ViewCompat.animate(mHeaderLayoutView.findViewById(R.id.profile_own_block_rating)).translationY(0).setDuration(duration).setInterpolator(mInterpolator).start();

		mViewPagerHeaderHelper.setHeaderExpand(true);
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// When the support library supplies no animation but a resource id was given, it is loaded
		// here. The view uses a hardware layer only while the animation runs and drops it when the
		// animation ends.
		Animation animation = super.onCreateAnimation(transit, enter, nextAnim);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (animation == null && nextAnim != 0) {
				animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
			}

			if (animation != null) {
				getView().setLayerType(View.LAYER_TYPE_HARDWARE, null);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						getView().setLayerType(View.LAYER_TYPE_NONE, null);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
			}
		}

		return animation;
	}

	/**
	 * Pages are built through each page class's newInstance with their position. Tab titles come
	 * from the tab provider, not from this adapter.
	 */
	private class ProfileOwnPagerAdapter extends FragmentPagerAdapter {
		public ProfileOwnPagerAdapter(android.support.v4.app.FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getItemPosition(Object object) {
			// Reporting every item as gone makes the pager destroy and re-add all pages whenever
			// notifyDataSetChanged runs.
			return POSITION_NONE;
		}

		@Override
		public android.support.v4.app.Fragment getItem(int position) {
			// FragmentPagerAdapter calls this only when no fragment is already attached for the
			// position.
			Log.i("GETITEM", "GETITEM " + position);

			Fragment fragment;
			switch (position) {
				case 0:
					fragment = OnSale.newInstance(position);
					break;
				case 1:
					fragment = Sold.newInstance(position);
					break;
				case 2:
					fragment = Purchased.newInstance(position);
					break;
				case 3:
					fragment = Favorite.newInstance(position);
					break;
				default:
					// A blank fragment is returned for positions outside 0..3, which getCount
					// prevents.
					fragment = new Fragment();
			}

			return fragment;
		}

		@Override
		public int getCount() {
			// Must stay equal to the number of cases in the tab provider, which throws for any
			// other position.
			return 4;
		}
	}
}
