/*
 * Parses the referrer extra of a received broadcast as a query string and saves its user_id and
 * secret through Settings, but only when both are present.
 */
package com.garbetro.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garbetro.util.Settings;

public class InstallReferrerReceiver extends BroadcastReceiver {
    private static final String TAG = "TEST";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String referrer = intent.getStringExtra("referrer");
            // Prepending the base URL and "?" lets Uri treat the raw referrer text as query
            // parameters.
            Uri uri = Uri.parse(GarbeTroApplication.BASE_SERVER_API_URL + "?" + referrer);
            String user_id = uri.getQueryParameter("user_id");
            String secret = uri.getQueryParameter("secret");
            if (user_id != null && secret != null) {
                Settings.setDeepLinkUserId(user_id);
                Settings.setDeepLinkSecret(secret);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
