/*
 * Keeps one shared SynchroThread in a static field, created on first use, and routes start, stop,
 * synchronous sends and listener registration through it. start also sets up the progress
 * notification. stop interrupts the thread, detaches its listeners and clears the field, so the
 * next call creates a new thread. The listener methods do nothing and getLastSynchroDate returns 0
 * while no thread exists.
 */
package com.obrovio.core.managers;

import android.content.Context;

import com.obrovio.core.exceptions.SendDataException;
import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.globals.Global;
import com.obrovio.core.threads.SynchroThread;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.webservice.objects.SoapException;

import java.io.IOException;

public class SynchroManager {

    /**
     * Null until first use and again after stop.
     */
    private static SynchroThread mSynchroThread;

    /**
     * Inicia el hilo de sincronización o, si no se pide el hilo, lanza un envío asíncrono.
     */
    public static void start(Context context, boolean startThread) {
        initSynchroThread(context);

        // Must follow initSynchroThread, because addOnSendDataListener ignores listeners while the
        // thread is null.
        StatusBarNotificationManager.setupSynchroThreadProgressNotification(context);

        if (startThread) {
            mSynchroThread.start();
        } else {
            try {
                // Errors from the asynchronous send are logged and not rethrown to the caller.
                mSynchroThread.asyncSend();
            } catch (Exception e) {
                AMPLogManager.error(Global.getStackTraceLog("Gestor de sincronizaci\u00f3n - start", e));
            }
        }
    }

    public static void stop() {
        if (mSynchroThread != null) {
            mSynchroThread.interrupt();
            // Listeners are detached before the notification listener field is cleared, and the
            // thread field is nulled last.
            mSynchroThread.removeAllOnSendDataListener();
            StatusBarNotificationManager.removeSynchroThreadProgressNotification();
            mSynchroThread = null;
        }
    }

    public static boolean isRunning() {
        return mSynchroThread != null ? mSynchroThread.isAlive() : false;
    }

    public static void syncSend(Context context, Credentials credentials) throws SendDataException, TokenException, IOException, SoapException {
        initSynchroThread(context);
        mSynchroThread.syncSend(credentials);
    }

    public static void syncSend(Context context) throws SendDataException, TokenException, IOException, SoapException {
        initSynchroThread(context);
        // Sends with null credentials.
        mSynchroThread.syncSend(null);
    }

    public static void syncSend(Context context, Credentials credentials, EntityVersion entityVersion) throws SendDataException, TokenException, IOException, SoapException {
        initSynchroThread(context);
        mSynchroThread.syncSend(credentials, entityVersion);
    }

    public static void syncSend(Context context, EntityVersion entityVersion) throws SendDataException, TokenException, IOException, SoapException {
        initSynchroThread(context);
        mSynchroThread.syncSend(null, entityVersion);
    }

    public static void addOnSendDataListener(SynchroThread.OnSendDataListener listener) {
        if (mSynchroThread != null)
            mSynchroThread.addOnSendDataListener(listener);
    }

    public static void removeOnSendDataListener(SynchroThread.OnSendDataListener listener) {
        if (mSynchroThread != null)
            mSynchroThread.removeOnSendDataListener(listener);
    }

    public static long getLastSynchroDate() {
        return mSynchroThread != null ? mSynchroThread.getLastSynchroDate() : 0;
    }

    private static void initSynchroThread(Context context) {
        // The context is used only when the thread is created; later calls ignore their context.
        if (mSynchroThread == null)
            mSynchroThread = new SynchroThread(context);
    }
}
