/*
 * Serves as the process-wide hub: onCreate reads server, billing and analytics settings from
 * string resources, measures the display and sets an en_GB locale when the device language is not
 * English, while static fields hold screen state, in-memory list caches and dictionaries received
 * from the server. init() later restores cached dictionaries, asks the lazily created
 * AccountService to refresh them, and sets the application status from whether a stored user
 * exists. setResumed and resume move that status between authorized and paused and rerun user
 * initialization when the app comes back to the foreground. Billing runs setupGoogleVending, then
 * IabHelper setup, then getPurchases, which records prices and re-confirms purchases still present
 * in the inventory. The remaining methods are helpers for toasts, snackbars, popups, dialogs,
 * photo and user actions, keyboard and bar sizing, dates and strings, several of them reaching the
 * current screen through UserHomeActivity.getInstance().
 */
package com.garbetro.app;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.AnyRes;
import android.support.design.widget.Snackbar;
import android.support.multidex.MultiDex;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.sebbia.ActiveAndroid;
import com.activeandroid.sebbia.app.Application;
import com.activeandroid.sebbia.query.Delete;
import com.activeandroid.sebbia.query.Select;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.commit451.modalbottomsheetdialogfragment.ModalBottomSheetDialogFragment;
import com.commit451.modalbottomsheetdialogfragment.Option;
import com.commit451.modalbottomsheetdialogfragment.OptionRequest;
import com.crashlytics.android.Crashlytics;
import com.garbetro.backend.AccountService;
import com.garbetro.backend.LongPollingClientService;
import com.garbetro.backend.LongPollingObservable;
import com.garbetro.backend.image.ImageLoaderHelper;
import com.garbetro.backend.listener.ManagePhotoListener;
import com.garbetro.data.ChatMessage;
import com.garbetro.data.GarbeTroResponse;
import com.garbetro.data.Meeting;
import com.garbetro.data.Photo;
import com.garbetro.data.user.AbstractUser;
import com.garbetro.data.user.OtherUser;
import com.garbetro.data.user.User;
import com.garbetro.ui.BaseFragment;
import com.garbetro.ui.SplashActivity;
import com.garbetro.ui.SettingsFragment;
import com.garbetro.ui.UserHomeActivity;
import com.garbetro.util.CookieManager;
import com.garbetro.util.GeoLocationService;
import com.garbetro.util.LPAsyncTask;
import com.garbetro.util.LPPopupWindow;
import com.garbetro.util.vending.IabHelper;
import com.garbetro.util.vending.IabResult;
import com.garbetro.util.vending.Inventory;
import com.garbetro.util.vending.Purchase;
import com.garbetro.util.vending.SkuDetails;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.CookiePolicy;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс содержит глобальные методы для работы во всех приложении
 */
public class GarbeTroApplication extends Application {

    /**
     * SharedPreferences file holding measured keyboard heights; the two keys below keep portrait
     * and landscape apart, so getCurrentKeyboardHeight returns the value for the current
     * orientation.
     */
    private static final String PREF_KEYBOARD_NAME = "keyboard";
    private static final String PREF_KEYBOARD_PORTRAIT_HEIGHT = "keyboardHeightPortrait";
    private static final String PREF_KEYBOARD_LANDSCAPE_HEIGHT = "keyboardHeightLandscape";
    /**
     * Used both as the SharedPreferences file name and as the key of the notification-sound bit
     * mask read by isNotificationSoundEnabled and written by setNotificationSound.
     */
    private static final String PREF_NOTIFICATION_SOUND = "notificationSound";
    private static final String PREF_NOTIFICATION_SOUND_NAME = "notificationSoundPref";

    /**
     * Status codes stored in the status field. setResumed, resume and isResumed compare them
     * numerically and treat 2 to 4 (USER_AUTH to PAUSED) as the range where pausing and resuming
     * apply, so the numeric order matters; the 100-range codes lie outside it and make resume
     * return at once.
     */
    public static final int APP_STATUS_STUB = -1;

    public static final int APP_STATUS_UNKNOWN = 0;

    public static final int APP_STATUS_CREATE_USER_MASTER = 1;

    public static final int APP_STATUS_USER_AUTH = 2;

    public static final int APP_STATUS_PAUSED = 4;

    public static final int APP_STATUS_USER_IS_DELETED = 100;

    public static final int APP_STATUS_USER_IS_BANNED = 101;

    public static final int APP_STATUS_USER_IS_OFFLINE = 102;

    private static final String TAG = "GarbeTroApplication";

    /**
     * UTC timestamp pattern with a four-digit year, month, day and 24-hour time, used by
     * getUTCdatetimeAsString; getCalendarFromString and stringDateToDate declare local copies of
     * the same pattern.
     */
    static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * ISO 8601 pattern for getCalendarFromISO; the trailing Z reads a numeric offset such as +0000
     * after the seconds.
     */
    static final String ISO8601DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * Assigned in onCreate from a string resource; code that reads it before onCreate gets the
     * initializer instead.
     */
    public static String BASE_SERVER_API_URL = "";

    public static final long SHOW_VOTE_TIME_INTERVAL = 24 * 60 * 60 * 1000;  //one day

    /**
     * Option ids for the sheet built by getManageUserMenu; manageUserMenu routes both favorites
     * ids to manageFavoriteContact, the abuse id to a dialog and every other id to
     * manageBlockContact.
     */
    public static final int MENU_MANAGE_USER_ID_ADD_TO_FAVORITES = 1;

    public static final int MENU_MANAGE_USER_ID_REMOVE_FROM_FAVORITES = 2;

    public static final int MENU_MANAGE_USER_ID_SEND_ABUSE = 3;

    public static final int MENU_MANAGE_USER_ID_BLOCK_USER = 4;

    public static final int MENU_MANAGE_USER_ID_UN_BLOCK_USER = 5;

    public static final int PUSH_TYPE_NONE = 0;

    public static final int PUSH_TYPE_MESSAGE = 1;

    public static final int SKU_BUY_VIP_FOR_DAY = 0;

    public static final int SKU_BUY_PARTY = 1;

    /**
     * Four parts of the billing public key, each read from its own string resource in onCreate and
     * joined in order by setupGoogleVending when it creates the IabHelper.
     */
    public static String GOOGLE_PUBLIC_KEY_1 = "";

    public static String GOOGLE_PUBLIC_KEY_2 = "";

    public static String GOOGLE_PUBLIC_KEY_3 = "";

    public static String GOOGLE_PUBLIC_KEY_4 = "";

    public static final int NEW_ACTIVITY = 9999;

    public static final int CHILD_ACTIVITY = 8888;

    /**
     * en_GB unless onCreate finds the device language already English, in which case the device
     * locale is kept.
     */
    public static Locale currentLocale;

    /**
     * Set by detectTabletDevice; from API 17 these are real metrics including system bar areas.
     * convertDPtoPX, isPortrait, getActionBarHeight, the status bar fallback and the photo width
     * helpers all read this object.
     */
    public static DisplayMetrics displayMetrics;

    public static Configuration currentConfig;

    /**
     * Captured once in onCreate; getSearchPhotoWidth uses it to choose which navigation width to
     * subtract on tablets.
     */
    public static int currentOrientation = Configuration.ORIENTATION_PORTRAIT;

    public static int currentRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    /**
     * Computed once in onCreate; setupGoogleVending returns early when it is false, so billing
     * never starts on such devices.
     */
    public static boolean isGooglePlayServicesAvailable;

    /**
     * Set by the setup callback in setupGoogleVending; getPurchases does nothing while it is
     * false.
     */
    public static boolean isGoogleVendingReady;

    /**
     * True after getPurchases has processed a successful inventory, false after a failed query.
     */
    public static boolean isSKUDetailsReady;

    /**
     * Maps each product id to its formatted price; setupGoogleVending seeds every id with null and
     * getPurchases replaces the value when the inventory returns details of the matching type.
     */
    public Map<String, String> SKUList = new HashMap<String, String>();

    /**
     * In-app product ids; it starts as an empty array, and while it stays empty the in-app loops
     * in setupGoogleVending and getPurchases do nothing.
     */
    public static String GOOGLE_SKU_LIST[] = new String[] {};

    /**
     * Four subscription product ids, filled by index in onCreate; every slot is added to SKUList
     * by setupGoogleVending.
     */
    public static String GOOGLE_SKU_SUBS_LIST[] = new String[4];

    /**
     * Created once by setupGoogleVending; while it is non-null, later setup calls skip straight to
     * getPurchases.
     */
    public static IabHelper mHelper;

    /**
     * Inventory from the last successful query in getPurchases; null until one succeeds.
     */
    public Inventory googleInventory;

    /**
     * Gates getSoftButtonsBarSizePort, which returns 0 whenever this is false.
     */
    public static boolean softButtonsBarIsVisible;

    private static final String TRACKING_PREF_KEY = "trackingPreference";

    /**
     * Analytics singleton and tracker created by initGoogleAnalytics during onCreate; the static
     * send methods call the tracker directly, so they need onCreate to have run first.
     */
    private static GoogleAnalytics googleAnalytics;

    private static Tracker googleAnalyticsTracker;

    /**
     * Replaced in onCreate from a string resource before initGoogleAnalytics creates the tracker
     * with it.
     */
    private static String GA_PROPERTY_ID = "";

    private static final int GA_DISPATCH_PERIOD = 300;

    /**
     * Passed unchanged to setDryRun and to the logger level in initGoogleAnalytics.
     */
    private static final boolean GA_IS_DRY_RUN = false;

    private static final int GA_LOG_VERBOSITY = 0;

    /**
     * Fallback status bar heights in raw pixels, used by getStatusBarHeight only when the system
     * dimension cannot be read; the value is chosen by densityDpi.
     */
    private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;

    private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;

    private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;

    /**
     * Platform ANDROID_ID with a fixed suffix, set in onCreate and also used as the analytics user
     * id.
     */
    public static String android_id;

    /**
     * Lowercase hex MD5 of android_id plus a constant string, 32 characters, built in onCreate.
     */
    public static String android_id_md5;

    public static Object eventLock = new Object();

    /**
     * Volatile, so a reference stored by setUserHomeActivity on one thread is seen by readers on
     * other threads.
     */
    private volatile UserHomeActivity userHomeActivity;

    /**
     * Flag and time stamp are written together by setProfileIsChanged; the stamp is wall-clock
     * milliseconds.
     */
    private boolean profileIsChanged = false;

    public long profileLastChangedTimeStamp = 0;

    /**
     * Maps the last digit to a plural form for declineOfNum: digit 0 gives form 2, digit 1 gives
     * form 0, digits 2 to 4 give form 1, and the last slot, index 5, stands for digits 5 to 9 and
     * gives form 2.
     */
    private static int[] declineCasesIndex = new int[]{2, 0, 1, 1, 1, 2};

    /**
     * Set by showPopup and showFullScreenPopup; only the default dismiss listener of
     * showFullScreenPopup resets both.
     */
    public static boolean popupWindowInProgress = false;

    public static LPPopupWindow currentPopupWindow;

    /**
     * Filled by detectTabletDevice: isTablet from a boolean resource, the diagonal computed from
     * pixel size and dpi.
     */
    public static boolean isTablet;

    public static double deviceDiagonalInInch;

    /**
     * Cached copies of the stored keyboard heights in pixels; the getter and setter reread or
     * rewrite the preferences on every call, so these fields only mirror the last value touched.
     */
    private int keyboardHeightPortrait = 0;

    private int keyboardHeightLandscape = 0;

    /**
     * Become true once setCurrentKeyboardHeight stores a height for that orientation; nothing in
     * this class sets them back to false.
     */
    public static boolean isKeyboardAppearPortrait;

    public static boolean isKeyboardAppearLandscape;

    public static boolean isStatusBarInHiddenState = false;

    /**
     * Guards init() so a repeated call only returns the current status; the constructor clears it.
     */
    public static boolean isInitialized = false;

    public static boolean justRegistered = false;

    /**
     * Returns false in every case here.
     */
    public boolean isInChat() {
        return false;
    }

    /*Language dictionaries*/
    public static String languages[] = {"ru"};

    /***List of users in chat in memory*/
    public static Map<Integer, ArrayList<OtherUser>> chatUsersListMap = new HashMap<Integer, ArrayList<OtherUser>>();

    /***List of users with greeting in memory*/
    public static Map<Integer, ArrayList<OtherUser>> greetingsUsersListMap = new HashMap<Integer, ArrayList<OtherUser>>();

    /***List of meetings*/
    public static Map<Integer, ArrayList<Meeting>> meetingsDataMap = new HashMap<Integer, ArrayList<Meeting>>();

    /***Current pages of meetings list*/
    public static Map<Integer, Integer> meetingPageDataMap = new HashMap<Integer, Integer>();

    /***List of sympathies*/
    public static Map<Integer, ArrayList<AbstractUser>> sympathyDataMap = new HashMap<Integer, ArrayList<AbstractUser>>();

    /***Current pages of sympathies list*/
    public static Map<Integer, Integer> sympathyPageDataMap = new HashMap<Integer, Integer>();

    /***JSON object with constant #dictionary from server*/
    public static JSONObject constantDictionary = new JSONObject();

    /***JSON object with age, haircolor, eyescolor, ect. #dictionary from server*/
    public static JSONObject profileDictionary = new JSONObject();

    /***JSON array with greeting message text templates*/
    public static JSONArray greetingTextDictionary = new JSONArray();

    /**
     * контекст приложения
     **/
    private static GarbeTroApplication instance = null;

    /**
     * статус приложения
     **/
    private AtomicInteger status = new AtomicInteger(APP_STATUS_UNKNOWN);

    /**
     * объект для блокировки
     **/
    private Object lock = new Object();

    /**
     * клиент для работы с сервером
     **/
    public AccountService mAccountService;

    /**
     * клиент для определения местоположения
     **/
    private GeoLocationService mLocation;

    /**
     * клиент для long polling
     **/
    private LongPollingObservable mObservable;

    /**
     * признак того, что приложение на переднем плане
     **/
    private AtomicBoolean resumed = new AtomicBoolean();

    /**
     * отложенная задача, запускаемая после возобновления
     **/
    private LPAsyncTask<Void, Void, Void> asyncTask;

    private CountDownTimer countDownTimer;
    /**singleton OkHttpClients**/
    private static OkHttpClient okHttpClient;
    /**
     * Shared record of the last bar state requested through switchStatusBarVisibility or
     * switchTitleBar; isStatusBarHidden reports it.
     */
    private static boolean hiddenStatusBar;
    //****************************************


    public GarbeTroApplication() {
        super();
        // Registers this object as the static instance before onCreate runs, so getInstance
        // already works during attachBaseContext, and clears isInitialized so init() takes its
        // full path for this object.
        isInitialized = false;
        GarbeTroApplication.instance = this;
    }

    /**
     * Order matters here: the string resources fill the billing key parts, subscription ids and
     * analytics property id before initGoogleAnalytics or later calls such as setupGoogleVending
     * use them, detectTabletDevice fills displayMetrics before any dp conversion, and android_id
     * is set before the analytics tracker copies it as user id.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        currentLocale = new Locale("en", "GB");
        ActiveAndroid.setLoggingEnabled(true);
        BASE_SERVER_API_URL = getString(R.string.BASE_SERVER_API_URL);
        GOOGLE_PUBLIC_KEY_1 = getString(R.string.GOOGLE_PUBLIC_KEY_1);
        GOOGLE_PUBLIC_KEY_2 = getString(R.string.GOOGLE_PUBLIC_KEY_2);
        GOOGLE_PUBLIC_KEY_3 = getString(R.string.GOOGLE_PUBLIC_KEY_3);
        GOOGLE_PUBLIC_KEY_4 = getString(R.string.GOOGLE_PUBLIC_KEY_4);
        GOOGLE_SKU_SUBS_LIST[0] = getString(R.string.ru_android_subcribe_month);
        GOOGLE_SKU_SUBS_LIST[1] = getString(R.string.ru_android_subcribe_three_months);
        GOOGLE_SKU_SUBS_LIST[2] = getString(R.string.ru_android_subcribe_week);
        GOOGLE_SKU_SUBS_LIST[3] = getString(R.string.ru_android_subcribe_month_with_7_day_trial);

        GA_PROPERTY_ID = getString(R.string.GA_PROPERTY_ID);

        isGooglePlayServicesAvailable = (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS);

        detectTabletDevice();

        // The stored id is the platform ANDROID_ID with a fixed suffix; a null setting
        // concatenates as the word null.
        android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID) + "_garbetro";
        // Hash input is the suffixed id plus a constant string; md5 returns lowercase hex.
        android_id_md5 = md5(android_id + "ANDROID_ID_SALT_PLACEHOLDER");
        Log.v("TEST", "GarbeTroApplication.android_id:" + android_id);

        Log.v("TEST", "getResources().getConfiguration().locale:" + getResources().getConfiguration().locale);
        // Any device language other than English is replaced: the default Locale and the
        // application resources are switched to en_GB, so resources resolve for that locale from
        // here on; an English device keeps its own locale, such as en_US.
        if (!"en".equals(getResources().getConfiguration().locale.getLanguage())) {
            currentLocale = new Locale("en", "GB");
            Locale.setDefault(currentLocale);
            Configuration c = new Configuration();
            c.locale = currentLocale;
            getApplicationContext().getResources().updateConfiguration(c, null);
        } else {
            currentLocale = getResources().getConfiguration().locale;
        }
        Log.v("TEST", "current getResources().getConfiguration().locale:" + getResources().getConfiguration().locale);
        // Snapshots taken once here; nothing in this class refreshes them when the device rotates.
        currentOrientation = getResources().getConfiguration().orientation;
        currentConfig = this.getResources().getConfiguration();

        android.util.Log.i(TAG, "*** GarbeTroApplication.onCreate() started " + this);
        long startTs = System.currentTimeMillis();

        /*integrate google analytics*/
        android.util.Log.i(TAG, "about to call initGoogleAnalytics");
        // Needs GA_PROPERTY_ID and android_id, both assigned above.
        initGoogleAnalytics();

        FlurryAgent.setLogEnabled(true);
        FlurryAgent.init(this, this.getResources().getString(R.string.FLURRY_API_KEY));

        ImageLoaderHelper.getInstance();

        android.util.Log.i(TAG, "*** GarbeTroApplication.onCreate() completed in " + (System.currentTimeMillis() - startTs) + " ms");
    }

    /**
     * Returns the object registered by the constructor; null only before the Application has been
     * constructed.
     */
    public static GarbeTroApplication getInstance() {
        return instance;
    }

    @Override
    public void attachBaseContext(Context base) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) MultiDex.install(base); // the platform loads every dex itself from Android 5.0
        super.attachBaseContext(base);
    }

    /**
     * Stores a task for resume() to start after user initialization on return to the foreground;
     * resume starts it only while it is still pending and drops it once finished.
     */
    public void setAsyncTask(LPAsyncTask<Void, Void, Void> task) {
        this.asyncTask = task;
    }

    /**
     * Status is an AtomicInteger, so single reads and writes from the UI thread and background
     * tasks need no lock; the range checks in setResumed and resume are still separate reads.
     */
    public int getApplicationStatus() {
        return status.get();
    }

    public void setApplicationStatus(int status) {
        this.status.set(status);
    }

    public boolean getResumed() {
        return resumed.get();
    }

    /**
     * Going to the background moves a status of 2 to 4 to PAUSED and leaves other codes as they
     * are; coming back calls resume(true). Example: USER_AUTH with resumed false gives PAUSED,
     * while CREATE_USER_MASTER stays unchanged.
     */
    public void setResumed(boolean resumed) {
        this.resumed.set(resumed);
        if (!resumed) {
            if (getApplicationStatus() >= APP_STATUS_USER_AUTH && getApplicationStatus() <= APP_STATUS_PAUSED) {
                setApplicationStatus(APP_STATUS_PAUSED);
            }
        } else {
            resume(true);
        }
    }

    /**
     * Acts only while the status is between USER_AUTH and PAUSED, and then only when start is true
     * or the status is PAUSED. The background step reinitializes the user; the post step notifies
     * fragments, starts the deferred task and finally sets USER_AUTH.
     */
    private void resume(final boolean start) {
        if (getApplicationStatus() < APP_STATUS_USER_AUTH || getApplicationStatus() > APP_STATUS_PAUSED) {
            return;
        }
        if (!(start || getApplicationStatus() == APP_STATUS_PAUSED)) {
            return;
        }

        new LPAsyncTask<Boolean, Void, Boolean>(null) {

            @Override
            protected Boolean doInBackground(Boolean... parms) {
                // lock is used only by these resume tasks, so overlapping resumes run initUser one
                // at a time.
                synchronized (lock) {
                    GarbeTroApplication.getInstance().getAccountService().initUser(true);
                }
                // Passes start through so onPostExecute knows whether to run the deferred task.
                return parms[0];
            }

            @Override
            protected void onPostExecute(Boolean resp) {
                super.onPostExecute(resp);

                // Every fragment held by the home activity's fragment manager that extends
                // BaseFragment gets onPostResume; a missing activity, manager or fragment list
                // skips this step.
                if (UserHomeActivity.getInstance() != null) {
                    FragmentManager fragmentManager = UserHomeActivity.getInstance().getSupportFragmentManager();
                    if (fragmentManager != null && fragmentManager.getFragments() != null) {
                        for (Fragment fragment : fragmentManager.getFragments()) {
                            if (fragment instanceof BaseFragment) {
                                ((BaseFragment) fragment).onPostResume();
                            }
                        }
                    }
                }

                // The deferred task is used once: a finished one is cleared, a pending one is
                // executed, a running one is left alone; an exception while starting it is logged
                // and the status below is still set.
                if (resp && null != asyncTask && asyncTask.getStatus() != AsyncTask.Status.RUNNING) {
                    if (asyncTask.getStatus() == AsyncTask.Status.FINISHED) {
                        asyncTask = null;
                    } else {
                        try {
                            asyncTask.executeInThreadPool();
                        } catch (Exception e) {
                            Log.e(TAG, "", e);
                        }
                    }
                }
                // Runs even when nothing was deferred, ending the PAUSED state.
                setApplicationStatus(APP_STATUS_USER_AUTH);
            }
        }.executeInThreadPool(start);
    }

    //**********************************************************************************************
    //Google Billing
    //**********************************************************************************************

    public void setupGoogleVending() {

        // Without Play services billing is never set up, so isGoogleVendingReady stays false and
        // getPurchases does nothing.
        if (!GarbeTroApplication.isGooglePlayServicesAvailable) {
            return;
        }

        // The helper is created once; its key is the four resource parts joined in order.
        if (mHelper == null) {
            // Create the helper, passing it our context and the public key to verify signatures with
            mHelper = new IabHelper(this, GOOGLE_PUBLIC_KEY_1 + GOOGLE_PUBLIC_KEY_2 + GOOGLE_PUBLIC_KEY_3 + GOOGLE_PUBLIC_KEY_4);
            // enable debug logging (for a production application, you should set this to false).
            mHelper.enableDebugLogging(true, "IAB");

            // SKUList is rebuilt with every known product id mapped to null, so getPurchases has
            // the full id list to query before any price is known.
            GarbeTroApplication.getInstance().SKUList = new HashMap<String, String>();
            for (String sku : GarbeTroApplication.GOOGLE_SKU_LIST) {
                GarbeTroApplication.getInstance().SKUList.put(sku, null);
            }
            for (String sku : GarbeTroApplication.GOOGLE_SKU_SUBS_LIST) {
                GarbeTroApplication.getInstance().SKUList.put(sku, null);
            }
            // Setup finishes asynchronously; only a successful result marks billing ready and
            // triggers the first getPurchases.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        Log.w("TEST", "Problem setting up In-app Billing: " + result);
                        isGoogleVendingReady = false;
                    } else {
                        Log.w("TEST", "Setting up In-app Billing is OK: " + result);
                        try {
                            isGoogleVendingReady = true;
                            getPurchases();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {
            // An existing helper goes straight to a new inventory query.
            getPurchases();
        }
    }

    /**
     * получения списка купленных ключей
     **/
    public void getPurchases() {

        // The query list comes from SKUList keys, so it covers exactly the ids seeded by
        // setupGoogleVending. The query is skipped without notice when billing is not ready or the
        // helper already runs an async operation, and all work happens in the callback, so this
        // method returns before any result arrives.
        ArrayList<String> skuList = new ArrayList<String>();
        skuList.addAll(SKUList.keySet());
        if (isGoogleVendingReady && !mHelper.isAsyncInProgress()) {

            mHelper.queryInventoryAsync(true, skuList, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

                    try {
                        // A failed query keeps the previous prices and inventory and marks details
                        // as not ready.
                        if (result.isFailure()) {
                            // handle error
                            isSKUDetailsReady = false;
                            return;
                        } else {
                            GarbeTroApplication.this.googleInventory = inventory;

                            // In-app ids: the price is stored only when the details report type
                            // inapp, and a purchase still present in the inventory is logged to
                            // Flurry and sent to makePaymentConfirmation with code 3.
                            for (int i = 0; i < GOOGLE_SKU_LIST.length; i += 1) {
                                SkuDetails skuDet = inventory.getSkuDetails(GOOGLE_SKU_LIST[i]);
                                if (skuDet != null && skuDet.getType().equals("inapp")) {
                                    SKUList.put(GOOGLE_SKU_LIST[i], inventory.getSkuDetails(GOOGLE_SKU_LIST[i]).getPrice());
                                    Purchase purchase = inventory.getPurchase(GOOGLE_SKU_LIST[i]);
                                    if (purchase != null) {
                                        //consume non consumed purchase

                                        try {
                                            // Analytics logging has its own try block, so a
                                            // failure there still lets the confirmation below run.
                                            HashMap<String, String> eventParams = new HashMap<String, String>();
                                            eventParams.put("SKU", purchase != null ? purchase.getSku() : null);
                                            eventParams.put("user", String.valueOf(GarbeTroApplication.getInstance().getAccountService().getUser().uid));
                                            eventParams.put("token", purchase != null ? purchase.getToken() : null);
                                            eventParams.put("model", Build.MODEL + "," + Build.PRODUCT + "," + Build.BOARD);
                                            eventParams.put("OS", Build.VERSION.RELEASE);
                                            FlurryAgent.logEvent("non consumed onQueryInventoryFinished", eventParams);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        getAccountService().makePaymentConfirmation(purchase.getSku(), purchase.getToken(), null, null, purchase, 3, null);
                                    }
                                }
                            }
                            // Subscription ids follow the same pattern with type subs and code 10,
                            // but a purchase is confirmed only when a user is loaded and
                            // checkIsVip() reports false.
                            for (int i = 0; i < GOOGLE_SKU_SUBS_LIST.length; i += 1) {
                                SkuDetails skuDet = inventory.getSkuDetails(GOOGLE_SKU_SUBS_LIST[i]);
                                if (skuDet != null && skuDet.getType().equals("subs")) {
                                    SKUList.put(GOOGLE_SKU_SUBS_LIST[i], inventory.getSkuDetails(GOOGLE_SKU_SUBS_LIST[i]).getPrice());
                                    Purchase purchase = inventory.getPurchase(GOOGLE_SKU_SUBS_LIST[i]);
                                    if (purchase != null && getAccountService().getUser() != null && !getAccountService().getUser().checkIsVip()) {
                                        try {
                                            HashMap<String, String> eventParams = new HashMap<String, String>();
                                            eventParams.put("SKU", purchase != null ? purchase.getSku() : null);
                                            eventParams.put("user", String.valueOf(GarbeTroApplication.getInstance().getAccountService().getUser().uid));
                                            eventParams.put("token", purchase != null ? purchase.getToken() : null);
                                            eventParams.put("model", Build.MODEL + "," + Build.PRODUCT + "," + Build.BOARD);
                                            eventParams.put("OS", Build.VERSION.RELEASE);
                                            FlurryAgent.logEvent("non consumed onQueryInventoryFinished subs", eventParams);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        getAccountService().makePaymentConfirmation(purchase.getSku(), purchase.getToken(), null, null, purchase, 10, null);
                                    }
                                }
                            }
                            // Reached only when the whole success path completed; an exception
                            // anywhere above is printed and leaves this flag unchanged.
                            isSKUDetailsReady = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * возвращает true, если сеанс работы приложения открыт
     * и Activity на переднем плане
     **/
    public boolean isResumed() {
        // True only when an activity has reported resumed and the status is exactly USER_AUTH;
        // PAUSED, or a resume whose task has not finished, gives false.
        return (getResumed() && getApplicationStatus() == APP_STATUS_USER_AUTH);
    }


    /**
     * кука для https соединения с сервером данных
     */
    public static synchronized OkHttpClient getHttpClient() {
        // Created on first call and reused; the method is synchronized on the class, so concurrent
        // first calls build a single client. Timeouts are 2 s to connect and 5 s to read, and
        // cookies go through the shared CookieManager set to accept all. If building throws, null
        // is returned and the next call tries again.
        if (okHttpClient == null) {
            android.util.Log.i(TAG, "about to create OKHttp client");
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            try {
                okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(2000, TimeUnit.MILLISECONDS)
                        .readTimeout(5000, TimeUnit.MILLISECONDS)
                        .cookieJar(new JavaNetCookieJar(CookieManager.getInstance()))
                        .followSslRedirects(true)
                        .build();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return (okHttpClient);
    }

    /**
     * Builds a new client on every call with longer limits, 15 s to connect and 40 s to read,
     * while using the same cookie store as getHttpClient, so cookies set by other requests are
     * sent with uploads too.
     */
    public static synchronized OkHttpClient getUploadHttpClient() {


        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

        return new OkHttpClient.Builder()
                .connectTimeout(15000, TimeUnit.MILLISECONDS)
                .readTimeout(40000, TimeUnit.MILLISECONDS)
                .cookieJar(new JavaNetCookieJar(CookieManager.getInstance()))
                .build();
    }


    /**
     * Later calls return the current status without touching anything. The first call restores the
     * three dictionaries saved in preferences so they are usable at once, then asks AccountService
     * to refresh them and the settings asynchronously, and sets the status from whether a stored
     * user exists.
     */
    public int init() {

        if (isInitialized) {
            return getApplicationStatus();
        }

        android.util.Log.i("TEST", "*** GarbeTroApplication.init() started");
        long startTs = System.currentTimeMillis();
        try {
            // A missing or unparsable saved dictionary is ignored and the field keeps its previous
            // value, the initial empty JSON object on a first run.
            String constDic = com.garbetro.util.Settings.getConstDictionary();
            if (constDic != null) {
                constantDictionary = new JSONObject(constDic);
                Log.v("TEST", "Get constant dictionary from preferences");
            }
        } catch (Exception e) {
        }

        try {
            String profDic = com.garbetro.util.Settings.getProfileDictionary();
            if (profDic != null) {
                profileDictionary = new JSONObject(profDic);
                Log.v("TEST", "Get profile dictionary from preferences");
            }
        } catch (Exception e) {
        }

        try {
            String greetingTxtDic = com.garbetro.util.Settings.getGreetingsTextDictionary();
            if (greetingTxtDic != null) {
                greetingTextDictionary = new JSONArray(greetingTxtDic);
                Log.v("TEST", "Get greeting text dictionary from preferences");
            }
        } catch (Exception e) {
        }

        Log.v("TEST", "init() getApplicationStatus():" + getApplicationStatus());

        android.util.Log.i(TAG, "about to call getConstantDictionaryAsync()");
        getAccountService().getConstantDictionaryAsync();

        android.util.Log.i(TAG, "about to call getProfileDictionaryAsync()");
        getAccountService().getProfileDictionaryAsync();

        android.util.Log.i(TAG, "about to call getSettingsAsync()");
        getAccountService().getSettingsAsync();

        android.util.Log.i(TAG, "about to call getGreetingTextDictionaryAsync()");
        getAccountService().getGreetingTextDictionaryAsync();

        User user = getAccountService().getUser();

        android.util.Log.i(TAG, "Settings.getUser(this) " + user);

        // Example: a stored user gives USER_AUTH (2); no user gives CREATE_USER_MASTER (1), which
        // is below the range resume acts on.
        setApplicationStatus(user != null ? APP_STATUS_USER_AUTH : APP_STATUS_CREATE_USER_MASTER);

        android.util.Log.i(TAG, "*** GarbeTroApplication.init() completed in " + (System.currentTimeMillis() - startTs) + " ms" + ", status " + status);

        // Set last; if a call above throws, isInitialized stays false and the next call starts
        // over.
        isInitialized = true;

        return status.get();
    }

    //**********************************************************************************************
    //Profile dictionary methods
    //**********************************************************************************************

    /***Return array of option ID's for selected dictionary*/
    public int[] getProfileDictionaryOptionsIDs(String key) {
        // Reads profileDictionary[key].options and returns the id of every entry in order; a
        // missing key or options array gives an empty array. Example: options with ids 3 and 5
        // give {3, 5}.
        int[] results;
        JSONObject prof = getInstance().profileDictionary.optJSONObject(key);
        JSONArray optArray = prof != null ? prof.optJSONArray("options") : null;
        if (optArray == null) {
            return new int[0];
        }
        results = new int[optArray.length()];
        for (int i = 0; i < optArray.length(); i++) {
            JSONObject optItem = optArray.optJSONObject(i);
            results[i] = optItem.optInt("id");
        }
        return results;
    }

    /**
     * Shorthand for the five-argument form that returns text rather than the option code.
     */
    public String getProfileDictionaryOptionNameByID(String key, int optionId, String gender, boolean getForDisplay) {
        return getProfileDictionaryOptionNameByID(key, optionId, gender, getForDisplay, false);
    }

    /**
     * Finds the option whose id equals optionId. With getCodeNotValue it returns the code field;
     * otherwise it tries display or text with a lowercase gender suffix when gender is given,
     * falling back to the plain field when that is empty. Example: gender F with getForDisplay
     * true looks up display_f, then display. A missing key, no match, or id 0 asked for display
     * gives an empty string.
     */
    public String getProfileDictionaryOptionNameByID(String key, int optionId, String gender, boolean getForDisplay, boolean getCodeNotValue) {
        String result = "";
        JSONObject prof = getInstance().profileDictionary.optJSONObject(key);
        if (prof != null && !(getForDisplay && optionId == 0)) {
            JSONArray optArray = prof.optJSONArray("options");
            for (int i = 0; i < optArray.length(); i++) {
                JSONObject opt = optArray.optJSONObject(i);
                if (optionId == opt.optInt("id")) {
                    if (getCodeNotValue) {
                        result = opt.optString("code");
                    } else {
                        result = opt.optString("text");
                        if (gender != null) {
                            result = opt.optString((getForDisplay ? "display" : "text") + "_" + gender.toLowerCase());
                        }
                        if (result.isEmpty() || gender == null) {
                            result = opt.optString(getForDisplay ? "display" : "text");
                        }
                    }
                    break;
                }
            }
        }
        return result;
    }

    public String getProfileDictionaryOptionNameByIDList(String key, ArrayList<Integer> optionIds, String gender, boolean getForDisplay) {
        StringBuilder sb = new StringBuilder();
        int counter = optionIds.size();
        for (Integer optionId : optionIds) {
            sb.append(getProfileDictionaryOptionNameByID(key, optionId, gender, getForDisplay, false));
            // counter holds the items left after this one, so separators go between names and
            // never after the last. Example: ids 4 and 7 named a and b give a, a comma, a newline
            // and b. An empty list, or one id with no name, leaves the builder empty and returns
            // the not-set text.
            if (--counter > 0) {
                sb.append(",\n");
            }
        }
        if (sb.length() == 0) {
            sb.append(getString(R.string.str_profile_not_set));
        }
        return sb.toString();
    }

    /**
     * Stores the home activity for getUserHomeActivity; the other methods here use
     * UserHomeActivity.getInstance() rather than this field.
     */
    public void setUserHomeActivity(UserHomeActivity activity) {
        Log.e("TEST", "userHomeActivity " + activity);
        userHomeActivity = activity;
    }

    public UserHomeActivity getUserHomeActivity() {
        return userHomeActivity;
    }

    /*GOOGLE ANALYTICS BLOCK*/

    /**
     * Initialize the Google Analytics tracker
     */
    private void initGoogleAnalytics() {
        // Initialize Google Analytics with a 300-second dispatch interval. There is a
        // tradeoff between battery usage and timely dispatch.
        googleAnalytics = GoogleAnalytics.getInstance(this);

        googleAnalytics.setLocalDispatchPeriod(GA_DISPATCH_PERIOD);

        // Enable dry run mode for any environments other than production.
        googleAnalytics.setDryRun(GA_IS_DRY_RUN);

        // Set the log level to verbose when in non-production environments.
        googleAnalytics.getLogger().setLogLevel(GA_LOG_VERBOSITY);

        // Create a tracker, which is a unique ID associated with the application,
        // for tracking purposes.
        googleAnalyticsTracker = googleAnalytics.newTracker(GA_PROPERTY_ID);

        // Tags hits with android_id as user id, so every hit from this install carries the same
        // value.
        googleAnalyticsTracker.set("&uid", android_id);
    }

    public static void clearPushCounterData() {
        com.garbetro.util.Settings.setPushStackDataCount(1, 1); //Чистим данные о стейке пушей.
    }

    /**
     * Deletes everything in the app data directory, the parent of the cache directory, except lib,
     * databases and shared_prefs, then clears the Glide disk cache; database rows and preferences
     * therefore remain.
     */
    public void clearApplicationData() {
        File cacheDirectory = getCacheDir();
        clearDir(new File(cacheDirectory.getParent()));
        /*Картинки кешируются в пакете пользователя*/
        Glide.get(this).clearDiskCache();
    }

    /**
     * чистит директории за исключением lib, databases и shared_prefs
     **/
    private void clearDir(File appDir) {
        if (appDir.exists()) {
            // Entries are handled one by one; a failure inside one entry ends only that entry's
            // recursion and the loop moves on to the next.
            for (String fileName : appDir.list()) {
                if (!fileName.equals("lib")
                        && !fileName.equals("databases")
                        && !fileName.equals("shared_prefs")) {
                    deleteDir(new File(appDir, fileName));
                    Log.i("TEST", "appDir:" + appDir + " File:" + fileName + " DELETED");
                }
            }
        }
    }

    /**
     * удаляет директорию
     **/
    private static boolean deleteDir(File dir) {
        // Depth first: children go before their directory, and the first child that cannot be
        // deleted aborts with false, leaving the rest in place. A null argument returns false; a
        // plain file is deleted directly.
        if (dir != null) {
            if (dir.isDirectory()) {
                String[] children = dir.list();
                if (children != null) {
                    for (int i = 0; i < children.length; i++) {
                        boolean success = deleteDir(new File(dir, children[i]));
                        if (!success) {
                            return false;
                        }
                    }
                }
            }
            // The directory is now empty so delete it
            return dir.delete();
        }
        return false;
    }

    /**
     * Created on first use under the Application's monitor, so every caller shares one instance;
     * getGeoLocation and getLongPollingObservable follow the same pattern.
     */
    public synchronized AccountService getAccountService() {
        if (mAccountService == null) {
            mAccountService = new AccountService();
        }
        return mAccountService;
    }

    /**
     * Stops the long-polling service; an exception from stopService is logged, not thrown.
     */
    public void stopServices() {
        try {
            stopService(new Intent(this, LongPollingClientService.class));
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Unlike the stop methods, an exception from startService reaches the caller.
     */
    public void startLongPollingClientService() {
        startService(new Intent(this, LongPollingClientService.class));
    }

    public void stopLongPollingClientService() {
        try {
            stopService(new Intent(this, LongPollingClientService.class));
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    public synchronized GeoLocationService getGeoLocation() {

        if (mLocation == null) {
            mLocation = new GeoLocationService();
        }
        return mLocation;
    }

    /**
     * возвращает ссылку на объект, с помощью которого можно
     * регистрировать обработчики событий long-polling
     **/
    public synchronized LongPollingObservable getLongPollingObservable() {

        if (mObservable == null) {
            mObservable = new LongPollingObservable(this);
        }
        return mObservable;
    }

    /**
     * Sets the tracker's screen name and sends a screen view hit; the name stays set on the
     * tracker for later hits.
     */
    public static void sendGoogleAnalyticsScreenView(String screenName) {
        googleAnalyticsTracker.setScreenName(screenName);
        googleAnalyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Parameters shift by one slot: category becomes the screen name, action the event category,
     * name the event action, label the event label. Example: arguments a, b, c, d send category b,
     * action c, label d on screen a.
     */
    public static void sendGoogleAnalyticsEvent(String category, String action, String name, String label) {
        googleAnalyticsTracker.setScreenName(category);
        googleAnalyticsTracker.send(new HitBuilders.EventBuilder()
                .setCategory(action)
                .setAction(name)
                .setLabel(label)
                .build());
    }

    /**
     * No user gives the neutral stub; gender M gives the male stub and any other value, including
     * null, the female one.
     */
    public int getDefaultBigPhotoStubResId(AbstractUser user) {
        int imgResId;
        if (user == null) {
            imgResId = R.drawable.stub_default_photo;
        } else {
            imgResId = "M".equals(user.gender) ? R.drawable.stub_default_user_male : R.drawable.stub_default_user_female;
        }
        return imgResId;
    }

    //**********************************************************************************************
    //Toast methods
    //**********************************************************************************************

    /**
     * отображает сообщение
     **/
    public void showToast(int resId) {
        // Short duration by default.
        showToast(resId, Toast.LENGTH_SHORT);
    }

    /**
     * отображает сообщение
     **/
    public void showToast(int resId, int duration) {
        // A missing resource id is logged rather than thrown.
        try {
            showToast(getText(resId).toString(), duration);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * отображает сообщение
     **/
    public void showToast(String msg) {
        showToast(msg, Toast.LENGTH_SHORT);
    }

    /**
     * отображает сообщение
     **/
    public void showToast(final String msg, int _duration) {
        // Blank or whitespace-only text shows nothing. Toast.LENGTH_SHORT is 0 and LENGTH_LONG is
        // 1, so 0 and 1 pass, a negative value returns, and a larger positive value is handed to
        // Toast unchanged.
        if (msg == null || msg.trim().length() == 0) {
            return;
        }

        if (_duration != Toast.LENGTH_LONG && _duration != Toast.LENGTH_SHORT) {
            if (_duration <= 0) {
                return;
            }
        }

        // Text and duration pass through a trivial background step so Toast.makeText runs in the
        // task's onPostExecute rather than on the calling thread.
        new LPAsyncTask<Object, Void, String>(null) {

            private int duration;

            @Override
            protected String doInBackground(Object... parms) {
                // Duration arrives boxed as the second vararg; the cast relies on showToast
                // passing an int in that slot.
                duration = (Integer) parms[1];
                return (String) parms[0];
            }

            @Override
            protected void onPostExecute(String resp) {
                try {
                    super.onPostExecute(resp);
                    Toast.makeText(GarbeTroApplication.this, resp, duration).show();
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
            }
        }.executeInThreadPool(msg, _duration);
    }

    /**
     * Long snackbar on the given parent, with white text and the snackbar background color.
     */
    public void showSnackBar(View parent, String message) {
        Snackbar snack = Snackbar.make(parent, message, Snackbar.LENGTH_LONG);
        View view = snack.getView();
        ((TextView) view.findViewById(R.id.snackbar_text)).
                setTextColor(getResources().getColor(R.color.white));
        view.setBackgroundColor(getResources().getColor(R.color.snackbar_background_color));
        snack.show();
    }

    /**
     * Each title is wrapped in a black ForegroundColorSpan before showing, so menu text is black
     * whatever the theme's text color.
     */
    public void showStyledPopupMenu(PopupMenu popupMenu) {
        Menu menu = popupMenu.getMenu();
        MenuItem menuItem;
        for (int i = 0; i < menu.size(); i++) {
            menuItem = menu.getItem(i);
            SpannableString s = new SpannableString(menuItem.getTitle());
            s.setSpan(new ForegroundColorSpan(Color.BLACK), 0, s.length(), 0);
            menuItem.setTitle(s);
        }
        popupMenu.show();
    }

    /**
     * NEW_TASK with CLEAR_TASK starts the home screen as the only activity of a fresh task, so
     * back leaves the app.
     */
    public Intent getUserHomeIntent() {
        Intent intent = new Intent(this, UserHomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * Same task reset for the splash screen, without a transition, plus an init extra set to true.
     */
    public Intent getSplashIntent() {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("init", true);
        return intent;
    }

    /**
     * Toggle soft keyboard visibility
     */
    public static void showSoftKeyboard(Context context, int showFlags, int hideFlags) {
        // Toggles rather than shows: calling it while the keyboard is visible hides it. A null
        // context does nothing.
        if (context != null) {
            InputMethodManager inputManager = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.toggleSoftInput(showFlags, hideFlags);
        }
    }

    /**
     * Скрывает клавиатуру
     **/
    public static void hideSoftKeyboard(Activity activity, int flag) {
        // Needs a focused view with a window token in the activity; without one nothing happens.
        // Errors are logged at debug level.
        if (activity == null) {
            return;
        }
        try {

            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null && activity != null && activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), flag);
            }
        } catch (Exception e) {
            Log.d(TAG, "", e);
        }
    }

    /**
     * Walks the view tree recursively. Buttons other than CheckBox, a Button subclass, are
     * toggled, and so are EditTexts unless ignoreEditText is set; disabled views are drawn at half
     * opacity. Nested groups are visited with ignoreEditText false, so the flag spares only
     * EditTexts that are direct children of screen. A screen that is not a ViewGroup throws
     * ClassCastException, which is printed, and nothing changes.
     */
    public void setEnabledButtonsState(View screen, boolean enabled, boolean ignoreEditText) {
        try {
            ViewGroup vg = (ViewGroup) screen;
            int childrensCount = vg.getChildCount();
            for (int i = 0; i < childrensCount; i++) {
                View v = vg.getChildAt(i);
                /** SKIP for checkboxes*/
                if ((v instanceof Button) && !(v instanceof CheckBox)
                        || (!ignoreEditText && v instanceof EditText)) {
                    v.setEnabled(enabled);
                    v.setAlpha(enabled ? 1f : 0.5f);
                } else if (v instanceof ViewGroup) {
                    setEnabledButtonsState(v, enabled, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * возвращает высоту  ActionBar
     **/
    public int getActionBarHeight() {
        // Resolves the theme's actionBarSize and converts it with displayMetrics; 0 when the theme
        // defines no such attribute.
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, displayMetrics);
        }
        return actionBarHeight;
    }

    /**
     * возвращает высоту status bar
     **/
    public static int getStatusBarHeight(Activity activity) {
        int result = 0;
        try {

            // Reads the platform status_bar_height dimension first; a positive size is returned at
            // once.
            int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = activity.getResources().getDimensionPixelSize(resourceId);
            }
            if (result > 0) {
                return (result);
            }
        } catch (Exception e) {
            Log.d(TAG, "", e);

        }
        try {

            // Fallback by densityDpi: low gives 19, high 38, and medium or any other density 25
            // pixels. Example: an xhdpi device whose system value cannot be read gets 25.
            switch (displayMetrics.densityDpi) {
                case DisplayMetrics.DENSITY_LOW:
                    result = LOW_DPI_STATUS_BAR_HEIGHT;
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    result = HIGH_DPI_STATUS_BAR_HEIGHT;
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                default:
                    result = MEDIUM_DPI_STATUS_BAR_HEIGHT;
                    break;
            }

        } catch (Exception e) {
            Log.d(TAG, "", e);
        }

        return result;
    }

    public boolean isStatusBarHidden() {
        return (hiddenStatusBar);
    }

    /**
     * скрывает панель с иконками ActonBar
     **/
    public void switchStatusBarVisibility(Activity activity, boolean hidden) {

        // Despite the status bar wording, this shows or hides the support ActionBar of an
        // AppCompatActivity. Below API 13 or for a null activity it returns before recording the
        // state; a non-AppCompat activity throws ClassCastException, which is logged, and the
        // state is still recorded.
        if (activity == null) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                return;
            }
            AppCompatActivity actionBarActivity = (AppCompatActivity) activity;
            if (actionBarActivity != null) {
                ActionBar actionBar = actionBarActivity.getSupportActionBar();
                if (actionBar != null) {
                    if (hidden) {
                        actionBar.hide();
                    } else {
                        actionBar.show();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        hiddenStatusBar = hidden;
    }

    /**
     * скрывает панель с иконками  - обычно status bar
     **/
    public static void switchTitleBar(final Activity activity, boolean hidden) {
        // Below API 16 the window fullscreen flag is added or cleared; from API 16 the decor
        // view's system UI visibility is replaced, and showing uses SYSTEM_UI_FLAG_VISIBLE, which
        // clears any other system UI flags on that view. Both paths record the state in
        // hiddenStatusBar.
        if (activity == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            if (hidden) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else {
            View decorView = activity.getWindow().getDecorView();
            int uiOptions = hidden ? View.SYSTEM_UI_FLAG_FULLSCREEN : View.SYSTEM_UI_FLAG_VISIBLE;
            decorView.setSystemUiVisibility(uiOptions);
        }
        hiddenStatusBar = hidden;
    }

    //**********************************************************************************************
    //Border and image methods
    //**********************************************************************************************

    public int getBorderWidth() {
        // Sizes are in dp converted at device density: 2 dp border, 1 dp star border, 4 dp corner
        // radius. Example: at density 3.0 the border is 6 px.
        return convertDPtoPX(2);
    }

    public int getStarBorderWidth() {
        return convertDPtoPX(1);
    }

    public int getRoundedCornerSize() {
        return convertDPtoPX(4);
    }


    /**
     * Clears every in-memory list cache and page counter, then deletes all rows of the photo, chat
     * message, other user and user tables through ActiveAndroid on the calling thread.
     */
    public static void clearDBandMaps() {
        chatUsersListMap.clear();
        greetingsUsersListMap.clear();
        meetingsDataMap.clear();
        meetingPageDataMap.clear();
        sympathyDataMap.clear();
        sympathyPageDataMap.clear();
        new Delete().from(Photo.class).execute();
        new Delete().from(ChatMessage.class).execute();
        new Delete().from(OtherUser.class).execute();
        new Delete().from(User.class).execute();
    }

    /**
     * Форматирует шрифт для вкладок.
     * */
    public void setUpTabsStyle(TabHost tabsHost) {
        // Every tab with a title gets the indicator background and the unselected color list, then
        // the current tab's text gets the selected color. After the loop the current tab's
        // background becomes tab_selected; setBackgroundDrawable is used below API 16 because
        // setBackground exists only from 16.
        for (int i = 0; i < tabsHost.getTabWidget().getTabCount(); i++) {
            View view = tabsHost.getTabWidget().getChildAt(i);
            TextView tv = (TextView) view.findViewById(android.R.id.title);
            if (tv != null) {

                view.setBackgroundResource(R.drawable.tab_indicator_ab_zendavex);
                tv.setTextColor(getResources().getColorStateList(R.color.unselected_tab));
                if (i == tabsHost.getCurrentTab()) {
                    tv.setTextColor(getResources().getColor(R.color.selected_tab));
                }
            }
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            tabsHost.getTabWidget().getChildAt(tabsHost.getCurrentTab()).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_selected));
        } else {
            tabsHost.getTabWidget().getChildAt(tabsHost.getCurrentTab()).setBackground(getResources().getDrawable(R.drawable.tab_selected));
        }
    }

    /**
     * Non-positive distances give null. Below 1000 m the meters are truncated to an int; from 1000
     * up to 10000 and from 10000 on, kilometres go as a float into two different format strings.
     * Example: 850.7 gives 850 in the first, 2500 gives 2.5 in the second, 15000 gives 15.0 in the
     * third.
     */
    public String getDistanceText(float distanceInMeters) {
        if (distanceInMeters <= 0) {
            return null;
        }
        String result;
        if (distanceInMeters < 1000) {
            result = String.format(getInstance().getString(R.string.str_distance_from_me_1), (int) distanceInMeters);
        } else if (distanceInMeters < 10000) {
            result = String.format(getInstance().getString(R.string.str_distance_from_me_2), distanceInMeters / 1000);
        } else {
            result = String.format(getInstance().getString(R.string.str_distance_from_me_3), distanceInMeters / 1000);
        }
        return result;
    }

    /**
     * Sets range and value, blocks focus for children so the inner EditText cannot take focus,
     * turns off wrap-around and recolors text and divider through setNumberPickerTextColor. The
     * divider is white with alpha 0x1F, about 12 percent opacity: 0xFFFFFFFF AND 0x1FFFFFFF is
     * 0x1FFFFFFF.
     */
    public void initNumberPicker(int min, int max, int value, NumberPicker picker) {
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setWrapSelectorWheel(false);
        getInstance().setNumberPickerTextColor(picker, Color.WHITE, Color.WHITE & 0x1fffffff);
        picker.setVisibility(View.VISIBLE);
        picker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While dragging, the parent is told not to intercept, so a scrolling container
                // does not take the gesture; move events are then fed to the picker directly and
                // consumed, while down, up and other actions return false and follow the normal
                // path.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (v.getParent() != null) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    v.onTouchEvent(event);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * return width of photo for search results in pixels
     * */
    public int getSearchPhotoWidth(int layoutPaddingDP, int columnSpacingDP, int numberOfColumns) {
        // Tablets subtract the side navigation width, the full drawer in landscape and the icon
        // row otherwise. The formula removes padding on both sides and one spacing per column,
        // then divides by the column count. Example: 1080 px phone, density 3, padding 8 dp,
        // spacing 4 dp, 3 columns: (1080 - 48 - 36) / 3 = 332 px. A column count of 0 throws
        // ArithmeticException.
        int displayWidth;
        if (isTablet) {
            displayWidth = displayMetrics.widthPixels -
                    getResources().getDimensionPixelSize(
                            currentOrientation == Configuration.ORIENTATION_LANDSCAPE ?
                                    R.dimen.nav_drawer_width :
                                    R.dimen.nav_driver_icon_row_width);
        }else{
            displayWidth = displayMetrics.widthPixels;
        }
        return (displayWidth - convertDPtoPX(layoutPaddingDP) * 2
                - convertDPtoPX(columnSpacingDP) * numberOfColumns) / numberOfColumns;
    }

    /**
     * return width of photo for search results in pixels
     * */
    public int getSearchPhotoWidthInWindow(int layoutPaddingDP, int columnSpacingDP, int numberOfColumns, int windowWidth) {
        // Same formula with a caller-given width in place of the screen width.
        return (windowWidth - convertDPtoPX(layoutPaddingDP) * 2
                - convertDPtoPX(columnSpacingDP) * numberOfColumns) / numberOfColumns;
    }

    /**
     * Rounds up, so any fraction becomes a whole extra pixel: 2 dp at density 2.625 is 5.25,
     * giving 6.
     */
    public int convertDPtoPX(int dp) {
        return (int) Math.ceil(dp * displayMetrics.density);
    }

    /**
     * Decodes a raw resource; BitmapFactory returns null when the data is not a decodable image.
     */
    public Bitmap loadRawBitmap(int resId) {
        InputStream stream = getResources().openRawResource(resId);
        return BitmapFactory.decodeStream(stream);
    }

    /**
     * Метод возвращает true, если портретный режим, false если альбомный!
     **/
    public boolean isPortrait() {
        // Compares the stored displayMetrics rather than the live configuration; a square display
        // counts as landscape.
        return displayMetrics.heightPixels > displayMetrics.widthPixels;
    }

    /**
     * Reads the height saved for the current orientation, 0 if none was saved yet, and refreshes
     * the matching cached field.
     */
    public int getCurrentKeyboardHeight() {
        if (isPortrait()) {
            SharedPreferences keyboardData = getSharedPreferences(PREF_KEYBOARD_NAME, Context.MODE_PRIVATE);
            keyboardHeightPortrait = keyboardData.getInt(PREF_KEYBOARD_PORTRAIT_HEIGHT, 0);
            return keyboardHeightPortrait;
        } else {
            SharedPreferences keyboardData = getSharedPreferences(PREF_KEYBOARD_NAME, Context.MODE_PRIVATE);
            keyboardHeightLandscape = keyboardData.getInt(PREF_KEYBOARD_LANDSCAPE_HEIGHT, 0);
            return keyboardHeightLandscape;
        }
    }

    /**
     * Writes synchronously with commit and marks that orientation as having shown a keyboard; the
     * orientation test goes through isPortrait and so follows the stored displayMetrics.
     */
    public void setCurrentKeyboardHeight(int height) {
        if (isPortrait()) {
            keyboardHeightPortrait = height;
            SharedPreferences keyboardData = getSharedPreferences(PREF_KEYBOARD_NAME, Context.MODE_PRIVATE);
            keyboardData.edit().putInt(PREF_KEYBOARD_PORTRAIT_HEIGHT, keyboardHeightPortrait).commit();
            isKeyboardAppearPortrait = true;
        } else {
            keyboardHeightLandscape = height;
            SharedPreferences keyboardData = getSharedPreferences(PREF_KEYBOARD_NAME, Context.MODE_PRIVATE);
            keyboardData.edit().putInt(PREF_KEYBOARD_LANDSCAPE_HEIGHT, keyboardHeightLandscape).commit();
            isKeyboardAppearLandscape = true;
        }
    }

    /**
     * From API 17 real metrics include areas used by system bars; earlier versions use the
     * resource metrics. The diagonal comes from width and height divided by their dpi. Example:
     * 1080 x 1920 at 480 dpi gives 2.25 and 4.0 inches, and the square root of 2.25 squared plus 4
     * squared is about 4.59. isTablet comes from a boolean resource, not from this size.
     */
    public void detectTabletDevice() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            //new pleasant way to get real metrics
            DisplayMetrics realMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getRealMetrics(realMetrics);
            displayMetrics =  realMetrics;
        } else {
            displayMetrics = getResources().getDisplayMetrics();
        }
        int w = displayMetrics.widthPixels;
        int h = displayMetrics.heightPixels;
        isTablet = getResources().getBoolean(R.bool.is_tablet);

        float x, y;
        float dpiX = displayMetrics.xdpi;
        float dpiY = displayMetrics.ydpi;
        x = (w / dpiX);
        y = (h / dpiY);
        double inches = Math.sqrt(x * x + y * y);
        deviceDiagonalInInch = inches;
        Log.v("TEST", "isTablet:" + isTablet + " deviceDiagonalInInch:" + deviceDiagonalInInch);
    }

    /**
     * True only when every bit of soundFlag is set in the stored mask, which defaults to
     * NOTIFICATION_SOUND_ALL. Example: mask 0b101 with flag 0b100 gives true; with flag 0b110 it
     * gives false.
     */
    public boolean isNotificationSoundEnabled(int soundFlag) {
        SharedPreferences settings = getSharedPreferences(PREF_NOTIFICATION_SOUND, Context.MODE_PRIVATE);
        int flags = settings.getInt(PREF_NOTIFICATION_SOUND, SettingsFragment.NOTIFICATION_SOUND_ALL);
        return (flags & soundFlag) == soundFlag;
    }

    /**
     * Replaces the whole mask, committed synchronously.
     */
    public void setNotificationSound(int flags) {
        SharedPreferences settings = getSharedPreferences(PREF_NOTIFICATION_SOUND, Context.MODE_PRIVATE);
        settings.edit().putInt(PREF_NOTIFICATION_SOUND, flags).commit();
    }

    /**
     * Метод возвращает содержимое файла в виде строки.
     * @param filename - Имя файла в assets
     * @return Строка с текстом файла или null в случае ошибки.
     * */
    public String loadJSONFromAsset(String filename) {
        // Appends .json to the name, sizes the buffer from available() and fills it with a single
        // read call, decoding as UTF-8; any IOException, such as a missing asset, gives null.
        System.gc();
        String json;
        try {
            InputStream is = getAssets().open(filename + ".json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    public boolean isProfileChanged() {
        return profileIsChanged;
    }

    /**
     * Refreshes the time stamp on every call, including when the flag is cleared.
     */
    public void setProfileIsChanged(boolean profileIsChanged) {
        this.profileIsChanged = profileIsChanged;
        profileLastChangedTimeStamp = System.currentTimeMillis();
    }

    /**
     * Chooses wording by age in local time: under one hour gives the recently text, under two
     * hours the one-hour text, and otherwise, on the same calendar day, the hour-of-day
     * difference. Older times are tested against windows ending at the start of yesterday and of
     * the day before, then fall back to day.month with time, or day.month.year for other years.
     */
    public String getRelativeTime(long timeInMilis) {
        Log.v("TEST", "time:" + timeInMilis);
        long time = timeInMilis;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int lastDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        int lastYear = calendar.get(Calendar.YEAR);
        int lastHour = calendar.get(Calendar.HOUR_OF_DAY);
        int lastMinute = calendar.get(Calendar.MINUTE);
        int lastMonth = calendar.get(Calendar.MONTH) + 1;
        int lastDay = calendar.get(Calendar.DAY_OF_MONTH);
        long currentMillys = System.currentTimeMillis();
        calendar.setTimeInMillis(currentMillys);
        int currentDay = calendar.get(Calendar.DAY_OF_YEAR);
        int currentYear = calendar.get(Calendar.YEAR);
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);
        String dateString;
        if (currentMillys - time < 60 * 60 * 1000) {//less than an hour ago
            dateString = getInstance().getString(R.string.str_recently);
        } else if (currentMillys - time < 2 * 60 * 60 * 1000) {//less than two hours ago
            dateString = getInstance().getString(R.string.str_hour_ago);
        } else if (currentYear == lastYear && currentDay == lastDayOfYear) {//today
            // Example: now 15:10 and a time of 11:50 today, 3 h 20 min ago, passes both two-hour
            // tests and gives hoursDiff 15 - 11 = 4, which selects the first format; 5 or more
            // selects the second.
            int hoursDiff = currentHour - lastHour;
            dateString = String.format(getInstance().getString(hoursDiff <= 4 ? R.string.str_N_hours_ago : R.string.str_NN_hours_ago), hoursDiff);
        } else if (currentMillys - time < (24 + currentHour) * 60 * 60 * 1000 + currentMinute * 60 * 1000) {//yesterday
            dateString = String.format("%s, %02d:%02d", getInstance().getString(R.string.str_yesterday), lastHour, lastMinute);
        } else if (currentMillys - time < (48 + currentHour) * 60 * 60 * 1000 + currentMinute * 60 * 1000) {//the day before yesterday
            dateString = String.format("%s, %02d:%02d", getInstance().getString(R.string.str_before_yesterday), lastHour, lastMinute);
        } else if (lastYear == currentYear) {//this year
            dateString = String.format("%02d.%02d, %02d:%02d", lastDay, lastMonth, lastHour, lastMinute);
        } else {//previous year
            dateString = String.format("%02d.%02d.%d, %02d:%02d", lastDay, lastMonth, lastYear, lastHour, lastMinute);
        }
        return dateString;
    }

    /**
     * возвращает хэш от строки
     **/
    static final public String md5(String str) {
        // Hashes the platform default charset bytes of str; each digest byte becomes two lowercase
        // hex digits, padded so 0x0A becomes 0a, for 32 characters in all. null is returned only
        // when MD5 is unavailable; a null str throws.
        try {
            // Create MD5 Hash
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(str.getBytes());
            byte[] digest = messageDigest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < digest.length; i++) {
                String h = Integer.toHexString(0xFF & digest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Reports the same flag that init() checks and sets.
     */
    public static boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Форматирует текст в NumberPicker в заданный цвет.
     * */
    public boolean setNumberPickerTextColor(NumberPicker numberPicker, int color, int colorDivider) {
        // Works through reflection on NumberPicker private fields: the wheel paint and the inner
        // EditText take color, and mSelectionDivider receives a ColorDrawable of colorDivider. A
        // missing field or access error is swallowed or printed and that step is skipped. Returns
        // false in every case.
        final int count = numberPicker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = numberPicker.getChildAt(i);
            if (child instanceof EditText) {
                try {
                    Field selectorWheelPaintField = numberPicker.getClass().getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint) selectorWheelPaintField.get(numberPicker)).setColor(color);
                    ((EditText) child).setTextColor(color);
                    numberPicker.invalidate();
                } catch (Exception e) {
                }
            }
        }
        final Field[] numberPickerFields = NumberPicker.class.getDeclaredFields();
        for (Field field : numberPickerFields) {
            if (field.getName().equals("mSelectionDivider")) {
                field.setAccessible(true);
                try {
                    field.set(numberPicker, new ColorDrawable(colorDivider));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        return false;
    }

    /**
     * Appends each element of each array in argument order. Example: [1,2] and [3] give [1,2,3]. A
     * null array throws NullPointerException.
     */
    public JSONArray concatJSONArray(JSONArray... arrs) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONArray arr : arrs) {
            for (int i = 0; i < arr.length(); i++) {
                result.put(arr.get(i));
            }
        }
        return result;
    }

    /**
     * Метод будет получать время начала и конца сеанса в UTC and установить В UTC календарь.
     * @param timeAsISOStringDate Время в UTC, пример: 2016-02-14T23:01:00+0000.
     * @return UTCCalendar
     * */
    public static Calendar getCalendarFromISO(String timeAsISOStringDate) {
        // The parsed instant is stored in a calendar set to UTC, so field reads return UTC values.
        // An empty or unparsable string returns the current time, since the calendar starts at
        // now; a null string throws.
        Calendar UTCCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.getDefault());
        SimpleDateFormat formatTime = new SimpleDateFormat(ISO8601DATEFORMAT, Locale.getDefault());
        if (!timeAsISOStringDate.isEmpty()) {
            try {
                Date _date = formatTime.parse(timeAsISOStringDate);
                _date.setHours(_date.getHours());
                UTCCalendar.setTime(_date);
            } catch (Exception e) {
            }
        }
        return UTCCalendar;
    }

    /**
     * Метод будет получать время начала и конца сеанса в UTC and установить В UTC календарь.
     * @param timeAsStringDate Время в UTC, пример: 2016-02-14 23:01:00.
     * @return UTCCalendar
     * */
    public static Calendar getCalendarFromString(String timeAsStringDate) {
        // Unlike the ISO variant, the parser itself is set to UTC, so the string is read as a UTC
        // wall time. Empty or unparsable input returns the current time.
        String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
        Calendar UTCCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.getDefault());
        SimpleDateFormat formatTime = new SimpleDateFormat(DATEFORMAT, Locale.getDefault());
        formatTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (!timeAsStringDate.isEmpty()) {
            try {
                Date _date = formatTime.parse(timeAsStringDate);
                _date.setHours(_date.getHours());
                UTCCalendar.setTime(_date);
            } catch (Exception e) {
            }
        }
        return UTCCalendar;
    }

    /**
     * Метод get stack trace as string
     * @param ex exception
     * @return String - stacktrace.
     */
    public static String getStackTraceAsString(Exception ex) {
        // Each frame is followed by a literal backslash and n, two characters rather than a
        // newline, so the result stays on one line. The message and causes are not included.
        StringBuilder sb = new StringBuilder();
        StackTraceElement[] stackTrace = ex.getStackTrace();
        for (StackTraceElement element : stackTrace) {
            sb.append(element);
            sb.append("\\n");
        }
        return sb.toString();
    }
    /**
     * Заменяет найденную строку, начиная с конца.
     * @param str Текст для работы.
     * @param sub Текст, который ищем.
     * @param with Текст для замены.
     */
    public static String replaceFromEnd(String str, String sub, String with) {
        // Replaces only the last occurrence. Example: a-b-c with - replaced by + gives a-b+c. No
        // match returns an unchanged copy.
        int lastIndexOfRight = str.lastIndexOf(sub);
        StringBuilder res = new StringBuilder(str);
        if (lastIndexOfRight >= 0) {
            res.replace(lastIndexOfRight, lastIndexOfRight + sub.length(), with);
        }
        return res.toString();
    }


    /**
     * Replaces from right to left, rescanning the whole updated string after each replacement. The
     * counter allows 20 continuations, so at most 21 replacements happen and later matches stay.
     * Example: 1.2.3 with . to , gives 1,2,3 in two passes. Since the rescan covers inserted text
     * too, a replacement containing sub is found again, and the cap ends that loop.
     */
    public static String replaceAllFromEnd(String str, String sub, String with) {
        int lastIndexOfRight = str.lastIndexOf(sub);
        StringBuilder res = new StringBuilder(str);
        String strNew = str;
        int limitCycle = 20;

        while (true) {
            if (lastIndexOfRight >= 0) {
                res.replace(lastIndexOfRight, lastIndexOfRight + sub.length(), with);
                strNew = res.toString();
                // Subsequent occurrences will be to the left of this occurrence
            }
            lastIndexOfRight = strNew.lastIndexOf(sub); // Search further.
            res.delete(0, res.length());
            res.append(strNew);
            // the number of passes is limited
            if (lastIndexOfRight >= 0 && limitCycle-- > 0) {
                continue;
            }
            return res.toString();
        }
    }

    /**
     * Метод get UTC datetime as string
     * @return UTC datetime as String.
     */
    public static String getUTCdatetimeAsString() {
        // Current instant formatted as year-month-day and 24-hour time in UTC.
        SimpleDateFormat formatTime = new SimpleDateFormat(DATEFORMAT);
        formatTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatTime.format(new Date());
    }

    /**
     * Метод get UTC datetime as  Timestamp
     * @return UTC datetime as Timestamp.
     */
    public static long getUTCdatetimeAsTimeStamp() {
        // Takes local time and subtracts the zone offset, including daylight saving when it
        // applies now, then returns getTime(). Example: in a zone at UTC+3 the offset is 180
        // minutes, hour 3 and min 0, so the result is the current epoch milliseconds minus three
        // hours; at UTC-5:30 hour is -5 and min -30, adding 5 h 30 min.
        Calendar calendar = Calendar.getInstance();

        TimeZone tz = calendar.getTimeZone();
        int tz_offset;
        if (tz.inDaylightTime(new Date())) {
            tz_offset = tz.getRawOffset() + tz.getDSTSavings();
        } else {
            tz_offset = tz.getRawOffset();
        }

        int offset_hour = tz_offset / 1000 / 60;
        int hour = offset_hour / 60;
        int min = offset_hour % 60;


        calendar.add(Calendar.HOUR_OF_DAY, -hour);
        calendar.add(Calendar.MINUTE, -min);

        Date date = calendar.getTime();

        return (date).getTime();
    }

    /**
     * Метод возвращает строку в нашем формате даты.
     * Если проблемы с извлечением данных, то возвращается пустая строка.
     * @param timeStamp the time stamp
     * @return the localized date current time zone
     */
    public String getLocalizedDateCurrentTimeZone(long timeStamp) {
        // Takes seconds, not milliseconds; the long date and time formats follow the device
        // settings, and any failure returns an empty string.
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(timeStamp * 1000L); // the formatters below show it in the default time zone
            DateFormat df_local = android.text.format.DateFormat.getLongDateFormat(this);
            DateFormat tf_local = android.text.format.DateFormat.getTimeFormat(this);
            Date date = cal.getTime();
            return df_local.format(date) + " " + tf_local.format(date);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * В первом уровне преобразует дата из String в формат даты.
     * @param strDate String - дата
     * @return Date date  - дата.
     */
    public static Date stringDateToDate(String strDate) {
        // Parses in the device's default time zone, unlike getCalendarFromString; a parse failure
        // or a null string is caught and gives null.
        String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat formatTime = new SimpleDateFormat(DATEFORMAT);
        Date date = null;
        try {
            date = formatTime.parse(strDate);
        } catch (Exception e) { }
        return date;
    }

    /**
     * показать полноэкранное всплывающее окно
     **/
    public LPPopupWindow showFullScreenPopup(Activity activity, int LAYOUT_RESOURCE_ID, int ROOT_VIEW_ID, PopupWindow.OnDismissListener _listener) {

        // A caller's own listener replaces this default entirely, so the keyboard hide and the
        // reset of popupWindowInProgress and currentPopupWindow happen only with the default.
        PopupWindow.OnDismissListener listener = _listener != null ? _listener : new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                GarbeTroApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), InputMethodManager.HIDE_IMPLICIT_ONLY);

                popupWindowInProgress = false;
                currentPopupWindow = null;
            }
        };

        LPPopupWindow popupWindow
                = new LPPopupWindow(activity, LAYOUT_RESOURCE_ID, ROOT_VIEW_ID, LPPopupWindow.MODE_FULL_SCREEN, listener);
        popupWindowInProgress = true;
        currentPopupWindow = popupWindow;
        return (popupWindow);
    }

    /**
     * показать всплывающее окно
     **/
    public LPPopupWindow showPopup(Activity activity, int LAYOUT_RESOURCE_ID, int ROOT_VIEW_ID, PopupWindow.OnDismissListener listener) {
        // Unlike the full-screen variant, the listener is passed as given, so nothing here resets
        // the two statics on dismiss.
        LPPopupWindow popupWindow
                = new LPPopupWindow(activity, LAYOUT_RESOURCE_ID, ROOT_VIEW_ID, LPPopupWindow.MODE_NORMAL, listener);
        popupWindowInProgress = true;
        currentPopupWindow = popupWindow;
        return (popupWindow);
    }


    /**
     * Subtracts usable from real display height to get the space taken by on-screen buttons.
     * Example: real 1920 and usable 1794 give 126. Returns 0 when the bar is marked hidden, below
     * API 17 or with no activity.
     */
    public static int getSoftButtonsBarSizePort(Activity activity) {
        if (softButtonsBarIsVisible) {
            // getRealMetrics is only available with API 17 and +
            if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                DisplayMetrics metrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int usableHeight = metrics.heightPixels;
                activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
                int realHeight = metrics.heightPixels;
                if (realHeight > usableHeight)
                    return realHeight - usableHeight;
                else
                    return 0;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Adds the favorites option only when asked, then abuse and a block or unblock option chosen
     * from the user's flags, under a header. The favorites entry uses the ADD id when isFavourite
     * is true and REMOVE otherwise; manageUserMenu treats both ids alike and builds the request
     * from isFavourite, so the id here only routes to the favorites branch.
     */
    public ModalBottomSheetDialogFragment.Builder getManageUserMenu(final OtherUser otherUser, boolean showFavoritesOption) {
        ModalBottomSheetDialogFragment.Builder builder = new ModalBottomSheetDialogFragment.Builder();
        if (showFavoritesOption) {
            builder.add(new OptionRequest(otherUser.isFavourite ? MENU_MANAGE_USER_ID_ADD_TO_FAVORITES : MENU_MANAGE_USER_ID_REMOVE_FROM_FAVORITES,
                    getString(otherUser.isFavourite ? R.string.str_messages_menu_remove_from_favorites : R.string.str_messages_menu_remove_add_to_favorites),
                    otherUser.isFavourite ? R.drawable.icon_menu_in_favorites : R.drawable.icon_menu_not_in_favorites));
        }
        builder.add(new OptionRequest(MENU_MANAGE_USER_ID_SEND_ABUSE, getString(R.string.str_messages_menu_send_abuse), R.drawable.icon_menu_abuse))
                .add(new OptionRequest(otherUser.isBlocked ? MENU_MANAGE_USER_ID_UN_BLOCK_USER : MENU_MANAGE_USER_ID_BLOCK_USER,
                        getString(otherUser.isBlocked ? R.string.str_messages_menu_user_unblock : R.string.str_messages_menu_user_block),
                        R.drawable.icon_menu_block_user))
                .header(getString(R.string.str_menu_action_header), R.layout.modal_bottom_sheet_dialog_fragment_header);
        return builder;
    }

    /**
     * Abuse opens a confirmation dialog; any other option goes to the server in the background
     * with 1 to set and 0 to clear, taken from the opposite of the local flag. Example: isBlocked
     * false sends manageBlockContact(uid, 1) and, on an ok response, flips isBlocked to true and
     * saves the user; a failed response shows strErr as a long toast.
     */
    public void manageUserMenu(final OtherUser otherUser, final Option option) {
        if (option.getId() == MENU_MANAGE_USER_ID_SEND_ABUSE) {
            getInstance().showAbuseDialog(otherUser.uid);
        } else {
            new LPAsyncTask<Void, Void, GarbeTroResponse>(getInstance()) {

                @Override
                protected void onPreExecute() {
                    showDialog = false;
                    setCancelable(false);
                    super.onPreExecute();
                }

                @Override
                protected GarbeTroResponse doInBackground(Void... voids) {
                    if (option.getId() == MENU_MANAGE_USER_ID_ADD_TO_FAVORITES || option.getId() == MENU_MANAGE_USER_ID_REMOVE_FROM_FAVORITES) {
                        return getInstance().getAccountService().manageFavoriteContact(otherUser.uid, !otherUser.isFavourite ? 1 : 0);
                    } else {
                        return getInstance().getAccountService().manageBlockContact(otherUser.uid, !otherUser.isBlocked ? 1 : 0);
                    }
                }

                @Override
                protected void onPostExecute(GarbeTroResponse garbeTroResponse) {
                    super.onPostExecute(garbeTroResponse);
                    if (garbeTroResponse.ok) {
                        if (option.getId() == MENU_MANAGE_USER_ID_ADD_TO_FAVORITES || option.getId() == MENU_MANAGE_USER_ID_REMOVE_FROM_FAVORITES) {
                            otherUser.isFavourite = !otherUser.isFavourite;
                            otherUser.saveUser();
                        } else {
                            otherUser.isBlocked = !otherUser.isBlocked;
                            otherUser.saveUser();
                        }
                    } else {
                        getInstance().showToast(garbeTroResponse.strErr.toString(), Toast.LENGTH_LONG);
                    }
                }
            }.executeInThreadPool();
        }

    }

    /**
     * Uses the home activity as dialog context. Confirming sends abuseUser in the background and,
     * on success, shows a snackbar on the current root view and navigates back once; a failed
     * response shows nothing. The negative button only closes the dialog.
     */
    public void showAbuseDialog(final long uid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(UserHomeActivity.getInstance(), R.style.AlertDialogStyle);
        builder.setTitle(getString(R.string.str_other_user_abuse_dialog_title));
        builder.setMessage(getString(R.string.str_other_user_abuse_dialog_desc));
        builder.setPositiveButton(getString(R.string.str_other_user_abuse_dialog_ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        new LPAsyncTask<Void, Void, GarbeTroResponse>(GarbeTroApplication.this) {

                            @Override
                            protected void onPreExecute() {
                                showDialog = false;
                                setCancelable(false);
                                super.onPreExecute();
                            }

                            @Override
                            protected GarbeTroResponse doInBackground(Void... voids) {
                                return getInstance().getAccountService().abuseUser(uid);
                            }

                            @Override
                            protected void onPostExecute(GarbeTroResponse garbeTroResponse) {
                                super.onPostExecute(garbeTroResponse);
                                if (garbeTroResponse.ok) {
                                    getInstance().showSnackBar(UserHomeActivity.currentInflatedRoot, getString(R.string.str_other_user_abuse_was_sended));
                                    if (UserHomeActivity.getInstance() != null) {
                                        UserHomeActivity.getInstance().onBackPressed();
                                    }
                                }
                            }
                        }.executeInThreadPool();
                    }
                });
        builder.setNegativeButton(getString(R.string.str_other_user_abuse_dialog_reject),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        return;
                    }
                });
        builder.create().show();
    }

    /**
     * The set-as-main item is removed for a photo that already is the profile photo. Delete goes
     * through a confirmation dialog first; every other item goes straight to managePhoto with its
     * menu id.
     */
    public void showManagePhotoMenu(View anchorView, final Photo managedPhoto, final ManagePhotoListener listener) {
        PopupMenu sub = new PopupMenu(UserHomeActivity.getInstance(), anchorView);
        sub.getMenuInflater().inflate(R.menu.manage_photo_menu, sub.getMenu());
        if (managedPhoto.isProfilePhoto) {
            sub.getMenu().removeItem(R.id.manage_photo_menu_set_as_main_photo);
        }
        sub.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.manage_photo_menu_delete_photo) {
                    showDeletePhotoDialog(managedPhoto, listener);
                } else {
                    managePhoto(item.getItemId(), managedPhoto, listener);
                }
                return true;
            }
        });
        getInstance().showStyledPopupMenu(sub);
    }


    /**
     * Does nothing without a home activity. Confirming calls managePhoto with the delete id;
     * cancel only closes the dialog.
     */
    public void showDeletePhotoDialog(final Photo photo, final ManagePhotoListener listener) {
        if (UserHomeActivity.getInstance() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(UserHomeActivity.getInstance(), R.style.AlertDialogStyle);
        builder.setTitle(getString(R.string.str_account_delete_photo_title));
        builder.setMessage(getString(R.string.str_account_delete_photo_delete_dialog_desc));
        builder.setPositiveButton(getString(R.string.str_account_delete_photo_dialog_delete),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        getInstance().managePhoto(R.id.manage_photo_menu_delete_photo, photo, listener);
                    }
                });
        builder.setNegativeButton(getString(R.string.str_account_delete_photo_dialog_cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        return;
                    }
                });
        builder.create().show();
    }

    /**
     * Calls onPhotoManageStart before the request, runs the delete or set-main call in the
     * background, and on success merges the response into the stored user. Success reports
     * completion 10 ms later through a Handler; failure is reported at once.
     */
    public void managePhoto(final int actionId, final Photo managedPhoto,
                            final ManagePhotoListener listener) {
        new LPAsyncTask<Void, Void, GarbeTroResponse>(UserHomeActivity.getInstance()) {

            @Override
            protected void onPreExecute() {
                showDialog = false;
                setCancelable(false);
                super.onPreExecute();
                if (listener != null) {
                    listener.onPhotoManageStart();
                }
            }

            @Override
            protected GarbeTroResponse doInBackground(Void... voids) {
                // Default result when actionId matches neither case.
                GarbeTroResponse res = new GarbeTroResponse(GarbeTroResponse.UNKNOWN_ERROR, "", null);
                switch (actionId) {
                    case R.id.manage_photo_menu_delete_photo:
                        res = getInstance().getAccountService().deletePhoto(managedPhoto);
                        break;
                    case R.id.manage_photo_menu_set_as_main_photo:
                        res = getInstance().getAccountService().setProfilePhoto(managedPhoto);
                        break;
                }
                // The database copy of the signed-in user is reloaded by uid and prepared with
                // initORMData; without such a row the in-memory user is updated instead. Errors
                // here are printed and do not change res, so the listener still sees success.
                if (res.ok) {
                    try {
                        User masterUser = getAccountService().getUser();
                        User user = new Select().from(User.class).where("uid = ?", masterUser.uid).executeSingle();
                        if (user != null) {
                            user.initORMData();
                        } else {
                            user = masterUser;
                        }
                        user.updateUserData(res.jsResponse);
                        user.saveUser();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                return (res);
            }


            @Override
            protected void onPostExecute(final GarbeTroResponse result) {
                super.onPostExecute(result);
                if (result.ok) {
                    if (listener != null) {
                        // new Handler() binds to the looper of the thread running onPostExecute,
                        // so the completion callback runs on that same thread.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {

                            public void run() {
                                listener.onPhotoManageComplete();
                            }

                        }, 10);
                    }
                } else {
                    if (listener != null) {
                        listener.onPhotoManageFailed();
                    }
                }
            }
        }.executeInThreadPool();
    }

    /**
     * Loads the icon with Glide as a bitmap and shows an 800 ms snackbar. On load failure the
     * listener shows a plain text snackbar on the home frame and returns true, marking the failure
     * handled; on success it returns false, so the bitmap reaches the target below, which shows
     * the snackbar with a round icon on appRoot. Without a home activity or its frame nothing is
     * shown.
     */
    public void showSnackBar(final String msg, Uri iconUri, final String actionName, final View.OnClickListener listener) {
        Glide
                .with(getBaseContext())
                .load(iconUri)
                .asBitmap()
                .listener(new RequestListener<Uri, Bitmap>() {

                    @Override
                    public boolean onException(Exception e, Uri model, Target<Bitmap> target, boolean isFirstResource) {
                        if (UserHomeActivity.getInstance() != null && UserHomeActivity.getInstance().frame != null) {
                            try {
                                Snackbar snack = Snackbar.make(UserHomeActivity.getInstance().frame, msg, 800);
                                View view = snack.getView();
                                ((TextView) view.findViewById(R.id.snackbar_text)).
                                        setTextColor(getResources().getColor(R.color.white));
                                view.setBackgroundColor(getResources().getColor(R.color.snackbar_background));
                                if (actionName != null && listener != null) {
                                    snack.setAction(actionName, listener);
                                }
                                snack.show();
                            } catch (Exception e1) {
                            }
                        }
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Uri model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return false;
                    }
                }).into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                if (UserHomeActivity.getInstance() != null && UserHomeActivity.getInstance().frame != null) {
                    try {
                        // The icon is half the platform notification large icon width, cropped to
                        // a circle using Glide's bitmap pool.
                        int iconSize = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width) / 2;
                        Bitmap circleBitmap = ImageLoaderHelper.getInstance().makeCircleBitmap(resource, 0, null, iconSize, iconSize, null, Glide.get(GarbeTroApplication.getInstance()).getBitmapPool());
                        Drawable drawable = new BitmapDrawable(getResources(), circleBitmap);
                        drawable.setBounds(0, 0, iconSize, iconSize);
                        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
                        // Four leading spaces; the image span covers only the first, and the other
                        // three separate the icon from the text.
                        stringBuilder.append("    " + msg);
                        stringBuilder.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE) {
                            @Override
                            public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
                                Drawable b = getDrawable();
                                canvas.save();
                                int drawableHeight = b.getIntrinsicHeight();
                                int fontAscent = paint.getFontMetricsInt().top;
                                int fontDescent = paint.getFontMetricsInt().bottom;
                                // Centres the icon on the text line: top is negative, so descent
                                // minus top is the line height, and the shift adds half the
                                // difference between icon and line height. Example: bottom 60,
                                // icon 40, top -30, descent 8: 60 - 40 + (40 - 8 - 30) / 2 = 21.
                                int transY = bottom - b.getBounds().bottom + (drawableHeight - fontDescent + fontAscent) / 2;
                                canvas.translate(x, transY);
                                b.draw(canvas);
                                canvas.restore();
                            }
                        }, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        Snackbar snack = Snackbar.make(UserHomeActivity.getInstance().appRoot, stringBuilder, 800);
                        View view = snack.getView();
                        TextView snackText = ((TextView) view.findViewById(R.id.snackbar_text));
                        snackText.setTextColor(getResources().getColor(R.color.white));
                        // Moves the whole text, icon included, up by 8 dp.
                        snackText.setTranslationY(-convertDPtoPX(8));

                        view.setBackgroundColor(getResources().getColor(R.color.snackbar_background));
                        if (actionName != null && listener != null) {
                            snack.setAction(actionName, listener);
                        }
                        snack.show();
                    } catch (Exception e) {

                    }
                }
            }
        });
    }

    public Uri getUriToDrawable(@AnyRes int drawableId) {
        Uri imageUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                "://" + getResources().getResourcePackageName(drawableId)
                + '/' + getResources().getResourceTypeName(drawableId)
                + '/' + getResources().getResourceEntryName(drawableId));
        return imageUri;
    }


    /**
     * Метод добавляет анимацию с вылетающими сердечками в выбранный вью.
     */
    public void addHeartAnimation(final View parentView, final int imagResId) {
        // ViewGroup.getOverlay exists from API 18, so older devices get no animation. Each call
        // spawns one heart on the next draw; when its movement ends, onAnimationEnd removes it and
        // calls this method again, so one call keeps an endless chain of single hearts running.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final ViewGroup container = (ViewGroup) parentView;
            container.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Heart size is 20 to 69 dp.
                    final int viewSize = convertDPtoPX(20 + new Random().nextInt(50));
                    // The listener removes itself so each registration spawns one heart, and runs
                    // at pre-draw so the container already has its size.
                    container.getViewTreeObserver().removeOnPreDrawListener(this);
                    final ImageView imageView = new ImageView(getInstance());
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(viewSize, viewSize);
                    imageView.setImageResource(imagResId);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView.setLayoutParams(layoutParams);
                    int startX = new Random().nextInt(parentView.getWidth() + viewSize);
                    int startY = new Random().nextInt(parentView.getHeight() + viewSize);
                    // Step per update of 1 to 3 dp on each axis.
                    final int moveX = convertDPtoPX(1 + new Random().nextInt(3));
                    final int moveY = convertDPtoPX(1 + new Random().nextInt(3));
                    final int moveXGlobal;
                    final int moveYGlobal;
                    // nextInt() without a bound spans the whole int range, so each greater-than-50
                    // test is true about half the time; this one picks top or bottom edge versus
                    // left or right edge.
                    if (new Random().nextInt() > 50) {
                        //стартуем с верхней или нижней стороны
                        imageView.setTranslationX(startX - viewSize);
                        imageView.setTranslationY(new Random().nextInt() > 50 ? -viewSize : container.getHeight());
                        // Movement points inward: a heart placed below the container, with
                        // positive Y, moves up and one above moves down; the sideways direction is
                        // random. The left or right branch below mirrors this on X.
                        moveYGlobal = moveY * (imageView.getTranslationY() > 0 ? -1 : 1);
                        moveXGlobal = moveX * (new Random().nextInt() > 50 ? -1 : 1);
                    } else {
                        //стартуем с левой или правой стороны
                        imageView.setTranslationX(new Random().nextInt() > 50 ? -viewSize : container.getWidth());
                        imageView.setTranslationY(startY - viewSize);
                        moveXGlobal = moveX * (imageView.getTranslationX() > 0 ? -1 : 1);
                        moveYGlobal = moveY * (new Random().nextInt() > 50 ? -1 : 1);
                    }
                    // The values 0 to 10000 are never read; the animator only drives update
                    // callbacks for 3 to 7 seconds.
                    final ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 10000);
                    // Overlay children are not laid out by the container, so the heart gets its
                    // bounds here.
                    imageView.layout(0, 0, viewSize, viewSize);
                    container.getOverlay().add(imageView);
                    final AnimatorSet animatorSet = new AnimatorSet();
                    valueAnimator.setInterpolator(new LinearInterpolator());
                    valueAnimator.setDuration(3000 + new Random().nextInt(4000));

                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            imageView.setTranslationX(imageView.getTranslationX() + moveXGlobal);
                            imageView.setTranslationY(imageView.getTranslationY() + moveYGlobal);
                            // Once the heart is more than two sizes outside any edge, updates stop
                            // and both animators are cancelled; the platform calls onAnimationEnd
                            // after a cancel, which removes the heart and starts the next one.
                            if (imageView.getTranslationX() < -2 * viewSize
                                    || imageView.getTranslationY() < -2 * viewSize
                                    || imageView.getTranslationX() > container.getWidth() + 2 * viewSize
                                    || imageView.getTranslationY() > container.getHeight() + 2 * viewSize) {

                                valueAnimator.removeAllUpdateListeners();
                                valueAnimator.cancel();
                                animatorSet.cancel();
                                imageView.clearAnimation();
                            }
                        }
                    });
                    final ObjectAnimator rotation = ObjectAnimator.ofFloat(imageView, "rotation", 0, 360f);
                    rotation.setRepeatCount(Animation.INFINITE);
                    rotation.setInterpolator(new LinearInterpolator());
                    rotation.setDuration(2000 + new Random().nextInt(3000));//вращаем сердечко вокруг своей оси
                    valueAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            animatorSet.cancel(); // the endless rotation ends with its heart
                            container.getOverlay().remove(imageView);

                            addHeartAnimation(parentView, imagResId);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    // Movement and endless rotation start together; each rotation turn takes 2 to
                    // 5 seconds.
                    animatorSet.playTogether(valueAnimator, rotation);
                    animatorSet.start();
                    return true;
                }
            });
        }
    }

    /*
    * Метод возвращает строку с описанием внешности пользователя
    * */
    public String getUserPersonalInfo(AbstractUser user) {
        // Joins height and weight in text form with constitution, hair and eyes in display form,
        // each lowercased and comma-separated, skipping zero values. Eyes are added only when
        // something precedes them and carry their own lead-in. A non-empty list gets the profile
        // prefix and a space; an empty one gives the empty-profile text. Example: only height and
        // hair set gives prefix, height text, comma, hair text.
        StringBuilder details = new StringBuilder();
        if (user.height != 0) {
            details.append(getInstance().getProfileDictionaryOptionNameByID("hheight", user.height, user.gender, false).toLowerCase());
        }
        if (user.weight != 0) {
            details.append((details.length() > 0 ? ", " : "") + getInstance().getProfileDictionaryOptionNameByID("hweight", user.weight, user.gender, false).toLowerCase());
        }
        if (user.constitution != 0) {
            details.append((details.length() > 0 ? ", " : "") + getInstance().getProfileDictionaryOptionNameByID("constitution", user.constitution, user.gender, true).toLowerCase());
        }
        if (user.hair != 0) {
            details.append((details.length() > 0 ? ", " : "") + getInstance().getProfileDictionaryOptionNameByID("hair", user.hair, user.gender, true).toLowerCase());
        }
        if (user.eyes != 0 && details.length() > 0) {
            details.append((details.length() > 0 ? ", " : "") + getString(R.string.str_profile_string_eyes_stub) + " " + getInstance().getProfileDictionaryOptionNameByID("eyes", user.eyes, user.gender, true).toLowerCase());
        }
        String detailsText;
        if (details.length() > 0) {
            detailsText = getString(R.string.str_profile_string_stub) + " " + details.toString();
        } else {
            detailsText = getString(R.string.str_profile_string_empty_stub);
        }
        return detailsText;
    }

    /**
     * Picks one of three plural forms: 5 to 19 in the last two digits use form 2; otherwise the
     * last digit maps through declineCasesIndex. Examples: 1 and 21 give form 0, 3 gives form 1,
     * 12 and 25 give form 2. A negative number gives a negative index and fewer than three forms
     * an out-of-range one; both throw and fall back to forms[0], or an empty string when forms is
     * empty.
     */
    public static String declineOfNum(int number, String[] forms) {
        try {
            return forms[(number % 100 > 4 && number % 100 < 20) ? 2 : declineCasesIndex[(number % 10 < 5) ? number % 10 : 5]];
        } catch (Exception e) {
            String res = "";
            if (forms.length > 0) {
                res = forms[0];
            }
            return res;
        }
    }

    /**
     * Both memory callbacks have empty bodies and do not call super, so no trimming happens in
     * this class.
     */
    @Override
    public void onLowMemory() {
    }

    @Override
    public void onTrimMemory(int level) {
    }

}
