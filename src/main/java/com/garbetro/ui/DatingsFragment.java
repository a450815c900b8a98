/*
 * Shows a stack of other users' cards that the user swipes right to like or left to dislike.
 * onCreateView builds the fling container and either restores cards from saved state or starts
 * loadUsers; swipes and the yes/no buttons both end in voteByFling, which drops the top card and
 * sends the vote in the background. loadUsers throttles itself by re-posting, fetches through
 * SearchManager, and sets needToChangeSettings, which decides whether the empty-state stub
 * appears. onResume must run initButtons before switchBackButtonsVisibility, since the buttons it
 * toggles are only assigned there.
 */
package com.garbetro.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.garbetro.adapter.DatingFlingViewAdapter;
import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.backend.image.ImageLoaderHelper;
import com.garbetro.data.GarbeTroResponse;
import com.garbetro.data.user.OtherUser;
import com.garbetro.data.user.User;
import com.garbetro.manager.IManagerUsersCallback;
import com.garbetro.manager.SearchManager;
import com.garbetro.util.LPAsyncTask;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.rodolfonavalon.shaperipplelibrary.ShapeRipple;
import com.rodolfonavalon.shaperipplelibrary.model.Circle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DatingsFragment extends BaseFragment   {
	public static final String TAG = "DatingsFragment";

    /**
     * Vote codes passed to setLike and compared in voteByOuterFragment: 0 is dislike and 1 is
     * like.
     */
    public static final int VOTE_DISLIKE = 0;
    public static final int VOTE_LIKE = 1;

    private Activity context;

    private DatingFlingViewAdapter userFlingCardsAdapter;
    private View loadingStub;
    private SwipeFlingAdapterView flingContainer;
    private ViewGroup noCardsStub;
    /**
     * Search outcome codes; in onPostExecute a result above 0 refreshes the cards, and anything
     * else starts another search.
     */
    private final int SEARCH_RESULT_NO_MORE_USERS = 0;
    private final int SEARCH_RESULT_HAVE_MORE_USERS = 1;
    /**
     * Set for 150 ms after each own vote; button taps and openUserProfile/openUserChat return
     * early while it is set.
     */
    private boolean busyNow = false;
    private SearchManager searchManager;

    /**
     * Record of the most recent vote and its target uid, written in voteByFling before the branch
     * on who triggered it.
     */
    private int lastVote;
    private long lastVotedUid;
    private boolean savingSettingsInProgress = false;
    /**
     * True when the search returned null, failed, or left 10 or fewer cards; when the stack is
     * empty it makes noCardsStub visible.
     */
    private boolean needToChangeSettings = false;
    private boolean fromBackground = false;

    /**
     * Raised by voteByOuterFragment() just before a programmatic swipe, so the exit callback
     * passes true to voteByFling, which lowers it again.
     */
    private boolean voteByOuterFragment = false;


    public DatingsFragment() {
        isRootFragment = true;
    }

    /**
     * Stays false until the first search task finishes; before that, loadUsers skips the 1000 ms
     * throttle.
     */
    private boolean dataIsLoaded =  false;

	/**
	 * Publishes the inflated root to UserHomeActivity.currentInflatedRoot. A saved card list skips
	 * the first network search; otherwise loadUsers starts at once.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        root = inflater.inflate(R.layout.fragment_datings, null);

        context = getActivity();


        UserHomeActivity.currentInflatedRoot = root;

        searchManager = new SearchManager(GarbeTroApplication.getInstance().getAccountService().getUser());

        flingContainer = (SwipeFlingAdapterView) root.findViewById(R.id.dating_fling_view_container);

        // removeFirstObjectInAdapter is left empty because voteByFling removes the top card
        // itself.
        flingContainer.setFlingListener(new SwipeFlingAdapterView.onFlingListener() {
            @Override
            public void removeFirstObjectInAdapter() {
            }

            @Override
            public void onLeftCardExit(Object dataObject) {
                voteByFling(VOTE_DISLIKE, voteByOuterFragment);
            }

            @Override
            public void onRightCardExit(Object dataObject) {
                voteByFling(VOTE_LIKE, voteByOuterFragment);
            }

            @Override
            public void onAdapterAboutToEmpty(int itemsInAdapter) {
                // Ask for more data here
                loadUsers();
            }

            @Override
            public void onScroll(float scrollProgressPercent) {
                // Forwards drag progress to the adapter so the top card can reflect the like or
                // dislike in progress.
                userFlingCardsAdapter.updateLikes(scrollProgressPercent);
            }
        });
        flingContainer.bringToFront();

        noCardsStub =
                (ViewGroup) root.findViewById(R.id.no_cards_stub_container);

        ImageView img = ((ImageView) root.findViewById(R.id.no_mess_stub));
        // searchForGender must be non-null here because equals is called on it; "M" picks the male
        // image and any other value the female one.
        String searchForGender = GarbeTroApplication.getInstance().getAccountService().getUser().searchForGender;
        img.setImageResource(searchForGender.equals("M") ? R.drawable.img_no_dating_people_male : R.drawable.img_no_dating_people_female);


        // The adapter starts with no cards and keeps a reference to this fragment.
        userFlingCardsAdapter = new DatingFlingViewAdapter(getActivity(), new ArrayList<OtherUser>(), this);
        flingContainer.setAdapter(userFlingCardsAdapter);

        if (savedInstanceState != null && savedInstanceState.containsKey("dating_users_list")) {
            Collection<OtherUser> items = (Collection) savedInstanceState.getSerializable("dating_users_list");
            userFlingCardsAdapter.addData(items);
            userFlingCardsAdapter.notifyDataSetChanged();
            fromBackground = true;
        } else {
            loadUsers();
        }

        loadingStub = root.findViewById(R.id.photo_before_loading_stub);

        GarbeTroApplication.sendGoogleAnalyticsScreenView("Game");

        ShapeRipple rippleView = (ShapeRipple) root.findViewById(R.id.ripple);
        rippleView.setRippleShape(new Circle());
        rippleView.setEnableSingleRipple(true);
        // 120 dp converted to pixels is used for both the width and the height of the circular
        // avatar.
        int avatarSize = GarbeTroApplication.getInstance().convertDPtoPX(120);

        ImageView userAvatar = (ImageView) root.findViewById(R.id.user_avatar);
        User me = GarbeTroApplication.getInstance().getAccountService().getUser();
        ImageLoaderHelper.getInstance().setCircleAvatar(me, userAvatar, true, avatarSize, avatarSize, null, false, ImageLoaderHelper.DEFAULT_FADE_DURATION, me.getBigAvatar(), null, true);

		return root;
	}

    /**
     * Runs on every resume, so listeners are re-bound each time before visibility is recomputed.
     */
    @Override
    public void onResume() {
        super.onResume();

        initButtons();
        switchBackButtonsVisibility();
    }

    private AsyncTask<Void, Void, Integer> loadUsersTask;
    /**
     * Set when the fragment is constructed and again each time a search task actually starts.
     */
    long lastLoadUserCallTime = System.currentTimeMillis();

    /**
     * When data is loaded, the last start was under 1000 ms ago and fewer than 10 cards remain, or
     * a previous task is still pending or running, it re-posts itself 500 ms later. Example:
     * loaded with 4 cards and the last start 300 ms ago; it retries at 800 ms and again at 1300
     * ms, which passes. With 10 or more cards only a busy task delays it.
     */
    private void loadUsers() {

        Log.v("TEST", "System.currentTimeMillis():" + System.currentTimeMillis() + " lastLoadUserCallTime:" + lastLoadUserCallTime);
        // Throttle repeated calls and wait while a search is still pending or running
        if (dataIsLoaded && ((System.currentTimeMillis() - lastLoadUserCallTime < 1000) && userFlingCardsAdapter.getCount() < 10)
                || (loadUsersTask != null && (loadUsersTask.getStatus() == AsyncTask.Status.RUNNING || loadUsersTask.getStatus() == AsyncTask.Status.PENDING) ) ) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadUsers();
                }
            }, 500);
            return;
        }

        // Updated only past the throttle, so rescheduled attempts do not push the window forward.
        lastLoadUserCallTime = System.currentTimeMillis();

        loadUsersTask = new LPAsyncTask<Void, Void, Integer>(null) {
            int searchResult = SEARCH_RESULT_HAVE_MORE_USERS;

            @Override
            protected Integer doInBackground(Void... params) {
                // onFinish's return value goes back to the caller inside SearchManager; the task
                // itself reports the searchResult field.
                searchManager.searchUsers(new IManagerUsersCallback() {
                    @Override
                    public int onFinish(List otherUsers) {
                        if (otherUsers == null) {
                            needToChangeSettings = true;
                            return SEARCH_RESULT_NO_MORE_USERS;
                        } else {
                            // addData returns the total card count after adding. Example: 3 cards
                            // plus 6 new gives 9, which is 10 or fewer, so the flag is raised; 8
                            // plus 5 gives 13 and clears it.
                            int totalUsersCount = userFlingCardsAdapter.addData(otherUsers);
                            Log.e(TAG, "2 mUsers size: " + totalUsersCount);
                            if (totalUsersCount <= 10) {
                                needToChangeSettings = true;
                                return SEARCH_RESULT_NO_MORE_USERS;
                            } else {
                                searchResult = SEARCH_RESULT_HAVE_MORE_USERS;
                                needToChangeSettings = false;
                            }

                            return otherUsers.size();
                        }
                    }

                    @Override
                    public void onException(GarbeTroResponse response) {
                        // Any failed search counts as needing different search settings.
                        needToChangeSettings = true;
                    }
                });

                return searchResult;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);

                // Set before the view check, so the throttle applies even when the screen is
                // already gone.
                dataIsLoaded = true;

                // Stops here if the activity instance or the inflated root is gone, leaving the
                // views untouched.
                if (UserHomeActivity.getInstance() == null || root == null) {
                    return;
                }

                if (result > 0) {
                    switchBackButtonsVisibility();
                    userFlingCardsAdapter.notifyDataSetChanged();
                } else {
                    loadUsers();
                }
            }
        }.executeInThreadPool();
    }

    /**
     * With an empty stack, the loading stub shows and noCardsStub follows needToChangeSettings, so
     * both can be visible at once; with cards, both stubs hide and the vote buttons appear.
     */
    private void switchBackButtonsVisibility() {
        if (userFlingCardsAdapter.getCount() == 0) {
            noCardsStub.setVisibility(needToChangeSettings ? View.VISIBLE : View.GONE);
            if (loadingStub.getVisibility() != View.VISIBLE) {
               loadingStub.setVisibility(View.VISIBLE);
            }
            btnYes.setVisibility(View.GONE);
            btnNo.setVisibility(View.GONE);
        } else {
            loadingStub.setVisibility(View.GONE);
            noCardsStub.setVisibility(View.GONE);
            btnYes.setVisibility(View.VISIBLE);
            btnNo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the top card before removing it and always lowers the voteByOuterFragment field, but
     * the branch uses the parameter. When the parameter is true, only the card is removed and no
     * request is sent from here.
     */
    public void voteByFling(final int voteNum, boolean voteByOuterFragment) {
        final OtherUser current = userFlingCardsAdapter.getItem(0);
        Log.v("TEST", "current:" + current);
        this.voteByOuterFragment = false;
        if (current == null) {
            Log.e(TAG, "vote: user is null");
            return;
        }

        lastVotedUid = current.uid;
        lastVote = voteNum;
        if (!voteByOuterFragment) {
            busyNow = true;

            userFlingCardsAdapter.removeTop();

            // The first branch covers an empty stack with no task or a finished one; since
            // FINISHED is taken there, the second branch only fires while a task is RUNNING and
            // also hides noCardsStub. With a PENDING task neither branch runs.
            if (userFlingCardsAdapter.getCount() == 0 && (loadUsersTask == null || loadUsersTask.getStatus() == AsyncTask.Status.FINISHED)) {
                if (loadingStub.getVisibility() != View.VISIBLE) {
                    loadingStub.setVisibility(View.VISIBLE);
                }
                btnYes.setVisibility(View.GONE);
                btnNo.setVisibility(View.GONE);
            } else if (userFlingCardsAdapter.getCount() == 0 && (loadUsersTask != null && (loadUsersTask.getStatus() == AsyncTask.Status.FINISHED || loadUsersTask.getStatus() == AsyncTask.Status.RUNNING))) {
                if (loadingStub.getVisibility() != View.VISIBLE) {
                    loadingStub.setVisibility(View.VISIBLE);
                }
                noCardsStub.setVisibility(View.GONE);
                btnYes.setVisibility(View.GONE);
                btnNo.setVisibility(View.GONE);
            }

            userFlingCardsAdapter.notifyDataSetChanged();

            // Lets button taps through again 150 ms after the card leaves.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    busyNow = false;
                }
            }, 150);

            // Sends the captured uid and vote code in the background. setLike must return a
            // non-null response because ok and errno are read unguarded; a missing profile photo
            // error shows a long toast.
            new AsyncTask<String, Void, GarbeTroResponse>() {
                @Override
                protected GarbeTroResponse doInBackground(String... params) {
                    return GarbeTroApplication.getInstance().getAccountService().setLike(current.uid, voteNum);
                }

                @Override
                protected void onPostExecute(GarbeTroResponse result) {
                    super.onPostExecute(result);
                    if (!result.ok && result.errno == GarbeTroResponse.ERR_CODE_PROFILE_PHOTO_IS_ABSENT) {
                        GarbeTroApplication.getInstance().showToast(GarbeTroApplication.getInstance().getString(R.string.err_dating_need_profile_photo), Toast.LENGTH_LONG);
                    }
                }
            }.execute();
        } else {
            userFlingCardsAdapter.removeTop();
            userFlingCardsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Acts only when the top card has the same uid as the given user; it raises the flag and then
     * triggers the matching side's swipe, so the card leaves through the normal exit callback.
     */
    public void voteByOuterFragment(OtherUser user, int voteNum) {
            if (userFlingCardsAdapter.getCount() > 0 && userFlingCardsAdapter.getItem(0).uid == user.uid) {
                voteByOuterFragment = true;
                if (voteNum == VOTE_LIKE) {
                    flingContainer.getTopCardListener().onSelectedRight();
                } else {
                    flingContainer.getTopCardListener().onSelectedLeft();
                }
            }
    }

    /**
     * Skipped when detached; otherwise hides roundVote and clears busyNow 450 ms later on the UI
     * thread.
     */
    private void completeVote(final View roundVote, final ImageView avatarView, final ImageButton voteButton, final int voteNum) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        roundVote.setVisibility(View.INVISIBLE);
                        busyNow = false;
                    }
                }, 450);
            }
        });
    }

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		if (getActivity() == null || newConfig == null) {
			return;
		}
	}

    ImageButton btnYes;
    ImageButton btnNo;

    /**
     * Each button ignores taps while busy or when no card is shown, then animates the top card
     * out; its exit callback calls voteByFling with the field, which is false here. The 100 ms
     * delay raises the buttons above the card stack after it is laid out.
     */
    private void initButtons() {

        btnYes = (ImageButton)root.findViewById(R.id.dating_game_yes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busyNow) {
                    return;
                }
                if (userFlingCardsAdapter.getCount() > 0) {
                      flingContainer.getTopCardListener().selectRight();
                }
            }
        });

        btnNo = (ImageButton)root.findViewById(R.id.dating_game_no);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busyNow) {
                    return;
                }
                if (userFlingCardsAdapter.getCount() > 0) {
                    flingContainer.getTopCardListener().selectLeft();
                }
            }
        });

        flingContainer.setOnItemClickListener(new SwipeFlingAdapterView.OnItemClickListener() {
            @Override
            public void onItemClicked(int itemPosition, Object dataObject) {
               openUserProfile();
            }
        });
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                btnYes.bringToFront();
                btnNo.bringToFront();
            }
        }, 100);
    }

    /**
     * Requires not being busy, a top card and isAllowItemClick(); it then clears the allow flag so
     * repeated taps do not push several profile fragments.
     */
    public void openUserProfile() {
        if (busyNow) {
            return;
        }
        if (userFlingCardsAdapter.getCount() > 0) {
            OtherUser otherUser = userFlingCardsAdapter.getItem(0);
            if (otherUser != null && isAllowItemClick()) {
                OtherUserProfileFragment fragment = new OtherUserProfileFragment();
                fragment.setUser(otherUser);
                UserHomeActivity.addFragment(fragment, "OtherUserProfileFragment", false);
                setAllowItemClick(false);
            }
        }
    }

    /**
     * Same rules as openUserProfile, but opens a chat with the top card's user under the chat tag.
     */
    public void openUserChat() {
        if (busyNow) {
            return;
        }
        if (userFlingCardsAdapter.getCount() > 0) {
            OtherUser otherUser = userFlingCardsAdapter.getItem(0);
            if (otherUser != null && isAllowItemClick()) {
                CurrentChatFragment fragment = new CurrentChatFragment();
                fragment.setOtherUser(otherUser);
                UserHomeActivity.addFragment(fragment, UserHomeActivity.CHAT_TAG, false);
                setAllowItemClick(false);
            }
        }
    }

    @Override
    public void onBackEvent() {

    }

    /**
     * Saves the adapter's current card list under the key onCreateView reads to restore it without
     * a new search.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (userFlingCardsAdapter != null) {
            outState.putSerializable("dating_users_list", userFlingCardsAdapter.getItems());
        }
    }

    /**
     * Clears the adapter's voted-user record but keeps the current cards, shows the loading state
     * and searches again. btnYes and btnNo must already be assigned by initButtons, as only the
     * adapter and search manager are checked.
     */
    public void refreshSearch() {
        if (userFlingCardsAdapter != null && searchManager != null) {

            userFlingCardsAdapter.clearAllVotedUsers();
            if (loadingStub.getVisibility() != View.VISIBLE) {
                loadingStub.setVisibility(View.VISIBLE);
            }
            noCardsStub.setVisibility(View.GONE);
            btnYes.setVisibility(View.GONE);
            btnNo.setVisibility(View.GONE);
            userFlingCardsAdapter.notifyDataSetChanged();
            loadUsers();
        }
    }

    /**
     * Unlike refreshSearch, it empties the list returned by getItems() before reloading, and it
     * leaves the buttons and noCardsStub as they were.
     */
    public void resetData() {
        if (userFlingCardsAdapter != null && searchManager != null) {
            userFlingCardsAdapter.getItems().clear();
            userFlingCardsAdapter.clearAllVotedUsers();
            if (loadingStub.getVisibility() != View.VISIBLE) {
                loadingStub.setVisibility(View.VISIBLE);
            }
            userFlingCardsAdapter.notifyDataSetChanged();
            loadUsers();
        }
    }

    public SearchManager getSearchManager() {
        return searchManager;
    }

    @Override
    public void cleanUp() {
    }
}
