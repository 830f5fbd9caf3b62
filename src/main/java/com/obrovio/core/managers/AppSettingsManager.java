package com.obrovio.core.managers;

import android.content.Context;

import com.obrovio.core.globals.AppSettings;
import com.obrovio.utils.IOUtil;
import com.obrovio.utils.serializer.JsonHelper;

import java.io.IOException;

/**
 * Ajustes de la aplicación, leídos del fichero assets/settings.json (JSON con los campos de
 * AppSettings).
 */
public class AppSettingsManager {

    private static final String SETTINGS_FILE = "settings.json";

    private static AppSettingsManager mInstance;

    private Context mContext;
    private AppSettings mSettings;

    private AppSettingsManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized AppSettingsManager getInstance(Context context) {
        if (mInstance == null)
            mInstance = new AppSettingsManager(context);
        return mInstance;
    }

    /**
     * Lee los ajustes del fichero y los guarda para getSettings().
     */
    public synchronized AppSettings load() throws IOException {
        String json = IOUtil.streamToString(mContext.getAssets().open(SETTINGS_FILE));
        mSettings = JsonHelper.fromJson(json, AppSettings.class);
        return mSettings;
    }

    /**
     * Ajustes ya leídos; si aún no se han leído, los lee (null si el fichero no se puede leer).
     */
    public synchronized AppSettings getSettings() {
        if (mSettings == null) {
            try {
                load();
            } catch (IOException e) {
                AMPLogManager.error("Ajustes - No se pudo leer " + SETTINGS_FILE + ": " + e.getMessage());
            }
        }
        return mSettings;
    }

    public AppSettings.Fleet getFleet() {
        return getSettings().getFleet();
    }
}
