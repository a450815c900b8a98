/*
 * Shows a user's photos in a swipeable pager, with an "n of m" counter and a transparent custom
 * action bar that has one of two layouts depending on the mode. Before the view is built, the
 * caller calls setUser, which also loads the sorted photo list, and may also set the mode and
 * start position. onCreateView wires the pager and adapter, and updateUi pushes the current list
 * and position into them. In manage mode for a User, onResume reloads account data in the
 * background, and a bottom-sheet menu offers delete and set-as-main. The listeners for those
 * actions replace the photo list and refresh the pager, while busyNow blocks new menu opens until
 * they finish.
 */
package com.garbetro.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.commit451.modalbottomsheetdialogfragment.ModalBottomSheetDialogFragment;
import com.commit451.modalbottomsheetdialogfragment.Option;
import com.commit451.modalbottomsheetdialogfragment.OptionRequest;
import com.garbetro.adapter.PhotoViewPagerAdapter;
import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.backend.image.ImageLoaderHelper;
import com.garbetro.backend.listener.ManagePhotoListener;
import com.garbetro.data.GarbeTroResponse;
import com.garbetro.data.Photo;
import com.garbetro.data.user.AbstractUser;
import com.garbetro.data.user.OtherUser;
import com.garbetro.data.user.User;
import com.garbetro.util.LPAsyncTask;
import com.garbetro.view.DepthPageTransformer;
import com.garbetro.view.LPViewPager;

import java.util.ArrayList;
import java.util.List;

public class UserViewPhotosFragment extends BaseFragment implements ModalBottomSheetDialogFragment.Listener {

    /**
     * Ids for the bottom-sheet options, passed as OptionRequest ids and matched in
     * onModalOptionSelected; any other id is forwarded to the application's user-menu handler.
     */
    public static final int MENU_MANAGE_PHOTO_SET_AS_MAIN = 100;
    public static final int MENU_MANAGE_PHOTO_DELETE = 101;

    /**
     * Mode values; manage mode is the default, and the mode is saved and restored with the
     * instance state.
     */
    public static final int MODE_MANAGE_USER_PHOTO = 0;
    public static final int MODE_VIEW_ALBUM = 1;

    private Activity mContext;
    private PhotoViewPagerAdapter mPhotoAdapter;
    /**
     * Page index shown whenever the UI is rebuilt; setStartPos clamps it, and onSaveInstanceState
     * stores the pager's live position instead when the pager exists.
     */
    private int startPos = 0;

    private List<Photo> photos = new ArrayList<>();

    /**
     * True from onPhotoManageStart until complete or failed; while it is set, the right menu icon
     * does not open and set-as-main is ignored.
     */
    private boolean busyNow;

    private int mode = MODE_MANAGE_USER_PHOTO;

    public boolean isSoftKeyboardVisible = false;

    private boolean isMainPhoto = false;

    private LPViewPager mPager;

    /**
     * Computed from the user's type in onCreateView, so setUser has to run before the view is
     * created.
     */
    private boolean otherUserAlbums;
    private AbstractUser user;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Restores only when the startPos key is present, and the mode is read alongside it; the
        // restored startPos is not clamped here as setStartPos would do.
        if (savedInstanceState != null && savedInstanceState.containsKey("startPos")) {
            startPos = savedInstanceState.getInt("startPos");
            mode = savedInstanceState.getInt("mode");
        }

        root = inflater.inflate(R.layout.fragment_user_view_photos, null);

        mContext = getActivity();
        busyNow = false;
        otherUserAlbums = user instanceof OtherUser;

        // Publishes this root through a static field on the home activity.
        UserHomeActivity.currentInflatedRoot = root;

        root.findViewById(R.id.photo_before_loading_stub).setVisibility(View.GONE);

        // The mask height is the action bar height, plus the status bar height on KitKat and
        // later; for example, 112 px plus 48 px gives 160 px.
        root.findViewById(R.id.top_mask_bar).getLayoutParams().height =
                GarbeTroApplication.getInstance().getActionBarHeight() + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? GarbeTroApplication.getStatusBarHeight(UserHomeActivity.getInstance()) : 0);

        ((ImageView) root.findViewById(R.id.stub)).setImageResource(
                GarbeTroApplication.getInstance().getDefaultBigPhotoStubResId(user));

        mPager = (LPViewPager) root.findViewById(R.id.user_photoalbum_pag_view_image);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Rebuilds the options menu for the new page and writes a 1-based counter, so item
                // 2 of 5 photos shows 3 and 5.
                getActivity().supportInvalidateOptionsMenu();
                String count = getString(R.string.str_photoalbum_count, mPager.getCurrentItem() + 1, mPhotoAdapter.getCount());
                ((TextView) root.findViewById(R.id.user_photo_count)).setText(count);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Initial counter, set before the adapter exists, from startPos and the list size:
        // startPos 0 with 4 photos shows 1 and 4.
        String count = getString(R.string.str_photoalbum_count, startPos + 1, photos.size());
        ((TextView) root.findViewById(R.id.user_photo_count)).setText(count);

        setUpActionBar();

        mPager.setPageTransformer(false, new DepthPageTransformer());


        // The adapter receives this fragment, the root and the pager, plus the same stub resource
        // as the placeholder image.
        mPhotoAdapter = new PhotoViewPagerAdapter(getActivity(), root, this, mPager,
                GarbeTroApplication.getInstance().getDefaultBigPhotoStubResId(user));

        mPager.setAdapter(mPhotoAdapter);

        updateUi();

        return root;
    }


    /**
     * Returns early when detached, because getString and the view updates need an activity.
     * Otherwise it loads the list into the adapter, jumps to startPos without animation, and
     * rewrites the counter. It then resets the inherited frame-skip countdown, notifies the
     * adapter, and after 100 ms forces the pager to redraw and re-layout.
     */
    private void updateUi() {
        if (getActivity() == null) {
            return;
        }

        mPhotoAdapter.setPhotos(photos);

        mPager.setCurrentItem(startPos, false);
        ((TextView) root.findViewById(R.id.user_photo_count)).setText(getString(R.string.str_photoalbum_count, startPos + 1, photos.size()));

        onDrawSkipFrameCountdown = 6;

        mPhotoAdapter.notifyDataSetChanged();

        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                mPager.invalidate();
                mPager.requestLayout();
            }
        }, 100);
    }

    @Override
    public void onResume() {
        super.onResume();

        setUpActionBar();

        // The inherited preDrawListener is prepared, then registered on the root's tree observer
        // on every resume.
        addPreDrawListener();
        root.getViewTreeObserver().addOnPreDrawListener(preDrawListener);

        // Only the account's own User in manage mode is reloaded; another user's album keeps the
        // list it was given.
        if (mode == MODE_MANAGE_USER_PHOTO && user instanceof User) {
            updateUserData();
        }
    }

    /**
     * Runs initUser(false) on the thread pool. On an ok result it rereads the sorted photos, keeps
     * the current page clamped to the new size, and rebuilds the UI; on any other result nothing
     * changes.
     */
    private void updateUserData() {
        (new LPAsyncTask<Void, Void, GarbeTroResponse>(null) {
            @Override
            protected GarbeTroResponse doInBackground(Void... params) {
                return GarbeTroApplication.getInstance().getAccountService().initUser(false);
            }

            @Override
            protected void onPostExecute(GarbeTroResponse result) {
                super.onPostExecute(result);

                if (result.ok) {
                    photos = user.getSortedPhotoList();
                    // If the pager was at index 4 and the list shrank to 3 photos, startPos
                    // becomes 2.
                    setStartPos(mPager.getCurrentItem());

                    onDrawSkipFrameCountdown = 6;

                    updateUi();
                }
            }
        }).executeInThreadPool();
    }

    public View getRoot() {
        return root;
    }

    public List<Photo> getUserPhotos() {
        return photos;
    }

    @Override
    public void cleanUp() {

    }

    /**
     * Replaces both the user and the list with the user's sorted photos; a later setPhotos call
     * can override the list.
     */
    public void setUser(AbstractUser user) {
        this.user = user;
        this.photos = user.getSortedPhotoList();
    }

    public void setPhotos(ArrayList<Photo> photos) {
        this.photos = photos;
    }

    public int getStartPos() {
        return startPos;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pager's live position once the view exists, and falls back to the last
        // startPos before that.
        outState.putInt("startPos", mPager != null ? mPager.getCurrentItem() : startPos);
        outState.putInt("mode", mode);
    }

    /**
     * Clamps only the upper bound: 5 with 3 photos becomes 2, any value with an empty list becomes
     * 0, and a negative value passes unchanged.
     */
    public void setStartPos(int startPos) {
        if (startPos >= photos.size()) {
            if (photos.size() != 0) startPos = photos.size() - 1;
            else startPos = 0;
        }

        this.startPos = startPos;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /*
     * Sets up the custom action bar: own photo management in
     * MODE_MANAGE_USER_PHOTO, another user's album header otherwise.
     */
    public void setUpActionBar() {

        // Does nothing unless the home activity exists and its current fragment is a
        // UserViewPhotosFragment; the check is on the type only, not on this instance.
        if (UserHomeActivity.getInstance() == null || !((UserHomeActivity.fragment instanceof UserViewPhotosFragment))) {
            return;
        }
        // This application-context inflater is used only by the album branch; the manage branch
        // inflates with the fragment's own inflater.
        LayoutInflater inflater = (LayoutInflater) GarbeTroApplication.getInstance().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        ActionBar actionBar = UserHomeActivity.getInstance()
                .getSupportActionBar();
        // Hides the home, title and up elements so that only the custom view, with no background,
        // is shown.
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setBackgroundDrawable(null);

        ViewGroup actionBarView;
        if (mode == MODE_MANAGE_USER_PHOTO) {
            actionBarView = (ViewGroup) getLayoutInflater().inflate(
                    R.layout.action_bar_common, null);
            actionBar.setCustomView(actionBarView);
            actionBarView.findViewById(R.id.action_bar_root).setBackgroundResource(android.R.color.transparent);

            ImageView leftActionIcon = (ImageView) actionBarView
                    .findViewById(R.id.left_action_icon);
            leftActionIcon.setImageResource(R.drawable.img_back_btn);
            ((View) leftActionIcon.getParent())
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The inherited click gate drops repeat taps; it is closed right after
                            // triggering back.
                            if (isAllowItemClick()) {
                                UserHomeActivity.getInstance()
                                        .onBackPressed();
                                setAllowItemClick(false);
                            }
                        }
                    });
            ((View) leftActionIcon.getParent()).setVisibility(View.VISIBLE);

            TextView albumTitle = (TextView) actionBarView
                    .findViewById(R.id.center_title);
            albumTitle.setText(R.string.str_edit_my_profile_my_photos);

            ImageView actionMenu = (ImageView) actionBarView
                    .findViewById(R.id.right_action_icon);
            ((View) actionMenu.getParent()).setVisibility(View.VISIBLE);
            actionMenu.setImageResource(R.drawable.icon_more_menu);
            ((View) actionMenu.getParent())
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Opens the menu only when clicks are allowed and no photo action is
                            // running.
                            if (isAllowItemClick() && !busyNow) {
                                ModalBottomSheetDialogFragment.Builder builder = new ModalBottomSheetDialogFragment.Builder()
                                        .add(new OptionRequest(
                                                MENU_MANAGE_PHOTO_DELETE, getString(R.string.str_edit_my_profile_delete_photo),
                                                R.drawable.icon_delete_photo));
                                // Delete is always offered; set-as-main is added only when the
                                // current photo is not already the profile photo.
                                if (!photos.get(mPager.getCurrentItem()).isProfilePhoto) {
                                    builder.add(new OptionRequest(
                                            MENU_MANAGE_PHOTO_SET_AS_MAIN, getString(R.string.str_edit_my_profile_set_as_main),
                                            R.drawable.icon_set_profile_photo));
                                }

                                // Shown through the child fragment manager; the chosen option
                                // arrives in onModalOptionSelected, which this fragment implements
                                // as the dialog's Listener.
                                builder.header(getString(R.string.str_menu_action_header),
                                        R.layout.modal_bottom_sheet_dialog_fragment_header).show(getChildFragmentManager(), "manage_photo");
                                setAllowItemClick(false);
                            }
                        }
                    });
        } else {

            // Album branch: the header shows the other user's name, city, avatar and online state,
            // with a close icon.
            actionBarView = (ViewGroup) inflater.inflate(
                    R.layout.action_bar_chat, null);
            actionBarView.findViewById(R.id.action_bar_root).setBackgroundResource(android.R.color.transparent);
            actionBar.setCustomView(actionBarView);

            actionBar.show();

            ImageView leftActionIcon = (ImageView) actionBarView
                    .findViewById(R.id.left_action_icon);
            leftActionIcon.setImageResource(R.drawable.img_close_btn);
            ((View) leftActionIcon.getParent())
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (isAllowItemClick()) {
                                UserHomeActivity.getInstance()
                                        .onBackPressed();
                                setAllowItemClick(false);
                            }
                        }
                    });
            ((View) leftActionIcon.getParent()).setVisibility(View.VISIBLE);
            int px = GarbeTroApplication.getInstance().getResources().
                    getDimensionPixelSize(R.dimen.tiny_margin);
            leftActionIcon.setPadding(px, px, px, px);

            ((TextView) actionBarView.findViewById(R.id.user_photo_count)).setText(user.name);

            ((TextView) actionBarView.findViewById(R.id.user_city)).setText(user.cityName);

            ImageView userAvatar = (ImageView) actionBarView.findViewById(R.id.user_avatar);
            userAvatar.setVisibility(View.VISIBLE);

            // The URL stays empty unless avatarURL has content; otherwise each "@" is replaced, so
            // ".../a@.jpg" becomes ".../a150sq.jpg".
            String avatarUrl = "";
            if (user.avatarURL != null && !user.avatarURL.isEmpty()) {
                avatarUrl = user.avatarURL.replace("@", "150sq");
            }
            ImageLoaderHelper.getInstance()
                    .setCircleAvatar(user, userAvatar, true,
                            GarbeTroApplication.getInstance().getResources().
                                    getDimensionPixelSize(R.dimen.action_bar_user_avatar_size),
                            GarbeTroApplication.getInstance().getResources().
                                    getDimensionPixelSize(R.dimen.action_bar_user_avatar_size),
                            null, false, ImageLoaderHelper.DEFAULT_FADE_DURATION, avatarUrl, null, true);

            ImageView online = (ImageView) actionBarView.findViewById(R.id.user_online);
            // The background of the online dot is chosen from user.online.
            online.setBackgroundResource(user.online ? R.drawable.round_simple_online_icon_background : R.drawable.round_simple_offline_icon_background);

            ImageView actionMenu = (ImageView) actionBarView
                    .findViewById(R.id.right_action_icon);
            ((View) actionMenu.getParent()).setVisibility(View.VISIBLE);
            actionMenu.setImageResource(R.drawable.icon_more_menu);
            ((View) actionMenu.getParent())
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (isAllowItemClick() && !busyNow) {
                                // Casts user to OtherUser, so this mode expects an OtherUser to
                                // have been set.
                                GarbeTroApplication.getInstance().getManageUserMenu((OtherUser) user, false).show(getChildFragmentManager(), "user_menu");
                                setAllowItemClick(false);
                            }
                        }
                    });
        }

        // Both branches end the same way: the frame loses its padding, the title bar is switched
        // off, the bottom menu is hidden if present, and the options menu is rebuilt.
        UserHomeActivity.getInstance().frame.setPadding(0, 0, 0, 0);
        GarbeTroApplication.switchTitleBar(getActivity(), false);
        if (UserHomeActivity.getInstance().bottomMenuView != null) {
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
        }

        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Dispatches on the option id. Both photo actions use the same listener shape: on start, the
     * right icon is dimmed to alpha 30 and busyNow is set. On complete, the user and its sorted
     * photos are reloaded; the screen goes back if none remain, and otherwise the page is
     * re-clamped and the UI refreshed. On failure, the alpha and busyNow are reset.
     */
    @Override
    public void onModalOptionSelected(String tag, Option option) {

        ImageView actionMenu = (ImageView) UserHomeActivity.getInstance()
                .getSupportActionBar().getCustomView()
                .findViewById(R.id.right_action_icon);

        // The drawable is captured once, so the callbacks restore alpha on the same icon even if
        // the action bar is rebuilt in the meantime.
        final Drawable busyIcon = actionMenu.getDrawable();

        if (option.getId() == MENU_MANAGE_PHOTO_SET_AS_MAIN) {
            // Set-as-main is ignored while busy; delete has no check here, but its menu cannot
            // open while busy.
            if (!busyNow) {
                ManagePhotoListener listener = new ManagePhotoListener() {
                    @Override
                    public void onPhotoManageStart() {
                        busyIcon.setAlpha(30);
                        busyNow = true;
                    }

                    @Override
                    public void onPhotoManageComplete() {
                        if (isAdded()) {
                            user = GarbeTroApplication.getInstance().getAccountService().getUser();

                            photos = user.getSortedPhotoList();
                            // When no photos remain, the screen is left through the activity's
                            // back handling.
                            if (photos.size() == 0) {
                                getActivity().onBackPressed();
                            } else {
                                // After set-as-main the pager returns to index 0.
                                setStartPos(0);
                                updateUi();

                            }
                        }
                        // The icon and busy flag are reset even when the fragment is no longer
                        // added, so the menu does not stay blocked.
                        busyIcon.setAlpha(255);
                        busyNow = false;
                    }

                    @Override
                    public void onPhotoManageFailed() {
                        busyIcon.setAlpha(255);
                        busyNow = false;
                    }
                };

                // A resource id is passed as the action code, together with the photo currently
                // shown.
                GarbeTroApplication.getInstance().managePhoto(R.id.manage_photo_menu_set_as_main_photo
                        , photos.get(mPager.getCurrentItem()), listener);
            }
        } else if (option.getId() == MENU_MANAGE_PHOTO_DELETE) {
            final ManagePhotoListener listener = new ManagePhotoListener() {
                @Override
                public void onPhotoManageStart() {
                    busyIcon.setAlpha(30);
                    busyNow = true;
                }

                @Override
                public void onPhotoManageComplete() {
                    if (isAdded()) {
                        user = GarbeTroApplication.getInstance().getAccountService().getUser();

                        photos = user.getSortedPhotoList();

                        if (photos.size() == 0) {
                            getActivity().onBackPressed();
                        } else {
                            // Keeps the current index, clamped: deleting the last of 4 photos at
                            // index 3 leaves 3 photos and startPos 2.
                            setStartPos(mPager.getCurrentItem());
                            updateUi();
                        }
                    }

                    busyIcon.setAlpha(255);
                    busyNow = false;
                }

                @Override
                public void onPhotoManageFailed() {
                    busyIcon.setAlpha(255);
                    busyNow = false;
                }
            };
            // The photo under the pager's current item and the listener go to the application's
            // showDeletePhotoDialog.
            GarbeTroApplication.getInstance().showDeletePhotoDialog(photos.get(mPager.getCurrentItem()), listener);
        } else {
            // Any other option comes from the user menu and is handed on with user cast to
            // OtherUser.
            GarbeTroApplication.getInstance().manageUserMenu((OtherUser)user, option);
        }
    }
}
