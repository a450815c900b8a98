/*
 * Pages through one user's photos in a ViewPager, with an extra leading page for the user's big
 * avatar when the mode is SHOW_MODE_WITH_CHAT_PAGE. setUser must be called before pages are built,
 * because instantiateItem reads the user's gender and avatar. Each page loads its image over a
 * gender-based stub and retries failed loads from its own listener. Tapping a page opens the
 * user's profile if the parent fragment still allows item clicks.
 */
package com.garbetro.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.garbetro.app.R;
import com.garbetro.backend.image.ImageLoaderHelper;
import com.garbetro.backend.image.ImageLoadingListener;
import com.garbetro.data.Photo;
import com.garbetro.data.user.AbstractUser;
import com.garbetro.ui.BaseFragment;
import com.garbetro.ui.OtherUserProfileFragment;
import com.garbetro.ui.UserHomeActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DatingViewPagerAdapter extends PagerAdapter {

	private List<Photo> mPhotos = new ArrayList<Photo>();
	private final LayoutInflater mInflater;
	/**
	 * Held weakly so the adapter does not keep the fragment or pager alive; the click handler
	 * checks for null before each use.
	 */
	private WeakReference<BaseFragment> parentFragment;
	public WeakReference<ViewPager> parentPager;
	private AbstractUser user;
	
	public static int SHOW_MODE_NORMAL = 0;
	public static int SHOW_MODE_WITH_CHAT_PAGE = 1;
	
	private int mode = SHOW_MODE_WITH_CHAT_PAGE;

	public DatingViewPagerAdapter(Activity activity, BaseFragment parentFragment, ViewPager pager, int mode) {
		mInflater = activity.getLayoutInflater();
		this.parentFragment = new WeakReference<BaseFragment>(parentFragment);
		parentPager = new WeakReference<ViewPager>(pager);
		this.mode = mode;
	}

	@Override
	public int getCount() {
		// Photo count plus one page in chat mode: 4 photos give 5 pages, or 4 in normal mode.
		return (mPhotos != null ? mPhotos.size() : 0) + (mode == SHOW_MODE_WITH_CHAT_PAGE ? 1 : 0);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key object.
		return view == ((View) object);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		ViewPager pager = (ViewPager) container;
		pager.removeView((View) object);
	}

	/**
	 * Copies into the adapter's own list; a null argument throws from addAll.
	 */
	public void setPhotos(List<Photo> photos) {
		mPhotos.clear();
		mPhotos.addAll(photos);
	}

	public void clearPhotos() {
		if(mPhotos != null){
			mPhotos.clear();
		}
	}
	
	@Override
	public View instantiateItem(ViewGroup container, int position) {
		Log.v("TEST", "position:" + position + " getCount():" + getCount());
		if (mPhotos != null) {
			if(position >= getCount()){
				return null;
			}
			
			final View photoLayout = mInflater.inflate(R.layout.view_dating_photo_pager_photo, null);
			final ImageView icon = (ImageView)photoLayout.findViewById(R.id.view_profile_user_photo);

			final int stub = "M".equals(user.gender) ? R.drawable.stub_default_user_male : R.drawable.stub_default_user_female;

            // In chat mode page 0 is the big avatar and later pages shift back one photo, so page
            // 3 shows mPhotos.get(2). In normal mode page n shows photo n.
            final String url = mode == SHOW_MODE_WITH_CHAT_PAGE && position == 0 ? user.getBigAvatar()
                    : mPhotos.get(position - (mode == SHOW_MODE_WITH_CHAT_PAGE? 1 : 0)).getImage("1024");

			ImageLoadingListener listener = new ImageLoadingListener() {
				// Post-decrement allows three reloads after failures; once it reaches 0, further
				// failures are ignored.
				int tryCount = 3;
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view) {
					if(tryCount-- > 0){
                        // Reissues the same load with this listener, so its failures return here
                        // and use up tryCount.
                        ImageLoaderHelper.getInstance().loadAndDisplayImage(
                                url,
                                icon,
                                stub,
                                true,
                                ImageLoaderHelper.DEFAULT_FADE_DURATION,
                                null,
                                this,
                                ImageLoaderHelper.DEFAULT_RETRY_COUNT
                        );
					}
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, GlideDrawable bitmap) {
				}
			};
            Log.v("TEST", "position:URL:" + url);
            ImageLoaderHelper.getInstance().loadAndDisplayImage(
                    url,
                    icon,
                    stub,
                    true,
                    ImageLoaderHelper.DEFAULT_FADE_DURATION,
                    null,
                    listener,
                    ImageLoaderHelper.DEFAULT_RETRY_COUNT
            );
			
			// The page is added to the container before it is returned, so the pager can show it.
			container.addView(photoLayout);

			icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.v("TEST", "parentFragment.get().isAllowItemClick():" + (parentFragment.get() != null && parentFragment.get().isAllowItemClick()));
					// Clicks are turned off before the profile opens, so a second tap sees false
					// and cannot push another profile.
					if(parentFragment.get() != null && parentFragment.get().isAllowItemClick()){
						parentFragment.get().setAllowItemClick(false);
						OtherUserProfileFragment profileFragment = new OtherUserProfileFragment();
						profileFragment.setUser(user);
			        	UserHomeActivity.addFragment(profileFragment, UserHomeActivity.VIEW_OTHER_USER_PROFILE_TAG, false);
					}
				}
			});
			
			return photoLayout;
		}
		return null;
	}
	
	public void setUser(AbstractUser user){
		this.user = user;
	}
	
	/**
	 * Neither setMode nor setPhotos refreshes existing pages by itself.
	 */
	public void setMode(int mode){
		this.mode = mode;
	}
	
	@Override
	public int getItemPosition(Object object)
	{
	    // POSITION_NONE makes it possible to reload the PagerAdapter
	    return POSITION_NONE;
	}

}
