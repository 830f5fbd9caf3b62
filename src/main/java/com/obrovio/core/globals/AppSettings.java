/*
 * Mutable holder for application-wide settings, all supplied through one constructor: storage
 * directory and whether it is in the data dir, database encryption, screen orientation, app code,
 * push sender id, entity names, default client, date-time offset flag, UI version, default
 * language id and several flags. Two inner groups sit alongside: Fleet, with a mode and two
 * integers, and ConnectionParams, with two timeouts and a certificate flag. Both are non-static
 * inner classes, so each instance must be created through an AppSettings instance, as in
 * settings.new Fleet(mode, trace, send).
 */
package com.obrovio.core.globals;

import android.content.pm.ActivityInfo;

import com.obrovio.data.services.sgf.DevConfig;

public class AppSettings {


    /**
     * The constructor is the only one and assigns every field, so the initial values in these
     * declarations never reach a constructed instance.
     */
    String directoryName = "";
    boolean dbEncrypted = true;
    /**
     * The int is one of the ActivityInfo.SCREEN_ORIENTATION_* constants; SCREEN_ORIENTATION_USER
     * is the declared default.
     */
    int orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
    String appCode = "";
    String pushSenderId = "";
    String defaultClient = "";
    boolean useDatetimeOffset = false;
    int uiVersion = 1;
    long defaultLanguageId = -1;
    boolean withAntiFilter = false;
    Fleet fleet;
    /**
     * May be null if the caller passes null; it is built with settings.new ConnectionParams()
     * because that class has only the implicit no-argument constructor.
     */
    ConnectionParams connectionParams;
    /**
     * The getter returns this same array reference, so changes made through it are visible here;
     * it can also be null.
     */
    String[] nonDeleteEntities;

    boolean camScanner;
    boolean inDataDir;

    /**
     * The parameter order does not follow the field order: nonDeleteEntities comes sixth, after
     * pushSenderId. Adjacent booleans such as camScanner and inDataDir can be swapped without a
     * compile error.
     */
    public AppSettings(String directoryName, boolean dbEncrypted, int orientation, String appCode, String pushSenderId,
                       String[] nonDeleteEntities, String defaultClient, boolean useDatetimeOffset, int uiVersion,
                       long defaultLanguageId,
                       boolean withAntiFilter,
                       Fleet fleet,
                       ConnectionParams connectionParams,
                       boolean camScanner,
                       boolean inDataDir) {
        this.directoryName = directoryName;
        this.dbEncrypted = dbEncrypted;
        this.orientation = orientation;
        this.appCode = appCode;
        this.pushSenderId = pushSenderId;
        this.nonDeleteEntities = nonDeleteEntities;
        this.defaultClient = defaultClient;
        this.useDatetimeOffset = useDatetimeOffset;
        this.uiVersion = uiVersion;
        this.defaultLanguageId = defaultLanguageId;
        this.withAntiFilter = withAntiFilter;
        this.fleet = fleet;
        this.connectionParams = connectionParams;
        this.camScanner = camScanner;
        this.inDataDir = inDataDir;
    }

    /*
        ==================
        Propiedades
        ==================
     */
    public String getDirectoryName() {
        return directoryName;
    }

    public void setDirectoryName(String directoryName) {
        this.directoryName = directoryName;
    }

    public boolean isDbEncrypted() {
        return dbEncrypted;
    }

    public void setDbEncrypted(boolean dbEncrypted) {
        this.dbEncrypted = dbEncrypted;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getPushSenderId() {
        return pushSenderId;
    }

    public void setPushSenderId(String pushSenderId) {
        this.pushSenderId = pushSenderId;
    }

    public String[] getNonDeleteEntities() {
        return nonDeleteEntities;
    }

    public void setNonDeleteEntities(String[] nonDeleteEntities) {
        this.nonDeleteEntities = nonDeleteEntities;
    }

    public String getDefaultClient() {
        return defaultClient;
    }

    public void setDefaultClient(String defaultClient) {
        this.defaultClient = defaultClient;
    }

    @SuppressWarnings("unused")
    public boolean isUseDatetimeOffset() {
        return useDatetimeOffset;
    }

    public void setUseDatetimeOffset(boolean useDatetimeOffset) {
        this.useDatetimeOffset = useDatetimeOffset;
    }

    public int getUiVersion() {
        return uiVersion;
    }

    public void setUiVersion(int uiVersion) {
        this.uiVersion = uiVersion;
    }

    public long getDefaultLanguageId() {
        return defaultLanguageId;
    }

    public void setDefaultLanguageId(long defaultLanguageId) {
        this.defaultLanguageId = defaultLanguageId;
    }

    public boolean isWithAntiFilter() {
        return withAntiFilter;
    }

    public void setWithAntiFilter(boolean withAntiFilter) {
        this.withAntiFilter = withAntiFilter;
    }

    public Fleet getFleet() {
        return fleet;
    }

    public void setFleet(Fleet fleet) {
        this.fleet = fleet;
    }

    public ConnectionParams getConnectionParams() {
        return connectionParams;
    }

    public void setConnectionParams(ConnectionParams connectionParams) {
        this.connectionParams = connectionParams;
    }

    public boolean isCamScanner() {
        return camScanner;
    }

    public void setCamScanner(boolean camScanner) {
        this.camScanner = camScanner;
    }

    public boolean isInDataDir() {
        return inDataDir;
    }

    public void setInDataDir(boolean inDataDir) {
        this.inDataDir = inDataDir;
    }

    /*
        ==================
        Public Class
        ==================
     */
    public class Fleet {
        /**
         * All three fields are set here, so the declared defaults (mode None, trace 60, send 60 *
         * 5 = 300) only document values that callers commonly pass. Fleet has getters but no
         * setters, so its values are fixed once built.
         */
        public Fleet(DevConfig.DevConfigMode mode, int trace, int send) {
            this.mode = mode;
            this.trace = trace;
            this.send = send;
        }

        private DevConfig.DevConfigMode mode = DevConfig.DevConfigMode.None;
        /**
         * Declared as 60 and 60 * 5 = 300; both are always replaced by the constructor arguments.
         */
        private int trace = 60;
        private int send = 60 * 5;

        public DevConfig.DevConfigMode getMode() {
            return mode;
        }

        public int getTrace() {
            return trace;
        }

        public int getSend() {
            return send;
        }
    }

    /**
     * With no constructor and no setters, an instance always holds the declared values unless code
     * in the same package writes the package-private fields directly.
     */
    public class ConnectionParams {
        /**
         * Both timeouts default to 60 * 1000 = 60000.
         */
        int connectionTimeout = 60 * 1000;
        int readTimeout = 60 * 1000;
        /**
         * Defaults to false; only code in com.obrovio.core.globals can change it, since there is
         * no setter.
         */
        boolean trustAllCerts = false;

        public int getConnectionTimeout() {
            return connectionTimeout;
        }

        public int getReadTimeout() {
            return readTimeout;
        }

        public boolean isTrustAllCerts() {
            return trustAllCerts;
        }
    }
}
