package com.obrovio.core;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.obrovio.core.globals.AppSettings;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.AppSettingsManager;
import com.obrovio.core.managers.ApplicationStateManager;
import com.obrovio.core.managers.AssetFilesManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.PreferencesManager;
import com.obrovio.core.managers.VersionManager;
import com.obrovio.core.push.PushManager;
import com.obrovio.core.util.DeviceUtil;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.core.util.NotificationHelper;
import com.obrovio.core.util.PermissionHelper;
import com.obrovio.core.util.UIHelper;
import com.obrovio.data.Configuration;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class Init {

    static Handler mHandler;

    public static boolean loadSettings(final Context context) {

        try {
            AppSettings appSettings = AppSettingsManager.getInstance(context).load();

            try {
                checkSettings(appSettings);
            } catch (Exception ex) {
                AMPLogManager.error(ex.getMessage());
                showAlertDialog(context, "Error de configuración", ex.getMessage(), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (context instanceof Activity) {
                            ((Activity) context).finish();
                        }
                    }
                });
                return false;
            }

            setContext(context);
            setRootDirectoryName(context, appSettings.getDirectoryName(), appSettings.isInDataDir());
            setDbEncrypted(appSettings.isDbEncrypted());
            setOrientation(appSettings.getOrientation());
            setAppCode(appSettings.getAppCode());
            setPushSenderId(appSettings.getPushSenderId());
            setNonDeleteEntities(appSettings.getNonDeleteEntities());
            setDefaultClient(appSettings.getDefaultClient());
            setUseDatetimeOffset(appSettings.isUseDatetimeOffset());
            setUiVersion(appSettings.getUiVersion());
            setDefaultLanguageId(appSettings.getDefaultLanguageId());
            setWithAntiFilter(appSettings.isWithAntiFilter());
            setDeviceId(DeviceUtil.getDeviceID(context));
            setConnectionParams(appSettings.getConnectionParams());
            return true;
        } catch (Exception ex) {
            AMPLogManager.error(Global.getStackTraceLog("Ocurrió un error al leer el fichero de configuración inicial", ex));
            showAlertDialog(context, "Error de configuración", "Ocurrió un error al leer el fichero de configuración inicial", new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                }
            });
            return false;
        }
    }

    public static void loadResources(Context context) throws IOException {
        // Carga la configuración de la solución.
        Global.loadConfig(context);

        // Carga la lista de idiomas de la solución.
        Global.loadLanguages();

        // Comprueba que el idioma configurado es válido.
        Global.checkLanguage(context);

        // Configura el idioma de la aplicación.
        Global.configureLocale(context);
    }

    public static void run(Activity activity) {
        // Crea/Actualiza la tabla Version.
        configureVersion(activity.getApplicationContext());

        copyAssetFiles(activity);
    }

    public static boolean initialize(Context context) {
        if (hasPermissions(context)) {
            // Lee e inicializa parámetros generales; con ajustes no válidos solo queda el aviso de error
            if (!loadSettings(context)) {
                return false;
            }
            // Obtiene variables de preferencias
            loadPreferences(context);
            // Cambia al directorio de trabajo
            moveAppDir(context);
            // Crea (si no existe) la base de datos.
            initDB(context);

            ApplicationStateManager.init(context);

            try {
                loadResources(context);
            } catch (IOException ex) {
                AMPLogManager.error(ex.getMessage());
            }
        }

        NotificationHelper.createMessagingNotificationChannel(context);
        NotificationHelper.createTrackingNotificationChannel(context);
        NotificationHelper.createRecordingNotificationChannel(context);
        NotificationHelper.createSyncNotificationChannel(context);
        return true;
    }

    private static boolean hasPermissions(Context context) {
        return PermissionHelper.hasPermission(context, Manifest.permission.READ_PHONE_STATE) &&
                PermissionHelper.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Comprueba que los parámetros obligatorios del settings no estén vacios.
     *
     * @param appSettings El objeto con las características de la app.
     */
    private static void checkSettings(AppSettings appSettings) throws Exception {
        if (appSettings.getDirectoryName() == null || appSettings.getDirectoryName().length() == 0) {
            throw new Exception("El parámetro directoryName no puede estar vacío.");
        }

        if (appSettings.getOrientation() < -1 || appSettings.getOrientation() > 14) {
            throw new Exception("El parámetro orientation ha de tener un valor entre -1 y 14");
        }

        if (appSettings.getAppCode() == null || appSettings.getAppCode().length() == 0) {
            throw new Exception("El parámetro appCode no puede estar vacío.");
        }

        if (appSettings.getPushSenderId() == null || appSettings.getPushSenderId().length() == 0) {
            throw new Exception("El parámetro pushSenderId no puede estar vacío.");
        }
    }

    /**
     * Muestra un mensaje de error.
     *
     * @param title   El título de la ventana.
     * @param message El texto descriptivo del error.
     */
    private static void showAlertDialog(final Context context, final String title, final String message, final DialogInterface.OnDismissListener dismissListener) {
        mHandler = new Handler();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertBuilder = UIHelper.createDialog(context);
                alertBuilder.setTitle(title);
                alertBuilder.setMessage(message);
                alertBuilder.setCancelable(true);
                alertBuilder.setOnDismissListener(dismissListener);
                alertBuilder.create().show();
            }
        });
    }

    /**
     * Inicializa la base de datos.
     */
    private static void initDB(Context context) {
        System.loadLibrary("sqliteX");
        FilesUtil.createDirectory(Path.getAppDir(), false);
        Global.getDatabaseManager().initDB(context);
    }

    /**
     * Actualiza el versionCode de la base de datos de la aplicación.
     */
    private static void configureVersion(Context context) {
        VersionManager.loadVersionCodes(context);

        VersionManager.makeChanges(context);

        if (Global.FIRST_RUN == false) {
            VersionManager.makeDatabaseChanges(context);
        } else {
            Global.FIRST_RUN = false;
        }
    }

    /**
     * Copia los ficheros indicados en su ubicación pertinente.
     */
    private static void copyAssetFiles(Activity activity) {
        AssetFilesManager assetFilesManager = AssetFilesManager.getInstance(activity);
        assetFilesManager.init();
    }

    /**
     * Almacena en variable global el contexto de la aplicación.
     *
     * @param context El contexto de la aplicación.
     */
    private static void setContext(Context context) {
        Global._Context = context;
    }

    /**
     * Almacena en variable global el nombre del directorio de la aplicación.
     *
     * @param context El contexto de la aplicación.
     * @param name    El nombre del directorio donde se encontrará la aplicación.
     */
    private static void setRootDirectoryName(Context context, String name, boolean inDataDir) {
        Path.setAppDir(context, name, inDataDir);
    }

    /**
     * Almacena en variable global si la base de datos de la aplicación está encriptada o no.
     *
     * @param isDbEncrypted 'true' si la base de datos está encriptada, 'false' en caso contrario.
     */
    private static void setDbEncrypted(boolean isDbEncrypted) {
        Global.DB_ENCRYPTED = isDbEncrypted;
    }

    /**
     * Almacena en variable global si las notificaciones push están activadas.
     *
     * @param pushNotificationEnabled 'true' si las notificaciones están activadas, 'false' en caso contrario.
     */
    private static void setPushNotificationEnabled(boolean pushNotificationEnabled) {
        Global.PUSH_NOTIFICATION_ENABLED = pushNotificationEnabled;
    }

    /**
     * Almacena en variable global el código de la orientación.
     *
     * @param orientationCode el código de la orientación de la pantalla de la aplicación.
     */
    private static void setOrientation(int orientationCode) {
        Global.ORIENTATION = orientationCode;
    }

    /**
     * Almacena en variable global el código de la aplicación
     *
     * @param appCode el código de la aplicación
     */
    private static void setAppCode(String appCode) {
        Global.APP_CODE = appCode;
    }

    /**
     * Almacena en variable global la lista de nombres de entidades que se consideran sólo de
     * lectura.
     *
     * @param nonDeleteEntities Las entidades que se consideran sólo de lectura.
     */
    private static void setNonDeleteEntities(String[] nonDeleteEntities) {
        Global._StaticEntities = (nonDeleteEntities == null) ? new String[0] : nonDeleteEntities;
    }

    /**
     * Almacena en la variable global que corresponda el sender id para las notificaciones push.
     *
     * @param pushSenderId El sender id para las notificaciones push.
     */
    private static void setPushSenderId(String pushSenderId) {
        PushManager.SENDER_ID = pushSenderId;
    }

    /**
     * Almacena el cliente por defecto.
     *
     * @param defaultClient el cliente por defecto.
     */
    private static void setDefaultClient(String defaultClient) {
        Global._DefaultClient = defaultClient;
    }

    /**
     * Almacena la configuración a utilizar con las horas.
     *
     * @param useDatetimeOffset si se utiliza el desfase horario o no.
     */
    private static void setUseDatetimeOffset(boolean useDatetimeOffset) {
        Configuration.setUseDatetimeOffset(useDatetimeOffset);
    }

    /**
     * Almacena la configuración a utilizar con los anti-filtros.
     *
     * @param withAntiFilter si los anti-filtros se tienen que implementar o no.
     */
    private static void setWithAntiFilter(boolean withAntiFilter) {
        Global._WithAntiFilter = withAntiFilter;
    }

    /**
     * Almacena el identificador del dispositivo.
     *
     * @param deviceId El identificador del dispositivo.
     */
    private static void setDeviceId(String deviceId) {
        Global._DeviceId = deviceId;
    }

    /**
     * Almacena en variable global la versión del GUI que se va a utilizar.
     *
     * @param uiVersion La versión del GUI a utilizar.
     *
     */
    private static void setUiVersion(int uiVersion) {
        Global.setUiVersion((uiVersion >= 1 && uiVersion <= Global.LAST_UI_VERSION ? uiVersion : Global.LAST_UI_VERSION));
    }

    /**
     * Almacena en variable global el ID de idioma definido como idioma por defecto.
     *
     * @param languageId el ID del idioma
     */
    private static void setDefaultLanguageId(long languageId) {
        LanguageManager.DEFAULT_LANGUAGE_ID = languageId;
    }

    /**
     * Almacena los parámetros de conexión.
     *
     * @param connectionParams los parámetros de conexión.
     */
    private static void setConnectionParams(AppSettings.ConnectionParams connectionParams) {
        if (connectionParams != null) {
            com.obrovio.webservice.Configuration.setConnectionTimeout(connectionParams.getConnectionTimeout());
            com.obrovio.webservice.Configuration.setReadTimeout(connectionParams.getReadTimeout());
            com.obrovio.webservice.Configuration.setTrustAllCerts(connectionParams.isTrustAllCerts());
        }
    }

    /**
     * Mueve los ficheros de la aplicación de directorio si es necesario.
     *
     * @param context El contexto de la aplicación.
     */
    private static void moveAppDir(Context context) {
        File origin;

        if (AppSettingsManager.getInstance(context).getSettings().isInDataDir()) {
            origin = new File(FilesUtil.getExternalPath(), Path.getAppDirName() + "/Data");
        } else {
            origin = new File(context.getExternalFilesDir(null), "Data");
        }

        if (origin.exists()) {
            try {
                File target = new File(Path.getDataDir());
                FilesUtil.deleteDirectory(target);
                FileUtils.moveDirectory(origin, target);
                // Se borra el directorio padre, si procede.
                origin.getParentFile().delete();

                // Log de cambio de directorio.
                AMPLogManager.info(String.format("Cambio de directorio - Origen: %s Destino: %s", origin.getPath(), target.getPath()));
            } catch (IOException ex) {
                AMPLogManager.error("Cambio de directorio - Error: " + ex.getMessage());
            }
        }
    }

    /**
     * Obtiene variables de preferencias
     */
    private static void loadPreferences(Context context) {
        // versión del backoffice
        Global.BACKOFFICE_VERSION = PreferencesManager.getStringPreference(context,
                "backofficeVersion", "1.0");
    }
}
