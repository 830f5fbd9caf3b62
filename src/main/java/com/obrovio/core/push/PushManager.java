package com.obrovio.core.push;

import android.content.Context;

import com.obrovio.core.managers.PreferencesManager;

/**
 * Notificaciones push: el sender id de los ajustes y el último token registrado en el servidor
 * (en preferencias). Sin token guardado, el siguiente registro lo vuelve a enviar.
 */
public class PushManager {

    private static final String TOKEN_PREFERENCE = "pushToken";

    public static String SENDER_ID;

    /**
     * El último token registrado, o null si no hay ninguno.
     */
    public static String getToken(Context context) {
        return PreferencesManager.getStringPreference(context, TOKEN_PREFERENCE, null);
    }

    public static void setToken(Context context, String token) {
        PreferencesManager.putStringPreference(context, TOKEN_PREFERENCE, token);
    }

    public static void removeToken(Context context) {
        PreferencesManager.removePreference(context, TOKEN_PREFERENCE);
    }
}
