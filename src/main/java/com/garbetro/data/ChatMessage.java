/*
 * Maps one chat message to an ActiveAndroid table row and turns server JSON into its fields.
 * initMessage reads the text, sets the direction and, when the text carries an "__object:" JSON
 * payload, passes it to getAttach. getAttach saves the raw JSON in attachData, and initAttach
 * rebuilds attachList and the fallback attachDependMsg from it. attachList is not a column, so
 * after a row is loaded initORM must be called to rebuild it from attachData. otherUser must be
 * set before parsing, or no fallback text is built, and getRelativeTime formats the stored seconds
 * for display.
 */
package com.garbetro.data;

import android.content.Context;
import android.text.Html;
import android.util.Log;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;
import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.data.attach.AbstractAttach;
import com.garbetro.data.attach.GiftAttach;
import com.garbetro.data.attach.ImageAttach;
import com.garbetro.data.attach.PrivatePhotosAttach;
import com.garbetro.data.attach.VideoAttach;
import com.garbetro.data.attach.WinkAttach;
import com.garbetro.data.user.OtherUser;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data object for storing chat messages
 */
@Table(name = "chat_message", id = "_id")
public class ChatMessage extends Model {
    /**
     * Values of the type column: initMessage stores IN only when the JSON "type" is "in" or
     * absent, and OUT for any other string.
     */
    public static final int MESSAGE_TYPE_IN  = 0;
    public static final int MESSAGE_TYPE_OUT = 1;

    public static final String MESSAGE_TYPE_IN_STR = "in";
    public static final String MESSAGE_TYPE_OUT_STR = "out";

    /**
     * The not-read value is 1 and the read value is 0, and new messages start as not read.
     */
    public static final int MESSAGE_READ_STATUS_NOT_READED = 1;
    public static final int MESSAGE_READ_STATUS_READED = 0;
    /**
     * Saving values
     */
    @Column(name = "otherUser", uniqueGroups = { "otherUser_muid" }, onUniqueConflicts = { Column.ConflictAction.REPLACE },
            index = true, onDelete = Column.ForeignKeyAction.CASCADE)
    public OtherUser otherUser;

    /**
     * Seconds since the epoch as a decimal string, written by initMessage and parsed back by
     * getRelativeTime.
     */
    @Column(name = "time")
    public String time = "";

    @Column(name = "date")
    public String date = "";

    @Column(name = "message")
    public String message = "";

    /**
     * otherUser, muid, mid and type form one unique group, so saving a message with the same
     * combination replaces the existing row instead of adding a duplicate.
     */
    @Column(name = "muid", uniqueGroups = { "otherUser_muid" }, onUniqueConflicts = { Column.ConflictAction.REPLACE })
    public long muid = -1;

    /**
     * Filled from the same JSON "id" as muid, so both hold the same value after initMessage.
     */
    @Column(name = "mid", uniqueGroups = { "otherUser_muid" }, onUniqueConflicts = { Column.ConflictAction.REPLACE })
    public long mid = -1;

    /**
     * Milliseconds since the epoch, and -1 until initMessage runs.
     */
    @Column(name = "timestamp")
    public long timestamp = -1;

    @Column(name = "type", uniqueGroups = { "otherUser_muid" }, onUniqueConflicts = { Column.ConflictAction.REPLACE })
    public int type = -1;

    @Column(name = "isRead")
    public int isRead = ChatMessage.MESSAGE_READ_STATUS_NOT_READED;

    @Column(name = "sent")
    public boolean sent;

    /**
     * The raw attach JSON is persisted here because attachList itself is not stored, and initORM
     * parses it again after loading.
     */
    @Column(name = "attachData")
    public String attachData;

    @Column(name = "sendInProgress")
    public boolean sendInProgress;

    @Column(name = "lastSendingTryTime")
    public long lastSendingTryTime;

    /**
     * Reused and overwritten by every getRelativeTime call instead of creating a new Calendar each
     * time.
     */
    private Calendar calendar = Calendar.getInstance();

    /**
     * Holds at most one attach, except for private photos, which add one entry per valid photo.
     */
    public ArrayList<AbstractAttach> attachList = new ArrayList<>();

    /**
     * Whether restrictions notice should be shown for this message
     */
    @Column(name = "showRestrictions")
    public boolean showRestrictions = false;

    /**
     * Message attach depends message
     */
    private String attachDependMsg = "";

    /**
     * Localized string for today
     */
    private String today = GarbeTroApplication.getInstance().getString(R.string.str_today);

    /**
     * Localized string for yesterday
     */
    private String yesterday = GarbeTroApplication.getInstance().getString(R.string.str_yesterday);

    /**
     * Filling object fields
     *
     * @param jsObject JSON object received from getting messages
     * @return successful empty response
     * @throws JSONException
     */
    public GarbeTroResponse initMessage(JSONObject jsObject) throws JSONException {
        // The text may be a plain message or the marker "__object:" followed by a JSON object that
        // describes an attach.
        String tmpMsg = jsObject.optString("message");

        // Set before the attach is parsed because initAttach uses the direction to choose between
        // the "you" wording and the third-person wording.
        type = MESSAGE_TYPE_IN_STR.equals(jsObject.optString("type", MESSAGE_TYPE_IN_STR))
                ? MESSAGE_TYPE_IN : MESSAGE_TYPE_OUT;

        try {
            // For "__object:{...}" the marker is removed and the rest is parsed as JSON, and the
            // JSON "message" then becomes the visible text.
            if (tmpMsg.contains("__object:")) {
                String jsMessageString = tmpMsg.replace("__object:", "");

                JSONObject jsMessageObject = new JSONObject(jsMessageString);
                getAttach(jsMessageObject);

                tmpMsg = jsMessageObject.optString("message");

                // When the payload has no text, the generated attach description is used instead;
                // it stays empty when otherUser was not set.
                if (tmpMsg == null || tmpMsg.isEmpty()) {
                    tmpMsg = attachDependMsg;
                }
            }
        } catch (Exception e) {
            // If the payload is not valid JSON, tmpMsg keeps the raw string, marker included, and
            // no attach is built.
            e.printStackTrace();
        }

        muid = jsObject.optLong("id", -1);
        mid  = jsObject.optLong("id", -1);
        try {
            // If "created" is missing or cannot be parsed, the current time is used so that
            // timestamp and time are always filled.
            timestamp    = GarbeTroApplication.getCalendarFromISO(jsObject.optString("created", "")).getTimeInMillis();
        } catch (Exception e) {
            timestamp    = System.currentTimeMillis();
        }
        // Truncates milliseconds to seconds, e.g. 1700000123456 becomes "1700000123".
        time         = String.valueOf(timestamp / 1000);
        // Html.fromHtml decodes entities and drops markup, so stored text is plain.
        message      = Html.fromHtml(tmpMsg).toString();

        return new GarbeTroResponse();
    }

    /**
     * Same as initMessage, the flag is ignored
     *
     * @param jsObject   JSON object received from getting messages
     * @param readedFlag readed flag for message
     */
    public void initLongPolMessage(JSONObject jsObject, boolean readedFlag) throws JSONException {
        // Fully delegates parsing, so isRead keeps its default not-read value.
        initMessage(jsObject);
    }

    /**
     * Storing and parsing attached data
     *
     * @param jsObject JSONObject contained data related to attach
     */
    private void getAttach(JSONObject jsObject) {
        // A null object leaves attachData and attachList unchanged.
        if (jsObject != null) {
            attachData = jsObject.toString();
            initAttach(jsObject);
        }
    }

    /**
     * Trying to rebuild attach data from JSON string
     */
    public void initORM() {
        // If attachData cannot be parsed, the exception is printed and attachList keeps whatever
        // it held before.
        if (attachData != null && attachData.length() > 0) {
            try {
                initAttach(new JSONObject(attachData));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parsing attach object
     *
     * @param jsObject JSONObject contained attached data
     */
    public void initAttach(JSONObject jsObject) {
        // Clearing first keeps repeated calls, such as initMessage followed by initORM, from
        // duplicating entries.
        attachList.clear();
        if (jsObject != null) {

            AbstractAttach tmpAttach = null;
            String objType = jsObject.optString("obj_type");

            if (AbstractAttach.detectAttachType(objType) == AbstractAttach.ATTACH_TYPE_IMAGE) {
                String tmpPhotoUrl = jsObject.optString("template_url", "");

                if (tmpPhotoUrl.length() > 0) {
                    // A photo_id that is present but not positive yields no attach, while a
                    // missing photo_id builds a URL-only image.
                    if (jsObject.has("photo_id")) {
                        int photoId = jsObject.optInt("photo_id", 0);
                        if (photoId > 0) {
                            tmpAttach = new ImageAttach(tmpPhotoUrl, photoId);
                        }
                    } else {
                        tmpAttach = new ImageAttach(tmpPhotoUrl);
                    }
                    // Set only when an image was built, because tmpAttach is null in the rejected
                    // cases.
                    if (tmpAttach != null) {
                        ((ImageAttach) tmpAttach).isHidden = jsObject.optBoolean("is_hidden", false);
                    }
                }
            } else if (AbstractAttach.detectAttachType(objType) == AbstractAttach.ATTACH_TYPE_VIDEO) {
                String videoPreviewUrl = jsObject.optString("preview_url", "");
                String videoUrl = jsObject.optString("url", "");
                Log.v("TEST", "videoPreviewUrl:" + videoPreviewUrl);

                // A video needs both a preview URL and a playable URL, otherwise no attach is
                // built.
                if (!videoPreviewUrl.isEmpty() && !videoUrl.isEmpty()) {
                    if (jsObject.has("video_id")) {
                        int videoId = jsObject.optInt("video_id", 0);
                        if (videoId > 0) {
                            tmpAttach = new VideoAttach(videoPreviewUrl, videoId,  videoUrl);
                        }
                    } else {
                        tmpAttach = new VideoAttach(videoPreviewUrl, videoUrl);
                    }
                }
            } else if (AbstractAttach.detectAttachType(objType) == AbstractAttach.ATTACH_TYPE_GIFT) {
                String giftUrl = jsObject.optString("src", "");
                Log.v("TEST", "giftUrl:" + giftUrl);

                if (giftUrl.length() > 0) {
                    if (jsObject.has("gift_id")) {
                        String giftId = jsObject.optString("gift_id", "");

                        // An empty gift_id gives no two-field gift, but a non-empty message below
                        // still builds one with an empty id. For example, gift_id "" with message
                        // "hi" gives GiftAttach("", url, "hi").
                        if (!giftId.isEmpty()) {
                            tmpAttach = new GiftAttach(giftId, giftUrl);
                        }

                        String giftMessage = jsObject.optString("message", "");
                        if (!giftMessage.isEmpty()) {
                            tmpAttach = new GiftAttach(giftId, giftUrl, giftMessage);
                        }
                    } else {
                        tmpAttach = new GiftAttach("", giftUrl);
                    }
                }
            } else if (AbstractAttach.detectAttachType(objType) == AbstractAttach.ATTACH_TYPE_WINK) {
                // A wink carries no data, so only its detected type matters.
                tmpAttach = new WinkAttach();
            } else if (AbstractAttach.detectAttachType(objType) == AbstractAttach.ATTACH_TYPE_PRIVATE_PHOTOS) {
                JSONArray jsPhotoArr = jsObject.optJSONArray("photos");

                // Each entry whose url is non-empty becomes a separate attach, and entries with an
                // empty url are skipped.
                if (jsPhotoArr != null && jsPhotoArr.length() > 0) {
                    for(int pIdx = 0; pIdx < jsPhotoArr.length(); pIdx++) {

                        JSONObject jsPhoto = jsPhotoArr.optJSONObject(pIdx);

                        if (jsPhoto != null) {
                            String photoUrl = jsPhoto.optString("url", "");
                            String hiddenPhotoUrl = jsPhoto.optString("hidden_url", "");

                            boolean isHiddenPhoto = jsPhoto.optBoolean("hidden", false);

                            int photoId = jsPhoto.optInt("id", 0);

                            if (photoUrl.length() > 0) {
                                if (photoId > 0) {
                                    tmpAttach = new PrivatePhotosAttach(photoUrl, hiddenPhotoUrl, isHiddenPhoto, photoId);
                                } else {
                                    tmpAttach = new PrivatePhotosAttach(photoUrl, hiddenPhotoUrl, isHiddenPhoto);
                                }
                            } else {
                                tmpAttach = null;
                            }

                            // the last photo is added below together with other attach types
                            if (tmpAttach != null && pIdx < jsPhotoArr.length() - 1) {
                                // With three valid photos, indices 0 and 1 are added here and
                                // index 2 stays in tmpAttach for the common add below. If the last
                                // entry is invalid, tmpAttach is null and nothing more is added.
                                attachList.add(tmpAttach);
                            }
                        } else {
                            // A non-object entry resets tmpAttach so that an earlier photo is not
                            // added twice.
                            tmpAttach = null;
                        }
                    }
                }
            }

            if (tmpAttach != null) {
                attachList.add(tmpAttach);

                // Without otherUser the description is not rebuilt, and attachDependMsg keeps its
                // previous value, which is empty at first.
                if (otherUser != null) {
                    // The photo wording is the default, so image attaches and any unlisted type
                    // use it.
                    int attachDependStringResource = R.string.str_message_attach_depend_photo;

                    switch (AbstractAttach.detectAttachType(objType)) {
                        case AbstractAttach.ATTACH_TYPE_VIDEO:
                            attachDependStringResource = R.string.str_message_attach_depend_video;
                            break;
                        case AbstractAttach.ATTACH_TYPE_GIFT:
                            attachDependStringResource = R.string.str_message_attach_depend_gift;
                            break;
                        case AbstractAttach.ATTACH_TYPE_PRIVATE_PHOTOS:
                            attachDependStringResource = R.string.str_message_attach_depend_private_photo;
                            break;
                        case AbstractAttach.ATTACH_TYPE_WINK:
                            attachDependStringResource = R.string.str_message_attach_depend_wink;
                            break;
                        default:
                            break;
                    }

                    // Outgoing messages use the "you" template with an object pronoun, incoming
                    // ones use a subject pronoun. Only gender "M" picks the male forms; any other
                    // value, null included, picks the female ones.
                    if (type == MESSAGE_TYPE_OUT) {
                        attachDependMsg = GarbeTroApplication.getInstance().getString(R.string.str_message_attach_depend_base_you,
                                GarbeTroApplication.getInstance().getString(
                                        "M".equals(otherUser.gender) ? R.string.str_message_attach_him : R.string.str_message_attach_her),
                                GarbeTroApplication.getInstance().getString(attachDependStringResource));
                    }
                    else {
                        attachDependMsg = GarbeTroApplication.getInstance().getString(R.string.str_message_attach_depend_base,
                                GarbeTroApplication.getInstance().getString(
                                        "M".equals(otherUser.gender) ? R.string.str_message_attach_he : R.string.str_message_attach_she),
                                GarbeTroApplication.getInstance().getString(attachDependStringResource));
                    }

                    Log.v("TEST", "attachDependMsg:" + attachDependMsg);
                }
            }
        }
    }

    /**
     * Method generate relative messages date & time
     *
     * @param context context related to current activity / service
     * @return relative self date
     */
    public String getRelativeTime(Context context) {
        // Needs time to hold the numeric seconds string that initMessage writes.
        long messageTime = Long.parseLong(time) * 1000;

        // All fields of the message date are read first, because the same calendar is then moved
        // to the current time.
        calendar.setTimeInMillis(messageTime);
        int chatDay = calendar.get(Calendar.DAY_OF_YEAR);
        int chatYear = calendar.get(Calendar.YEAR);

        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);

        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        long systemTime = System.currentTimeMillis();

        calendar.setTimeInMillis(systemTime);

        int currentDay = calendar.get(Calendar.DAY_OF_YEAR);
        int currentYear = calendar.get(Calendar.YEAR);
        // Stepping back a day crosses year ends, e.g. 1 January becomes 31 December of the
        // previous year, which is why the year is compared as well.
        calendar.add(Calendar.DAY_OF_YEAR, -1); // yesterday's calendar day

        // Today is checked first; it is followed by yesterday, then the current year without the
        // year shown, then the full date.
        if (currentYear == chatYear && currentDay == chatDay) {
            return String.format("%s, %02d:%02d", today, hours, minutes);
        } else if (calendar.get(Calendar.YEAR) == chatYear && calendar.get(Calendar.DAY_OF_YEAR) == chatDay) {
            return String.format("%s, %02d:%02d", yesterday, hours, minutes);
        } else if (currentYear == chatYear) {
            // A message from day 5 of month 3 at 9:07 gives "05.03, 09:07".
            return String.format("%02d.%02d, %02d:%02d", day, month, hours, minutes);
        } else {
            // Older years append the four-digit year after the month.
            return String.format("%02d.%02d.%d, %02d:%02d", day, month, chatYear, hours, minutes);
        }
    }
}
