package com.garbetro.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.query.Select;
import com.commonsware.cwac.endless.LPEndlessAdapter;
import com.garbetro.adapter.ContactListAdapter;
import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.data.ChatMessage;
import com.garbetro.data.GarbeTroResponse;
import com.garbetro.data.user.OtherUser;
import com.garbetro.manager.IManagerUsersCallback;
import com.garbetro.manager.chat.ContactListManager;
import com.garbetro.util.LPAsyncTask;
import com.garbetro.view.FlingTouchInterceptView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * One tab of MessagesBaseFragment: the contact list (all, with new messages or favourites), paged.
 */
public class ContactsFragment extends BaseFragment {
    public static final int MODE_NORMAL = 0;
    public static final int MODE_OPEN_CHAT = 1;
    public static final int TYPE_ALL = 0;
    public static final int TYPE_NEW = 1;
    public static final int TYPE_FAVORITE = 2;

    private static final String TAG = "ContactsFragment";

    private int mode = MODE_NORMAL;
    private int type = TYPE_ALL;
    private OtherUser otherUser;

    private ContactListAdapter contactListAdapter;
    private ContactsAdapter contactsEndlessWrapperAdapter;
    private SwipeRefreshLayout pullToRefreshLayout;
    private TextView contactsAbsentScreen;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (savedInstanceState != null) {
            type = savedInstanceState.getInt("type", type);
            mode = savedInstanceState.getInt("mode", mode);
            if (savedInstanceState.containsKey("other_user_id")) {
                OtherUser ou = Model.load(OtherUser.class, savedInstanceState.getLong("other_user_id", 0));
                if (ou != null) {
                    ou.initORMData();
                    otherUser = ou;
                }
            }
        }
        root = inflater.inflate(R.layout.fragment_contacts, null);

        ContactListManager manager = new ContactListManager();
        manager.type = type == TYPE_NEW ? "new" : type == TYPE_FAVORITE ? "favorite" : null;
        ArrayList<OtherUser> usersData = GarbeTroApplication.chatUsersListMap.get(type);
        if (usersData == null) {
            usersData = new ArrayList<OtherUser>();
            GarbeTroApplication.chatUsersListMap.put(type, usersData);
        }

        FlingTouchInterceptView interceptTouchView = (FlingTouchInterceptView) root.findViewById(R.id.touch_interceptor);
        ListView listView = (ListView) root.findViewById(R.id.contacts_list);
        contactListAdapter = new ContactListAdapter(getActivity(), usersData, this, interceptTouchView);
        contactsEndlessWrapperAdapter = new ContactsAdapter(getActivity(), contactListAdapter, manager);
        listView.setAdapter(contactsEndlessWrapperAdapter);

        pullToRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.contacts_list_container);
        pullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                contactListAdapter.activeDeleteModePosition = -1;
                resetData();
            }
        });

        contactsAbsentScreen = (TextView) root.findViewById(R.id.overlay_contacts_is_absent);
        contactsAbsentScreen.setText(type == TYPE_NEW ? R.string.str_contacts_new_absent
                : type == TYPE_FAVORITE ? R.string.str_contacts_favorite_absent : R.string.str_contacts_absent);
        contactsAbsentScreen.setVisibility(View.GONE);

        if (usersData.isEmpty()) {
            // first page: asking for the pending row starts the load
            contactsEndlessWrapperAdapter.getView(0, null, null);
        } else {
            // cached list shown while it reloads
            resetData();
        }

        if (mode == MODE_OPEN_CHAT && otherUser != null) {
            mode = MODE_NORMAL;
            setAllowItemClick(false);
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    openChat(otherUser, true);
                }
            });
        }
        return root;
    }

    /**
     * Opens the chat with a contact
     *
     * @param withoutAnimation show the chat at once (opened by the app, not by a tap on the list)
     */
    public static void openChat(OtherUser user, boolean withoutAnimation) {
        CurrentChatFragment chatFragment = new CurrentChatFragment();
        chatFragment.setOtherUser(user);
        chatFragment.setFromContactList(true);
        if (withoutAnimation) {
            chatFragment.customFragmentAnimationId = 0;
        }
        UserHomeActivity.addFragment(chatFragment, UserHomeActivity.CHAT_TAG, false);
    }

    /** Reloads the list from its first page */
    public void resetData() {
        if (contactsEndlessWrapperAdapter == null) {
            return;
        }
        contactsEndlessWrapperAdapter.fromPull.set(true);
        contactsEndlessWrapperAdapter.getManager().offset = 0;
        contactsEndlessWrapperAdapter.keepOnAppending.set(false);
        contactsEndlessWrapperAdapter.prepareAppendTask();
        contactsEndlessWrapperAdapter.restartAppending();
    }

    /**
     * Shows new messages of a contact (sent or received): last message, unread mark, contact on top
     */
    public void refreshAll(ArrayList<ChatMessage> messages, long otherUserId) {
        if (contactListAdapter == null || messages == null || messages.isEmpty()) {
            return;
        }
        OtherUser contact = findContact(otherUserId);
        boolean listed = contact != null;
        if (!listed) {
            contact = new Select().from(OtherUser.class).where("uid = ?", otherUserId).executeSingle();
            if (contact == null) {
                return;
            }
            contact.initORMData();
        }
        for (ChatMessage message : messages) {
            // the same message may come again (tabs can share a contact): count it once
            if (message.timestamp <= contact.lastMessageTime) {
                continue;
            }
            contact.lastMessage = toLastMessage(message);
            contact.lastMessageTime = message.timestamp;
            if (message.type == ChatMessage.MESSAGE_TYPE_IN) {
                contact.newmessage++;
            }
        }
        if (!listed && !(type == TYPE_ALL || type == TYPE_NEW && contact.newmessage > 0 || type == TYPE_FAVORITE && contact.isFavourite)) {
            return;
        }
        contactListAdapter.removeItem(otherUserId);
        contactListAdapter.addNewContact(contact);
        contactListAdapter.notifyDataSetChanged();
        showContactsBlock();
    }

    /** last_message as the server gives it: a message object the list row reads */
    private static String toLastMessage(ChatMessage message) {
        try {
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            JSONObject json = new JSONObject();
            json.put("id", message.mid);
            json.put("message", message.attachData != null && !message.attachData.isEmpty()
                    ? "__object:" + message.attachData : message.message);
            json.put("type", message.type == ChatMessage.MESSAGE_TYPE_IN ? ChatMessage.MESSAGE_TYPE_IN_STR : ChatMessage.MESSAGE_TYPE_OUT_STR);
            json.put("created", iso.format(new Date(message.timestamp)));
            return json.toString();
        } catch (Exception e) {
            return message.message;
        }
    }

    /** Clears the unread mark of a contact; the "new" tab drops it */
    public void markAsReaded(long otherUserId) {
        OtherUser contact = findContact(otherUserId);
        if (contact == null) {
            return;
        }
        contact.newmessage = 0;
        if (type == TYPE_NEW) {
            contactListAdapter.removeItem(otherUserId);
        }
        contactListAdapter.notifyDataSetChanged();
        showContactsBlock();
    }

    /**
     * Puts a contact on top of the list
     *
     * @return false when it is listed already (or the list is not shown yet)
     */
    public boolean addNewContact(OtherUser user) {
        if (contactListAdapter == null || findContact(user.uid) != null) {
            return false;
        }
        contactListAdapter.addNewContact(user);
        contactListAdapter.notifyDataSetChanged();
        showContactsBlock();
        return true;
    }

    /** Deletes a contact (swiped away in the list): blocked on the server, dropped from the list */
    public void removeUser(OtherUser user) {
        if (user == null) {
            return;
        }
        new LPAsyncTask<Long, Void, GarbeTroResponse>(null) {
            @Override
            protected GarbeTroResponse doInBackground(Long... params) {
                return GarbeTroApplication.getInstance().getAccountService().manageBlockContact(params[0], 1);
            }

            @Override
            protected void onPostExecute(GarbeTroResponse result) {
                super.onPostExecute(result);
                if (!result.ok) {
                    GarbeTroApplication.getInstance().showToast(R.string.err_during_user_delete);
                }
            }
        }.executeInThreadPool(user.uid);

        contactListAdapter.activeDeleteModePosition = -1;
        contactListAdapter.removeItem(user.uid);
        contactListAdapter.notifyDataSetChanged();
        showContactsBlock();
    }

    private OtherUser findContact(long uid) {
        if (contactListAdapter == null) {
            return null;
        }
        for (OtherUser user : contactListAdapter.getItems()) {
            if (user.uid == uid) {
                return user;
            }
        }
        return null;
    }

    /** The "no contacts" screen, once the first load is done */
    private void showContactsBlock() {
        if (contactsAbsentScreen == null || contactsEndlessWrapperAdapter.is1stCall.get()) {
            return;
        }
        contactsAbsentScreen.setVisibility(contactListAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
    }

    public void setOtherUser(OtherUser ou) {
        OtherUser userFromDb = new Select().from(OtherUser.class).where("uid = ?", ou.uid).executeSingle();
        if (userFromDb != null) {
            userFromDb.initORMData();
            ou = userFromDb;
        } else {
            ou.saveUser();
        }
        otherUser = ou;
    }

    public void setMode(int newMode) {
        mode = newMode;
    }

    /** @param newType TYPE_ALL, TYPE_NEW (contacts with new messages) or TYPE_FAVORITE */
    public void setType(int newType) {
        type = newType;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("type", type);
        outState.putInt("mode", mode);
        if (otherUser != null && otherUser.getId() != null) {
            outState.putLong("other_user_id", otherUser.getId());
        }
    }

    @Override
    public void cleanUp() {
    }

    private class ContactsAdapter extends LPEndlessAdapter {
        private final ContactListManager manager;
        private List<OtherUser> data = new ArrayList<OtherUser>();
        private final AtomicBoolean is1stPage = new AtomicBoolean(true);
        private final AtomicBoolean loaded = new AtomicBoolean(false);

        ContactsAdapter(Context context, ListAdapter wrapped, ContactListManager manager) {
            super(context, wrapped, R.layout.list_loading);
            this.manager = manager;
        }

        ContactListManager getManager() {
            return manager;
        }

        @Override
        protected View getPendingView(ViewGroup parent) {
            View view = super.getPendingView(parent);
            // a reload shows the pull indicator instead of the row
            if (fromPull.get() || getFromTop()) {
                view.setVisibility(View.GONE);
            }
            return view;
        }

        @Override
        public void prepareAppendTask() {
            setFromTop(true);
        }

        @Override
        protected void cleanUpAppendTask() {
            setFromTop(false);
        }

        @Override
        protected boolean cacheInBackground() throws Exception {
            is1stPage.set(manager.offset == 0);
            loaded.set(false);
            manager.loadUsers(new IManagerUsersCallback() {
                @Override
                public int onFinish(List list) {
                    if (list != null) {
                        data = list;
                    }
                    loaded.set(true);
                    return data.size();
                }

                @Override
                public void onException(GarbeTroResponse response) {
                    Log.e(TAG, "loadContacts error: " + response.strErr);
                }
            });
            return manager.isNext();
        }

        @Override
        protected void appendCachedData() {
            is1stCall.set(false);
            // a failed reload keeps the list shown
            if (is1stPage.get() && loaded.get()) {
                contactListAdapter.getItems().clear();
            }
            contactListAdapter.addData(data);
            data = new ArrayList<OtherUser>();
            fromPull.set(false);
            pullToRefreshLayout.setRefreshing(false);
            if (getActivity() != null) {
                showContactsBlock();
            }
        }
    }
}
