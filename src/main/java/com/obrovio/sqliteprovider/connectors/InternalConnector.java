/*
 * Stores the app's own records in SQLite tables whose names begin with "_", through the mDb handle
 * inherited from BaseConnector. createTables has to run before the other calls, because the
 * queries name their tables directly; the deletes of legacy tables are the only calls that first
 * check whether a table exists. Most writes go through replaceOrThrow, so a row whose key is
 * already stored is swapped out rather than duplicated. Batch writes run in one transaction, so a
 * failure partway leaves the table as it was. placeholders also builds the parameter lists of
 * EntitiesConnector's statements.
 */
package com.obrovio.sqliteprovider.connectors;

import android.content.ContentValues;
import android.database.Cursor;

import com.obrovio.data.services.entities.DeviceInfo;
import com.obrovio.data.services.sgf.TrackingInfo;
import com.obrovio.data.services.sgf.Vehicle;
import com.obrovio.data.services.sgf.VehicleAlarm;
import com.obrovio.data.services.sgf.VehicleState;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.data.services.users.UserContract;
import com.obrovio.sqliteprovider.connectors.internal.ResourceRow;

import java.util.ArrayList;

/**
 * Tables of the app itself (their names start with "_"): credentials, users, last synchro dates,
 * installed resources, device info, and the fleet cache (tracking info, vehicles, states, alarms).
 */
public class InternalConnector extends BaseConnector {

    /**
     * Kind of a last synchro date. ENTITY dates are kept per application and entity name; RESOURCE
     * dates per application and layout, with the platform, language and client resources under
     * an empty application.
     */
    public enum LastSynchroType {
        /**
         * The constant names themselves are written to the Type column through name(), so renaming
         * a constant leaves the dates stored under the old name unreachable.
         */
        APPLICATION,
        ENTITY,
        RESOURCE
    }

    static final String CREDENTIALS = "_Credentials";
    static final String USERS = "_Users";
    static final String LAST_SYNCHRO_DATE = "_Last_Synchro_Date";
    static final String RESOURCES_LIST = "_Resources_List";
    static final String DEVICE_INFO = "_Device_Info";
    static final String TRACKING_INFO = "_Tracking_Info";
    static final String VEHICLES = "_Vehicles";
    static final String VEHICLE_STATES = "_Vehicle_States";
    static final String VEHICLE_ALARMS = "_Vehicle_Alarms";

    // Tables this version does not create (a database from an earlier version may still have
    // them); they are emptied only when present.
    static final String POSITION_INFO = "_Position_Info";
    static final String ALARM_LOGS = "_Alarm_Logs";
    static final String TEMPLATES = "_FieldServicesTemplates";
    static final String TASKS = "_FieldServicesTasks";
    static final String ATTACHMENTS = "_FieldServicesAttachments";
    static final String ELEMENTS = "_FieldServicesElements";
    static final String GROUP_ELEMENTS = "_FieldServicesGroupElements";
    static final String TEMPLATE_TASK = "_FieldServicesTemplateTask";

    public InternalConnector(String key) {
        super(key);
    }

    public void createTables() {
        // IF NOT EXISTS makes repeated calls harmless, but a table that is already present keeps
        // its old columns, so changing a column list here does not reach existing databases.
        mDb.execSQL("CREATE TABLE IF NOT EXISTS [" + CREDENTIALS + "] ([DeviceId] TEXT NOT NULL PRIMARY KEY, "
                + "[Login] TEXT NOT NULL, [Password] TEXT NOT NULL, [Client] TEXT NOT NULL)");
        // Login carries COLLATE NOCASE, so the key, the WHERE in getUser and the ORDER BY in
        // getUserList all compare logins without regard to ASCII case: "Ann" and "ann" are one
        // user.
        mDb.execSQL("CREATE TABLE IF NOT EXISTS [" + USERS + "] ([Login] TEXT NOT NULL PRIMARY KEY COLLATE NOCASE, "
                + "[CompoundUser] TEXT, [Client] INTEGER)");
        // The three-part key lets one Name hold separate dates per type and per application; only
        // Date may be NULL.
        mDb.execSQL("CREATE TABLE IF NOT EXISTS [" + LAST_SYNCHRO_DATE + "] ([Type] TEXT NOT NULL, "
                + "[AppId] TEXT NOT NULL, [Name] TEXT NOT NULL, [Date] TEXT, PRIMARY KEY ([Type], [AppId], [Name]))");
        // The key is (Path, Type), not Id, so one path can be listed once per type;
        // isResourceDuplicated counts exactly those rows.
        mDb.execSQL("CREATE TABLE IF NOT EXISTS [" + RESOURCES_LIST + "] ([Id] INTEGER, [Path] TEXT NOT NULL, "
                + "[Type] TEXT NOT NULL, PRIMARY KEY ([Path], [Type]))");
        // AUTOINCREMENT keeps Ids rising even after rows are deleted, which is what lets ORDER BY
        // [Id] DESC and MAX([Id]) stand for the newest record.
        mDb.execSQL("CREATE TABLE IF NOT EXISTS [" + DEVICE_INFO + "] ([Id] INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "[FlashFree] INTEGER, [BatteryLevel] INTEGER, [Date] TEXT, [DeviceId] TEXT, [Description] TEXT, "
                + "[RamUsed] INTEGER, [Longitude] REAL, [Latitude] REAL, [Battery] REAL)");
        mDb.execSQL("CREATE TABLE IF NOT EXISTS [" + TRACKING_INFO + "] ([DeviceId] TEXT NOT NULL PRIMARY KEY, "
                + "[VehicleUID] INTEGER, [VehicleRegistration] TEXT, [VehicleStateId] INTEGER, [VehicleStateName] TEXT)");
        mDb.execSQL("CREATE TABLE IF NOT EXISTS [" + VEHICLES + "] ([VehicleUID] INTEGER PRIMARY KEY, [Registration] TEXT)");
        mDb.execSQL("CREATE TABLE IF NOT EXISTS [" + VEHICLE_STATES + "] ([Id] INTEGER PRIMARY KEY, [Name] TEXT, [Auto] INTEGER)");
        mDb.execSQL("CREATE TABLE IF NOT EXISTS [" + VEHICLE_ALARMS + "] ([Id] INTEGER PRIMARY KEY, [Name] TEXT, [Auto] INTEGER)");
    }

    //region Credentials and users

    /**
     * The credentials last saved on this device, or null.
     */
    public Credentials getCredentials(String deviceId) {
        Credentials credentials = null;
        Cursor cursor = mDb.rawQuery("SELECT [Login], [Password], [Client] FROM [" + CREDENTIALS + "] WHERE [DeviceId] = ?",
                new String[]{deviceId});
        // The DeviceId key allows at most one row, so moveToFirst is false only when nothing was
        // saved for this device, and null is returned.
        if (cursor.moveToFirst()) {
            credentials = new Credentials(cursor.getString(0), cursor.getString(1), cursor.getString(2));
        }
        cursor.close();
        return credentials;
    }

    /**
     * One set of credentials per device: saving replaces the previous one.
     */
    public void insertCredentials(String deviceId, String login, String password, String client) {
        ContentValues values = new ContentValues();
        values.put("DeviceId", deviceId);
        values.put("Login", login);
        values.put("Password", password);
        values.put("Client", client);
        // REPLACE removes the row with the same DeviceId before inserting; replaceOrThrow throws
        // on failure instead of returning -1.
        mDb.replaceOrThrow(CREDENTIALS, null, values);
    }

    /**
     * True when they match the saved credentials: login and client without regard to case (the
     * settings screen lower-cases the typed login), the password exactly.
     */
    public boolean login(String deviceId, String login, String password, String client) {
        // COLLATE NOCASE on the login and client comparisons overrides the columns' default binary
        // collation; Password keeps binary, so "Secret" and "secret" differ.
        return check("SELECT 1 FROM [" + CREDENTIALS + "] WHERE [DeviceId] = ? AND [Login] = ? COLLATE NOCASE "
                + "AND [Password] = ? AND [Client] = ? COLLATE NOCASE", new String[]{deviceId, login, password, client});
    }

    public ArrayList<UserContract> getUserList() {
        ArrayList<UserContract> users = new ArrayList<UserContract>();
        // The ORDER BY uses the column's NOCASE collation, so "bob" sorts between "Alice" and
        // "Carol".
        Cursor cursor = mDb.rawQuery("SELECT [Login], [CompoundUser], [Client] FROM [" + USERS + "] ORDER BY [Login]", null);
        while (cursor.moveToNext()) {
            users.add(new UserContract(cursor.getString(0), cursor.getString(1), cursor.getInt(2)));
        }
        cursor.close();
        return users;
    }

    /**
     * The login is matched without regard to case; null when there is no such user.
     */
    public UserContract getUser(String login) {
        UserContract user = null;
        // The = comparison takes the Login column's NOCASE collation, which is why a lookup of
        // "ADMIN" finds a stored "admin".
        Cursor cursor = mDb.rawQuery("SELECT [Login], [CompoundUser], [Client] FROM [" + USERS + "] WHERE [Login] = ?",
                new String[]{login});
        if (cursor.moveToFirst()) {
            user = new UserContract(cursor.getString(0), cursor.getString(1), cursor.getInt(2));
        }
        cursor.close();
        return user;
    }

    /**
     * The list replaces the stored users.
     */
    public void insertUsers(ArrayList<UserContract> users) {
        mDb.beginTransaction();
        try {
            // Clearing inside the same transaction means that a failure in the loop rolls back the
            // delete as well, so the old list survives an error.
            mDb.delete(USERS, null, null);
            for (UserContract user : users) {
                ContentValues values = new ContentValues();
                values.put("Login", user.getLogin());
                values.put("CompoundUser", user.getCompoundUser());
                values.put("Client", user.getClient());
                // Two entries whose logins differ only in case collide on the NOCASE key; REPLACE
                // lets the later one win instead of aborting the whole batch.
                mDb.replaceOrThrow(USERS, null, values);
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    public void deleteAllUsers() {
        mDb.delete(USERS, null, null);
    }
    //endregion

    //region Last synchro dates

    /**
     * Null when no date is stored. A null appId or name stands for "" (none).
     */
    public String getLastSynchroDate(LastSynchroType type, String appId, String name) {
        String date = null;
        // Type is bound as the enum's name(). appId and name go through orEmpty because the
        // columns are NOT NULL and a bound NULL would never equal any stored value.
        Cursor cursor = mDb.rawQuery("SELECT [Date] FROM [" + LAST_SYNCHRO_DATE + "] WHERE [Type] = ? AND [AppId] = ? AND [Name] = ?",
                new String[]{type.name(), orEmpty(appId), orEmpty(name)});
        if (cursor.moveToFirst()) {
            date = cursor.getString(0);
        }
        cursor.close();
        return date;
    }

    /**
     * Overwrites any date already stored under the same type, appId and name. A null appId or name
     * is saved as "", so a later lookup with null finds it again.
     */
    public void saveLastSynchroDate(LastSynchroType type, String appId, String name, String date) {
        ContentValues values = new ContentValues();
        values.put("Type", type.name());
        values.put("AppId", orEmpty(appId));
        values.put("Name", orEmpty(name));
        values.put("Date", date);
        mDb.replaceOrThrow(LAST_SYNCHRO_DATE, null, values);
    }

    public void deleteLastSynchroDate(LastSynchroType type, String appId, String name) {
        mDb.delete(LAST_SYNCHRO_DATE, "[Type] = ? AND [AppId] = ? AND [Name] = ?",
                new String[]{type.name(), orEmpty(appId), orEmpty(name)});
    }

    /**
     * Removes every date of that type, whatever its application and name.
     */
    public void deleteLastSynchroDate(LastSynchroType type) {
        mDb.delete(LAST_SYNCHRO_DATE, "[Type] = ?", new String[]{type.name()});
    }

    /**
     * Every date goes, except the entity dates of the entities named.
     */
    public void deleteLastSynchroDate(String[] exceptEntities) {
        // Slot 0 carries the type and the rest carry the entity names, matching the order of the
        // placeholders. Example: {"Orders","Stock"} gives args {"ENTITY","Orders","Stock"} and the
        // clause NOT ([Type] = ? AND [Name] IN (?, ?)). That removes all APPLICATION and RESOURCE
        // dates and the ENTITY dates of any other entity.
        String[] args = new String[exceptEntities.length + 1];
        args[0] = LastSynchroType.ENTITY.name();
        System.arraycopy(exceptEntities, 0, args, 1, exceptEntities.length);
        // Type and Name are NOT NULL, so the inner test is never NULL and NOT decides each row. An
        // empty array yields IN (), which SQLite accepts as false, so every date is deleted.
        mDb.delete(LAST_SYNCHRO_DATE, "NOT ([Type] = ? AND [Name] IN (" + placeholders(exceptEntities.length) + "))", args);
    }

    /**
     * The dates of that type go, except those of the names given (entity names for ENTITY).
     */
    public void deleteLastSynchroDate(String[] except, LastSynchroType type) {
        // Unlike the overload above, rows of other types are untouched. With an empty array the
        // clause becomes NOT IN (), which is true, so every date of the type goes.
        String[] args = new String[except.length + 1];
        args[0] = type.name();
        System.arraycopy(except, 0, args, 1, except.length);
        mDb.delete(LAST_SYNCHRO_DATE, "[Type] = ? AND [Name] NOT IN (" + placeholders(except.length) + ")", args);
    }
    //endregion

    //region Resources

    /**
     * A file is registered once per type; registering it again replaces the row.
     */
    public void insertResource(ResourceRow resource) {
        ContentValues values = new ContentValues();
        values.put("Id", resource.getId());
        values.put("Path", resource.getPath());
        values.put("Type", resource.getType());
        // A conflict on (Path, Type) replaces the row, so the stored Id becomes the one given now.
        mDb.replaceOrThrow(RESOURCES_LIST, null, values);
    }

    public ArrayList<ResourceRow> getResourcesList(String type) {
        ArrayList<ResourceRow> resources = new ArrayList<ResourceRow>();
        Cursor cursor = mDb.rawQuery("SELECT [Id], [Path], [Type] FROM [" + RESOURCES_LIST + "] WHERE [Type] = ?",
                new String[]{type});
        while (cursor.moveToNext()) {
            resources.add(new ResourceRow(cursor.getLong(0), cursor.getString(1), cursor.getString(2)));
        }
        cursor.close();
        return resources;
    }

    public void deleteResourceByPath(String path) {
        // Removes the path under every type at once.
        mDb.delete(RESOURCES_LIST, "[Path] = ?", new String[]{path});
    }

    /**
     * True when the file is registered more than once (under more than one type).
     */
    public boolean isResourceDuplicated(String path) {
        Cursor cursor = mDb.rawQuery("SELECT COUNT(*) FROM [" + RESOURCES_LIST + "] WHERE [Path] = ?", new String[]{path});
        // COUNT(*) yields one row even when nothing matches, so moveToFirst needs no check.
        // Because (Path, Type) is the key, the count is the number of types the path is filed
        // under.
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count > 1;
    }

    public void deleteResourcesList() {
        mDb.delete(RESOURCES_LIST, null, null);
    }
    //endregion

    //region Device info

    public void insertDeviceInfo(DeviceInfo info) {
        ContentValues values = new ContentValues();
        values.put("FlashFree", info.getFlashFree());
        values.put("BatteryLevel", info.getBatteryLevel());
        values.put("Date", info.getDate());
        values.put("DeviceId", info.getDeviceId());
        values.put("Description", info.getDescription());
        values.put("RamUsed", info.getRamUsed());
        values.put("Longitude", info.getLongitude());
        values.put("Latitude", info.getLatitude());
        values.put("Battery", info.getBattery());
        // Plain insert with Id left out: AUTOINCREMENT assigns it, and each call adds a record
        // rather than replacing one.
        mDb.insertOrThrow(DEVICE_INFO, null, values);
    }

    /**
     * Newest first; null when there is none.
     */
    public ArrayList<DeviceInfo> getDeviceInfoList() {
        // Starts as null and is created on the first row, so callers get null, not an empty list,
        // when the table is empty.
        ArrayList<DeviceInfo> list = null;
        Cursor cursor = mDb.rawQuery("SELECT [FlashFree], [BatteryLevel], [Date], [DeviceId], [Description], [RamUsed], "
                + "[Longitude], [Latitude], [Battery] FROM [" + DEVICE_INFO + "] ORDER BY [Id] DESC", null);
        while (cursor.moveToNext()) {
            if (list == null) {
                list = new ArrayList<DeviceInfo>();
            }
            // The argument order must follow the SELECT list above, column for column.
            list.add(new DeviceInfo(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3),
                    cursor.getString(4), cursor.getLong(5), cursor.getDouble(6), cursor.getDouble(7), cursor.getDouble(8)));
        }
        cursor.close();
        return list;
    }

    /**
     * Deletes the newest record, the first one getDeviceInfoList gives.
     */
    public void deleteLastDeviceInfo() {
        // On an empty table MAX gives NULL, and Id = NULL matches nothing, so the statement then
        // deletes no row.
        mDb.execSQL("DELETE FROM [" + DEVICE_INFO + "] WHERE [Id] = (SELECT MAX([Id]) FROM [" + DEVICE_INFO + "])");
    }

    public void deleteDeviceInfo() {
        mDb.delete(DEVICE_INFO, null, null);
    }
    //endregion

    //region Tracking (sgf)

    /**
     * The tracking info of this device, or null.
     */
    public TrackingInfo getTrackingInfo(String deviceId) {
        TrackingInfo info = null;
        Cursor cursor = mDb.rawQuery("SELECT [VehicleUID], [VehicleRegistration], [VehicleStateId], [VehicleStateName] FROM ["
                + TRACKING_INFO + "] WHERE [DeviceId] = ?", new String[]{deviceId});
        // DeviceId is the key, so there is at most one row to read.
        if (cursor.moveToFirst()) {
            info = new TrackingInfo();
            info.setVehicleUID(cursor.getLong(0));
            info.setVehicleRegistration(cursor.getString(1));
            info.setVehicleStateId(cursor.getInt(2));
            info.setVehicleStateName(cursor.getString(3));
        }
        cursor.close();
        return info;
    }

    /**
     * One row per device: saving replaces it.
     */
    public void insertTrackingInfo(String deviceId, TrackingInfo info) {
        ContentValues values = new ContentValues();
        values.put("DeviceId", deviceId);
        values.put("VehicleUID", info.getVehicleUID());
        values.put("VehicleRegistration", info.getVehicleRegistration());
        values.put("VehicleStateId", info.getVehicleStateId());
        values.put("VehicleStateName", info.getVehicleStateName());
        // REPLACE on the DeviceId key keeps a single row per device.
        mDb.replaceOrThrow(TRACKING_INFO, null, values);
    }

    public void deleteTrackingInfo() {
        mDb.delete(TRACKING_INFO, null, null);
    }

    public ArrayList<Vehicle> getVehicles() {
        ArrayList<Vehicle> vehicles = new ArrayList<Vehicle>();
        // Registrations sort with the default binary collation, so upper-case letters come before
        // lower-case ones ("B" before "a").
        Cursor cursor = mDb.rawQuery("SELECT [VehicleUID], [Registration] FROM [" + VEHICLES + "] ORDER BY [Registration]", null);
        while (cursor.moveToNext()) {
            vehicles.add(new Vehicle(cursor.getLong(0), cursor.getString(1)));
        }
        cursor.close();
        return vehicles;
    }

    public Vehicle getVehicleByUID(long vehicleUID) {
        Vehicle vehicle = null;
        Cursor cursor = mDb.rawQuery("SELECT [VehicleUID], [Registration] FROM [" + VEHICLES + "] WHERE [VehicleUID] = ?",
                new String[]{String.valueOf(vehicleUID)});
        if (cursor.moveToFirst()) {
            vehicle = new Vehicle(cursor.getLong(0), cursor.getString(1));
        }
        cursor.close();
        return vehicle;
    }

    public void insertVehicles(ArrayList<Vehicle> vehicles) {
        mDb.beginTransaction();
        try {
            // Vehicles are merged, not replaced: rows whose UID is not in the list stay until
            // deleteVehicles runs. insertUsers, by contrast, clears its table first.
            for (Vehicle vehicle : vehicles) {
                ContentValues values = new ContentValues();
                values.put("VehicleUID", vehicle.getVehicleUID());
                values.put("Registration", vehicle.getRegistration());
                mDb.replaceOrThrow(VEHICLES, null, values);
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    public void deleteVehicles() {
        mDb.delete(VEHICLES, null, null);
    }

    /**
     * The states whose automatic flag equals auto.
     */
    public ArrayList<VehicleState> getVehicleStatesAuto(boolean auto) {
        ArrayList<VehicleState> states = new ArrayList<VehicleState>();
        Cursor cursor = mDb.rawQuery("SELECT [Id], [Name], [Auto] FROM [" + VEHICLE_STATES + "] WHERE [Auto] = ? ORDER BY [Id]",
                new String[]{auto ? "1" : "0"});
        while (cursor.moveToNext()) {
            // Only a stored 1 reads as true; any other value reads as false.
            states.add(new VehicleState(cursor.getInt(0), cursor.getString(1), cursor.getInt(2) == 1));
        }
        cursor.close();
        return states;
    }

    public VehicleState getVehicleStateById(int id) {
        VehicleState state = null;
        Cursor cursor = mDb.rawQuery("SELECT [Id], [Name], [Auto] FROM [" + VEHICLE_STATES + "] WHERE [Id] = ?",
                new String[]{String.valueOf(id)});
        if (cursor.moveToFirst()) {
            state = new VehicleState(cursor.getInt(0), cursor.getString(1), cursor.getInt(2) == 1);
        }
        cursor.close();
        return state;
    }

    public void insertVehicleStates(ArrayList<VehicleState> states) {
        mDb.beginTransaction();
        try {
            for (VehicleState state : states) {
                ContentValues values = new ContentValues();
                values.put("Id", state.getId());
                values.put("Name", state.getName());
                values.put("Auto", state.isAuto() ? 1 : 0);
                mDb.replaceOrThrow(VEHICLE_STATES, null, values);
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    public void deleteVehicleStates() {
        mDb.delete(VEHICLE_STATES, null, null);
    }

    /**
     * The alarms whose automatic flag equals auto.
     */
    public ArrayList<VehicleAlarm> getVehicleAlarmsAuto(boolean auto) {
        ArrayList<VehicleAlarm> alarms = new ArrayList<VehicleAlarm>();
        Cursor cursor = mDb.rawQuery("SELECT [Id], [Name], [Auto] FROM [" + VEHICLE_ALARMS + "] WHERE [Auto] = ? ORDER BY [Id]",
                new String[]{auto ? "1" : "0"});
        while (cursor.moveToNext()) {
            alarms.add(new VehicleAlarm(cursor.getInt(0), cursor.getString(1), cursor.getInt(2) == 1));
        }
        cursor.close();
        return alarms;
    }

    public VehicleAlarm getVehicleAlarmById(int id) {
        VehicleAlarm alarm = null;
        Cursor cursor = mDb.rawQuery("SELECT [Id], [Name], [Auto] FROM [" + VEHICLE_ALARMS + "] WHERE [Id] = ?",
                new String[]{String.valueOf(id)});
        if (cursor.moveToFirst()) {
            alarm = new VehicleAlarm(cursor.getInt(0), cursor.getString(1), cursor.getInt(2) == 1);
        }
        cursor.close();
        return alarm;
    }

    public void insertVehicleAlarms(ArrayList<VehicleAlarm> alarms) {
        mDb.beginTransaction();
        try {
            for (VehicleAlarm alarm : alarms) {
                ContentValues values = new ContentValues();
                values.put("Id", alarm.getId());
                values.put("Name", alarm.getName());
                values.put("Auto", alarm.isAuto() ? 1 : 0);
                mDb.replaceOrThrow(VEHICLE_ALARMS, null, values);
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    public void deleteVehicleAlarms() {
        mDb.delete(VEHICLE_ALARMS, null, null);
    }
    //endregion

    //region Tables this version does not create

    public void deletePositionInfo() {
        deleteIfExists(POSITION_INFO);
    }

    public void deleteAlarmLogs() {
        deleteIfExists(ALARM_LOGS);
    }

    public void deleteTemplates() {
        deleteIfExists(TEMPLATES);
    }

    public void deleteTasks() {
        deleteIfExists(TASKS);
    }

    public void deleteAttachments() {
        deleteIfExists(ATTACHMENTS);
    }

    public void deleteElements() {
        deleteIfExists(ELEMENTS);
    }

    public void deleteGroupElements() {
        deleteIfExists(GROUP_ELEMENTS);
    }

    public void deleteTemplateTask() {
        deleteIfExists(TEMPLATE_TASK);
    }

    /**
     * SQLiteDatabase.delete fails on a table that does not exist, and these tables may be absent
     * from the database, so the check skips them.
     */
    private void deleteIfExists(String table) {
        if (checkIfTableExists(table)) {
            mDb.delete(table, null, null);
        }
    }
    //endregion

    private static String orEmpty(String value) {
        // Lets the NOT NULL key columns of the last synchro table accept a missing appId or name
        // as "".
        return value != null ? value : "";
    }

    /**
     * "?, ?, ?" for three values; "" for none.
     */
    static String placeholders(int count) {
        // Package-private so EntitiesConnector can build its INSERT value lists. Traced for count
        // 3: "?", then "?, ?", then "?, ?, ?".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(i > 0 ? ", ?" : "?");
        }
        return sb.toString();
    }
}
