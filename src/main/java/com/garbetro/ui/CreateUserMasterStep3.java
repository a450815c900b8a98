/*
 * Drives an avatar-upload screen: the user picks a photo through the inherited upload menu,
 * watches it upload, sees a preview, can remove it, or skips straight to the home screen. The
 * upload callbacks inherited from the base class (started, finished, failed) switch the same views
 * between an idle layout, an uploading layout and a ready layout. lastUploadedPhoto is shared by
 * those callbacks, the close button and deletePhotoListener. Starting a new upload or closing the
 * preview asks the server to delete the previous upload. The main button and the skip button share
 * one listener that opens the user home intent.
 */
package com.garbetro.ui;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.backend.image.ImageLoaderHelper;
import com.garbetro.backend.listener.ManagePhotoListener;
import com.garbetro.data.Photo;
import com.garbetro.util.Settings;

import java.util.concurrent.atomic.AtomicReference;

public class CreateUserMasterStep3 extends BaseUploadPhotoActivity {

    private Button goAppButton;
    private ImageButton closePhotoBtn;
    private View skipButton;
    private boolean avatarIsReady;
    private ImageView userAvatarImage;
    private Button uploadButton;
    private Photo lastUploadedPhoto;
    private int avatarSize;
    private String name;
    private ProgressBar photoLoadingProgress;
    private ManagePhotoListener deletePhotoListener;
    private View showPrivacy;
    private View uploadHint;
    private boolean avatarInUpdatingState = false;
    private View uploadButtonContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);
        // The caller sees RESULT_CANCELED unless a result is set later.
        setResult(RESULT_CANCELED);
        if (getIntent().hasExtra("nickname")) {
            name = getIntent().getExtras().getString("nickname");
        }

        // user is an inherited field; it is filled from the account service before any view work.
        user = GarbeTroApplication.getInstance().getAccountService().getUser();

        setContentView(R.layout.activity_create_user_master_3);

        Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
        toolbar.setTitle(R.string.str_create_master_upload_photo_title);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        showPrivacy = findViewById(R.id.terms_container);
        uploadHint = findViewById(R.id.upload_hint);

        // Each of the three links gets a listener only when the dictionary exists and has its key.
        // Otherwise tapping that view does nothing. openURL is final so the anonymous listener can
        // capture it.
        if (GarbeTroApplication.constantDictionary != null && GarbeTroApplication.constantDictionary.has("terms_url")) {
            final String openURL = GarbeTroApplication.constantDictionary.optString("terms_url");
            findViewById(R.id.show_terms).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(openURL));
                    startActivity(browserIntent);
                }
            });
        }
        if (GarbeTroApplication.constantDictionary != null && GarbeTroApplication.constantDictionary.has("privacy_url")) {
            final String openURL = GarbeTroApplication.constantDictionary.optString("privacy_url");
            findViewById(R.id.show_privacy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(openURL));
                    startActivity(browserIntent);
                }
            });
        }
        if (GarbeTroApplication.constantDictionary != null && GarbeTroApplication.constantDictionary.has("foto_url")) {
            final String openURL = GarbeTroApplication.constantDictionary.optString("foto_url");
            findViewById(R.id.show_photo_rules).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(openURL));
                    startActivity(browserIntent);
                }
            });
        }

        photoLoadingProgress = (ProgressBar) findViewById(R.id.photo_loader_progress);
        goAppButton = (Button) findViewById(R.id.go_app_btn);
        closePhotoBtn = (ImageButton) findViewById(R.id.close_photo_btn);
        skipButton = findViewById(R.id.skip_upload_btn);
        userAvatarImage = (ImageView) findViewById(R.id.user_avatar_icon);
        // The listener reads uploadButtonContainer and deletePhotoListener, which are assigned
        // further down in onCreate. This works only because clicks arrive after onCreate returns.
        closePhotoBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closePhotoBtn.setVisibility(View.GONE);
                avatarIsReady = false;
                userAvatarImage.setImageDrawable(null);
                // The server copy is deleted only if an upload finished. The local preview is
                // cleared either way, and the screen returns to idle with a disabled,
                // half-transparent main button.
                if (lastUploadedPhoto != null) {
                    GarbeTroApplication.getInstance().managePhoto(R.id.manage_photo_menu_delete_photo, lastUploadedPhoto, deletePhotoListener);
                }
                photoLoadingProgress.setVisibility(View.GONE);
                goAppButton.setEnabled(false);
                goAppButton.setAlpha(0.5f);
                goAppButton.setText(R.string.str_create_master_upload_photo_button);
                uploadButtonContainer.setVisibility(View.VISIBLE);
                skipButton.setVisibility(View.VISIBLE);
                uploadHint.setVisibility(View.GONE);
                showPrivacy.setVisibility(View.VISIBLE);
            }
        });

        uploadButtonContainer = findViewById(R.id.upload_avatar_button_container);
        uploadButton = (Button) findViewById(R.id.upload_avatar_button);
        uploadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                GarbeTroApplication.getInstance().hideSoftKeyboard(CreateUserMasterStep3.this, 0);
                // While a cancelable upload runs, this button cancels it instead of opening the
                // menu. The work is posted to a Handler on the current (UI) thread's looper, so it
                // runs on a later pass of the main loop.
                if (currentUploadingTask != null && currentUploadingTask.isCancelable()) {
                    new android.os.Handler().post(new Runnable() {

                        @Override
                        public void run() {
                            currentUploadingTask.lpCancel();
                            GarbeTroApplication.getInstance().showToast(R.string.err_photo_canceled, Toast.LENGTH_LONG);

                            goAppButton.setAlpha(0.5f);
                            uploadButtonContainer.setVisibility(View.VISIBLE);
                            photoLoadingProgress.setVisibility(View.GONE);
                            goAppButton.setText(R.string.str_create_master_upload_photo_button);
                            skipButton.setVisibility(View.VISIBLE);
                            uploadHint.setVisibility(View.GONE);
                            showPrivacy.setVisibility(View.VISIBLE);
                            // Clearing the task makes the next tap fall through to
                            // showUploadPhotoMenu.
                            currentUploadingTask = null;
                        }
                    });
                } else {
                    showUploadPhotoMenu();
                }
            }

        });

        // The button is disabled first so repeated taps cannot launch home twice. This activity is
        // not finished here.
        View.OnClickListener goHomeListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goAppButton.setEnabled(false);
                Settings.setFirstLaunch(false);
                GarbeTroApplication.justRegistered = true;
                Intent i = GarbeTroApplication.getInstance().getUserHomeIntent();
                startActivity(i);
            }
        };

        // One listener instance serves every deletion request from this screen, so retries and
        // toDel are shared between them.
        deletePhotoListener = new ManagePhotoListener() {
            // toDel is written only when retries is 0, i.e. on the first attempt. Retries
            // therefore keep targeting the same photo even if lastUploadedPhoto has since been
            // replaced.
            AtomicReference<Photo> toDel = new AtomicReference<Photo>();
            int retries;

            @Override
            public void onPhotoManageStart() {
                if (retries == 0) {
                    toDel.set(lastUploadedPhoto);
                }
            }

            @Override
            public void onPhotoManageFailed() {
                // retry deleting the photo captured when the delete started, at most 3 times
                if (toDel.get() != null && ++retries <= 3) {
                    // Trace: the first failure raises retries to 1 and the delete is retried.
                    // Failures two and three raise it to 2 and 3. The fourth failure makes it 4,
                    // which is over 3, so it resets to 0. That gives four attempts in all.
                    GarbeTroApplication.getInstance().managePhoto(R.id.manage_photo_menu_delete_photo, toDel.get(), this);
                } else {
                    retries = 0;
                }
            }

            @Override
            public void onPhotoManageComplete() {
                // Reference comparison: lastUploadedPhoto is cleared only if it is still the photo
                // that was deleted. A newer upload that finished in the meantime is kept.
                retries = 0;
                if (lastUploadedPhoto == toDel.get()) {
                    lastUploadedPhoto = null;
                }
            }
        };

        goAppButton.setOnClickListener(goHomeListener);
        skipButton.setOnClickListener(goHomeListener);

        // The local avatarSize is the side of a square preview: screen width minus the large
        // margin on both sides, in pixels. For example, 1080 − 2 × 32 = 1016.
        int avatarSize = GarbeTroApplication.displayMetrics.widthPixels
                - getResources().getDimensionPixelOffset(R.dimen.default_margin_large) * 2;
        userAvatarImage.getLayoutParams().width = avatarSize;
        userAvatarImage.getLayoutParams().height = avatarSize;
        goAppButton.getLayoutParams().width = avatarSize;
        findViewById(R.id.avatar_container).getLayoutParams().width = avatarSize;
        findViewById(R.id.avatar_container).getLayoutParams().height = avatarSize;
        goAppButton.setText(R.string.str_create_master_upload_photo_button);
    }

    @Override
    public void onPhotoUploadFinished(Photo uploadedPhoto) {
        lastUploadedPhoto = uploadedPhoto;
        photoLoadingProgress.setVisibility(View.GONE);
        currentUploadingTask = null;
        goAppButton.setText(R.string.str_create_master_upload_photo_button);
        avatarIsReady = true;
        goAppButton.setEnabled(true);
        goAppButton.setAlpha(1f);
        closePhotoBtn.setVisibility(View.VISIBLE);
        // The URL's "@" is replaced literally with "300sq"; for example, ".../a@.jpg" becomes
        // ".../a300sq.jpg".
        ImageLoaderHelper.getInstance().loadAndDisplayImage(
                uploadedPhoto.photoUrl.replace("@", "300sq"), userAvatarImage, 0, false, ImageLoaderHelper.DEFAULT_FADE_DURATION, null, null,
                ImageLoaderHelper.DEFAULT_RETRY_COUNT);
    }

    @Override
    public void onPhotoUploadFailed() {
        Log.e("TEST", "onPhotoUploadFailed");
        currentUploadingTask = null;
        photoLoadingProgress.setVisibility(View.GONE);
        goAppButton.setEnabled(false);
        goAppButton.setAlpha(0.5f);
        goAppButton.setText(R.string.str_create_master_upload_photo_button);
        uploadButtonContainer.setVisibility(View.VISIBLE);
        skipButton.setVisibility(View.VISIBLE);
        uploadHint.setVisibility(View.GONE);
        showPrivacy.setVisibility(View.VISIBLE);
        avatarIsReady = false;
    }

    @Override
    public void onPhotoUploadStarted() {
        if (lastUploadedPhoto != null) {
            GarbeTroApplication.getInstance().managePhoto(R.id.manage_photo_menu_delete_photo, lastUploadedPhoto, deletePhotoListener);
        }
        photoLoadingProgress.setVisibility(View.VISIBLE);
        goAppButton.setText("");
        goAppButton.setEnabled(false);
        goAppButton.setAlpha(0.5f);
        avatarIsReady = false;
        // Skip, privacy and upload controls stay hidden until a finish, failure or cancel changes
        // them.
        skipButton.setVisibility(View.GONE);
        uploadHint.setVisibility(View.VISIBLE);
        showPrivacy.setVisibility(View.GONE);
        uploadButtonContainer.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GarbeTroApplication.CHILD_ACTIVITY) {
            if (resultCode != RESULT_CANCELED) {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right_low, R.anim.slide_in_right);
    }

}
