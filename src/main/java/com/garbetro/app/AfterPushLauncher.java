/*
 * Opened when a push notification is tapped: reads the sender, message and type extras, then
 * either forwards them to SplashActivity when the app is not initialized, has no live
 * UserHomeActivity or no authorized user, or writes the type and sender straight into the existing
 * UserHomeActivity; either way it finishes at once.
 */
package com.garbetro.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.garbetro.ui.SplashActivity;
import com.garbetro.ui.UserHomeActivity;

public class AfterPushLauncher extends Activity {

  private static final String TAG = AfterPushLauncher.class.getSimpleName();
  public static Object statWriteLock = new Object();

  private SharedPreferences push_stat;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    int type = 0;
    String sender = null;
       String msg = "";
       Bundle extras = getIntent().getExtras();
    if (extras != null) {
      Log.i(TAG, "AfterPushLauncher intent extras " + extras);
      sender = extras.getString(GCMIntentService.PARAM_SENDER);
      msg = extras.getString(GCMIntentService.PARAM_MESSAGE);
      type = extras.getInt(GCMIntentService.PARAM_TYPE,0);
    }

    // Any one of these conditions sends the user through the splash screen, which gets the same
    // extras plus the notification flag and a fresh timestamp.
    if (GarbeTroApplication.getInstance() == null
            || !GarbeTroApplication.isInitialized()
            || UserHomeActivity.getInstance() == null
            || GarbeTroApplication.getInstance().getApplicationStatus() < GarbeTroApplication.APP_STATUS_USER_AUTH) {
      Intent intent = new Intent(this, SplashActivity.class);
      intent.putExtra(GCMIntentService.PARAM_NOTIFICATION, true)
              .putExtra(GCMIntentService.PARAM_TIMESTAMP, System.currentTimeMillis())
              .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

      if (sender != null) {
        intent.putExtra(GCMIntentService.PARAM_SENDER, sender);
        Log.i(TAG, "sender " + sender);
      }
      // msg starts as "" but becomes null when extras exist without a message key, hence the
      // check.
      if (msg != null) {
        intent.putExtra(GCMIntentService.PARAM_MESSAGE, msg);
        Log.i(TAG, "msg " + msg);
      }
      intent.putExtra(GCMIntentService.PARAM_TYPE, type);


      startActivity(intent);
      this.finish();
    } else {
      UserHomeActivity.getInstance().isStartedFromNotification = true;
      UserHomeActivity.getInstance().pushType = type;
      // The sender extra is read as a string and parsed with Long.parseLong, so it must hold a
      // decimal number; without extras or without the key the sender becomes 0.
      UserHomeActivity.getInstance().sender = extras != null && extras.containsKey(GCMIntentService.PARAM_SENDER) ? Long.parseLong(extras.getString(GCMIntentService.PARAM_SENDER)) : 0;

      finish();
    }

  }

}
