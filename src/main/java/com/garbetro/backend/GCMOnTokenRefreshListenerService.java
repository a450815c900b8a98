/*
 * Handles a refreshed Firebase instance ID token by storing it in default shared preferences under
 * gcm_token and sending a local registrationComplete broadcast that carries the same token as an
 * extra.
 */
package com.garbetro.backend;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class GCMOnTokenRefreshListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("TEST", "Refreshed token: " + refreshedToken);
        // The preference is updated before the broadcast goes out, so a receiver that reads
        // gcm_token from preferences already sees the new token.
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit().putString("gcm_token", refreshedToken).apply();
        Intent registrationComplete = new Intent("registrationComplete");
        registrationComplete.putExtra("gcm_token", refreshedToken);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
