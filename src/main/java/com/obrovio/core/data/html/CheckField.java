package com.obrovio.core.data.html;

import com.google.gson.annotations.SerializedName;

/**
 * Check box of the login screen: {"id": "chRemember", "value": true}. Gson reads a JSON boolean
 * into the String as "true" or "false".
 */
public class CheckField {
    @SerializedName("id")
    String mId;

    @SerializedName("value")
    String mValue;

    public CheckField(){}

    public String getId(){return mId;}

    public String getValue(){return mValue;}
}
