/*
 * Builds the signed-in user's own profile screen: a square photo pager with dot indicators, a
 * karma gauge, a premium block, dictionary-backed profile fields and an interest grid.
 * onCreateView takes the user from the account service, or reloads it by saved id after a restore,
 * then wires the pager and dots and calls refreshAndUpdateUi. refreshAndUpdateUi fills every view
 * on the UI thread and ends with updatePhotoUI, which rebuilds the pager only when the photo list
 * changed. onResume re-initialises the user in the background and redraws afterwards, and
 * onBackEvent redraws when this screen comes back to the front. The selected photo index is shared
 * by the pager listener, saved state and setupBottomDots.
 */
package com.garbetro.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.sebbia.Model;
import com.garbetro.adapter.IBuyPremiumCallback;
import com.garbetro.adapter.ProfilePhotoViewPagerAdapter;
import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.data.GarbeTroResponse;
import com.garbetro.data.Photo;
import com.garbetro.data.user.User;
import com.garbetro.util.LPAsyncTask;
import com.garbetro.view.KarmaRoundView;
import com.garbetro.view.LPViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the current user's own profile.
 */
public class MyProfileFragment extends BaseFragment{
	/**
	 * Stays null when neither the account service nor saved state supplies a user, in which case
	 * refreshAndUpdateUi draws nothing.
	 */
	private User user;
	private LPViewPager photoPager;
	private ProfilePhotoViewPagerAdapter userAlbumPhotoAdapter;
	private KarmaRoundView karmometr;
	private ImageView userAvatar;
	
    private LinearLayout dotsLayout;
    private TextView[] dots;
    
    private boolean profileIsReady = false;
    /**
     * Screen width in pixels, used as both width and height of the pager and the stub image so
     * photos show as a full-width square.
     */
    private int avatarSize;
    private int cellWidth;
    
    // for later screen rotation
    private int currentSelectedIndex;

    private WeakReference<Fragment> currentFragment;
	/**
	 * avatarSize is read once here, so a 1080-pixel-wide screen gives a 1080 x 1080 pager for this
	 * instance's lifetime.
	 */
	public MyProfileFragment(){
		avatarSize = GarbeTroApplication.getInstance().displayMetrics.widthPixels;
		currentSelectedIndex = 0;
		currentFragment = new WeakReference<Fragment>(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// track current fragment
		GarbeTroApplication.sendGoogleAnalyticsScreenView("My profile");
		
		// The account service is the first source; the saved id below is used only when it returns
		// null.
		user = GarbeTroApplication.getInstance().getAccountService().getUser();
		
		// if user was destroyed and restored by Android
		if(savedInstanceState != null){
			if(savedInstanceState.containsKey("user_id")  && user == null){
				// The containsKey check guards the 0 default, and initORMData runs before the
				// restored user is used.
				User restoredUser = Model.load(User.class, savedInstanceState.getLong("user_id", 0) );
				if(restoredUser != null){
					restoredUser.initORMData();
					user = restoredUser;
				}
			}
			// Falls back to the current value (0 from the constructor) when no index was saved.
			this.currentSelectedIndex = savedInstanceState.getInt("currentSelectedIndex", this.currentSelectedIndex);
		}
		
		root = inflater.inflate(R.layout.fragment_my_profile, null);
		View topMaskBar = root.findViewById(R.id.top_mask_bar);
		
		// From KitKat on the status bar height is added, e.g. a 56 px action bar plus a 24 px
		// status bar gives an 80 px mask; earlier versions use the action bar height alone.
		final int navigationBarHeight = GarbeTroApplication.getInstance().getActionBarHeight() + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? GarbeTroApplication.getStatusBarHeight(UserHomeActivity.getInstance()) : 0);
		topMaskBar.getLayoutParams().height = navigationBarHeight;
		
		// Publishes this view as the activity's current root through a static field, so other
		// screens see it.
		UserHomeActivity.currentInflatedRoot = root;
		
		dotsLayout = (LinearLayout) root.findViewById(R.id.layoutDots);
        photoPager = (LPViewPager) root.findViewById(R.id.user_photoalbum_view_pager);
    	photoPager.getLayoutParams().width = avatarSize;
    	photoPager.getLayoutParams().height = avatarSize;
    	// Keeps the dots and currentSelectedIndex in step with swipes, so saved state records the
    	// photo actually shown.
    	photoPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {				
				setupBottomDots(userAlbumPhotoAdapter.getCount(), position);
				currentSelectedIndex = position;
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
        
        userAlbumPhotoAdapter = new ProfilePhotoViewPagerAdapter(getActivity(), root, this, photoPager,  GarbeTroApplication.getInstance().getDefaultBigPhotoStubResId(user) );
        
        userAlbumPhotoAdapter.setMode(ProfilePhotoViewPagerAdapter.SHOW_MODE_VIEW_MY_PROFILE);
        userAlbumPhotoAdapter.setUser(user);
        photoPager.setAdapter(userAlbumPhotoAdapter);
        
		userAlbumPhotoAdapter.setPhotoStubResId(GarbeTroApplication.getInstance().getDefaultBigPhotoStubResId(user));
		// With a null user the adapter gets no photos, so the dot row below is left empty.
		if(user != null)
			userAlbumPhotoAdapter.setPhotos(user.getSortedPhotoList());
		userAlbumPhotoAdapter.notifyDataSetChanged();

		// The restored index is applied before the dots are drawn so both show the same photo.
		photoPager.setCurrentItem(currentSelectedIndex);
		this.setupBottomDots(userAlbumPhotoAdapter.getCount(), currentSelectedIndex);
		
		refreshAndUpdateUi();
		
		root.findViewById(R.id.button_edit_profile).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing the flag after adding the editor blocks a second tap from adding
				// another one until something calls setAllowItemClick(true).
				if(isAllowItemClick()){
					UserHomeActivity.addFragment(new EditMyProfileFragment(),
							UserHomeActivity.EDIT_MY_PROFILE_TAG, false);
					setAllowItemClick(false);
				}
			}
		});
		
		// default avatar stub
		ImageView defaultAvatar = (ImageView) root.findViewById(R.id.no_photo_stub);
		// The stub uses the same square size as the pager.
		defaultAvatar.getLayoutParams().width = avatarSize;
		defaultAvatar.getLayoutParams().height = avatarSize;
		defaultAvatar.setImageResource(GarbeTroApplication.getInstance().getDefaultBigPhotoStubResId(user));
		
		return root;
	}

	/**
	 * Returns early when detached from an activity; runOnUiThread lets callers on any thread, such
	 * as the purchase callback, trigger a redraw.
	 */
	private void refreshAndUpdateUi(){
		if(getActivity() == null) return;
		if(user != null)
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Log.v("TEST", "user:"+user.name + " user.smileRatingIn:"+user.smileRatingIn);
					
					final TextView profileName = ((TextView)root.findViewById(R.id.profile_user_name));
					// Age is appended only from 18 up, e.g. "name, 25", while an age of 17 shows
					// the name alone.
					profileName.setText(user.name+ (user.age < 18 ? "" : ", "+user.age));

					// init city name
					((TextView)root.findViewById(R.id.city_name)).setText(user.countryName+", "+user.cityName);
					
					karmometr = (KarmaRoundView) root.findViewById(R.id.karmometr);
					// The gauge starts at -90 degrees and its progress is smileRatingIn;
					// invalidate forces a redraw with the new values.
					karmometr.setBackColor(0xfff7f7f7);
					karmometr.setStartAngle(-90);
					karmometr.setOffsetAngle(0);
					karmometr.setRowWidth(6);
					karmometr.setDirection(1);
					karmometr.setProgress(user.smileRatingIn);
					karmometr.invalidate();
					// The rating is truncated to a whole percent, e.g. 0.734 becomes 73; a value
					// of 0 or less leaves the label's existing text.
					int iKarma = (int)(user.smileRatingIn*100);
					if(iKarma > 0)
						((TextView)root.findViewById(R.id.rating_score)).setText(String.valueOf(iKarma)+"%");
					
					((TextView)root.findViewById(R.id.rating_string)).setText(getString(R.string.str_rating_string_stub, getString(R.string.str_rating_you), user.likesIn, user.likesIn + user.dislikesIn));
					
					((TextView)root.findViewById(R.id.premium_desc_container)).setText(!user.isStar ? R.string.str_my_profile_vip_status_descr_no : R.string.str_my_profile_vip_status_descr_yes);
					// The buy button and the premium info block are exclusive: exactly one is
					// visible depending on isStar.
					root.findViewById(R.id.buy_premium_button).setVisibility(user.isStar ? View.GONE : View.VISIBLE);
					root.findViewById(R.id.premium_info_container).setVisibility(user.isStar ? View.VISIBLE : View.GONE);
					if(user.isStar){
						String premiumExpiredRemaining = user.getPremiumExpireDate();
						((TextView)root.findViewById(R.id.premium_expire_time)).setText(premiumExpiredRemaining);
					}
					else {
						// The purchase listener is attached only for non-premium users, the only
						// case where the button is visible.
						root.findViewById(R.id.buy_premium_button).setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								IBuyPremiumCallback buyCallback = new IBuyPremiumCallback() {
									
									@Override
									public void onSuccess() {
										Log.v("TEST","onSuccess" );
										// On success the local user is marked premium, the VIP
										// subscription screen is closed if it is the current one,
										// and the redraw then hides the buy button; onFailed only
										// logs.
										user.isStar = true;
										
										if(UserHomeActivity.getInstance() != null && UserHomeActivity.fragment instanceof SubscriptionsVIPFragment)
											UserHomeActivity.getInstance().onBackPressed();
										
										
										refreshAndUpdateUi();
										
									}
									
									@Override
									public void onFailed() {
										Log.v("TEST","onFailed" );
										
									}
								};
								
								GarbeTroApplication.getInstance().getAccountService().requestBuyVip(buyCallback, true);
								
								
							}
						});
					}
					
					((TextView)root.findViewById(R.id.personal_info)).setText(GarbeTroApplication.getInstance().getUserPersonalInfo(user));	
					
					// Each field below follows one rule: 0 means unset and shows the "not set"
					// string, otherwise the name is looked up by dictionary key, value and the
					// user's gender.
					if(user.marital != 0)
						((TextView)root.findViewById(R.id.marital_status)).setText(GarbeTroApplication.getInstance().getProfileDictionaryOptionNameByID("marital", user.marital, user.gender, false));
					else ((TextView)root.findViewById(R.id.marital_status)).setText(R.string.str_profile_not_set);
					
					if(user.orientation != 0)
						((TextView)root.findViewById(R.id.sex_orientation)).setText(GarbeTroApplication.getInstance().getProfileDictionaryOptionNameByID("orientation", user.orientation, user.gender, false));
					else  ((TextView)root.findViewById(R.id.sex_orientation)).setText(R.string.str_profile_not_set);
					
					if(user.searchType != 0)
						((TextView)root.findViewById(R.id.dating_aim)).setText(GarbeTroApplication.getInstance().getProfileDictionaryOptionNameByID("search_type", user.searchType, user.gender, false));
					else ((TextView)root.findViewById(R.id.dating_aim)).setText(R.string.str_profile_not_set);
					
					if(user.materialSupport != 0)
						((TextView)root.findViewById(R.id.material_support)).setText(GarbeTroApplication.getInstance().getProfileDictionaryOptionNameByID("material_support", user.materialSupport, user.gender, false));
					else ((TextView)root.findViewById(R.id.material_support)).setText(R.string.str_profile_not_set);
					
					if(user.children != 0)
						((TextView)root.findViewById(R.id.children)).setText(GarbeTroApplication.getInstance().getProfileDictionaryOptionNameByID("children", user.children, user.gender, false));
					else ((TextView)root.findViewById(R.id.children)).setText(R.string.str_profile_not_set);
					
					if(user.drink != 0)
						((TextView)root.findViewById(R.id.alcohol)).setText(GarbeTroApplication.getInstance().getProfileDictionaryOptionNameByID("drink", user.drink, user.gender, false));
					else ((TextView)root.findViewById(R.id.alcohol)).setText(R.string.str_profile_not_set);
					
					if(user.circumstance != 0)
						((TextView)root.findViewById(R.id.income)).setText(GarbeTroApplication.getInstance().getProfileDictionaryOptionNameByID("circumstance", user.circumstance, user.gender, false));
					else ((TextView)root.findViewById(R.id.income)).setText(R.string.str_profile_not_set);
					
					if(user.home != 0)
						((TextView)root.findViewById(R.id.living)).setText(GarbeTroApplication.getInstance().getProfileDictionaryOptionNameByID("home", user.home, user.gender, false));
					else ((TextView)root.findViewById(R.id.living)).setText(R.string.str_profile_not_set);
					
					if(user.hasCar != 0)
						((TextView)root.findViewById(R.id.car_availability)).setText(GarbeTroApplication.getInstance().getProfileDictionaryOptionNameByID("car", user.hasCar, user.gender, false));
					else ((TextView)root.findViewById(R.id.car_availability)).setText(R.string.str_profile_not_set);
					
					if(user.hasPlaceForMeet != 0)
						((TextView)root.findViewById(R.id.place_for_meet)).setText(GarbeTroApplication.getInstance().getProfileDictionaryOptionNameByID("place_for_meet", user.hasPlaceForMeet, user.gender, false));
					else ((TextView)root.findViewById(R.id.place_for_meet)).setText(R.string.str_profile_not_set);

					// The interest block is hidden entirely when the list is empty.
					if(user.interestsList.size() > 0){
						root.findViewById(R.id.interests_title).setVisibility(View.VISIBLE);
						root.findViewById(R.id.interests_list).setVisibility(View.VISIBLE);
						
						ArrayList<Pair<Integer, String>> interestList = new ArrayList<Pair<Integer,String>>();
						// Holds the list's lock while copying, so other code that locks the same
						// list cannot change it mid-iteration.
						synchronized (user.interestsList) {
							for(Integer code : user.interestsList){
								interestList
								.add(new Pair<Integer, String>(code, GarbeTroApplication.getInstance()
																														.getProfileDictionaryOptionNameByID("new_interests", code, user.gender, false))
								);
							}
						}
							
						RecyclerView interests = (RecyclerView) root.findViewById(R.id.interests_list);
						interests.setAdapter(new InterestsListAdapter(interestList));
						interests.setHasFixedSize(true);
						// Three columns; nested scrolling is off so the grid scrolls with the
						// enclosing page rather than on its own.
						interests.setLayoutManager(new GridLayoutManager(getActivity(), 3));
						interests.setNestedScrollingEnabled(false);
						
					}
					else {
						root.findViewById(R.id.interests_title).setVisibility(View.GONE);
						root.findViewById(R.id.interests_list).setVisibility(View.GONE);
					}
					// Runs last, after all text fields are set.
					updatePhotoUI();
				}
			});

	}
	
	
	/**
	 * Compares the user's sorted photos with the adapter by count and then URL by URL; only on a
	 * difference does it reload the adapter and jump back to the first photo, so an unchanged list
	 * keeps the viewer's position. E.g. three photos with the same URLs cause no change, while
	 * adding a fourth changes the count and resets to index 0.
	 */
	public synchronized void updatePhotoUI(){

		// The count check also catches the adapter holding more photos than the list, which the
		// loop alone would miss.
		boolean photosDiffer =  user.getSortedPhotoList().size() != userAlbumPhotoAdapter.getCount();
		List<Photo> photos = user.getSortedPhotoList();
		for(int i=0; i < photos.size(); i++){
			Photo p = photos.get(i);
			if(i < userAlbumPhotoAdapter.getCount()) {
				Photo adapterPhoto = userAlbumPhotoAdapter.getItems().get(i);
				// Same position but a different URL counts as a change, so reordering also
				// triggers a rebuild.
				if(!p.photoUrl.equals(adapterPhoto.photoUrl)){
					photosDiffer =  true;
					break;
				}
			}
			else {
				photosDiffer =  true;
				break;
			}
		}
		
		if(photosDiffer) {
			userAlbumPhotoAdapter.setPhotos(user.getSortedPhotoList());
			userAlbumPhotoAdapter.notifyDataSetChanged();					
			photoPager.setCurrentItem(0);
			currentSelectedIndex = 0;
			setupBottomDots(userAlbumPhotoAdapter.getCount(), currentSelectedIndex);
			
		}
		
	}

	/**
	 * Exposes the inflated layout built in onCreateView.
	 */
	public View getRoot(){
		return root;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setUpActionBar();
		// initUser(true) runs off the main thread; onPostExecute then redraws from the user object
		// held in the field, ignoring the response.
		new LPAsyncTask<Void, Void, GarbeTroResponse>(null) {
			
			@Override
			protected GarbeTroResponse doInBackground(Void... params) {
				return GarbeTroApplication.getInstance().getAccountService().initUser(true); 
			}
			
			@Override
			protected void onPostExecute(GarbeTroResponse result) {
				super.onPostExecute(result);
				// draw profile again
				profileIsReady = true;
				refreshAndUpdateUi();
			}
		}.executeInThreadPool();
	}
	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The id is saved only for a user with a database id; the photo index is always saved.
		if(user != null && user.getId() != null)
			outState.putLong("user_id", user.getId());
		
		outState.putInt("currentSelectedIndex", this.currentSelectedIndex);
	}
	
	
	/**
	 * Rebuilds every dot from scratch on each call; a count of 0 leaves the row empty, and for any
	 * larger count the index must be below count.
	 */
	private void setupBottomDots(int count, int currentSelectIndex){
        dots = new TextView[count];

        dotsLayout.removeAllViews();
        for(int i=0; i< dots.length; i++){
            dots[i] = new TextView(UserHomeActivity.getInstance());
            // Each dot is a bullet character rendered as text.
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(25);
            dots[i].setTextColor(0xfffafafa);
            
            // Each dot gets an 11 dp slot.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(GarbeTroApplication.getInstance().convertDPtoPX(11),
            			LinearLayout.LayoutParams.WRAP_CONTENT);
            
            dots[i].setLayoutParams(params);
            
            dotsLayout.addView(dots[i]);
        }

        if(dots.length > 0){
        	// The selected dot grows from 25 to 35 and shifts 2 dp left to stay centred in its
        	// slot.
        	dots[currentSelectIndex].setTextSize(35);
        	dots[currentSelectIndex].setTranslationX(-GarbeTroApplication.getInstance().convertDPtoPX(2));
        	dots[currentSelectIndex].setTranslationY(GarbeTroApplication.getInstance().convertDPtoPX(0));
        }
    }


	/**
	 * Restores the action bar and redraws when this screen returns, so changes made to the shared
	 * user object elsewhere show up.
	 */
	@Override
	public void onBackEvent() {
		setUpActionBar();
		refreshAndUpdateUi();
	}

	@Override
	public void cleanUp() {
		
	}
	
	/**
	 * Replaces the action bar with a transparent custom view titled for the profile, with a
	 * settings icon guarded by the same click flag as the edit button.
	 */
	public void setUpActionBar(){
		ViewGroup v = (ViewGroup) getLayoutInflater().inflate(R.layout.action_bar_common,null);
		ActionBar actionBar = UserHomeActivity.getInstance().getSupportActionBar();
		actionBar.show();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(v);
		actionBar.setBackgroundDrawable(null);
		v.findViewById(R.id.action_bar_root).setBackgroundResource(android.R.color.transparent);
		((TextView)v.findViewById(R.id.center_title)).setText(R.string.str_user_profile);
		
		ImageView rightIcon = ((ImageView)v.findViewById(R.id.right_action_icon));
		((View)rightIcon.getParent()).setVisibility(View.VISIBLE);
		rightIcon.setImageResource(R.drawable.icon_profile_settings);
		((View)rightIcon.getParent()).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isAllowItemClick()){
					UserHomeActivity.addFragment(
							new SettingsFragment(),
							UserHomeActivity.SETTINGS_TAG,
							false);
					setAllowItemClick(false);
				}
			}
		});
		
		// Zero padding lets content draw under the transparent bar, which is why onCreateView
		// sizes the top mask to the bar height.
		UserHomeActivity.getInstance().frame.setPadding(0, 0, 0, 0);
		GarbeTroApplication.switchTitleBar(getActivity(), false);
		
		if(UserHomeActivity.getInstance().bottomMenuView != null)
			UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows (interest code, display name) pairs in the grid; the code picks the icon and the name
	 * becomes the label.
	 */
	private class InterestsListAdapter extends RecyclerView.Adapter<InterestsListAdapter.ViewHolder>{ 
		
		
	 private final LayoutInflater mInflater;
	 private ArrayList<Pair<Integer, String>> interests;
	    
	    public InterestsListAdapter(ArrayList<Pair<Integer, String>> items){
	        this.interests = items;
	        this.mInflater = (LayoutInflater) MyProfileFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        
	    }

	    public ArrayList<Pair<Integer, String>> getItems(){
	        return interests;
	    }

	    @Override
	    public int getItemCount(){
	    	return interests.size();
	    }

	    public Pair<Integer, String> getItem(int position){
	    	// Returns null for an empty list or a position at or past the end, which
	    	// onBindViewHolder skips.
	    	return getItemCount() == 0 ? null : position < getItemCount() ? interests.get(position) : null;
	    }

	    @Override
	    public long getItemId(int position){
	        // Ids are positions, so they change whenever the list order changes.
	        return position;
	    }

	    @Override
	    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType){
	        View v = mInflater.inflate(R.layout.view_row_interest_item, viewGroup, false);
	        return new ViewHolder(v);
	    }

	    @Override
	    public void onBindViewHolder(ViewHolder viewHolder, int position){
	    	Pair<Integer, String> item = getItem(position);
	        if(item != null){
	            // The icon is found by drawable name, "icon_interest_" followed by a dictionary
	            // name looked up with extra flags, in the package named by a string resource.
	            viewHolder.icon.setImageResource(getActivity().getResources().getIdentifier("icon_interest_"+GarbeTroApplication.getInstance().getProfileDictionaryOptionNameByID("new_interests", item.first, user.gender, true, true), "drawable",  getActivity().getResources().getString(R.string.package_name_for_resources)));
	            viewHolder.label.setText(String.valueOf(item.second));
	        }
	    }

	    /**
	     * Caches the icon and label views so each bind avoids a findViewById.
	     */
	    public class ViewHolder extends RecyclerView.ViewHolder{
	        ImageView icon;
	        TextView label;
	        public ViewHolder(View itemView) {
				super(itemView);
				icon = (ImageView) itemView.findViewById(R.id.interest_icon);
				label = (TextView) itemView.findViewById(R.id.interest_label);
			}
	    }
	}
}
