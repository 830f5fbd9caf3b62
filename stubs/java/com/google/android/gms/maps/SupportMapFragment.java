/*
 * Stand-in for com.google.android.gms.maps.SupportMapFragment of Google Play services maps. The maps
 * library is served only from 17.0 on, where SupportMapFragment is an AndroidX fragment that the
 * app's support-library activities can't hold, and the map needs Google's servers and an API key.
 * This is a support-library Fragment showing an empty view; it owns one stand-in GoogleMap (map type,
 * markers, camera; no tiles, no drawing) and hands it to getMapAsync callbacks on the main thread,
 * as the real one does once the map is ready. getMap is not in the real API: it lets tests reach the
 * map object.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }

    /** Stand-in only: the map object handed to getMapAsync. */
    public GoogleMap getMap() {
        return mMap;
    }
}
