package com.obrovio.core.data.pkg;

import com.google.gson.annotations.SerializedName;

/**
 * Entity whose data comes in an update package, with the server date of that data.
 */
public class PkgEntity {
    @SerializedName("id")
    long mId;

    @SerializedName("date")
    String mDate;

    public PkgEntity(){}

    public long getId(){return mId;}

    public String getDate(){return mDate;}
}
