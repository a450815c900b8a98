/*
 * Shows another member's profile: a square photo pager with a dot indicator, profile details, a
 * karma ring, an interests grid, like/dislike/chat buttons and a custom action bar. The user and
 * mode must be set through setUser and setMode before the view is built, or restored from saved
 * state by database id. onCreateView draws whatever user data is already cached. onResume then
 * reloads the user on a worker thread and redraws through refreshAndUpdateUi, which ends in
 * updatePhotoUI. vote sends the choice in the background and, on success, leaves the screen
 * through the activity's back handling; busyNow and currentSelectedIndex are shared across these
 * paths.
 */
package com.garbetro.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.sebbia.Model;
import com.commit451.modalbottomsheetdialogfragment.ModalBottomSheetDialogFragment;
import com.commit451.modalbottomsheetdialogfragment.Option;
import com.garbetro.adapter.ProfilePhotoViewPagerAdapter;
import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.backend.image.ImageLoaderHelper;
import com.garbetro.data.GarbeTroResponse;
import com.garbetro.data.Photo;
import com.garbetro.data.user.AbstractUser;
import com.garbetro.data.user.OtherUser;
import com.garbetro.util.LPAsyncTask;
import com.garbetro.view.KarmaRoundView;
import com.garbetro.view.LPViewPager;
import com.getbase.floatingactionbutton.FloatingActionButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Implements the bottom sheet listener so that picks from the manage-user menu opened in the
 * action bar arrive in onModalOptionSelected.
 */
public class OtherUserProfileFragment extends BaseFragment implements ModalBottomSheetDialogFragment.Listener{
    /**
     * Screen width in pixels. The pager uses it for both width and height, so the album is always
     * a square as wide as the display.
     */
    private int avatarSize;
    /**
     * MODE_FROM_CHAT hides the chat button. The mode is saved and restored with the instance
     * state.
     */
    protected int mode = MODE_NORMAL;

    //Photoalbum
    private ProfilePhotoViewPagerAdapter userAlbumPhotoAdapter;
    private LPViewPager photoPager;
    private LinearLayout dotsLayout;
    /**
     * One bullet TextView per album page. The array is replaced each time setupBottomDots runs.
     */
    private TextView[] dots;
    /**
     * Set to true once the reload started in onResume has delivered its result.
     */
    private boolean profileIsReady = false;
    /**
     * Index of the page shown in the pager. It changes on page selection, is saved across
     * recreation, and goes back to 0 whenever the photo list is replaced.
     */
    private int currentSelectedIndex;

    /**
     * Set to true only after a successful dislike (vote 0), just before back navigation is
     * triggered.
     */
    public boolean slideToLeftOnBack;
    private WeakReference<Fragment> currentFragment;

    private AbstractUser user;
    private ImageButton btnChat;
    private FloatingActionButton btnLike;
    private FloatingActionButton btnDislike;
    private ImageView userAvatar;
    private KarmaRoundView karmometr;

    /**
     * Stops a second vote request while one is running. It is set at the start of vote and cleared
     * at the end of its onPostExecute.
     */
    private boolean busyNow;
    private int cellWidth;

    public static final int MODE_NORMAL = 0;
    public static final int MODE_FROM_CHAT = 1;

    public static final int MENU_ID_MANAGE_USER = 1;

    public OtherUserProfileFragment() {
        // Reads the display width from the application singleton, so the application must be
        // initialised before this fragment is constructed.
        avatarSize = GarbeTroApplication.getInstance().displayMetrics.widthPixels;
        currentSelectedIndex = 0;
        slideToLeftOnBack = false;
        currentFragment = new WeakReference<Fragment>(this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        GarbeTroApplication.sendGoogleAnalyticsScreenView("Other user profile");
        // Restores the user only when the bundle holds a saved id and setUser has not already
        // supplied one. If the database row is missing, user stays null, the album shows the stub
        // and both vote buttons are hidden.
        if (savedInstanceState != null && savedInstanceState.containsKey("other_user_id") && user == null) {
            OtherUser ou = Model.load(OtherUser.class, savedInstanceState.getLong("other_user_id", 0));
            if (ou!=null) {
                ou.initORMData();
                user = ou;
            }
            // Page index and mode are restored even when the user could not be loaded.
            currentSelectedIndex = savedInstanceState.getInt("currentSelectedIndex", currentSelectedIndex);
            mode = savedInstanceState.getInt("mode", mode);
        }
        root = inflater.inflate(R.layout.fragment_other_user_profile, null);
        // Mask height equals the action bar height, plus the status bar height on KitKat and
        // later. For example, 56 px plus 24 px gives 80 px; earlier releases get 56 px.
        int actionbarHeight = GarbeTroApplication.getInstance().getActionBarHeight() +
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                GarbeTroApplication.getStatusBarHeight(UserHomeActivity.getInstance()) : 0);
        root.findViewById(R.id.top_mask_bar).getLayoutParams().height = actionbarHeight;
        UserHomeActivity.currentInflatedRoot = root;

        //Photoalbum section
        dotsLayout = (LinearLayout) root.findViewById(R.id.layoutDots);
        photoPager = (LPViewPager)root.findViewById(R.id.otheruser_photoalbum_view_pager);
        // Width and height both come from avatarSize, which keeps the pager square.
        photoPager.getLayoutParams().width = avatarSize;
        photoPager.getLayoutParams().height = avatarSize;
        photoPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Rebuilds the dots and records the page, so the selected dot matches the page and
                // the page survives recreation.
                setupBottomDots(userAlbumPhotoAdapter.getCount(), position);
                currentSelectedIndex = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The stub resource is chosen from the user, which may still be null at this point. It is
        // set again two lines later after setUser.
        userAlbumPhotoAdapter = new ProfilePhotoViewPagerAdapter(getActivity(), root,this,  photoPager, GarbeTroApplication.getInstance().getDefaultBigPhotoStubResId(user));
        userAlbumPhotoAdapter.setMode(ProfilePhotoViewPagerAdapter.SHOW_MODE_VIEW_PROFILE);
        userAlbumPhotoAdapter.setUser(user);
        photoPager.setAdapter(userAlbumPhotoAdapter);
        userAlbumPhotoAdapter.setPhotoStubResId(GarbeTroApplication.getInstance().getDefaultBigPhotoStubResId(user));
        // Photos are loaded only for a known user. Without one, the adapter keeps its default
        // contents.
        if (user != null) {
            userAlbumPhotoAdapter.setPhotos(user.photos);
        }
        userAlbumPhotoAdapter.notifyDataSetChanged();

        // Restores the page before drawing the dots, so the enlarged dot matches the shown photo.
        photoPager.setCurrentItem(currentSelectedIndex);
        setupBottomDots(userAlbumPhotoAdapter.getCount(), currentSelectedIndex);
        // Fills the screen from cached data right away. onResume refreshes it again after the
        // server reload.
        refreshAndUpdateUi();

        btnChat = (ImageButton)root.findViewById(R.id.button_chat);
        // In normal mode the chat button bobs up by half of 68 dp and back. For example, at
        // density 2 that is 136 px, so it moves 68 px up over 500 ms and reverses forever. In chat
        // mode the button is made invisible instead.
        if (mode != MODE_FROM_CHAT) {
            TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -GarbeTroApplication.getInstance().convertDPtoPX(68) / 2);
            translateAnimation.setDuration(500);
            translateAnimation.setRepeatCount(Animation.INFINITE);
            translateAnimation.setRepeatMode(Animation.REVERSE);
            translateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            btnChat.setAnimation(translateAnimation);
            btnChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After opening the chat, the allow-click flag is turned off, so further taps
                    // are ignored until the flag is allowed again.
                    if (user != null && isAllowItemClick()) {
                        CurrentChatFragment currentChatFragment = new CurrentChatFragment();
                        currentChatFragment.setOtherUser((OtherUser)user);
                        UserHomeActivity.addFragment(currentChatFragment, UserHomeActivity.CHAT_TAG, false);
                        setAllowItemClick(false);
                    }
                }
            });
        } else {
            btnChat.setVisibility(View.INVISIBLE);
        }

        btnLike = (FloatingActionButton)root.findViewById(R.id.button_like);
        btnDislike = (FloatingActionButton)root.findViewById(R.id.button_dislike);
        // Vote buttons are wired only when the user is known and the voted field is exactly the
        // string "false". Null or any other value hides both buttons, so an already-voted profile
        // cannot vote again from here.
        if (user != null && "false".equals(((OtherUser)user).voted)) {
            btnLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Like sends 1 and dislike sends 0. The same value later decides
                    // slideToLeftOnBack and is forwarded to the dating fragment.
                    vote(1);
                }
            });
            btnDislike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    vote(0);
                }
            });
        } else {
            btnLike.setVisibility(View.GONE);
            btnDislike.setVisibility(View.GONE);
        }

        return root;
    }

    /**
     * Sends one like or dislike for this user. It animates the buttons away at once, then either
     * closes the screen or brings the buttons back, depending on the server response.
     */
    private void vote(int vote) {
        Log.e("BaseFragment", "start like:" + vote);
        // Ignored with no user or while a previous vote is still pending.
        if (user == null || busyNow) return;
        busyNow = true;
        // Slides both buttons down by three times the parent's height over 300 ms. fillAfter keeps
        // them off-screen until the response returns. The like icon switches to its selected image
        // for either vote.
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 3);
        animation.setDuration(300);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setFillAfter(true);
        btnLike.startAnimation(animation);
        btnDislike.startAnimation(animation);
        btnLike.setImageResource(R.drawable.icon_like_selected);
        // The request runs off the main thread. onPostExecute touches views only while the
        // activity instance still exists.
        new AsyncTask<String, Void, GarbeTroResponse>() {
            @Override
            protected GarbeTroResponse doInBackground(String... strings) {
                return GarbeTroApplication.getInstance().getAccountService().setLike(user.uid, vote);
            }

            @Override
            protected void onPostExecute(GarbeTroResponse response) {
                super.onPostExecute(response);
                if (UserHomeActivity.getInstance() != null) {
                    // On success, both buttons are hidden for good, and a dislike sets
                    // slideToLeftOnBack. A dating fragment reached through a SearchBaseFragment
                    // parent is told about the vote before back navigation closes this screen.
                    if (response.ok) {
                        btnLike.setVisibility(View.GONE);
                        btnDislike.setVisibility(View.GONE);
                        if (vote == 0) {
                            slideToLeftOnBack = true;
                        }
                        // The instanceof test alone already rejects a null parent.
                        if (parentFragment != null && parentFragment instanceof SearchBaseFragment) {
                            ((SearchBaseFragment)parentFragment).getDatingFragment().voteByOuterFragment((OtherUser)user, vote);
                        }
                        UserHomeActivity.getInstance().onBackPressed();
                    } else {
                        // server refuses voting until the user has a profile photo
                        if (response.errno == GarbeTroResponse.ERR_CODE_PROFILE_PHOTO_IS_ABSENT) {
                            GarbeTroApplication.getInstance().showToast(GarbeTroApplication.getInstance().
                                    getString(R.string.err_dating_need_profile_photo), Toast.LENGTH_LONG);
                            // Re-enables the buttons only for the missing-photo error, alongside
                            // its toast.
                            btnLike.setEnabled(true);
                            btnDislike.setEnabled(true);
                        }
                        // For any failed response, the buttons slide back from three parent
                        // heights to their place with deceleration, and the like icon returns to
                        // its normal image.
                        Animation animation = new TranslateAnimation(
                                Animation.RELATIVE_TO_PARENT, 0,
                                Animation.RELATIVE_TO_PARENT, 0,
                                Animation.RELATIVE_TO_PARENT, 3,
                                Animation.RELATIVE_TO_PARENT, 0);
                        animation.setDuration(300);
                        animation.setInterpolator(new DecelerateInterpolator());
                        animation.setFillAfter(true);
                        btnLike.startAnimation(animation);
                        btnDislike.startAnimation(animation);
                        btnLike.setImageResource(R.drawable.icon_like);
                    }
                }
                // Cleared on every path through onPostExecute, including when the activity is
                // gone, so a later tap can vote again.
                busyNow = false;
            }
        }.execute();
    }

    /**
     * Fills every profile view from the current user. It does nothing when detached or when no
     * user is set. The work is posted with runOnUiThread, which runs it at once when already on
     * the main thread, as from onPostExecute.
     */
    private void refreshAndUpdateUi(){
        if (getActivity() == null) return;
        if (user != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.v("TEST", "user:" + user.name + " user.smileRatingIn:" + user.smileRatingIn);
                    ((TextView)root.findViewById(R.id.profile_user_name)).setText(user.name + (user.age >= 18 ? ", " + user.age : ""));
                    ((TextView)root.findViewById(R.id.city_name)).setText(user.countryName + ", " + user.cityName);
                    // Distance from the signed-in account's user to this one. The container is
                    // shown only for a positive value, so zero leaves the layout's own visibility.
                    float distance = GarbeTroApplication.getInstance().getAccountService().getUser().getDistanceBetweenUser(user);
                    Log.v("TEST", "distance:" + distance);
                    if (distance > 0) {
                        root.findViewById(R.id.distance_container).setVisibility(View.VISIBLE);
                        ((TextView)root.findViewById(R.id.distance)).setText(GarbeTroApplication.getInstance().getDistanceText(distance));
                    }

                    // Ring starts at -90 degrees (the top), draws in direction 1 with row width 6,
                    // and fills to smileRatingIn.
                    karmometr  = (KarmaRoundView)root.findViewById(R.id.karmometr);
                    karmometr.setBackColor(0xFFF7F7F7);
                    karmometr.setStartAngle(-90);
                    karmometr.setOffsetAngle(0);
                    karmometr.setRowWidth(6);
                    karmometr.setDirection(1);
                    karmometr.setProgress(user.smileRatingIn);
                    karmometr.invalidate();

                    // smileRatingIn is treated as a fraction and truncated. For example, 0.734
                    // becomes 73 and shows "73%"; 0 leaves the layout's text.
                    int karmaPercents = (int)(user.smileRatingIn * 100);
                    if (karmaPercents > 0) {
                        ((TextView)root.findViewById(R.id.rating_score)).setText(String.valueOf(karmaPercents) + "%");
                    }
                    // Shown only when there is at least one vote. The pronoun is "he" for gender
                    // "M" and "she" otherwise. For example, 3 likes and 1 dislike fill in 3 and 4.
                    if (user.likesIn > 0 || user.dislikesIn > 0) {
                        ((TextView)root.findViewById(R.id.rating_string)).setText(getString(R.string.str_rating_string_stub,
                                getString("M".equals(user.gender) ? R.string.str_rating_he : R.string.str_rating_she),
                                user.likesIn,
                                (user.likesIn + user.dislikesIn)
                        ));
                    }
                    ((TextView)root.findViewById(R.id.profile_user_lookfor)).setText(user.getLookForString());
                    ((TextView)root.findViewById(R.id.personal_info)).setText(GarbeTroApplication.getInstance().getUserPersonalInfo(user));
                    // For each dictionary field, 0 means unset and hides its container. Any other
                    // value is turned into text by category key, value and gender.
                    if (user.marital != 0) {
                        ((TextView)root.findViewById(R.id.marital_status)).setText(GarbeTroApplication.getInstance().getProfileDictionaryOptionNameByID("marital", user.marital, user.gender, false));
                    } else {
                        root.findViewById(R.id.marital_status_container).setVisibility(View.GONE);
                    }
                    if(user.orientation != 0){
                        ((TextView) root.findViewById(R.id.sex_orientation)).setText(GarbeTroApplication.getInstance().getProfileDictionaryOptionNameByID("orientation", user.orientation, user.gender, false));
                    }else {
                        root.findViewById(R.id.sex_orientation_container).setVisibility(View.GONE);
                    }
                    if(user.searchType != 0) {
                        ((TextView) root.findViewById(R.id.dating_aim)).setText(GarbeTroApplication.getInstance().getProfileDictionaryOptionNameByID("search_type", user.searchType, user.gender, false));
                    }else {
                        root.findViewById(R.id.dating_aim_container).setVisibility(View.GONE);
                    }
                    if(user.materialSupport != 0){
                        ((TextView) root.findViewById(R.id.material_support)).setText(GarbeTroApplication.getInstance().getProfileDictionaryOptionNameByID("material_support", user.materialSupport, user.gender, false));
                    }else {
                        root.findViewById(R.id.material_support_container).setVisibility(View.GONE);
                    }
                    if(user.children != 0){
                        ((TextView) root.findViewById(R.id.children)).setText(GarbeTroApplication.getInstance().getProfileDictionaryOptionNameByID("children", user.children, user.gender, false));
                    }else {
                        root.findViewById(R.id.children_container).setVisibility(View.GONE);
                    }
                    if(user.drink != 0){
                        ((TextView) root.findViewById(R.id.alcohol)).setText(GarbeTroApplication.getInstance().getProfileDictionaryOptionNameByID("drink", user.drink, user.gender, false));
                    }else{
                        root.findViewById(R.id.alcohol_container).setVisibility(View.GONE);
                    }
                    if(user.circumstance != 0){
                        ((TextView) root.findViewById(R.id.income)).setText(GarbeTroApplication.getInstance().getProfileDictionaryOptionNameByID("circumstance", user.circumstance, user.gender, false));
                    }else {
                        root.findViewById(R.id.income_container).setVisibility(View.GONE);
                    }
                    if(user.home != 0){
                        ((TextView) root.findViewById(R.id.living)).setText(GarbeTroApplication.getInstance().getProfileDictionaryOptionNameByID("home", user.home, user.gender, false));
                    }else{
                        root.findViewById(R.id.living_container).setVisibility(View.GONE);
                    }
                    if(user.hasCar != 0){
                        ((TextView) root.findViewById(R.id.car_availability)).setText(GarbeTroApplication.getInstance().getProfileDictionaryOptionNameByID("car", user.hasCar, user.gender, false));
                    } else {
                        root.findViewById(R.id.car_availability_container).setVisibility(View.GONE);
                    }
                    if(user.hasPlaceForMeet != 0){
                        ((TextView) root.findViewById(R.id.place_for_meet)).setText(GarbeTroApplication.getInstance().getProfileDictionaryOptionNameByID("place_for_meet", user.hasPlaceForMeet, user.gender, false));
                    } else {
                        root.findViewById(R.id.place_for_meet_container).setVisibility(View.GONE);
                    }
                    // Pairs each interest id with its localized name and shows them in a
                    // three-column grid. A new adapter is built on every refresh, and nested
                    // scrolling is off so the grid scrolls with the page.
                    if (user.interestsList.size() > 0) {
                        root.findViewById(R.id.interests_title).setVisibility(View.VISIBLE);
                        root.findViewById(R.id.interests_list).setVisibility(View.VISIBLE);
                        ArrayList<Pair<Integer,String>> interests = new ArrayList<Pair<Integer, String>>();
                        for (Integer interestID : user.interestsList) {
                            interests.add(new Pair(interestID,
                                    GarbeTroApplication.getInstance().getProfileDictionaryOptionNameByID(
                                            "new_interests", interestID, user.gender, false)));
                        }
                        RecyclerView interestList = (RecyclerView)root.findViewById(R.id.interests_list);
                        InterestsListAdapter interestsListAdapter = new InterestsListAdapter(interests);
                        interestList.setAdapter(interestsListAdapter);
                        interestList.setHasFixedSize(true);
                        interestList.setLayoutManager(new GridLayoutManager(getActivity(), 3));
                        interestList.setNestedScrollingEnabled(false);
                    } else {
                        root.findViewById(R.id.interests_title).setVisibility(View.GONE);
                        root.findViewById(R.id.interests_list).setVisibility(View.GONE);
                    }
                    // Runs last, so the album follows any photos that arrived with the reload.
                    updatePhotoUI();
                }
            });
        }
    }

    /**
     * Replaces the album only when the user's photos differ from the adapter's, first by count,
     * then by URL at each index. For example, 3 photos against 4 causes a replacement, and so does
     * an equal count whose second URL differs. Identical lists keep the current page; a
     * replacement jumps back to page 0 and redraws the dots.
     */
    public synchronized void updatePhotoUI(){
        boolean photosNeedToBeUpdated = false;

        if(user.photos.size() != userAlbumPhotoAdapter.getItems().size()) {
            photosNeedToBeUpdated = true;
        }

        if(!photosNeedToBeUpdated){
            for(int i = 0;i < user.photos.size();i++){
                Photo newPhoto = user.photos.get(i);
                Photo oldPhoto = userAlbumPhotoAdapter.getItems().get(i);
                if(!newPhoto.photoUrl.equals(oldPhoto.photoUrl)){
                    photosNeedToBeUpdated = true;
                    break;
                }
            }
        }

        if(photosNeedToBeUpdated){
            userAlbumPhotoAdapter.setPhotos(user.photos);
            userAlbumPhotoAdapter.notifyDataSetChanged();
            photoPager.setCurrentItem(0);
            currentSelectedIndex = 0;
            setupBottomDots(userAlbumPhotoAdapter.getCount(), currentSelectedIndex);
        }
    }


    public View getRoot(){
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the custom action bar each time the fragment becomes active.
        setUpActionBar();
        // Reloads the full profile through the account service in the thread pool. The response
        // value is unused; only the completion matters, and it triggers a redraw. With no user,
        // the background step returns null and the redraw does nothing.
        new LPAsyncTask<Void, Void, GarbeTroResponse>(null) {
            @Override
            protected GarbeTroResponse doInBackground(Void... voids) {
                return user == null ? null : GarbeTroApplication.getInstance().getAccountService().initOtherUser((OtherUser)user, true);
            }

            @Override
            protected void onPostExecute(GarbeTroResponse result) {
                super.onPostExecute(result);
                profileIsReady = true;
                refreshAndUpdateUi();
            }
        }.executeInThreadPool();
        setAllowItemClick(false);
    }

    /**
     * Must be called before the view is created for the cached data, photos and vote buttons to
     * appear at once.
     */
    public void setUser(AbstractUser user) {
        this.user = user;
    }

    /**
     * Only the database id is saved. A user with no id is not restored, and the screen then comes
     * back empty.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (user != null && user.getId() != null) {
            outState.putLong("other_user_id", user.getId());
        }
        outState.putInt("currentSelectedIndex", currentSelectedIndex);
        outState.putInt("mode", mode);
    }

    /**
     * Rebuilds every dot, each 11 dp wide with a 25-size bullet, then enlarges the selected one to
     * 35 and shifts it 2 dp left. For example, 4 pages with index 2 gives four bullets with the
     * third enlarged. selectedIndex must be below totalCount whenever totalCount is above zero.
     */
    private void setupBottomDots(int totalCount, int selectedIndex) {
        dots = new TextView[totalCount];
        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(parentFragment.getActivity());
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(25);
            dots[i].setTextColor(0xFFFAFAFA);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(GarbeTroApplication.getInstance().convertDPtoPX(11), LinearLayout.LayoutParams.WRAP_CONTENT);
            dots[i].setLayoutParams(params);
            dotsLayout.addView(dots[i]);
        }
        if (dots.length > 0) {
            dots[selectedIndex].setTextSize(35);
            dots[selectedIndex].setTranslationX(-GarbeTroApplication.getInstance().convertDPtoPX(2));
            dots[selectedIndex].setTranslationY(GarbeTroApplication.getInstance().convertDPtoPX(0));
        }
    }

    /**
     * Restores this screen's action bar when navigation comes back to it.
     */
    @Override
    public void onBackEvent() {
        setUpActionBar();
    }

    /**
     * Replaces the activity's action bar with a transparent custom bar showing the back button,
     * name, location, avatar, online dot and a more-menu button. It runs only while the activity
     * exists, its current fragment is one of these profiles, and a user is set. It also removes
     * the frame padding, switches off the title bar and hides the bottom menu.
     */
    public void setUpActionBar() {
        if (UserHomeActivity.getInstance() == null || !(UserHomeActivity.fragment instanceof OtherUserProfileFragment) || user == null) return;
        ViewGroup actionBarView = (ViewGroup) ((LayoutInflater)GarbeTroApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.action_bar_chat, null);
        ActionBar aBar = UserHomeActivity.getInstance().getSupportActionBar();
        aBar.setDisplayShowHomeEnabled(false);
        aBar.setDisplayShowTitleEnabled(false);
        aBar.setDisplayHomeAsUpEnabled(false);
        aBar.setDisplayShowCustomEnabled(true);
        aBar.setBackgroundDrawable(null);
        actionBarView.findViewById(R.id.action_bar_root).setBackgroundResource(android.R.color.transparent);
        aBar.setHomeAsUpIndicator(R.drawable.img_back_btn);
        aBar.setCustomView(actionBarView);
        aBar.show();

        ImageView backButton = (ImageView)actionBarView.findViewById(R.id.left_action_icon);
        backButton.setImageResource(R.drawable.img_back_btn);
        ((View)backButton.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back tap is acted on only while clicks are allowed, then clicks are
                // disabled, so a double tap cannot pop two screens.
                if (isAllowItemClick()) {
                    UserHomeActivity.getInstance().onBackPressed();
                    setAllowItemClick(false);
                }
            }
        });
        ((View)backButton.getParent()).setVisibility(View.VISIBLE);

        ((TextView)actionBarView.findViewById(R.id.user_photo_count)).setText(user.name);
        ((TextView)actionBarView.findViewById(R.id.user_city)).setText(user.countryName + ", " + user.cityName);
        ImageView userAvatar = (ImageView)actionBarView.findViewById(R.id.user_avatar);
        userAvatar.setVisibility(View.VISIBLE);
        // Every "@" in a non-empty avatar URL is replaced with "150sq". A null or empty URL passes
        // an empty string to the loader.
        String cutUrl = user.avatarURL != null && !user.avatarURL.isEmpty() ?  user.avatarURL.replace("@","150sq") : "";
        ImageLoaderHelper.getInstance().setCircleAvatar(user,userAvatar,true,
                GarbeTroApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.action_bar_user_avatar_size),
                GarbeTroApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.action_bar_user_avatar_size),
                null,false,ImageLoaderHelper.DEFAULT_FADE_DURATION, cutUrl, null, true);
        // The dot background shows the online flag.
        actionBarView.findViewById(R.id.user_online).setBackgroundResource(user.online ? R.drawable.round_simple_online_icon_background : R.drawable.round_simple_offline_icon_background);
        ImageView rightActionIcon = (ImageView)actionBarView.findViewById(R.id.right_action_icon);
        ((View)rightActionIcon.getParent()).setVisibility(View.VISIBLE);
        rightActionIcon.setImageResource(R.drawable.icon_more_menu);
        ((View)rightActionIcon.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isAllowItemClick()) {
                    // Opens the manage-user bottom sheet for this user with the child fragment
                    // manager under the tag "user_menu". Chosen options are handled in
                    // onModalOptionSelected.
                    GarbeTroApplication.getInstance().getManageUserMenu((OtherUser) user, false).show(getChildFragmentManager(), "user_menu");
                    setAllowItemClick(false);
                }
            }
        });
        // Profile content is laid out edge to edge beneath the transparent bar.
        UserHomeActivity.getInstance().frame.setPadding(0, 0, 0, 0);
        GarbeTroApplication.switchTitleBar(getActivity(), false);
        if (UserHomeActivity.getInstance().bottomMenuView != null) {
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
        }
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void cleanUp() {

    }

    @Override
    public void onModalOptionSelected(String tag, Option option) {
        // Passes the chosen menu option and this user to the application, which carries out the
        // action.
        GarbeTroApplication.getInstance().manageUserMenu((OtherUser) user, option);
    }

    /**
     * Read when the view is built, so it must be set before then to hide the chat button.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Read-only grid adapter over (interest id, localized name) pairs. The id picks the icon and
     * the name becomes the label.
     */
    private class InterestsListAdapter extends RecyclerView.Adapter<InterestsListAdapter.ViewHolder> {
        private ArrayList<Pair<Integer, String>> interests;
        private final LayoutInflater mInflater;

        public InterestsListAdapter(ArrayList<Pair<Integer, String>> interests) {
            this.interests = interests;
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public ArrayList<Pair<Integer, String>> getItems() {
            return interests;
        }

        @Override
        public int getItemCount() {
            return interests.size();
        }

        /**
         * Returns null for an empty list or a position past the end, and binding skips such rows.
         */
        public Pair<Integer, String> getItem(int position) {
            if (getItemCount() == 0) return null;
            return position < getItemCount() ? interests.get(position) : null;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.view_row_interest_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Pair<Integer, String> item = getItem(position);
            if (item != null) {
                // Finds the icon drawable by name, "icon_interest_" followed by the dictionary
                // entry for the id, in the package given by a string resource.
                holder.icon.setImageResource(getActivity().getResources().getIdentifier("icon_interest_" + GarbeTroApplication.getInstance().getProfileDictionaryOptionNameByID(
                        "new_interests", item.first, user.gender, true, true), "drawable", getActivity().getResources().getString(R.string.package_name_for_resources)));
                holder.label.setText(String.valueOf(item.second));
            }
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they change if the list is reordered.
            return position;
        }

        /**
         * Holds the icon and label views found once when the row is inflated.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView label;
            public ViewHolder(View itemView) {
                super(itemView);
                icon = (ImageView)itemView.findViewById(R.id.interest_icon);
                label = (TextView)itemView.findViewById(R.id.interest_label);
            }
        }
    }
}
