/*
 * Static helpers for location: they check the device's location hardware features and enabled
 * providers, choose a location manager implementation, and open the system location settings
 * screen.
 */
package com.obrovio.core.globals;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.obrovio.core.managers.GeoLocationManager;
import com.obrovio.core.managers.GeolocationManagerGoogleApi;
import com.obrovio.core.managers.IGeoLocationManager;

/**
 * Utilidades de localización: soporte del dispositivo, proveedores y gestor a usar.
 */
public class GeoLocationHelper {

	public static boolean isProviderEnabled(Context context, String provider) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Gives false instead of failing when the location system service is unavailable.
		return locationManager != null && locationManager.isProviderEnabled(provider);
	}

	public static boolean checkIfLocationAvailable(Context context) {
		// A hardware feature only tells whether the device has it, not whether it is switched on;
		// isProviderEnabled checks that.
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION);
	}

	public static boolean checkIfGpsLocationAvailable(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
	}

	public static boolean checkIfNetworkLocationAvailable(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK);
	}

	/**
	 * Con Google Play services disponible se usa el proveedor fusionado; si no, el LocationManager
	 * de la plataforma.
	 */
	public static IGeoLocationManager getLocationManager(Context context) {
		// Any result other than SUCCESS, such as Play services missing, disabled or needing an
		// update, falls back to the platform-based manager. Both branches return the instance from
		// getInstance(context).
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS)
			return GeolocationManagerGoogleApi.getInstance(context);
		else
			return GeoLocationManager.getInstance(context);
	}

	public static void openLocationSettings(Context context) {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		// FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity, such as
		// the application context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
