package com.garbetro.backend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.activeandroid.sebbia.query.Delete;
import com.activeandroid.sebbia.query.Select;
import com.garbetro.adapter.IBuyPremiumCallback;
import com.garbetro.app.GarbeTroApplication;
import com.garbetro.data.ChatMessage;
import com.garbetro.data.GarbeTroResponse;
import com.garbetro.data.Photo;
import com.garbetro.data.user.OtherUser;
import com.garbetro.data.user.User;
import com.garbetro.ui.NoConnectionActivity;
import com.garbetro.ui.SplashActivity;
import com.garbetro.ui.SubscriptionsVIPFragment;
import com.garbetro.ui.UserHomeActivity;
import com.garbetro.ui.WorksOnServerStub;
import com.garbetro.util.CookieManager;
import com.garbetro.util.HttpUtil;
import com.garbetro.util.LPAsyncTask;
import com.garbetro.util.Settings;
import com.garbetro.util.vending.IabHelper;
import com.garbetro.util.vending.IabResult;
import com.garbetro.util.vending.Purchase;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the server API: every call is a POST to BASE_SERVER_API_URL + "<method name>/".
 * Also keeps the master user and reacts to the transport states of {@link HttpUtil}.
 */
public class AccountService implements HttpUtil.HttpStateListener {

    /** request code of the Play purchase flow */
    public static final int RC_BUY_VIP = 10001;

    /** purchase type sent to makePaymentConfirmation for a subscription */
    public static final int PAYMENT_TYPE_SUBSCRIPTION = 10;

    /** NoConnectionActivity is on screen (reset by HttpUtil once online again) */
    public static volatile boolean noInternetStubAlreadyShown = false;

    /** answer of getSettings */
    public JSONObject settings = new JSONObject();

    private final HttpUtil mHttpUtil;

    private final Object mAuthLock = new Object();

    private User mUser;

    public AccountService() {
        mHttpUtil = new HttpUtil(this);
    }

    public HttpUtil getHttpUtil() {
        return mHttpUtil;
    }

    public GarbeTroResponse httpRequestWrapper(String uri, ArrayList<NameValuePair> params, boolean isPost) {
        return mHttpUtil.httpRequestWrapper(uri, params, isPost);
    }

    /** @param showStub show NoConnectionActivity when offline */
    public boolean isOnline(boolean showStub) {
        boolean online = mHttpUtil.isOnline();
        if (!online && showStub) {
            connectionGone();
        }
        return online;
    }

    public void cancelAllHttpRequests() {
        GarbeTroApplication.getHttpClient().dispatcher().cancelAll();
    }

    //**********************************************************************************************
    // Transport
    //**********************************************************************************************

    private GarbeTroResponse request(String method, ArrayList<NameValuePair> params) {
        return mHttpUtil.httpRequestWrapper(GarbeTroApplication.BASE_SERVER_API_URL + method + "/", params, true);
    }

    /** @param keyValues name, value, ...; null values are left out */
    private GarbeTroResponse request(String method, Object... keyValues) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                params.add(new BasicNameValuePair((String) keyValues[i], String.valueOf(keyValues[i + 1])));
            }
        }
        return request(method, params);
    }

    //**********************************************************************************************
    // HttpStateListener
    //**********************************************************************************************

    @Override
    public GarbeTroResponse reAuth() {
        synchronized (mAuthLock) {
            return authUser(null, null);
        }
    }

    @Override
    public void doLogout() {
        GarbeTroApplication app = GarbeTroApplication.getInstance();
        synchronized (this) {
            // before the app runs, SplashActivity handles deleted/banned answers itself
            if (app.getApplicationStatus() < GarbeTroApplication.APP_STATUS_USER_AUTH) {
                return;
            }
            app.setApplicationStatus(GarbeTroApplication.APP_STATUS_CREATE_USER_MASTER);
            GarbeTroApplication.isInitialized = false;
            GarbeTroApplication.clearDBandMaps();
            mUser = null;
        }
        // the session is kept, so the splash gets the deleted/banned answer and tells the user
        Intent intent = app.getSplashIntent();
        intent.removeExtra(SplashActivity.INIT_NEXT);
        app.startActivity(intent);
    }

    @Override
    public void connectionGone() {
        if (noInternetStubAlreadyShown) {
            return;
        }
        noInternetStubAlreadyShown = true;
        Intent intent = new Intent(GarbeTroApplication.getInstance(), NoConnectionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        GarbeTroApplication.getInstance().startActivity(intent);
    }

    @Override
    public void processActions(JSONObject actions) {
        // the server defines no actions: nothing to process
    }

    @Override
    public void worksOnServerStub() {
        // WorksOnServerStub restarts the splash, which must then initialize the app again
        GarbeTroApplication.isInitialized = false;
        Intent intent = new Intent(GarbeTroApplication.getInstance(), WorksOnServerStub.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        GarbeTroApplication.getInstance().startActivity(intent);
    }

    //**********************************************************************************************
    // Master user
    //**********************************************************************************************

    public synchronized User getUser() {
        if (mUser == null) {
            mUser = new Select().from(User.class).executeSingle();
            if (mUser != null) {
                initFromDB(mUser);
            }
        }
        return mUser;
    }

    private static void initFromDB(User user) {
        user.initORMData();
        for (Photo photo : user.photos) {
            photo.isProfilePhoto = user.checkIsProfilePhoto(photo.photoUrl);
            if (photo.isProfilePhoto) {
                user.mainPhoto = photo;
            }
        }
    }

    /** Updates the master user in place (or its DB row, or a new one) from a user object answer */
    private synchronized void updateMasterUser(JSONObject jsUser, boolean save) throws JSONException {
        JSONObject wrapped = jsUser.optJSONObject("user");
        long uid = (wrapped != null ? wrapped : jsUser).optLong("id");
        User user = mUser;
        if (user == null || user.uid != uid
                || (user.getId() != null && new Select().from(User.class).where("_id = ?", user.getId()).executeSingle() == null)) {
            user = new Select().from(User.class).where("uid = ?", uid).executeSingle();
            if (user != null) {
                initFromDB(user);
            } else {
                user = new User();
            }
        }
        user.updateUserData(jsUser);
        if (save) {
            new Delete().from(User.class).where("uid != ?", uid).execute();
            user.saveUser();
        }
        mUser = user;
    }

    private GarbeTroResponse updateMasterUser(GarbeTroResponse res, boolean save) {
        if (res.ok) {
            try {
                updateMasterUser(res.jsResponse, save);
            } catch (JSONException e) {
                return new GarbeTroResponse(GarbeTroResponse.UNKNOWN_ERROR, e.getMessage(), res.strServerResponse);
            }
        }
        return res;
    }

    /**
     * Device sign-in (login == null): device_id, plus the stored deep-link user_id/secret once;
     * otherwise sign-in with login and password.
     */
    public GarbeTroResponse authUser(String login, String pass) {
        String userId = login == null ? Settings.getDeepLinkUserId() : null;
        String secret = login == null ? Settings.getDeepLinkSecret() : null;
        GarbeTroResponse res = request("authUser", "device_id", GarbeTroApplication.android_id,
                "login", login, "password", pass, "user_id", userId, "secret", secret);
        // the server answered the link (accepted or refused): it is not sent again
        if (res.strServerResponse != null && (userId != null || secret != null)) {
            Settings.setDeepLinkUserId(null);
            Settings.setDeepLinkSecret(null);
        }
        return updateMasterUser(res, true);
    }

    /**
     * Sends pending profile edits, then reloads the master user.
     * @param save also store the user in the DB
     */
    public GarbeTroResponse initUser(boolean save) {
        GarbeTroApplication app = GarbeTroApplication.getInstance();
        User user = getUser();
        if (app.isProfileChanged() && user != null) {
            long changedAt = app.profileLastChangedTimeStamp;
            GarbeTroResponse res = updateUserProfile(getProfileChanges(user));
            if (!res.ok && (res.errno < 0 || res.errno == GarbeTroResponse.ERR_CODE_ACCESS_DENIED
                    || res.errno == GarbeTroResponse.CONNECTION_GONE)) {
                // keep the local edits for the next attempt
                return res;
            }
            if (app.profileLastChangedTimeStamp == changedAt) {
                app.setProfileIsChanged(false);
            }
        }
        return updateMasterUser(request("initUser"), save);
    }

    /** The fields EditMyProfileFragment edits, in the shapes of the user object */
    private static ArrayList<NameValuePair> getProfileChanges(User user) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        try {
            if (user.name != null) {
                params.add(new BasicNameValuePair("name", user.name));
            }
            if (user.birthYear != 0) {
                JSONObject birth = new JSONObject();
                birth.put("year", user.birthYear);
                birth.put("month", user.birthMonth + 1);
                birth.put("day", user.birthDay);
                params.add(new BasicNameValuePair("birth", birth.toString()));
            }
            if (user.cityId != 0) {
                params.add(new BasicNameValuePair("location", new JSONObject().put("city_id", user.cityId).toString()));
            }
            JSONObject about = new JSONObject();
            String[] keys = {"hheight", "hweight", "constitution", "hair", "eyes", "marital", "orientation", "search_type",
                    "material_support", "children", "drink", "circumstance", "home", "car", "place_for_meet"};
            int[] ids = {user.height, user.weight, user.constitution, user.hair, user.eyes, user.marital, user.orientation,
                    user.searchType, user.materialSupport, user.children, user.drink, user.circumstance, user.home,
                    user.hasCar, user.hasPlaceForMeet};
            for (int i = 0; i < keys.length; i++) {
                about.put(keys[i], new JSONObject().put("id", ids[i]));
            }
            JSONArray interests = new JSONArray();
            for (Integer id : user.interestsList) {
                interests.put(new JSONObject().put("id", id));
            }
            about.put("new_interests", interests);
            params.add(new BasicNameValuePair("about", about.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    public GarbeTroResponse logoutUser() {
        GarbeTroResponse res = request("logoutUser");
        synchronized (this) {
            mUser = null;
        }
        CookieManager.getInstance().clearCookiesFromClientsAndPref();
        return res;
    }

    public GarbeTroResponse deleteAccount(int reason, String text) {
        GarbeTroResponse res = request("deleteAccount", "reason", reason, "text", text);
        if (res.ok) {
            synchronized (this) {
                mUser = null;
            }
        }
        return res;
    }

    public GarbeTroResponse updateUserProfile(ArrayList<NameValuePair> params) {
        return request("updateUserProfile", params);
    }

    public GarbeTroResponse updateSearchSettings(ArrayList<NameValuePair> params) {
        return request("updateSearchSettings", params);
    }

    public GarbeTroResponse addPhoto(File file, int albumId, boolean hidden) {
        return mHttpUtil.sendMultiPart(GarbeTroApplication.BASE_SERVER_API_URL + "addPhoto/",
                new Object[]{"file", file, "album_id", albumId, "hidden", hidden ? 1 : 0}, HttpUtil.ADD_FOTO);
    }

    public GarbeTroResponse deletePhoto(Photo photo) {
        return updateMasterUser(request("deletePhoto", "photo_id", photo.id), true);
    }

    public GarbeTroResponse setProfilePhoto(Photo photo) {
        return updateMasterUser(request("setProfilePhoto", "photo_id", photo.id), true);
    }

    //**********************************************************************************************
    // Dictionaries
    //**********************************************************************************************

    public GarbeTroResponse getConstantDictionary() {
        return loadDictionary("getConstantDictionary");
    }

    public GarbeTroResponse getProfileDictionary() {
        return loadDictionary("getProfileDictionary");
    }

    public void getConstantDictionaryAsync() {
        loadDictionaryAsync("getConstantDictionary");
    }

    public void getProfileDictionaryAsync() {
        loadDictionaryAsync("getProfileDictionary");
    }

    public void getSettingsAsync() {
        loadDictionaryAsync("getSettings");
    }

    public void getGreetingTextDictionaryAsync() {
        loadDictionaryAsync("getGreetingTextDictionary");
    }

    private void loadDictionaryAsync(final String method) {
        new LPAsyncTask<Void, Void, Void>(null) {
            @Override
            protected Void doInBackground(Void... params) {
                loadDictionary(method);
                return null;
            }
        }.executeInThreadPool();
    }

    /** Loads a dictionary into GarbeTroApplication and Settings, the way GarbeTroApplication.init() reads them */
    private GarbeTroResponse loadDictionary(String method) {
        GarbeTroResponse res = request(method);
        if (!res.ok) {
            return res;
        }
        JSONObject data = res.jsResponse;
        data.remove("err_code");
        data.remove("msg");
        switch (method) {
            case "getConstantDictionary":
                GarbeTroApplication.constantDictionary = data;
                Settings.setConstDictionary(data.toString());
                break;
            case "getProfileDictionary":
                GarbeTroApplication.profileDictionary = data;
                Settings.setProfileDictionary(data.toString());
                break;
            case "getGreetingTextDictionary":
                JSONArray texts = data.optJSONArray("data");
                if (texts != null) {
                    GarbeTroApplication.greetingTextDictionary = texts;
                    Settings.setGreetingsTextDictionary(texts.toString());
                }
                break;
            default:
                settings = data;
        }
        return res;
    }

    //**********************************************************************************************
    // People, sympathies, meetings
    //**********************************************************************************************

    public GarbeTroResponse loadDatingPeople() {
        return request("loadDatingPeople");
    }

    /** @param type 0 liked me, 1 I like, 2 mutual */
    public GarbeTroResponse loadSympathy(int type, int offset, int limit) {
        return request("loadSympathy", "type", type, "offset", offset, "limit", limit);
    }

    public GarbeTroResponse loadMeetings(int offset, int limit) {
        return request("loadMeetings", "offset", offset, "limit", limit);
    }

    public GarbeTroResponse loadGreetings(int offset, int limit) {
        return request("loadGreetings", "offset", offset, "limit", limit);
    }

    /** @param vote 1 like, 0 dislike */
    public GarbeTroResponse setLike(long uid, int vote) {
        return request("setLike", "uid", uid, "vote", vote);
    }

    public GarbeTroResponse sendWink(long uid) {
        return request("sendWink", "uid", uid);
    }

    /**
     * Reloads another user's profile into the given object
     * @param save also store the user in the DB
     */
    public GarbeTroResponse initOtherUser(OtherUser otherUser, boolean save) {
        GarbeTroResponse res = request("initOtherUser", "uid", otherUser.uid);
        if (res.ok) {
            try {
                otherUser.updateUserData(res.jsResponse);
                // an unsaved copy must not replace the stored row of the same user
                if (save && (otherUser.getId() != null
                        || new Select().from(OtherUser.class).where("uid = ?", otherUser.uid).executeSingle() == null)) {
                    otherUser.saveUser();
                }
            } catch (JSONException e) {
                return new GarbeTroResponse(GarbeTroResponse.UNKNOWN_ERROR, e.getMessage(), res.strServerResponse);
            }
        }
        return res;
    }

    public GarbeTroResponse manageFavoriteContact(long uid, int on) {
        return request("manageFavoriteContact", "uid", uid, "on", on);
    }

    public GarbeTroResponse manageBlockContact(long uid, int on) {
        return request("manageBlockContact", "uid", uid, "on", on);
    }

    public GarbeTroResponse abuseUser(long uid) {
        return request("abuseUser", "uid", uid);
    }

    /** @param type "country", "region" or "city" */
    public GarbeTroResponse loadLocation(String type, String name) {
        return request("loadLocation", "type", type, "name", name);
    }

    //**********************************************************************************************
    // Contacts and messages
    //**********************************************************************************************

    /** @param type null for all, "new" or "favorite" */
    public GarbeTroResponse loadContacts(int offset, int limit, String type) {
        return request("loadContacts", "offset", offset, "limit", limit, "type", type);
    }

    public GarbeTroResponse loadMessages(long uid, int offset, int limit) {
        return request("loadMessages", "uid", uid, "offset", offset, "limit", limit);
    }

    public GarbeTroResponse markAllMessagesAsReaded() {
        return request("markAllMessagesAsReaded");
    }

    public GarbeTroResponse markAllMessagesAsReaded(long uid) {
        return request("markAllMessagesAsReaded", "uid", uid);
    }

    public GarbeTroResponse createContact(long uid) {
        return request("createContact", "uid", uid);
    }

    /** Sends the text and/or the attachment (JSON) of the message */
    public GarbeTroResponse sendMessage(long uid, ChatMessage msg) {
        return request("sendMessage", "uid", uid,
                "message", msg.message != null && !msg.message.isEmpty() ? msg.message : null,
                "attach", msg.attachData != null && !msg.attachData.isEmpty() ? msg.attachData : null);
    }

    //**********************************************************************************************
    // VIP
    //**********************************************************************************************

    /**
     * Opens the VIP purchase screen; the callback is told the result
     * @param modal open it as a modal (root) screen if the constant dictionary allows it
     */
    public void requestBuyVip(IBuyPremiumCallback callback, boolean modal) {
        SubscriptionsVIPFragment fragment = new SubscriptionsVIPFragment();
        fragment.setBuyPremiumCallback(callback);
        fragment.modalMode = fragment.modalMode && modal;
        fragment.isRootFragment = fragment.modalMode;
        UserHomeActivity.addFragment(fragment, SubscriptionsVIPFragment.class.getCanonicalName(), false);
    }

    /**
     * Buys the Play subscription GOOGLE_SKU_SUBS_LIST[skuIndex], then confirms it to the server
     * @param activity activity of the purchase flow; null for UserHomeActivity
     */
    public void runBuyPremiumPlayGoogleSequence(Activity activity, int skuIndex, final IBuyPremiumCallback callback) {
        final Activity host = activity != null ? activity : UserHomeActivity.getInstance();
        IabHelper helper = GarbeTroApplication.mHelper;
        if (host == null || helper == null || !GarbeTroApplication.isGoogleVendingReady || helper.isAsyncInProgress()) {
            if (callback != null) {
                callback.onFailed();
            }
            return;
        }
        User user = getUser();
        try {
            helper.launchSubscriptionPurchaseFlow(host, GarbeTroApplication.GOOGLE_SKU_SUBS_LIST[skuIndex], RC_BUY_VIP,
                    new IabHelper.OnIabPurchaseFinishedListener() {
                        @Override
                        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                            if (result.isSuccess() && purchase != null) {
                                makePaymentConfirmation(purchase.getSku(), purchase.getToken(), host, null, purchase,
                                        PAYMENT_TYPE_SUBSCRIPTION, callback);
                            } else if (callback != null) {
                                callback.onFailed();
                            }
                        }
                    }, user != null ? String.valueOf(user.uid) : "");
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailed();
            }
        }
    }

    /**
     * Confirms a Play purchase to the server in the background and updates the master user from the answer
     * @param context progress dialog host, may be null
     * @param signature purchase signature, sent when given
     * @param purchase source of sku/token when they are null
     * @param type 3 in-app, 10 subscription
     * @param callback told the result on the UI thread, may be null
     */
    public void makePaymentConfirmation(final String sku, final String token, Context context, final String signature,
                                        final Purchase purchase, final int type, final IBuyPremiumCallback callback) {
        new LPAsyncTask<Void, Void, GarbeTroResponse>(context) {
            @Override
            protected GarbeTroResponse doInBackground(Void... params) {
                return updateMasterUser(request("makePaymentConfirmation",
                        "sku", sku != null ? sku : purchase.getSku(),
                        "token", token != null ? token : purchase.getToken(),
                        "type", type, "signature", signature), true);
            }

            @Override
            protected void onPostExecute(GarbeTroResponse res) {
                super.onPostExecute(res);
                if (callback == null) {
                    return;
                }
                if (res.ok) {
                    callback.onSuccess();
                } else {
                    callback.onFailed();
                }
            }
        }.executeInThreadPool();
    }

    public GarbeTroResponse requestBuyVipWithPhoneNumber(String phone, String itemId) {
        return request("requestBuyVipWithPhoneNumber", "phone", phone, "item_id", itemId);
    }
}
