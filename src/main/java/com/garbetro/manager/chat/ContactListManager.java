/*
 * Loads the user's contacts page by page from the account service and merges each one into the
 * locally stored OtherUser with the same uid. It then hands each page to a callback. Paging state
 * lives in offset and hasMore: each successful load advances offset by the number of users
 * received. A short or failed page sets hasMore to 0, after which nextPage reports onFinish(null)
 * instead of fetching.
 */
package com.garbetro.manager.chat;

import android.util.Log;

import com.activeandroid.sebbia.query.Select;
import com.garbetro.app.GarbeTroApplication;
import com.garbetro.data.GarbeTroResponse;
import com.garbetro.data.user.OtherUser;
import com.garbetro.manager.ILoadingManager;
import com.garbetro.manager.IManagerUsersCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ContactListManager implements ILoadingManager {
    private static final String TAG = "ContactListManager";
    private static final int LIMIT_CONTACTS_PER_PAGE = 20;
    private static final int MAX_CONTACTS = 300;
    /**
     * 1 while more pages may exist, 0 once a page came back short or failed or an exception was
     * caught.
     */
    private int hasMore = 1;
    /**
     * Index of the next contact to request; it starts at 0 and grows by the size of each
     * successful page.
     */
    public int offset;
    public String type = null;
    public void loadUsers(IManagerUsersCallback callback) {
        try {
            GarbeTroResponse resp = GarbeTroApplication.getInstance().getAccountService().loadContacts(offset,
                    LIMIT_CONTACTS_PER_PAGE, type);
            JSONArray jsContacts = resp.jsResponse.optJSONArray("data");
            Log.v("TEST", "contacts:" + resp.jsResponse);
            if (resp.ok && jsContacts != null) {
                List<OtherUser> users = new ArrayList<OtherUser>();
                int c = jsContacts.length();
                for (int i = 0; i < c; i++) {
                    OtherUser parsedUser = new OtherUser();
                    parsedUser.updateUserData(jsContacts.getJSONObject(i));
                    OtherUser otherUser = new Select()
                            .from(OtherUser.class)
                            .where("uid = ?", parsedUser.uid)
                            .executeSingle();
                    // A contact already stored under this uid is refreshed from the same JSON, so
                    // repeated loads update that row rather than saving a second one; otherwise
                    // the freshly parsed object is saved as new.
                    if(otherUser != null)  {
                        otherUser.initORMData();
                        otherUser.updateUserData(jsContacts.getJSONObject(i));
                    }
                    else {
                        otherUser = parsedUser;
                    }
                    otherUser.saveUser();
                    users.add(otherUser);
                }
                // A full page of 20 suggests more remain; any shorter page, including an empty
                // one, ends paging.
                hasMore = users.size() >= LIMIT_CONTACTS_PER_PAGE ? 1 : 0;
                offset += users.size();
                callback.onFinish(users);
            } else {
                hasMore = 0;
                callback.onException(new GarbeTroResponse(resp.errno, resp.strErr, resp.strServerResponse));
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
            hasMore = 0;
            callback.onException(new GarbeTroResponse(GarbeTroResponse.UNKNOWN_ERROR, "", null));
        }
    }

    @Override
    public boolean isNext() {
        // The cap is inclusive and checked before loading, so after 15 full pages offset is 300,
        // 300 <= 300 still passes, and one more page is fetched, leaving offset at 320.
        return hasMore == 1 && offset <= MAX_CONTACTS;
    }

    @Override
    public void nextPage(IManagerUsersCallback callback) {
        if (!isNext()) {
            callback.onFinish(null);
        } else {
            loadUsers(callback);
        }
    }
}
