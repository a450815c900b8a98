/*
 * Reports network state from the system connectivity service: isOnline asks for the active network
 * on every call, while the Wi-Fi check reads a snapshot taken once in the constructor.
 */
package com.garbetro.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class InternetStatus {

    private static final String TAG = "InternetStatus";
    private final Context context;
    private final ConnectivityManager connectivity;

    private NetworkInfo wifiInfo, mobileInfo;
    private NetworkInfo networkInfo;

    public InternetStatus(final Context context) {
        this.context = context;
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            // Read only here, so isEnabledWifi keeps reporting the Wi-Fi state seen at
            // construction time.
            wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        } else {
            Log.d(TAG, "no connectivity");
        }
    }

    public boolean isEnabledWifi() {
        return wifiInfo != null && wifiInfo.isAvailable();
    }

    public boolean isOnline() {
        if (connectivity != null) {
            NetworkInfo activeNetworkInfo = connectivity.getActiveNetworkInfo();
            // A network counts as online only when one is active, available and connected; an
            // available but still connecting network gives false.
            boolean result = activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();
            if (!result) {
                Log.d(TAG, "online " + result);
            }
            return result;
        }

        // Without the connectivity service the device is always treated as offline.
        return false;
    }
}
