package com.obrovio.core.threads;

import android.app.ActivityManager;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import com.obrovio.core.data.configuration.Synchronization;
import com.obrovio.core.globals.GeoLocationHelper;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.managers.NetworkManager;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.core.managers.WebServiceManager;
import com.obrovio.core.util.DeviceUtil;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.data.services.entities.DeviceInfo;
import com.obrovio.utils.DateTime;

import java.util.ArrayList;

/**
 * Every few minutes, stores a snapshot of the device status in the database. Under automatic sync
 * it also uploads all pending snapshots. All state is static, so only the worker from the latest
 * start() is tracked.
 */
public class SendDeviceInfoThread {

    static Context mContext;
    static AsyncThread mSyncThread;

    static int mActiveChannel = 1;
    static final int ONE_MINUTE_MS = 60000;
    static final int DEFAULT_SLEEP = 10 * ONE_MINUTE_MS;

    /**
     * The context is kept for the network check, location lookup and device id in the worker.
     */
    public static void start(Context context) throws Exception {

        mContext = context;

        try {
            mSyncThread = new AsyncThread(true);
            mSyncThread.start();
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * The worker also stops at its next sleep if the interrupt lands during save or send, because
     * sleep throws when the interrupt flag is already set.
     */
    public static void stop() {

        if (mSyncThread != null)
            mSyncThread.interrupt();
    }

    public static boolean isEnabled() {

        if (mSyncThread != null)
            return mSyncThread.isEnabled();

        return false;
    }

    private static void saveDeviceInfo() {
        Global.getDatabaseManager().insertDeviceInfo(getDeviceInfo());
    }

    /**
     * Does nothing without a network or stored credentials. Pending records are sent in list
     * order.
     */
    private static void send() {

        if (NetworkManager.isNetworkAvailable(mContext) && Global._Credentials != null) {

            WebServiceManager sender = Global.getWebServiceManager();
            DatabaseManager database = Global.getDatabaseManager();
            ArrayList<DeviceInfo> deviceInfo = database.getDeviceInfoList();

            if (deviceInfo != null) {

                boolean isDone = false;

                for (DeviceInfo entity : deviceInfo) {

                    isDone = false;

                    try {
                        isDone = sender.sendDeviceInfo(Global._Token, entity);
                    } catch (Exception e) {

                        e.printStackTrace();

                        // After any send failure, logs in once, stores the new token globally and
                        // retries this record once.
                        try {

                            Global._Token = ServiceManager.doLogin(Global._Credentials);

                            if (Global._Token != null)
                                isDone = sender.sendDeviceInfo(Global._Token, entity);
                            else
                                Log.d("SendDeviceInfo", "Credenciales incorrectas");

                        } catch (Exception ex) {
                            AMPLogManager.warn(e.getLocalizedMessage());
                            ex.printStackTrace();
                        }
                    }

                    // Each success removes one stored record. The first failure stops the loop,
                    // and the remaining records wait for the next cycle.
                    if (isDone)
                        database.deleteLastDeviceInfo();
                    else
                        break;
                }
            }
        }
    }

    /**
     * Obtiene el estado del dispositivo.
     */
    private static DeviceInfo getDeviceInfo() {

        Location location = GeoLocationHelper.getLocationManager(mContext).getLocation(10);
        double latitude = 0.0;
        double longitude = 0.0;
        // Valor por defecto
        double battery = 0.0;

        // With no location both coordinates stay at 0.0.
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }

        String id = DeviceUtil.getDeviceID(mContext);
        android.app.ActivityManager.MemoryInfo memory = DeviceUtil.getMemoryInfo(mContext);

        // Obtiene la memoria RAM en uso
        long ramUsed = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? memory.totalMem - memory.availMem : 0;

        // Espacio en memoria flash.
        int flashFreeSpace = (int)(FilesUtil.getFileSystemSize()/1024);

        // Nivel de bateria.
        int level = Global.BatteryLevel;

        // Obtiene la fecha actual.
        String date = DateTime.getAMPlusDateTime();

        // Configura el objeto con la información del estado.
        DeviceInfo deviceInfo = new DeviceInfo(flashFreeSpace, level, date, id, "", ramUsed, longitude, latitude, battery);

        return deviceInfo;
    }

    private static class AsyncThread extends Thread {

        boolean mEnabled = false;

        public AsyncThread() {
        }

        ;

        public AsyncThread(boolean enabled) {
            mEnabled = enabled;
        }

        ;

        public boolean isEnabled() {
            return mEnabled;
        }

        @Override
        public void run() {

            Log.d("SendDeviceInfoThread", "Hilo de envío de estado iniciado.");

            while (true) {

                try {

                    Log.d("SendDeviceInfoThread", "Hilo de envío de estado.");

                    // The configured frequency is in minutes, e.g. 5 -> 300000 ms. The long cast
                    // keeps the multiplication from overflowing int. It is read every pass, so
                    // config changes apply from the next cycle.
                    long sleepTime = Global._Config.getSendDeviceInfoFrequency() * (long) ONE_MINUTE_MS;

                    // Guarda el estado actual del dispositivo.
                    saveDeviceInfo();

                    // Snapshots are always saved. They are only uploaded when synchronization is
                    // automatic.
                    if (Global._Config.getSynchronization().getType() == Synchronization.SyncronizationType.Automatic) {
                        // Envia el estado actual del dispositivo.
                        send();
                    }

                    sleep(sleepTime);

                    // start() always creates the thread enabled, so normally the loop ends only
                    // through interruption.
                    if (!mEnabled)
                        break;

                } catch (InterruptedException e) {
                    // Cleared so isEnabled() reports false after stop().
                    mEnabled = false;
                    break;
                }
            }

            Log.d("SendDeviceInfoThread", "Hilo de envío de estado finalizado.");
        }
    }
}
