/*
 * Hosts the messages screen: three ContactsFragment lists (all, new and favorite) behind a
 * three-button tab bar, plus a SympathyFragment in mutual mode. onCreateView restores the selected
 * tab, the mode and the other user from saved state. It then wires the tab buttons, adds the three
 * child fragments and shows only the container of the selected tab. Each tab press goes through
 * onTabClick, which restyles the buttons, swaps container visibility and reloads the chosen list.
 * The public refresh, mark and add methods pass their data on to the child lists. The action bar
 * menu has one option, which marks all messages read on a background task and then reloads the
 * current tab's list.
 */
package com.garbetro.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.query.Select;
import com.commit451.modalbottomsheetdialogfragment.ModalBottomSheetDialogFragment;
import com.commit451.modalbottomsheetdialogfragment.Option;
import com.commit451.modalbottomsheetdialogfragment.OptionRequest;
import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.data.ChatMessage;
import com.garbetro.data.GarbeTroResponse;
import com.garbetro.data.user.OtherUser;
import com.garbetro.util.LPAsyncTask;
import com.garbetro.util.Settings;

import java.util.ArrayList;

public class MessagesBaseFragment extends BaseFragment implements ModalBottomSheetDialogFragment.Listener {

    private static final String TAG = MessagesBaseFragment.class.getCanonicalName();

    /**
     * The three lists are created anew on each onCreateView; the new and favorite lists get their
     * type set there, and the all list keeps the default.
     */
    private ContactsFragment allMessagesFragment;
    private ContactsFragment newMessagesFragment;
    private ContactsFragment favoriteMessagesFragment;
    /**
     * Tab indices; 0, 1 and 2 also index swipeViewsArray, which holds the containers in the same
     * order.
     */
    private static final int LEFT_TAB = 0;
    private static final int CENTER_TAB = 1;
    private static final int RIGHT_TAB = 2;

    private TextView leftTabButton;
    private TextView centerTabButton;
    private TextView rightTabButton;


    /**
     * With MODE_OPEN_CHAT and a non-null otherUser, onCreateView puts the all-messages list into
     * open-chat mode for that user. Both are written in onSaveInstanceState and read back in
     * onCreateView.
     */
    public static final int MODE_NORMAL = 0;
    public static final int MODE_OPEN_CHAT = 1;
    private int mode = MODE_NORMAL;
    private OtherUser otherUser = null;
    /**
     * Containers of the three lists in tab order; they are filled in onCreateView, so
     * setSwipeViewVisibility must not run before that.
     */
    View[] swipeViewsArray = new View[3];

    protected int currentSelectedTab;
    /**
     * ARGB colours that switchTabs applies to the text of the selected tab and of the other tabs.
     */
    public int selectedTabTextColor=0xFFFFFFFF;
    public int unselectedTabTextColor=0xFF005ADE;
    public MessagesBaseFragment() {
        this.isRootFragment = true;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        root = inflater.inflate(
                R.layout.fragment_messages_base, null);
        UserHomeActivity.currentInflatedRoot = root;


        // Saved state is used only when it carries the tab key. The other user is reloaded by ORM
        // id, using 0 when none was saved, and a null result leaves otherUser unchanged. With no
        // usable state the left tab is selected.
        if(savedInstanceState !=null) {
            if(savedInstanceState.containsKey("selected_tab_index")) {
                currentSelectedTab = savedInstanceState.getInt("selected_tab_index", LEFT_TAB);
                OtherUser savedUser= Model.load(OtherUser.class, savedInstanceState.getLong("other_user_id", 0l));
                if(savedUser !=null){
                    savedUser.initORMData();
                    otherUser = savedUser;
                }
                mode = savedInstanceState.getInt("mode");
            }else
                currentSelectedTab = LEFT_TAB;
        }else{
            currentSelectedTab = LEFT_TAB;
        }



        leftTabButton = (TextView) root.findViewById(R.id.left_tab);
        centerTabButton = (TextView) root.findViewById(R.id.center_tab);
        rightTabButton = (TextView)root.findViewById(R.id.right_tab);


        // Selection happens on ACTION_DOWN, as soon as the finger touches. Returning true consumes
        // every event, so the button gets no click callbacks. The other two tab buttons work the
        // same way.
        leftTabButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {

                switch(e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        currentSelectedTab = LEFT_TAB;
                        onTabClick(currentSelectedTab);
                        break;
                }
                return true;
            }
        });
        centerTabButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {

                switch(e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        currentSelectedTab = CENTER_TAB;
                        onTabClick(currentSelectedTab);
                        break;
                }
                return true;
            }
        });
        rightTabButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {

                switch(e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        currentSelectedTab = RIGHT_TAB;
                        onTabClick(currentSelectedTab);
                        break;
                }
                return true;
            }
        });

        // Only the buttons are styled here; container visibility is set at the end, after
        // swipeViewsArray is filled.
        switchTabs();
        swipeViewsArray[0] = root.findViewById(R.id.all_messages_container);
        swipeViewsArray[1] = root.findViewById(R.id.new_messages_container);
        swipeViewsArray[2] = root.findViewById(R.id.favorite_messages_container);

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        allMessagesFragment = new ContactsFragment();
        // Only the all-messages list opens a chat, and only when a user was set or restored.
        if(mode ==MODE_OPEN_CHAT && otherUser !=null) {
            allMessagesFragment.setMode(ContactsFragment.MODE_OPEN_CHAT);
            allMessagesFragment.setOtherUser(otherUser);
        }
        newMessagesFragment = new ContactsFragment();
        newMessagesFragment.setType(ContactsFragment.TYPE_NEW);
        favoriteMessagesFragment = new ContactsFragment();
        favoriteMessagesFragment.setType(ContactsFragment.TYPE_FAVORITE);
        // Each tag joins a UserHomeActivity tag constant with the container's resource id.
        // commitAllowingStateLoss lets the transaction commit even after state was saved, at the
        // cost of losing it if the activity is recreated.
        ft.add(R.id.all_messages_container, allMessagesFragment, UserHomeActivity.CONTACTS_TAG+String.valueOf(R.id.all_messages_container));
        ft.add(R.id.new_messages_container, newMessagesFragment, UserHomeActivity.I_LIKED_TAG+String.valueOf(R.id.new_messages_container));
        ft.add(R.id.favorite_messages_container, favoriteMessagesFragment, UserHomeActivity.I_LIKE_TAG+String.valueOf(R.id.favorite_messages_container));

        ft.commitAllowingStateLoss();
        setSwipeViewVisibility(currentSelectedTab);

        // The sympathy list is placed through the activity's fragment manager rather than the
        // child one, replacing whatever occupies sympathy_container.
        FragmentTransaction sympathyMessagesFragmentTx = getActivity().getSupportFragmentManager().beginTransaction();
        SympathyFragment sympathyMessagesFragment = new SympathyFragment();
        sympathyMessagesFragment.setMode(SympathyFragment.SYMPATHY_MODE_MUTUAL);
        sympathyMessagesFragmentTx.replace(R.id.sympathy_container, sympathyMessagesFragment);
        sympathyMessagesFragmentTx.commit();
        NotificationManager mNotificationManager =
                (NotificationManager) GarbeTroApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);

        // Cancels the notification posted with tag stack_type_1 and id 1 when the screen opens.
        mNotificationManager.cancel("stack_type_1", 1);
        Settings.setPushStackDataCount(1, 1);
        return root;
    }

    /**
     * Ignores a null list. A non-empty list is passed whole, with the user id, to all three lists;
     * an empty one reaches none of them.
     */
    public void refreshAll(ArrayList<ChatMessage> inboxMessageList, long otherUserId) {
        if (inboxMessageList != null) {
            for (ChatMessage message:inboxMessageList) {
                allMessagesFragment.refreshAll(inboxMessageList, otherUserId);
                newMessagesFragment.refreshAll(inboxMessageList, otherUserId);
                favoriteMessagesFragment.refreshAll(inboxMessageList, otherUserId);
            }
        }


    }

    /**
     * Forwards the read mark for one user to all three lists.
     */
    public void markAsReaded(long otherUserId) {
        allMessagesFragment.markAsReaded(otherUserId);
        newMessagesFragment.markAsReaded(otherUserId);
        favoriteMessagesFragment.markAsReaded(otherUserId);
    }

    /**
     * Adds the contact to the new and all lists but not to favorites; the result returned is the
     * all list's.
     */
    public boolean addNewContact(OtherUser otherUser) {
        newMessagesFragment.addNewContact(otherUser);
        return allMessagesFragment.addNewContact(otherUser);

    }

    /**
     * Passes the data on exactly as refreshAll does, through each list's refreshAll.
     */
    public void updateAll(ArrayList<ChatMessage> inboxMessageList, long otherUserId) {
        if (inboxMessageList != null) {
            for (ChatMessage message:inboxMessageList) {
                allMessagesFragment.refreshAll(inboxMessageList, otherUserId);
                newMessagesFragment.refreshAll(inboxMessageList, otherUserId);
                favoriteMessagesFragment.refreshAll(inboxMessageList, otherUserId);
            }
        }

    }

    /**
     * Restyles the buttons, shows the matching container, then reloads the list behind it.
     * Example: a press on the center tab sets index 1, makes container 1 visible and calls
     * newMessagesFragment.resetData().
     */
    protected void onTabClick(int tabIndex) {
        currentSelectedTab = tabIndex;
        switchTabs();
        setSwipeViewVisibility(currentSelectedTab);
        if(tabIndex == LEFT_TAB){
            allMessagesFragment.resetData();

        }else if(tabIndex == CENTER_TAB){
            newMessagesFragment.resetData();
        }else if(tabIndex == RIGHT_TAB){
            favoriteMessagesFragment.resetData();
        }
    }

    /**
     * Shows the container for the given tab and hides the other two; an index outside 0 to 2
     * changes nothing.
     */
    private void setSwipeViewVisibility(int currentSelectedTab) {
        if(currentSelectedTab ==LEFT_TAB) {
            swipeViewsArray[0].setVisibility(View.VISIBLE);
            swipeViewsArray[1].setVisibility(View.GONE);
            swipeViewsArray[2].setVisibility(View.GONE);
        }else if(currentSelectedTab ==CENTER_TAB){
            swipeViewsArray[0].setVisibility(View.GONE);
            swipeViewsArray[1].setVisibility(View.VISIBLE);
            swipeViewsArray[2].setVisibility(View.GONE);
        }else if(currentSelectedTab ==RIGHT_TAB){
            swipeViewsArray[0].setVisibility(View.GONE);
            swipeViewsArray[1].setVisibility(View.GONE);
            swipeViewsArray[2].setVisibility(View.VISIBLE);
        }
    }

    /**
     * The center button's background gets no inactive reset of its own; each branch sets it
     * instead. It is inactive_left when the left tab is active, active when the center tab is
     * selected, and inactive_right when the right tab is active. Its text colour is reset with the
     * others.
     */
    private void switchTabs() {
        // reset all tabs to inactive, then highlight the selected one
        leftTabButton.setBackgroundResource(R.drawable.tab_button_blue_left_inactive);
        leftTabButton.setTextColor(unselectedTabTextColor);
        centerTabButton.setTextColor(unselectedTabTextColor);
        rightTabButton.setBackgroundResource(R.drawable.tab_button_blue_right_inactive);
        rightTabButton.setTextColor(unselectedTabTextColor);

        if (currentSelectedTab == LEFT_TAB) {
            leftTabButton.setBackgroundResource(R.drawable.tab_button_blue_left_active);
            centerTabButton.setBackgroundResource(R.drawable.tab_button_blue_center_inactive_left);
            leftTabButton.setTextColor(selectedTabTextColor);
        }else if(currentSelectedTab==CENTER_TAB){
            centerTabButton.setBackgroundResource(R.drawable.tab_button_blue_center_active);
            centerTabButton.setTextColor(selectedTabTextColor);
        }else if(currentSelectedTab==RIGHT_TAB){
            rightTabButton.setBackgroundResource(R.drawable.tab_button_blue_right_active);
            centerTabButton.setBackgroundResource(R.drawable.tab_button_blue_center_inactive_right);
            rightTabButton.setTextColor(selectedTabTextColor);
        }
    }

    @Override
    public void cleanUp() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.v("TEST","clear onConfigurationChanged");
    }

    @Override
    public void onResume() {
        super.onResume();
        setUpActionBar();
    }

    /**
     * Runs the base handling, then restores this screen's action bar.
     */
    @Override
    public void onBackEvent() {
        super.onBackEvent();
        
        setUpActionBar();
    }

    /**
     * Writes the keys that onCreateView reads back; the other user's id is saved only when that
     * user has a database id.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	outState.putInt("selected_tab_index", currentSelectedTab);
        if(otherUser!=null && otherUser.getId()!=null)
            outState.putLong("other_user_id", otherUser.getId());
        outState.putInt("mode", mode);
    }

    /**
     * Id of the only bottom sheet option, matched in onModalOptionSelected.
     */
    private static final int MENU_MARK_ALL_AS_READED = 1;
    /**
     * Same setup as on the meetings screen, but with the messages title and the more-menu icon. It
     * acts only while UserHomeActivity exists and its current fragment is a MessagesBaseFragment,
     * installs a fresh custom bar and pushes the frame below the action and status bars.
     */
    public void setUpActionBar() {
        if (UserHomeActivity.getInstance() == null ) return;
        if (!(UserHomeActivity.fragment instanceof MessagesBaseFragment) ) return;
        ViewGroup actionBarRoot = (ViewGroup) getLayoutInflater().inflate(R.layout.action_bar_common, null);
        ActionBar actionBar = UserHomeActivity.getInstance().getSupportActionBar();
        actionBar.show();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionBarRoot);

        TextView centerTitle = (TextView)actionBarRoot.findViewById(R.id.center_title);
        centerTitle.setText(R.string.str_action_bar_menu_title_messages);

        UserHomeActivity.getInstance().frame.setPadding(0,GarbeTroApplication.getInstance().getActionBarHeight()+(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT?GarbeTroApplication.getStatusBarHeight(UserHomeActivity.getInstance()):0),0,0);

        ImageView rightActionIcon = (ImageView)actionBarRoot.findViewById(R.id.right_action_icon);
        ((View)rightActionIcon.getParent()).setVisibility(View.VISIBLE);
        rightActionIcon.setImageResource(R.drawable.icon_more_menu);

        ((View) rightActionIcon.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The guard and setAllowItemClick(false) keep repeated taps from stacking sheets.
                // The sheet is shown through the child fragment manager with one option, and the
                // choice is handled in onModalOptionSelected.
                if(isAllowItemClick()) {
                    new ModalBottomSheetDialogFragment.Builder()
                            .add(new OptionRequest(MENU_MARK_ALL_AS_READED, getString(R.string.str_messages_mark_all_readed), R.drawable.icon_mark_as_readed))
                            .header(getString(R.string.str_menu_action_header), R.layout.modal_bottom_sheet_dialog_fragment_header)
                            .show(getChildFragmentManager(), "custom");

                    setAllowItemClick(false);
                }

            }
        });

        GarbeTroApplication.switchTitleBar(getActivity(), false);

        if(UserHomeActivity.getInstance().bottomMenuView!=null){
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onModalOptionSelected(String tag, Option option) {
        // Only the mark-all option is handled. The request runs on a worker through
        // executeInThreadPool, and its result comes back in onPostExecute.
        if(option.getId()==MENU_MARK_ALL_AS_READED){
            new LPAsyncTask<Void, Void, GarbeTroResponse>(GarbeTroApplication.getInstance()) {

                @Override
                protected void onPreExecute() {
                    // Both are set before super.onPreExecute() runs.
                    showDialog = false;
                    setCancelable(false);
                    super.onPreExecute();
                }

                @Override
                protected GarbeTroResponse doInBackground(Void... params) {
                    return GarbeTroApplication.getInstance().getAccountService().markAllMessagesAsReaded();
                }

                @Override
                protected void onPostExecute(GarbeTroResponse response) {
                    super.onPostExecute(response);
                    // On success both counters are zeroed and the current tab's list is reloaded;
                    // any index other than 0 or 1 reloads the favorites list. On failure the error
                    // text is shown in a long toast.
                    if (response.ok) {
                        UserHomeActivity.getInstance().updateNewMessagesCounter(0);
                        UserHomeActivity.getInstance().updateNewGreetingsCounter(0);
                        if (currentSelectedTab == LEFT_TAB)
                            allMessagesFragment.resetData();
                        else if (currentSelectedTab == CENTER_TAB)
                            newMessagesFragment.resetData();
                        else
                            favoriteMessagesFragment.resetData();


                    } else {
                        GarbeTroApplication.getInstance().showToast(response.strErr.toString(), Toast.LENGTH_LONG);
                    }
                }
            }.executeInThreadPool();
        }
    }

    /**
     * Prefers the locally stored user with the same uid, set up through initORMData; when none
     * exists, the given user is saved and kept. The parameter shadows the field, so the lookup
     * result replaces the parameter first and the field is set at the end.
     */
    public void setOtherUser(OtherUser otherUser) {
        OtherUser foundUser = new Select().from(OtherUser.class)
                .where("uid = ?", otherUser.uid).executeSingle();
        if(foundUser!=null){
            foundUser.initORMData();
            otherUser = foundUser;
        }else{
            otherUser.saveUser();
        }
        this.otherUser = otherUser;
    }

    /**
     * Read only in onCreateView, so a change takes effect the next time the view is built.
     */
    public void setMode(int modeChat) {
        mode = modeChat;
    }


}
