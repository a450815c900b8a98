/*
 * Loads a batch of dating candidates from the account service, builds an OtherUser for each entry
 * and merges it with any stored copy of the same uid. nextPage and isNext gate these loads on the
 * shared hasMore and page fields. The request takes no position argument, and page only changes
 * through setPage, so paging is decided by the server side. Entries that fail to parse are logged
 * and skipped, not treated as errors.
 */
package com.garbetro.manager;

import android.util.Log;

import com.activeandroid.sebbia.query.Select;
import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.data.GarbeTroResponse;
import com.garbetro.data.user.OtherUser;
import com.garbetro.data.user.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchManager implements ILoadingManager {


    /**
     * Public flag that nothing in this class reads or sets.
     */
    public boolean isSearchSettingsUpdated = false;

    public Integer page = 0;
	

	public static final int MAX_PAGE = 2000;
	private static final String TAG = SearchManager.class.getSimpleName();
	
	/**
	 * Uses 1 for more results and 0 for none. Only an empty successful batch sets it to 0.
	 */
	private int hasMore = 1;


	public SearchManager(User currentUser) {
		page = 0;
	}
	

	public void searchUsers(IManagerUsersCallback onLoadMatchListener,String... args) {
		System.gc();
		
		try {
			
			GarbeTroResponse resp = GarbeTroApplication.getInstance().getAccountService().loadDatingPeople();

			if (!resp.ok) {
                if (onLoadMatchListener != null)
                    onLoadMatchListener.onException(new GarbeTroResponse(GarbeTroResponse.UNKNOWN_ERROR, GarbeTroApplication.getInstance().getString(R.string.err_internet_failed), null));
                return;
			}
			// Each successful response turns paging back on, even after an earlier empty batch
			// ended it.
			hasMore = 1;
			JSONArray jsUsers = resp.jsResponse.getJSONArray("data");
			int size = jsUsers.length();

            ArrayList<OtherUser> usersArray=new ArrayList<OtherUser>();

            for(int i = 0; i < size; i++) {
                JSONObject jsUser=jsUsers.getJSONObject(i);

                OtherUser user = new OtherUser();

                GarbeTroResponse parseInternalError= user.updateUserData(jsUser);

                // A parse failure drops only this entry, and the rest of the batch goes on.
                if(!parseInternalError.ok){
                    Log.e(TAG, "SearchManager parse user error: " + parseInternalError.strErr);
                    continue;
                }

                OtherUser userFromDB= new Select().from(OtherUser.class).where("uid = ?", user.uid).executeSingle();

                // A stored user is refreshed in place and used instead of the new object, so the
                // returned list holds the stored instances.
                if(userFromDB!=null){
                    userFromDB.initORMData();
                    userFromDB.updateUserData(jsUser);
                    user=userFromDB;
                }else{
                    user.saveUser();
                }
                usersArray.add(user);

                user.saveUser();

			}
            // Only a batch with no valid users ends paging. A failed request or an exception
            // leaves hasMore as it was.
            if(usersArray.size()==0){
                hasMore=0;
            }

            if(onLoadMatchListener != null) onLoadMatchListener.onFinish(usersArray);
			
		} catch (Exception e) {
            if(onLoadMatchListener != null) onLoadMatchListener.onException(new GarbeTroResponse(GarbeTroResponse.UNKNOWN_ERROR, GarbeTroApplication.getInstance().getString(R.string.err_internet_failed),null));
            Log.e(TAG, "", e);
		}
	}

	public void nextPage(IManagerUsersCallback loadSearchListener) {
		if(!isNext()){
            loadSearchListener.onFinish(null);
			return;
		}
        searchUsers(loadSearchListener);
	}

	@Override
	public boolean isNext() {
		// page is compared with MAX_PAGE, but this class never increments it, so only setPage can
		// make this part false.
		return hasMore == 1 && page < MAX_PAGE;
	}

    public void setPage(Integer page) {
        this.page = page;
    }
}
