/*
 * Stand-in for com.google.android.gms.maps.LocationSource of Google Play services maps (see
 * SupportMapFragment). The interface only; the stand-in GoogleMap never calls it.
 */
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {

    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {

        void onLocationChanged(Location location);
    }
}
