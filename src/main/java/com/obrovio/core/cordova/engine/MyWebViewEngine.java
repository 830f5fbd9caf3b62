package com.obrovio.core.cordova.engine;

import android.content.Context;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * Motor de Cordova que crea un MyWebView. Se elige con la preferencia "webview" de
 * res/xml/config.xml (CordovaWebViewImpl.createEngine).
 */
public class MyWebViewEngine extends SystemWebViewEngine {

    public MyWebViewEngine(Context context, CordovaPreferences preferences) {
        super(new MyWebView(context), preferences);
    }
}
