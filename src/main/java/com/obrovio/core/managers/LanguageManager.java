package com.obrovio.core.managers;

import android.content.Context;

import com.obrovio.core.data.configuration.LanguageConfig;
import com.obrovio.core.data.configuration.LanguageParam;
import com.obrovio.core.globals.Path;
import com.obrovio.utils.DateTime;
import com.obrovio.utils.LocaleHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

/**
 * Idiomas de la aplicación y sus textos. Cada idioma es un recurso instalado en
 * Path.getLanguageDir() + "<id>/language.xml" (formato de LanguageConfig: los textos son sus
 * parámetros key/value).
 */
public class LanguageManager {

    private static final String LANGUAGE_FILE = "language.xml";
    private static final String DEVICE_LANGUAGE = "-1";

    /**
     * Idioma por defecto (AppSettings.defaultLanguageId), usado cuando el idioma del dispositivo no
     * está entre los instalados.
     */
    public static long DEFAULT_LANGUAGE_ID = -1;

    private static volatile ArrayList<LanguageConfig> mLanguages = new ArrayList<>();
    private static volatile LanguageConfig mLanguage;
    private static volatile HashMap<String, String> mTexts = new HashMap<>();

    /**
     * Texto de la clave en el idioma actual, o la propia clave si no hay texto para ella.
     */
    public static String getText(String key) {
        String text = mTexts.get(key);
        return text != null ? text : key;
    }

    public static void loadLanguages() {
        loadLanguages(DEVICE_LANGUAGE);
    }

    /**
     * Lee los idiomas instalados y selecciona el configurado ("-1": el del dispositivo).
     */
    public static synchronized void loadLanguages(String configLanguage) {
        ArrayList<LanguageConfig> languages = new ArrayList<>();

        File[] dirs = new File(Path.getLanguageDir()).listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                File file = new File(dir, LANGUAGE_FILE);
                if (file.isFile()) {
                    LanguageConfig language = loadLanguage(file);
                    if (language != null)
                        languages.add(language);
                }
            }
        }

        Collections.sort(languages, new Comparator<LanguageConfig>() {
            @Override
            public int compare(LanguageConfig l1, LanguageConfig l2) {
                return Long.compare(l1.getId(), l2.getId());
            }
        });

        mLanguages = languages;
        setLanguage(configLanguage);
    }

    private static LanguageConfig loadLanguage(File file) {
        try {
            InputStream is = new FileInputStream(file);
            try {
                LanguageConfig language = new LanguageConfig();
                FilesManager.loadObjectFromStream(is, language);
                return language;
            } finally {
                is.close();
            }
        } catch (Exception e) {
            AMPLogManager.warn("Idiomas - Fichero de idioma no válido: " + file.getPath() + " " + e.getMessage());
            return null;
        }
    }

    /**
     * Selecciona el idioma con ese id. Si no está instalado, el del dispositivo; si tampoco, el
     * idioma por defecto y, en último lugar, el primero.
     */
    public static synchronized void setLanguage(String languageId) {
        LanguageConfig language = findById(languageId);
        if (language == null)
            language = findByLang(Locale.getDefault().getLanguage());
        if (language == null)
            language = findById(String.valueOf(DEFAULT_LANGUAGE_ID));
        if (language == null && mLanguages.size() > 0)
            language = mLanguages.get(0);

        HashMap<String, String> texts = new HashMap<>();
        if (language != null && language.getParams() != null) {
            for (LanguageParam param : language.getParams()) {
                if (param.getKey() != null)
                    texts.put(param.getKey(), param.getValue());
            }
        }

        mLanguage = language;
        mTexts = texts;
    }

    private static LanguageConfig findById(String languageId) {
        for (LanguageConfig language : mLanguages) {
            if (String.valueOf(language.getId()).equals(languageId))
                return language;
        }
        return null;
    }

    private static LanguageConfig findByLang(String lang) {
        for (LanguageConfig language : mLanguages) {
            if (getLang(language.getCode()).equalsIgnoreCase(lang))
                return language;
        }
        return null;
    }

    /**
     * Parte de idioma de un código ("es-ES" da "es").
     */
    private static String getLang(String code) {
        if (code == null)
            return "";
        return code.split("[-_]")[0];
    }

    public static void setLocale(Context context, String lang) {
        LocaleHelper.setLocale(context, lang);
    }

    /**
     * Código del idioma actual (p. ej. "es-ES"); sin idiomas instalados, el idioma del dispositivo.
     */
    public static String getCode() {
        LanguageConfig language = mLanguage;
        if (language == null || language.getCode() == null || language.getCode().length() == 0)
            return Locale.getDefault().getLanguage();
        return language.getCode();
    }

    /**
     * Idioma (sin país) del idioma actual, para el Locale.
     */
    public static String getLang() {
        return getLang(getCode());
    }

    public static String getName() {
        LanguageConfig language = mLanguage;
        return language != null ? language.getName() : "";
    }

    public static long getId() {
        LanguageConfig language = mLanguage;
        return language != null ? language.getId() : DEFAULT_LANGUAGE_ID;
    }

    public static String getDateTimeMask() {
        LanguageConfig language = mLanguage;
        if (language == null || language.getDateTimeMask() == null || language.getDateTimeMask().length() == 0)
            return DateTime.AMPLUS_DATETIME_FORMAT;
        return language.getDateTimeMask();
    }

    public static String[] getLanguagesNames() {
        ArrayList<LanguageConfig> languages = mLanguages;
        String[] names = new String[languages.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = languages.get(i).getName();
        }
        return names;
    }

    public static String[] getLanguagesIds() {
        ArrayList<LanguageConfig> languages = mLanguages;
        String[] ids = new String[languages.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = String.valueOf(languages.get(i).getId());
        }
        return ids;
    }
}
