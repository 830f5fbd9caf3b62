package com.obrovio.core.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public class DeviceUtil {

    /**
     * Reading the telephony id needs READ_PHONE_STATE. When that id is null, ANDROID_ID is used
     * instead.
     */
    public static String getDeviceID(Context context) {

        String id = null;

        // Obtiene el identificador del dispositivo.
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        id = manager.getDeviceId();

        // Se obtiene el Android ID como respaldo.
        if (id == null)
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        return id;
    }

    /**
     * Rewrites availMem and totalMem in place as rounded megabytes. For example, 1,600,000,000
     * bytes / 1,048,576 = 1525.88 -> 1526. Callers must not convert them again.
     */
    public static ActivityManager.MemoryInfo getMemoryInfo(Context context) {

        // Obtiene la información de memoria.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();

        manager.getMemoryInfo(memory);

        // Configura la memoria libre en megas.
        memory.availMem = Math.round((double)(memory.availMem / Math.pow(1024, 2)));

        // totalMem exists only from Jelly Bean. Below that it is left untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            memory.totalMem = Math.round((double)(memory.totalMem / Math.pow(1024, 2)));

        return memory;
    }


    /**
     * Total and free size of the external storage path, in rounded megabytes. Free counts all free
     * blocks, not only those available to apps.
     */
    public static StorageInfo getStorageInfo() {

        StorageInfo storage = new StorageInfo();
        StatFs fs = new StatFs(FilesUtil.getExternalPath());

        long total = 0;
        long available = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            total = fs.getTotalBytes();
            total = Math.round((double)(total / Math.pow(1024, 2)));
            available = fs.getFreeBytes();
            available = Math.round((double)(available / Math.pow(1024, 2)));

        } else {

            // blockSize is a long so the products are computed in long. For example, 4096 *
            // 1,000,000 blocks would overflow int.
            long blockSize = fs.getBlockSize();
            total = blockSize * fs.getBlockCount();
            total = Math.round((double)(total / Math.pow(1024, 2)));
            available = blockSize * fs.getFreeBlocks();
            available = Math.round((double)(available / Math.pow(1024, 2)));
        }

        storage.setTotalSize(total);
        storage.setFreeSize(available);

        return storage;
    }

    /**
     * Hides the on screen keyboard.
     *
     * @param mainView The view from which the on screen keyboard will be hidden.
     */
    public static void hideSoftInputFromWindow(Context context, View mainView) {

        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(mainView.getWindowToken(), 0);
    }

    /**
     * Shows an on screen keyboard for the selected view.
     *
     * @param view The on screen keyboard will be shown for this view.
     */
    public static void showSoftInputFromWindow(Context context, View view) {
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(view, 0);
    }

    public static Display getDisplay(Context context) {
        WindowManager wManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wManager.getDefaultDisplay();
    }

    /**
     * Returns true only when the setting is exactly 1. A missing setting counts as not allowed.
     */
    public static boolean isNonPlayAppAllowed(Context context) {

        boolean isAllowed = false;

        try {

            isAllowed = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS) == 1;

        } catch (Settings.SettingNotFoundException e) { }

        return isAllowed;
    }

    /**
     * NEW_TASK allows starting from a non-Activity context. The read-grant lets the installer open
     * the file Uri.
     */
    public static void installApk(Context context, File file) {

        Uri uri = FilesUtil.getUriForFile(context, file);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        context.startActivity(intent);
    }

    /**
     * Only the presence of the package matters. The returned info is discarded.
     */
    public static boolean isAppInstalled(Context context, String packageName) {

        PackageManager manager = context.getPackageManager();
        boolean installed = false;

        try {

            manager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed =true;

        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }

        return installed;
    }

    /**
     * Treats the file as corrupted whenever it cannot be opened as a zip archive. Entry contents
     * are not checked.
     */
    public static boolean isApkFileCorrupted(File apk) {

        ZipFile zipFile = null;

        try {

            zipFile = new ZipFile(apk);
            zipFile.close();

            return false;

        } catch (IOException e1) {

            return true;
        }
    }

    public static String getSystemVersionName() {

        // Every API level not listed below, older or newer, returns this default.
        String version = "Marshmallow";

        switch (Build.VERSION.SDK_INT) {

            case Build.VERSION_CODES.GINGERBREAD:
                version = "Gingerbread";
                break;

            case Build.VERSION_CODES.HONEYCOMB:
            case Build.VERSION_CODES.HONEYCOMB_MR1:
            case Build.VERSION_CODES.HONEYCOMB_MR2:
                version = "Honeycomb";
                break;

            case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
            case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
                version = "Icecream Sandwich";
                break;

            case Build.VERSION_CODES.JELLY_BEAN:
            case Build.VERSION_CODES.JELLY_BEAN_MR1:
            case Build.VERSION_CODES.JELLY_BEAN_MR2:
                version = "Jelly Bean";
                break;

            case Build.VERSION_CODES.KITKAT:
                version = "Kitkat";
                break;

            case Build.VERSION_CODES.LOLLIPOP:
            case Build.VERSION_CODES.LOLLIPOP_MR1:
                version = "Lollipop";
                break;

            case Build.VERSION_CODES.M:
                version = "Marshmallow";
                break;
        }

        return version;
    }

    /**
     * Holds sizes in whatever unit the caller stores. getStorageInfo stores megabytes.
     */
    public static class StorageInfo {

        private long totalSize;
        private long freeSize;

        public StorageInfo() {
        }

        public StorageInfo(long totalSize, long freeSize) {
            this.totalSize = totalSize;
            this.freeSize = freeSize;
        }

        public long getTotalSize() {
            return totalSize;
        }

        public void setTotalSize(long totalSize) {
            this.totalSize = totalSize;
        }

        public long getFreeSize() {
            return freeSize;
        }

        public void setFreeSize(long freeSize) {
            this.freeSize = freeSize;
        }
    }
}
