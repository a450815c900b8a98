/*
 * Loads "spotlight" meetings page by page, pairing each meeting with the OtherUser built from its
 * "info" object. Entries whose user is deleted or has no avatar are dropped. For each kept user, a
 * load of the large avatar is posted to the home screen's UI thread when that screen exists. The
 * offset and hasMore fields are shared across calls: loadMeetings moves them forward, and isNext
 * and nextPage read them. Because hasMore starts false, loadMeetings must be called directly once
 * before nextPage can load anything.
 */
package com.garbetro.manager;

import android.util.Log;

import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.backend.image.ImageLoaderHelper;
import com.garbetro.data.GarbeTroResponse;
import com.garbetro.data.Meeting;
import com.garbetro.data.user.OtherUser;
import com.garbetro.ui.UserHomeActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeetingsManager implements ILoadingManager {


    /**
     * Counts every non-null spotlight entry read so far, including ones later dropped. That way
     * the next request skips them rather than receiving them again.
     */
    public Integer offset = 0;
    private static final int LIMIT_MEETINGS_PER_PAGE = 10;

    /**
     * Checked against the offset, so it limits the total number of entries read, not a page count.
     */
    public static final int MAX_PAGE = 2000;
    private static final String TAG = MeetingsManager.class.getSimpleName();

    private boolean hasMore = false;

    public MeetingsManager() {
        offset = 0;
    }

    public void loadMeetings(IManagerUsersCallback onLoadMatchListener, String... args) {
        System.gc();

        try {
            ArrayList<Meeting> meetings = new ArrayList<Meeting>();
            GarbeTroResponse resp = GarbeTroApplication.getInstance().getAccountService().loadMeetings(offset, LIMIT_MEETINGS_PER_PAGE);

            // A failed response leaves hasMore and offset unchanged.
            if (!resp.ok) {
                if (onLoadMatchListener != null)
                    onLoadMatchListener.onException(new GarbeTroResponse(GarbeTroResponse.UNKNOWN_ERROR, GarbeTroApplication.getInstance().getString(R.string.err_internet_failed), null));
                return;
            }
            JSONArray jsArrayUsers = resp.jsResponse.optJSONArray("spotlight");
            Log.v("TEST", "jsArrayUsers:" + jsArrayUsers);
            for (int i = 0, size = jsArrayUsers.length(); i < size; i++) {
                JSONObject jsMeeting = jsArrayUsers.optJSONObject(i);
                if (jsMeeting == null)
                    continue;
                JSONObject jsUser = jsMeeting.optJSONObject("info");
                // The offset is incremented before the filters below, so an entry without an
                // avatar still moves the server position forward.
                offset++;
                Meeting meeting = new Meeting();
                meeting.initMeeting(jsMeeting);

                OtherUser user = new OtherUser();
                user.updateUserData(jsUser);
                // A "photo_new" url overrides whatever avatar updateUserData set. This avatar is
                // then used both for the filter and for the preload.
                if(jsUser.has("photo_new")){
                    JSONObject jsobj = jsUser.optJSONObject("photo_new");
                    if(jsobj != null && jsobj.has("url")){
                        user.avatarURL = jsobj.optString("url");
                    }
                }
                user.initPhotos(jsUser.optJSONArray("photos_new"));
                if (user.isDeleted() || user.avatarURL == null || user.avatarURL.isEmpty()) continue;

                final String preloadUrl = user.avatarURL.replace("@", "500sq");

                // The preload only runs when the home activity instance is available. Image
                // loading is posted to its UI thread because this method runs off it.
                if(UserHomeActivity.getInstance()!=null) {
                    UserHomeActivity.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ImageLoaderHelper.getInstance().loadAndDisplayImage(preloadUrl, null,0, true, 0, null, null, ImageLoaderHelper.DEFAULT_RETRY_COUNT);
                         }
                    });
                }

                meeting.parentUser = user;
                meetings.add(meeting);

                // Stops at a full page. Entries left in this response are not counted in the
                // offset, so they are requested again next time.
                if (meetings.size() == LIMIT_MEETINGS_PER_PAGE)
                    break;
            }


            // The server's flag alone decides whether another page exists. A missing flag counts
            // as false.
            hasMore = resp.jsResponse.optBoolean("has_more", false);


            if (onLoadMatchListener != null)
                onLoadMatchListener.onFinish(meetings);

        } catch (Exception e) {
            if (onLoadMatchListener != null)
                onLoadMatchListener.onException(new GarbeTroResponse(GarbeTroResponse.UNKNOWN_ERROR, GarbeTroApplication.getInstance().getString(R.string.err_internet_failed), null));
            Log.e(TAG, "", e);
        }
    }


    @Override
    public void nextPage(IManagerUsersCallback onLoadMeetingListener) {
        if (!isNext()) {
            onLoadMeetingListener.onFinish(null);
            return;
        }
        loadMeetings(onLoadMeetingListener);
    }

    @Override
    public boolean isNext() {
        return hasMore && offset < MAX_PAGE;
    }

    /**
     * Lets a caller restart or resume paging from a chosen position. It does not reset hasMore.
     */
    public void setOffset(Integer offset) {
        this.offset = offset;
    }

}
