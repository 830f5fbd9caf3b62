/*
 * Lets the user pick a map location and returns its address and coordinates to the calling
 * activity. While permission is granted and the activity is resumed, GPS and network fixes go to a
 * listener; until the user long-presses the map, each fix recenters the camera and places a marker
 * there. The long-press handler places a marker at the pressed point and stops later fixes from
 * moving it. Each marker is placed only after a background reverse-geocode produces its title. The
 * accept button sends back the last address and coordinates, or shows a message if no address is
 * set yet.
 */
package com.obrovio.core.activities.maps;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.obrovio.core.R;
import com.obrovio.core.activities.Common;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.ApplicationStateManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.util.PermissionHelper;
import com.obrovio.core.util.UIHelper;
import com.obrovio.utils.LocaleHelper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MapsLocation  extends AppCompatActivity {

    final String TAG = "MapsLocation";

    public static final String EXTRA_MAP_ADDRESS = "address";
    public static final String EXTRA_MAP_COORDINATES = "coordinates";

    String mAddress = null;
    /**
     * Starts at 0,0 and is only sent back once mAddress is non-null, at which point it holds the
     * marker's position.
     */
    LatLng mCoordinates = new LatLng(0.0D, 0.0D);
    boolean mIsCustomMarkerSet = false;
    LocationManager mLocationManager;
    /**
     * Used as the minimum time in milliseconds between updates passed to requestLocationUpdates.
     */
    private static final int TEN_SECONDS = 10000;
    private static final int TEN_METERS = 10;
    /**
     * Request code passed when asking for fine location; onRequestPermissionsResult only reacts
     * when this same code comes back.
     */
    private static final int CODE_PERSMISSION_LOCATION = 1000;

    LocationSource.OnLocationChangedListener mOnLocationChangedListener = null;
    LocationProvider mProvider;
    GoogleMap mMap;
    ImageView btnAccept;
    ImageView btnMapType;


    private View.OnClickListener mSave = new View.OnClickListener() {
        public void onClick(View v) {
            if (mAddress != null)
            {
                Intent result = new Intent();
                result.putExtra(EXTRA_MAP_ADDRESS,mAddress);
                // Sent as {latitude, longitude} of the marker set.
                double [] coordinates = {mCoordinates.latitude,mCoordinates.longitude};
                result.putExtra(EXTRA_MAP_COORDINATES, coordinates);
                setResult(RESULT_OK, result);
                finishActivity(Common.RequestCodes.REQUEST_MAPS_LOCATION);
                finish();
            }
            else
                UIHelper.showLongMessage(getApplicationContext(), LanguageManager.getText("NoLocationSet"));
        }
    };

    /**
     * Toggles between normal and hybrid. Any type other than normal goes back to normal, and the
     * button icon is set to the type the next tap would switch to.
     */
    private View.OnClickListener mMapTypeClick = new View.OnClickListener() {
        public void onClick(View v) {
            if(mMap!=null)
            {
                if(mMap.getMapType()== GoogleMap.MAP_TYPE_NORMAL)
                {
                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    btnMapType.setImageResource(R.drawable.ic_map_normal);
                }
                else
                {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    btnMapType.setImageResource(R.drawable.ic_map_hybrid);
                }
            }
        }
    };

    /**
     * Once this has run, mIsCustomMarkerSet stays true for the activity's life, so later location
     * fixes no longer recenter the map or replace the user's marker.
     */
    private GoogleMap.OnMapLongClickListener mLongClick = new GoogleMap.OnMapLongClickListener() {
        public void onMapLongClick(LatLng latLng)
        {
            setAddressMarker(latLng.latitude, latLng.longitude);
            mIsCustomMarkerSet = true;
        }
    };

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maps_location);

        // Non-null only when the activity is being recreated, so the global state is restored only
        // in that case.
        if(savedInstanceState!=null)
            ApplicationStateManager.restoreGlobalPrimitives(getApplicationContext(),savedInstanceState);

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap googleMap)
            {
                MapsLocation.this.mMap = googleMap;
                MapsLocation.this.mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                MapsLocation.this.mMap.setOnMapLongClickListener(mLongClick);
                // Without permission the blue-dot layer is left off here; setup() or the
                // permission callback turn it on later once permission exists.
                if (hasLocationPermission())
                {
                    mMap.setMyLocationEnabled(true);
                }
            }
        });

        btnAccept = (ImageView)findViewById(R.id.accept_button);
        btnAccept.setOnClickListener(mSave);

        btnMapType = (ImageView)findViewById(R.id.map_type_button);
        btnMapType.setOnClickListener(mMapTypeClick);

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.e(TAG,"onSaveInstanceState");
        ApplicationStateManager.saveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.e(TAG,"RestoreInstanceState");

        // The global flag makes the full restore happen once, not on every activity recreation
        // that reaches this callback.
        if(!Global._Restored){
            ApplicationStateManager.restoreInstanceState(getApplicationContext(),savedInstanceState);
            Global._Restored = true;
        }
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            // Only a fine-location entry triggers setup, and only for the request code this
            // activity used.
            if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)){
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == CODE_PERSMISSION_LOCATION) {
                    setup();
                    // The map may not be ready yet when permission arrives; onMapReady enables the
                    // layer in that case.
                    if(mMap!=null)
                        mMap.setMyLocationEnabled(true);
                }
            }
        }
    }

    private void setAddressMarker(final double lat, final double lng)
    {
        // The address lookup goes over the network, so it runs off the UI thread; lookups run one
        // after another, so the marker left is the one of the last request.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return getAddress(lat, lng);
            }

            @Override
            protected void onPostExecute(String address) {
                // Clearing first leaves a single marker on the map, the one for this point.
                mMap.clear();
                showMarker(address, lat, lng);
                mAddress = address;
                mCoordinates = new LatLng(lat, lng);
            }
        }.execute();
    }

    /**
     * A blank address falls back to the raw coordinates as the title, so a lookup at 12.5, 3.25
     * with no result shows "12.5 , 3.25".
     */
    private void showMarker(String address, double lat, double lng)
    {
        String str = address;
        if (str.isEmpty()) {
            str = String.valueOf(lat) + " , " + String.valueOf(lng);
        }
        LatLng position = new LatLng(lat, lng);
        mMap.addMarker(new MarkerOptions()
                .position(position).title(str))
                .showInfoWindow();
    }

    /**
     * Reverse-geocodes one result with the device locale and joins its address lines. An empty
     * string comes back when there is no match, the lookup throws, or the address has no lines;
     * showMarker turns that empty string into coordinates.
     */
    private String getAddress(double lat, double lng)
    {
        String address = "";
        Geocoder geocoder;
        Address firstAddress;
        try
        {
            geocoder = new Geocoder(this, Locale.getDefault());
            List<Address> addresses = null;
            // mAddress is cleared before the lookup, so a save tap during it reports no location
            // set.
            this.mAddress = null;
            try
            {
                addresses = geocoder.getFromLocation(lat, lng, 1);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            if ((addresses != null) && (addresses.size() > 0))
            {
                firstAddress = addresses.get(0);
                StringBuilder ret =  new StringBuilder();

                // -1 means the address has no lines, which leaves ret empty and the result "".
                int i =  firstAddress.getMaxAddressLineIndex();
                if (i > -1)
                {
                    // Lines are joined with ", " and the delete below removes the final ", ".
                    for (int j = 0; j <= i; j++) {
                        ret.append(firstAddress.getAddressLine(j) + ", ");
                    }
                    // Example: lines "Main St" and "Springfield" build "Main St, Springfield, ",
                    // and removing the last two characters gives "Main St, Springfield".
                    if (ret.length() > 1) {
                        ret.delete(ret.length() - 2, ret.length());
                    }
                }
                address = ret.toString();
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return address;
    }


    @Override
    protected void onStart()
    {
        super.onStart();
        LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // This runs on every start, so coming back from the settings screen with GPS still off
        // shows the dialog again. Choosing No just closes it and the activity keeps working with
        // whatever providers are on.
        if (!locationManager.isProviderEnabled("gps"))
        {
            AlertDialog.Builder builder = UIHelper.createDialog(MapsLocation.this);

            builder.setTitle(LanguageManager.getText("GPSDisabled"))
                    .setMessage(LanguageManager.getText("EnableGPSQuestion"))
                    .setPositiveButton(LanguageManager.getText("Yes"), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            enableLocationSettings();
                        }
                    }).setNegativeButton(LanguageManager.getText("No"), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) {}
                    }).show();
        }
    }

    private void enableLocationSettings()
    {
        // Opens the system screen where location providers are switched on.
        Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        // Paired with setup() in onResume, so location updates are only delivered while the
        // activity is in the foreground.
        super.onPause();
        // stop requesting location updates
        mLocationManager.removeUpdates(listener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without permission, a rationale dialog and permission request are shown instead; a grant
        // later arrives at onRequestPermissionsResult, which calls setup().
        if (hasLocationPermission()) {
            setup();
        }
        else {
            requestLocationPermission(CODE_PERSMISSION_LOCATION);
        }
    }

    /**
     * Receives fixes from both GPS and network providers as registered in setup().
     */
    private final LocationListener listener = new LocationListener() {
        public void onLocationChanged(Location location) {

            if(mMap!=null) {
                if (!mIsCustomMarkerSet) {
                    // reset map to this new location only if user isn't manually adding pin on map
                    animateCamera(location);
                    setAddressMarker(location.getLatitude(), location.getLongitude());
                }
                else  if (mOnLocationChangedListener != null) {
                    // After a custom marker, fixes are only forwarded when a map location source
                    // has activated this listener; otherwise they are dropped.
                    mOnLocationChangedListener.onLocationChanged(location);
                }
            }
        }
        public void onStatusChanged(String provider, int status, Bundle extras) {}
        public void onProviderEnabled(String provider) {}
        public void onProviderDisabled(String provider) {}
    };

    /**
     * Registers the shared listener only if the provider is enabled, asking for updates at most
     * every 10 seconds or 10 meters. It returns that provider's last known fix, or null when the
     * provider is disabled.
     */
    private Location requestUpdatesFromProvider(String provider, int errorResId) {
        Location location = null;
        if (mLocationManager.isProviderEnabled(provider)) {
            mLocationManager.requestLocationUpdates(provider, TEN_SECONDS, TEN_METERS, listener);
            location = mLocationManager.getLastKnownLocation(provider);
        }
        return location;
    }

    private void setup() {
        // Removing first means each call starts from no registrations, so calling this from both
        // onResume and the permission callback leaves one registration per enabled provider.
        mLocationManager.removeUpdates(listener);

        // GPS is requested before network, and both feed the same listener, so whichever fix
        // arrives next drives the camera and marker.
        requestUpdatesFromProvider(LocationManager.GPS_PROVIDER, R.string.not_support_gps);
        requestUpdatesFromProvider(LocationManager.NETWORK_PROVIDER, R.string.not_support_network);

        if(mMap!=null)
            mMap.setMyLocationEnabled(true);
    }

    private void animateCamera(Location location) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        // Zoom 17 frames the fix at street level; the camera animates there rather than jumping.
        CameraPosition position = CameraPosition.builder().target(latLng).zoom(17f).build();
        CameraUpdate update = CameraUpdateFactory.newCameraPosition(position);
        mMap.animateCamera(update);
    }
    /**
     * Hands the map's listener to mOnLocationChangedListener on activate and clears it on
     * deactivate; the fix listener forwards to it only while it is non-null.
     */
    private LocationSource mLocationSource = new LocationSource() {
        @Override
        public void activate(OnLocationChangedListener onLocationChangedListener) {
            mOnLocationChangedListener = onLocationChangedListener;
        }

        @Override
        public void deactivate() {
            mOnLocationChangedListener = null;
        }
    };

    private boolean hasLocationPermission() {
        return PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
    }
    /**
     * Builds the dialog on the UI thread, since it may be called from lifecycle code. Its Continue
     * button requests the permission again with the same request code, and the dialog is handed to
     * PermissionHelper together with that code.
     */
    private void requestLocationPermission(final int requestCode) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog confirmDialog = UIHelper.createConfirmDialog(MapsLocation.this,LanguageManager.getText("DeniedLocationPermissionTitle"), LanguageManager.getText("DeniedLocationPermissionMessage"), LanguageManager.getText("Continue"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionHelper.requestPermission(MapsLocation.this, Manifest.permission.ACCESS_FINE_LOCATION, requestCode);
                    }
                }, LanguageManager.getText("Cancel"), null);

                PermissionHelper.requestPermission(MapsLocation.this, Manifest.permission.ACCESS_FINE_LOCATION, requestCode, confirmDialog, null);
            }
        });
    }
}
