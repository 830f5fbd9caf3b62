package com.obrovio.core.data;

/**
 * Aplicación externa que la app puede necesitar (por ejemplo CamScanner) y la URL de su APK.
 */
public class Addon {

    String mName;
    String mUrl;

    public Addon(String name, String url) {
        mName = name;
        mUrl = url;
    }

    public String getName() {
        return mName;
    }

    public String getUrl() {
        return mUrl;
    }
}
