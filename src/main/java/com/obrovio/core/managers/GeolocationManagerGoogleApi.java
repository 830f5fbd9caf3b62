/*
 * Obtains a single device location through the Google Play services fused location client.
 * getLocation asks for high-accuracy updates and for the client's cached last location, then polls
 * mLocation every 100 ms until a fix appears or the attempts run out. The update callback and the
 * last-location listener both write mLocation, and the cached fix is only taken as mLocation when
 * it is under a minute old. After polling, updates are removed, and when nothing arrived the
 * cached fix of any age in mLastLocation is returned.
 */
package com.obrovio.core.managers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.obrovio.core.globals.GeoLocationHelper;
import com.obrovio.core.util.PermissionHelper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class GeolocationManagerGoogleApi implements IGeoLocationManager
{
    Context mContext;
    /**
     * Fix read by the polling loop; written by the update callback and, when recent, by the
     * last-location listener.
     */
    Location mLocation;
    /**
     * Cached fix from getLastLocation regardless of age, used only as the fallback when polling
     * finds nothing.
     */
    Location mLastLocation;
    /**
     * Created by requestLocationUpdates and cleared by removeLocationUpdates; requestLastLocation
     * depends on it being set.
     */
    FusedLocationProviderClient mClient;

    private LocationCallback mLocationCallback = new LocationCallback()
    {
        @Override
        public void onLocationResult(LocationResult locationResult)
        {
            // A result can hold several fixes; the loop leaves mLocation set to the last one in
            // the list.
            for (Location location : locationResult.getLocations())
            {
                mLocation = location;
            }
        }
    };


    public static GeolocationManagerGoogleApi getInstance(Context context)
    {
        return new GeolocationManagerGoogleApi(context);
    }

    GeolocationManagerGoogleApi(Context context)
    {
        mContext = context;
    }

    @Override
    public Location getLocation(int attempts)
    {
        Location location = null;

        // Needs fine location permission and the network or GPS provider enabled; otherwise no
        // client is created and null is returned.
        if (hasLocationPermission(mContext) && (GeoLocationHelper.isProviderEnabled(mContext, LocationManager.NETWORK_PROVIDER) ||
                GeoLocationHelper.isProviderEnabled(mContext, LocationManager.GPS_PROVIDER)))
        {

            // Interval 0 and displacement 0 ask for fixes as often as possible.
            requestLocationUpdates(LocationRequest.PRIORITY_HIGH_ACCURACY, 0, 0);
            // Must come after requestLocationUpdates, because it uses the client that call
            // creates.
            requestLastLocation();

            int count = 0; //cada intento espera un segundo por la localización
            // Polls every 100 ms for up to attempts * 10 + 1 sleeps. With attempts = 5 that is 51
            // sleeps, about 5.1 s. Callbacks run on the main looper, so calling this on the main
            // thread keeps them from arriving during the wait.
            while (true)
            {
                location = mLocation;

                try
                {
                    Thread.sleep(100);
                } catch (InterruptedException e)
                {
                }

                if (count >= (attempts * 10) || location != null)
                    break;

                count += 1;
            }
            removeLocationUpdates();

            // mLastLocation may still be null here if the last-location task had not yet answered,
            // in which case null is returned.
            if (location == null)
                location = mLastLocation;

            return location;

        } else
            return null;
    }

    @SuppressLint("MissingPermission")
    private void requestLocationUpdates(int accuracy, long interval, float distance)
    {
        mClient = LocationServices.getFusedLocationProviderClient(mContext);

        LocationRequest request = getLocationRequest(accuracy, interval, distance);
        // Both branches deliver callbacks on the main looper: a null looper means the calling
        // thread's looper, which here is the main one.
        if (Looper.myLooper() == Looper.getMainLooper())
            mClient.requestLocationUpdates(request, mLocationCallback, null);
        else
            mClient.requestLocationUpdates(request, mLocationCallback, Looper.getMainLooper());
    }

    private void removeLocationUpdates()
    {
        if (mClient != null)
        {
            mClient.removeLocationUpdates(mLocationCallback);
            // Clearing the client makes a second removal a no-op.
            mClient = null;
        }
    }

    @SuppressLint("MissingPermission")
    private void requestLastLocation()
    {
        // The success listener runs asynchronously, so mLastLocation and mLocation may be set
        // after polling has already begun.
        mClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>()
        {
            @Override
            public void onSuccess(Location location)
            {
                mLastLocation = location;

                if (location != null)
                {
                    Long timeInMillis = Calendar.getInstance().getTimeInMillis();
                    Long time = location.getTime();
                    long diff = timeInMillis - time;

                    // Example: a cached fix 45 s old is under 60 000 ms and becomes mLocation if
                    // no update has arrived yet; a 90 s old fix stays only in mLastLocation.
                    if (diff < TimeUnit.MINUTES.toMillis(1))
                    {
                        if (mLocation == null)
                            mLocation = location;
                    }
                }
            }
        });
    }

    /**
     * accuracy is a LocationRequest priority constant, interval is in milliseconds and distance is
     * the minimum displacement in meters.
     */
    private LocationRequest getLocationRequest(int accuracy, long interval, float distance)
    {
        LocationRequest request = new LocationRequest();
        request.setPriority(accuracy);
        request.setInterval(interval);
        request.setSmallestDisplacement(distance);

        return request;
    }

    private boolean hasLocationPermission(Context context)
    {
        return PermissionHelper.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }
}
