package com.obrovio.core.data.pkg;

import com.google.gson.annotations.SerializedName;

/**
 * One resource file of an update package: its path inside the package (it may use '\'), the
 * name it is saved under and its mime type.
 */
public class PkgResourceUpdate {
    @SerializedName("id")
    long mId;

    @SerializedName("path")
    String mPath;

    @SerializedName("name")
    String mName;

    @SerializedName("mime")
    String mMime;

    public PkgResourceUpdate(){}

    public long getId(){return mId;}

    public String getPath(){return mPath;}

    public String getName(){return mName;}

    public void setName(String name){mName = name;}

    public String getMime(){return mMime;}
}
