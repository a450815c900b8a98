/*
 * Backs a swipeable stack of dating cards. getView inflates one card per user, sizes its photo
 * area to a share of the screen, and records the holder drawn at position 0 as the top card.
 * updateLikes fades that card's like or dislike overlay. removeTop and revertTop move the first
 * user to and from an undo stack. addData appends users while a uid record keeps anyone already
 * added out until clearAllVotedUsers; none of these mutators notifies adapter observers.
 */
package com.garbetro.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.backend.image.ImageLoaderHelper;
import com.garbetro.data.user.OtherUser;
import com.garbetro.ui.DatingsFragment;
import com.garbetro.ui.UserHomeActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Stack;

public class DatingFlingViewAdapter extends BaseAdapter implements IAddData<OtherUser> {
    private static final String TAG = "DatingFlingViewAdapter";

    private Context mContext;
    private ArrayList<OtherUser> mUsers;
    /**
     * Undo stack for removeTop; revertTop restores users in last-removed-first order.
     */
    private Stack<OtherUser> mUsersRemoved = new Stack<OtherUser>();
    private final LayoutInflater mInflater;
    private DatingsFragment parentFragment;
    /**
     * Used as a set of every uid added since the last clearAllVotedUsers, with the uid as both key
     * and value. removeTop leaves entries in place, so a swiped user stays filtered out of later
     * batches.
     */
    private HashMap<Long, Long> allVotedUsers = new HashMap<Long, Long>();

    private int avatarWidth, avatarHeight;

    /**
     * Holder of the latest card inflated at position 0, the only card updateLikes touches; null
     * until such a getView runs.
     */
    private Holder topCard;

    /**
     * The fragment is cast to DatingsFragment, so any other type throws ClassCastException; the
     * list is kept by reference, so changes here show in the caller's list.
     */
    public DatingFlingViewAdapter(Context context, ArrayList<OtherUser> items, Fragment parentFragment) {
        this.mContext = context;
        this.mUsers = items;
        this.parentFragment = (DatingsFragment)parentFragment;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Card width is 80% of the screen on tablets and 93% elsewhere, truncated to int: a 1080
        // px wide phone gets 1004 px.
        avatarWidth = (int) ((double)GarbeTroApplication.displayMetrics.widthPixels * (GarbeTroApplication.isTablet ? 0.8 : 0.93));
        avatarHeight = (int) ((double)GarbeTroApplication.displayMetrics.heightPixels * (GarbeTroApplication.isTablet ? 0.8 : 0.93));

        // Ceiling for the card height: screen height less convertDPtoPX(127), the action bar, the
        // status bar and the soft buttons bar. If 93% of the height is 1785 px but this comes to
        // 1300 px, the card is 1300 px tall.
        int maxAvatarHeight = GarbeTroApplication.displayMetrics.heightPixels - GarbeTroApplication.getInstance().convertDPtoPX(127)
                - GarbeTroApplication.getInstance().getActionBarHeight() - GarbeTroApplication.getStatusBarHeight(parentFragment.getActivity())
                - GarbeTroApplication.getSoftButtonsBarSizePort(UserHomeActivity.getInstance());

        if(avatarHeight > maxAvatarHeight)
            avatarHeight = maxAvatarHeight;
    }

    public ArrayList<OtherUser> getItems() {
        return mUsers;
    }

    @Override
    public int getCount() {
        return mUsers.size();
    }

    @Override
    public OtherUser getItem(int position) {
        // Positions at or past the end give null instead of throwing; a negative position still
        // reaches ArrayList.get and throws.
        if (getCount() == 0)
            return null;

        return position < getCount()? mUsers.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift whenever removeTop or revertTop changes the list.
        return position;
    }

    /**
     * Holder for the list items.
     */
    public class Holder{
        public ViewGroup mainContainer;
        public ImageView mainPhoto;
        public TextView name;
        public TextView cityName;
        public TextView distance;
        public ImageView distanceIcon;
        public ImageView chatBtn;
        public ViewGroup likeIcon;
        public ViewGroup dislikeIcon;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final OtherUser user = getItem(position);
        Holder holder = null;
        View viewToUse = convertView;

        if (user != null) {
            // This a new view we inflate the new layout
            if (position >= getCount() && getCount() > 0) {

            } else {
                // A fresh card is inflated on every call and convertView is not reused, so each
                // holder belongs to exactly one user.
                viewToUse = mInflater.inflate(R.layout.view_dating_card, parent, false);

                holder = new Holder();
                holder.mainContainer = (ViewGroup)viewToUse.findViewById(R.id.user_photo_container);
                holder.mainPhoto = (ImageView)viewToUse.findViewById(R.id.user_photo);
                holder.likeIcon = (ViewGroup)viewToUse.findViewById(R.id.like_icon);
                holder.dislikeIcon = (ViewGroup)viewToUse.findViewById(R.id.dislike_icon);
                holder.name = (TextView)viewToUse.findViewById(R.id.sympathy_grid_section_row_name);
                holder.cityName = (TextView)viewToUse.findViewById(R.id.city_name);
                holder.chatBtn = (ImageView)viewToUse.findViewById(R.id.btn_chat);

                viewToUse.setTag(holder);
                ViewGroup.LayoutParams relativeParams = holder.mainContainer.getLayoutParams();
                relativeParams.width = avatarWidth;
                relativeParams.height = avatarHeight;
                relativeParams = holder.mainPhoto.getLayoutParams();
                relativeParams.width = avatarWidth;
                relativeParams.height = avatarHeight;

                ImageLoaderHelper.getInstance().loadAndDisplayImage(user.getBigAvatar(), holder.
                                mainPhoto, 0, true, ImageLoaderHelper.DEFAULT_FADE_DURATION,
                        null, null, ImageLoaderHelper.DEFAULT_RETRY_COUNT);


                holder.chatBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        parentFragment.openUserChat();
                    }
                });
                // Fallback text for a user with no name. Otherwise the trimmed name gets ", age"
                // only for a positive age: " Alex " aged 30 shows "Alex, 30", and age 0 shows
                // "Alex".
                String name = "имя неизвестно";
                if(user.name != null){
                    name = user.name.trim() + (user.age > 0? ", " + String.valueOf(user.age) : "");
                }
                holder.name.setText(name);
                if(user.cityName != null && !user.cityName.isEmpty()){
                    holder.cityName.setText(user.cityName);
                    holder.cityName.setVisibility(View.VISIBLE);
                }
                else{
                    holder.cityName.setVisibility(View.GONE);
                }

                // Each draw of position 0 makes its holder the top card, so after removeTop the
                // next redraw points updateLikes at the new first user.
                if(position == 0){
                    topCard = holder;
                }

                // Cards from index 3 on hide their photo container, leaving only the first three
                // cards visible.
                if(position > 2){
                    holder.mainContainer.setVisibility(View.GONE);
                }
            }
        }

        return viewToUse;
    }

    /**
     * The sign of percent picks the overlay and its absolute value sets the alpha: -0.4 shows
     * dislike at 0.4 and hides like, and 0 hides both. NaN matches no branch and leaves both
     * unchanged.
     */
    public void updateLikes(float percent){
        if(topCard == null){
            return;
        }

        if(percent == 0){
            topCard.likeIcon.setAlpha(0);
            topCard.dislikeIcon.setAlpha(0);
        }
        else if(percent < 0){
            topCard.likeIcon.setAlpha(0);
            topCard.dislikeIcon.setAlpha(Math.abs(percent));
        }
        else if(percent > 0){
            topCard.likeIcon.setAlpha(percent);
            topCard.dislikeIcon.setAlpha(0);
        }
    }

    @Override
    public int addData(Collection<? extends OtherUser> data) {
        // First batch after a reset: every user is appended without a uid check, then recorded.
        if(allVotedUsers.size() == 0){
            mUsers.addAll(data);
            for(OtherUser user : data){
                allVotedUsers.put(user.uid, user.uid);
            }
        }
        else{
            // Later batches skip any uid already recorded.
            for(OtherUser user : data){
                if(!allVotedUsers.containsKey(user.uid)){
                    mUsers.add(user);
                    allVotedUsers.put(user.uid, user.uid);
                }
            }
        }

        // Returns the batch size, not the number appended: 5 users with 2 already seen append 3
        // and return 5.
        return data.size();
    }

    /**
     * The list must not be empty, since get(0) throws. Pushing before removing keeps the user for
     * revertTop.
     */
    public void removeTop(){
        mUsersRemoved.push(mUsers.get(0));
        mUsers.remove(0);
    }

    public void revertTop(){
        if(mUsersRemoved.size() > 0){
            OtherUser userToRevert = mUsersRemoved.pop();
            mUsers.add(0, userToRevert);
        }
    }

    public Holder getTopCard(){
        return topCard;
    }

    /**
     * Resets the list, the undo stack and the uid record together, so the next addData takes the
     * first-batch path.
     */
    public void clearAllVotedUsers(){
        mUsers.clear();
        mUsersRemoved.clear();
        allVotedUsers.clear();
    }
}
