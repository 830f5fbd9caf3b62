/*
 * Runs one-time migrations when the app or its core code changes version, comparing the version
 * codes saved in preferences with the current ones. loadVersionCodes has to run first to capture
 * the stored codes. makeChanges then stores the new codes and applies preference and configuration
 * migrations, and makeDatabaseChanges applies schema migrations keyed on the same previous core
 * version. On the first run, no migration runs: the current codes are stored and the app
 * directories are recreated.
 */
package com.obrovio.core.managers;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;

import com.obrovio.core.data.configuration.Configuration;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.push.PushManager;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.core.util.NotificationHelper;
import com.obrovio.core.util.UIHelper;
import com.obrovio.sqliteprovider.connectors.InternalConnector;
import com.obrovio.sqliteprovider.connectors.entities.ColumnDefinition;

import java.io.IOException;
import java.io.InputStream;

public class VersionManager {
    static final String FIRST_RUN_PREFERENCE = "firstrun";
    static final String APP_VERSION_NAME = "appVersion";
    static final String APP_VERSION_CODE = "appVersionCode";
    static final String CORE_VERSION_CODE = "coreVersionCode";

    /**
     * This is the code written to preferences; every migration compares the previous stored code
     * against thresholds below it.
     */
    static final int CURRENT_CORE_VERSION_CODE = 95;

    /**
     * Held statically so that both makeChanges and makeDatabaseChanges see the codes from before
     * checkCoreUpdate and checkAppUpdate overwrite the preferences.
     */
    static int mPreviousAppVersion;
    static int mPreviousCoreVersion;
    static Handler mHandler;

    /**
     * Must run before makeChanges: once the new codes are stored, reading them gives the current
     * version and every migration is skipped.
     */
    public static void loadVersionCodes(Context context) {
        mPreviousAppVersion = getInstalledAppVersion(context);
        mPreviousCoreVersion = getInstalledCoreVersion(context);
    }

    public static void makeChanges(Context context) {
        if (checkIfFirstRun(context)) {
            AMPLogManager.info("Primera ejecución");
            makeFirstRunOperations(context);
        } else {
            // These overwrite the stored codes, but the steps below use the copies loaded earlier,
            // so the migrations still run.
            checkCoreUpdate(context, mPreviousCoreVersion);
            checkAppUpdate(context, mPreviousAppVersion);

            // Each "<" step runs for every older version: an upgrade from 40 runs the steps for
            // 47, 51, 67 and 84, in that order.
            if (mPreviousCoreVersion < 47) {
                PreferencesManager.removePreference(context, "sendEntityNames");
            }

            if (mPreviousCoreVersion < 51) {
                addUrlConfigList(context);
            }

            if (mPreviousCoreVersion < 67) {
                removeRootDirectoryPreference(context);
            }
            if (mPreviousCoreVersion < 84) {
                addAskForVehicleParam(context);
            }
            // The "==" steps run only when upgrading from exactly 84 or exactly 92; an upgrade
            // from 83 runs neither.
            if (mPreviousCoreVersion == 84) {
                deleteOldMessagingNotificationChannel(context);
            }
            if (mPreviousCoreVersion == 92) {
                PushManager.removeToken(context);
            }
        }
    }

    public static void makeDatabaseChanges(Context context) {

        // 0 is the default when no core code was stored. The reload reads whatever is stored now,
        // so if makeChanges already stored 95, the reload yields 95 and no database step runs.
        if (mPreviousCoreVersion == 0) {
            loadVersionCodes(context);
        }

        // The old tables are dropped and the resource sync date is cleared, then initDB rebuilds
        // the schema.
        if (mPreviousCoreVersion < 47) {
            DatabaseManager dbManager = Global.getDatabaseManager();
            dbManager.dropTable("_Resources_List");
            dbManager.dropTable("_Application_State");
            dbManager.deleteLastSynchroDate(InternalConnector.LastSynchroType.RESOURCE);

            // Eliminar los datos de FieldServices
            if (mPreviousCoreVersion == 33 || mPreviousCoreVersion == 34) {
                dbManager.dropTable("_FieldServicesTemplates");
                dbManager.dropTable("_FieldServicesTasks");
                dbManager.dropTable("_FieldServicesAttachments");
            }
            try {
                // An exception here is printed and the method carries on to the next step.
                dbManager.initDB(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (mPreviousCoreVersion < 79) {
            addOperationIdColumn();
        }
    }

    private static void checkAppUpdate(Context context, int previousAppVersion) {
        int newAppVersion = Global.getAppVersionCode(context);
        // Sets Global.UPDATED so the rest of the app can tell that this start follows an update.
        if (previousAppVersion < newAppVersion) { // Se ha actualizado la aplicacion

            PreferencesManager.putIntPreference(context, APP_VERSION_CODE, newAppVersion);

            Global.UPDATED = true;
            AMPLogManager.info("Actualización de la aplicación");
        }
    }

    private static void checkCoreUpdate(Context context, int previousCoreVersion) {
        // The stored code is only raised, never lowered: a stored value above 95 is left as it is.
        if (previousCoreVersion < CURRENT_CORE_VERSION_CODE) {

            PreferencesManager.putIntPreference(context, CORE_VERSION_CODE, CURRENT_CORE_VERSION_CODE);
        }
    }

    private static int getInstalledCoreVersion(Context context) {
        return PreferencesManager.getIntPreference(context, CORE_VERSION_CODE, 0);
    }

    private static int getInstalledAppVersion(Context context) {
        return PreferencesManager.getIntPreference(context, APP_VERSION_CODE, 0);
    }

    private static boolean checkIfFirstRun(Context context) {
        // Defaults to true, so a device with no stored flag counts as a first run.
        return PreferencesManager.getBooleanPreference(context, FIRST_RUN_PREFERENCE, true);
    }

    /**
     * Stores the current codes, so the next start compares against them and runs no migration.
     */
    private static void makeFirstRunOperations(Context context) {
        PreferencesManager.putBooleanPreference(context, FIRST_RUN_PREFERENCE, false);

        int newAppVersion = Global.getAppVersionCode(context);
        PreferencesManager.putIntPreference(context, CORE_VERSION_CODE, CURRENT_CORE_VERSION_CODE);
        PreferencesManager.putIntPreference(context, APP_VERSION_CODE, newAppVersion);

        // The app directory is wiped and then recreated, along with the data directory.
        FilesUtil.deleteDirectory(Path.getAppDir());
        FilesUtil.createDirectory(Path.getAppDir(), false);
        FilesUtil.createDirectory(Path.getDataDir(), true);
        Global.FIRST_RUN = true;
    }

    private static void addUrlConfigList(Context context) {
        try {
            AssetManager assetManager = context.getResources().getAssets();
            // Reads the bundled config.xml and copies only its URL list into the current
            // configuration, keeping the other settings; on an IOException the error is logged and
            // the configuration is left unchanged.
            InputStream is = assetManager.open("config.xml"); // Leer fichero interno
            Configuration config = new Configuration();
            config.loadData(is);
            is.close();
            Global._Config.setUrls(config.getUrls());
            Global.saveConfig(context);
        } catch (IOException e) {
            AMPLogManager.error("[addUrlConfigList] " + e.getMessage());

        }
    }

    public static void removeRootDirectoryPreference(Context context) {
        PreferencesManager.removePreference(context, "rootDirectoryName");
    }

    private static void addOperationIdColumn() {
        // Adds a TEXT column "$operation_id" with an empty default to the entity tables.
        ColumnDefinition column = new ColumnDefinition("$operation_id", ColumnDefinition.ColumnType.TEXT, "", false, false, false, false, 0);
        EntityManager.addNewEntityColumns(new ColumnDefinition[]{column});
    }

    private static void addAskForVehicleParam(Context context) {
        try {
            AssetManager assetManager = context.getResources().getAssets();
            InputStream is = assetManager.open("config.xml"); // Leer fichero interno
            Configuration config = new Configuration();
            config.loadData(is);
            is.close();
            // Works like addUrlConfigList, but copies only the askForVehicle flag from the bundled
            // file.
            Global._Config.setAskForVehicle(config.isAskForVehicle());
            Global.saveConfig(context);
        } catch (IOException e) {
            AMPLogManager.error("[addAskForVehicleParam] " + e.getMessage());

        }
    }

    private static void deleteOldMessagingNotificationChannel(Context context) {
        NotificationHelper.deleteOldMessagingNotificationChannel(context);
    }

    /**
     * The Handler binds to the calling thread's Looper; dismissProgressDialog posts through the
     * same mHandler, so it relies on this method having run first.
     */
    private static void showProgressDialog(final Context context, final String title, final String message) {
        mHandler = new Handler();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                UIHelper.showProgressDialog(context, title, message);
            }
        });
    }

    private static void dismissProgressDialog() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                UIHelper.dismissProgressDialog();
                mHandler = null;
            }
        });
    }
}
