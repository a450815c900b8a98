/*
 * Pages through a list of Photo objects, inflating one zoomable image view per page and loading
 * its image through ImageLoaderHelper. A per-page listener shows a stub and progress bar while
 * loading, retries a few times on failure, and enables fit-to-screen and double-tap once loaded.
 * Because getItemPosition always returns POSITION_NONE, each notifyDataSetChanged recreates every
 * page, so swapping the photo list takes effect at once. The parent fragment and pager are held
 * only weakly.
 */
package com.garbetro.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.garbetro.app.R;
import com.garbetro.backend.image.ImageLoaderHelper;
import com.garbetro.backend.image.ImageLoadingListener;
import com.garbetro.data.Photo;
import com.garbetro.view.LPImageViewTouch;
import com.garbetro.view.LPViewPager;

import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PhotoViewPagerAdapter extends PagerAdapter {

    /**
     * Drawable shown in the loading stub; it is 0 until setPhotoStubResId is called.
     */
    private int photoStubResId;
    
	private final LayoutInflater mInflater;
	private Activity mContext;
	private List<Photo> mPhotos = new ArrayList<Photo>();
	private WeakReference<Fragment> parentFragment;
	private WeakReference<LPViewPager> parentPager;
	
    private boolean isViewAlbumMode = false;
	/**
	 * When above zero, hidden photos load their hidden-image URL instead of the normal one.
	 */
	private int unhideStatus = 0; // 0 - default 1 - unhide
	
	private View root;
	
	private float tapX = 0;
	private float tapY = 0;

	public PhotoViewPagerAdapter(Activity context, View root, Fragment parentFragment, LPViewPager parentView, int photoStubResId) {
		mInflater = context.getLayoutInflater();
		mContext = context;
		this.root = root;
		this.parentFragment = new WeakReference<Fragment>(parentFragment);
		this.parentPager = new WeakReference<LPViewPager>(parentView);
	}

	@Override
	public int getCount() {
		return (mPhotos != null ? mPhotos.size() : 0);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages are the inflated views themselves, as returned from instantiateItem.
		return view == ((View) object);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}
	
    /**
     * Copies the elements into the adapter's own list, so later changes to the caller's list do
     * not reach the pager; a null list throws from addAll.
     */
    public void setPhotos(List<Photo> photos) {
        mPhotos.clear();
        mPhotos.addAll(photos);
    }
    
	public void clearPhotos() {
		if (mPhotos != null) {
			mPhotos.clear();
		}		
	}
    
	public void addPhotos(List<Photo> photos) {
        mPhotos.addAll(photos);
    }

    @Override
    public int getItemPosition(Object object) {
        // Forces the pager to destroy and rebuild every page on notifyDataSetChanged, which the
        // holders in MeetingsAdapter rely on when they swap in another user's photos.
        return POSITION_NONE;
    } 
	
    public Photo getItem(int position) {
		// Positions at or past the end give null, while a negative position throws.
		return (position >= getCount()) ? null : mPhotos.get(position);
	}
	
	/**
	 * On error the progress bar is hidden but the stub stays, leaving the placeholder visible in
	 * place of the photo.
	 */
	private void turnOffLoadingMessage(View view, boolean isErrorCase) {
		if (view != null) {
			View progressBar = view.findViewById(R.id.image_loader_progress);
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			if (!isErrorCase) {
				View stub = view.findViewById(R.id.loading_stub);
				if (stub != null) {
					stub.setVisibility(View.GONE);
				}
			}
		}
	}
	
	@Override
	public View instantiateItem(ViewGroup container, int position) {
		// An out-of-range position yields null and adds nothing to the container.
		if (mPhotos != null && position < mPhotos.size()) {
			final Photo photo = mPhotos.get(position);
			// Inflated without a parent and attached to the container only once loading has been
			// started.
			final View view = mInflater.inflate(R.layout.view_user_photo, null);
			final LPImageViewTouch icon = (LPImageViewTouch) view.findViewById(R.id.view_user_photo_img_view_touch_photo);
            
            icon.setMinScale(1.0f);
            icon.setMaxScale(12.0f);
            icon.setDoubleTapEnabled(false);
            icon.setDisplayType(ImageViewTouchBase.DisplayType.NONE);
            // Outside album mode the touch view gets the surrounding button, top bar and bottom
            // panel views from root; with a null root none are set.
            if (root != null) {
	            if (isViewAlbumMode) {
	            	icon.setViews();
	            } else {
	            	icon.setViews(root.findViewById(R.id.otheruser_photoalbum_buttons_wrapper), root.findViewById(R.id.top_mask_bar), root.findViewById(R.id.otheruser_photoalbum_fullscreen_rel_lay_bottom_panel));
	            }
            }
           
			
			final ImageLoadingListener listener = new ImageLoadingListener() {
				// Shared across retries because the retry passes this same listener: with 3, the
				// test tryCount-- > 0 passes at 3, 2 and 1, giving three extra loads before it
				// stops.
				int tryCount = 3;
				@Override
				public void onLoadingStarted(String imageUri, View loadingView) {
                    icon.setDoubleTapEnabled(false);
					view.findViewById(R.id.image_loader_progress).setVisibility(View.VISIBLE);
					ImageView stub = (ImageView) view.findViewById(R.id.loading_stub);
					stub.setVisibility(View.VISIBLE);
					stub.setImageResource(photoStubResId);
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View loadingView) {
					turnOffLoadingMessage(view, true);
					if (tryCount-- > 0) {
				        // Uses the same hidden or normal URL choice as the first load.
				        ImageLoaderHelper.getInstance().loadAndDisplayImage((photo.isHidden && unhideStatus > 0) ? photo.getHiddenImage640x480() : photo.getImage640x480(), icon, 0, true, ImageLoaderHelper.DEFAULT_FADE_DURATION, null, this, ImageLoaderHelper.DEFAULT_RETRY_COUNT);
					}
				}

				@Override
				public void onLoadingComplete(String imageUri, View loadingView, GlideDrawable resource) {
					turnOffLoadingMessage(view, false);
					// Fit-to-screen and double-tap are turned on only after the image arrives;
					// both stay off during loading.
					icon.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
                    icon.setDoubleTapEnabled(true);
				}

			};

      
			ImageLoaderHelper.getInstance().loadAndDisplayImage(
					(photo.isHidden && unhideStatus > 0) ? photo.getHiddenImage640x480() : photo.getImage640x480(), icon, 0, true,
					ImageLoaderHelper.DEFAULT_FADE_DURATION, null, listener, ImageLoaderHelper.DEFAULT_RETRY_COUNT);
			
			container.addView(view);

			return view;
		} else {
			return null;
		}
	}
	
	public void setPhotoStubResId(int resId) {
		photoStubResId = resId;
	}
}
