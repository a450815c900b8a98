package com.garbetro.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.garbetro.app.GarbeTroApplication;
import com.garbetro.data.GarbeTroResponse;
import com.garbetro.data.user.User;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;

/**
 * Device location provider: passes the position to the current user (lat / lng) and to the server
 */
public class GeoLocationService implements LocationListener {

    private static final String TAG = "GeoLocationService";
    private static final long MIN_TIME_MS = 10 * 60 * 1000;
    private static final float MIN_DISTANCE_M = 1000;

    private Location mLastSentLocation;

    /**
     * Starts listening to the enabled providers the granted permissions allow
     */
    public void startLocationUpdates() {
        Context context = GarbeTroApplication.getInstance();
        boolean fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean coarse = fine || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!coarse || locationManager == null) return;

        Location best = null;
        for (String provider : locationManager.getProviders(true)) {
            if (!fine && !LocationManager.NETWORK_PROVIDER.equals(provider)) continue;
            try {
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && (best == null || last.getTime() > best.getTime())) {
                    best = last;
                }
            } catch (SecurityException e) {
                Log.e(TAG, "", e);
            }
        }
        if (best != null) {
            onLocationChanged(best);
        }
    }

    @Override
    public void onLocationChanged(final Location location) {
        final User user = GarbeTroApplication.getInstance().getAccountService().getUser();
        if (user == null) return;
        if (mLastSentLocation != null && mLastSentLocation.distanceTo(location) < MIN_DISTANCE_M) return;
        mLastSentLocation = location;

        user.locationLatitude = location.getLatitude();
        user.locationLongitude = location.getLongitude();

        new LPAsyncTask<Void, Void, GarbeTroResponse>(null) {
            @Override
            protected GarbeTroResponse doInBackground(Void... params) {
                user.saveUser();
                ArrayList<NameValuePair> profileParams = new ArrayList<NameValuePair>();
                profileParams.add(new BasicNameValuePair("lat", String.valueOf(location.getLatitude())));
                profileParams.add(new BasicNameValuePair("lng", String.valueOf(location.getLongitude())));
                return GarbeTroApplication.getInstance().getAccountService().updateUserProfile(profileParams);
            }

            @Override
            protected void onPostExecute(GarbeTroResponse response) {
                super.onPostExecute(response);
                if (response == null || !response.ok) {
                    mLastSentLocation = null;
                }
            }
        }.executeInThreadPool();
    }
}
