package com.obrovio.core.managers;

import android.location.Location;

/**
 * Source of the device location (platform LocationManager or Play services).
 */
public interface IGeoLocationManager
{
    /**
     * Blocking call; waits about a second per attempt. Returns null when no fix is available.
     */
    Location getLocation(int attempts);
}
