/*
 * Feeds a RecyclerView with the user's photos, one square thumbnail per row with a delete icon and
 * a progress overlay. Rows are bound from the adapter's own list, and thumbnails load through
 * ImageLoaderHelper with a stub picked by the current user's gender and a few reloads on failure.
 * Taps go back to the EditMyProfileFragment passed in: the image opens its gallery, and the delete
 * icon opens the app's delete dialog, whose listener marks the row busy and then removes it or
 * clears the mark. One deletion at a time is tracked through markToDeletePosition, and addData
 * replaces the contents instead of appending.
 */
package com.garbetro.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.backend.image.ImageLoaderHelper;
import com.garbetro.backend.image.ImageLoadingListener;
import com.garbetro.backend.listener.ManagePhotoListener;
import com.garbetro.data.Photo;
import com.garbetro.ui.EditMyProfileFragment;

import java.util.ArrayList;
import java.util.Collection;

public class UserPhotoListAdapter extends RecyclerView.Adapter<UserPhotoListAdapter.ViewHolder> implements IAddData<Photo> {
    private static final String TAG = "UserPhotoListAdapter";
    /**
     * Computed once when the class loads: 150 dp converted to pixels, used as both width and
     * height of every thumbnail so rows stay square whatever size the loaded image has.
     */
    private static int avatarSize = GarbeTroApplication.getInstance().convertDPtoPX(150);
    private Context mContext;
    private final LayoutInflater mInflater;
    private EditMyProfileFragment parentFragment;
    private ArrayList<Photo> photos = new ArrayList<Photo>();
    /**
     * Adapter position of the photo whose deletion is running, or -1 when none; while it is 0 or
     * more, taps on every delete icon are ignored and that row is drawn dimmed with a spinner.
     */
    private int markToDeletePosition = -1;

    public UserPhotoListAdapter(Context context, ArrayList<Photo> data, Fragment parentFragment) {
        mContext = context;
        // The cast requires the fragment passed in to be an EditMyProfileFragment; any other
        // Fragment throws ClassCastException here.
        this.parentFragment = (EditMyProfileFragment) parentFragment;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The caller's elements are copied into the adapter's own list, so later changes to the
        // caller's list are not seen until addData is called.
        photos.addAll(data);
    }
    
    /**
     * Returns the live internal list, not a copy, so a caller that changes it must notify the
     * adapter itself.
     */
    public ArrayList<Photo> getItems() {
        return photos;
    }

    /**
     * Goal: Initialize the UI for list view items
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        View contactContainerInner;
        ImageView img;
        ImageView deleteIcon;
        ProgressBar progress;

        public ViewHolder(View v) {
            super(v);
            deleteIcon = (ImageView) v.findViewById(R.id.delete_photo);
            img = (ImageView) v.findViewById(R.id.photo_item);
            progress = (ProgressBar) v.findViewById(R.id.photo_delete_progress);
        }
    }

    @Override
    public int getItemCount() {
        Log.v("TEST", "etItemCount():" + photos.size());
        return photos.size();
    }

    /**
     * Returns null only when the list is empty; for a non-empty list an out-of-range position
     * still throws from ArrayList.get.
     */
    public Photo getItem(int position) {
        Log.v("TEST", "etItemCount():" + getItemCount());
        if(getItemCount() == 0) {
            return null;
        }
        else
            return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so after a removal every row behind it takes a new id.
        return position;
    }

    @Override
    public UserPhotoListAdapter.ViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.view_row_user_photo_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // photo is null only for an empty list; then the row only gets its size set and no
        // listeners or overlay state.
        final Photo photo = getItem(position);

        holder.img.getLayoutParams().width = avatarSize;
        holder.img.getLayoutParams().height = avatarSize;
        
        if (photo != null) {
            final String loadURL = photo.getImage("300sq");
            int stub = R.drawable.stub_default_user_female;
            // A gender of exactly "M" gives the male stub; any other value, null included, keeps
            // the female one.
            if ("M".equals(GarbeTroApplication.getInstance().getAccountService().getUser().gender)) {
                stub = R.drawable.stub_default_user_male;
            }
            final int finalStub = stub;
            ImageLoadingListener listener = new ImageLoadingListener() {
                // The retry passes this same listener, so the counter is shared across attempts:
                // 3, 2, 1 allow three reloads after the first failure, and the fourth failure
                // stops with the stub left in place.
                int tryCount = 3;
                
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view) {
                    if (tryCount-- > 0) {
                        ImageLoaderHelper.getInstance().loadAndDisplayImage(loadURL, holder.img, finalStub, true, ImageLoaderHelper.DEFAULT_FADE_DURATION, null, this, ImageLoaderHelper.DEFAULT_RETRY_COUNT);
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, GlideDrawable loadedImage) {
                }
            };
            ImageLoaderHelper.getInstance().loadAndDisplayImage(loadURL, holder.img, stub, true, ImageLoaderHelper.DEFAULT_FADE_DURATION, null, listener, ImageLoaderHelper.DEFAULT_RETRY_COUNT);

            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening the gallery also clears the fragment's allow-click flag, so further
                    // image and delete taps are dropped until the fragment sets it again.
                    if (parentFragment != null && parentFragment.isAllowItemClick()) {
                        parentFragment.openPhotoGallery(position);
                        parentFragment.setAllowItemClick(false);
                    }
                }
            });

            holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (markToDeletePosition >= 0) {
                        return;
                    }
                    if (parentFragment != null && parentFragment.isAllowItemClick()) {
                        ManagePhotoListener listener = new ManagePhotoListener() {
                            @Override
                            public void onPhotoManageStart() {
                                // The deletion has started: marking this position and redrawing
                                // puts the spinner and half alpha on this row.
                                markToDeletePosition = position;
                                notifyDataSetChanged();
                            }
                            
                            @Override
                            public void onPhotoManageComplete() {
                                // Removes by the position captured when this row was bound, then
                                // clears the mark; notifyDataSetChanged rebinds every row, so each
                                // click handler gets the new positions.
                                photos.remove(position);
                                markToDeletePosition = -1;
                                notifyDataSetChanged();
                            }
                            
                            @Override
                            public void onPhotoManageFailed() {
                                markToDeletePosition = -1;
                                notifyDataSetChanged();
                            }
                        };
                        GarbeTroApplication.getInstance().showDeletePhotoDialog(photo, listener);
                    }
                }
            });

            // Runs on every bind, so a recycled view always has its overlay reset from
            // markToDeletePosition instead of keeping an earlier row's state.
            if (markToDeletePosition == position) {
                holder.progress.setVisibility(View.VISIBLE);
                holder.img.setAlpha(0.5f);
            }
            else {
                holder.progress.setVisibility(View.GONE);
                holder.img.setAlpha(1f);
            }
        }
    }

    @Override
    public int addData(Collection<? extends Photo> data) {
        Log.v("TEST", "addData:" + data.size());
        photos.clear();
        int numAdded = data.size();
        photos.addAll(data);
        return numAdded;
    }

    /**
     * Empties the list without notifying the RecyclerView.
     */
    public void clearData() {
        photos.clear();
    }
}
