package com.obrovio.core.plugins;

import android.app.Activity;
import android.content.Intent;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test stand-in for the web page of AmplusActivity: makes the calls cordova.exec makes
 * (PluginManager.exec with the services of res/xml/config.xml), keeps the replies the plugins send
 * to JS, and hands the results of the activities they start back through Cordova. The thread pool
 * runs each task at once, on the calling thread.
 */
public class PageHost {
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity, new AbstractExecutorService() {
        public void execute(Runnable r) { r.run(); }
        public void shutdown() { }
        public List<Runnable> shutdownNow() { return Collections.emptyList(); }
        public boolean isShutdown() { return false; }
        public boolean isTerminated() { return false; }
        public boolean awaitTermination(long t, TimeUnit u) { return true; }
    });
    private final HashMap<String, List<PluginResult>> mReplies = new HashMap<>();
    private final PluginManager mPluginManager;
    private int mCalls = 0;

    public PageHost() {
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { CordovaWebView.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "sendPluginResult":
                            mReplies.computeIfAbsent((String) args[1], k -> new ArrayList<>()).add((PluginResult) args[0]);
                            return null;
                        case "getContext": return activity;
                        case "getPreferences": return new CordovaPreferences();
                        case "toString": return "PageHost web view";
                        default:
                            Class<?> type = method.getReturnType();
                            return type == boolean.class ? false : type == int.class ? 0 : null;
                    }
                });
        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(activity);
        mPluginManager = new PluginManager(webView, cordova, config.getPluginEntries());
        cordova.onCordovaInit(mPluginManager);
    }

    /**
     * cordova.exec(ok, fail, service, action, [json]) with the request as JSON text (none if null).
     * Returns the callback id.
     */
    public String exec(String service, String action, String json) {
        String callbackId = service + (++mCalls);
        JSONArray args = new JSONArray();
        if (json != null)
            args.put(json);
        mPluginManager.exec(service, action, callbackId, args.toString());
        return callbackId;
    }

    /**
     * Replies of one call, in order.
     */
    public List<PluginResult> replies(String callbackId) {
        List<PluginResult> replies = mReplies.get(callbackId);
        return replies != null ? replies : Collections.<PluginResult>emptyList();
    }

    /**
     * The only reply of a call (fails if there is none or more than one).
     */
    public PluginResult reply(String callbackId) {
        List<PluginResult> replies = replies(callbackId);
        if (replies.size() != 1)
            throw new AssertionError(callbackId + ": " + replies.size() + " replies");
        return replies.get(0);
    }

    /**
     * The next activity a plugin started for a result.
     */
    public ShadowActivity.IntentForResult nextStartedForResult() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Starts the activity of that intent as Android would (created, resumed, visible).
     */
    public <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /**
     * Hands the result a finished activity set back to the plugin that started it.
     */
    public void returnResult(Activity finished, int requestCode) {
        cordova.onActivityResult(requestCode, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }
}
