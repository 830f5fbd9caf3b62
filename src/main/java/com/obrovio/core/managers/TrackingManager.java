/*
 * Keeps a local database copy of the vehicles, vehicle states and alarms fetched from the web
 * service, and records which vehicle and state the device is tracking. Each download method
 * replaces a whole table: it fetches first, then deletes and inserts. setVehicle and
 * setVehicleState read the single TrackingInfo record, create it if it is missing and write it
 * back, and the getCurrent methods read it again. Changing vehicle clears the stored alarms, so
 * alarms have to be downloaded again for the new vehicle. registerSGFDevice clamps the
 * frequencies, registers the device and logs failures instead of throwing.
 */
package com.obrovio.core.managers;

import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.exceptions.TrackingErrors;
import com.obrovio.core.globals.Global;
import com.obrovio.data.services.sgf.AlarmLog;
import com.obrovio.data.services.sgf.AlarmLogList;
import com.obrovio.data.services.sgf.DevConfig;
import com.obrovio.data.services.sgf.DeviceSGF;
import com.obrovio.data.services.sgf.TrackingInfo;
import com.obrovio.data.services.sgf.Vehicle;
import com.obrovio.data.services.sgf.VehicleAlarm;
import com.obrovio.data.services.sgf.VehicleState;
import com.obrovio.webservice.objects.SoapException;

import java.io.IOException;
import java.util.ArrayList;

public class TrackingManager {

    /**
     * The fetch runs before the delete, so an exception from the service leaves the method with
     * the stored table untouched.
     */
    public static void downloadAndInsertVehicles() throws TokenException, IOException, SoapException {
        ArrayList<Vehicle> vehicles = ServiceManager.getVehiclesClient(true);

        // Inserta la lista de vehículos en la BBDD
        DatabaseManager database = Global.getDatabaseManager();
        // Deleting first leaves the table holding exactly the downloaded list, with no rows kept
        // from earlier downloads.
        database.deleteVehicles();
        database.insertVehicles(vehicles);
    }

    public static void downloadAndInsertStates() throws TokenException, IOException, SoapException {
        ArrayList<VehicleState> states = ServiceManager.getVehicleStatesClient();

        // Inserta la lista de estados en la BBDD
        DatabaseManager database = Global.getDatabaseManager();
        database.deleteVehicleStates();
        database.insertVehicleStates(states);
    }

    /**
     * deleteVehicleAlarms clears every stored alarm, so afterwards the table holds only the alarms
     * of this vehicle.
     */
    public static void downloadAndInsertAlarms(long vehicleUID) throws TokenException, IOException, SoapException {
        ArrayList<VehicleAlarm> alarms = ServiceManager.getAlarmsByVehicle(vehicleUID);

        // Inserta la lista de alarms en la BBDD
        DatabaseManager database = Global.getDatabaseManager();
        database.deleteVehicleAlarms();
        database.insertVehicleAlarms(alarms);
    }

    /**
     * The alarm id is checked against the locally stored alarms before anything is sent; an id
     * that was not downloaded raises VehicleAlarmNotFoundException and no call reaches the
     * service.
     */
    public static void fireAlarm(AlarmLog alarmLog) throws SoapException, IOException, TokenException, TrackingErrors.VehicleAlarmNotFoundException {
        DatabaseManager database = Global.getDatabaseManager();
        VehicleAlarm alarm = database.getVehicleAlarmById(alarmLog.getAlarm());

        if (alarm == null) {
            // The TrackingErrors exceptions are inner classes, so each needs an enclosing
            // TrackingErrors instance.
            throw new TrackingErrors().new VehicleAlarmNotFoundException();
        }

        // The service takes a list, so the single log is wrapped in a one-element list.
        AlarmLogList logs = new AlarmLogList();
        logs.add(alarmLog);
        ServiceManager.fireAlarms(logs);
    }

    public static void setVehicle(long vehicleUID) throws TrackingErrors.VehicleNotFoundException {
        DatabaseManager database = Global.getDatabaseManager();

        Vehicle currentVehicle = database.getVehicleByUID(vehicleUID);
        if (currentVehicle == null) {
            throw new TrackingErrors().new VehicleNotFoundException();
        }

        TrackingInfo tracking = database.getTrackingInfo();

        if (tracking == null) {
            tracking = new TrackingInfo();
        }

        // Si cambia de vehiculo
        if (tracking.getVehicleUID() != vehicleUID) {
            // The record is rewritten and alarms are cleared only when the UID differs; selecting
            // the same vehicle again keeps its alarms.
            tracking.setVehicleUID(vehicleUID);
            tracking.setVehicleRegistration(currentVehicle.getRegistration());
            database.insertTrackingInfo(tracking);
            // The stored alarms belong to the previous vehicle.
            database.deleteVehicleAlarms();
        }
    }

    public static void setVehicleState(int stateId) throws TrackingErrors.VehicleStateNotFoundException {
        DatabaseManager database = Global.getDatabaseManager();

        // A stateId of -1 means the automatic state: it is stored with the name "Auto" and no
        // database lookup.
        String stateName = "Auto";

        if (stateId != -1) {
            VehicleState state = database.getVehicleStateById(stateId);
            if (state == null) {
                throw new TrackingErrors().new VehicleStateNotFoundException();
            }

            stateName = state.getName();
        }

        TrackingInfo tracking = database.getTrackingInfo();

        if (tracking == null) {
            tracking = new TrackingInfo();
        }

        tracking.setVehicleStateId(stateId);
        tracking.setVehicleStateName(stateName);
        database.insertTrackingInfo(tracking);
    }

    public static Vehicle getCurrentVehicle() {
        DatabaseManager database = Global.getDatabaseManager();

        TrackingInfo tracking = database.getTrackingInfo();

        Vehicle vehicle = null;
        // A UID of 0 or below counts as no vehicle selected, and null is returned.
        if (tracking != null && tracking.getVehicleUID() > 0) {
            vehicle = database.getVehicleByUID(tracking.getVehicleUID());
        }

        return vehicle;
    }

    public static VehicleState getCurrentVehicleState() {
        DatabaseManager database = Global.getDatabaseManager();

        TrackingInfo tracking = database.getTrackingInfo();

        // Ids of 0 or below, including -1 for automatic, give a new automatic state (-1, "Auto")
        // instead of a lookup.
        if (tracking != null && tracking.getVehicleStateId() > 0) {
            return database.getVehicleStateById(tracking.getVehicleStateId());
        }

        return new VehicleState(-1, "Auto", true);
    }



    public static DevConfig registerSGFDevice(DevConfig.DevConfigMode configMode, int traceFrequency, int sentFrequency) {
        DevConfig devConfig;

        // Both frequencies have a floor of 10: for example 5 becomes 10, while 30 stays 30.
        if (traceFrequency < 10) {
            traceFrequency = 10;
        }

        if (sentFrequency < 10) {
            sentFrequency = 10;
        }

        // DevConfig takes the sent frequency before the trace frequency; the same clamped values
        // are passed to the device registration.
        devConfig = new DevConfig(sentFrequency, traceFrequency, configMode, "");

        // Any exception, like a non-Success result, is only logged; the config is returned in
        // every case, so callers always get the clamped values.
        try {
            int userClientId = getClientId();
            DeviceSGF device = new DeviceSGF(Global._DeviceId, Global._Credentials.getLogin(), devConfig.getMode(), devConfig.getTraceFrequency(), devConfig.getSentFrequency(), userClientId);
            DeviceSGF.RegisterDeviceResult result = ServiceManager.registerSGFDevice(device);

            if (result == DeviceSGF.RegisterDeviceResult.Success) {
                AMPLogManager.info("Registro de tracking OK");
            } else {
                AMPLogManager.warn("registerSGFDevice. Error: " + result.name());
            }

        } catch (Exception e) {
            AMPLogManager.error(Global.getStackTraceLog("registerSGFDevice", e));
        }
        return devConfig;
    }

    private static int getClientId() {
        DatabaseManager database = Global.getDatabaseManager();

        // The client id comes from the locally stored user whose login matches the current
        // credentials.
        return database.getUser(Global._Credentials.getLogin()).getClient();
    }



}
