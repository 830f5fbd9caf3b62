/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate of Google Play services maps (see
 * SupportMapFragment). Holds the camera position the stand-in GoogleMap moves to.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition mPosition;

    CameraUpdate(CameraPosition position) {
        mPosition = position;
    }
}
