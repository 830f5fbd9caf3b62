package com.obrovio.core.managers;

import android.content.Context;

import com.obrovio.core.data.html.JSProfile;
import com.obrovio.core.globals.Path;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.core.util.cryptographer.Cryptographer;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.utils.IOUtil;
import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.JsonHelper;
import com.obrovio.utils.serializer.Serializer;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Ficheros de la aplicación: perfil, entidades guardadas, objetos en XML (Serializer), ficheros
 * cifrados y copia de la base de datos al almacenamiento externo.
 */
public class FilesManager {

    private static final String PROFILE_FILE = "profile.json";
    private static final String ENTITY_FILE = "entity.xml";
    private static final String EXTERNAL_DATABASE_DIR = "_Database/";

    /*
        ==================
        Perfil
        ==================
     */

    /**
     * Perfil guardado en el directorio de datos; uno nuevo si no hay o no se puede leer.
     */
    public static JSProfile loadProfile() {
        File file = new File(Path.getDataDir(), PROFILE_FILE);
        if (file.isFile()) {
            try {
                JSProfile profile = JsonHelper.fromJson(IOUtil.streamToString(new FileInputStream(file)), JSProfile.class);
                if (profile != null)
                    return profile;
            } catch (Exception e) {
                AMPLogManager.warn("Perfil - No se pudo leer el perfil: " + e.getMessage());
            }
        }
        return new JSProfile();
    }

    public static void saveProfile(JSProfile profile) throws IOException {
        FilesUtil.createDirectory(Path.getDataDir(), false);
        FileUtils.writeStringToFile(new File(Path.getDataDir(), PROFILE_FILE), JsonHelper.toJson(profile), "UTF-8");
    }

    /*
        ==================
        Configuración y entidades
        ==================
     */

    /**
     * Contenido del fichero descifrado, o "" si no se puede leer o descifrar.
     */
    public static String getFileDecrypt(InputStream is, Cryptographer.EncryptType type, String key) {
        try {
            String text = IOUtil.streamToString(is).trim();
            String plain = new Cryptographer().decrypt(type, text, key);
            return plain != null ? plain : "";
        } catch (Exception e) {
            AMPLogManager.warn("Descifrado de fichero - Error: " + e.getMessage());
            return "";
        }
    }

    /**
     * Entidades principales guardadas en los directorios de aplicación (entity.xml) bajo dir.
     */
    public static ArrayList<EntityVersion> getEntitiesFromDisk(String dir) {
        ArrayList<EntityVersion> entities = new ArrayList<>();
        File[] appDirs = new File(dir).listFiles();
        if (appDirs != null) {
            for (File appDir : appDirs) {
                File file = new File(appDir, ENTITY_FILE);
                if (!file.isFile())
                    continue;
                try {
                    InputStream is = new FileInputStream(file);
                    try {
                        EntityVersion entity = new EntityVersion();
                        loadObjectFromStream(is, entity);
                        entities.add(entity);
                    } finally {
                        is.close();
                    }
                } catch (Exception e) {
                    AMPLogManager.warn("Entidades - No se pudo leer " + file.getPath() + ": " + e.getMessage());
                }
            }
        }
        return entities;
    }

    /*
        ==================
        Base de datos
        ==================
     */

    private static String getExternalDatabaseDir() {
        return FilesUtil.getExternalPath() + Path.getAppDirName() + EXTERNAL_DATABASE_DIR;
    }

    /**
     * Copia la base de datos al directorio externo. false si no hay base de datos.
     */
    public static boolean exportDatabase(Context context) throws IOException {
        File database = new File(Path.getDataBasePath(context));
        if (!database.isFile())
            return false;

        FileUtils.copyFile(database, new File(getExternalDatabaseDir(), database.getName()));
        return true;
    }

    /**
     * Sustituye la base de datos por la del directorio externo. false si allí no hay ninguna.
     */
    public static boolean importDatabase(Context context) throws IOException {
        File database = new File(Path.getDataBasePath(context));
        File source = new File(getExternalDatabaseDir(), database.getName());
        if (!source.isFile())
            return false;

        FileUtils.copyFile(source, database);
        return true;
    }

    public static boolean deleteExternalDatabaseDir() {
        return FilesUtil.deleteDirectory(getExternalDatabaseDir());
    }

    /*
        ==================
        Ficheros y objetos
        ==================
     */

    /**
     * Copia el fichero al directorio temporal con un nombre nuevo (milisegundos + extensión).
     *
     * @return la ruta de la copia.
     */
    public static String copyFileToTemp(String srcPath) throws IOException {
        File source = new File(srcPath);
        String name = source.getName();
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : "";

        FilesUtil.createDirectory(Path.getTemporaryDir(), false, true);
        File target = new File(Path.getTemporaryDir(), System.currentTimeMillis() + extension);
        FileUtils.copyFile(source, target);
        return target.getPath();
    }

    /**
     * Guarda el objeto como XML (Serializer) en dir/fileName, creando el directorio.
     */
    public static void saveObjectToFile(String dir, String fileName, ISerializable object) throws IOException {
        Serializer serializer = new Serializer();
        object.serialize(serializer, true);

        if (!FilesUtil.createDirectory(dir, false))
            throw new IOException("No se pudo crear el directorio " + dir);
        FileUtils.writeStringToFile(new File(dir, fileName), serializer.toXML(), "UTF-8");
    }

    /**
     * Rellena el objeto con el XML (Serializer) leído del stream. El stream no se cierra.
     */
    public static void loadObjectFromStream(InputStream is, ISerializable object) {
        Serializer serializer = new Serializer();
        serializer.fromXML(is);
        object.deserialize(serializer.getPropertyList());
    }
}
