/*
 * Decides at launch whether to log out for a deep link, jump straight to the home screen, or run a
 * background initialisation that routes to home, registration or an error toast. A VIEW intent
 * carrying both user_id and secret query parameters stores them in Settings, runs a logout and
 * relaunches this activity in a fresh task, and init() later reads the stored values to authorise
 * again. A non-first launch that is already authorised goes directly to startUserHome. Every other
 * launch shows a looping progress bar driven by a CountDownTimer, which each exit path cancels
 * before calling finish().
 */
package com.garbetro.ui;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.activeandroid.sebbia.query.Delete;
import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.data.GarbeTroResponse;
import com.garbetro.data.user.User;
import com.garbetro.util.CookieManager;
import com.garbetro.util.LPAsyncTask;
import com.garbetro.util.Settings;

public class SplashActivity extends BaseActivity {



    /**
     * Upper bound of the progress bar and wrap point of the tick counter: ticks set progress to 1,
     * 2 … 10, and at 10 it resets to 0, so the bar cycles every ten seconds.
     */
    private static final int MAX_PROGRESS = 10;
    /**
     * Extra key; when it is true in the launching intent, init() is skipped and the user home
     * starts right after the timer does.
     */
    public static final String INIT_NEXT = "init";
    private static final String GA_SCREEN_NAME = "first_launch";
    private ProgressBar mProgressBar;
    private CountDownTimer countDownTimer;
    /**
     * Tick counter written by the timer's onTick on the main thread; it only feeds the progress
     * bar.
     */
    int progress;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Compared with >=, so any status at or above APP_STATUS_USER_AUTH counts as ready; this
        // depends on how the status constants are ordered.
        boolean isAppReady = GarbeTroApplication.getInstance().getApplicationStatus() >= GarbeTroApplication.APP_STATUS_USER_AUTH;

        //This is to handle the deep linking gracefully
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            Uri data = intent.getData();
            // Only ACTION_VIEW launches that carry a data URI are treated as deep links; any other
            // launch falls through to the normal start path.
            if (Intent.ACTION_VIEW.equals(action) && data != null) {
                String userId = data.getQueryParameter("user_id");
                String secret = data.getQueryParameter("secret");

                // Both parameters must be present; a link with only one of them stores nothing and
                // continues as a normal launch.
                if (userId != null && secret !=null) {
                    Settings.setDeepLinkUserId(userId);
                    Settings.setDeepLinkSecret(secret);
                    Log.v("TEST", "action:" + action + " id:" + userId);

                    // The home screen's own logout task is reused only while it is neither running
                    // nor finished, because an AsyncTask can execute just once; otherwise a new
                    // logout task is built below.
                    if (isAppReady && UserHomeActivity.getInstance() != null && UserHomeActivity.getInstance().logoutTask != null &&
                            UserHomeActivity.getInstance().logoutTask.getStatus() != AsyncTask.Status.RUNNING
                            && UserHomeActivity.getInstance().logoutTask.getStatus() != AsyncTask.Status.FINISHED) {

                        UserHomeActivity.getInstance().logoutTask.executeInThreadPool();
                        finish();
                    } else {

                        // Local logout task: it cancels pending HTTP requests, lowers the status,
                        // wipes local data, logs out on the server and then restarts this
                        // activity.
                        LPAsyncTask<Void, Void, GarbeTroResponse> logoutTask =
                                new LPAsyncTask<Void, Void, GarbeTroResponse>(
                                        SplashActivity.this) {

                                    @Override
                                    protected void onPreExecute() {
                                        setCancelable(false);
                                        super.onPreExecute();
                                        // Outstanding account requests are cancelled before
                                        // logging out, so their responses cannot land on top of
                                        // the cleared data.
                                        GarbeTroApplication.getInstance().getAccountService().cancelAllHttpRequests();
                                        Log.e("TEST", "Logout is STARTED" );
                                    }

                                    @Override
                                    protected GarbeTroResponse doInBackground(Void... params) {
                                        // The status is lowered and local data cleared before the
                                        // server logout; the logout response is handed to
                                        // onPostExecute only so that super receives it.
                                        GarbeTroApplication.getInstance().setApplicationStatus(GarbeTroApplication.APP_STATUS_CREATE_USER_MASTER);
                                        GarbeTroApplication.clearDBandMaps();
                                        return GarbeTroApplication.getInstance().getAccountService().logoutUser();
                                    }

                                    @Override
                                    protected void onPostExecute(GarbeTroResponse response) {
                                        super.onPostExecute(response);

                                        // A plain intent with no action or data, so the relaunched
                                        // splash takes the normal start path, and init() finds the
                                        // deep-link values stored above.
                                        Intent intent = new Intent(SplashActivity.this, SplashActivity.class);
                                        // NEW_TASK with CLEAR_TASK drops the whole back stack, so
                                        // no screen from the old session stays behind the new
                                        // splash.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                                                | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);

                                        finish();
                                    }
                                };
                        logoutTask.executeInThreadPool();
                    }
                    // Both deep-link branches return here, so the layout and timer below are never
                    // set up for a deep link.
                    return;
                }
            }
        }

        //Launch user home

        if(!Settings.isFirstLaunch() && isAppReady){
            // countDownTimer is still null on this shortcut; startUserHome checks for that before
            // cancelling.
            startUserHome();
            return;
        }

        setContentView(R.layout.activity_splash);
        mProgressBar = (ProgressBar) findViewById(R.id.splash_progress);
        mProgressBar.setMax(MAX_PROGRESS);
        mProgressBar.getIndeterminateDrawable().setColorFilter(
                0xFFF32C53, PorterDuff.Mode.SRC_IN);

        Bundle bundle = getIntent().getExtras();
        boolean next = false;
        if(bundle != null) {
            next = bundle.getBoolean(INIT_NEXT);
        }
        // The timer runs for an hour with one-second ticks purely to animate the bar; onFinish
        // does nothing, so every exit path has to cancel it.
        countDownTimer = new CountDownTimer(60*60*1000, 1000) {

            public void onTick(long millisUntilFinished) {
                    // Pre-increment, then wrap: after progress 9 the next tick shows 10 and resets
                    // the counter, and the tick after that shows 1.
                    mProgressBar.setProgress(++progress);
                    if(progress == MAX_PROGRESS){
                        progress = 0;

                    }
            }

            public void onFinish() {
            }

        };
        countDownTimer.start();


        if(next){

            startUserHome();
        }

        else
        {
            // A first launch waits 3000 ms so the splash stays visible; otherwise the delay is 0,
            // but init() still runs only after onCreate returns.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    init();
                }
            }, Settings.isFirstLaunch() ? 3000 : 0);
        }
    }

    /**
     * Runs authorisation off the main thread, reduces the outcome to an application status, then
     * routes on that status in onPostExecute.
     */
    private void init()
    {
        LPAsyncTask<Void, Void, Integer> task = new LPAsyncTask<Void, Void, Integer>(null)
        {

            @Override
            protected Integer doInBackground(Void... voids)
            {
                // With stored deep-link values, cookies are cleared and a fresh authUser runs; on
                // success, local User rows are deleted, initialisation is reset and first launch
                // is cleared, so the initUser call below can reach init().
                if(Settings.getDeepLinkUserId() !=null && Settings.getDeepLinkSecret() !=null){
                    CookieManager.getInstance().clearCookiesFromClientsAndPref();
                    GarbeTroResponse response = GarbeTroApplication.getInstance().getAccountService().
                            authUser(null, null);
                    if (response.ok) {
                        new Delete().from(User.class).execute();
                        GarbeTroApplication.isInitialized = false;
                        Settings.setFirstLaunch(false);

                    }
                }
                // Persisted cookies are loaded into the clients before initUser, so the request
                // uses either the previous session or the one just created by authUser.
                CookieManager.getInstance().setupCookieFromPersistStorage();

                //Try to get user info
                GarbeTroResponse response = GarbeTroApplication.getInstance().getAccountService().
                        initUser(true);

                // Success leads to init() only when this is not a first launch; a first-launch
                // success falls through to the online branch below.
                if(response.ok && !Settings.isFirstLaunch()){
                    return GarbeTroApplication.getInstance().init();
                }
                else{

                    if(response.errno == GarbeTroResponse.ERR_CODE_DELETED){
                        return GarbeTroApplication.APP_STATUS_USER_IS_DELETED;
                    }
                    if(response.errno == GarbeTroResponse.ERR_CODE_BLOCKED){
                        return GarbeTroApplication.APP_STATUS_USER_IS_BANNED;
                    }
                }


                //User was not authorized before, try to do it now
                if(response.errno != GarbeTroResponse.CONNECTION_GONE && response.errno != GarbeTroResponse.WORKS_ON_SERVER && GarbeTroApplication.getInstance().getAccountService().getHttpUtil().isOnline())
                {
                    CookieManager.getInstance().clearCookiesFromClientsAndPref();
                    new Delete().from(User.class).execute();


                    // Cookies and User rows were cleared just above, so authUser starts a new
                    // session; ERR_CODE_ALREADY_EXISTS is treated like success and initUser is
                    // retried.
                    response = GarbeTroApplication.getInstance().getAccountService().
                            authUser(null, null);

                    if(response.ok || response.errno == GarbeTroResponse.ERR_CODE_ALREADY_EXISTS){
                        response = GarbeTroApplication.getInstance().getAccountService().
                                initUser(true);

                        Log.v("TEST", "Settings.isFirstLaunch():" + Settings.isFirstLaunch());

                        if(response.ok && !Settings.isFirstLaunch()){
                            return GarbeTroApplication.getInstance().init();

                        }
                    }

                    // Reached when re-authorisation did not end in init(). Example: a first launch
                    // whose initUser succeeds still has isFirstLaunch true, so it loads both
                    // dictionaries and returns the registration status.
                    GarbeTroApplication.getInstance().getAccountService().getConstantDictionary();
                    GarbeTroApplication.getInstance().getAccountService().getProfileDictionary();
                    GarbeTroApplication.getInstance().setApplicationStatus(GarbeTroApplication.APP_STATUS_CREATE_USER_MASTER);
                    return GarbeTroApplication.APP_STATUS_CREATE_USER_MASTER;

                }

                return GarbeTroApplication.APP_STATUS_USER_IS_OFFLINE;
            }

           @Override
            protected void onPostExecute(Integer status)
            {
                super.onPostExecute(status);
                // Statuses that match none of the cases, such as the value returned by init(),
                // skip the switch and reach startUserHome.
                switch(status)
                {
                    case 0:
                    {  //INTERNET Failed

                        countDownTimer.cancel();
                        GarbeTroApplication.getInstance().showToast(R.string.err_internet_failed, Toast.LENGTH_LONG);

                        finish();
                        return;
                    }
                    case GarbeTroApplication.APP_STATUS_CREATE_USER_MASTER: //Launch REGISTRATION FLOW
                    {
                        countDownTimer.cancel();
                        startActivity(new Intent(SplashActivity.this, CreateUserMasterStep0.class));
                        // The first_launch analytics screen view is sent only when routing into
                        // registration.
                        GarbeTroApplication.sendGoogleAnalyticsScreenView(GA_SCREEN_NAME);

                        finish();

                        return;
                    }
                    case GarbeTroApplication.APP_STATUS_USER_IS_DELETED:
                    {

                        GarbeTroApplication.getInstance().showToast(R.string.err_account_is_deleted);
                        countDownTimer.cancel();
                        // A deleted account is sent back to registration after the toast, while a
                        // banned account below just closes.
                        startActivity(new Intent(SplashActivity.this, CreateUserMasterStep0.class));
                        finish();
                        return;
                    }
                    case GarbeTroApplication.APP_STATUS_USER_IS_BANNED:
                    {

                        GarbeTroApplication.getInstance().showToast(R.string.err_account_is_banned);
                        countDownTimer.cancel();
                        finish();
                        return;
                    }
                    case GarbeTroApplication.APP_STATUS_USER_IS_OFFLINE:
                    {

                        countDownTimer.cancel();
                        GarbeTroApplication.getInstance().showToast(R.string.err_no_internet, Toast.LENGTH_LONG);
                        finish();

                        return;
                    }
                }

                startUserHome();
            }
        };

        //Execute
        task.executeInThreadPool();
    }
    /**
     * Starts the home intent and forwards notification extras only when isStartedFromNotification
     * is true; the timestamp and type are always copied (0 when absent from the bundle), while
     * sender and msg are copied only when they are non-null.
     */
    private void startUserHome(){
        Log.v("TEST", "startUserHome:" + this);
        Intent userHomeIntent = GarbeTroApplication.getInstance().getUserHomeIntent();
        Bundle bundle = this.getIntent().getExtras();
        if(bundle != null && bundle.getBoolean("isStartedFromNotification")) {
            userHomeIntent.putExtra("isStartedFromNotification", true)
                    .putExtra("messagetimestamp", bundle.getLong("messagetimestamp"))
                    .putExtra("type", bundle.getInt("type"));
            if(bundle.getString("sender") != null) {
                userHomeIntent.putExtra("sender", bundle.getString("sender"));
            }
            if(bundle.getString("msg") != null) {
                userHomeIntent.putExtra("msg", bundle.getString("msg"));
            }
        }
        startActivity(userHomeIntent);
        // The timer is null on the already-authorised shortcut; setting it to null after
        // cancelling keeps a later call from cancelling it twice.
        if (countDownTimer != null){
            countDownTimer.cancel();
            countDownTimer = null;
        }
        finish();
    }

}
