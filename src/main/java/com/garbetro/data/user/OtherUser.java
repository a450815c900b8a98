/*
 * Keeps a locally stored record, in the other_user table, of another user as seen from the current
 * account: vote, favourite, block and deletion flags, plus the last message and message counts.
 * updateUserData first lets the superclass parse the JSON and stops on a failed response, then
 * fills these fields from the nested "user" object when there is one. saveUser writes this row
 * before the superclass's own save. compareTo orders users by their unread message count.
 */
package com.garbetro.data.user;

import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;
import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.data.GarbeTroResponse;
import com.garbetro.util.DateParser;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "other_user", id = "_id")
public class OtherUser extends AbstractUser implements Comparable<OtherUser>{
    public static final String LIKE_NO = "dislike";
    public static final String LIKE_YES = "like";
    /**
     * voted holds one of these strings; isLike treats both "like" and "true" as a positive vote.
     */
    public static final String LIKE_UNKNOW = "false";
    public static final String LIKE_TRUE = "true";

    @Column(name = "ownLike")
    public String voted = LIKE_UNKNOW;

    @Column(name = "usrLike")
    public int usrLike = 0;

    @Column(name = "isDeleted")
    public boolean isDeleted;

    @Column(name = "isFavourite")
    public boolean isFavourite;

    @Column(name = "lastMessage")
    public String lastMessage = "";

    @Column(name = "lastMessageTime")
    public long lastMessageTime = 0;

    @Column(name = "lastMessageType")
    public int lastMessageType;

    @Column(name= "inMessageCount")
    public int inMessageCount = 0;

    @Column(name = "privatePhotoStatus")
    public int privatePhotoStatus = 0;

    @Column(name= "outMessageCount")
    public int outMessageCount = 0;

    //non saveable
    public int newmessage = 0;

    public Calendar chatExpiration = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.getDefault());

    @Column(name = "isBlocked")
    public boolean isBlocked;

    @Column(name = "deleted")
    public int deleted;

    @Override
    public synchronized void saveUser() {
        // This table's row is saved before the superclass saves its own data.
        save();
        super.saveUser();
    }

    @Override
    public GarbeTroResponse updateUserData(JSONObject obj) throws JSONException {
        //UserData
        GarbeTroResponse r = super.updateUserData(obj);
        if (!r.ok)
            return r;

        //OtherUser
        if(obj!=null && obj.has("user")){
            JSONObject userData = obj.optJSONObject("user");
            // Without a usable "user" object, the fields are read from the top-level object.
            if(userData!=null) obj = userData;
        }
        uid = obj.optLong("user_id", uid);
        // This fills the int deleted, which isDeleted() checks; the boolean isDeleted column is
        // not set here.
        deleted = obj.optBoolean("not_active", false) ? 1 : 0;
        privatePhotoStatus = obj.optInt("hidden_photo_status", 0);
        // A missing or empty expiration_ts keeps the previous expiration.
        chatExpiration = obj.optString("expiration_ts", "").isEmpty() ? chatExpiration : GarbeTroApplication.getCalendarFromString(obj.optString("expiration_ts", ""));
        isFavourite = obj.optBoolean("is_favorite", isFavourite);
        // Unlike is_favorite, a missing vote resets to "false" instead of keeping the old value.
        voted = obj.optString("voted", LIKE_UNKNOW);
        newmessage = obj.optInt("new_messages", 0);
        lastMessage = obj.optString("last_message", lastMessage);
        String timeStr = obj.optString("updated", null);
        // lastMessageTime only changes when "updated" is present.
        if (timeStr != null) {
            Calendar updated = Calendar.getInstance();
            updated.setTime(DateParser.stringToDate(timeStr, DateParser.SDF_LAST_MESSAGE_TIME));
            lastMessageTime = updated.getTimeInMillis();
        }
        return r;
    }

    public boolean isDeleted() {
        return deleted == 1;
    }

    public boolean isLike() {
        return LIKE_YES.equals(voted)||LIKE_TRUE.equals(voted) ;
    }

    public boolean isFav() {
        return isFavourite;
    }

    public boolean isBlocked() { return isBlocked; }

    @Override
    public int compareTo(OtherUser o) {

        // Ascending by unread count: 2 against 5 gives -3, so users with fewer new messages sort
        // first.
        return newmessage - o.newmessage;
    }

    public int getUserOnlineStatusResId(boolean isActiveTab) {
        // isActiveTab is ignored, and the same drawable is always returned.
        return R.drawable.round_online_icon_background;
    }
}
