package com.obrovio.core.activities;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obrovio.core.MainActivityTest;
import com.obrovio.core.R;
import com.obrovio.core.cordova.engine.MyWebView;
import com.obrovio.core.globals.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainActivityTest.GrantedApplication.class)
public class AmplusActivityTest {

    /**
     * Robolectric's web view, keeping whether web contents debugging was turned on.
     */
    @Implements(WebView.class)
    public static class DebuggingWebView extends ShadowWebView {
        static boolean sDebugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            sDebugging = enabled;
        }
    }

    @Test
    @Config(shadows = DebuggingWebView.class)
    public void releaseBuildLeavesWebContentsDebuggingOff() {
        DebuggingWebView.sDebugging = false;
        pageLoaded(Robolectric.buildActivity(AmplusActivity.class).setup().get());
        assertFalse(DebuggingWebView.sDebugging);
    }

    @Test
    public void backKeyReturnsToPreviousPageAndFinishesOnLogin() {
        AmplusActivity activity = Robolectric.buildActivity(AmplusActivity.class).setup().get();
        pageLoaded(activity);
        MyWebView webView = webView(activity);

        // After login the page goes to the app list
        webView.loadUrl(Global.getAppListUrl());
        pageStarted(webView);

        pressBack(webView);
        assertEquals(Global.getLoginUrl(), shadowOf(webView).getLastLoadedUrl());
        pageStarted(webView);
        assertFalse(activity.isFinishing());

        pressBack(webView);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void restoredActivityShowsThePageItWasOn() {
        ActivityController<AmplusActivity> controller = Robolectric.buildActivity(AmplusActivity.class).setup();
        pageLoaded(controller.get());
        MyWebView webView = webView(controller.get());
        webView.loadUrl(Global.getAppListUrl());
        pageStarted(webView);

        controller.recreate();
        pageLoaded(controller.get());

        assertEquals(Global.getAppListUrl(), shadowOf(webView(controller.get())).getLastLoadedUrl());
    }

    @Test
    public void executeJsBroadcastReachesWebView() {
        AmplusActivity activity = Robolectric.buildActivity(AmplusActivity.class).setup().get();
        pageLoaded(activity);

        Global.executeJs(activity, "onSync(1)");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("javascript:onSync(1)", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    /**
     * The Cordova web view, which AmplusActivity puts inside the splash layout.
     */
    public static MyWebView webView(Activity activity) {
        ViewGroup splash = activity.findViewById(R.id.splashLayout);
        for (int i = 0; i < splash.getChildCount(); i++) {
            if (splash.getChildAt(i) instanceof MyWebView) {
                return (MyWebView) splash.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The start page has loaded, as the web view tells its client. Cordova then stops its load
     * timeout, whose error dialog would otherwise show 20 s later in whatever test runs then.
     */
    public static void pageLoaded(Activity activity) {
        MyWebView webView = webView(activity);
        pageStarted(webView);
        webView.getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The page last loaded starts, as the web view tells its client.
     */
    private static void pageStarted(MyWebView webView) {
        webView.getWebViewClient().onPageStarted(webView, shadowOf(webView).getLastLoadedUrl(), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The back key as the focused web view receives it (a touch on the page gives it the focus;
     * under Robolectric the web view has no size and cannot take the focus, so the key goes to it
     * directly).
     */
    private static void pressBack(MyWebView webView) {
        webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
