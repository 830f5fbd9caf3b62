/*
 * Stand-in for com.google.android.gms.maps.model.LatLng of Google Play services maps, which is served
 * only for AndroidX and needs Google's servers (see SupportMapFragment). A plain latitude/longitude
 * pair, as the real class keeps it. No range clamping, Parcelable or equals.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;

    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
