package com.obrovio.core.data.pkg;

import com.google.gson.annotations.SerializedName;

/**
 * Resources of one kind in an update package: the server date, the ids of every resource that
 * must remain on the device, and the resources to write.
 */
public class PkgResource {
    @SerializedName("date")
    String mDate;

    @SerializedName("allIds")
    long[] mAllIds;

    @SerializedName("resourceUpdates")
    PkgResourceUpdate[] mResourceUpdates;

    public PkgResource(){}

    public String getDate(){return mDate;}

    public long[] getAllIds(){return mAllIds;}

    public PkgResourceUpdate[] getResourceUpdates(){return mResourceUpdates;}

    public void setResourceUpdates(PkgResourceUpdate[] resourceUpdates){mResourceUpdates = resourceUpdates;}
}
