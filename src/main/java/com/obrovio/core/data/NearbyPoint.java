/*
 * Circular area made of a centre coordinate, a radius, an inside flag and a message, mapped to
 * JSON keys by Gson through the SerializedName annotations; checkIfIsInside measures a device
 * Location against the centre.
 */
package com.obrovio.core.data;

import android.location.Location;
import android.location.LocationManager;

import com.google.gson.annotations.SerializedName;

public class NearbyPoint {
    @SerializedName("coords")
    Coordinate mCoords;

    @SerializedName("radius")
    long mRadius = 0;

    @SerializedName("inside")
    boolean mInside = false;

    @SerializedName("message")
    String mMessage;

    public NearbyPoint(){}

    public NearbyPoint(Coordinate coords, long radius, String extraData, String message){
        mCoords = coords;
        mRadius = radius;
        mMessage = message;
    }


    public Coordinate getCoords(){return mCoords;}

    public void setCoords(Coordinate coords){mCoords = coords;}


    public long getRadius(){return mRadius;}

    public void setRadius(long radius){mRadius = radius;}


    public boolean isInside(){return mInside;}

    public void setInside(boolean inside){mInside = inside;}


    public String getMessage(){return mMessage;}

    public void setMessage(String message){mMessage = message;}


    /**
     * Wraps the centre in a Location so that distanceTo can be used; mCoords must be set, or the
     * getLatitude call throws NullPointerException.
     */
    private Location getLocation(){
        Location loc = new Location(LocationManager.PASSIVE_PROVIDER);
        loc.setLatitude(mCoords.getLatitude());
        loc.setLongitude(mCoords.getLongitude());

        return loc;
    }

    /**
     * Compares strictly in metres: with radius 50, a distance of 49.9 counts as inside and 50 does
     * not. A radius of zero or less always gives false, and mInside is left unchanged.
     */
    public boolean checkIfIsInside(Location location){
        if(mRadius > 0 && location.distanceTo(getLocation()) < mRadius)
            return true;

        return false;
    }

}
