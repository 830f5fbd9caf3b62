package com.obrovio.core.managers;

import android.content.Context;

import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.utils.IOUtil;
import com.obrovio.utils.serializer.JsonHelper;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Aplicaciones descargadas, guardadas en disco: cada una en su directorio de aplicación
 * (Path.getApplicationDir) como app.json.
 */
public class ApplicationManager {

    private static final String APP_FILE = "app.json";
    private static final String ALIAS_PREFERENCE = "appAlias_";

    public static ApplicationVersion loadAppFromDisk(long appId) {
        return loadAppFromDisk(String.valueOf(appId));
    }

    /**
     * @return la aplicación guardada, o null si no está en disco o no se puede leer.
     */
    public static ApplicationVersion loadAppFromDisk(String appId) {
        File file = new File(Path.getApplicationDir(appId), APP_FILE);
        if (!file.isFile())
            return null;

        try {
            return JsonHelper.fromJson(IOUtil.streamToString(new FileInputStream(file)), ApplicationVersion.class);
        } catch (Exception e) {
            AMPLogManager.warn(Global.getStackTraceLog("Aplicaciones - No se pudo leer la aplicación " + appId, e));
            return null;
        }
    }

    public static void saveAppTodisk(ApplicationVersion app) {
        String appId = app.getIdApplication().getString();
        File file = new File(Path.getApplicationDir(appId), APP_FILE);
        try {
            FileUtils.writeStringToFile(file, JsonHelper.toJson(app), "UTF-8");
        } catch (IOException e) {
            AMPLogManager.warn(Global.getStackTraceLog("Aplicaciones - No se pudo guardar la aplicación " + appId, e));
        }
    }

    /**
     * Guarda el nombre de la aplicación como alias de su id (preferencia "appAlias_<id>").
     */
    public static void saveAppAlias(Context context, ApplicationVersion app) {
        PreferencesManager.putStringPreference(context, ALIAS_PREFERENCE + app.getIdApplication().getString(), app.getName());
    }

    /**
     * Aplicaciones guardadas en el directorio del cliente (un directorio por id de aplicación).
     */
    public static ArrayList<ApplicationVersion> getApplicationsListFromDisk() {
        ArrayList<ApplicationVersion> apps = new ArrayList<>();
        File[] appDirs = new File(Global.getClientDir()).listFiles();
        if (appDirs != null) {
            for (File appDir : appDirs) {
                if (new File(appDir, APP_FILE).isFile()) {
                    ApplicationVersion app = loadAppFromDisk(appDir.getName());
                    if (app != null)
                        apps.add(app);
                }
            }
        }
        return apps;
    }
}
