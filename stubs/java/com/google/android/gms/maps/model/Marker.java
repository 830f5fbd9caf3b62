/*
 * Stand-in for com.google.android.gms.maps.model.Marker of Google Play services maps (see
 * SupportMapFragment). A marker added to the stand-in GoogleMap: its position, its title and whether
 * its info window is shown. Nothing is drawn.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng mPosition;

    private final String mTitle;

    private boolean mInfoWindowShown;

    public Marker(MarkerOptions options) {
        mPosition = options.getPosition();
        mTitle = options.getTitle();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public void showInfoWindow() {
        mInfoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }
}
