/*
 * Obtains a single device location from the platform LocationManager, using both the network and
 * GPS providers. getLocation checks permission and provider state, then startCapture registers one
 * shared listener on the main looper and records the newest cached fix. If that cached fix is
 * under two minutes old it is returned at once; otherwise the caller's thread polls mLocation once
 * a second while the listener fills it in. stopCapture always follows, so each getLocation call
 * ends with updates removed. The listener keeps a new fix only when isBetterLocation prefers it
 * over the current one.
 */
package com.obrovio.core.managers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.obrovio.core.globals.GeoLocationHelper;
import com.obrovio.core.util.PermissionHelper;

import java.util.concurrent.TimeUnit;

public class GeoLocationManager implements IGeoLocationManager
{
    /**
     * Minimum time between updates, 10 000 ms, passed to requestLocationUpdates by getLocation.
     */
    static long MIN_TIME = TimeUnit.SECONDS.toMillis(10L);
    /**
     * Minimum movement in meters before the platform delivers another update.
     */
    static int MIN_DISTANCE = 1;
    /**
     * Default accuracy tolerance in meters, copied into mMaxAccuracy and used as maxAccuracyDelta
     * when comparing fixes.
     */
    static int MAX_ACCURACY = 1000;

    /**
     * 120 000 ms; it decides both whether the cached fix is fresh enough to return and when one
     * fix counts as much newer or older than another.
     */
    static final long MAX_TIME_BETWEEN_LOCATIONS = TimeUnit.MINUTES.toMillis(2);


    Context mContext;

    LocationManager mLocationMgr;
    boolean mStarted = false;
    boolean mLocationFeature = false;
    boolean mGPSLocationFeature = false;
    boolean mNetworkLocationFeature = false;
    boolean mGPSProviderEnabled = false;
    boolean mNetworkProviderEnabled = false;
    int mMaxAccuracy = MAX_ACCURACY;

    /**
     * Written by the listener on the main looper and read by the thread polling in getLocation, so
     * it is volatile to make each new fix visible to the poller.
     */
    volatile Location mLocation;

    /**
     * Newest cached fix of the two providers, set by startCapture; it keeps its previous value
     * when neither provider has a cached fix.
     */
    Location mLastKnownLocation;

    /**
     * One listener instance serves both providers, so removeUpdates in stopCapture detaches both
     * at once.
     */
    LocationListener mLocationListener = new LocationListener()
    {
        @Override
        public void onProviderEnabled(String provider)
        {
            if (LocationManager.GPS_PROVIDER.equals(provider))
                mGPSProviderEnabled = true;
            else if (LocationManager.NETWORK_PROVIDER.equals(provider))
                mNetworkProviderEnabled = true;
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            if (LocationManager.GPS_PROVIDER.equals(provider))
                mGPSProviderEnabled = false;
            else if (LocationManager.NETWORK_PROVIDER.equals(provider))
                mNetworkProviderEnabled = false;
        }

        @Override
        public void onLocationChanged(Location location)
        {
            // With no current fix isBetterLocation returns true, so the first fix delivered is
            // always kept.
            if (isBetterLocation(location, mLocation, MAX_TIME_BETWEEN_LOCATIONS, mMaxAccuracy))
                mLocation = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {

        }
    };

    GeoLocationManager(Context context)
    {
        mContext = context;
    }

    /**
     * Returns a new instance on every call, so capture state and fixes are not shared between
     * callers.
     */
    public static GeoLocationManager getInstance(Context context)
    {
        return new GeoLocationManager(context);
    }

    public Location getLocation()
    {
        return mLocation;
    }

    public Location getLastKnownLocation()
    {
        return mLastKnownLocation;
    }

    @Override
    public Location getLocation(int attempts)
    {
        Location location = null;

        // Needs fine location permission and at least one of the two providers enabled; otherwise
        // nothing is registered and null is returned.
        if (!(hasLocationPermission(mContext) &&
                (GeoLocationHelper.isProviderEnabled(mContext, LocationManager.NETWORK_PROVIDER) ||
                        GeoLocationHelper.isProviderEnabled(mContext, LocationManager.GPS_PROVIDER))))
        {
            return null;
        }

        startCapture(MIN_TIME, MIN_DISTANCE, MAX_ACCURACY);

        // Long.MAX_VALUE stands for "no cached fix", so the freshness test below fails and polling
        // runs.
        long elapsedTime = Long.MAX_VALUE;
        if (mLastKnownLocation != null)
            elapsedTime = System.currentTimeMillis() - mLastKnownLocation.getTime();

        // Example: a cached fix 90 s old gives 90 000 < 120 000, so it is returned without
        // polling; at 150 s the loop runs instead.
        boolean useLastCaptured = elapsedTime < MAX_TIME_BETWEEN_LOCATIONS;

        if (!useLastCaptured)
        {
            int count = 0;

            while (true)
            {
                // mLocation is read before the sleep, so a fix arriving during the last sleep is
                // missed. With attempts = 3 the loop sleeps four times, about 4 s, and attempts = 0
                // still sleeps once.
                location = mLocation;

                try
                {
                    Thread.sleep(1000);
                } catch (InterruptedException e)
                {
                }

                if (count >= attempts || location != null)
                    break;

                count += 1;
            }
        } else
        {
            location = mLastKnownLocation;
        }

        // Runs on both branches, so the listener registered by startCapture is never left attached
        // after this call.
        stopCapture();

        return location;
    }

    /**
     * Does nothing while a capture is already running; stopCapture clears mStarted so the next
     * call registers again. Each provider the device supports gets the listener on the main
     * looper, and its cached fix is read so that the newer one becomes mLastKnownLocation.
     */
    @SuppressLint("MissingPermission")
    public void startCapture(long minTime, float minDistance, int accuracy)
    {
        Location networkLocation = null;
        Location gpsLocation = null;

        if (mStarted)
            return;

        mStarted = true;
        checkLocationFeatures(mContext);

        if (mLocationFeature)
        {
            mLocationMgr = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

            if (mNetworkLocationFeature)
            {
                // Records whether the provider is currently on; the listener's enable and disable
                // callbacks keep these flags current afterwards.
                mNetworkProviderEnabled = mLocationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                mLocationMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        minTime, minDistance, mLocationListener, Looper.getMainLooper());
                networkLocation = mLocationMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } else
                AMPLogManager.warn("No hay soporte para localización por redes.");

            if (mGPSLocationFeature)
            {
                mGPSProviderEnabled = mLocationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
                mLocationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        minTime, minDistance, mLocationListener, Looper.getMainLooper());
                gpsLocation = mLocationMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } else
                AMPLogManager.warn("No hay soporte para localización pore GPS.");

            // The later timestamp wins; on equal times the network fix is chosen.
            if (gpsLocation != null && networkLocation != null)
            {
                if (gpsLocation.getTime() > networkLocation.getTime())
                    mLastKnownLocation = gpsLocation;
                else
                    mLastKnownLocation = networkLocation;
            } else if (gpsLocation != null && networkLocation == null)
                mLastKnownLocation = gpsLocation;
            else if (networkLocation != null && gpsLocation == null)
                mLastKnownLocation = networkLocation;

        } else
            AMPLogManager.warn("No hay soporte para localización.");
    }

    /**
     * Clears mStarted before detaching, so startCapture can start again even when no
     * LocationManager was ever obtained.
     */
    public void stopCapture()
    {
        mStarted = false;

        if (mLocationMgr != null)
        {
            mLocationMgr.removeUpdates(mLocationListener);
            mLocationMgr = null;
        }
    }

    private void checkLocationFeatures(Context context)
    {
        //se comprueba si la localización está disponible en el dispositivo
        mLocationFeature = GeoLocationHelper.checkIfLocationAvailable(context);

        //se comprueba si el dispositivo tiene soporte para GPS
        mGPSLocationFeature = GeoLocationHelper.checkIfGpsLocationAvailable(context);

        //se comprueba si el dispositivo tiene soporte para posicionamiento por redes
        mNetworkLocationFeature = GeoLocationHelper.checkIfNetworkLocationAvailable(context);
    }

    /**
     * Decides first by age, then by accuracy and provider. With maxTimeDelta 120 000, a fix 3
     * minutes newer always wins and one 3 minutes older always loses. Inside that window a more
     * accurate fix wins; a newer fix wins if it is not less accurate, or if it comes from the same
     * provider and is at most maxAccuracyDelta meters less accurate. Example: newer by 30 s,
     * accuracy 50 m against 20 m, delta 30 within 1000, same provider gives true; a different
     * provider gives false.
     */
    public boolean isBetterLocation(Location location, Location currentBestLocation, long maxTimeDelta, int maxAccuracyDelta)
    {
        if (currentBestLocation == null)
        {
            return true;
        }

        long timeDelta = location.getTime() - currentBestLocation.getTime();

        boolean isSignificantlyNewer = timeDelta > maxTimeDelta;
        boolean isSignificantlyOlder = timeDelta < -maxTimeDelta;
        boolean isNewer = timeDelta > 0;

        // If the new location is significantly newer than the current one, use the new location
                if (isSignificantlyNewer)
        {
            return true;
            // If the new location is significantly older, it must be worse
        } else if (isSignificantlyOlder)
        {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > maxAccuracyDelta;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
        {
            return true;
        }
        return false;
    }

    /**
     * Null-safe comparison: two null providers count as the same, a single null never matches.
     */
    private boolean isSameProvider(String provider1, String provider2)
    {
        if (provider1 == null)
        {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Only fine location permission is checked; coarse permission alone makes getLocation return
     * null.
     */
    private boolean hasLocationPermission(Context context)
    {
        return PermissionHelper.hasPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION);
    }
}
