/*
 * Shows a three-tab search screen: a `DatingsFragment` on the left, and two `SympathyFragment`
 * instances (modes 0 and 1) in the center and on the right. Each sits in its own child container,
 * and only the selected container is visible. A tab press goes through `onTabClick`, which updates
 * `currentSelectedTab`, restyles the buttons, swaps container visibility, reloads that tab's data
 * and rebuilds the action bar. The selected tab survives recreation through the
 * "selected_tab_index" bundle key. The dating tab opens `SearchSettingsFragment`, which sets
 * `datingSearchSettingIsUpdated` after a successful save so the dating list reloads.
 */
package com.garbetro.ui;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;

public class SearchBaseFragment extends BaseFragment  {

	private static final String TAG = SearchBaseFragment.class.getCanonicalName();
	private DatingsFragment datingFragment;

	/**
	 * Tab indices 0, 1 and 2 are used both for selection state and as indexes into
	 * `swipeViewsArray`.
	 */
	private static final int LEFT_TAB = 0;
	private static final int CENTER_TAB = LEFT_TAB + 1;
	private static final int RIGHT_TAB = CENTER_TAB + 1;

	private TextView leftTabButton, centerTabButton, rightTabButton;

	/**
	 * Set to true by `SearchSettingsFragment` after a save. It is cleared once the dating list has
	 * been reset, either here in `onTabClick` or in `onBackEvent`.
	 */
	public boolean datingSearchSettingIsUpdated = false;
	protected int currentSelectedTab = 0;
	
	public SearchBaseFragment() {
		super();
		isRootFragment = true;
	}

	/**
	 * Holds one container view per tab, indexed by the tab constants, so that
	 * `setSwipeViewVisibility` can show exactly one of them.
	 */
	View[] swipeViewsArray = new View[3];
	public int selectedTabTextColor = 0xFF37242E;
	public int unselectedTabTextColor = Color.WHITE;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		root = inflater.inflate(R.layout.fragment_search_base, null);
		UserHomeActivity.currentInflatedRoot = root;
		// Restores the tab stored by `onSaveInstanceState`; the dating tab is the default for a
		// fresh start.
		if (savedInstanceState != null && savedInstanceState.containsKey("selected_tab_index")) {
			currentSelectedTab = savedInstanceState.getInt("selected_tab_index", LEFT_TAB);
		} else {
			currentSelectedTab = LEFT_TAB;
		}
		leftTabButton = (TextView) root.findViewById(R.id.left_tab);
		centerTabButton = (TextView) root.findViewById(R.id.center_tab);
		rightTabButton = (TextView) root.findViewById(R.id.right_tab);
		
		// Each tab reacts on `ACTION_DOWN`, so it selects on finger press rather than on release.
		// Returning true consumes every touch event for the button.
		leftTabButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					currentSelectedTab = LEFT_TAB;
					onTabClick(currentSelectedTab);
				}
				return true;
			}
		});
		centerTabButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					currentSelectedTab = CENTER_TAB;
					onTabClick(currentSelectedTab);
				}
				return true;
			}
		});
		rightTabButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					currentSelectedTab = RIGHT_TAB;
					onTabClick(currentSelectedTab);
				}
				return true;
			}
		});
		
		
		// Needs the three button fields assigned above, since it only restyles the buttons.
		switchTabs();
	
		
		swipeViewsArray[LEFT_TAB] = root.findViewById(R.id.dating_game_container);
		swipeViewsArray[CENTER_TAB] = root.findViewById(R.id.liked_container);
		swipeViewsArray[RIGHT_TAB] = root.findViewById(R.id.i_like_container);
		

		// A new set of child fragments is added every time the view is created. Each is tagged
		// with the `UserHomeActivity` tag constants so it can be found by tag.
		FragmentTransaction transaction = this.getChildFragmentManager()
				.beginTransaction();

		datingFragment = new DatingsFragment();
		likedMeFragment = new SympathyFragment();
		likedMeFragment.setMode(0);
		iLikeFragment = new SympathyFragment();
		iLikeFragment.setMode(1);

		transaction.add(R.id.dating_game_container, datingFragment,
				UserHomeActivity.DATINGS_TAG);
		transaction.add(R.id.liked_container, likedMeFragment,
				UserHomeActivity.I_LIKED_TAG);
		transaction.add(R.id.i_like_container, iLikeFragment,
				UserHomeActivity.I_LIKE_TAG);
		// `commitAllowingStateLoss` does not throw if state has already been saved; in that case
		// the additions are simply not recorded in the saved state.
		transaction.commitAllowingStateLoss();
		// Called after the containers are looked up, so the restored tab's container is the one
		// shown.
		setSwipeViewVisibility(currentSelectedTab);

		return root;
	}

	private SympathyFragment likedMeFragment;
	private SympathyFragment iLikeFragment;

	/**
	 * The dating tab reloads only when search settings changed since its last reset. The two
	 * sympathy tabs reload on every press. For example, pressing the center tab twice calls
	 * `likedMeFragment.resetData()` twice.
	 */
	protected void onTabClick(int index) {
		currentSelectedTab = index;
		switchTabs();
		setSwipeViewVisibility(currentSelectedTab);
		if (index == LEFT_TAB) {
			if (datingSearchSettingIsUpdated) {
				datingFragment.resetData();
				datingSearchSettingIsUpdated = false;
			}
		} else if (index == CENTER_TAB) {
			likedMeFragment.resetData();
		} else if (index == RIGHT_TAB) {
			iLikeFragment.resetData();
		}
		setUpActionBar();
	}


	/**
	 * The parameter shadows the field of the same name; only the argument decides which container
	 * stays visible.
	 */
	private void setSwipeViewVisibility(int currentSelectedTab) {
		if (currentSelectedTab == LEFT_TAB) {
			swipeViewsArray[LEFT_TAB].setVisibility(View.VISIBLE);
			swipeViewsArray[CENTER_TAB].setVisibility(View.GONE);
			swipeViewsArray[RIGHT_TAB].setVisibility(View.GONE);
		} else if (currentSelectedTab == CENTER_TAB) {
			swipeViewsArray[LEFT_TAB].setVisibility(View.GONE);
			swipeViewsArray[CENTER_TAB].setVisibility(View.VISIBLE);
			swipeViewsArray[RIGHT_TAB].setVisibility(View.GONE);
		} else if (currentSelectedTab == RIGHT_TAB) {
			swipeViewsArray[LEFT_TAB].setVisibility(View.GONE);
			swipeViewsArray[CENTER_TAB].setVisibility(View.GONE);
			swipeViewsArray[RIGHT_TAB].setVisibility(View.VISIBLE);
		}
	}

	/**
	 * First puts every button in its inactive look, then applies the active look to the selected
	 * one. The center button's background is set only in the branches below. When a side tab is
	 * active, it gets an inactive variant matching that side (`_left` or `_right`).
	 */
	private void switchTabs() {
		// inactive colors
		leftTabButton.setBackgroundResource(R.drawable.tab_button_left_inactive);
		leftTabButton.setTextColor(unselectedTabTextColor);
		centerTabButton.setTextColor(unselectedTabTextColor);
		rightTabButton.setBackgroundResource(R.drawable.tab_button_right_inactive);
		rightTabButton.setTextColor(unselectedTabTextColor);

		// active colors
		if (currentSelectedTab == LEFT_TAB) {
			leftTabButton.setBackgroundResource(R.drawable.tab_button_left_active);
			centerTabButton.setBackgroundResource(R.drawable.tab_button_center_inactive_left);
			leftTabButton.setTextColor(selectedTabTextColor);
		} else if (currentSelectedTab == CENTER_TAB) {
			centerTabButton.setBackgroundResource(R.drawable.tab_button_center_active);
			centerTabButton.setTextColor(selectedTabTextColor);
		} else if (currentSelectedTab == RIGHT_TAB) {
			rightTabButton.setBackgroundResource(R.drawable.tab_button_right_active);
			centerTabButton.setBackgroundResource(R.drawable.tab_button_center_inactive_right);
			rightTabButton.setTextColor(selectedTabTextColor);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.v("TEST","clear onConfigurationChanged");
	}

	@Override
	public void cleanUp() {
	}

	@Override
	public void onResume() {
		super.onResume();
		setUpActionBar();
	}

	@Override
	public void onBackEvent() {
		super.onBackEvent();
		// On return from search settings while the dating tab is showing, the search is refreshed
		// and reset at once. Clearing the flag stops `onTabClick` from resetting the data a second
		// time.
		if (UserHomeActivity.SEARCH_SETTINGS_TAG.equals(previousFragmentTAG) && currentSelectedTab==LEFT_TAB) {
			datingFragment.refreshSearch();
			datingFragment.resetData();
			datingSearchSettingIsUpdated = false;
			}
		setUpActionBar();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the key that `onCreateView` reads back to restore the tab.
		outState.putInt("selected_tab_index", currentSelectedTab);
	}
	
	public void setUpActionBar() {
		// Only acts while this fragment is the activity's current fragment, so a late `onResume`
		// or back event cannot overwrite another screen's action bar.
		if (UserHomeActivity.getInstance() == null || !(UserHomeActivity.fragment instanceof SearchBaseFragment)) return;

		LayoutInflater mInflater=this.getLayoutInflater();
		// A fresh custom view is inflated on each call and replaces the previous one, so listeners
		// are rebound every time.
		ViewGroup v = (ViewGroup)mInflater.inflate(R.layout.action_bar_common, null);
		ActionBar ab = UserHomeActivity.getInstance().getSupportActionBar();
		ab.show();
		ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayShowTitleEnabled(false);
		ab.setDisplayHomeAsUpEnabled(false);
		ab.setDisplayShowCustomEnabled(true);
		ab.setCustomView(v); 
	    TextView title=(TextView) v.findViewById(R.id.center_title);
	    title.setText(R.string.str_action_bar_menu_title_people_nearby);
	    
	    // Top padding is the action bar height, plus the status bar height on KitKat and later.
	    // For example, with a 168 px bar and a 72 px status bar, it is 240 px on KitKat or newer
	    // and 168 px on older versions.
	    UserHomeActivity.getInstance().frame.setPadding(0,
          	  GarbeTroApplication.getInstance().getActionBarHeight()+(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT?GarbeTroApplication.getStatusBarHeight(UserHomeActivity.getInstance()):0), 0, 0);

		// Only the dating tab gets the search-settings action; on the other tabs the right icon is
		// left as the layout defines it.
		if(currentSelectedTab==LEFT_TAB) {
			ImageView img = (ImageView)v.findViewById(R.id.right_action_icon);
			((View)img.getParent()).setVisibility(View.VISIBLE);
			img.setImageResource(R.drawable.icon_search_settings);
			((View)img.getParent()).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The allow-click flag is turned off after the fragment is added, so repeated
					// taps cannot push several settings screens.
					if (isAllowItemClick()) {
						SearchSettingsFragment ssf = new SearchSettingsFragment();
						// The parent reference lets the settings screen set
						// `datingSearchSettingIsUpdated` on this fragment after saving.
						ssf.setParentFragment(SearchBaseFragment.this);
						// `NORMAL` mode hides the distance slider on the settings screen.
						ssf.setMode(SearchSettingsFragment.SEARCH_SETTINGS_MODE_NORMAL);
						UserHomeActivity.addFragment(ssf, UserHomeActivity.SEARCH_SETTINGS_TAG, false);
						setAllowItemClick(false);
					}
				}
			});
		} 
		GarbeTroApplication.switchTitleBar(getActivity(), false);
		// Shows the bottom menu, which `SearchSettingsFragment.setUpActionBar` hides.
		if (UserHomeActivity.getInstance().bottomMenuView != null) {
			UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.VISIBLE);
		}
	}

	public DatingsFragment getDatingFragment() {
		return datingFragment;
	}
}
