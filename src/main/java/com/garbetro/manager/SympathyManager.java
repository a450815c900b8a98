/*
 * Loads sympathy users of the type set in the constructor and returns them in pages through the
 * callback. One loadUsers call may send several requests: it keeps requesting while a batch gives
 * no users and the server reports more. Each user is merged with its stored copy and saved. The
 * offset and hasMore fields are shared and public, so setting offset back to 0 restarts paging.
 */
package com.garbetro.manager;

import android.util.Log;

import com.activeandroid.sebbia.query.Select;
import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.data.GarbeTroResponse;
import com.garbetro.data.user.OtherUser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SympathyManager implements ILoadingManager {


	public Integer offset = 0;
	public int  hasMore = 1;
	public static final int LIMIT_SYMPATHY_PER_PAGE = 30;
	private static final int MAX_PAGE = 200;
	private static final String TAG = SympathyManager.class.getSimpleName();
	/**
	 * Passed unchanged to the sympathy request to pick which list is loaded.
	 */
	public int type;

	public SympathyManager(int type) {
		this.type = type;
        offset = 0;
	}


	public void loadUsers(IManagerUsersCallback onLoadMatchListener){
		
		try {
			ArrayList<OtherUser> usersArray=new ArrayList<OtherUser>();
            // Starting from offset 0 revives paging even after an earlier call ended it.
            if(offset == 0) hasMore = 1;

            // at most 10 requests per call
            int  requestsLeft =10;
            // Both conditions are checked before each request. The breaks below end the loop after
            // at most ten requests, or after the first batch that gives any user.
            while(usersArray.size() < LIMIT_SYMPATHY_PER_PAGE && hasMore == 1) {
                GarbeTroResponse resp = GarbeTroApplication.getInstance().getAccountService().loadSympathy(type, offset,LIMIT_SYMPATHY_PER_PAGE);

                if (!resp.ok) {
                    if (onLoadMatchListener != null)
                        onLoadMatchListener.onException(new GarbeTroResponse(GarbeTroResponse.UNKNOWN_ERROR, GarbeTroApplication.getInstance().getString(R.string.err_internet_failed), resp.strServerResponse));
                    return;
                }

                JSONArray jsUsers = resp.jsResponse.optJSONArray("users");

                // A missing flag counts as false, so the loop stops after this batch.
                hasMore = resp.jsResponse.optBoolean("has_more", false) ? 1 : 0;

                // If the response has no "users" array, this line throws. The catch below then
                // reports the error and turns paging off.
                int size = jsUsers.length();


                for (int i = 0; i < size; i++) {
                    JSONObject jsUser = jsUsers.getJSONObject(i);

                    OtherUser user = new OtherUser();
                    GarbeTroResponse parseInternalError = user.updateUserData(jsUser);

                    if (!parseInternalError.ok) {
                        Log.e(TAG, "Sympathy parse user error: " + parseInternalError.strErr);
                        continue;
                    }

                    OtherUser userFromDB = new Select().from(OtherUser.class).where("uid = ?", user.uid).executeSingle();

                    if (userFromDB != null) {
                        userFromDB.initORMData();
                        userFromDB.updateUserData(jsUser);
                        user = userFromDB;
                    }

                    user.saveUser();
                    usersArray.add(user);

                }

                // The offset moves by the full page size whatever the server returned. For
                // example, two empty batches and then one with 5 users take three requests, move
                // the offset to 90 and return those 5 users.
                offset += LIMIT_SYMPATHY_PER_PAGE;
                requestsLeft--;
                if(requestsLeft==0)break;
                // Returns as soon as any user was found, so a call can finish with fewer than
                // LIMIT_SYMPATHY_PER_PAGE users even while more remain.
                if(usersArray.size() > 0 ) break;
            }

            Log.v("TEST","usersArray FINAL:"+usersArray.size() + " hasMore:"+hasMore);
            if (onLoadMatchListener != null)  onLoadMatchListener.onFinish(usersArray);
			
		} catch (Exception e) {
            if (onLoadMatchListener != null)  onLoadMatchListener.onException(new GarbeTroResponse(GarbeTroResponse.UNKNOWN_ERROR, GarbeTroApplication.getInstance().getString(R.string.err_internet_failed),null));
			e.printStackTrace();
			// Only an exception turns paging off here. A not-ok response returns early and leaves
			// hasMore as it was.
			hasMore = 0;
		}
	}

	
	@Override
	public boolean isNext() {
		return hasMore == 1;
	}

	@Override
	public void nextPage(IManagerUsersCallback onLoadMeetingListener) {
		if(!isNext()){
			onLoadMeetingListener.onFinish(null);
			return;
		}
		loadUsers(onLoadMeetingListener);
	}
}
