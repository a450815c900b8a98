/*
 * Binds meetings to RecyclerView rows. Each row has a square swipeable photo pager with a dot
 * indicator, the user's name and age, the distance, and chat and wink buttons. Per-meeting UI
 * state survives holder reuse through two maps keyed by meeting id: the shown photo page, and
 * whether a wink is pending or sent. Both buttons check the parent fragment's allow-item-click
 * flag and clear it once they act; this adapter never sets it back to true. Sending a wink runs
 * the account service call on a thread-pool task and updates the row only if the holder still
 * shows that meeting.
 */
package com.garbetro.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.data.GarbeTroResponse;
import com.garbetro.data.Meeting;
import com.garbetro.data.user.OtherUser;
import com.garbetro.ui.CurrentChatFragment;
import com.garbetro.ui.MeetingsFragment;
import com.garbetro.ui.UserHomeActivity;
import com.garbetro.util.LPAsyncTask;
import com.garbetro.view.LPViewPager;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class MeetingsAdapter extends RecyclerView.Adapter<MeetingsAdapter.ViewHolder> implements IAddData<Meeting>{

	private final static String TAG = "MeetingsAdapter";
	/**
	 * Photo page last shown per meeting id; written by the page listener and read back in
	 * onBindViewHolder.
	 */
	private Map<String, Integer> currentFrameIndex = new HashMap<String, Integer>();
    /**
     * True from the moment a wink request starts and after it succeeds, false after a failure; a
     * true entry keeps the wink button disabled on every rebind.
     */
    private Map<String, Boolean> currentWinkedIndex = new HashMap<String, Boolean>();
	
	private ArrayList<Meeting> meetingsList;
	private Context mContext;

	private MeetingsFragment parentFragment;
	private int avatarSize;
	private final LayoutInflater mInflater;

	private int paddingSize;


	public MeetingsAdapter(Context context, ArrayList<Meeting> meetingsList, MeetingsFragment parentFragment) {
		mContext = context;
		this.meetingsList = meetingsList;
		this.parentFragment = parentFragment;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Pager side length: screen width minus 30dp, used for both width and height so photos are
		// square. For example, 1080px minus a 90px margin gives 990px.
		avatarSize = GarbeTroApplication.getInstance().displayMetrics.widthPixels - GarbeTroApplication.getInstance().convertDPtoPX(30);
		// Vertical row padding; the first row gets double top padding and the last row double
		// bottom padding.
		paddingSize = GarbeTroApplication.getInstance().convertDPtoPX(5);
	}

	public ArrayList<Meeting> getItems() {
		return meetingsList;
	}

	@Override
	public int getItemCount() {
		return meetingsList.size();
	}

	/**
	 * Returns null for an empty list or a position at or past the end; a negative position still
	 * throws from ArrayList.get.
	 */
	public Meeting getItem(int position) {
		if (getItemCount() == 0) return null;
		if (position < getItemCount()) {
			return meetingsList.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so an item's id changes when items before it move.
		return position;
	}
	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		View view = mInflater.inflate(R.layout.view_row_meetings_list, viewGroup, false);
        
        return new ViewHolder(view);
    }
	
	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {

        final Meeting meeting = getItem(position);
        if (meeting != null) {
        	
        	// The holder's views are reused for other meetings, so the previous page listener
        	// is removed before a new one is set; otherwise positions and holders get mixed up
        	holder.photoPager.removeOnPageChangeListener(holder.listener);
        	holder.listener = new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int state) {
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int position) {
					// Records the page under this meeting's id so rebinding the same meeting
					// reopens the same photo.
					currentFrameIndex.put(meeting.id, position);
			        setupBottomDots(holder, holder.userAlbumPhotoAdapter.getCount(), position);
					
				}
        	};
        	holder.photoPager.addOnPageChangeListener(holder.listener);
            holder.userAlbumPhotoAdapter.setMeeting(meeting);
            holder.userAlbumPhotoAdapter.setUser((OtherUser)meeting.parentUser);
            // We need to erase photos since the holder can be reused between different users
            holder.userAlbumPhotoAdapter.clearPhotos();
            holder.userAlbumPhotoAdapter.setPhotos(meeting.parentUser.photos);
            holder.userAlbumPhotoAdapter.setLocation(new LatLng(meeting.latitude, meeting.longitude));
            holder.userAlbumPhotoAdapter.notifyDataSetChanged();
            Integer curFrameIndex = currentFrameIndex.get(meeting.id);
            // Meetings not yet swiped start at the first photo.
            int cFrameIndex = (curFrameIndex != null ? curFrameIndex.intValue() : 0);
	        // Called after notifyDataSetChanged so the pager clamps the index against the new page
	        // count; passing false jumps without animation.
	        holder.photoPager.setCurrentItem(cFrameIndex, false);
	        setupBottomDots(holder, holder.userAlbumPhotoAdapter.getCount(), cFrameIndex);
            // Example: name "Ann" with age 30 shows "Ann, 30", age 0 shows "Ann", and a null or
            // empty name shows "-".
            holder.userName.setText((meeting.parentUser.name != null && !meeting.parentUser.name.isEmpty() ? meeting.parentUser.name + (meeting.parentUser.age > 0 ? ", " + meeting.parentUser.age : "") : "-"));
            holder.distance.setText(GarbeTroApplication.getInstance().getDistanceText(meeting.distance));
            // A single photo or none needs no page indicator.
            holder.dotsLayout.setVisibility((holder.userAlbumPhotoAdapter.getCount() < 2 ? View.GONE : View.VISIBLE));
            
            // Example with paddingSize 15: the first row gets top 30 and bottom 15, middle rows 15
            // and 15, and a one-row list gets 30 on both sides.
            holder.container.setPadding(0, (position == 0 ? paddingSize*2 : paddingSize), 0, (position == getItemCount() - 1 ? paddingSize*2 : paddingSize));
            
            // A fresh listener per bind captures this meeting, replacing the one from the holder's
            // previous meeting.
            holder.openChatBtn.setOnClickListener(new View.OnClickListener() {
              
                @Override
                public void onClick(View v) {
                	// Preventing fast multiple clicks
                	if (parentFragment != null && parentFragment.isAllowItemClick()) {
	                    CurrentChatFragment chat = new CurrentChatFragment(); 
	                    chat.setOtherUser((OtherUser)meeting.parentUser);
	                    UserHomeActivity.addFragment(chat, UserHomeActivity.CHAT_TAG, false); 
	                    parentFragment.setAllowItemClick(false); // Once click on item is handled we should prevent clicking other elements (entire list) in UI until they are allowed again.
                	}
                }
            });
             
            // Progress is hidden on every bind, even while a request is pending; the map alone
            // keeps the button disabled then.
            holder.sendWinkProgressBar.setVisibility(View.GONE);
            // containsKey is checked first so a missing entry is never unboxed from null.
            if (currentWinkedIndex.containsKey(meeting.id) && currentWinkedIndex.get(meeting.id)) {
            	holder.sendWinkBtn.setEnabled(false);
            	holder.sendWinkBtn.setAlpha(0.5f);
            } else {
            	holder.sendWinkBtn.setEnabled(true);
            	holder.sendWinkBtn.setAlpha(1.0f);
            }
            holder.sendWinkBtn.setOnClickListener(new View.OnClickListener() {
              
                @Override
                public void onClick(View v) {
	            	// Preventing fast multiple clicks
	            	if (parentFragment != null && parentFragment.isAllowItemClick()) {
	                    new LPAsyncTask<Void, Void, GarbeTroResponse>(GarbeTroApplication.getInstance()) {
	                        @Override
	                        protected void onPreExecute() {
	                        	// Set before super.onPreExecute so the base task already sees it
	                        	// when that runs.
	                        	showDialog = false;
	                        	super.onPreExecute();
	                        	// Marked before the request so a rebind during the request still
	                        	// shows the button disabled.
	                        	currentWinkedIndex.put(meeting.id, true);
	                        	holder.sendWinkBtn.setEnabled(false);
	                        	holder.sendWinkBtn.setAlpha(0.5f);
	                        	holder.sendWinkProgressBar.setVisibility(View.VISIBLE);
	                        }
	                        
	                        @Override
	                        protected GarbeTroResponse doInBackground(Void... unused) {
	                            // Runs on a worker thread; the response is handled in
	                            // onPostExecute on the UI thread.
	                            return GarbeTroApplication.getInstance().getAccountService().sendWink(meeting.parentUser.uid);
	                        }
	                        
	                        @Override
	                        protected void onPostExecute(GarbeTroResponse response) {
	                            super.onPostExecute(response);
	                            // Compares the holder's current adapter position with this
	                            // meeting's index found through Meeting equality.
	                            boolean sameMeeting = holder.getAdapterPosition() == meetingsList.indexOf(meeting); // the holder may show another meeting by now
	                            if (!response.ok){
	                                GarbeTroApplication.getInstance().showToast(response.strErr.toString(), Toast.LENGTH_LONG);
                                	if (sameMeeting) {
                                		holder.sendWinkBtn.setEnabled(true);
                                		holder.sendWinkBtn.setAlpha(1.0f);
                                	}
                                	
                                	// Cleared even when the holder moved on, so the next bind of
                                	// this meeting enables the button again.
                                	currentWinkedIndex.put(meeting.id, false);
	                            } else {
	                            	GarbeTroApplication.getInstance().showSnackBar(
	                                    GarbeTroApplication.getInstance().getResources().getString(R.string.str_encounters_you_winked),
	                                    GarbeTroApplication.getInstance().getUriToDrawable(
	                                    		"M".equals(meeting.parentUser.gender) ? R.drawable.icon_wink_female :  R.drawable.icon_wink_male), null, null);
	                            }
	                            
	                            if (sameMeeting) {
	                            	holder.sendWinkProgressBar.setVisibility(View.GONE);
	                            }
	                        }
	                    }.executeInThreadPool();
	                    // The flag is cleared as soon as the task is started, without waiting for
	                    // its result.
	                    parentFragment.setAllowItemClick(false); // Once click on item is handled we should prevent clicking other elements (entire list) in UI until they are allowed again.
	            	}
                }
            });
        }
	}
	
    /**
     * Rebuilds the indicator on every call: one 11dp-wide bullet TextView per photo, with the
     * current one enlarged from 25 to 35 and shifted 2dp left. When count is above zero,
     * currentFrameIndex must be below count or the array access throws. The dots are created from
     * parentFragment's activity, so that must be non-null.
     */
    private void setupBottomDots(ViewHolder holder, int count, int currentFrameIndex) {
    	holder.dots = new TextView[count];

        holder.dotsLayout.removeAllViews();
        for (int i = 0; i < holder.dots.length; ++i) {
            holder.dots[i] = new TextView(parentFragment.getActivity());
            holder.dots[i].setText(Html.fromHtml("&#8226;"));
            holder.dots[i].setTextSize(25);
            holder.dots[i].setTextColor(0xFFFAFAFA);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(GarbeTroApplication.getInstance().convertDPtoPX(11), ViewGroup.LayoutParams.WRAP_CONTENT);
            holder.dots[i].setLayoutParams(layoutParams);
            holder.dotsLayout.addView(holder.dots[i]);
        }

        // With no photos there is no dot to highlight.
        if (holder.dots.length > 0) {
            holder.dots[currentFrameIndex].setTextSize(35);
            holder.dots[currentFrameIndex].setTranslationX(-GarbeTroApplication.getInstance().convertDPtoPX(2));
            holder.dots[currentFrameIndex].setTranslationY(GarbeTroApplication.getInstance().convertDPtoPX(0));
        }
    }
    
	@Override
	public int addData(Collection<? extends Meeting> meetings) {
		meetingsList.addAll(meetings);
		return meetingsList.size();
	}
	
    /**
     * Finds a row's views once, sizes the pager to the square avatarSize and gives it its own
     * ProfilePhotoViewPagerAdapter. That adapter is then refilled on each bind. The constructor
     * reads parentFragment's activity, so the fragment must be set before any holder is created.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

    	private TextView[] dots;
    	
        View container;
        LPViewPager photoPager;
        TextView userName;
        TextView distance;
        Button openChatBtn;
        Button sendWinkBtn;
        ProgressBar sendWinkProgressBar;
        /**
         * Kept so onBindViewHolder can remove it before registering the next meeting's listener.
         */
        ViewPager.OnPageChangeListener listener;
        private LinearLayout dotsLayout;
        ProfilePhotoViewPagerAdapter userAlbumPhotoAdapter;
        
        
    	public ViewHolder(View view) {
            super(view);
        
            container = view.findViewById(R.id.msg_list_element_root);
            photoPager = (LPViewPager) view.findViewById(R.id.view_row_chat_users_list_iv_avatar);
            userName = (TextView) view
                    .findViewById(R.id.view_row_chat_users_list_tv_name);
            distance = (TextView) view
                    .findViewById(R.id.distance);
            openChatBtn = (Button) view.findViewById(R.id.start_chat_btn);
            sendWinkBtn = (Button) view.findViewById(R.id.wink_btn);
            sendWinkProgressBar = (ProgressBar) view.findViewById(R.id.wink_progress_bar);


            userAlbumPhotoAdapter = new ProfilePhotoViewPagerAdapter(MeetingsAdapter.this.parentFragment.getActivity(), view, MeetingsAdapter.this.parentFragment, photoPager, 0);

            dotsLayout = (LinearLayout) view.findViewById(R.id.layoutDots);

            photoPager.getLayoutParams().width = avatarSize;
            photoPager.getLayoutParams().height = avatarSize;


            photoPager.setAdapter(userAlbumPhotoAdapter);
            
        }
          
    }
}
