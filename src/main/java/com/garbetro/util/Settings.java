package com.garbetro.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.garbetro.app.GarbeTroApplication;

/**
 * Application settings kept in the shared preferences
 */
public class Settings {

    private static final String PREF_NAME = "settings";

    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_CONST_DICTIONARY = "const_dictionary";
    private static final String KEY_PROFILE_DICTIONARY = "profile_dictionary";
    private static final String KEY_GREETINGS_TEXT_DICTIONARY = "greetings_text_dictionary";
    private static final String KEY_PUSH_STACK_COUNT = "push_stack_count_";
    private static final String KEY_DEEP_LINK_USER_ID = "deep_link_user_id";
    private static final String KEY_DEEP_LINK_SECRET = "deep_link_secret";
    private static final String KEY_LAST_LOGIN = "last_login";
    private static final String KEY_LAST_LOGIN2 = "last_login2";

    private static SharedPreferences getPrefs() {
        return GarbeTroApplication.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private static String getString(String key) {
        return getPrefs().getString(key, null);
    }

    /**
     * Stores the value, a null value removes the key
     */
    private static void putString(String key, String value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.commit();
    }

    public static boolean isFirstLaunch() {
        return getPrefs().getBoolean(KEY_FIRST_LAUNCH, true);
    }

    public static void setFirstLaunch(boolean firstLaunch) {
        getPrefs().edit().putBoolean(KEY_FIRST_LAUNCH, firstLaunch).commit();
    }

    public static String getConstDictionary() {
        return getString(KEY_CONST_DICTIONARY);
    }

    public static void setConstDictionary(String dictionary) {
        putString(KEY_CONST_DICTIONARY, dictionary);
    }

    public static String getProfileDictionary() {
        return getString(KEY_PROFILE_DICTIONARY);
    }

    public static void setProfileDictionary(String dictionary) {
        putString(KEY_PROFILE_DICTIONARY, dictionary);
    }

    public static String getGreetingsTextDictionary() {
        return getString(KEY_GREETINGS_TEXT_DICTIONARY);
    }

    public static void setGreetingsTextDictionary(String dictionary) {
        putString(KEY_GREETINGS_TEXT_DICTIONARY, dictionary);
    }

    /**
     * Number the next stacked push notification of this type gets (1 when the stack is empty)
     */
    public static int getPushStackDataCount(int type) {
        return getPrefs().getInt(KEY_PUSH_STACK_COUNT + type, 1);
    }

    public static void setPushStackDataCount(int type, int count) {
        getPrefs().edit().putInt(KEY_PUSH_STACK_COUNT + type, count).commit();
    }

    public static String getDeepLinkUserId() {
        return getString(KEY_DEEP_LINK_USER_ID);
    }

    /**
     * @param userId user id from a deep link or install referrer, null clears it
     */
    public static void setDeepLinkUserId(String userId) {
        putString(KEY_DEEP_LINK_USER_ID, userId);
    }

    public static String getDeepLinkSecret() {
        return getString(KEY_DEEP_LINK_SECRET);
    }

    /**
     * @param secret secret from a deep link or install referrer, null clears it
     */
    public static void setDeepLinkSecret(String secret) {
        putString(KEY_DEEP_LINK_SECRET, secret);
    }

    public static String getLastUserLogin() {
        return getPrefs().getString(KEY_LAST_LOGIN, "");
    }

    public static void setLastUserLogin(String login) {
        putString(KEY_LAST_LOGIN, login);
    }

    /** The last password typed, kept while the app runs: a password is never written to the preferences */
    private static String sLastUserPassword = "";

    public static String getLastUserPassword() {
        return sLastUserPassword;
    }

    public static void setLastUserPassword(String password) {
        sLastUserPassword = password;
        putString(KEY_LAST_LOGIN2, null); // one an earlier version stored goes
    }
}
