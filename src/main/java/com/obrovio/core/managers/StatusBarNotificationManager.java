/*
 * Builds status-bar notifications: three message notifications that differ in title, tap target,
 * style and light timing, plus one progress notification shown while pending data is sent. Message
 * notifications take an id above every active one, so a new one does not replace those already
 * shown. The progress notification uses a fixed id, so each update replaces it. The progress
 * listener lives in one static field; it is registered with SynchroManager at most once until
 * removed and driven by the sync thread's start, send and stop callbacks.
 */
package com.obrovio.core.managers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.obrovio.core.R;
import com.obrovio.core.activities.messaging.MessagingActivity;
import com.obrovio.core.receiver.NotificationClickReceiver;
import com.obrovio.core.threads.SynchroThread;

import java.util.Arrays;
import java.util.Comparator;

public class StatusBarNotificationManager {

    /**
     * A fixed id, so each progress update replaces the same notification instead of adding a new
     * one.
     */
    public static final int SEND_DATA_NOTIFICATION_ID = 102;
    public static final int NOTICE_NOTIFICATION_ID = 1;

    /**
     * A fallback counter, used only below Android M, that increases for the life of the process.
     */
    private static int mNextNotificationId = 1000;
    /**
     * Null means no progress listener is currently registered.
     */
    private static OnSendDataListenerImpl mOnSendDataListener;

    public static void showNoticeNotification(Context context, String message) {
        if (message == null || message.length() <= 0) {
            AMPLogManager.warn("[Notificaciones] El mensaje de la notificación está vacío.");
            return;
        }

        // Wraps an Intent with no target, with request code 0 and FLAG_UPDATE_CURRENT.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // All three message notifications post to the "Messaging_" channel; the channel is not
        // created here.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Messaging_");
        builder.setSmallIcon(R.drawable.ic_stat_notify_new_message)
                .setContentTitle(LanguageManager.getText("NOTICE"))
                .setContentText(message)
                .setTicker(message)
                .setContentIntent(contentIntent)
                .setVibrate(new long[]{0, 500})
                .setAutoCancel(true)
                .setSound(sound)
                .setLights(Color.argb(1, 0, 0, 255), 500, 500)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(getNoticeNotificationId(context), builder.build());
    }

    public static void showNotificationOpenMessaging(Context context, String message) {
        if (message == null || message.length() <= 0) {
            AMPLogManager.warn("[Notificaciones] El mensaje de la notificación está vacío.");
            return;
        }

        Intent start = new Intent(context, MessagingActivity.class);
        // The "synchro" extra is read by MessagingActivity; CLEAR_TOP reuses an existing instance
        // and closes the activities above it.
        start.putExtra("synchro", true);
        start.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, start, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Messaging_");
        builder.setSmallIcon(R.drawable.ic_stat_notify_new_message)
                .setContentTitle(LanguageManager.getText("NewMessagesTitle"))
                .setContentText(message)
                .setTicker(message)
                .setContentIntent(contentIntent)
                .setVibrate(new long[]{0, 500})
                .setAutoCancel(true)
                .setSound(sound)
                .setLights(Color.argb(1, 0, 0, 255), 500, 2000)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(getNoticeNotificationId(context), builder.build());
    }

    public static void showNotificationOpenMain(Context context, String message) {
        if (message == null || message.length() <= 0) {
            AMPLogManager.warn("[Notificaciones] El mensaje de la notificación está vacío.");
            return;
        }

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // SINGLE_TOP with CLEAR_TOP brings back a running launch activity instead of stacking a
        // new one.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Messaging_");
        builder.setSmallIcon(R.drawable.ic_stat_notify_new_message)
                .setContentTitle(LanguageManager.getText("NewMessagesTitle"))
                .setContentText(message)
                .setTicker(message)
                .setContentIntent(contentIntent)
                .setVibrate(new long[]{0, 500})
                .setAutoCancel(true)
                .setSound(sound)
                .setLights(Color.argb(1, 0, 0, 255), 500, 500);

        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(getNoticeNotificationId(context), builder.build());
    }

    public static void setupSynchroThreadProgressNotification(Context context) {
        // The guard keeps repeated setup calls from registering a second listener. Registration
        // only takes effect when SynchroManager already has a thread.
        if (mOnSendDataListener == null) {
            mOnSendDataListener = new OnSendDataListenerImpl(context);
            SynchroManager.addOnSendDataListener(mOnSendDataListener);
        }
    }

    public static void removeSynchroThreadProgressNotification() {
        SynchroManager.removeOnSendDataListener(mOnSendDataListener);
        // Clearing the field lets a later setup register a fresh listener.
        mOnSendDataListener = null;
    }

    /**
     * From Android M, active notifications are sorted by id and the highest id plus one is used;
     * for example, active 102, 1000 and 1003 give 1004. With none active the result is 1000. Older
     * versions use the counter.
     */
    private static int getNoticeNotificationId(Context context) {
        int id = 1000;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            StatusBarNotification[] allNotifications = notificationManager.getActiveNotifications();
            if (allNotifications.length > 0) {
                // Orden ascendente por id: la última es la de mayor id
                Arrays.sort(allNotifications, new Comparator<StatusBarNotification>() {
                    @Override
                    public int compare(StatusBarNotification o1, StatusBarNotification o2) {
                        // Compares instead of subtracting, so extreme ids cannot overflow the
                        // result.
                        return o1.getId() < o2.getId() ? -1 : (o1.getId() == o2.getId() ? 0 : 1);
                    }
                });

                id = allNotifications[allNotifications.length - 1].getId();
                id = id + 1;
            }
        } else {
            id = mNextNotificationId;
            mNextNotificationId += 1;
        }
        return id;
    }

    /**
     * onStartSend must come before onSendData, because it creates the builder and the manager and
     * stores the total used as the divisor.
     */
    private static class OnSendDataListenerImpl implements SynchroThread.OnSendDataListener {

        private Context context;
        private NotificationCompat.Builder builder;
        private NotificationManagerCompat notificationManager;
        /**
         * Stays -1 until onStartSend stores the pending count at the start of sending.
         */
        private int totalPendingCount = -1;

        public OnSendDataListenerImpl(Context context) {
            this.context = context;
        }

        @Override
        public void onSendData() {
            int pending = EntityManager.getDataPendingCount();
            // Computed in int, so it truncates before the cast to float: a total of 8 with 5
            // pending gives 300 / 8 = 37 percent.
            float percentage = (totalPendingCount - pending) * 100 / totalPendingCount;
            builder.setProgress(100, (int) percentage, false);
            notificationManager.notify(SEND_DATA_NOTIFICATION_ID, builder.build());
        }

        @Override
        public void onStartSend() {
            // The notification is shown at 0 percent before the total is read.
            createNotification(context);
            totalPendingCount = EntityManager.getDataPendingCount();
        }

        @Override
        public void onStopSend() {
            releaseNotification();
        }

        private void createNotification(Context context) {
            Intent notificationIntent = new Intent(context, NotificationClickReceiver.class);
            // A tap sends a broadcast to NotificationClickReceiver instead of opening an activity.
            PendingIntent clickIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder = new NotificationCompat.Builder(context, "Sync")
                    .setSmallIcon(R.drawable.ic_stat_notify_sync)
                    .setContentTitle(LanguageManager.getText("PendingDataSendTilte"))
                    .setContentText(LanguageManager.getText("PendingDataProgress"))
                    .setProgress(100, 0, false)
                    .setContentIntent(clickIntent);
            notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify(SEND_DATA_NOTIFICATION_ID, builder.build());
        }

        private void releaseNotification() {
            // The null check covers a stop that comes without a matching start or after an earlier
            // stop.
            if (notificationManager != null) notificationManager.cancel(SEND_DATA_NOTIFICATION_ID);
            builder = null;
            notificationManager = null;
        }
    }
}
