/*
 * Pages through the greetings list from the account service, ten users per request, and turns each
 * JSON entry into an OtherUser that is merged with any stored copy and saved. The caller drives it
 * through nextPage, which checks isNext before loading. loadUsers moves the shared offset and
 * hasMore state forward, so later calls carry on where the last one stopped. Any failure clears
 * hasMore, and every later nextPage then reports onFinish(null).
 */
package com.garbetro.manager;

import android.util.Log;

import com.activeandroid.sebbia.query.Select;
import com.garbetro.app.GarbeTroApplication;
import com.garbetro.data.GarbeTroResponse;
import com.garbetro.data.user.OtherUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GreetingsListManager implements ILoadingManager {

    public int offset = 0;
    private static final int MAX_GREETINGS = 300;
    private static final int LIMIT_GREETINGS_PER_PAGE = 10;

    private int hasMore = 1;
    private static final String TAG = GreetingsListManager.class.getSimpleName();


    public void loadUsers(IManagerUsersCallback onLoadMatchListener) {
        try {
            // The offset counts users already received, so the next request starts right after the
            // last one returned.
            GarbeTroResponse response = GarbeTroApplication.getInstance().getAccountService().loadGreetings(offset, LIMIT_GREETINGS_PER_PAGE);
            JSONObject jsResponse = response.jsResponse;
            JSONArray jsArrayUsers = jsResponse.optJSONArray("data");
            Log.v("TEST", "greetings:" + jsResponse);
            if (response.ok && jsArrayUsers != null) {
                List<OtherUser> usersArray = new ArrayList<>();

                for (int i = 0; i < jsArrayUsers.length(); i++) {
                    OtherUser user = new OtherUser();
                    user.updateUserData(jsArrayUsers.getJSONObject(i));

                    // When a user with the same uid is already stored, that instance is refreshed
                    // with the new JSON and used instead, so the save applies to the stored copy.
                    OtherUser userFromDB = new Select().from(OtherUser.class).where("uid = ?", user.uid).executeSingle();

                    if (userFromDB != null) {
                        userFromDB.initORMData();
                        userFromDB.updateUserData(jsArrayUsers.getJSONObject(i));
                        user = userFromDB;
                    }
                    user.saveUser();
                    usersArray.add(user);
                }
                // A short page marks the end: 7 users on a page of 10 sets hasMore to 0 and moves
                // offset on by 7.
                hasMore = usersArray.size() < LIMIT_GREETINGS_PER_PAGE ? 0 : 1;
                offset += usersArray.size();
                onLoadMatchListener.onFinish(usersArray);
            } else {
                hasMore = 0;
                onLoadMatchListener.onException(new GarbeTroResponse(response.errno, response.strErr, response.strServerResponse));
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
            hasMore = 0;
            onLoadMatchListener.onException(new GarbeTroResponse(GarbeTroResponse.UNKNOWN_ERROR, "", null));
        }
    }


    public boolean isNext() {
        // The comparison is inclusive, so an offset of exactly 300 still allows one more page.
        return hasMore == 1 && offset <= MAX_GREETINGS;
    }

    @Override
    public void nextPage(IManagerUsersCallback onLoadMeetingListener) {
        if (!isNext()) {
            onLoadMeetingListener.onFinish(null);
            return;
        }
        loadUsers(onLoadMeetingListener);
    }


}
