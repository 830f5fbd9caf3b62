/*
 * Runs MapsLocation under Robolectric, with Geocoder replaced by StreetGeocoder and location
 * providers set on the activity's LocationManager before it starts. The tests feed simulated fixes
 * and long presses to the map and run the main looper until the marker shows its address, looked
 * up on another thread. They check that the camera follows the device until a pin is placed, the
 * map type switch, the returned result, and the dialogs for GPS off and for a denied permission.
 */
package com.obrovio.core.activities.maps;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.obrovio.core.R;
import com.obrovio.core.managers.LanguageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapsLocationTest.StreetGeocoder.class)
public class MapsLocationTest {

    /**
     * Reverse geocoding made for the run: Madrid's Puerta del Sol has a street address, anywhere
     * else has none.
     */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        /**
         * The thread of the latest lookup, so a test can show the lookup did not run on the main
         * thread.
         */
        static Thread sLookupThread;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            sLookupThread = Thread.currentThread();
            // Only a latitude within 0.001 of 40.4169 has an address; 41.3874, for example, gets
            // an empty list, and the marker falls back to its coordinates.
            if (Math.abs(latitude - 40.4169) > 0.001) {
                return Collections.emptyList();
            }
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, "Puerta del Sol 1");
            address.setAddressLine(1, "28013 Madrid");
            return Collections.singletonList(address);
        }
    }

    private final Application mApp = RuntimeEnvironment.getApplication();
    private LocationManager mLocationManager;

    /**
     * Starts the screen with the GPS on or off (the activity's own location service).
     */
    private MapsLocation start(Intent intent, boolean gps) {
        // Only created, so that the providers can be set on its LocationManager before the
        // remaining lifecycle steps run.
        ActivityController<MapsLocation> controller = Robolectric.buildActivity(MapsLocation.class, intent).create();
        mLocationManager = (LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        controller.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void followsPositionUntilPinIsPlacedAndReturnsIt() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Started for result by the page's caller, as a plugin would
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The started intent, with request code 300, is then used to launch the screen under test.
        caller.startActivityForResult(new Intent(caller, MapsLocation.class), 300);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(300, started.requestCode);

        MapsLocation activity = start(started.intent, true);
        GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        assertTrue(map.isMyLocationEnabled());

        // The device position moves the camera and the marker, with its address
        shadowOf(mLocationManager).simulateLocation(fix(40.4169, -3.7035, 1));
        waitForMarker(map, "Puerta del Sol 1, 28013 Madrid");
        assertEquals(40.4169, map.getCameraPosition().target.latitude, 1e-9);
        // The first fix centres the camera on it at zoom 17.
        assertEquals(17f, map.getCameraPosition().zoom, 0f);
        assertEquals(1, map.getMarkers().size());

        // A long press replaces it with a pin (no address there: its coordinates as title) ...
        map.performLongClick(new LatLng(41.3874, 2.1686));
        waitForMarker(map, "41.3874 , 2.1686");
        Marker pin = map.getMarkers().get(0);
        assertEquals(1, map.getMarkers().size());
        assertTrue(pin.isInfoWindowShown());
        // ... and later positions no longer move the map
        shadowOf(mLocationManager).simulateLocation(fix(40.4300, -3.7000, 60));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40.4169, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(pin, map.getMarkers().get(0));

        // Map type: normal -> hybrid -> normal
        activity.findViewById(R.id.map_type_button).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        activity.findViewById(R.id.map_type_button).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());

        activity.findViewById(R.id.accept_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The pin has no address, so the address extra is empty; the coordinates come back as
        // latitude then longitude.
        assertEquals("", result.getStringExtra(MapsLocation.EXTRA_MAP_ADDRESS));
        assertArrayEquals(new double[]{41.3874, 2.1686}, result.getDoubleArrayExtra(MapsLocation.EXTRA_MAP_COORDINATES), 1e-9);
    }

    @Test
    public void acceptNeedsAMarkerWhoseAddressIsLookedUpOffTheUiThread() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapsLocation activity = start(null, true);
        GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

        // No fix and no pin yet
        activity.findViewById(R.id.accept_button).performClick();
        // With no fix and no pin, accepting shows NoLocationSet and the screen stays open.
        assertEquals(LanguageManager.getText("NoLocationSet"), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        map.performLongClick(new LatLng(40.4169, -3.7035));
        waitForMarker(map, "Puerta del Sol 1, 28013 Madrid");
        // The lookup for the pressed point ran on a thread other than the main looper's.
        assertNotSame(Looper.getMainLooper().getThread(), StreetGeocoder.sLookupThread);
        activity.findViewById(R.id.accept_button).performClick();
        assertEquals("Puerta del Sol 1, 28013 Madrid", shadowOf(activity).getResultIntent().getStringExtra(MapsLocation.EXTRA_MAP_ADDRESS));
    }

    @Test
    public void gpsOffAsksToEnableIt() {
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapsLocation activity = start(null, false);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(LanguageManager.getText("GPSDisabled"), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the system's location source settings.
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void deniedPermissionShowsRationaleAndAsksAgain() {
        // With the permission not granted and a rationale asked for, the rationale dialog shows
        // and nothing is requested until Continue is pressed.
        shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);

        MapsLocation activity = start(null, true);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(LanguageManager.getText("DeniedLocationPermissionTitle"), shadowOf(dialog).getTitle().toString());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Continue asks for the permission again
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    /**
     * Runs the main looper until the map shows one marker with that title (the address is looked
     * up in the background).
     */
    private static void waitForMarker(GoogleMap map, String title) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep and a looper run; the assertions after the loop give a
        // clear failure when the marker never arrives.
        for (int i = 0; i < 500 && !(map.getMarkers().size() == 1 && title.equals(map.getMarkers().get(0).getTitle())); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, map.getMarkers().size());
        assertEquals(title, map.getMarkers().get(0).getTitle());
    }

    private static Location fix(double lat, double lng, int seconds) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5f);
        // Both clocks move forward by the given seconds, 60 giving 60000 ms and 60 billion ns; the
        // long 1000L keeps the product from overflowing an int.
        location.setTime(System.currentTimeMillis() + seconds * 1000L);
        location.setElapsedRealtimeNanos(TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime()) + TimeUnit.SECONDS.toNanos(seconds));
        return location;
    }
}
