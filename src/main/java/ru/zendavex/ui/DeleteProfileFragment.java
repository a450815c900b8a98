/*
 * Shows a list of reasons for deleting the account as radio rows, plus an optional text field and
 * a delete button. Pressing the button opens a confirmation dialog; confirming starts a background
 * task that sends the chosen row position plus one and the trimmed text to the account service.
 * The adapter and the task share the fragment's pos field, which holds the checked row. On success
 * local data, settings and cookies are cleared and the activity finishes; on failure the faded
 * screen and the button are restored and the server error is shown as a toast.
 */
package ru.zendavex.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.data.GarbeTroResponse;
import com.garbetro.ui.BaseFragment;
import com.garbetro.ui.UserHomeActivity;
import com.garbetro.util.CookieManager;
import com.garbetro.util.LPAsyncTask;
import com.garbetro.util.Settings;

/**
 * Fragment that lets the user choose a reason and delete the own account
 */
public class DeleteProfileFragment extends BaseFragment {
    /**
     * Default row position for pos; the adapter checks the row whose position equals pos, so row 7
     * starts checked when the array has at least eight entries.
     */
    public static final int OTHER_INDEX = 7;
    /**
     * Zero-based position of the checked reason, written by the row check listener and read by the
     * delete task, which sends pos + 1, so the default 7 goes out as 8.
     */
    private int pos = OTHER_INDEX;
    private Button btnDelete;
    private EditText editText;
    // other user
    private String login;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Only fills login when it is still null, so a value already set on this instance is not
        // replaced by saved state; the key matches the one written in onSaveInstanceState.
        if (savedInstanceState != null && login == null) {
            // retrieve login
            login = savedInstanceState.getString("other_user_login");
        }
        root = inflater.inflate(R.layout.fragment_delete_profile, null);

        // The empty listener makes the root clickable, so touches on it are consumed here instead
        // of reaching views beneath the fragment.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        UserHomeActivity.getInstance().getSupportActionBar().show();

        UserHomeActivity.currentInflatedRoot = root;
        editText = (EditText) root.findViewById(R.id.delete_account_desc_text);
        ListView complainsLV = (ListView) root.findViewById(R.id.complain_lv);
        final String[] complainsReasonsList = getResources().getStringArray(R.array.delete_profile_reason_array);
        // The order of the string array defines the positions, and therefore the reason numbers
        // sent to the server.
        ComplainsAdapter complainsAdapter = new ComplainsAdapter(inflater, complainsReasonsList);
        complainsLV.setVerticalScrollBarEnabled(false);
        complainsLV.setAdapter(complainsAdapter);
        btnDelete = (Button) root.findViewById(R.id.delete_profile_btn);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GarbeTroApplication.hideSoftKeyboard(getActivity(), 0);

                // The button is disabled and dimmed to half opacity before the dialog opens, so
                // repeated taps cannot open a second dialog; the cancel button or a failed request
                // restores it.
                if (isAllowItemClick()) {
                    setAllowItemClick(false);
                    btnDelete.setEnabled(false);
                    btnDelete.setAlpha(0.5f);
                    showDeleteAccountDialog();
                }
            }
        });
        return root;
    }

    /**
     * Builds and shows the confirmation dialog; the positive button runs the deletion task, the
     * negative button only re-enables the delete button.
     */
    private void showDeleteAccountDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);

        // Set the Alert Dialog Message
        builder.setTitle(getString(R.string.str_account_delete_account_title))
                .setMessage(getString(R.string.str_account_delete_account_delete_dialog_desc))
                .setPositiveButton(getString(R.string.str_account_delete_account_dialog_delete),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                new LPAsyncTask<Void, Void, GarbeTroResponse>(UserHomeActivity.getInstance()) {
                                    @Override
                                    protected void onPreExecute() {
                                        setCancelable(false);
                                        super.onPreExecute();
                                        // Account-service requests still pending are cancelled
                                        // before the delete request is sent.
                                        GarbeTroApplication.getInstance().getAccountService().cancelAllHttpRequests();
                                        Log.e("TEST", "Account DELETE is is STARTED");
                                        GarbeTroApplication.sendGoogleAnalyticsEvent("event",
                                                "application", "Delete account", null);
                                        // The fade is posted through runOnUiThread so it runs on
                                        // the activity's UI thread, and it is skipped when the
                                        // activity has no frame.
                                        UserHomeActivity.getInstance().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // show animation before logout (user close the account)
                                                if (UserHomeActivity.getInstance().frame != null) {
                                                    Animation popupShowAnim = AnimationUtils.loadAnimation(
                                                            UserHomeActivity.getInstance().getBaseContext(), R.anim.fadein);
                                                    // The loaded fade-in is stretched to 1500 ms; when
                                                    // it ends the frame alpha is set to 0, and the
                                                    // content stays hidden until onPostExecute either
                                                    // finishes the activity or sets alpha back to 1.
                                                    popupShowAnim.setDuration(1500);
                                                    popupShowAnim.setAnimationListener(new Animation.AnimationListener() {
                                                        @Override
                                                        public void onAnimationStart(Animation animation) {
                                                            // This checks the framework action bar from
                                                            // getActionBar, not the support action bar used in
                                                            // setUpActionBar.
                                                            if (UserHomeActivity.getInstance().getActionBar() != null)
                                                                UserHomeActivity.getInstance().getActionBar().hide();
                                                        }

                                                        @Override
                                                        public void onAnimationRepeat(Animation animation) {
                                                        }

                                                        @Override
                                                        public void onAnimationEnd(Animation animation) {
                                                            if (UserHomeActivity.getInstance().frame != null) {
                                                                UserHomeActivity.getInstance().frame.setAlpha(0.0f); // invisible views
                                                            }
                                                        }
                                                    });
                                                    UserHomeActivity.getInstance().frame.startAnimation(popupShowAnim);
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    protected GarbeTroResponse doInBackground(Void... params) {
                                        // reset app status (restored if the account is not deleted)
                                        int status = GarbeTroApplication.getInstance().getApplicationStatus();
                                        // Holding the status at APP_STATUS_UNKNOWN covers the
                                        // whole request; only the failure branch below writes the
                                        // saved value back.
                                        GarbeTroApplication.getInstance().setApplicationStatus(GarbeTroApplication.APP_STATUS_UNKNOWN);
                                        // Reason numbers are one-based: checking the third row
                                        // (pos 2) sends 3; the text is trimmed, so input of only
                                        // spaces is sent as an empty string.
                                        GarbeTroResponse response = GarbeTroApplication.getInstance().
                                                getAccountService().deleteAccount(pos + 1, editText.getText().toString().trim());
                                        // A failed response returns before notifications or local
                                        // data are touched.
                                        if (!response.ok) {
                                            GarbeTroApplication.getInstance().setApplicationStatus(status);
                                            return response;
                                        }
                                        NotificationManager notificationManager = (NotificationManager) UserHomeActivity.getInstance().
                                                getSystemService(Context.NOTIFICATION_SERVICE);

                                        // NotificationManager.cancelAll removes every notification
                                        // this app has posted.
                                        notificationManager.cancelAll();
                                        // Local data is wiped here on the background thread and
                                        // cleared once more in onPostExecute on success.
                                        GarbeTroApplication.clearDBandMaps();
                                        return response;
                                    }

                                    @Override
                                    protected void onPostExecute(GarbeTroResponse response) {
                                        super.onPostExecute(response);
                                        // Cleanup runs only while the activity instance still
                                        // exists; the order clears data, marks the next start as a
                                        // first launch, cleans the activity, drops cookies and
                                        // finally finishes the activity.
                                        if (response.ok) {
                                            // clean up data.
                                            if (UserHomeActivity.getInstance() != null) {
                                                GarbeTroApplication.clearDBandMaps();
                                                Settings.setFirstLaunch(true);
                                                UserHomeActivity.getInstance().cleanUp();
                                                CookieManager.getInstance().clearCookiesFromClientsAndPref();
                                                UserHomeActivity.getInstance().finish();
                                            }
                                        } else {
                                            // the account stays: its screens are shown again, the deletion may be retried
                                            if (UserHomeActivity.getInstance() != null && UserHomeActivity.getInstance().frame != null) {
                                                // The running fade is stopped before alpha is set
                                                // back to 1, so the account screens become visible
                                                // again.
                                                UserHomeActivity.getInstance().frame.clearAnimation();
                                                UserHomeActivity.getInstance().frame.setAlpha(1.0f);
                                            }
                                            // Re-enabling the button lets the user retry the
                                            // deletion after reading the error.
                                            btnDelete.setEnabled(true);
                                            btnDelete.setAlpha(1.0f);
                                            // The server's error text is shown as a long toast.
                                            GarbeTroApplication.getInstance().showToast(
                                                    response.strErr.toString(), Toast.LENGTH_LONG);
                                        }
                                    }
                                }.executeInThreadPool();
                            }
                        }).setNegativeButton(getString(R.string.str_account_delete_account_dialog_cancel),
                        new DialogInterface.OnClickListener() {
                            // Cancelling only restores the delete button to enabled and full
                            // opacity.
                            public void onClick(DialogInterface dialog, int which) {
                                btnDelete.setEnabled(true);
                                btnDelete.setAlpha(1.0f);
                            }
                        });
        // Create the Alert dialog
        AlertDialog dialog = builder.create();
        // Show the Alert Dialog box
        dialog.show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is stored when login is null, and the restore in onCreateView then leaves the
        // field null.
        if (login != null) {
            outState.putString("other_user_login", login);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar is rebuilt on every resume, so this screen's title and back button come
        // back whenever the fragment returns to the foreground.
        setUpActionBar();
    }

    public View getRoot() {
        return root;
    }

    /**
     * Set up action bar for Delete Profile Fragment
     */
    public void setUpActionBar() {
        // Returns early when there is no activity instance or the activity's current fragment is
        // another type, so this fragment never overwrites another screen's bar.
        if (UserHomeActivity.getInstance() == null || !(UserHomeActivity.fragment instanceof DeleteProfileFragment))
            return;

        // A fresh custom view is inflated on each call and replaces the previous one; home, title
        // and up are hidden so only the custom view shows.
        ViewGroup v = (ViewGroup) getLayoutInflater().inflate(R.layout.action_bar_common, null);
        ActionBar actionBar = UserHomeActivity.getInstance().getSupportActionBar();
        actionBar.show();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(v);
        final TextView centerTitle = (TextView) v.findViewById(R.id.center_title);
        centerTitle.setText(R.string.str_account_settings_delete_profile);
        final ImageView backIcon = (ImageView) v.findViewById(R.id.left_action_icon);
        backIcon.setImageResource(R.drawable.img_back_btn);
        // set listener
        ((View) backIcon.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back taps pass through the same isAllowItemClick gate as the delete button, and
                // the gate is closed after onBackPressed is called.
                if (isAllowItemClick()) {
                    UserHomeActivity.getInstance().onBackPressed();
                    setAllowItemClick(false);
                }
            }
        });
        ((View) backIcon.getParent()).setVisibility(View.VISIBLE);

        // Status bar height is counted only on KitKat and later, otherwise 0; the frame's top
        // padding is action bar height plus that, for example 56 + 24 = 80 pixels.
        int statusBarHeight = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                GarbeTroApplication.getStatusBarHeight(UserHomeActivity.getInstance()) : 0;

        UserHomeActivity.getInstance().frame.setPadding(0, GarbeTroApplication.getInstance().getActionBarHeight() + statusBarHeight, 0, 0);
        GarbeTroApplication.switchTitleBar(getActivity(), false);

        // The bottom menu is hidden while this screen is set up, when the activity has one.
        if (UserHomeActivity.getInstance().bottomMenuView != null) {
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
        }
    }

    @Override
    public void cleanUp() {
    }

    /**
     * Rows are not in a radio group, so single selection comes from pos: each row is checked only
     * when its position equals pos.
     */
    private class ComplainsAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        private final String[] complainsReasonsList;

        public ComplainsAdapter(final LayoutInflater inflater, final String[] data) {
            this.mInflater = inflater;
            complainsReasonsList = data;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final String reason = (String) getItem(position);
            Holder holder;
            // Rows are recycled: a new row is inflated only when convertView is null, and its
            // child views are cached in a Holder stored as the view's tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.view_row_delete_profile_reason, parent, false);
                holder = new Holder();
                holder.complainText = (TextView) convertView.findViewById(R.id.complain_name);
                holder.checkbox = (RadioButton) convertView.findViewById(R.id.complain_checkbox);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            holder.complainText.setText(reason);
            // The old listener is removed before setChecked, so setting the state of a recycled
            // row cannot fire a listener from its previous position and overwrite pos.
            holder.checkbox.setOnCheckedChangeListener(null);
            holder.checkbox.setChecked(pos == position);
            holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only checking matters: pos takes the new position and notifyDataSetChanged
                    // redraws every row, which unchecks the previously checked one.
                    if (isChecked) {
                        pos = position;
                        ComplainsAdapter.this.notifyDataSetChanged();
                    }
                }
            });
            return convertView;
        }

        @Override
        public int getCount() {
            return complainsReasonsList.length;
        }

        @Override
        public Object getItem(final int position) {
            // Returns null for an empty array or a position at or past the end, for example
            // position 9 in an eight-entry list.
            return getCount() == 0 ? null : (position < getCount() ? complainsReasonsList[position] : null);
        }

        @Override
        public long getItemId(final int position) {
            // The row id is its position, matching the zero-based value kept in pos.
            return position;
        }
    }

    /**
     * Holds a row's text and radio button so recycled rows skip repeated findViewById calls.
     */
    private class Holder {
        TextView complainText;
        RadioButton checkbox;
    }
}
