package com.garbetro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.garbetro.app.GarbeTroApplication;

import java.io.IOException;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cookie handler shared by the http clients; the cookies are kept in the preferences
 * so that the server session survives a restart of the app
 */
public class CookieManager extends java.net.CookieManager {

    private static final String TAG = "CookieManager";
    private static final String PREF_NAME = "cookies";
    private static final String PREF_KEY_COOKIES = "cookies";

    private static CookieManager mInstance;

    /** When each persistent cookie of the store expires (ms); a restored cookie keeps the time it was saved with */
    private final Map<HttpCookie, Long> mExpiresAt = new IdentityHashMap<HttpCookie, Long>();

    public static synchronized CookieManager getInstance() {
        if (mInstance == null) {
            mInstance = new CookieManager();
        }
        return mInstance;
    }

    private CookieManager() {
        super(null, CookiePolicy.ACCEPT_ALL);
    }

    private static SharedPreferences getPrefs() {
        return GarbeTroApplication.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores the cookies the server sets and saves them to the preferences
     */
    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        super.put(uri, responseHeaders);
        if (responseHeaders.containsKey("Set-Cookie") || responseHeaders.containsKey("Set-Cookie2")) {
            persistCookies();
        }
    }

    private synchronized void persistCookies() {
        JSONArray jsCookies = new JSONArray();
        try {
            for (HttpCookie cookie : getCookieStore().getCookies()) {
                JSONObject jsCookie = new JSONObject();
                jsCookie.put("name", cookie.getName());
                jsCookie.put("value", cookie.getValue());
                jsCookie.put("domain", cookie.getDomain());
                jsCookie.put("path", cookie.getPath());
                jsCookie.put("max_age", cookie.getMaxAge());
                if (cookie.getMaxAge() >= 0 && !mExpiresAt.containsKey(cookie)) {
                    mExpiresAt.put(cookie, System.currentTimeMillis() + cookie.getMaxAge() * 1000);
                }
                jsCookie.put("expires_at", mExpiresAt.get(cookie));
                jsCookie.put("secure", cookie.getSecure());
                jsCookie.put("version", cookie.getVersion());
                jsCookies.put(jsCookie);
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        getPrefs().edit().putString(PREF_KEY_COOKIES, jsCookies.toString()).commit();
    }

    /**
     * Restores the cookies saved in the preferences
     */
    public synchronized void setupCookieFromPersistStorage() {
        String saved = getPrefs().getString(PREF_KEY_COOKIES, null);
        if (saved == null) return;
        try {
            JSONArray jsCookies = new JSONArray(saved);
            for (int i = 0; i < jsCookies.length(); i++) {
                JSONObject jsCookie = jsCookies.getJSONObject(i);
                HttpCookie cookie = new HttpCookie(jsCookie.getString("name"), jsCookie.optString("value"));
                if (jsCookie.has("domain")) cookie.setDomain(jsCookie.getString("domain"));
                if (jsCookie.has("path")) cookie.setPath(jsCookie.getString("path"));
                cookie.setMaxAge(jsCookie.optLong("max_age", -1));
                if (jsCookie.has("expires_at")) { // what is left of its lifetime, not the whole of it again
                    mExpiresAt.put(cookie, jsCookie.getLong("expires_at"));
                    cookie.setMaxAge(Math.max(0, (jsCookie.getLong("expires_at") - System.currentTimeMillis()) / 1000));
                }
                cookie.setSecure(jsCookie.optBoolean("secure"));
                cookie.setVersion(jsCookie.optInt("version"));
                getCookieStore().add(null, cookie);
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Forgets all cookies: in the store the http clients use and in the preferences
     */
    public synchronized void clearCookiesFromClientsAndPref() {
        getCookieStore().removeAll();
        getPrefs().edit().remove(PREF_KEY_COOKIES).commit();
    }

    /**
     * @return the stored cookie with this name, or null
     */
    public HttpCookie getCookie(String name) {
        for (HttpCookie cookie : getCookieStore().getCookies()) {
            if (cookie.getName().equals(name)) {
                return cookie;
            }
        }
        return null;
    }
}
