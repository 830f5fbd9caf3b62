package com.obrovio.core.data.configuration;

/**
 * Key and value of one language parameter, stored by LanguageConfig as
 * <param key=".." value=".."/>.
 */
public class LanguageParam {

    String mKey;
    String mValue;

    public LanguageParam() {
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }
}
