/*
 * Thin static wrappers over the context's default SharedPreferences. Each getter returns the
 * caller's default when the key is absent, and each setter opens an editor and commits that single
 * key at once.
 */
package com.obrovio.core.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Lectura y escritura de preferencias de la aplicación (SharedPreferences por defecto, las mismas
 * que usan las pantallas de configuración).
 */
public class PreferencesManager {

    /**
     * Fetched on every call rather than kept in a field, so each method needs a valid context and
     * this class holds no state.
     */
    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * A key stored with a different type makes the getter throw ClassCastException instead of
     * returning defValue.
     */
    public static boolean getBooleanPreference(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    public static void putBooleanPreference(Context context, String key, boolean value) {
        // commit writes synchronously, so the calling thread waits for the write. Its boolean
        // result is not passed back to the caller.
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    public static int getIntPreference(Context context, String key, int defValue) {
        return getPreferences(context).getInt(key, defValue);
    }

    public static void putIntPreference(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).commit();
    }

    public static long getLongPreference(Context context, String key, long defValue) {
        return getPreferences(context).getLong(key, defValue);
    }

    public static void putLongPreference(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).commit();
    }

    public static String getStringPreference(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    public static void putStringPreference(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).commit();
    }

    /**
     * After removal, every getter for this key returns its defValue again.
     */
    public static void removePreference(Context context, String key) {
        getPreferences(context).edit().remove(key).commit();
    }
}
