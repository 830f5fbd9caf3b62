package com.obrovio.core.data.pkg;

import com.google.gson.annotations.SerializedName;

/**
 * One page of an entity's data in an update package, and the entity's total number of rows.
 */
public class PkgEntityResponse {
    @SerializedName("data")
    PkgEntityData mData;

    @SerializedName("regCount")
    int mRegCount;

    public PkgEntityResponse(){}

    public PkgEntityData getData(){return mData;}

    public int getRegCount(){return mRegCount;}

    /**
     * Rows of the page; each row holds the values in the order of the entity's columns.
     */
    public static class PkgEntityData {
        @SerializedName("data")
        String[][] mData;

        public PkgEntityData(){}

        public String[][] getData(){return mData;}
    }
}
