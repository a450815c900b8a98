// Stand-in for the Flurry SDK: events go to logcat when logging is enabled, nowhere else.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static boolean sLogEnabled;

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
    }

    public static void init(Context context, String apiKey) {
        if (sLogEnabled) {
            Log.i("FlurryAgent", "init " + apiKey);
        }
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        if (sLogEnabled) {
            Log.i("FlurryAgent", eventId + " " + parameters);
        }
    }
}
