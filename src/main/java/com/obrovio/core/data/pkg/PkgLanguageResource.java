package com.obrovio.core.data.pkg;

import com.google.gson.annotations.SerializedName;

/**
 * Language resources of an update package; like PkgResource, with updates that name their
 * language.
 */
public class PkgLanguageResource {
    @SerializedName("date")
    String mDate;

    @SerializedName("allIds")
    long[] mAllIds;

    @SerializedName("resourceUpdates")
    PkgLanguageResourceUpdate[] mResourceUpdates;

    public PkgLanguageResource(){}

    public String getDate(){return mDate;}

    public long[] getAllIds(){return mAllIds;}

    public PkgLanguageResourceUpdate[] getResourceUpdates(){return mResourceUpdates;}

    public void setResourceUpdates(PkgLanguageResourceUpdate[] resourceUpdates){mResourceUpdates = resourceUpdates;}
}
