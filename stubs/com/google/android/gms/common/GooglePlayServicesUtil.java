// Stand-in for Google Play services GooglePlayServicesUtil: Play services count as present here; billing itself
// goes through the billing service stand-in (com.android.vending.billing).
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
