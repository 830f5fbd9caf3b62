package com.obrovio.core.data;

import com.google.gson.annotations.SerializedName;

/**
 * Gson maps JSON keys latitude and longitude to these fields.
 */
public class Coordinate {
    @SerializedName("latitude")
    double mLatitude;

    @SerializedName("longitude")
    double mLongitude;

    public Coordinate(){}

    public double getLatitude(){return mLatitude;}

    public double getLongitude(){return mLongitude;}
}
