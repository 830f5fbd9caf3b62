package com.obrovio.core.data.html;

import com.google.gson.annotations.SerializedName;

/**
 * Text field of the login screen: {"id": "txtUser", "value": "..."}.
 */
public class TextField {
    @SerializedName("id")
    String mId;

    @SerializedName("value")
    String mValue;

    public TextField(){}

    public String getId(){return mId;}

    public String getValue(){return mValue;}
}
