package com.obrovio.core.managers;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;

import com.obrovio.core.exceptions.TokenException;
import com.obrovio.webservice.objects.SoapException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Clase que gestiona la hora del sisteme
 */

public class SystemTimeManager {

    /**
     * Weakly held, so once no caller keeps it, the manager is rebuilt with whichever context the
     * next getInstance call passes.
     */
    private static WeakReference<SystemTimeManager> INSTANCE;
    private static final String PREFERENCE_TIME_DIF = "timeDif";
    // Arranque del dispositivo en el que se guardó timeDif
    private static final String PREFERENCE_TIME_DIF_BOOT = "timeDifBoot";
    // Formato el server
    private static final String DEFAULT_DATE_FORMAT = "dd/MM/yyyy HH:mm:ss";

    private Context mContext;

    SystemTimeManager(Context context) {
        this.mContext = context;
    }

    /**
     * Return SystemTimeManager instance
     *
     * @param context Context
     * @return SystemTimeManager
     */
    public static SystemTimeManager getInstance(Context context) {
        SystemTimeManager manager = INSTANCE != null ? INSTANCE.get() : null;
        if (manager == null) {
            manager = new SystemTimeManager(context);
            INSTANCE = new WeakReference<>(manager);
        }
        return manager;
    }

    /**
     * Calcula y almacena la diferencia de horas entre el server y el dispositivo.
     *
     * @throws SoapException
     * @throws IOException
     * @throws TokenException
     * @throws ParseException
     */
    public String fetchAndStoreSystemUtcDate(String dateFormat) throws SoapException, IOException, TokenException, ParseException {
        String date = fetchSystemUtcDate();
        setSystemUtcDate(date, dateFormat);
        return date;
    }

    /**
     * Calcula y almacena la diferencia de horas entre el server y el dispositivo.
     *
     * @throws SoapException
     * @throws IOException
     * @throws TokenException
     * @throws ParseException
     */
    public String fetchAndStoreSystemUtcDate() throws SoapException, IOException, TokenException, ParseException {
        String date = fetchSystemUtcDate();
        setSystemUtcDate(date);
        return date;
    }

    /**
     * Obtiene la fecha más reciente del server
     *
     * @throws SoapException
     * @throws IOException
     * @throws TokenException
     */
    public String fetchSystemUtcDate() throws SoapException, IOException, TokenException {
        return ServiceManager.getSystemUtcDate();
    }

    /**
     * Calcula y almacena la diferencia de horas entre el server y el disposito.
     *
     * @param date Fecha obtenida del server
     */
    public void setSystemUtcDate(String date, String dateFormat) throws ParseException {
        // The text is parsed in the device's default zone; convertFromUtcDate adds the local
        // offset back to get true UTC millis.
        Date fecha = new SimpleDateFormat(dateFormat, Locale.ENGLISH).parse(date);
        long ellapsedTime = SystemClock.elapsedRealtime();
        // Stores the server's time at device boot: server millis minus time since boot. Example:
        // server 1,000,000,000 ms at elapsed 60,000 stores 999,940,000. elapsedRealtime ignores
        // user clock changes but restarts at zero on reboot, so the stored value holds only until
        // then: the boot count is stored with it.
        long serverTime = convertFromUtcDate(fecha).getTime() - ellapsedTime;
        saveTimeDifference(serverTime);
    }

    /**
     * Calcula y almacena la diferencia de horas entre el server y el disposito.
     *
     * @param date Fecha obtenida del server
     */
    public void setSystemUtcDate(String date) throws ParseException {
        setSystemUtcDate(date, DEFAULT_DATE_FORMAT);
    }

    /**
     * Obtiene la fecha y hora actual del sistema
     *
     * @return String (format = dd/MM/yyyy HH:mm:ss)
     */
    public String getSystemUtcDate(String dateFormat) {
        // Stored boot time plus current elapsed time. With the example above, elapsed 120,000
        // yields 1,000,060,000.
        long timeDif = getTimeDifference();
        long ellapsedTime = SystemClock.elapsedRealtime();
        long resultValue = timeDif + ellapsedTime;
        // Shifted back by the local offset so that formatting in the default zone prints UTC wall
        // time.
        Date date = convertToUtcDate(new Date(resultValue));
        return new SimpleDateFormat(dateFormat, Locale.ENGLISH).format(date);
    }

    /**
     * Obtiene la fecha y hora actual del sistema
     *
     * @return String (format = dd/MM/yyyy HH:mm:ss)
     */
    public String getSystemUtcDate() {
        return getSystemUtcDate(DEFAULT_DATE_FORMAT);
    }

    /**
     * Obtiene la fecha y hora actual del sistema
     *
     * @return Long UTC en milisegundos.
     */
    public long getSystemUtcDateInMillis() {
        long timeDif = getTimeDifference();
        long ellapsedTime = SystemClock.elapsedRealtime();
        long resultValue = timeDif + ellapsedTime;
        return resultValue;
    }

    private void saveTimeDifference(long time) {
        PreferencesManager.putLongPreference(mContext, PREFERENCE_TIME_DIF, time);
        PreferencesManager.putIntPreference(mContext, PREFERENCE_TIME_DIF_BOOT, getBootCount());
    }

    private long getTimeDifference() {
        // 0 until a successful fetch since the device last booted, so until then callers get only
        // the time since boot.
        if (PreferencesManager.getIntPreference(mContext, PREFERENCE_TIME_DIF_BOOT, -1) != getBootCount())
            return 0L;
        return PreferencesManager.getLongPreference(mContext, PREFERENCE_TIME_DIF, 0L);
    }

    private int getBootCount() {
        // Android keeps the count from API 24; before that it reads 0 on every boot.
        return Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.BOOT_COUNT, 0);
    }

    private static Date convertToUtcDate(Date date) {
        Calendar c = Calendar.getInstance();
        long externalTime = date.getTime();
        long internalTime = externalTime;
        // The offset is taken for the current instant, not for the converted date. For example, a
        // +1 h zone gives 3,600,000.
        long offSet = c.getTimeZone().getOffset(c.getTimeInMillis());
        internalTime -= offSet;
        return new Date(internalTime);
    }

    private static Date convertFromUtcDate(Date date) {
        Calendar c = Calendar.getInstance();
        long externalTime = date.getTime();
        long internalTime = externalTime;
        long offSet = c.getTimeZone().getOffset(c.getTimeInMillis());
        internalTime += offSet;
        return new Date(internalTime);
    }
}
