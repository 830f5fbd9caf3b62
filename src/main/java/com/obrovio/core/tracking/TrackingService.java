/*
 * Runs fleet tracking as a foreground service that owns one background TrackingThread.
 * onStartCommand reads the tracking settings once. Without a usable mode it stops itself.
 * Otherwise it shows the ongoing notification and starts the thread, but only the first time. The
 * thread loops: it takes a location, keeps it in a list, sends the list through ServiceManager
 * every mTracesPerSend turns, and then sleeps. onDestroy ends the thread through finish and then
 * removes the notification.
 */
package com.obrovio.core.tracking;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.globals.GeoLocationHelper;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.data.Configuration;
import com.obrovio.data.services.sgf.DevConfig;
import com.obrovio.data.services.sgf.TrackingInfo;
import com.obrovio.utils.DateTime;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;
import com.obrovio.webservice.objects.SoapException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Seguimiento de flotas: con la configuración de tracking de Global._Config (modo distinto de None)
 * toma la posición del dispositivo cada TraceFrequency segundos y manda las posiciones tomadas,
 * con el vehículo y estado de TrackingInfo, cada SentFrequency segundos (ServiceManager.sendTrackingInfo).
 * Se muestra en primer plano con la notificación 101, que AmplusActivity quita al terminar.
 */
public class TrackingService extends Service {

    static final int NOTIFICATION_ID = 101;
    /**
     * Same id as the tracking channel created by NotificationHelper, which must exist before the
     * notification is posted.
     */
    static final String CHANNEL_ID = "Tracking";
    // Intentos de GeoLocationHelper.getLocationManager(..).getLocation, como SendDeviceInfoThread
    static final int LOCATION_ATTEMPTS = 10;

    /**
     * Null while no thread is running; at most one thread exists per service instance.
     */
    TrackingThread mThread;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The settings are read once here; later changes reach the thread only after a restart of
        // the service.
        DevConfig config = Global._Config != null ? Global._Config.getTrackingConfig() : null;

        // With no settings, or mode None, the service ends at once without going to the
        // foreground.
        if (config == null || config.getMode() == DevConfig.DevConfigMode.None) {
            AMPLogManager.warn("Tracking - Sin configuración de seguimiento");
            stopSelf();
            return START_NOT_STICKY;
        }

        // Repeated start commands leave the running thread and the notification as they are.
        if (mThread == null) {
            startForeground(NOTIFICATION_ID, getNotification());
            mThread = new TrackingThread(getApplicationContext(), config);
            mThread.start();
            AMPLogManager.info("Tracking - Inicio. " + config.toString());
        }
        // NOT_STICKY: if the system kills the process, the service is not recreated until it is
        // started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mThread != null) {
            // Sets the flag and interrupts, so the thread stops even while it is blocked in
            // getLocation or sleeping.
            mThread.finish();
            mThread = null;
            AMPLogManager.info("Tracking - Fin");
        }
        stopForeground(true);
        super.onDestroy();
    }

    private Notification getNotification() {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Tapping the notification opens the app's launch activity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(LanguageManager.getText("FleetTitle"))
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    /**
     * Toma y envío de posiciones. Envía cada SentFrequency / TraceFrequency tomas (al menos una);
     * las posiciones que no se pudieron enviar se envían con las siguientes.
     */
    static class TrackingThread extends Thread {

        final Context mContext;
        final long mTraceMillis;
        final int mTracesPerSend;
        /**
         * Only this thread touches the list, in run and in send, so it needs no locking.
         */
        final ArrayList<Position> mPositions = new ArrayList<Position>();
        // getLocation se traga las interrupciones: el fin se marca también aquí
        volatile boolean mRunning = true;

        TrackingThread(Context context, DevConfig config) {
            mContext = context;
            // At least one second. TraceFrequency 30 gives 30,000 ms, and 0 gives 1,000 ms.
            mTraceMillis = Math.max(1, config.getTraceFrequency()) * 1000L;
            // Integer division with a floor of 1. Sent 300 and trace 30 give 10 turns per send,
            // and sent 20 with trace 30 gives 0, raised to 1.
            mTracesPerSend = Math.max(1, config.getSentFrequency() / Math.max(1, config.getTraceFrequency()));
        }

        void finish() {
            mRunning = false;
            interrupt();
        }

        @Override
        public void run() {
            int traces = 0;
            while (mRunning) {
                // Blocking call that may return null when no fix is found within the attempts.
                Location location = GeoLocationHelper.getLocationManager(mContext).getLocation(LOCATION_ATTEMPTS);
                // Checked again because finish may have been called while getLocation was blocked.
                if (!mRunning)
                    break;
                if (location != null)
                    mPositions.add(new Position(location));

                // Turns are counted even when no location was taken, so the send rhythm stays tied
                // to time.
                traces++;
                // A send turn with an empty list does not call the server.
                if (traces % mTracesPerSend == 0 && mPositions.size() > 0) {
                    try {
                        send();
                    } catch (Exception e) {
                        // The positions stay in the list and go out with the next send.
                        AMPLogManager.warn("Tracking - Envío de posiciones fallido: " + ServiceManager.checkException(e));
                    }
                }

                try {
                    // An interrupt from finish ends the loop here instead of waiting out the
                    // sleep.
                    Thread.sleep(mTraceMillis);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        private void send() throws SoapException, IOException, TokenException {
            TrackingInfo info = Global.getDatabaseManager(mContext).getTrackingInfo();
            // Without stored tracking info the vehicle is sent as 0 and the state as -1.
            long vehicleUID = info != null ? info.getVehicleUID() : 0;
            int vehicleStateId = info != null ? info.getVehicleStateId() : -1;
            // A copy fixes what is sent; positions added later are not affected by the removal
            // below.
            ArrayList<Position> positions = new ArrayList<Position>(mPositions);

            if (ServiceManager.sendTrackingInfo(vehicleUID, vehicleStateId, positions)) {
                // Only a true reply drops the positions that were sent; on false they are all sent
                // again next time.
                mPositions.removeAll(positions);
                AMPLogManager.info("Tracking - Posiciones enviadas: " + positions.size());
            }
        }
    }

    /**
     * Posición tomada: latitud, longitud, precisión (m), velocidad (m/s) y fecha en formato AMPlus
     * (dd/MM/yyyy HH:mm:ss), que viaja en formato .NET.
     */
    static class Position extends Serializable {

        double mLatitude;
        double mLongitude;
        float mAccuracy;
        float mSpeed;
        String mDate;

        Position(Location location) {
            mLatitude = location.getLatitude();
            mLongitude = location.getLongitude();
            mAccuracy = location.getAccuracy();
            mSpeed = location.getSpeed();
            // The fix time, in milliseconds, is kept as an AMPlus text date.
            mDate = DateTime.getAMPlusDateTime(new Date(location.getTime()));
        }

        @Override
        public void serialize(Serializer ser, boolean named) {
            // A named element is wrapped as "Position"; an unnamed one has an empty name.
            ser.initData(named ? "Position" : "");
            super.serialize(ser, named);

            ser.addProperty("Latitude", String.valueOf(mLatitude));
            ser.addProperty("Longitude", String.valueOf(mLongitude));
            ser.addProperty("Accuracy", String.valueOf(mAccuracy));
            ser.addProperty("Speed", String.valueOf(mSpeed));
            // Converted to the .NET date format, with or without offset as the Configuration flag
            // says.
            ser.addProperty("Date", DateTime.getNETDateTime(mDate, Configuration.isUseDatetimeOffset()));

            ser.endData(named);
        }

        @Override
        public void deserialize(ArrayList<SerializedNode> list) {
            // A null list leaves every field as it is; names that are not listed are ignored.
            if (list != null) {
                Iterator<SerializedNode> it = list.iterator();
                while (it.hasNext()) {
                    SerializedNode node = it.next();
                    if (node.name.equals("Latitude")) {
                        mLatitude = Double.parseDouble(node.value);
                    } else if (node.name.equals("Longitude")) {
                        mLongitude = Double.parseDouble(node.value);
                    } else if (node.name.equals("Accuracy")) {
                        mAccuracy = Float.parseFloat(node.value);
                    } else if (node.name.equals("Speed")) {
                        mSpeed = Float.parseFloat(node.value);
                    } else if (node.name.equals("Date")) {
                        mDate = DateTime.getAMPlusDateTime(node.value);
                    }
                }
            }
        }
    }
}
