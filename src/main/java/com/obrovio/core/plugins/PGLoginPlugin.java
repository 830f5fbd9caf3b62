/*
 * Handles the login screen of a Cordova app: it reads the typed user, password and client,
 * authenticates against the service or, when offline, against the local database, and then
 * prepares the session. Each JavaScript action is handed to the Cordova thread pool, so the
 * blocking steps (login task, confirm dialogs, downloads) run off the UI thread. A successful
 * online login compares the typed credentials with the stored ones and may wipe the previous
 * user's data. It then starts downloads of resources and applications, synchronization, push
 * registration and location tracking. Tracking waits for the location permission, which
 * onRequestPermissionResult completes.
 */
package com.obrovio.core.plugins;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.obrovio.core.R;
import com.obrovio.core.activities.Common;
import com.obrovio.core.activities.ConfigActivity;
import com.obrovio.core.activities.DownloadApplicationsActivity;
import com.obrovio.core.adapter.items.DownloadItem;
import com.obrovio.core.data.configuration.Synchronization;
import com.obrovio.core.data.html.CheckField;
import com.obrovio.core.data.html.Components;
import com.obrovio.core.data.html.PasswordField;
import com.obrovio.core.data.html.ScreenDefinition;
import com.obrovio.core.data.html.TextField;
import com.obrovio.core.fcm.FcmRegistrationIntentService;
import com.obrovio.core.globals.AppSettings;
import com.obrovio.core.globals.GeoLocationHelper;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.SoapExceptionHelper;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.AppSettingsManager;
import com.obrovio.core.managers.ApplicationDownloadManager;
import com.obrovio.core.managers.ApplicationStateManager;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.managers.EntityManager;
import com.obrovio.core.managers.FilesManager;
import com.obrovio.core.managers.InitDownloadManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.NetworkManager;
import com.obrovio.core.managers.PreferencesManager;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.core.managers.SynchroManager;
import com.obrovio.core.managers.SystemTimeManager;
import com.obrovio.core.managers.TrackingManager;
import com.obrovio.core.threads.SendDeviceInfoThread;
import com.obrovio.core.tracking.TrackingService;
import com.obrovio.core.util.DeviceUtil;
import com.obrovio.core.util.UIHelper;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.sgf.DevConfig;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.data.services.users.UserContract;
import com.obrovio.utils.serializer.JsonHelper;
import com.obrovio.webservice.objects.SoapException;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PGLoginPlugin extends BasePlugin {

    /**
     * Request code for the location permission; onRequestPermissionResult starts tracking only
     * when the result carries this code.
     */
    private static final int CODE_PERSMISSION_LOCATION = 1000;
    final String TAG = "PGLoginPlugin";
    /**
     * Preference keys; REMEMBER_CREDENTIALS_PREFERENCE decides whether getCredentials returns the
     * stored login to the form.
     */
    final String STORED_CREDENTIALS_PREFERENCE = "storedCredentials";
    final String REMEMBER_CREDENTIALS_PREFERENCE = "rememberCredentials";


    /**
     * Returns true only for the four known actions, so Cordova reports any other action as
     * unhandled. The work runs on the thread pool, so this try only catches failures raised while
     * dispatching; they are reported through error and the method then returns false.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

        Log.d("Plugin", action);

        try {
            if (action.equals("checkLogin")) {
                processLogin(action, args, callbackContext);
                return true;
            }
            else if (action.equals("OpenConfiguration")) {
                openConfiguration(action, args, callbackContext);
                return true;
            } else if (action.equals("GetCredentials")) {
                getCredentials(action, args, callbackContext);
                return true;

            } else if (action.equals("ChangeRememberCredentials")) {
                changeRememberCredentials(action, args, callbackContext);
                return true;

            }
        } catch (Exception ex) {
            error(callbackContext, action, ex);
        }
        return false;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        // Tracking starts when fine location appears among the permissions, the first grant result
        // is granted and the request code matches.
        for(int i = 0; i<permissions.length; i++) {
            if(permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION) &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == CODE_PERSMISSION_LOCATION) {
                startTracking();
            }
        }
    }

    /**
     * Runs on the thread pool because the login blocks on its task and on confirm dialogs. With no
     * arguments nothing is sent back to the callback.
     */
    private void processLogin(final String action, final JSONArray args, final CallbackContext callbackContext) {

        cordova.getThreadPool().execute(new Runnable() {

            @Override
            public void run() {
                if (args.length() > 0) {
                    try {
                        String jsonScreen = args.getString(0);
                        showProgressDialog(LanguageManager.getText("AuthenticationTitle"),
                                LanguageManager.getText("AuthenticationMessage"));

                        Credentials credentials;

                        ScreenDefinition screenDefinition = JsonHelper.fromJson(jsonScreen, ScreenDefinition.class);
                        // The array order is fixed by getLoginParams: 0 user, 1 password, 2
                        // client, 3 the remember flag as text.
                        String[] loginParams = getLoginParams(screenDefinition.getComponents());

                        // A configured default client always replaces whatever client the form
                        // sent.
                        if(!TextUtils.isEmpty(Global._DefaultClient)) {
                            loginParams[2] = Global._DefaultClient;
                        }

                        credentials = new Credentials(loginParams[0],
                                loginParams[1],
                                loginParams[2]);

                        // parseBoolean gives false for an empty or missing check value, so the
                        // preference is switched off unless the box sent "true".
                        boolean rememberCredentials = Boolean.parseBoolean(loginParams[3]);
                        PreferencesManager.putBooleanPreference(getActivity(), REMEMBER_CREDENTIALS_PREFERENCE, rememberCredentials);

                        PluginResult result = processLogin(credentials);
                        callbackContext.sendPluginResult(result);

                    } catch (Exception e) {
                        error(callbackContext, action, e);
                    }
                }
            }
        });

    }

    /**
     * Starts as OK and is replaced on each path. Empty fields give an error without touching the
     * network or database. Online login needs the network and the loginOffline preference off;
     * otherwise the local database validates the credentials. The progress dialog is dismissed on
     * every return.
     */
    private PluginResult processLogin(Credentials credentials) {

        PluginResult result = new PluginResult(PluginResult.Status.OK);
        String login = credentials.getLogin();
        String password = credentials.getPassword();
        String client = credentials.getClient();

        if (!login.equals("") && !password.equals("") && !client.equals("")) {
            boolean loginOffline = PreferencesManager.getBooleanPreference(getActivity(),
                    "loginOffline",
                    false);

            // Online path. Any failure of the login task returns early, so neither the session
            // setup nor the UTC date request happen.
            if (!loginOffline && NetworkManager.isNetworkAvailable(getActivity())) {
                try {
                    AMPLogManager.info("Login - Inicio de autenticación: " + credentials.getLogin() + "/*/" + credentials.getClient());

                    doLogin(credentials);

                    AMPLogManager.info("Login - Autenticación satisfactoria");

                } catch (InterruptedException e) {
                    dismissProgressDialog();
                    return new PluginResult(PluginResult.Status.ERROR, e.getMessage());

                } catch (ExecutionException e) {
                    dismissProgressDialog();
                    return new PluginResult(PluginResult.Status.ERROR, e.getMessage());

                } catch (CancellationException e) {
                    dismissProgressDialog();
                    return new PluginResult(PluginResult.Status.NO_RESULT);

                } catch (Exception e) {
                    dismissProgressDialog();
                    String errorMessage = getLoginErrorMessage(e);
                    String logMessage = Global.getStackTraceLog("Login - Autenticación fallida: ", e);
                    AMPLogManager.error(logMessage);
                    return new PluginResult(PluginResult.Status.ERROR, errorMessage);
                }
                // The credentials are taken as current before compareCredentials, which may still
                // end with NO_RESULT or ERROR if the user declines the change or the pending send
                // fails.
                Global._Credentials = credentials;

                ApplicationStateManager.saveCredentials(getActivity().getApplicationContext());

                PreferencesManager.putBooleanPreference(getActivity(), "isEnroll", true);

                // Must read the stored credentials before saveLogin below overwrites them;
                // otherwise a user change would never be detected.
                result = compareCredentials(credentials, Global.getDatabaseManager().getCredentials());
                // Status is compared by ordinal because getStatus returns an int. Only OK goes on
                // to set up the session.
                if (result.getStatus() == PluginResult.Status.OK.ordinal()) {
                    saveLogin(credentials);
                    setProfileClient(credentials.getClient());
                    getUsersList();

                    // Failure to start the device info thread is logged and does not stop the
                    // login.
                    try {
                        if (!SendDeviceInfoThread.isEnabled()) {
                            SendDeviceInfoThread.start(getActivity().getApplicationContext());
                        }
                    } catch (Exception e) {
                        AMPLogManager.trace(e.getLocalizedMessage());
                        e.printStackTrace();
                    }

                    downloadResources();
                    downloadApplications();
                    startSynchro();
                    FcmRegistrationIntentService.register(getActivity().getApplicationContext());

                    // false means online, so the tracking configuration is fetched from the
                    // service first.
                    initTracking(false);
                }
            }
            else {
                // Offline path, validated only against the local database. Unlike the online path,
                // it does not compare users, download anything or register for push, and tracking
                // keeps the saved configuration.
                boolean isValidCredentials = doLoginOffline(credentials);
                String logText;
                if(isValidCredentials) {
                    Global._Credentials =credentials;

                    ApplicationStateManager.saveCredentials(getActivity().getApplicationContext());

                    result = new PluginResult(PluginResult.Status.OK);
                    logText = "Login offline";

                    setProfileClient(credentials.getClient());
                    startSynchro();
                    initTracking(true);
                }
                else {
                    AMPLogManager.warn("Login offline");
                    result = new PluginResult(PluginResult.Status.ERROR, LanguageManager.getText("CredentialsDontMatch"));
                    logText = String.format("Las credenciales no coinciden: %s/*/%s", login, client);
                }
                Log.w(TAG, logText);
                AMPLogManager.warn(logText);
            }

            // Reached after both online success and any offline attempt; it runs on its own thread
            // and does not delay the result.
            requestSystemUtcDate();
        }
        else {
            result = new PluginResult(PluginResult.Status.ERROR, "Hay campos vacíos");
        }
        dismissProgressDialog();
        return result;
    }

    private void openConfiguration(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // optInt returns 0 when no argument is given, so the type defaults to 0 before
                    // the cast to short.
                    openConfiguration(callbackContext, (short) args.optInt(0));
                } catch (Exception e) {

                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * The activity is started on the UI thread with the EXIT request code, so its result comes
     * back to this plugin. The callback succeeds right away, without waiting for the screen to
     * open.
     */
    private void openConfiguration(CallbackContext callbackContext, final short type) {
        final Activity activity = getActivity();
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Intent intent = new Intent(activity, ConfigActivity.class);
                intent.putExtra("type", type);
                cordova.startActivityForResult(PGLoginPlugin.this, intent, Common.RequestCodes.EXIT);
                activity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
            }
        });
        callbackContext.success();
    }

    private void getCredentials(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {

            @Override
            public void run() {
                try {
                    getCredentials(callbackContext);
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * Stored login, password and client are returned only when the remember preference is on and
     * credentials exist; otherwise they stay empty. The default client, when set, is returned in
     * every case.
     */
    private void getCredentials(CallbackContext callbackContext) throws JSONException {
        Credentials credentials = Global.getDatabaseManager().getCredentials();
        boolean rememberCredentials = PreferencesManager.getBooleanPreference(getActivity(), REMEMBER_CREDENTIALS_PREFERENCE, false);

        String user = "";
        String password = "";
        String client = "";
        if(rememberCredentials && credentials != null) {
            user = credentials.getLogin();
            password = credentials.getPassword();
            client = credentials.getClient();
        }

        if(!TextUtils.isEmpty(Global._DefaultClient)) {
            client = Global._DefaultClient;
        }

        JSONObject userCredentials = new JSONObject();
        userCredentials.put("user", user);
        userCredentials.put("password", password);
        userCredentials.put("client", client);
        userCredentials.put("remember", rememberCredentials);
        callbackContext.success(userCredentials);
    }

    private void changeRememberCredentials(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // Unlike processLogin, a call without arguments is answered with an
                // insufficient-parameters reply.
                if(args.length() > 0) {
                    try {
                        String json = args.getString(0);
                        CheckField checkField = JsonHelper.fromJson(json, CheckField.class);
                        changeRememberCredentials(callbackContext, checkField);
                    } catch (Exception e) {
                        error(callbackContext, action, e);
                    }
                }
                else {
                    sendInsuficientParams(callbackContext);
                }
            }
        });
    }

    /**
     * A field with another id leaves the value empty, which parses as false. Only false is written
     * here; turning the preference on happens in processLogin when the form is submitted.
     */
    private void changeRememberCredentials(CallbackContext callbackContext, CheckField checkField) {
        String value = "";
        boolean rememberCredentials;
        if(checkField.getId().equals("chRemember")) {
            value = checkField.getValue().toString();
        }

        rememberCredentials = Boolean.parseBoolean(value);

        if(!rememberCredentials) {
            PreferencesManager.putBooleanPreference(getActivity(), REMEMBER_CREDENTIALS_PREFERENCE, rememberCredentials);
        }

        callbackContext.success();
    }

    /**
     * Fields with unknown ids are ignored and missing ones stay empty. User and client are
     * trimmed, the password is kept as typed. If an id repeats, the last field wins.
     */
    private String[] getLoginParams(Components component) {
        String user = "";
        String password = "";
        String client = "";
        String rememberCredentialsString = "";

        TextField[] textFields = component.getTextfield();

        for (TextField item : textFields) {
            if (item.getId().equals("txtUser")) {
                user = item.getValue().trim();
            }
            else if (item.getId().equals("txtClient")) {
                client = item.getValue().trim();
            }
        }

        PasswordField[] passwordFields = component.getPassword();
        for(PasswordField item : passwordFields)
        {
            if(item.getId().equals("txtPass"))
            {
                password = item.getValue();
            }
        }

        CheckField[] checks = component.getCheckfield();
        for (CheckField item : checks) {
            if (item.getId().equals("chRemember")) {
                rememberCredentialsString = item.getValue();
            }
        }
        return new String[] {user, password, client, rememberCredentialsString};

    }

    /**
     * synchronized so two exit requests cannot show overlapping confirm dialogs. The app closes
     * only when the confirm result is 1.
     */
    @Override
    protected synchronized void exit() {
        showConfirmDialog(LanguageManager.getText("CloseApplicationTitle"),
                LanguageManager.getText("CloseApplicationMessage"));
        if (getConfirmResult() == 1) {
            super.exit();
        }
    }

    /**
     * A null token leaves the previous Global._Token in place. Service and IO failures propagate
     * to LoginTask, which returns them to doLoginTask.
     */
    private void login(String user, String password, String client) throws SoapException, IOException {
        Credentials credentials = new Credentials(user, password, client);
        SecurityToken token = ServiceManager.doLoginNew(credentials);
        if(token != null) {
            Global._Token = token;
        }
    }

    private boolean doLoginOffline(Credentials credentials) {
        DatabaseManager databaseManager = Global.getDatabaseManager();
        return databaseManager.login(credentials.getLogin(), credentials.getPassword(), credentials.getClient());
    }

    /**
     * Login and client are compared ignoring case, and an empty stored value never counts as
     * different. Example: stored "User1"/"ClientA" against typed "user1"/"clienta" gives false;
     * stored "user1"/"clientA" against "user1"/"clientB" gives true. With nothing stored the
     * result is always false.
     */
    private boolean areDifferentCredentials(Credentials entered, Credentials lastLogin)
    {
        String lastLogin__Username = "";
        String lastLogin_ClientName = "";
        String actualLogin__Username = "";
        String actualLogin_ClientName = "";

        if(entered != null) {
            actualLogin__Username = entered.getLogin().toLowerCase();
            actualLogin_ClientName = entered.getClient().toLowerCase();
        }

        if (lastLogin != null) {
            lastLogin__Username = lastLogin.getLogin().toLowerCase();
            lastLogin_ClientName = lastLogin.getClient().toLowerCase();
        }

        return (lastLogin__Username.length() > 0 && !lastLogin__Username.equals(actualLogin__Username)) ||
                (lastLogin_ClientName.length() > 0 && !lastLogin_ClientName.equals(actualLogin_ClientName));
    }

    /**
     * Returns OK without asking when the user is unchanged. When the user differs, lastLogin is
     * known to be non-null, because a difference needs a non-empty stored login or client.
     * Declining either dialog gives NO_RESULT.
     */
    private PluginResult compareCredentials(Credentials entered, Credentials lastLogin) {
        PluginResult result = new PluginResult(PluginResult.Status.OK);
        boolean areDifferentCredentials = areDifferentCredentials(entered, lastLogin);

        if(!areDifferentCredentials)
            return result;

        showConfirmDialog(LanguageManager.getText("ChangeUserMessageTitle"), LanguageManager.getText("ChangeUserMessageText"));
        if (getConfirmResult() == 1) {

            // validar envios pendientes
            if (EntityManager.getDataPendingCount() > 0) {
                Log.d("Envío de datos", "Hay datos pendientes de enviar");

                // Pending data is sent under the previous user's credentials before that user's
                // data is deleted. If the send fails, the result is an error and the user is not
                // changed.
                showConfirmDialog(LanguageManager.getText("PendingDataSendTilte"), LanguageManager.getText("PendingDataSend"));
                if (getConfirmResult() == 1) {
                    dismissProgressDialog();
                    try {
                        doSyncSend(lastLogin);

                        AMPLogManager.info("Login - Sincronización de envíos pendientes realizada");
                        changeUser(entered, lastLogin.getClient());

                        return new PluginResult(PluginResult.Status.OK);

                    } catch (Exception e) {
                        String errorMessage = getLoginErrorMessage(e);
                        result = new PluginResult(PluginResult.Status.ERROR, errorMessage);
                        String logMessage = Global.getStackTraceLog("Login - Sincronización de envíos pendientes fallida", e);
                        AMPLogManager.error(logMessage);

                    } finally {
                        dismissProgressDialog();
                    }
                } else {
                    dismissProgressDialog();
                    result = new PluginResult(PluginResult.Status.NO_RESULT);
                }
            } else {
                changeUser(entered, lastLogin.getClient());
            }
        } else {
            result = new PluginResult(PluginResult.Status.NO_RESULT);
        }

        return  result;
    }

    /**
     * Clears the cached entities, the database and the previous client's data, and saves the new
     * credentials last, after the cleanup.
     */
    private void changeUser(Credentials credentials, String lastLoginClientName) {
        Global._Entities = null;
        Log.d("Cambio de usuario", "Borrado de los datos del último usuario/cliente");
        Global.cleanDatabase(false);
        Global.deleteClientData(lastLoginClientName);
        saveLogin(credentials);

        AMPLogManager.info("Login - Cambio de usuario");
    }

    /**
     * Users are fetched from the service only when the local list is null or empty. A failed fetch
     * is only logged, so login still succeeds.
     */
    private void getUsersList() {
        DatabaseManager databaseManager = Global.getDatabaseManager();
        ArrayList<UserContract> userList = databaseManager.getUserList();
        if(userList == null || userList.size() == 0) {
            try {
                ArrayList users = ServiceManager.getClientUsers();
                databaseManager.insertUsers(users);
                AMPLogManager.info("Login - Petición de usuarios satisfactoria. Nº de usuarios: " + String.valueOf(users.size()));
            } catch (Exception e) {
                String errorMessage = getLoginErrorMessage(e);
                String logMessage = Global.getStackTraceLog("Login - Petición de usuarios fallida ", e);
                AMPLogManager.error(logMessage);
            }
        }
    }

    /**
     * Instala los recursos de plataforma, idioma y cliente y carga el idioma instalado.
     */
    private void downloadResources() {
        // Only the callbacks are set here; the download is started by download() and its result
        // arrives through them.
        InitDownloadManager manager = InitDownloadManager.getInstance(getActivity().getApplicationContext());
        manager.setOnDownloadCallback(new InitDownloadManager.OnDownloadCallback() {
            @Override
            public void onSuccess() {
                Global.loadLanguages();
            }

            @Override
            public void onError(Exception e) {
                AMPLogManager.error(Global.getStackTraceLog("Login - Descarga de recursos fallida", e));
            }
        });
        manager.download();
    }

    /**
     * Descarga las aplicaciones del usuario mostrando su progreso en DownloadApplicationsActivity.
     */
    private void downloadApplications() {
        // The list of applications is fetched first. If that fails, the error is logged and the
        // download screen is never opened.
        final Context context = getActivity().getApplicationContext();
        final ApplicationDownloadManager manager = ApplicationDownloadManager.getInstance(context);
        final ArrayList<ApplicationVersion> apps;
        try {
            apps = manager.downloadApplications();
        } catch (Exception e) {
            AMPLogManager.error(Global.getStackTraceLog("Login - Descarga de aplicaciones fallida", e));
            return;
        }

        // Each screen item starts at progress 0 and carries the application id, which
        // sendUpdateItem uses to find it later.
        DownloadItem[] items = new DownloadItem[apps.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = new DownloadItem("", apps.get(i).getName(), 0, "", apps.get(i).getIdApplication().getLong());
        }
        Intent intent = new Intent(context, DownloadApplicationsActivity.class);
        intent.putExtra("DownloadItems", items);
        manager.setOnProcessDownloadListener(new DownloadItemsUpdater(context));
        manager.setOnDownloadCallback(new ApplicationDownloadManager.OnDownloadCallback() {
            @Override
            public void onSuccess(ApplicationVersion applicationVersion) {
                sendUpdateItem(context, applicationVersion, 100, LanguageManager.getText("DownloadCompleted"));
                sendUpdateItem(context, null, 0, null);
            }

            @Override
            public void onError(ApplicationVersion applicationVersion, Exception ex) {
                AMPLogManager.error(Global.getStackTraceLog("Login - Descarga de la aplicación " + applicationVersion.getName() + " fallida", ex));
                sendUpdateItem(context, applicationVersion, -1, LanguageManager.getText("DownloadError"));
                sendUpdateItem(context, null, 0, null);
            }
        });
        manager.setOnDownloadCompleteCallback(new ApplicationDownloadManager.OnDownloadCompleteCallback() {
            @Override
            public void onComplete() {
                // Closes the download screen once every application has been processed.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Common.Actions.ACTION_CLOSE));
            }
        });

        // La descarga empieza con la pantalla ya visible, para que reciba todas las actualizaciones
        final Application application = getActivity().getApplication();
        // Registered before startActivity, so the screen's first resume is not missed. The
        // callback removes itself on that resume, so later resumes of the screen do not start the
        // download again.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                if (activity instanceof DownloadApplicationsActivity) {
                    application.unregisterActivityLifecycleCallbacks(this);
                    manager.downloadApplications(apps);
                }
            }

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            public void onActivityStarted(Activity activity) {}

            public void onActivityPaused(Activity activity) {}

            public void onActivityStopped(Activity activity) {}

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            public void onActivityDestroyed(Activity activity) {}
        });
        getActivity().startActivity(intent);
    }

    /**
     * Actualiza el elemento de la aplicación en la pantalla de descargas (progreso negativo: sin
     * cambio; descripción nula: sin cambio). Sin aplicación pasa a la siguiente.
     */
    private static void sendUpdateItem(Context context, ApplicationVersion app, int progress, String description) {
        Intent intent = new Intent(Common.Actions.ACTION_UPDATE_ITEM);
        // EXTRA_NEXT_APP is true only when no application is given; in that case no id is added.
        intent.putExtra(Common.Extras.EXTRA_NEXT_APP, app == null);
        if (app != null)
            intent.putExtra(Common.Extras.EXTRA_APP_ID, app.getIdApplication().getLong());
        intent.putExtra(Common.Extras.EXTRA_PROGRESS, progress);
        intent.putExtra(Common.Extras.EXTRA_DESCRIPTION, description);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Pasa el progreso de cada aplicación a la pantalla de descargas.
     */
    private static class DownloadItemsUpdater implements ApplicationDownloadManager.OnProcessDownloadListener {
        /**
         * Application context taken at construction, so updates do not hold on to the activity.
         */
        private final Context mContext;

        DownloadItemsUpdater(Context context) {
            mContext = context;
        }

        /**
         * -1 keeps the current progress on screen and only changes the text.
         */
        public void onBeginDownloadApp(ApplicationVersion applicationVersion) {
            sendUpdateItem(mContext, applicationVersion, -1, LanguageManager.getText("DownloadingApplication"));
        }

        public void onFinishDownloadApp(ApplicationVersion applicationVersion) {}

        public void onBeginGetPackage(ApplicationVersion applicationVersion) {}

        public void onFinishGetPackage(ApplicationVersion applicationVersion) {}

        public void onBeginDownloadPackage(ApplicationVersion applicationVersion) {}

        /**
         * Truncated to an int: 57.9 becomes 57. Description null leaves the text as it is.
         */
        public void onProgressDownloadPackage(ApplicationVersion applicationVersion, double porc) {
            sendUpdateItem(mContext, applicationVersion, (int) porc, null);
        }

        public void onFinishDownloadPackage(ApplicationVersion applicationVersion) {}

        /**
         * Shows the name of the entity being stored, with progress unchanged.
         */
        public void onBeginSaveData(ApplicationVersion applicationVersion, EntityVersion entityVersion, int entitiesCount) {
            sendUpdateItem(mContext, applicationVersion, -1, LanguageManager.getText("SavingData") + " " + entityVersion.getName());
        }

        public void onSaveData(ApplicationVersion applicationVersion, EntityVersion entityVersion, int entitiesCount, int registers, int actualRegister, int actualPage) {}

        public void onFinishSaveData(ApplicationVersion applicationVersion, EntityVersion entityVersion, int entitiesCount) {}
    }

    /**
     * Inicia la sincronización automática si la configuración la pide y no está en marcha.
     */
    private void startSynchro() {
        // The running check keeps a second login from starting another synchronization.
        if (Global._Config.getSynchronization().getType() == Synchronization.SyncronizationType.Automatic && !SynchroManager.isRunning()) {
            SynchroManager.start(getActivity().getApplicationContext(), true);
        }
    }

    /**
     * The profile in memory is updated even when saving it to a file fails; the failure is only
     * logged.
     */
    private void setProfileClient(String clientName) {
        Global._Profile.setCostumerName(clientName);
        try {
            FilesManager.saveProfile(Global._Profile);
        } catch (IOException e) {
            e.printStackTrace();
            AMPLogManager.trace(e.getMessage());
        }
    }

    /**
     * Starts from the saved tracking configuration as a fallback. Offline or without a network
     * nothing is fetched and the saved configuration stays as it is.
     */
    private void retrieveAndSaveTrackingConfig(boolean loginOffline) {
        if(!loginOffline && NetworkManager.isNetworkAvailable(getActivity().getApplicationContext())) {
            DevConfig trackingConfig = Global._Config.getTrackingConfig();
            try {
                trackingConfig = ServiceManager.getTrackingConfig(DeviceUtil.getDeviceID(getActivity()));
            } catch (Exception e) {
                String errorMessage = getLoginErrorMessage(e);
                // When the fault text reports the device as missing, the device is registered with
                // the fleet settings; without them a config with mode None is used. Any other
                // error keeps the saved config, which is then saved again.
                if(e instanceof SoapException && (((SoapException) e).getFault().getFaultString().contains("No existe el dispositivo"))) {
                    AppSettings.Fleet fleetSettings = AppSettingsManager.getInstance(getActivity()).getFleet();
                    if(fleetSettings != null)
                    {
                        trackingConfig = TrackingManager.registerSGFDevice(
                                fleetSettings.getMode(),
                                fleetSettings.getTrace(),
                                fleetSettings.getSend());
                    }
                    else {
                        trackingConfig = new DevConfig(-1, -1, DevConfig.DevConfigMode.None, "");
                    }
                }
                AMPLogManager.error("Login - Petición de configuración de tracking fallida. Error: " + errorMessage);
            }

            // Saved only when non-null, since registration may return null.
            if(trackingConfig != null) {
                Global._Config.setTrackingConfig(trackingConfig);

                Global.saveConfig(getActivity().getApplicationContext());
                AMPLogManager.info("Login - Configuración de tracking: " + trackingConfig.toString());
            }
        }
        else {
            AMPLogManager.error("Login - Petición de configuración de tracking sin conexión");
        }
    }

    /**
     * The configuration is settled before startTracking reads its mode. Without permission,
     * tracking starts later from onRequestPermissionResult.
     */
    private void initTracking(boolean loginOffline) {
        retrieveAndSaveTrackingConfig(loginOffline);

        if(hasLocationPermission()) {
            startTracking();
        }
        else {
            requestLocationPermission(CODE_PERSMISSION_LOCATION);
        }
    }

    private void startTracking() {
        // Mode None means no tracking. Stopping the service before starting it again makes it
        // restart with the current configuration.
        if(Global._Config.getTrackingConfig().getMode() != DevConfig.DevConfigMode.None) {
            getActivity().stopService(new Intent(getActivity(), TrackingService.class));
            getActivity().startService(new Intent(getActivity(), TrackingService.class));
            cordova.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Checked on the UI thread because the GPS warning is a dialog.
                    boolean locationProviderStatus = GeoLocationHelper.isProviderEnabled(getActivity().getApplicationContext(), LocationManager.GPS_PROVIDER);
                    if(!locationProviderStatus){
                        showGPSAlertDialog(getActivity());
                    }
                }
            });
        }
    }

    private boolean hasLocationPermission() {
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Built on the UI thread because it creates a dialog. The rationale dialog's accept button
     * asks for the same permission with the same request code; cancel does nothing.
     */
    private void requestLocationPermission(final int requestCode) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                DialogInterface.OnClickListener onAccept = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, requestCode);
                    }
                };
                AlertDialog rationaleDialog = UIHelper.createConfirmDialog(getActivity(), LanguageManager.getText("DeniedLocationPermissionTitle"),
                        LanguageManager.getText("DeniedLocationPermissionMessage"),
                        LanguageManager.getText("Continue"), onAccept, LanguageManager.getText("Cancel"), null);
                requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, requestCode, rationaleDialog, null);
            }
        });
    }

    /**
     * These stored credentials are what compareCredentials and getCredentials read on the next
     * login.
     */
    private void saveLogin(Credentials credentials) {
        Global.getDatabaseManager().insertCredentials(credentials.getLogin(), credentials.getPassword(), credentials.getClient());
    }

    /**
     * Service faults are mapped by error code to localized texts, and unknown codes use the
     * service's own message. Network exceptions are matched by exact class, so a subclass not
     * listed, such as another IOException type, keeps its raw message. A null message falls back
     * to the class name.
     */
    private String getLoginErrorMessage(Exception ex) {
        String message = ex.getMessage();
        if (SoapExceptionHelper.isSoapException(ex)) {
            SoapExceptionHelper.ServiceError serviceError = SoapExceptionHelper.getError((SoapException) ex);
            int errorCode = serviceError.getCode();
            if(errorCode == SoapExceptionHelper.ServiceErrorCode.ClientNotFound.value)
                message = LanguageManager.getText("ClientNotFound");
            else if(errorCode == SoapExceptionHelper.ServiceErrorCode.DeviceNotAuthorized.value)
                message = LanguageManager.getText("DeviceAccessNotAuthorized");
            else if(errorCode == SoapExceptionHelper.ServiceErrorCode.IncorrectCredentials.value)
                message = LanguageManager.getText("IncorrectUserOrPassword");
            else if(errorCode == SoapExceptionHelper.ServiceErrorCode.EnrollingLimitReached.value)
                message = LanguageManager.getText("EnrollingLimitReached");
            else
                message = serviceError.getMessage();
        } else if (ex.getClass().equals(SocketTimeoutException.class) || ex.getClass().equals(ConnectException.class)) {
            message = LanguageManager.getText("TimeoutError");
        } else if (ex.getClass().equals(IOException.class) ||
                ex.getClass().equals(FileNotFoundException.class) ||
                ex.getClass().equals(UnknownHostException.class) ||
                ex.getClass().equals(EOFException.class)) {
            message = LanguageManager.getText("EndpointNotFound");
        } else if (ex.getClass().equals(SSLHandshakeException.class)) {
            message = LanguageManager.getText("SSLHandshakeError");
        }

        return message != null ? message : ex.getClass().getName();
    }

    private String getLogExceptionText(String tit, Exception ex) {
        return String.format("- %s - Exception: %s - Message: %s", tit, ex.getClass().toString(), ex.getMessage());
    }

    /**
     * OK opens the device location settings; Cancel only closes the dialog.
     */
    private static void showGPSAlertDialog(final Context context) {
        AlertDialog.Builder alertDialogBuilder= UIHelper.createDialog(context);

        alertDialogBuilder.setTitle(LanguageManager.getText("GPSDisabled"))
                .setMessage(LanguageManager.getText("EnableGPSQuestion"))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(LanguageManager.getText("OK"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        GeoLocationHelper.openLocationSettings(context);
                    }
                })
                .setNegativeButton(LanguageManager.getText("Cancel"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        AlertDialog alertDialog= alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Returns the exception instead of throwing it, so doLoginTask can rethrow it with its type. A
     * null result means the login succeeded.
     */
    class LoginTask extends AsyncTask<Credentials, Void, Exception> {
        @Override
        protected Exception doInBackground(Credentials... params) {
            Credentials credentials = params[0];
            try {
                PGLoginPlugin.this.login(credentials.getLogin(), credentials.getPassword(), credentials.getClient());
                return null;
            }
            catch (Exception ex){
                return ex;
            }
        }
    }

    /**
     * The dialog is shown before the task runs, so cancelling it can reach the task.
     */
    private void doLogin(Credentials credentials) throws CancellationException, SoapException, IOException, InterruptedException, ExecutionException {
        LoginTask task = new LoginTask();
        showLoginProgressDialog(task);
        doLoginTask(task, credentials);
    }

    private void doLoginTask(LoginTask task, Credentials credentials) throws SoapException, IOException, InterruptedException, ExecutionException, CancellationException {
        // get blocks the calling thread-pool thread until the task ends, or throws
        // CancellationException if the dialog cancelled it.
        Exception exception = task.execute(credentials).get();
        if(exception != null) {
            // Exact class match, so a SoapException subclass is not rethrown as SoapException.
            // Checked exceptions that are neither SOAP nor IO are wrapped in a RuntimeException.
            if(exception.getClass().equals(SoapException.class))
                throw (SoapException) exception;
            else if(exception instanceof IOException)
                throw (IOException) exception;
            else if(exception instanceof RuntimeException)
                throw (RuntimeException) exception;
            else
                throw new RuntimeException(exception.getMessage(), exception);
        }
    }

    private void showLoginProgressDialog(final LoginTask task) {
        showProgressDialog(LanguageManager.getText("AuthenticationTitle"),
                LanguageManager.getText("AuthenticationMessage"),
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        task.cancel(true);
                    }
                });
    }

    /**
     * Runs on its own thread so the login result is not delayed; any failure is only logged.
     */
    private void requestSystemUtcDate() {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    SystemTimeManager manager = SystemTimeManager.getInstance(getActivity().getApplicationContext());
                    manager.fetchAndStoreSystemUtcDate();
                } catch (Exception ex) {
                    String errorMessage = "PGLogin - requestSystemUtcDate - " + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName());
                    AMPLogManager.error(errorMessage);
                }
            }
        });
        thread.start();
    }



    /**
     * Sends pending data for the given credentials and returns any failure instead of throwing it,
     * like LoginTask.
     */
    class SyncSendTask extends AsyncTask<Credentials, Void, Exception> {
        @Override
        protected Exception doInBackground(Credentials... params) {
            Credentials credentials = params[0];
            try {
                SynchroManager.syncSend(getActivity().getApplicationContext(), credentials);
                return null;
            }
            catch (Exception ex){
                return ex;
            }
        }
    }

    /**
     * Same blocking pattern as doLogin: a cancellable dialog, then a wait for the task's result.
     */
    private void doSyncSend(Credentials credentials) throws CancellationException, SoapException, IOException, InterruptedException, ExecutionException {
        SyncSendTask task = new SyncSendTask();
        showSyncSendProgressDialog(task);
        doSyncSendTask(task, credentials);
    }

    private void doSyncSendTask(SyncSendTask task, Credentials credentials) throws SoapException, IOException, InterruptedException, ExecutionException, CancellationException {
        // Rethrows the task's failure with the same mapping as doLoginTask, so compareCredentials
        // can show a localized error.
        Exception exception = task.execute(credentials).get();
        if(exception != null) {
            if(exception.getClass().equals(SoapException.class))
                throw (SoapException) exception;
            else if(exception instanceof IOException)
                throw (IOException) exception;
            else if(exception instanceof RuntimeException)
                throw (RuntimeException) exception;
            else
                throw new RuntimeException(exception.getMessage(), exception);
        }
    }

    /**
     * Cancelling this dialog cancels the send, and the waiting get then throws
     * CancellationException, which compareCredentials treats as a failed send.
     */
    private void showSyncSendProgressDialog(final SyncSendTask task) {
        showProgressDialog(LanguageManager.getText("Data"),
                LanguageManager.getText("PendingDataProgress"),
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        task.cancel(true);
                    }
                });
    }
}
