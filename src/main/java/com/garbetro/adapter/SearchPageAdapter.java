/*
 * Feeds a RecyclerView of other users from a shared list, in one of three modes (0, 1, 2) that
 * choose the row layout, the avatar size, which buttons are wired and how row margins are set.
 * Each bound row opens the user's profile on a photo tap, and outside mode 2 it opens a chat from
 * the chat buttons. Like and dislike taps go through runVoteTask, which sends the vote on an
 * AsyncTask and updates the row and the list when the response returns. Users without star status
 * get a VIP purchase request instead; its success callback marks the account user as star, so
 * later taps vote.
 */
package com.garbetro.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.backend.image.ImageLoaderHelper;
import com.garbetro.data.GarbeTroResponse;
import com.garbetro.data.user.OtherUser;
import com.garbetro.data.user.User;
import com.garbetro.ui.BaseFragment;
import com.garbetro.ui.CurrentChatFragment;
import com.garbetro.ui.OtherUserProfileFragment;
import com.garbetro.ui.UserHomeActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

public class SearchPageAdapter extends RecyclerView.Adapter<SearchPageAdapter.ViewHolder> implements IAddData<OtherUser> {

    /**
     * The caller's list is stored directly, so addData, clearData and removals after a dislike
     * also change the caller's list.
     */
    private ArrayList<OtherUser> userList;
    private int cellWidth;
    private int avatarSize;
    /**
     * Weak references let the fragment and view be collected while rows still hold listeners; each
     * listener checks get() for null.
     */
    private WeakReference<BaseFragment> parentFragment;
    private WeakReference<RecyclerView> parentRecyclerView;

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View rowRoot;
        ImageView viewPhoto;
        ImageView likeIcon;
        TextView viewName;
        ViewGroup viewCityContainer;
        TextView viewCityName;
        TextView viewOnline;
        ImageButton viewOpenChatBtn;
        Button viewOpenChatBtnRect;
        ImageButton viewDislikeBtn;
        ImageButton viewLikeBtn;
        ImageView viewDislikeBtnSmall;
        public ViewHolder(View v) {
            super(v);
            rowRoot = v.findViewById(R.id.sympathy_grid_item_row_root);
            viewPhoto =  (ImageView) v.findViewById(R.id.sympathy_grid_section_row_photo);
            likeIcon =  (ImageView) v.findViewById(R.id.sympathy_grid_section_row_photo_like_icon);
            viewName = (TextView) v.findViewById(R.id.sympathy_grid_section_row_name);
            viewCityContainer = (ViewGroup) v.findViewById(R.id.sympathy_grid_city_name_container);
            viewCityName = (TextView) v.findViewById(R.id.search_grid_section_row_city_name);
            viewOnline =  (TextView) v.findViewById(R.id.search_grid_section_online);
            viewOpenChatBtn = (ImageButton) v.findViewById(R.id.open_chat_btn);
            viewOpenChatBtnRect = (Button) v.findViewById(R.id.open_chat_btn_rect);
            viewDislikeBtn = (ImageButton) v.findViewById(R.id.dislike_btn);
            viewLikeBtn = (ImageButton) v.findViewById(R.id.like_btn);
            viewDislikeBtnSmall =  (ImageView) v.findViewById(R.id.sympathy_grid_section_row_photo_dislike_btn_small);
        }

        @Override
        public void onClick(View v) {
        }
    }

    private final LayoutInflater mInflater;
    /**
     * Row kind 0, 1 or 2; it is also returned as the view type, so all rows use the same layout at
     * any moment.
     */
    private int mode;
    /**
     * Logged-in user, fetched once in the constructor; its isStar field decides whether a vote tap
     * votes or asks to buy VIP.
     */
    private User user;
	/**
	 * One callback is shared by every VIP request from this adapter: success sets isStar on the
	 * cached user, and failure only logs.
	 */
	private IBuyPremiumCallback cb; 

    // Provide a suitable constructor (depends on the kind of dataset)

    public SearchPageAdapter(ArrayList<OtherUser> dataList, int mode, BaseFragment parentFragment,
                             RecyclerView recyclerView) {
        userList = dataList;
        setMode(mode);
        this.parentFragment = new WeakReference<BaseFragment>(parentFragment);
        this.parentRecyclerView = new WeakReference<RecyclerView>(recyclerView);
        mInflater = (LayoutInflater) GarbeTroApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Stable ids come from getItemId, which uses each user's uid, so uids in the list are
        // expected to be distinct.
        setHasStableIds(true);
        user = GarbeTroApplication.getInstance().getAccountService().getUser();
        cb= new IBuyPremiumCallback() {
			
			@Override
			public void onSuccess() {
				Log.v("TEST", "onSuccess");
				user.isStar= true;
			}
			
			@Override
			public void onFailed() {
				Log.v("TEST", "onFailed");
			}
		};
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // create a new view
        View v = null;
        // viewType is always the current mode (see getItemViewType): 0 uses the big row, 1 the
        // small row and 2 the mutual row.
        if (viewType == 0) {
            v = mInflater.inflate(R.layout.view_row_sympathy_page_item_big_size, parent, false);
        } else if (viewType == 1) {
            v = mInflater.inflate(R.layout.view_row_sympathy_page_item_small_size, parent, false);
        } else  if (viewType == 2) {
            v = mInflater.inflate(R.layout.view_row_sympathy_mutual, parent, false);
        }
        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final OtherUser otherUser = getItem(position);
        // getItem returns null past the end of the list; the row then keeps whatever it showed
        // before.
        if (otherUser == null) {
            return;
        }
    	
        // By operator precedence, the age suffix belongs only to the non-null branch: name " Sam "
        // with age 25 gives "Sam, 25", age 0 gives "Sam", and a null name gives the fixed
        // placeholder with no age.
        String nameAge =  otherUser.name == null ? "имя неизвестно" : otherUser.name.trim()
                + (otherUser.age > 0 ? (", " + otherUser.age) : "");
    	
    	holder.viewName.setText(nameAge);

    	if (holder.viewOnline != null) {
        	// Both branches set text and colour because holders are reused across users.
        	if (otherUser.online) {
                holder.viewOnline.setText(R.string.str_greetings_list_online);
                holder.viewOnline.setTextColor(0xFF21EB59);
            } else {
                holder.viewOnline.setText(R.string.str_greetings_list_offline);
                holder.viewOnline.setTextColor(0xFFFC4747);
            }
    	}
    	
    	if (holder.viewCityContainer != null) {
            // A missing or empty city makes the container INVISIBLE, which keeps its space in the
            // row; a known city shows "country, city".
            if (otherUser.cityName == null || otherUser.cityName.isEmpty()) {
                holder.viewCityName.setVisibility(View.GONE);
                holder.viewCityContainer.setVisibility(View.INVISIBLE);
            } else {
    	        holder.viewCityContainer.setVisibility(View.VISIBLE);
                holder.viewCityName.setText(otherUser.countryName + ", " + otherUser.cityName);
                holder.viewCityName.setVisibility(View.VISIBLE);
            }
    	}
    	((View)(holder.viewPhoto.getParent())).setOnClickListener( new View.OnClickListener () {
                    @Override
                    public void onClick(View view) {
                        if (parentFragment.get() != null && parentFragment.get().isAllowItemClick()) {
                            OtherUserProfileFragment fragment = new OtherUserProfileFragment();
                            fragment.setUser(otherUser);
                            UserHomeActivity.addFragment(fragment,  UserHomeActivity.VIEW_OTHER_USER_PROFILE_TAG, false);
                            parentFragment.get().setAllowItemClick(false);
                        }
                    }
        });
    	// Mode 2 rows get no chat listeners; in other modes, whichever chat buttons the layout has
    	// open a chat with this user.
    	if (mode != 2) {
    		
    			View.OnClickListener sendMessageClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (parentFragment.get() != null && parentFragment.get().isAllowItemClick()) {
                            CurrentChatFragment fragment = new CurrentChatFragment();
                            fragment.setOtherUser(otherUser);
                            UserHomeActivity.addFragment(fragment, UserHomeActivity.CHAT_TAG, false);
                            parentFragment.get().setAllowItemClick(false);
                        }
                    }
        		};
    		
    		if (holder.viewOpenChatBtn != null) {
        		holder.viewOpenChatBtn.setOnClickListener(sendMessageClickListener);
    		}

        	if (holder.viewOpenChatBtnRect != null) {
        		holder.viewOpenChatBtnRect.setOnClickListener(sendMessageClickListener);
    		}
    	}
    	
    	// Mode 0 shows the vote controls only while voted equals "false"; the three listeners
    	// differ only in the vote they send, 1 for like and 0 for both dislike buttons.
    	if (mode == 0) {
    		if ("false".equals(otherUser.voted)) {
	        	holder.viewLikeBtn.setVisibility(View.VISIBLE); // the row may have shown a voted user
	        	holder.viewDislikeBtn.setVisibility(View.VISIBLE);
	        	holder.viewDislikeBtnSmall.setVisibility(View.VISIBLE);
	        	holder.viewLikeBtn.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                if (parentFragment.get() != null && parentFragment.get().isAllowItemClick()) {
                        // Without star status the tap requests a VIP purchase and leaves the click
                        // flag set, so the user can tap again once cb has marked the account as
                        // star.
                        if (!user.isStar) {
                            GarbeTroApplication.getInstance().getAccountService().requestBuyVip(cb, true);

                        } else {
                            runVoteTask(otherUser, 1, holder , position);
                            parentFragment.get().setAllowItemClick(false);
                        }
                    }
	            }
		    	});

	        	holder.viewDislikeBtnSmall.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	if (parentFragment.get() != null && parentFragment.get().isAllowItemClick()) {
                        if (!user.isStar) {
                            GarbeTroApplication.getInstance().getAccountService().requestBuyVip(cb, true);
                        } else {
                            runVoteTask(otherUser, 0, holder, position);
                            parentFragment.get().setAllowItemClick(false);
                        }
                    }
	            }
		    	});
		
	        	holder.viewDislikeBtn.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                if (parentFragment.get() != null && parentFragment.get().isAllowItemClick()) {
                        if (!user.isStar) {
                            GarbeTroApplication.getInstance().getAccountService().requestBuyVip(cb, true);
                        } else {
                            runVoteTask(otherUser, 0, holder, position);
                            parentFragment.get().setAllowItemClick(false);
                        }
                    }
	            }
		    	});
	        
	    	} else {
	    		holder.viewLikeBtn.setVisibility(View.GONE);
	    		holder.viewDislikeBtn.setVisibility(View.GONE);
	    		holder.viewDislikeBtnSmall.setVisibility(View.GONE);
	    	}
    		// Set on every mode-0 bind so a reused holder never keeps the previous user's like
    		// icon.
    		holder.likeIcon.setVisibility(otherUser.isLike() ? View.VISIBLE : View.GONE);
			
        } else if (mode == 1) {
        	// Mode 1 wires only the small dislike button, which sends vote 0 under the same star
        	// check.
        	holder.viewDislikeBtnSmall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	if (parentFragment.get() != null && parentFragment.get().isAllowItemClick()) {
                        if (!user.isStar) {
                            GarbeTroApplication.getInstance().getAccountService().requestBuyVip(cb, true);
                        } else {
                            runVoteTask(otherUser, 0, holder, position);
                            parentFragment.get().setAllowItemClick(false);
                        }
                    }
                }
	    	});
        }

        // The avatar is drawn as a circle at avatarSize, which setMode picked for the current
        // mode, and the photo view is sized to match.
        ImageLoaderHelper.getInstance().setCircleAvatar(otherUser, holder.viewPhoto, true, avatarSize, avatarSize, 
    			null, true, ImageLoaderHelper.DEFAULT_FADE_DURATION, otherUser.getBigAvatar(), null, true);
        holder.viewPhoto.getLayoutParams().width = avatarSize;
        holder.viewPhoto.getLayoutParams().height = avatarSize;

        // Margins are set on every bind because holders are recycled. In mode 2 the first item
        // gets a left margin and the last a right one; a one-item list gets only the left margin,
        // since position 0 is checked first.
        if (mode == 2) {
    		final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.rowRoot.getLayoutParams();
			if (position == 0) {
				params.leftMargin = GarbeTroApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.default_margin_less_small_2);
				params.rightMargin = 0;
			} else if (position == getItemCount() - 1) {
				params.leftMargin = 0;
				params.rightMargin = GarbeTroApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.default_margin_less_small_2);
			} else {
				params.leftMargin = 0;
				params.rightMargin = 0;
			}
        } else {
        	final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.rowRoot.getLayoutParams();
			// Otherwise the last row gets a bottom margin, and in mode 1 so does the row before
			// it: with five items in mode 1, positions 3 and 4 get it.
			if (position == getItemCount() - 1 || mode == 1 && position == getItemCount() - 2) {
				params.bottomMargin = GarbeTroApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.default_margin_small);
			} else {
				params.bottomMargin = 0;
			}
        }
    }

    /**
     * True while a vote request is in flight; every vote tap anywhere in the adapter is ignored
     * until onPostExecute clears it.
     */
    private boolean busy;

    @Override
    public boolean onFailedToRecycleView(ViewHolder holder) {
        Log.v("TEST", "onFailedToRecycleView:" + holder);
        return true;
    }
    
    
    private synchronized void runVoteTask(final OtherUser otherUser, final int like, final ViewHolder holder, final int position) {
    	
    	if (busy) {
    		return;
    	}

        busy  = true;
        
        // Vote buttons are disabled and dimmed while the request runs: the small dislike button
        // goes to 0.05 alpha and is later restored to 0.1, and the others go to 0.5 and back to
        // 1.0.
        if (holder.viewDislikeBtnSmall != null) {
	        holder.viewDislikeBtnSmall.setEnabled(false);
	        holder.viewDislikeBtnSmall.setAlpha(0.05f);
        }
	        
    	if (holder.viewLikeBtn != null) {
    		
	        holder.viewLikeBtn.setEnabled(false);
	        holder.viewLikeBtn.setAlpha(0.5f);
    	}
	        
    	if (holder.viewDislikeBtn != null) {
	        holder.viewDislikeBtn.setEnabled(false);
	        holder.viewDislikeBtn.setAlpha(0.5f);

    	}
	        
    	new AsyncTask<String, Void, GarbeTroResponse>() {
	    	

			@Override
	    	protected GarbeTroResponse doInBackground(String... params) {
	    		// Runs off the main thread; AsyncTask hands the response to onPostExecute on the
	    		// main thread.
	    		return GarbeTroApplication.getInstance().getAccountService().setLike(otherUser.uid, like);
	    	}

	        @Override
	        protected void onPostExecute(GarbeTroResponse response) {
	        	super.onPostExecute(response);

    	        // Buttons are re-enabled whatever the outcome, before the response is examined.
    	        if (holder.viewDislikeBtnSmall != null) {
	    	        holder.viewDislikeBtnSmall.setEnabled(true);
	    	        holder.viewDislikeBtnSmall.setAlpha(0.1f);
    	        }
                if (holder.viewLikeBtn != null) {
                    holder.viewLikeBtn.setEnabled(true);
                    holder.viewLikeBtn.setAlpha(1.0f);
                }
                if (holder.viewDislikeBtn != null) {
                    holder.viewDislikeBtn.setEnabled(true);
                    holder.viewDislikeBtn.setAlpha(1.f);
                }
	        	// On failure the user goes back to unvoted; a toast appears only for the
	        	// missing-profile-photo error code.
	        	if (!response.ok) {
                    if (response.errno == GarbeTroResponse.ERR_CODE_PROFILE_PHOTO_IS_ABSENT) {
                        GarbeTroApplication.getInstance().showToast(GarbeTroApplication.getInstance().getString(R.string.err_dating_need_profile_photo), Toast.LENGTH_LONG);
                    }
	        		otherUser.voted = "false";
	        	} else {
	        		// On success, a like keeps the user in the list marked "like", while a dislike
	        		// also removes the user; either way every row is rebound.
	        		if (like == 1) {
                        otherUser.voted = "like";
	        		} else {
                        otherUser.voted = "dislike";
                        userList.remove(otherUser);
	        		}
                    SearchPageAdapter.this.notifyDataSetChanged();
	        	}
	        	// Cleared only at the end of this method, so a new vote can start only after the
	        	// previous response has been handled.
	        	busy = false;
    	    }
	    	
	    }.execute(); 
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        Log.v("TEST", "onViewRecycled:" + holder);
    }

    @Override
    public int getItemViewType(int position) {
        return mode;
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return userList != null ? userList.size() : 0;
    }

    public  OtherUser getItem(int position) {
        // Returns null past the end of the list or when there is no list.
        return userList != null && position < userList.size() ? userList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The uid serves as the stable id requested in the constructor.
        return userList.get(position).uid;
    }

    @Override
    public int addData(Collection<? extends OtherUser> data) {
        userList.addAll(data);
        return data.size();
    }

    public void clearData() {
        userList.clear();
    }

    public void setCellWidth(int cellWidth) {
        this.cellWidth = cellWidth;
    }

    /**
     * Also picks the avatar size: mode 0 uses the liked-me size, 1 the i-like size and any other
     * value the mutual size. The constructor calls this, so avatarSize is ready before the first
     * bind.
     */
    public void setMode(int mode) {
        this.mode = mode;
        avatarSize = GarbeTroApplication.getInstance().getResources().getDimensionPixelSize(mode == 0 ?
                R.dimen.sympathy_user_avatar_size_liked_me : (mode == 1 ? R.dimen.sympathy_user_avatar_size_i_like :  R.dimen.sympathy_user_avatar_size_mutual));

    }
}
