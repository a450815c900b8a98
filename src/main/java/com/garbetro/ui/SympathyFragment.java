/*
 * Shows a paged list of users in a RecyclerView for one of three sympathy modes, with
 * pull-to-refresh, a loading footer and an empty-state overlay. setMode must be called before
 * onCreateView, because the mode picks the inflated layout there and the SympathyManager is built
 * from it once. updateUI sets the layout manager and cell width for the mode and rebinds Paginate,
 * whose callbacks read the volatile isLoading flag and the manager's isNext. Pull to refresh and
 * resetData zero the manager's offset and hasMore, then call loadNextPage, which fetches on a new
 * thread and applies the result to the adapter on the UI thread.
 */
package com.garbetro.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbetro.adapter.SearchPageAdapter;
import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.data.GarbeTroResponse;
import com.garbetro.data.user.User;
import com.garbetro.manager.IManagerUsersCallback;
import com.garbetro.manager.SympathyManager;
import com.paginate.Paginate;
import com.paginate.recycler.LoadingListItemCreator;
import com.paginate.recycler.LoadingListItemSpanLookup;

import java.util.ArrayList;
import java.util.List;

public class SympathyFragment extends BaseFragment implements Paginate.Callbacks {


    /**
     * Tag for every log line written by this fragment.
     */
    private static final String TAG = SympathyFragment.class.getSimpleName();

    //my sympathies
    public final static int SYMPATHY_MODE_I_LIKE = 1;

    //mutual
    public final static int SYMPATHY_MODE_MUTUAL = 2;

    // I liked, liked-me. Default
    public final static int SYMPATHY_MODE_LIKED_ME = 0;

    private Paginate paginate;
    /**
     * Volatile because it is set on the UI thread, on the worker thread (onException, or onFinish
     * when detached) and read by Paginate on the UI thread.
     */
    private volatile boolean isLoading = false;

    private RecyclerView sympathyListView;

    private Activity mContext;

    /**
     * Built once in onCreateView with the mode current at that time; its offset and hasMore are
     * reset before each first-page load.
     */
    protected SympathyManager sympathyManager;

    private SwipeRefreshLayout pullToRefreshView;

    /**
     * Read in onCreateView and updateUI; changing it later does not rebuild the manager.
     */
    private int mode = SYMPATHY_MODE_LIKED_ME;

    protected User mUser;

    private SearchPageAdapter sympathyAdapter;
    /**
     * Grid span count, and the span size of the loading row; in the horizontal strip mode it is
     * also the divisor that sets the cell to half the screen width.
     */
    private int columnNumber = 2;

    /**
     * Pixel width handed to the adapter in updateUI, derived per mode from the screen width.
     */
    public int cellWidth;


    /**
     * Plain holder used only for the loading footer row.
     */
    static class VH extends RecyclerView.ViewHolder {
        public VH(View itemView) {
            super(itemView);

        }
    }

    /**
     * Supplies the loading footer row that Paginate adds after the items.
     */
    private class CustomLoadingListItemCreator implements LoadingListItemCreator {


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View loadingView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_loading, parent, false);

            return new VH(loadingView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {


            VH vh = (VH) holder;

            // A staggered grid has no span lookup, so the footer is marked full-span here to cover
            // every column; other layout managers skip this.
            if(sympathyListView.getLayoutManager() instanceof StaggeredGridLayoutManager){
                StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) vh.itemView.getLayoutParams();
                layoutParams.setFullSpan(true);
            }

        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // The mode is read here, so the strip layout is used only if setMode(SYMPATHY_MODE_MUTUAL)
        // ran before the view was created.
        root = inflater.inflate(mode==SYMPATHY_MODE_MUTUAL?R.layout.fragment_sympathy_mutual:R.layout.fragment_sympathy, null);

        setAllowItemClick(true);

        mUser = GarbeTroApplication.getInstance().getAccountService().getUser();
        mContext = getActivity();

        // Publishes this root through a static field of UserHomeActivity, so the last fragment to
        // create its view wins.
        UserHomeActivity.currentInflatedRoot = root;


        sympathyListView = (RecyclerView) root.findViewById(R.id.sympathy_list);
        pullToRefreshView = (SwipeRefreshLayout) root.findViewById(R.id.sympathy_list_container);

        // Adapter starts empty; rows arrive only through addData in loadNextPage.
        sympathyAdapter = new SearchPageAdapter(new ArrayList(), 0, this, sympathyListView);
        sympathyListView.setHasFixedSize(true);
        sympathyListView.setAdapter(sympathyAdapter);
        sympathyListView.setItemAnimator(null);
        // Keeps up to 12 recycled views of view type 0 and 12 cached off-screen views, trading
        // memory for fewer rebinds while scrolling.
        sympathyListView.getRecycledViewPool().setMaxRecycledViews(0, 12);
        sympathyListView.setItemViewCacheSize(12);


        sympathyManager = new SympathyManager(mode);


        if (pullToRefreshView != null) {

            pullToRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {

                    // A page is already in flight; the spinner stays on until that load ends and
                    // stops it.
                    if (isLoading) {

                        return;
                    }

                    Log.e(TAG,"about to pull to refresh");
                    // Offset 0 makes loadNextPage treat the result as a first page that replaces
                    // the current rows.
                    sympathyManager.offset = 0;
                    sympathyManager.hasMore = 1;
                    loadNextPage();


                }
            });

        }

        if (mode == SYMPATHY_MODE_MUTUAL) {
            // the strip has no tab or pull to refresh that would load it
            updateUI();
        }

        return root;
    }



    /**
     * Drops the previous Paginate binding before building a new one, so repeated calls do not
     * stack scroll listeners.
     */
    public void updateUI() {

        if (paginate != null) {
            paginate.unbind();
            paginate.setHasMoreDataToLoad(false);

        }

        if(mode == SYMPATHY_MODE_LIKED_ME) {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            sympathyListView.setLayoutManager(linearLayoutManager);

            int itemMargin = GarbeTroApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.default_margin_small);
            //horizontal margin is spacing
            cellWidth = GarbeTroApplication.displayMetrics.widthPixels - 2*itemMargin;
        }else{

            if(mode == SYMPATHY_MODE_I_LIKE){
                columnNumber = 2;

                GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), columnNumber);

                sympathyListView.setLayoutManager(gridLayoutManager);

                int itemMargin = GarbeTroApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.default_margin_small);


                // Example: 1080 px, 8 px margin, 2 columns gives (1080 - 8*3) / 2 = 528 px,
                // leaving a margin on both outer edges and between the columns.
                cellWidth = (GarbeTroApplication.displayMetrics.widthPixels - itemMargin*(1+columnNumber))/columnNumber;


            }else{

                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);

                sympathyListView.setLayoutManager(linearLayoutManager);

                int itemMargin = 0;


                // With no margin and columnNumber still 2, a 1080 px screen gives 540 px cells,
                // two per screen width.
                cellWidth = (GarbeTroApplication.displayMetrics.widthPixels - itemMargin*(1+columnNumber))/columnNumber;

            }


        }


        sympathyAdapter.setCellWidth(cellWidth);
        sympathyAdapter.setMode(mode);

        isLoading = false;

        // Paginate asks for more when the last visible item is within 30 of the end; the span
        // lookup makes the loading row fill a whole grid row.
        paginate = Paginate.with(sympathyListView, this)
                .setLoadingTriggerThreshold(30)
                .addLoadingListItem(true)
                .setLoadingListItemSpanSizeLookup(new LoadingListItemSpanLookup() {
                    @Override
                    public int getSpanSize() {
                        return columnNumber;
                    }
                })
                .build();

        paginate.setHasMoreDataToLoad(false);



    }

    /**
     * Marks loading first so refresh and Paginate skip overlapping requests; the offset is
     * captured on the calling thread before the fetch starts.
     */
    private void loadNextPage(){


        isLoading = true;
        final int currentOffset = sympathyManager.offset;
        new Thread(new Runnable() {
            @Override
            public void run() {


                sympathyManager.loadUsers(new IManagerUsersCallback() {
                    // Item count taken when the callback is built, before the fetch, and used as
                    // the start index for inserting the new rows.
                    int prevLen = sympathyAdapter.getItemCount();
                    @Override
                    public synchronized int onFinish(List otherUserList) {

                        // If the fragment is detached the result is dropped and only the flag is
                        // cleared.
                        final Activity activityRef = getActivity();
                        if( activityRef!=null){

                            activityRef.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // the list changes where it is laid out
                                    if(currentOffset == 0){
                                        // A first page after existing rows clears them and zeroes
                                        // prevLen, so the full-refresh branch below runs.
                                        if(prevLen>0){
                                            sympathyAdapter.clearData();
                                            prevLen = 0;
                                        }
                                    }

                                    sympathyAdapter.addData(otherUserList);

                                    // Example: with 10 rows and 20 new users this notifies an
                                    // insert of 20 at index 10; from 0 rows it clears the recycled
                                    // pool and redraws everything.
                                    if(prevLen == 0){
                                        sympathyListView.getRecycledViewPool().clear();
                                        sympathyAdapter.notifyDataSetChanged();

                                    }else{
                                        sympathyAdapter.notifyItemRangeInserted(prevLen, otherUserList.size());
                                    }

                                    if (pullToRefreshView != null && pullToRefreshView.isRefreshing()) {

                                        pullToRefreshView.setRefreshing(false);

                                    }


                                    // Shows the empty overlay; the strip keeps its layout text,
                                    // while the other modes pick a message by mode.
                                    if(sympathyAdapter.getItemCount()==0){
                                        root.findViewById(R.id.overlay_sympathy_is_absent).setVisibility(View.VISIBLE);
                                        if(mode != SYMPATHY_MODE_MUTUAL){
                                            TextView overlayDesc = (TextView) root.findViewById(R.id.overlay_sympathy_is_absent_desc);

                                            overlayDesc.setText(mode==SYMPATHY_MODE_LIKED_ME?R.string.str_sympahty_absent_i_liked:R.string.str_sympahty_absent_i_like);


                                        }
                                    }else{
                                        root.findViewById(R.id.overlay_sympathy_is_absent).setVisibility(View.GONE);
                                    }

                                    // Cleared only after the rows are applied, so Paginate cannot
                                    // request the next page mid-update.
                                    isLoading = false;
                                }
                            });


                        }else{

                            isLoading = false;
                        }


                        // Runs on the worker thread whether or not the fragment is attached.
                        Log.e(TAG, "loadPeopleOther: " + otherUserList.size() + " persons");

                        // Returns the number of users received to the manager.
                        return otherUserList.size();

                    }

                    @Override
                    public void onException(GarbeTroResponse response) {


                        // Cleared right away on the worker thread; only the spinner needs the UI
                        // thread, and only while attached.
                        isLoading = false;
                        Log.e(TAG, "loadPeopleOther error: " + response.strErr);
                        if (getActivity() != null && pullToRefreshView != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pullToRefreshView.setRefreshing(false);
                                }
                            });
                        }
                    }



                });

            }
        }).start();

    }

    @Override
    public void onLoadMore() {
        loadNextPage();
    }

    @Override
    public boolean isLoading() {
        // Polled by Paginate before each onLoadMore.
        return isLoading;
    }

    @Override
    public boolean hasLoadedAllItems() {
        // Paging ends when the manager reports no next page.
        return !sympathyManager.isNext();

    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        if (getActivity() == null || newConfig == null)
            return;


    }

    @Override
    public void onResume() {
        super.onResume();


    }


    @Override
    public void onBackEvent() {

    }


    @Override
    public void cleanUp() {


    }

    /**
     * Rebuilds the layout, then starts a fresh first page with the spinner shown, unless a load is
     * running; without a SwipeRefreshLayout in the layout nothing is loaded here.
     */
    public void resetData() {
        Log.e(TAG,"about to update (reset) data");
        updateUI();
        if (pullToRefreshView != null) {
            if(!isLoading){
                pullToRefreshView.setRefreshing(true);
                sympathyManager.offset = 0;
                sympathyManager.hasMore = 1;
                loadNextPage();
            }

        }
    }

    /**
     * Only stores the mode; it takes effect at the next onCreateView or updateUI, and the existing
     * manager keeps its old mode.
     */
    public void setMode(int mode) {

        this.mode = mode;
    }
}
