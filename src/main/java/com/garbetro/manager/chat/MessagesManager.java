/*
 * Pages through the chat history with one other user from the account service, saves each message
 * locally keyed by its muid, and returns each page to the caller's callback. loadMessages and
 * nextPage use currentMessagesNumber as the server offset and advance it by each page's size. The
 * more flag and the 2500-message cap decide whether another page is fetched. While parsing, the
 * manager finds where the newest locally stored message sits in the fetched history and records
 * that position in currentDBOffset. markAllMessagesAsReaded runs separately on a pool thread.
 */
package com.garbetro.manager.chat;

import android.util.Log;

import com.activeandroid.sebbia.query.Select;
import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.data.ChatMessage;
import com.garbetro.data.GarbeTroResponse;
import com.garbetro.data.user.OtherUser;
import com.garbetro.manager.ILoadingManager;
import com.garbetro.manager.IManagerUsersCallback;
import com.garbetro.util.LPAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesManager implements ILoadingManager {
    private static final String TAG = "MessagesManager";
    public static final int LOAD_MESSAGES_PER_PAGE = 20;
    private static final int TOTAL_MESSAGES_NUMBER = 2500;
    private int more = 1;
    public int privatePhotoStatusIn = 0;
    public int privatePhotoStatusOut = 0;
    /**
     * Stays -1 until the first successful page has been parsed.
     */
    public int currentDBOffset = -1;
    public int currentMessagesNumber;
    private OtherUser otherUser;
    /**
     * Receives onFinish(null) after every successfully parsed page, before the page's own callback
     * gets its messages.
     */
    IManagerUsersCallback callbackForScroll;
    private Object lock = new Object();

    public MessagesManager(OtherUser user, IManagerUsersCallback callbackForScroll) {
        this.callbackForScroll = callbackForScroll;
        otherUser = user;
    }

    public void loadMessages(IManagerUsersCallback callback) {
        // The first load, while the count is still 0, goes ahead even when more is already 0.
        if (!isNext() && currentMessagesNumber > 0) {
            return;
        }
        // Holding lock makes concurrent loads run one at a time, so each request uses the count
        // the previous load left behind.
        synchronized (lock) {
            Log.e(TAG, "---about to load messages starting from " + currentMessagesNumber);
            try {
                GarbeTroResponse resp = GarbeTroApplication.getInstance().getAccountService()
                        .loadMessages(otherUser.uid, currentMessagesNumber, LOAD_MESSAGES_PER_PAGE);
                parseMessage(resp, callback);
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
        }
    }

    private void parseMessage(GarbeTroResponse resp, IManagerUsersCallback callback) {
        try {
            if (resp.errno != GarbeTroResponse.ERR_CODE_NONE) {
                callback.onException(new GarbeTroResponse(resp.errno, resp.strErr, resp.strServerResponse));
                more = 0;
                return;
            }
            // The array is read under "messages", falling back to "mess"; with neither present,
            // paging stops and the callback gets an error.
            JSONArray mess = resp.jsResponse.optJSONArray("messages");
            if (mess == null) {
                mess = resp.jsResponse.optJSONArray("mess");
                if (mess == null) {
                    callback.onException(new GarbeTroResponse(GarbeTroResponse.UNKNOWN_ERROR, GarbeTroApplication.getInstance().
                            getString(R.string.err_internet_failed), resp.strServerResponse));
                    more = 0;
                    return;
                }
            }
            more = 1;
            // Newest stored message for this user by timestamp, used below to locate it within the
            // fetched page.
            ChatMessage lastSavedMessage = new Select()
                    .from(ChatMessage.class)
                    .where("otherUser = ?", otherUser.getId())
                    .limit(1)
                    .orderBy("timestamp DESC")
                    .executeSingle();

            List<ChatMessage> messages = new ArrayList<ChatMessage>();
            boolean lastSavedFound = false;
            if (mess != null) {
                // The page is walked from its last element to its first, so the messages list
                // holds them in reverse of the server order.
                for (int i = mess.length() - 1; i >= 0; i--) {

                    // Existing rows are reused by muid, so refetching a page updates those
                    // messages instead of duplicating them; only new ones get linked to this user
                    // here.
                    ChatMessage tmpMsg = new Select()
                            .from(ChatMessage.class)
                            .where("muid = ?", mess.getJSONObject(i).optLong("id", -1))
                            .executeSingle();
                    if (tmpMsg == null) {
                        tmpMsg = new ChatMessage();
                        tmpMsg.otherUser = otherUser;
                    }
                    tmpMsg.sent = true;
                    tmpMsg.initMessage(mess.getJSONObject(i));
                    if(lastSavedMessage != null && tmpMsg.muid == lastSavedMessage.muid) {
                        // Example: with 40 messages already loaded and the newest stored message
                        // at index 3 of this page, currentDBOffset becomes 40 + 3 + 1 = 44.
                        currentDBOffset = currentMessagesNumber + i + 1;
                        lastSavedFound = true;
                        Log.w("TEST", "getWrappedAdapter: currentDBOffset = " + currentDBOffset);
                    }
                    tmpMsg.save();
                    messages.add(tmpMsg);
                }
            }
            JSONObject jsonResp = resp.jsResponse;
            privatePhotoStatusIn = jsonResp.optInt("hidden_photo_status_in", 0);
            privatePhotoStatusOut = jsonResp.optInt("hidden_photo_status_out", 0);
            // An empty page ends paging even though the request itself succeeded.
            if(messages.size() == 0) {
                more = 0;
            }

            if (callbackForScroll != null) {
                callbackForScroll.onFinish(null);
            }
            currentMessagesNumber += messages.size();
            if (!lastSavedFound) {
                // Without a match the offset becomes the new total, e.g. 40 + 20 = 60 after a full
                // page.
                currentDBOffset = currentMessagesNumber;
            }
            callback.onFinish(messages);
        } catch (Exception e) {
            Log.e(TAG, "", e);
            callback.onException(new GarbeTroResponse(GarbeTroResponse.UNKNOWN_ERROR, GarbeTroApplication.getInstance().
                    getString(R.string.err_internet_failed), resp.strServerResponse));
        }
    }

    public void markAllMessagesAsReaded(final IManagerUsersCallback callback) {
        new LPAsyncTask<Void, Void, Void>(GarbeTroApplication.getInstance()) {
            @Override
            protected void onPreExecute() {
                // Set before super.onPreExecute so the value is already in place when the base
                // class's onPreExecute runs.
                showDialog = false;
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Runs on the background thread, and so does the callback below, so callers must
                // not touch views directly from it.
                GarbeTroApplication.getInstance().getAccountService().markAllMessagesAsReaded(otherUser.uid);
                if (callback != null) {
                    callback.onFinish(null);
                }
                return null;
            }
        }.executeInThreadPool();
    }

    @Override
    public boolean isNext() {
        Log.e(TAG, "about to load messages isNext " + (more == 1 && currentMessagesNumber <= TOTAL_MESSAGES_NUMBER));
        // The cap is inclusive, so a load starting at exactly 2500 messages is still allowed.
        return more == 1 && currentMessagesNumber <= TOTAL_MESSAGES_NUMBER;
    }

    @Override
    public void nextPage(IManagerUsersCallback callback) {
        if (!isNext()) {
            callback.onFinish(null);
        } else {
            loadMessages(callback);
        }
    }

    /**
     * Lets callers resume paging with 1 or stop it with 0 from outside.
     */
    public void setMore(int more) {
        this.more = more;
    }
}
