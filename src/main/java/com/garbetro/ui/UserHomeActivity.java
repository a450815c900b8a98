package com.garbetro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.sebbia.query.Select;
import com.garbetro.adapter.CurrentChatAdapter;
import com.garbetro.adapter.IBuyPremiumCallback;
import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.backend.LongPollingObservable;
import com.garbetro.data.ChatMessage;
import com.garbetro.data.GarbeTroResponse;
import com.garbetro.data.user.OtherUser;
import com.garbetro.util.LPAsyncTask;
import com.garbetro.util.Settings;
import com.readystatesoftware.viewbadger.BadgeView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Home screen: the bottom menu opens the root fragments, the others are stacked over them in the content frame
 */
public class UserHomeActivity extends BaseActivity {

    public static final String CHAT_TAG = "CurrentChatFragment";
    public static final String CONTACTS_TAG = "ContactsFragment";
    public static final String DATINGS_TAG = "DatingsFragment";
    public static final String EDIT_MY_PROFILE_TAG = "EditMyProfileFragment";
    public static final String I_LIKED_TAG = "ILikedFragment";
    public static final String I_LIKE_TAG = "ILikeFragment";
    public static final String MESSAGES_BASE_TAG = "MessagesBaseFragment";
    public static final String SEARCH_SETTINGS_TAG = "SearchSettingsFragment";
    public static final String SETTINGS_TAG = "SettingsFragment";
    public static final String VIEW_OTHER_USER_PROFILE_TAG = "OtherUserProfileFragment";
    public static final String VIEW_USER_PHOTOS_TAG = "UserViewPhotosFragment";

    private static UserHomeActivity instance;
    /** the fragment on top of the content frame */
    public static BaseFragment fragment;
    /** root view of the last shown fragment */
    public static View currentInflatedRoot;
    /** counters shown on the bottom menu */
    public static int newmess;
    public static int newgreetings;
    /** guards replacing a pending message by its sent copy */
    public static final Object sendMessageLock = new Object();

    public View appRoot;
    public View frame;
    public View bottomMenuView;
    public LPAsyncTask<Void, Void, GarbeTroResponse> logoutTask;
    public final StateHandler stateHandler = new StateHandler();
    /** a tapped push, handled when the screen resumes */
    public boolean isStartedFromNotification;
    public int pushType;
    public long sender;

    private final ArrayList<BaseFragment> stack = new ArrayList<BaseFragment>();
    private View loadingView;
    private BadgeView greetingsBadge;
    private BadgeView messagesBadge;

    private final Observer longPollingObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            onLongPollingData(data);
        }
    };

    public static UserHomeActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // the fragments are rebuilt from the bottom menu, not restored
        super.onCreate(null);
        GarbeTroApplication app = GarbeTroApplication.getInstance();
        if (app.getApplicationStatus() < GarbeTroApplication.APP_STATUS_USER_AUTH) {
            // after login or registration
            GarbeTroApplication.isInitialized = false;
            if (app.init() < GarbeTroApplication.APP_STATUS_USER_AUTH) {
                startActivity(new Intent(this, SplashActivity.class));
                finish();
                return;
            }
        }
        instance = this;
        app.setUserHomeActivity(this);
        Settings.setFirstLaunch(false);

        setContentView(R.layout.activity_user_home);
        setSupportActionBar((Toolbar) findViewById(R.id.action_bar));
        appRoot = findViewById(R.id.user_home_root);
        frame = findViewById(R.id.user_home_frame);
        loadingView = findViewById(R.id.progress_bar);
        BottomNavigationView bottomMenu = (BottomNavigationView) findViewById(R.id.bottom_menu);
        bottomMenuView = bottomMenu;
        greetingsBadge = addBadge(R.id.action_greetings);
        messagesBadge = addBadge(R.id.action_messages);
        updateNewGreetingsCounter(newgreetings);
        updateNewMessagesCounter(newmess);
        bottomMenu.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                openRootFragment(item.getItemId());
                return true;
            }
        });

        logoutTask = new LPAsyncTask<Void, Void, GarbeTroResponse>(this) {
            @Override
            protected void onPreExecute() {
                setCancelable(false);
                super.onPreExecute();
                GarbeTroApplication.getInstance().getAccountService().cancelAllHttpRequests();
            }

            @Override
            protected GarbeTroResponse doInBackground(Void... params) {
                GarbeTroApplication.getInstance().setApplicationStatus(GarbeTroApplication.APP_STATUS_CREATE_USER_MASTER);
                GarbeTroApplication.clearDBandMaps();
                // also clears the cookies
                return GarbeTroApplication.getInstance().getAccountService().logoutUser();
            }

            @Override
            protected void onPostExecute(GarbeTroResponse response) {
                super.onPostExecute(response);
                cleanUp();
                Intent intent = new Intent(UserHomeActivity.this, SplashActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        };

        app.setupGoogleVending();
        app.getLongPollingObservable().addObserver(longPollingObserver);
        app.startLongPollingClientService();

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("isStartedFromNotification")) {
            isStartedFromNotification = true;
            pushType = extras.getInt("type");
            try {
                sender = Long.parseLong(extras.getString("sender"));
            } catch (NumberFormatException e) {
                sender = 0;
            }
        }
        selectTab(isPushMessage() ? R.id.action_messages : R.id.action_search);

        // first start after the registration
        if (GarbeTroApplication.justRegistered) {
            GarbeTroApplication.justRegistered = false;
            TrialVIPFragment trial = new TrialVIPFragment();
            trial.setBuyPremiumCallback(new IBuyPremiumCallback() {
                @Override
                public void onSuccess() {
                    if (fragment instanceof TrialVIPFragment) {
                        onBackPressed();
                    }
                }

                @Override
                public void onFailed() {
                }
            });
            addFragment(trial, TrialVIPFragment.class.getSimpleName(), false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        stateHandler.setResumed(true);
        if (isStartedFromNotification) {
            isStartedFromNotification = false;
            openPushChat();
        }
    }

    @Override
    protected void onPause() {
        stateHandler.setResumed(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        GarbeTroApplication.getInstance().getLongPollingObservable().deleteObserver(longPollingObserver);
        if (instance == this) {
            instance = null;
            fragment = null;
            currentInflatedRoot = null;
            GarbeTroApplication.getInstance().setUserHomeActivity(null);
        }
        super.onDestroy();
    }

    /**
     * Shows the fragment over the current one
     * @param asRoot true: it replaces every fragment (a screen of the bottom menu)
     */
    public static void addFragment(BaseFragment newFragment, String tag, boolean asRoot) {
        UserHomeActivity home = instance;
        if (home == null || newFragment == null) {
            return;
        }
        FragmentManager fm = home.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (asRoot) {
            ArrayList<Fragment> old = new ArrayList<Fragment>(home.stack);
            if (fm.getFragments() != null) {
                for (Fragment f : fm.getFragments()) {
                    if (f instanceof BaseFragment && !old.contains(f)) {
                        old.add(f);
                    }
                }
            }
            for (Fragment f : old) {
                ((BaseFragment) f).cleanUp();
                ft.remove(f);
            }
            home.stack.clear();
        } else if (fragment != null) {
            if (newFragment.parentFragment == null) {
                newFragment.parentFragment = fragment;
            }
            newFragment.previousFragmentTAG = fragment.getTag();
            ft.hide(fragment);
        }
        home.stack.add(newFragment);
        fragment = newFragment;
        newFragment.onInitEvent();
        home.setFragmentIsLoading(true);
        ft.add(R.id.user_home_frame, newFragment, tag).commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        if (stack.size() < 2) {
            super.onBackPressed();
            return;
        }
        BaseFragment top = stack.remove(stack.size() - 1);
        BaseFragment shown = stack.get(stack.size() - 1);
        fragment = shown;
        shown.previousFragmentTAG = top.getTag();
        top.cleanUp();
        getSupportFragmentManager().beginTransaction().remove(top).show(shown).commitAllowingStateLoss();
        if (shown.getView() != null) {
            currentInflatedRoot = shown.getView();
        }
        GarbeTroApplication.hideSoftKeyboard(this, 0);
        shown.onBackEvent();
        supportInvalidateOptionsMenu();
    }

    private void selectTab(int itemId) {
        BottomNavigationView bottomMenu = (BottomNavigationView) bottomMenuView;
        if (bottomMenu.getSelectedItemId() == itemId) {
            openRootFragment(itemId);
        } else {
            bottomMenu.setSelectedItemId(itemId);
        }
    }

    private void openRootFragment(int itemId) {
        BaseFragment root;
        if (itemId == R.id.action_encounters) {
            root = new MeetingsFragment();
        } else if (itemId == R.id.action_greetings) {
            root = new GreetingsFragment();
        } else if (itemId == R.id.action_messages) {
            root = new MessagesBaseFragment();
        } else if (itemId == R.id.action_profile) {
            root = new MyProfileFragment();
        } else {
            root = new SearchBaseFragment();
        }
        addFragment(root, root instanceof MessagesBaseFragment ? MESSAGES_BASE_TAG : root.getClass().getSimpleName(), true);
    }

    private boolean isPushMessage() {
        return isStartedFromNotification && pushType == GarbeTroApplication.PUSH_TYPE_MESSAGE && sender != 0;
    }

    /** opens the chat with the sender of the tapped push */
    private void openPushChat() {
        if (pushType != GarbeTroApplication.PUSH_TYPE_MESSAGE || sender == 0) {
            return;
        }
        if (fragment instanceof CurrentChatFragment && ((CurrentChatFragment) fragment).getOtherUser() != null
                && ((CurrentChatFragment) fragment).getOtherUser().uid == sender) {
            return;
        }
        if (stack.isEmpty() || !(stack.get(0) instanceof MessagesBaseFragment)) {
            selectTab(R.id.action_messages);
        }
        OtherUser user = new OtherUser();
        user.uid = sender;
        CurrentChatFragment chat = new CurrentChatFragment();
        chat.setOtherUser(user);
        chat.setFromContactList(true);
        addFragment(chat, CHAT_TAG, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (GarbeTroApplication.mHelper != null && GarbeTroApplication.mHelper.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
        // results of activities started through the activity rather than the fragment
        if ((requestCode >> 16) == 0 && fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return fragment != null && fragment.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (fragment != null && fragment.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setFragmentIsLoading(boolean loading) {
        if (loadingView != null) {
            loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    public void updateNewGreetingsCounter(int count) {
        newgreetings = Math.max(0, count);
        showCounter(greetingsBadge, newgreetings);
    }

    public void updateNewMessagesCounter(int count) {
        newmess = Math.max(0, count);
        showCounter(messagesBadge, newmess);
    }

    private BadgeView addBadge(int itemId) {
        ViewGroup item = (ViewGroup) bottomMenuView.findViewById(itemId);
        BadgeView badge = (BadgeView) getLayoutInflater().inflate(R.layout.view_menu_badge, item, false);
        item.addView(badge);
        return badge;
    }

    private static void showCounter(BadgeView badge, int count) {
        if (badge != null) {
            badge.setText(String.valueOf(count));
            badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /** long poll events: {"newmess":[message with "uid" of its sender and "greeting"], "like_new":n, "look_new":n} */
    private void onLongPollingData(Object data) {
        JSONArray messages;
        try {
            messages = new JSONObject(String.valueOf(data)).optJSONArray(LongPollingObservable.VALUE_NEW_MESSAGE);
        } catch (JSONException e) {
            return;
        }
        if (messages == null) {
            return;
        }
        CurrentChatFragment chat = (CurrentChatFragment) getSupportFragmentManager().findFragmentByTag(CHAT_TAG);
        MessagesBaseFragment contacts = (MessagesBaseFragment) getSupportFragmentManager().findFragmentByTag(MESSAGES_BASE_TAG);
        int unreadMessages = 0, unreadGreetings = 0;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject object = messages.optJSONObject(i);
            if (object == null) {
                continue;
            }
            long uid = object.optLong("uid");
            boolean inOpenChat = chat != null && chat.getOtherUser() != null && chat.getOtherUser().uid == uid
                    && chat.getCurrentChatAdapter() != null;
            OtherUser user = inOpenChat ? chat.getOtherUser()
                    : (OtherUser) new Select().from(OtherUser.class).where("uid = ?", uid).executeSingle();
            boolean read = false;
            if (user != null && user.getId() != null) {
                ChatMessage message = new ChatMessage();
                try {
                    message.initLongPolMessage(object, false);
                } catch (JSONException e) {
                    continue;
                }
                message.otherUser = user;
                message.sent = true;
                message.save();
                if (inOpenChat) {
                    read = chat == fragment && chat.checkIsNearBottom();
                    chat.getCurrentChatAdapter().addMessage(message);
                    chat.refresh();
                }
                if (contacts != null) {
                    contacts.refreshAll(new ArrayList<ChatMessage>(Arrays.asList(message)), uid);
                }
            }
            if (read) {
                continue;
            }
            // a greeting: from someone I have not written to
            if (object.optBoolean("greeting")) {
                unreadGreetings++;
            } else {
                unreadMessages++;
            }
        }
        if (unreadMessages > 0) {
            updateNewMessagesCounter(newmess + unreadMessages);
        }
        if (unreadGreetings > 0) {
            updateNewGreetingsCounter(newgreetings + unreadGreetings);
        }
    }

    /** re-sends the messages left unsent (e.g. refused until VIP was bought) */
    public void sendPendingMessages() {
        List<ChatMessage> pending = new Select().from(ChatMessage.class)
                .where("sent = ? AND sendInProgress = ? AND type = ?", 0, 0, ChatMessage.MESSAGE_TYPE_OUT).execute();
        for (final ChatMessage msg : pending) {
            if (msg.otherUser == null) {
                continue;
            }
            final long pendingMuid = msg.muid;
            final long uid = msg.otherUser.uid;
            msg.initORM();
            msg.sendInProgress = true;
            msg.showRestrictions = false;
            msg.lastSendingTryTime = System.currentTimeMillis();
            msg.save();
            new LPAsyncTask<Void, Void, GarbeTroResponse>(null) {
                @Override
                protected GarbeTroResponse doInBackground(Void... params) {
                    return GarbeTroApplication.getInstance().getAccountService().sendMessage(uid, msg);
                }

                @Override
                protected void onPostExecute(GarbeTroResponse response) {
                    super.onPostExecute(response);
                    CurrentChatFragment chat = (CurrentChatFragment) getSupportFragmentManager().findFragmentByTag(CHAT_TAG);
                    CurrentChatAdapter adapter = chat != null && chat.getOtherUser() != null && chat.getOtherUser().uid == uid
                            ? chat.getCurrentChatAdapter() : null;
                    msg.sendInProgress = false;
                    boolean kept = true;
                    synchronized (sendMessageLock) {
                        if (response.ok) {
                            Calendar created = GarbeTroApplication.getCalendarFromISO(response.jsResponse.optString("created", ""));
                            if (created != null) {
                                msg.timestamp = created.getTimeInMillis();
                            }
                            msg.mid = response.jsResponse.optLong("id", msg.mid);
                            msg.muid = response.jsResponse.optLong("id", msg.muid);
                            msg.sent = true;
                            msg.save();
                        } else if (response.errno == 9 || response.errno == 16) {
                            // no such user, or blocked
                            msg.delete();
                            kept = false;
                        } else {
                            msg.showRestrictions = response.errno == 12;
                            msg.save();
                        }
                        if (adapter != null) {
                            adapter.removeItem(pendingMuid);
                            if (kept) {
                                adapter.addMessage(msg);
                            }
                        }
                    }
                    if (adapter != null) {
                        chat.refresh();
                    }
                }
            }.executeInThreadPool();
        }
    }

    /** tears the home down before it is finished */
    public void cleanUp() {
        for (BaseFragment f : stack) {
            f.cleanUp();
        }
        GarbeTroApplication app = GarbeTroApplication.getInstance();
        app.getLongPollingObservable().deleteObserver(longPollingObserver);
        app.stopLongPollingClientService();
        GarbeTroApplication.isInitialized = false;
        newmess = 0;
        newgreetings = 0;
    }

    /** runs the posted actions only while the activity is resumed, keeping them until then */
    public static class StateHandler extends Handler {
        private final ArrayList<Runnable> waiting = new ArrayList<Runnable>();
        private boolean resumed;

        StateHandler() {
            super(Looper.getMainLooper());
        }

        public void run(Runnable action) {
            if (resumed) {
                post(action);
            } else {
                waiting.add(action);
            }
        }

        void setResumed(boolean resumed) {
            this.resumed = resumed;
            if (resumed) {
                for (Runnable action : waiting) {
                    post(action);
                }
                waiting.clear();
            }
        }
    }
}
