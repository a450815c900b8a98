package com.garbetro.backend.listener;

import android.location.Location;

/**
 * Received from location service updates
 */
public interface OnLocationUpdateListener {
    /**
     * Shows when location received
     *
     * @param location location received from GPS
     */
    void onLocationUpdate(Location location);

    /**
     * Shows when device GPS enable or disable
     *
     * @param onOff device location service status
     */
    void onLocationStateChanged(boolean onOff);
}
