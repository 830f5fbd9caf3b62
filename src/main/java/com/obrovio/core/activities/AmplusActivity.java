/*
 * Hosts the Cordova web view that runs the app and bridges Android events into it. onCreate either
 * restores saved global state or starts fresh, then loads the resources, opens the login page and
 * places the web view inside the splash layout. Global._PagesStack records visited pages:
 * onMessage pushes each started page, and the back key pops pages in backToPreviousPage. NFC
 * foreground dispatch is on only between onResume and onPause, and tags that arrive in onNewIntent
 * reach the page as an 'nfcReceived' document event. onDestroy unregisters both receivers, stops
 * the background work and clears the globals.
 */
package com.obrovio.core.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.obrovio.core.Init;
import com.obrovio.core.R;
import com.obrovio.core.cordova.engine.MyWebView;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.ApplicationStateManager;
import com.obrovio.core.managers.FilesManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.NfcManager;
import com.obrovio.core.managers.SynchroManager;
import com.obrovio.core.threads.SendDeviceInfoThread;
import com.obrovio.core.tracking.TrackingService;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.core.util.UIHelper;
import com.obrovio.utils.LocaleHelper;

import java.io.IOException;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaActivity;

/**
 * Activity whose lifecycle callbacks drive the whole app session; most of its state lives in
 * static Global fields shared with the rest of the code.
 */
public class AmplusActivity extends CordovaActivity {

    final String TAG = "AmplusActivity";

    Handler m_Handler;
    NfcAdapter mNfcAdapter;

    /**
     * Stores the raw EXTRA_LEVEL value (not divided by EXTRA_SCALE), or 0 when the extra is
     * missing. It is registered in onCreate for the sticky ACTION_BATTERY_CHANGED broadcast, so a
     * level is set as soon as it is registered.
     */
    private BroadcastReceiver mBatteryLevelInfo = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Global.BatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        }
    };

    /**
     * Used by the restore dialog: it deletes the database file if one exists, so it is no longer
     * on disk at the next start. It then shows a result message whose only button finishes the
     * activity.
     */
    DialogInterface.OnClickListener mRestoreListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {

            String message = LanguageManager.getText("DatabaseRestored");

            if (FilesUtil.exists(Path.getDataBasePath(getApplicationContext()))) {
                if (!FilesUtil.deleteFile(Path.getDataBasePath(getApplicationContext())))
                    message = LanguageManager.getText("No se pudo reestablecer la base de datos. Vuelva a ejecutar la aplicación.");
            }

            AlertDialog.Builder alertBuilder = UIHelper.createDialog(AmplusActivity.this);
            alertBuilder.setTitle("")
                    .setMessage(message)
                    .setPositiveButton("Aceptar", mFinishListener);

            alertBuilder.create().show();
        }
    };

    /**
     * Shared by the restore result dialog and the Exit button of the restore dialog; both end the
     * session by finishing the activity.
     */
    DialogInterface.OnClickListener mFinishListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };

    /**
     * Receives local broadcasts with action com.obrovio.action.EXECUTE_JS and runs the
     * "javascript" extra by loading it as a javascript: URL in the current page.
     */
    private BroadcastReceiver mExecuteJsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Obtiene y ejecuta el javascript devuelto por el intent.
            String javascript = intent.getStringExtra("javascript");
            appView.loadUrl("javascript:" + javascript);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e("AmplusActivity", "onCreate");
        AMPLogManager.info("Inicio de la aplicación. Versión: " + Global.getApplicationVersionName(this));

        // A non-null bundle means the system is recreating the activity, so global primitives are
        // restored instead of being reset.
        boolean bRestore = (savedInstanceState != null);

        Global._CurrentUrl = Global.getLoginUrl();
        if (bRestore)
            ApplicationStateManager.restoreGlobalPrimitives(getApplicationContext(), savedInstanceState);
        else {
            // On a fresh start the navigation stack begins with only the login URL, and temporary
            // files and stored application state are discarded. A failure to remove the state is
            // only logged.
            Global._PagesStack = new Stack<String>();
            Global._PagesStack.push(Global._CurrentUrl);
            Global.deleteTemporaryDir();

            try {
                ApplicationStateManager.removeAll(getApplicationContext());
            } catch (Exception ex) {
                AMPLogManager.error(Global.getStackTrace(ex));
            }
        }

        // Applies the orientation that Init stored from the settings before any content is shown.
        setRequestedOrientation(Global.ORIENTATION);

        // El contexto debe estar en el onCreate.
        Global._Context = getApplicationContext();

        // Loads configuration, languages and locale, and saves the profile with the current
        // language, before Cordova creates the web view and loads the first URL.
        initApp();

        // super.init creates appView; the cache is cleared before the first load so stale page
        // files are not reused.
        super.init();
        appView.clearCache(true);
        super.loadUrl(Global._CurrentUrl);
        setWebViewSettings((MyWebView) appView.getView());
        // Replaces the content view set by Cordova with the layout holding the splash, then adds
        // the web view inside splashLayout at full size.
        setContentView(R.layout.main);
        FrameLayout splashLayout = findViewById(R.id.splashLayout);
        ProgressBar progreso = splashLayout.findViewById(R.id.progressBar1);
        progreso.setVisibility(View.GONE);
        View webcontent = appView.getView();
        // An alpha of 0 makes the background fully transparent, so the splash image beneath stays
        // visible until it is removed in onStart.
        webcontent.setBackgroundColor(Color.argb(0, 0, 51, 153));
        splashLayout.addView(webcontent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        appView.getView().setBackgroundColor(0x0);

        registerReceiver(mBatteryLevelInfo, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // Returns null on devices without NFC; setupForegroundDispatch and stopForegroundDispatch
        // both accept a null adapter.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(getApplicationContext());

        registerExecuteJsReceiver();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context so resources resolve in the language chosen in the app rather
        // than the system language.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent intent) {
        // Only results for the EXIT request are handled here. RESULT_OK finishes the activity.
        // CHANGE_LANGUAGE recreates the activity on API 24 and later; on older versions it reruns
        // initApp and reloads the current URL. BACK_TO_LOGIN stops background work and resets the
        // stack to the login page unless that page is already shown.
        if (requestCode == Common.RequestCodes.EXIT) {
            if (resultCode == RESULT_OK) {
                // El intent se ha acabado pulsando el botón físico de retroceso
                finish();
            } else if (resultCode == Common.ResultCodes.CHANGE_LANGUAGE) {
                // Se necesitan regenerar desde cero (bien webview o bien toda la app)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    recreate();
                } else {
                    initApp();
                    super.loadUrl(Global._CurrentUrl);
                }
            } else if (resultCode == Common.ResultCodes.BACK_TO_LOGIN) {

                SynchroManager.stop();
                SendDeviceInfoThread.stop();
                stopService(new Intent(this, TrackingService.class));
                if (!appView.getUrl().equals(Global.getLoginUrl())) {
                    Global._PagesStack.clear();
                    Global._PagesStack.add(Global.getLoginUrl());
                    super.loadUrl(Global.getLoginUrl());
                }
            }
        }
        // Always forwarded so Cordova can pass the result on to its plugins.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onDestroy() {
        // Teardown mirrors onCreate: saved state is deleted and both receivers registered there
        // are unregistered. Tracking, sync and device-info work are stopped, and the globals are
        // cleared before the Cordova teardown.
        FilesUtil.deleteDirectory(Path.getSavedStateDir());
        unregisterReceiver(mBatteryLevelInfo);
        unregisterExecuteJsReceiver();
        stopService(new Intent(this, TrackingService.class));
        discardNotification(101);
        SynchroManager.stop();
        SendDeviceInfoThread.stop();
        Global.deleteGlobals();
        super.onDestroy();
        Log.e("am+", "Fin de aplicación");
        AMPLogManager.info("Finalización de la aplicación");
    }

    /**
     * Left empty so the default behaviour does not finish the activity; the back key is handled by
     * the web view key listener set in setWebViewSettings.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.e("AmplusActivity", "onSaveInstanceState");
        // Global state is written into the bundle before the superclass saves its own state.
        ApplicationStateManager.saveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.e("AmplusActivity", "RestoreInstanceState");
        AMPLogManager.info("Restauración de la aplicación");

        // The Global._Restored flag limits restoration to the first call that finds it false, so
        // later calls leave the current globals as they are.
        if (!Global._Restored) {

            ApplicationStateManager.restoreInstanceState(getApplicationContext(), savedInstanceState);
            Global._Restored = true;
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.e("AmplusActivity", "onNewIntent");
        // Tag intents arrive here through the single-top PendingIntent built in
        // setupForegroundDispatch. The toString of the NFC data is spliced straight into the
        // script as the event's argument expression.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            if (action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED) || action.equals(NfcAdapter.ACTION_TECH_DISCOVERED) || action.equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
                String callback = NfcManager.getNfcData(intent).toString();
                appView.loadUrl("javascript:cordova.fireDocumentEvent('nfcReceived' ," + callback + ");");
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onRestart() {
        Log.e("AmplusActivity", "onRestart");
        super.onRestart();
    }

    @Override
    protected void onPause() {
        Log.e("AmplusActivity", "onPause");
        // Android requires foreground dispatch to be disabled before onPause returns, so it is
        // done before calling super.
        stopForegroundDispatch(mNfcAdapter);
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.e("AmplusActivity", "onResume");
        // Enabled on every resume because dispatch is only allowed while the activity is in the
        // foreground.
        setupForegroundDispatch(mNfcAdapter);
        super.onResume();
    }

    @Override
    protected void onPostResume() {
        Log.e("AmplusActivity", "onPostResume");
        super.onPostResume();
    }

    @Override
    protected void onStart() {
        Log.e("AmplusActivity", "onStart");
        super.onStart();
        // Five seconds after each onStart, removes the splash image so only the web view remains,
        // then asks for garbage collection.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                FrameLayout splashLayout = findViewById(R.id.splashLayout);
                splashLayout.removeView(splashLayout.findViewById(R.id.splashImage));
                System.gc();
            }
        }, TimeUnit.SECONDS.toMillis(5));

    }

    @Override
    protected void onStop() {
        Log.e("AmplusActivity", "onStop");
        super.onStop();
    }

    @Override
    public Object onMessage(String id, Object data) {

        // The data must be an Integer orientation code; it is only applied when it differs from
        // the current request, which avoids a needless orientation change.
        if (id.equals("orientation")) {
            int orientation = (Integer) data;
            if (getRequestedOrientation() != orientation)
                setRequestedOrientation(orientation);
        } else if (id.equals("onPageStarted")) {

            // The login and app-list pages always return to the orientation configured in the
            // settings.
            String url = (String) data;
            if (url.equals(Global.getLoginUrl()) || url.equals(Global.getAppListUrl()))
                if (getRequestedOrientation() != Global.ORIENTATION)
                    setRequestedOrientation(Global.ORIENTATION);

            // Pila de navegación: el login la reinicia; otra página se apila si no está ya arriba
            // (backToPreviousPage carga la de debajo de la cima).
            if (url.equals(Global.getLoginUrl().toLowerCase())) {
                // Reaching the login page starts a new session: the stack holds only the login
                // URL, the globals are reset and background work is stopped.
                Global._PagesStack.clear();
                Global._PagesStack.push(url);
                Global.initGlobals();
                SynchroManager.stop();
                SendDeviceInfoThread.stop();
                stopService(new Intent(this, TrackingService.class));
            } else if (!url.equals(Global._PagesStack.peek())) {
                Global._PagesStack.push(url);
            }
        }
        return super.onMessage(id, data);
    }

    private void initApp() {

        Context context = getApplicationContext();

        // Any failure is logged and the restore dialog is posted, but the profile setup below
        // still runs.
        try {
            Init.loadResources(context);
        } catch (Exception ex) {
            AMPLogManager.error(Global.getStackTraceLog("Error al inicializar la base de datos", ex));
            showRestoreDialog();
        }

        Global.checkLanguage(context);

        // The stored profile is loaded and its locale set to the active language before it is
        // saved again; a failed save is only logged.
        Global._Profile = FilesManager.loadProfile();
        Global._Profile.setLocale(LanguageManager.getCode());

        try {
            FilesManager.saveProfile(Global._Profile);
        } catch (IOException ex) {
            ex.printStackTrace();
            AMPLogManager.trace(ex.getMessage());
        }
    }

    private void setWebViewSettings(MyWebView webView) {
        WebSettings appWebSettings = webView.getSettings();
        // Overview mode together with a wide viewport fits the page to the screen width, and zoom
        // is turned off.
        appWebSettings.setLoadWithOverviewMode(true);
        appWebSettings.setSupportZoom(false);
        appWebSettings.setUseWideViewPort(true);
        webView.requestFocus(View.FOCUS_DOWN);


        // Si no tiene el foco, activa el WebView con la primera pulsación
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Returns false so the touch still reaches the web view after it takes focus.
                int iAction = event.getAction();

                if (iAction == MotionEvent.ACTION_DOWN || iAction == MotionEvent.ACTION_UP) {
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                }
                return false;
            }
        });

        // Asigna el comportamiento del botón "back" a nivel de WebView.
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // When page scripts have taken over the back button, Cordova handles it and this
                // listener does nothing.
                if (appView.isButtonPlumbedToJs(KeyEvent.KEYCODE_BACK)) {
                    return false;
                }

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // El botón "atrás" se gestiona aquí y no en la función onBackPressed
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        backToPreviousPage();
                        return true;
                    }
                }
                return false;
            }
        });

        // Remote debugging of web content is enabled only on debuggable builds running API 19 or
        // later.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // API 17 and later: media may play without a user gesture.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        // Stores the web view user agent so other code can read it from Global.
        Global.USER_AGENT = appWebSettings.getUserAgentString();
    }

    /**
     * Vuelve a la dirección anterior en la pila de navegación, si la hay.
     */
    private void backToPreviousPage() {
        String sUrl;

        // Removes the current page so the previous one is on top. For example, [login, A, B] while
        // on B becomes [login, A], and A is loaded. When the login page is shown, or the stack is
        // now empty, the activity finishes instead.
        Global._PagesStack.pop();

        if (appView.getUrl().equals(Global.getLoginUrl()) || Global._PagesStack.empty()) {
            finish();
            return;
        }

        // Obtiene la dirección anterior de la pila.
        sUrl = Global._PagesStack.peek();

        // Checks the URL, notifies plugins through postMessage, then loads the page.
        Global.checkAppUrl(getApplicationContext(), sUrl);
        appView.postMessage("backToPreviousPage", sUrl);
        appView.loadUrl(sUrl);
        AMPLogManager.info("Navegación - Pantalla: " + sUrl);
    }

    private void discardNotification(int notId) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(notId);
    }

    /**
     * The dialog is posted to the handler so it is shown after the current work finishes. It
     * offers either deleting the database (mRestoreListener) or exiting (mFinishListener).
     */
    private void showRestoreDialog() {
        m_Handler = new Handler();
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertBuilder = UIHelper.createDialog(AmplusActivity.this);
                alertBuilder.setTitle(LanguageManager.getText("Warning")).setMessage(LanguageManager.getText("DatabaseInitError"));
                alertBuilder.setPositiveButton(LanguageManager.getText("RestoreDatabase"), mRestoreListener);
                alertBuilder.setNegativeButton(LanguageManager.getText("Exit"), mFinishListener);
                alertBuilder.create().show();
            }
        });
    }

    private void setupForegroundDispatch(final NfcAdapter adapter) {

        if (adapter == null)
            return;

        final Activity activity = this;

        // FLAG_ACTIVITY_SINGLE_TOP delivers tags to onNewIntent of this running instance instead
        // of starting a new one.
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, 0);

        IntentFilter[] filters = null;
        String[][] techList = new String[][]{
                new String[]{IsoDep.class.getName(), NfcA.class.getName(), NfcB.class.getName(), NfcF.class.getName(), NfcV.class.getName(), Ndef.class.getName(), NdefFormatable.class.getName(), MifareClassic.class.getName(), MifareUltralight.class.getName()}
        };

        try {
            IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
            IntentFilter tag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
            ndef.addDataType("*/*");
            filters = new IntentFilter[]{ndef, tech, tag};
        } catch (Exception e) {
            Log.e("TagDispatch", e.toString());
        }

        adapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);
    }

    private void stopForegroundDispatch(final NfcAdapter adapter) {
        if (adapter != null) {
            adapter.disableForegroundDispatch(this);
        }
    }

    private void registerExecuteJsReceiver() {
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app's process
        // reach the receiver; it is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mExecuteJsReceiver, new IntentFilter("com.obrovio.action.EXECUTE_JS"));
    }

    private void unregisterExecuteJsReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mExecuteJsReceiver);
    }
}
