/*
 * Supplies ViewPager pages for a user's profile photos, inflating one layout per page and loading
 * its image through ImageLoaderHelper. In map mode, which the constructor sets, an extra page 0
 * shows the user's avatar with the meeting's look-for text, so getCount, getItem and
 * instantiateItem all shift photo indices by one. The user, and in map mode the meeting, must be
 * set before pages are built, since instantiateItem reads them. Tapping a page opens either the
 * user's profile or a photo viewer, gated by the parent fragment's item-click flag.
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
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.backend.image.ImageLoaderHelper;
import com.garbetro.backend.image.ImageLoadingListener;
import com.garbetro.data.Meeting;
import com.garbetro.data.Photo;
import com.garbetro.data.user.AbstractUser;
import com.garbetro.ui.BaseFragment;
import com.garbetro.ui.OtherUserProfileFragment;
import com.garbetro.ui.UserHomeActivity;
import com.garbetro.ui.UserViewPhotosFragment;
import com.garbetro.view.LPViewPager;
import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ProfilePhotoViewPagerAdapter extends PagerAdapter {
    private final LayoutInflater mInflater;
    private List<Photo> mPhotos = new ArrayList<>();
    private Activity mContext;
    private View root;
    private Meeting meeting;
    private AbstractUser user;
    /**
     * Held weakly so the adapter does not keep the fragment alive; each click checks get() for
     * null before using it.
     */
    private WeakReference<BaseFragment> parentFragment;
    public WeakReference<LPViewPager> parentPager;
    private LatLng location;
	private int mapSize;
	
    private boolean isViewAlbumMode = false;
    public static int SHOW_MODE_NORMAL = 0;
    public static int SHOW_MODE_WITH_MAP = 1;
    public static int SHOW_MODE_VIEW_MY_PROFILE = 3;
    public static int SHOW_MODE_VIEW_PROFILE = 2;
    /**
     * Only SHOW_MODE_WITH_MAP adds the leading avatar page; the other values only change which
     * photo-viewer mode a tap opens.
     */
    private int mode;

    public ProfilePhotoViewPagerAdapter(Activity act, View root, BaseFragment fragment, LPViewPager vp, int photoStubResId) {
    	
        // A fresh adapter reserves page 0 for the avatar until setMode is called with another
        // value.
        this.mode = SHOW_MODE_WITH_MAP;
        
    	this.mapSize = GarbeTroApplication.getInstance().displayMetrics.widthPixels;
  
        mInflater = act.getLayoutInflater();
        this.mContext = act;
        this.root = root;
        this.parentFragment = new WeakReference<BaseFragment>(fragment);
        this.parentPager = new WeakReference<LPViewPager>(vp);
    }


    @Override
    public int getCount() {
        // Example: three photos in map mode give four pages, the first being the avatar; with no
        // photos, map mode still has one page.
        return (mPhotos != null ? mPhotos.size() : 0) + (mode == SHOW_MODE_WITH_MAP ? 1 : 0);
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        // instantiateItem returns the inflated page view itself as its key object, so an identity
        // comparison is enough.
        return view == ((View) object);
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    /**
     * Refills the existing list instead of swapping the reference, so a list obtained earlier from
     * getItems sees the change; the pager is not notified here.
     */
    public void setPhotos(List<Photo> data) {
        mPhotos.clear();
        mPhotos.addAll(data);
    }

    public void clearPhotos() {
        if (mPhotos != null)
            mPhotos.clear();
    }

    public void addPhotos(List<Photo> data) {
        mPhotos.addAll(data);

    }

    public Photo getItem(int position) {
        // Converts a pager position to a photo index: in map mode position 0 becomes -1 and
        // returns null, and position 1 maps to photo 0.
        position -= (mode == SHOW_MODE_WITH_MAP ? 1 : 0);
        if (position < 0 || position >= mPhotos.size())
            return null;
        return mPhotos.get(position);
    }

    public List<Photo> getItems() {
        return mPhotos;
    }

    /**
     * When view is non-null, the progress indicator is always hidden, but the loading stub is
     * hidden only on success, so it stays visible after an error.
     */
    private void turnOffLoadingMessage(View view, boolean isErrorCase) {
        if (view != null) {
            View loadingView = view.findViewById(R.id.image_loader_progress);
            if (loadingView != null)
                loadingView.setVisibility(View.GONE);
            if (!isErrorCase) {
                loadingView = view.findViewById(R.id.loading_stub);
                if (loadingView != null)
                    loadingView.setVisibility(View.GONE);
            }
        }
    }

    
    @Override
    public View instantiateItem(final ViewGroup container, int position) {
        if (mPhotos != null && position < getCount()) {
            // Inflated without a parent; the view is attached by addView further down, after the
            // image load has started.
            View v = mInflater.inflate(R.layout.view_profile_user_photo, null);

            ImageView photo = (ImageView) v.findViewById(R.id.view_profile_user_photo);

            View likeMeLbl = v.findViewById(R.id.meeting_description_overlay);
            likeMeLbl.setVisibility(View.GONE);

            final TextView likeMeDescription = (TextView) v.findViewById(R.id.meeting_description);
            likeMeDescription.setVisibility(View.GONE);
            
            String photoURL = "";
			
            if (mode == SHOW_MODE_WITH_MAP && position == 0) {
                // The "@" in avatarURL is replaced with the 500sq size token, and the meeting's
                // look-for text fills the overlay, so user and meeting must both be set first.
                photoURL = user.avatarURL.replace("@", "500sq");       
                likeMeDescription.setText(meeting.getLookForString());
                likeMeDescription.setVisibility(View.VISIBLE);
                likeMeLbl.setVisibility(View.VISIBLE);
            } else {
                // Other pages subtract the avatar offset; for example, position 2 in map mode
                // loads photo index 1 at 500sq size.
                photoURL = mPhotos.get(position - (mode == SHOW_MODE_WITH_MAP ? 1 : 0)).getImage("500sq");
            }

            // Placeholder drawable: the male stub only for gender "M", and the female stub for any
            // other value, including null.
            int bitmapId = "M".equals(user.gender) ? R.drawable.stub_default_user_male : R.drawable.stub_default_user_female;

            
            final String loadURL = photoURL;
            ImageLoadingListener listener = new ImageLoadingListener() {
                // The same listener is passed back on each retry, so this count is shared:
                // failures seen with counts 3, 2 and 1 reload, and the fourth failure stops.
                int tryCount = 3;

                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view) {
                    if (tryCount-- > 0) {
                        ImageLoaderHelper.getInstance().loadAndDisplayImage(loadURL, photo, bitmapId,false, ImageLoaderHelper.DEFAULT_FADE_DURATION, null, this, ImageLoaderHelper.DEFAULT_RETRY_COUNT);

                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, GlideDrawable loadedImage) {

                    
                }

            };
            
            ImageLoaderHelper.getInstance().loadAndDisplayImage(photoURL, photo, bitmapId, false, ImageLoaderHelper.DEFAULT_FADE_DURATION, null, listener , ImageLoaderHelper.DEFAULT_RETRY_COUNT);
				
            container.addView(v);
            photo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    /**
                     *  should check for item click
                     **/
                    Log.v("TEST","parentFragment.get().isAllowItemClick():" + (parentFragment.get() != null && parentFragment.get().isAllowItemClick()) + " parentFragment:" + parentFragment.get());
                    // The click flag is cleared before the new fragment is added, so a quick
                    // second tap cannot open it twice; nothing here sets the flag back to true.
                    if (parentFragment.get() != null && parentFragment.get().isAllowItemClick()) {
                        parentFragment.get().setAllowItemClick(false);
                        // In map mode any page opens the user's full profile; otherwise the photo
                        // viewer opens at the tapped page, in manage mode for one's own profile.
                        if (mode == SHOW_MODE_WITH_MAP) {
                            OtherUserProfileFragment fragment = new OtherUserProfileFragment();
                            fragment.setUser(user);
                            UserHomeActivity.addFragment(fragment, UserHomeActivity.VIEW_OTHER_USER_PROFILE_TAG, false);
                        } else {
                            UserViewPhotosFragment fragment = new UserViewPhotosFragment();
                            fragment.setUser(user);
                            fragment.setMode(mode == SHOW_MODE_VIEW_MY_PROFILE ? UserViewPhotosFragment.MODE_MANAGE_USER_PHOTO : UserViewPhotosFragment.MODE_VIEW_ALBUM);
                            // Outside map mode there is no avatar offset, so the pager position
                            // equals the photo index.
                            fragment.setStartPos(position);
                            UserHomeActivity.addFragment(fragment, UserHomeActivity.VIEW_USER_PHOTOS_TAG, false);
                        }
                    }
                }
            });
           
            return v;
        } else
            return null;
    }




    public void setPhotoStubResId(int resId) {
        this.photoStubResId = resId;
    }

    private int photoStubResId;

    public void setLocation(LatLng selectLocation) {
        this.location = selectLocation;
    }

    public void setUser(AbstractUser user) {
        this.user = user;
    }


    public void setMode(int mode) {
        this.mode = mode;
    }

	public void setMeeting(Meeting meeting) {
		this.meeting = meeting;
	}
	

	@Override
    public int getItemPosition(Object object){
    	// Reporting every page as changed makes ViewPager destroy and re-create all pages on
    	// notifyDataSetChanged, so new photos or a mode change take effect.
    	return POSITION_NONE;
    }
	

}
