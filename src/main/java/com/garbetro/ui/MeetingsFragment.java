/*
 * Shows the user's meetings as a paged RecyclerView list with pull-to-refresh, and an overlay when
 * the list is empty. onCreateView builds the adapter over a new list and wires the swipe layout.
 * Then resetData starts the first load and updateUI binds Paginate for loads triggered by
 * scrolling. Every load goes through loadNextPage, which calls MeetingsManager.loadMeetings on a
 * new thread and posts the page back to the UI thread, where the offset captured at the start
 * decides between replacing and appending. The isLoading flag is shared by the refresh handler,
 * the Paginate callbacks and those loader threads. While this is the activity's current fragment
 * it also installs the action bar, whose button opens search settings.
 */
package com.garbetro.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbetro.adapter.MeetingsAdapter;
import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.data.GarbeTroResponse;
import com.garbetro.data.Meeting;
import com.garbetro.data.user.User;
import com.garbetro.manager.IManagerUsersCallback;
import com.garbetro.manager.MeetingsManager;
import com.garbetro.view.LPSwipeRefreshLayout;
import com.garbetro.view.LPViewPager;
import com.paginate.Paginate;
import com.paginate.recycler.LoadingListItemSpanLookup;

import java.util.ArrayList;
import java.util.List;

public class MeetingsFragment extends BaseFragment implements Paginate.Callbacks {
    private static final String TAG = MeetingsFragment.class.getSimpleName();
    private View meetingsAbsentScreen;
    private User user;
    private Context mContext;
    public static final int START_MODE_NORMAL = 0;
    private int mode = START_MODE_NORMAL;
    private RecyclerView listView;
    public MeetingsAdapter meetingListAdapter;
    private MeetingsManager manager;
    /**
     * Read and cleared only in onBackEvent; when it is true on return from the search settings
     * screen, the list is reloaded from offset 0. Nothing in this class sets it to true.
     */
    public boolean datingSearchSettingIsUpdated=false;
    private LPSwipeRefreshLayout swipeLayout;
    /**
     * Marks the fragment as a root fragment through the BaseFragment field.
     */
    public MeetingsFragment() {
        this.isRootFragment = true;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Log.e("TEST", "loadMeetings: start " + this);
        GarbeTroApplication.sendGoogleAnalyticsScreenView("Meetings list");

        // Inflated with a null parent, so the root view gets no layout parameters from container;
        // this view is what the method returns.
        root = inflater.inflate(
                R.layout.fragment_meetings, null);

        user = GarbeTroApplication.getInstance().getAccountService().getUser();
        meetingsAbsentScreen = root.findViewById(R.id.overlay_meetings_is_absent);
        setUpActionBar();
        mContext = getActivity();
        // Publishes this view through a static field of UserHomeActivity and zeroes its static
        // newgreetings counter.
        UserHomeActivity.currentInflatedRoot = root;
        UserHomeActivity.newgreetings = 0;
        manager = new MeetingsManager();
        // A new list is registered under key 1 in the application's meetings map, with page 0
        // under key 1 in the page map, and the same list object is handed to the adapter below.
        ArrayList<Meeting> meetings = new ArrayList();
        GarbeTroApplication.meetingsDataMap.put(1, meetings);
        GarbeTroApplication.meetingPageDataMap.put(1, 0);

        swipeLayout = (LPSwipeRefreshLayout) root.findViewById(R.id.search_near_me_container);
        listView = (RecyclerView) root.findViewById(R.id.meetings_list_search_near_me);

        meetingListAdapter = new MeetingsAdapter(getActivity(), meetings, this);
        listView.setAdapter(meetingListAdapter);
        listView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(linearLayoutManager);

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                Log.e(TAG, "about to pull to refresh");
                // A refresh while a page is loading is ignored. Otherwise the offset goes back to
                // 0, which makes loadNextPage clear the list and fill it with the first page.
                if (isLoading) return;
                manager.offset = 0;
                loadNextPage();
            }
        });
        // Returning false lets the swipe layout handle the event as usual.
        swipeLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // consume touches while the pager is being dragged
                return LPViewPager.isDragged;
            }
        });
        // resetData shows the spinner and starts the first page; updateUI then binds Paginate, so
        // later pages load on scroll.
        manager.offset=0;
        resetData();
        updateUI();

        return root;
    }



    /**
     * Called by Paginate when the list scrolls near its end while isLoading() is false and
     * hasLoadedAllItems() is false.
     */
    @Override
    public void onLoadMore() {
        Log.v("TEST","onloadmore");
        loadNextPage();
    }

    /**
     * Set on the UI thread when a load starts and cleared from the loader callbacks; volatile
     * makes each write visible to the other thread. Paginate reads it through isLoading().
     */
    private volatile boolean isLoading = false;

    @Override
    public boolean isLoading() {
        return isLoading;
    }

    /**
     * Once manager.isNext() turns false this returns true, and Paginate stops requesting pages.
     */
    @Override
    public boolean hasLoadedAllItems() {
        return !manager.isNext();

    }

    /**
     * Replaces any earlier Paginate binding on listView with a new one. The trigger threshold of 5
     * requests the next page when the end of the list comes within 5 items, the loading row is
     * appended to the list, and its span of 1 fits the single-column LinearLayoutManager.
     */
    public void updateUI() {
        // unbind preexisting paginate object
        if (paginate != null) {
            paginate.unbind();
            paginate.setHasMoreDataToLoad(false);
        }
        if (listView != null) {
            // Cleared before the new binding is built, so its first check does not see a flag left
            // from an earlier load.
            isLoading = false;
            paginate = Paginate.with(listView, this)
                    .setLoadingTriggerThreshold(5)
                    .addLoadingListItem(true)
                    .setLoadingListItemSpanSizeLookup(new LoadingListItemSpanLookup() {
                        @Override
                        public int getSpanSize() {
                            return 1;
                        }

                    })
                    .build();
            // Shows the loading row at the end of the list.
            paginate.setHasMoreDataToLoad(true);
        }
    }

    private Paginate paginate;

    /**
     * Marks a load as running and hands the request to MeetingsManager on a new thread. The offset
     * is copied before the thread starts, so the callback acts on the offset this request used.
     * Example: a pull to refresh sets offset 0, so the adapter is cleared and fully redrawn; a
     * scroll load with 20 items shown that gets 10 back appends them and notifies an insert of 10
     * items at position 20.
     */
    private void loadNextPage() {
        isLoading = true;
        final int currentOffset = manager.offset;
        Log.v("TEST", "messagesManager.offset:" + manager.offset + " this:" + this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                manager.loadMeetings(new IManagerUsersCallback() {
                    @Override
                    public int onFinish(final List meetingsList) {

                        // Cleared on the callback's thread, before the UI update posted below has
                        // run.
                        isLoading = false;
                        // With no activity the fragment is detached, so the page is not shown, but
                        // its size is still returned.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // the list changes where it is laid out
                                    if (currentOffset == 0) {
                                        meetingListAdapter.getItems().clear();
                                    }
                                    // Read after any clear and before adding, so it is the
                                    // position of the first new item.
                                    final int currentLength = meetingListAdapter.getItemCount();
                                    meetingListAdapter.addData(meetingsList);
                                    Log.v("TEST", "show loadMeetings: " + meetingsList.size() + " persons" + MeetingsFragment.this);

                                    if (currentOffset == 0)
                                        meetingListAdapter.notifyDataSetChanged();
                                    else
                                        meetingListAdapter.notifyItemRangeInserted(currentLength, meetingsList.size());

                                    if (swipeLayout.isRefreshing())
                                        swipeLayout.setRefreshing(false);

                                    // Runs after the adapter changes, so the overlay follows the
                                    // new item count.
                                    showEmptyListStub();
                                }
                            });
                        }
                        Log.e("TEST", "loadMeetings: " + meetingsList.size() + " persons" + MeetingsFragment.this);

                        // The page size is returned to MeetingsManager.loadMeetings.
                        return meetingsList.size();
                    }

                    @Override
                    public void onException(GarbeTroResponse response) {
                        Log.e(TAG, "loadMeetings error: " + response.strErr);
                        isLoading = false;
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    swipeLayout.setRefreshing(false);
                                }
                            });
                        }
                    }
                });
            }
        }).start();
    }
    /**
     * Reloads from the first page with the refresh spinner on. It does nothing before onCreateView
     * has set swipeLayout, and unlike the pull-to-refresh handler it does not check isLoading.
     */
    public void resetData() {
        Log.e("TEST", "about to update (reset) data " + meetingListAdapter);

         if(swipeLayout!=null) {
             swipeLayout.setRefreshing(true);
             manager.offset = 0;
             loadNextPage();
         }

    }
        /**
         * Shows the absent-meetings overlay only when the adapter has no items, and hides it
         * otherwise.
         */
        private void showEmptyListStub(){
            boolean dataExists = meetingListAdapter.getItemCount()>0;
            meetingsAbsentScreen.setVisibility(dataExists ? View.GONE : View.VISIBLE);

        }


    public View getRoot() {
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }
    /**
     * Restores this fragment's action bar on return. A reload happens only when the flag is set
     * and the fragment just closed was the search settings one; clearing the flag keeps later back
     * events from reloading.
     */
    public void onBackEvent() {


        setUpActionBar();
        if(datingSearchSettingIsUpdated && UserHomeActivity.SEARCH_SETTINGS_TAG.equals(previousFragmentTAG)){
            resetData();
            datingSearchSettingIsUpdated=false;
        }
    }



    public void setMode(int mode) {
        this.mode = mode;

    }

    @Override
    public void cleanUp() {

    }

    /**
     * Installs a new custom action bar on each call, but only while UserHomeActivity exists and
     * its current fragment is a MeetingsFragment, so a fragment that is not in front leaves the
     * bar alone.
     */
    public void setUpActionBar() {
        if (UserHomeActivity.getInstance() == null ) return;
        if (!(UserHomeActivity.fragment instanceof MeetingsFragment) ) return;
        ViewGroup actionBarRoot = (ViewGroup) getLayoutInflater().inflate(R.layout.action_bar_common, null);
        ActionBar actionBar = UserHomeActivity.getInstance().getSupportActionBar();
        actionBar.show();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionBarRoot);

        TextView centerTitle = (TextView)actionBarRoot.findViewById(R.id.center_title);
        centerTitle.setText(R.string.str_action_bar_menu_title_encounters);

        // Pushes the activity frame below the bar: the top padding is the action bar height plus,
        // from KitKat on, the status bar height. Example: a 56 px bar and a 24 px status bar give
        // 80 px; below KitKat the status bar adds 0.
        UserHomeActivity.getInstance().frame.setPadding(0,GarbeTroApplication.getInstance().getActionBarHeight()+(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT?GarbeTroApplication.getStatusBarHeight(UserHomeActivity.getInstance()):0),0,0);

        ImageView rightActionIcon = (ImageView)actionBarRoot.findViewById(R.id.right_action_icon);
        ((View)rightActionIcon.getParent()).setVisibility(View.VISIBLE);
        rightActionIcon.setImageResource(R.drawable.icon_search_settings);

        ((View) rightActionIcon.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The guard, and the setAllowItemClick(false) after it, keep repeated taps from
                // adding more than one settings fragment.
                if(isAllowItemClick()) {
                    SearchSettingsFragment fragment = new SearchSettingsFragment();
                    // The settings screen gets this fragment as its parent and is opened in the
                    // mode that includes distance.
                    fragment.setParentFragment(MeetingsFragment.this);
                    fragment.setMode(SearchSettingsFragment.SEARCH_SETTINGS_MODE_WITH_DISTANCE);
                    UserHomeActivity.addFragment(fragment, UserHomeActivity.SEARCH_SETTINGS_TAG, false);
                    setAllowItemClick(false);
                }

            }
        });



        GarbeTroApplication.switchTitleBar(getActivity(), false);

        // The bottom menu is shown again if the activity has one.
        if(UserHomeActivity.getInstance().bottomMenuView!=null){
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The action bar is shared by the activity, so it is rebuilt each time this fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        setUpActionBar();

    }
}
