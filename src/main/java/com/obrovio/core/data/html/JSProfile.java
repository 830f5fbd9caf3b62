package com.obrovio.core.data.html;

import com.google.gson.annotations.SerializedName;

/**
 * Profile shared with the web pages: current locale, current application id and client name.
 * Gson maps it to {"locale": .., "currentApp": .., "costumerName": ..}.
 */
public class JSProfile {
    @SerializedName("locale")
    String mLocale;

    @SerializedName("currentApp")
    String mCurrentApp;

    @SerializedName("costumerName")
    String mCostumerName;

    public JSProfile(){}

    public void setLocale(String locale){mLocale = locale;}

    public void setCurrentApp(String currentApp){mCurrentApp = currentApp;}

    public void setCostumerName(String costumerName){mCostumerName = costumerName;}
}
