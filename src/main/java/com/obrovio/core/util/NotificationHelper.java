/*
 * Creates and removes the app's notification channels. The calls have effect only on Android 8
 * (API 26) and later, and do nothing on earlier versions. Messaging gets a high-importance channel
 * with light and vibration. Tracking, recording and sync share createChannel, which makes a
 * low-importance channel.
 */
package com.obrovio.core.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

/**
 * Canales de notificación (Android 8+). Los identificadores son los que usan los
 * NotificationCompat.Builder de la aplicación.
 */
public class NotificationHelper {

    /**
     * The trailing underscore makes this a different channel from the old "Messaging" one.
     */
    private static final String MESSAGING_CHANNEL_ID = "Messaging_";
    // Canal de mensajería anterior a la versión 85 del core, sustituido por "Messaging_".
    private static final String OLD_MESSAGING_CHANNEL_ID = "Messaging";
    /**
     * Must match the CHANNEL_ID of TrackingService.
     */
    private static final String TRACKING_CHANNEL_ID = "Tracking";
    private static final String RECORDING_CHANNEL_ID = "Recording";
    private static final String SYNC_CHANNEL_ID = "Sync";

    public static void createMessagingNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // High importance lets messages show as heads-up notifications with sound.
            NotificationChannel channel = new NotificationChannel(MESSAGING_CHANNEL_ID, "Mensajes", NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.enableVibration(true);
            // The channel is created here; the light and vibration settings above apply only to
            // this new channel.
            getManager(context).createNotificationChannel(channel);
        }
    }

    public static void createTrackingNotificationChannel(Context context) {
        createChannel(context, TRACKING_CHANNEL_ID, "Seguimiento");
    }

    public static void createRecordingNotificationChannel(Context context) {
        createChannel(context, RECORDING_CHANNEL_ID, "Grabación");
    }

    public static void createSyncNotificationChannel(Context context) {
        createChannel(context, SYNC_CHANNEL_ID, "Sincronización");
    }

    public static void deleteOldMessagingNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only the old id is deleted; the current messaging channel is untouched.
            getManager(context).deleteNotificationChannel(OLD_MESSAGING_CHANNEL_ID);
        }
    }

    /**
     * Canal silencioso, para notificaciones de estado o de progreso.
     */
    private static void createChannel(Context context, String id, String name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance shows the notification without sound.
            NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
            getManager(context).createNotificationChannel(channel);
        }
    }

    private static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
