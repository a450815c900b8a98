package com.garbetro.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.util.Settings;

import ru.zendavex.ui.DeleteProfileFragment;

/**
 * Account settings: notification sound, documents and support links, delete profile, log out
 */
public class SettingsFragment extends BaseFragment {

    /** every notification sound flag (GarbeTroApplication's default) */
    public static final int NOTIFICATION_SOUND_ALL = 7;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        root = inflater.inflate(R.layout.fragment_settings, null);
        UserHomeActivity.currentInflatedRoot = root;

        CompoundButton sound = (CompoundButton) root.findViewById(R.id.settings_notification_sound);
        sound.setChecked(GarbeTroApplication.getInstance().isNotificationSoundEnabled(NOTIFICATION_SOUND_ALL));
        sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GarbeTroApplication.getInstance().setNotificationSound(isChecked ? NOTIFICATION_SOUND_ALL : 0);
            }
        });

        setUpLink(R.id.settings_terms, "terms_url");
        setUpLink(R.id.settings_privacy, "privacy_url");
        setUpLink(R.id.settings_support, "support_url");

        root.findViewById(R.id.settings_delete_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAllowItemClick()) {
                    UserHomeActivity.addFragment(new DeleteProfileFragment(), DeleteProfileFragment.class.getSimpleName(), false);
                    setAllowItemClick(false);
                }
            }
        });

        root.findViewById(R.id.settings_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserHomeActivity home = UserHomeActivity.getInstance();
                if (home != null && home.logoutTask != null && home.logoutTask.getStatus() == AsyncTask.Status.PENDING) {
                    // back to the first screen of a new user
                    Settings.setFirstLaunch(true);
                    home.logoutTask.executeInThreadPool();
                }
            }
        });

        setUpActionBar();
        return root;
    }

    /** opens the constant dictionary's url in a browser; hidden when the dictionary lacks it */
    private void setUpLink(int viewId, String key) {
        View link = root.findViewById(viewId);
        final String url = GarbeTroApplication.constantDictionary != null
                ? GarbeTroApplication.constantDictionary.optString(key, "") : "";
        if (url.isEmpty()) {
            link.setVisibility(View.GONE);
            return;
        }
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        setUpActionBar();
    }

    @Override
    public void onBackEvent() {
        setUpActionBar();
    }

    @Override
    public void cleanUp() {
    }

    public void setUpActionBar() {
        if (UserHomeActivity.getInstance() == null || !(UserHomeActivity.fragment instanceof SettingsFragment)) {
            return;
        }
        ViewGroup v = (ViewGroup) getLayoutInflater().inflate(R.layout.action_bar_common, null);
        ActionBar actionBar = UserHomeActivity.getInstance().getSupportActionBar();
        actionBar.show();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(v);
        ((TextView) v.findViewById(R.id.center_title)).setText(R.string.str_settings_title);
        ImageView backIcon = (ImageView) v.findViewById(R.id.left_action_icon);
        backIcon.setImageResource(R.drawable.img_back_btn);
        ((View) backIcon.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAllowItemClick()) {
                    UserHomeActivity.getInstance().onBackPressed();
                    setAllowItemClick(false);
                }
            }
        });
        ((View) backIcon.getParent()).setVisibility(View.VISIBLE);

        UserHomeActivity.getInstance().frame.setPadding(0, GarbeTroApplication.getInstance().getActionBarHeight()
                + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? GarbeTroApplication.getStatusBarHeight(UserHomeActivity.getInstance()) : 0), 0, 0);
        GarbeTroApplication.switchTitleBar(getActivity(), false);
        if (UserHomeActivity.getInstance().bottomMenuView != null) {
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
        }
    }
}
