package com.obrovio.core.data.pkg;

import com.google.gson.annotations.SerializedName;

/**
 * Resource file of a language; saved under "<languageId>/language.xml".
 */
public class PkgLanguageResourceUpdate extends PkgResourceUpdate {
    @SerializedName("languageId")
    long mLanguageId;

    public PkgLanguageResourceUpdate(){}

    public long getLanguageId(){return mLanguageId;}
}
