package com.obrovio.core.data.html;

import com.google.gson.annotations.SerializedName;

/**
 * Fields of the login screen by kind: {"textfield": [...], "password": [...], "checkfield": [...]}.
 * A kind missing from the JSON gives an empty array.
 */
public class Components {
    @SerializedName("textfield")
    TextField[] mTextfield = new TextField[0];

    @SerializedName("password")
    PasswordField[] mPassword = new PasswordField[0];

    @SerializedName("checkfield")
    CheckField[] mCheckfield = new CheckField[0];

    public Components(){}

    public TextField[] getTextfield(){return mTextfield;}

    public PasswordField[] getPassword(){return mPassword;}

    public CheckField[] getCheckfield(){return mCheckfield;}
}
