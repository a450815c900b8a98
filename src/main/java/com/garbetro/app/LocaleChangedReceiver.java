/*
 * Reacts to a locale change broadcast by forcing the app to English and restarting it. A
 * background task first records whether a user was authorized and closes the home screen. Then,
 * off the main thread, it switches the app configuration to en_GB when the new language is not
 * English, stores the resulting locale in currentLocale and sends an empty profile update. If a
 * user was authorized, it schedules SplashActivity and ends the process.
 */
package com.garbetro.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import com.garbetro.ui.SplashActivity;
import com.garbetro.util.LPAsyncTask;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.NameValuePair;

public class LocaleChangedReceiver extends BroadcastReceiver {
    private static final String TAG = "TEST";

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.v(TAG, "onReceive LocaleChangedReceiver LPApplication.currentLocale:" + GarbeTroApplication.currentLocale);
        
        LPAsyncTask<Void, Void, Void> task = new LPAsyncTask<Void, Void, Void>(null) {
            private long start;
            private boolean isRunning;
            
            @Override
            protected void onPreExecute() {
                // The task runs without a progress dialog, and the flag is set before the base
                // pre-execute step.
                showDialog = false;

                super.onPreExecute();

                // Read before the home activity is finished, so the restart decision reflects the
                // state when the broadcast arrived.
                isRunning = GarbeTroApplication.getInstance().getApplicationStatus() >= GarbeTroApplication.APP_STATUS_USER_AUTH;

                if (GarbeTroApplication.getInstance().getUserHomeActivity() != null) {
                    GarbeTroApplication.getInstance().getUserHomeActivity().finish();

                    Log.v(TAG, "LocaleChangedReceiver LPApplication.currentLocale:" + GarbeTroApplication.currentLocale);
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Any non-English language, e.g. fr after the user switches the device, is
                // replaced by en_GB; an English locale such as en_US is kept as it is.
                if (!GarbeTroApplication.getInstance().getResources().getConfiguration().locale.getLanguage().equals("en")) {
                    GarbeTroApplication.currentLocale = new Locale("en", "GB");
                    Locale.setDefault(GarbeTroApplication.currentLocale);
                    Configuration config = new Configuration();
                    config.locale = GarbeTroApplication.currentLocale;
                    GarbeTroApplication.getInstance().getApplicationContext()
                            .getResources()
                            .updateConfiguration(config, null);
                }
                // Read back from the configuration, so currentLocale holds en_GB after a switch or
                // the unchanged English locale otherwise.
                GarbeTroApplication.currentLocale = GarbeTroApplication.getInstance()
                        .getResources()
                        .getConfiguration()
                        .locale;
                
                Log.v(TAG, "LocaleChangedReceiver LPApplication.currentLocale:" + GarbeTroApplication.currentLocale);

                // An empty field list is passed to the account service's profile update.
                GarbeTroApplication.getInstance().getAccountService().updateUserProfile(
                        new ArrayList<NameValuePair>());

                return null;
            }
            
            @Override
            protected void onPostExecute(Void result)
            {
                // Only an app that had an authorized user is restarted; otherwise the process
                // keeps running.
                if(isRunning){
                    // restart the app shortly after exiting
                    Intent mStartActivity = new Intent(context, SplashActivity.class);
                    int mPendingIntentId = 123456;
                    PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // The alarm fires 100 ms from now and opens SplashActivity; System.exit then
                    // ends this process, so the splash screen starts in a new one.
                    // FLAG_CANCEL_CURRENT with the fixed request code 123456 replaces any earlier
                    // pending restart.
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                    System.exit(0);
                }
            }
        };
        task.executeInThreadPool();
    }
}
