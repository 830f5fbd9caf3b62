package com.obrovio.core.globals;

import android.content.Context;
import android.os.Environment;

import com.obrovio.core.util.FilesUtil;

import java.io.File;

/**
 * Directories of the app. The app directory is set once from the settings (setAppDir); every
 * directory getter returns a path ending with "/", or null while the app directory is not set.
 */
public class Path {

    private static String mAppDirName;
    private static String mAppDir;

    /**
     * With inDataDir the app directory is the app's own folder on external storage
     * (Android/data/<package>/files/); otherwise it is <external storage>/<dirName>/. Init.moveAppDir
     * moves the Data folder from the other location.
     */
    public static void setAppDir(Context context, String dirName, boolean inDataDir) {
        mAppDirName = dirName;
        if (inDataDir) {
            mAppDir = context.getExternalFilesDir(null).getAbsolutePath() + "/";
        } else {
            mAppDir = FilesUtil.getExternalPath() + dirName + "/";
        }
    }

    public static String getAppDirName() {
        return mAppDirName;
    }

    public static String getAppDir() {
        return mAppDir;
    }

    public static String getDataDir() {
        return inAppDir("Data/");
    }

    public static String getLibDir() {
        return inAppDir("Data/lib/");
    }

    public static String getLanguageDir() {
        return inAppDir("Data/languages/");
    }

    public static String getTemporaryDir() {
        return inAppDir("Temp/");
    }

    public static String getSavedStateDir() {
        return inAppDir("SavedState/");
    }

    /**
     * <client dir><appId>/, the folder whose pages Global.checkAppUrl recognises.
     */
    public static String getApplicationDir(String appId) {
        return Global.getClientDir() + appId + "/";
    }

    /**
     * Pictures/<app label>/ on shared storage.
     */
    public static String getGalleryDir(Context context) {
        String label = context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + label + "/";
    }

    /**
     * The app's private databases folder.
     */
    public static String getDataBaseDir(Context context) {
        return context.getDatabasePath(Global.DB_NAME).getParent() + "/";
    }

    public static String getDataBasePath(Context context) {
        return context.getDatabasePath(Global.DB_NAME).getAbsolutePath();
    }

    /**
     * The ".thumbnails/" folder beside the file.
     */
    public static String getThumbnailDirByPath(String path) {
        return new File(path).getParent() + "/.thumbnails/";
    }

    public static String getThumbnailPath(String path) {
        return getThumbnailDirByPath(path) + new File(path).getName();
    }

    private static String inAppDir(String name) {
        return mAppDir != null ? mAppDir + name : null;
    }
}
