/*
 * Stand-in for com.google.android.gms.maps.GoogleMap of Google Play services maps (see
 * SupportMapFragment). It draws nothing and loads no tiles: it keeps the map type, the markers,
 * the camera position (animateCamera moves it at once) and the my-location flag, and calls the
 * long-click listener. performLongClick is not in the real API: it stands for the user's long press
 * at a point of the map (the real map turns the touch into a LatLng through its projection).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    public static final int MAP_TYPE_HYBRID = 4;

    private int mMapType = MAP_TYPE_NORMAL;

    private final List<Marker> mMarkers = new ArrayList<>();

    private CameraPosition mCameraPosition = CameraPosition.builder().target(new LatLng(0, 0)).zoom(2f).build();

    private boolean mMyLocationEnabled;

    private OnMapLongClickListener mOnMapLongClickListener;

    public interface OnMapLongClickListener {

        void onMapLongClick(LatLng point);
    }

    GoogleMap() {
    }

    public int getMapType() {
        return mMapType;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mOnMapLongClickListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    public void clear() {
        mMarkers.clear();
    }

    public void animateCamera(CameraUpdate update) {
        mCameraPosition = update.mPosition;
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    /** Stand-in only: the markers on the map, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(mMarkers);
    }

    /** Stand-in only: a long press of the user at that point. */
    public void performLongClick(LatLng point) {
        if (mOnMapLongClickListener != null) {
            mOnMapLongClickListener.onMapLongClick(point);
        }
    }
}
