package com.obrovio.core.data.html;

import com.google.gson.annotations.SerializedName;

/**
 * Password field of the login screen: {"id": "txtPass", "value": "..."}.
 */
public class PasswordField {
    @SerializedName("id")
    String mId;

    @SerializedName("value")
    String mValue;

    public PasswordField(){}

    public String getId(){return mId;}

    public String getValue(){return mValue;}
}
