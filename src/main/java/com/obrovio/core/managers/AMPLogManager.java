package com.obrovio.core.managers;

import android.content.Context;

import com.obrovio.core.exceptions.SendDataException;
import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.globals.Path;
import com.obrovio.core.util.AMPLogger;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.utils.Base64Helper;
import com.obrovio.utils.IOUtil;
import com.obrovio.webservice.objects.SoapException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileFilter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Log de la aplicación: un fichero por día (dd_MM_yyyy.log) en el directorio "logs" de la
 * aplicación. Las entradas las escribe AMPLogger.
 */
public class AMPLogManager {

    private static final String LOG_DIR = "logs/";
    private static final String LOG_DATE_FORMAT = "dd_MM_yyyy";
    private static final String LOG_EXTENSION = ".log";
    private static final String LOG_NAME_REGEX = "^\\d{2}_\\d{2}_\\d{4}\\.log$";

    public static void info(String message) {
        write(message, "I");
    }

    public static void warn(String message) {
        write(message, "W");
    }

    public static void error(String message) {
        write(message, "E");
    }

    public static void trace(String message) {
        write(message, "T");
    }

    /**
     * Escribe en el fichero del día. Un error al escribir no llega a quien registra el mensaje.
     */
    private static void write(String message, String level) {
        try {
            String dir = getLogDir();
            // Sin directorio de la aplicación (antes de leer los ajustes) no hay fichero de log.
            if (dir == null)
                return;
            String fileName = new SimpleDateFormat(LOG_DATE_FORMAT, Locale.ENGLISH).format(new Date()) + LOG_EXTENSION;

            // AMPLogger escribe en una sola ruta: se fija la del día y se escribe bajo el mismo
            // cerrojo, para que otro hilo no cambie la ruta entre medias.
            synchronized (AMPLogger.class) {
                FilesUtil.createDirectory(dir, false);
                AMPLogger.init(dir + fileName, false);
                AMPLogger.write(message, level);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String getLogDir() {
        String appDir = Path.getAppDir();
        return appDir != null ? appDir + LOG_DIR : null;
    }

    /**
     * Nombres de los ficheros de log, del más reciente al más antiguo (el mismo orden que
     * getLogFilesFromNewerToOlder).
     */
    public static String[] getLogFileNames() {
        File[] files = getLogFilesFromNewerToOlder();
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].getName();
        }
        return names;
    }

    /**
     * Ficheros de log ordenados por la fecha de su nombre, del más reciente al más antiguo.
     */
    public static File[] getLogFilesFromNewerToOlder() {
        String dir = getLogDir();
        if (dir == null)
            return new File[0];

        File[] files = new File(dir).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && file.getName().matches(LOG_NAME_REGEX);
            }
        });
        if (files == null)
            return new File[0];

        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return getLogDate(f2).compareTo(getLogDate(f1));
            }
        });
        return files;
    }

    private static Date getLogDate(File file) {
        String name = file.getName();
        try {
            return new SimpleDateFormat(LOG_DATE_FORMAT, Locale.ENGLISH).parse(name.substring(0, name.length() - LOG_EXTENSION.length()));
        } catch (ParseException e) {
            return new Date(0);
        }
    }

    /**
     * Envía los ficheros al servidor, uno a uno (contenido en base64).
     *
     * @throws SendDataException si el servidor no acepta alguno de los ficheros.
     */
    public static void sendLogFiles(Context context, File[] files) throws SendDataException, TokenException, IOException, SoapException {
        if (!NetworkManager.isNetworkAvailable(context))
            throw new IOException("No hay conexión de red");

        int notSent = 0;
        for (File file : files) {
            String content = Base64Helper.encodeToString(IOUtil.streamToByteArray(new FileInputStream(file)));
            if (ServiceManager.sendLogFile(file.getName(), content)) {
                info("Log - Fichero enviado: " + file.getName());
            } else {
                warn("Log - Fichero no aceptado por el servidor: " + file.getName());
                notSent++;
            }
        }

        if (notSent > 0)
            throw new SendDataException(LanguageManager.getText("CannotSendAllData"));
    }
}
