package com.obrovio.core.managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Estado de la conexión de red del dispositivo.
 */
public class NetworkManager {

    /**
     * Canales de envío, comparados con el canal de cada campo de entidad (SynchroThread): un campo
     * de canal 1..3 se envía cuando el canal activo es igual o mayor.
     */
    private static final int CHANNEL_NONE = 0;
    private static final int CHANNEL_MOBILE_SLOW = 1;
    private static final int CHANNEL_MOBILE_FAST = 2;
    private static final int CHANNEL_WIFI = 3;

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * Canal de la conexión activa: Wi-Fi (y cualquier red que no sea móvil) 3, móvil 3G o superior
     * 2, móvil 2G 1, y 0 sin conexión.
     */
    public static int getActiveChannel(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected())
            return CHANNEL_NONE;

        if (info.getType() != ConnectivityManager.TYPE_MOBILE)
            return CHANNEL_WIFI;

        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return CHANNEL_MOBILE_SLOW;
            default:
                return CHANNEL_MOBILE_FAST;
        }
    }
}
