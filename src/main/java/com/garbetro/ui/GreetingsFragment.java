/*
 * Shows a paged list of users who sent greetings and lets the user refresh it, remove a greeting,
 * open a chat, or mark all messages as read. The list is held in application-wide cache key 0 and
 * shown through GreetingsListAdapter. That adapter is wrapped by GreetingsAdapter, which fetches
 * pages from GreetingsListManager. Pull-to-refresh, a later resume and mark-all-read each reset
 * the manager offset to 0 and restart loading. A load from offset 0 replaces the list, and later
 * pages are appended to it. After the first load, an overlay with a search button appears when the
 * list is empty. The chat target and mode are saved with the instance state, so the chat can be
 * reopened after the fragment is recreated.
 */
package com.garbetro.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.query.Select;
import com.commonsware.cwac.endless.LPEndlessAdapter;
import com.garbetro.adapter.GreetingsListAdapter;
import com.garbetro.adapter.IAddData;
import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.data.GarbeTroResponse;
import com.garbetro.data.user.OtherUser;
import com.garbetro.manager.GreetingsListManager;
import com.garbetro.manager.IManagerUsersCallback;
import com.garbetro.util.LPAsyncTask;
import com.garbetro.view.FlingTouchInterceptView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class GreetingsFragment extends BaseFragment {
	public static final int MODE_NORMAL = 0;
	public static final int MODE_OPEN_CHAT = 1;
	/**
	 * Id of the only action-bar item this fragment adds; the popup it opens handles a single
	 * entry, mark all as read.
	 */
	public static final int MENU_ID_MARK_ALL_AS_READED = Menu.FIRST; 
	
	private static final String TAG = "GreetingsFragment";
	
	private View greetingsAbsentScreen;
	private GreetingsListAdapter greetingsListAdapter;
	
	/** Data & loading **/
	private GreetingsAdapter greetingsListEndlessWrapperAdapter;
	/**
	 * Set from greetingsListAdapter.getItems() once the adapters exist, so it is null before that
	 * point in onCreateView.
	 */
	private ArrayList<OtherUser> greetingsArray;
	private Activity mContext;
	public int mode = MODE_NORMAL;
	FlingTouchInterceptView interceptTouchView;
	
	/**
	 * User whose chat opens in MODE_OPEN_CHAT; it is saved by database id and reloaded in
	 * onCreateView.
	 */
	private OtherUser otherUser = null;

	public GreetingsFragment() {
		isRootFragment = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// With a null parent, layout params on the layout's root element are ignored.
		root = inflater.inflate(R.layout.fragment_greetings, null);
		mContext = getActivity();
		UserHomeActivity.currentInflatedRoot = root;

		interceptTouchView = (FlingTouchInterceptView) root.findViewById(R.id.touch_interceptor);
		
		setUpActionBar();
		
		GreetingsListManager manager = new GreetingsListManager();
		// Key 0 of the shared map holds the cached greetings; storing a new empty list here means
		// removeGreeting later finds a list under that key.
		ArrayList<OtherUser> usersData = GarbeTroApplication.greetingsUsersListMap.get(0);
		if (usersData == null) {
			usersData = new ArrayList<OtherUser>();
			GarbeTroApplication.greetingsUsersListMap.put(0, usersData);
		}
		
		final ListView listView = (ListView) root.findViewById(R.id.greetings_list);
		
		/** Adapters **/
		greetingsListAdapter = new GreetingsListAdapter(mContext, usersData, this, interceptTouchView);
		// The wrapper adds a loading row from R.layout.list_loading and asks the manager for pages
		// as the list needs them.
		greetingsListEndlessWrapperAdapter = new GreetingsAdapter(getActivity(), greetingsListAdapter, manager, listView);
		listView.setAdapter(greetingsListEndlessWrapperAdapter);
		
		SwipeRefreshLayout pullToRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.greetings_list_container);
		pullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				
				Log.e(TAG, "about to pull to refresh");
				GreetingsAdapter adapter = (GreetingsAdapter) listView.getAdapter();
				// Setting -1 leaves no row at the active delete-mode position before the reload.
				adapter.getWrappedUserListAdapter().activeDeleteModePosition = -1;
				// fromPull makes getPendingView hide the whole loading row, because the swipe
				// spinner already shows progress.
				adapter.fromPull.set(true);
				resetData(adapter);
			}
		});

		greetingsArray = greetingsListAdapter.getItems(); 
		
		// Both the chat user and the mode are restored only when an id was saved; if the user no
		// longer loads, otherUser stays null and no chat opens below.
		if(savedInstanceState != null && savedInstanceState.containsKey("other_user_id")) {
            OtherUser ou = Model.load(OtherUser.class, savedInstanceState.getLong("other_user_id", 0));
            if(ou != null) {
                ou.initORMData();
                otherUser = ou;
            }
            mode = savedInstanceState.getInt("mode");
        }
		
		//initialize views
		greetingsListEndlessWrapperAdapter.getView(0, null, null);
		
		// While the chat is on top, list taps are blocked so no second screen opens.
		if(mode == MODE_OPEN_CHAT && otherUser != null) {
			openChat(otherUser);
			setAllowItemClick(false);
		}
		
		greetingsAbsentScreen = root.findViewById(R.id.overlay_greetings_is_absent);
		root.findViewById(R.id.go_search_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Switches to the encounters tab by clicking its bottom-menu button, then disables
				// clicks so a quick second tap does nothing.
				if(isAllowItemClick()){
					UserHomeActivity.getInstance().bottomMenuView.findViewById(R.id.action_encounters).performClick();
					setAllowItemClick(false);
				}
			}
		});
		setUpGreetingsBlock();
		GarbeTroApplication.sendGoogleAnalyticsScreenView("Greetings list");
		return root;
	}

	/**
	 * Leaves the overlay untouched until is1stCall has been cleared by appendCachedData or
	 * onBackEvent, so an empty screen is not claimed before anything has loaded.
	 */
	private void setUpGreetingsBlock() {

		final List<OtherUser> tabListData = greetingsListEndlessWrapperAdapter.getWrappedUserListAdapter().getItems();
		
		boolean firstLoadDone = !greetingsListEndlessWrapperAdapter.is1stCall.get();
		Log.v("TEST"," tabListData:"+tabListData.size());
		if(firstLoadDone) {
			showGreetingsBlock(tabListData);
		}
	}

	private void showGreetingsBlock(final Collection<? extends OtherUser> greetings)
	{
		// For example, 0 items makes the overlay VISIBLE and 3 items makes it GONE.
		boolean isVis = greetings.size() > 0;
		greetingsAbsentScreen.setVisibility(isVis ? View.GONE : View.VISIBLE);
	}

	/**
	 * Static, so it runs without a fragment instance: it opens the chat fragment, cancels the
	 * message notification and lowers the new-greetings counter by one.
	 */
	public static void openChat(OtherUser user) {
		CurrentChatFragment chatFragment = new CurrentChatFragment();
		chatFragment.setOtherUser(user);
		chatFragment.setFromContactList(true);
		UserHomeActivity.addFragment(chatFragment, UserHomeActivity.CHAT_TAG, false);
	    
		NotificationManager notificationManager = (NotificationManager) GarbeTroApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
	    // The notification is cancelled by tag "stack_type_" plus the message push type, with that
	    // same type as its id.
	    notificationManager.cancel("stack_type_" + GarbeTroApplication.PUSH_TYPE_MESSAGE, GarbeTroApplication.PUSH_TYPE_MESSAGE);
	    
	    UserHomeActivity.getInstance().updateNewGreetingsCounter(UserHomeActivity.newgreetings - 1);
	}
	
	/**
	 * Offset 0 makes the next cacheInBackground treat the load as a first page, so
	 * appendCachedData replaces the list instead of adding to it. prepareAppendTask then sets
	 * fromTop, and restartAppending starts the load.
	 */
	private void resetData(GreetingsAdapter adapter) {
		
		Log.e(TAG, "about to update (reset) data");
        adapter.getManager().offset = 0;
        adapter.keepOnAppending.set(false);
        adapter.prepareAppendTask();
        adapter.restartAppending();
	}

	/**
	 * The wrapper is notified, not just the inner adapter, so the list view redraws through the
	 * adapter it actually holds.
	 */
	public void addNewGreetings(OtherUser user) {
		greetingsListEndlessWrapperAdapter.getWrappedUserListAdapter().addNewContact(user);
		greetingsListEndlessWrapperAdapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * While needUpdateAfterResume is false, this call only sets it; every later resume reloads the
	 * list, but only if the fragment is not hidden.
	 */
	@Override
	public void onPostResume() {
		super.onPostResume();
		if(needUpdateAfterResume)
		{
			if(!isHidden())
				onBackEvent();
		}
		else {
			needUpdateAfterResume = true;
		}
	}

	@Override
	public void onBackEvent() {
		setUpActionBar();
		if(greetingsListEndlessWrapperAdapter != null) {
			greetingsListEndlessWrapperAdapter.fromPull.set(true);
			greetingsListEndlessWrapperAdapter.is1stCall.set(false);
			resetData(greetingsListEndlessWrapperAdapter);
		}
	}

	/**
	 * The block request (uid, 1) runs in the background while the row is removed locally at once;
	 * a failed request only shows a toast and does not restore the row.
	 */
	public void removeGreeting(OtherUser user) {
		
		new LPAsyncTask<Long, Void, GarbeTroResponse>(null) {
			
			@Override
			protected GarbeTroResponse doInBackground(Long... params) {
				GarbeTroResponse res = GarbeTroApplication.getInstance().getAccountService().manageBlockContact(params[0], 1);
				if (!res.ok)
					GarbeTroApplication.getInstance().showToast(R.string.err_during_user_delete);
				return res;
			}
			
			protected void onPostExecute(GarbeTroResponse result) {
			}
		}.execute(user.uid);
		
		
		greetingsListAdapter.removeItem(user.uid);
		greetingsListAdapter.notifyDataSetChanged();
		
		/** Remove from cached greetings list **/
		ArrayList<OtherUser> usersData = GarbeTroApplication.greetingsUsersListMap.get(0);
		removeItemFromMap(usersData, user.uid);
	}
	
	/**
	 * Linear scan that removes only the first match: uids [5, 9, 5] with uid 5 become [9, 5]. An
	 * absent uid changes nothing.
	 */
	public void removeItemFromMap(ArrayList<OtherUser> items, long uid)
    {
        int index = -1;

        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).uid == uid)
            {
                index = i;

                break;
            }
        }
        if (index >= 0)
        {
        	items.remove(index);
        }
    }
	
	/**
	 * Loading happens in two steps: cacheInBackground fetches one page into data, then
	 * appendCachedData moves that page into the wrapped GreetingsListAdapter and updates the
	 * refresh and overlay state.
	 */
	public class GreetingsAdapter extends LPEndlessAdapter {

			private GreetingsListManager manager;
			private ListView view;
			/**
			 * Holds the last fetched page between the two steps; the callback replaces it, and it
			 * is cleared after each append.
			 */
			private List<OtherUser> data = new ArrayList<OtherUser>();
			/**
			 * True when the pending page was requested at offset 0; appendCachedData then clears
			 * the list before adding the page.
			 */
			private AtomicBoolean is1stPage = new AtomicBoolean(true);
			

			public GreetingsAdapter(Context context, ListAdapter wrapped, GreetingsListManager manager, ListView view) {
				super(context, wrapped, R.layout.list_loading);
				this.manager = manager;
				this.view = view;
			}

			public GreetingsListManager getManager() {
				return manager;
			}
			
			public ListView getView() {
				return view;
			}

			@Override
			protected View getPendingView(ViewGroup parent) {
				
				// Case trace: a normal end-of-list load (fromPull and fromTop both false) hides
				// only the spinner inside the row, while a pull or reset load hides the whole row.
				View view = super.getPendingView(parent);
				if (view != null) {
					View pb = view.findViewById(R.id.loading_round);
					if (!fromPull.get() && !getFromTop()) {
						pb.setVisibility(View.GONE);
					}
					else view.setVisibility(View.GONE);
				}
				return view;
			}

			@Override
			public void prepareAppendTask() {
				setFromTop(true);
			}

			@Override
			protected void cleanUpAppendTask() {
				setFromTop(false);
			}

			@Override
			protected boolean cacheInBackground() throws Exception {
				
				// Read before loadUsers runs, so it reflects the offset this page was requested
				// at.
				is1stPage.set(this.manager.offset == 0);

				manager.loadUsers(new IManagerUsersCallback() {
					
					@Override
					public int onFinish(List list) {

						// A null list keeps the previous data, and onFinish returns that list's
						// size.
						if(list != null) 
							data = list;
						Log.e(TAG, "loadContacts: " + (list != null ? list.size() : 0) + " persons");
						return data.size();
					}
					
					@Override
					public void onException(GarbeTroResponse response) {
						Log.e("TEST", "loadContacts error: " + response.strErr);
						is1stPage.set(false); // the shown list stays until a page comes
					}
				});
				

				// isNext decides whether the adapter asks for another page.
				return this.manager.isNext();
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void appendCachedData() {
				if(is1stCall.get()){
					is1stCall.set(false);
				}
				
				// Clearing before a first page keeps a refresh from duplicating rows.
				if(is1stPage.get()) {
					((GreetingsListAdapter)getWrappedAdapter()).getItems().clear();
				}
				if (data.size() > 0) {
					IAddData adapter = (IAddData) getWrappedAdapter();
					adapter.addData(data);
					// Cleared so the same page is not added twice if an append runs without a new
					// fetch.
					data.clear();
				}
				// Expects the list view's parent to be the SwipeRefreshLayout. Clearing fromPull
				// here makes later end-of-list loads show the loading row again.
				if (((SwipeRefreshLayout)view.getParent()).isRefreshing()) {
					fromPull.set(false);
					((SwipeRefreshLayout)view.getParent()).setRefreshing(false);
				}	
				// Skipped once the fragment is detached, because the overlay update reads its
				// views.
				if(GreetingsFragment.this.getActivity() != null) {
					setUpGreetingsBlock();
				}	
			}
			
			public GreetingsListAdapter getWrappedUserListAdapter() {
				return (GreetingsListAdapter) getWrappedAdapter();
			}
	}

	/**
	 * Prefers the stored user with the same uid, so that copy carries the database id
	 * onSaveInstanceState needs; otherwise the given user is saved through saveUser.
	 */
	public void setOtherUser(OtherUser ou) {
        
        OtherUser other_user = new Select().from(OtherUser.class).where("uid = ?", ou.uid).executeSingle();
        if(other_user != null) {
        	other_user.initORMData();
        	ou = other_user;
        }
        else {
        	ou.saveUser();
        }
        
        otherUser = ou;
	}

	public void setMode(int newMode) {
		mode = newMode;
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Without a stored id only the mode is written, and onCreateView then restores neither the
    	// mode nor the chat, because it checks for "other_user_id".
    	if(otherUser != null) {
            if(otherUser.getId()!= null) {
                outState.putLong("other_user_id", otherUser.getId());
            }
        }
    	outState.putInt("mode", mode);
    }
    
    @Override
	public void cleanUp() {
	}
    
    /**
     * Replaces the action bar with a custom centred title and shows the bottom menu. It then
     * invalidates the options menu so that onCreateOptionsMenu adds the more item again.
     */
    public void setUpActionBar()
	{
		LayoutInflater inflator = (LayoutInflater) GarbeTroApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup titleLayout = (ViewGroup) inflator.inflate(R.layout.action_bar_common, null);
		final ActionBar actionBar = UserHomeActivity.getInstance().getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setBackgroundDrawable(null);
		actionBar.setCustomView(titleLayout);
		actionBar.show();
		
		TextView title = (TextView) titleLayout.findViewById(R.id.center_title);
		title.setText(R.string.str_action_bar_menu_title_people_nearby);
		
		// Top padding equals the action bar height, plus the status bar height on KitKat and
		// later, so content starts below both bars.
		UserHomeActivity.getInstance().frame.setPadding(0, GarbeTroApplication.getInstance().getActionBarHeight() + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? GarbeTroApplication.getStatusBarHeight(UserHomeActivity.getInstance()) : 0), 0, 0);
		GarbeTroApplication.switchTitleBar(getActivity(), false);
		if (UserHomeActivity.getInstance().bottomMenuView != null)
			UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.VISIBLE);
		
		getActivity().supportInvalidateOptionsMenu();
	}
    
    @Override
    public boolean onCreateOptionsMenu( Menu menu) {

    	if (getActivity() != null) {
        	menu.add(Menu.NONE, MENU_ID_MARK_ALL_AS_READED, Menu.NONE, "")
                .setIcon(R.drawable.icon_more_menu)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
    	View popupMenuView;
        PopupMenu popupMenu;

        switch (item.getItemId()) {
            
            case MENU_ID_MARK_ALL_AS_READED:
                // The popup is anchored to the view whose id equals the menu item id.
                popupMenuView = getActivity().findViewById(item.getItemId());
                popupMenu = new PopupMenu(getActivity(), popupMenuView);
                popupMenu.getMenuInflater().inflate(R.menu.greetings_list_menu, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.greetings_menu_mark_all_as_readed:
                            	new LPAsyncTask<Void, Void, GarbeTroResponse>(GarbeTroApplication.getInstance()) {
                    				
                    				@Override
                                    protected void onPreExecute()
                                    {
                    					// No progress dialog is shown and the task cannot be
                    					// cancelled.
                    					this.showDialog = false; 
                                        setCancelable(false);
                                        super.onPreExecute();
                                    }

                                    @Override
                                    protected GarbeTroResponse doInBackground(Void... params) {
                                    	return GarbeTroApplication.getInstance().getAccountService().markAllMessagesAsReaded();
                                    }
                                    protected void onPostExecute(GarbeTroResponse result) {
                                        super.onPostExecute(result);
                                        
                                        // On success both counters go to 0 and the list reloads
                                        // from the first page, in the same way as onBackEvent.
                                        if (result.ok)
                                        {
                                            UserHomeActivity.getInstance().updateNewMessagesCounter(0);
                                            UserHomeActivity.getInstance().updateNewGreetingsCounter(0);
        									if (greetingsListEndlessWrapperAdapter != null)
	                                        {
	                                            greetingsListEndlessWrapperAdapter.fromPull.set(true);
	                                            greetingsListEndlessWrapperAdapter.is1stCall.set(false);
	                                            resetData(greetingsListEndlessWrapperAdapter);
	                                        }
                                        }
                                       
                                    }
                    			}.executeInThreadPool();
                            	
                        }

                        // Returns true for any popup entry, including ones no case handles.
                        return true;
                    }
                });
                GarbeTroApplication.getInstance().showStyledPopupMenu(popupMenu);
                return true;
            default:
                return false;
        }
    }
    
}
