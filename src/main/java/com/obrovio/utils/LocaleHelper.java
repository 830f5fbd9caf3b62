/*
 * Stores the app's chosen language code in the default shared preferences and builds a context
 * whose configuration uses it. onAttach reads the stored code, falling back to the device
 * language, and passes it to setLocale. setLocale stores it again and picks the path for the API
 * level; both paths also make it the JVM default Locale.
 */
package com.obrovio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Keeps the language chosen in the app and applies it to the contexts of the activities
 * (attachBaseContext).
 */
public class LocaleHelper {
	private static final String SELECTED_LANGUAGE = "Locale.Helper.Selected.Language";

	/**
	 * Context with the stored language, or the device language when none was chosen.
	 */
	public static Context onAttach(Context context){
		// Because setLocale stores the language, the first launch saves the device language, so
		// later changes of the device language no longer apply here.
		String lang = getPersistedData(context, Locale.getDefault().getLanguage());
		return setLocale(context, lang);
	}
	
	/**
	 * Stores the language and applies it; the returned context carries it.
	 */
	public static Context setLocale(Context context, String lang){
		persist(context, lang);
		
		// From API 24 a new configuration context is returned; on earlier levels the context's own
		// resources are updated in place and the same context comes back.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			return updateResources(context, lang);
		
		return updateResourcesLegacy(context, lang);
	}
	
	private static String getPersistedData(Context context, String defaultLanguage){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString(SELECTED_LANGUAGE, defaultLanguage);
	}
	
	private static void persist(Context context, String lang){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.edit().putString(SELECTED_LANGUAGE, lang).apply();
	}
	
	private static Context updateResources(Context context, String lang){
		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		
		// A copy, so the context's existing configuration is left untouched.
		Configuration configuration = new Configuration(context.getResources().getConfiguration());
		configuration.setLocale(locale);
		configuration.setLayoutDirection(locale);
		
		return context.createConfigurationContext(configuration);
	}
	
	@SuppressWarnings("deprecation")
	private static Context updateResourcesLegacy(Context context, String lang){
		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		
		Resources resources = context.getResources();
		Configuration configuration = resources.getConfiguration();
		configuration.locale = locale;
		configuration.setLayoutDirection(locale);
		
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		
		return context;
	}
}
