/*
 * Keeps three connectors (internal data, entity tables and messaging) over one database file at
 * mDbPath, each built with the same key. Every public and package method takes the instance lock,
 * calls open() and then hands its arguments to exactly one connector, returning that connector's
 * result unchanged. Rows tied to the device, such as credentials and tracking info, are always
 * passed mDeviceId rather than a caller-supplied id. Within this package, EntityManager uses the
 * pending-count, insert and add-column methods.
 */
package com.obrovio.core.managers;

import android.content.Context;

import com.obrovio.data.services.entities.DeviceInfo;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.messages.Message;
import com.obrovio.data.services.sgf.TrackingInfo;
import com.obrovio.data.services.sgf.Vehicle;
import com.obrovio.data.services.sgf.VehicleAlarm;
import com.obrovio.data.services.sgf.VehicleState;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.data.services.users.UserContract;
import com.obrovio.sqliteprovider.connectors.EntitiesConnector;
import com.obrovio.sqliteprovider.connectors.InternalConnector;
import com.obrovio.sqliteprovider.connectors.MessagingConnector;
import com.obrovio.sqliteprovider.connectors.entities.ColumnDefinition;
import com.obrovio.sqliteprovider.connectors.internal.ResourceRow;

import java.util.ArrayList;

/**
 * The app's database, through its connectors. The database is opened on first use (or by
 * initDB) and stays open; the methods are synchronized, since worker and pool threads share the
 * instance.
 */
public class DatabaseManager {

	/**
	 * The same path goes to all three connectors, so they all work on one database file.
	 */
	private final String mDbPath;
	// Credentials and tracking info are kept per device.
	private final String mDeviceId;
	/**
	 * The three connectors are opened together in both open paths, and isOpen() is only ever
	 * checked on this one.
	 */
	private final InternalConnector mInternal;
	private final EntitiesConnector mEntities;
	private final MessagingConnector mMessaging;

	/**
	 * Encrypted database: the key is the device id.
	 */
	public DatabaseManager(String dbPath, String key) {
		// The key is also used as the device id, so with this constructor credentials and tracking
		// info are stored under the key value.
		this(dbPath, key, key);
	}

	/**
	 * An empty key leaves the database unencrypted.
	 */
	public DatabaseManager(String dbPath, String key, String deviceId) {
		this.mDbPath = dbPath;
		this.mDeviceId = deviceId;
		// Each connector receives the identical key; whatever that key does, it does to all three.
		this.mInternal = new InternalConnector(key);
		this.mEntities = new EntitiesConnector(key);
		this.mMessaging = new MessagingConnector(key);
	}

	/**
	 * Opens the database, creating it if needed, and creates the app's tables that are missing.
	 */
	public synchronized void initDB(Context context) {
		// Only the internal connector's state is tested; the other two are assumed to match
		// because they are opened in the same block.
		if (!mInternal.isOpen()) {
			// This path hands the Context to each connector, unlike open(), which opens by path
			// alone.
			mInternal.open(context, mDbPath);
			mEntities.open(context, mDbPath);
			mMessaging.open(context, mDbPath);
		}
		// Unlike open(), tables are checked on every call, even when the database was already
		// open, so calling initDB again is how to re-run table creation on an open database.
		createTables();
	}

	/**
	 * Not synchronized itself; it is safe only because every caller already holds the instance
	 * lock, so any new caller must be synchronized as well.
	 */
	private void open() {
		if (!mInternal.isOpen()) {
			// Opening here passes no Context, so a manager whose first use is not initDB still
			// opens the file by path.
			mInternal.open(mDbPath);
			mEntities.open(mDbPath);
			mMessaging.open(mDbPath);
			// Tables are created only on the call that actually opens the database; later calls
			// skip straight to the connector.
			createTables();
		}
	}

	/**
	 * Order is internal, entities, then messaging; a failure in an earlier connector stops the
	 * later ones from creating their tables.
	 */
	private void createTables() {
		mInternal.createTables();
		mEntities.createTables();
		mMessaging.createTables();
	}

	//region Last synchro dates

	public synchronized void deleteLastSynchroDate(String[] exceptEntities) {
		// The exception array passes through unchanged; this class does no filtering of its own.
		open();
		mInternal.deleteLastSynchroDate(exceptEntities);
	}

	public synchronized void deleteLastSynchroDate(String[] except, InternalConnector.LastSynchroType type) {
		open();
		mInternal.deleteLastSynchroDate(except, type);
	}

	public synchronized void deleteLastSynchroDate(InternalConnector.LastSynchroType type) {
		open();
		mInternal.deleteLastSynchroDate(type);
	}

	/**
	 * Package-private, like the other synchro-date methods below it, so only managers in this
	 * package can read or change a single app's date.
	 */
	synchronized void deleteLastSynchroDate(InternalConnector.LastSynchroType type, String appId, String name) {
		open();
		mInternal.deleteLastSynchroDate(type, appId, name);
	}

	synchronized String getLastSynchroDate(InternalConnector.LastSynchroType type, String appId, String name) {
		open();
		return mInternal.getLastSynchroDate(type, appId, name);
	}

	synchronized void saveLastSynchroDate(InternalConnector.LastSynchroType type, String appId, String name, String date) {
		open();
		mInternal.saveLastSynchroDate(type, appId, name, date);
	}
	//endregion

	//region Tables

	public synchronized void dropEntities(String[] except) {
		// The except list is handed to the entity connector as-is; what it spares is decided
		// there.
		open();
		mEntities.dropEntities(except);
	}

	public synchronized void dropTable(String table) {
		open();
		mEntities.dropTable(table);
	}

	public synchronized void dropCustomTables() {
		open();
		mEntities.dropCustomTables();
	}

	public synchronized void deleteDeviceInfo() {
		open();
		mInternal.deleteDeviceInfo();
	}

	public synchronized void deleteMessages() {
		open();
		mMessaging.deleteMessages();
	}

	public synchronized void deleteAllUsers() {
		open();
		mInternal.deleteAllUsers();
	}

	public synchronized void deletePositionInfo() {
		open();
		mInternal.deletePositionInfo();
	}

	public synchronized void deleteTrackingInfo() {
		open();
		mInternal.deleteTrackingInfo();
	}

	public synchronized void deleteResourcesList() {
		open();
		mInternal.deleteResourcesList();
	}

	public synchronized void deleteAlarmLogs() {
		open();
		mInternal.deleteAlarmLogs();
	}

	public synchronized void deleteMessageCategories() {
		open();
		mMessaging.deleteMessageCategories();
	}

	public synchronized void deleteTemplates() {
		open();
		mInternal.deleteTemplates();
	}

	public synchronized void deleteTasks() {
		open();
		mInternal.deleteTasks();
	}

	public synchronized void deleteAttachments() {
		open();
		mInternal.deleteAttachments();
	}

	public synchronized void deleteElements() {
		open();
		mInternal.deleteElements();
	}

	public synchronized void deleteGroupElements() {
		open();
		mInternal.deleteGroupElements();
	}

	public synchronized void deleteTemplateTask() {
		open();
		mInternal.deleteTemplateTask();
	}
	//endregion

	//region Credentials and users

	/**
	 * Null when none are saved.
	 */
	public synchronized Credentials getCredentials() {
		open();
		// Looked up by mDeviceId, so credentials saved under another device id are not returned.
		return mInternal.getCredentials(mDeviceId);
	}

	public synchronized void insertCredentials(String login, String password, String client) {
		open();
		// Stored under mDeviceId, which the matching getCredentials and login calls also use.
		mInternal.insertCredentials(mDeviceId, login, password, client);
	}

	/**
	 * Offline login: true when they match the saved credentials.
	 */
	public synchronized boolean login(String login, String password, String client) {
		open();
		// The check runs under the instance lock against the internal connector, with the same
		// mDeviceId used when the credentials were inserted.
		return mInternal.login(mDeviceId, login, password, client);
	}

	public synchronized UserContract getUser(String login) {
		open();
		return mInternal.getUser(login);
	}

	public synchronized ArrayList<UserContract> getUserList() {
		open();
		return mInternal.getUserList();
	}

	public synchronized void insertUsers(ArrayList<UserContract> users) {
		open();
		mInternal.insertUsers(users);
	}
	//endregion

	//region Messaging

	public synchronized int getNotDownloadedMessagesCountByBoxType(MessagingConnector.BoxType box) {
		open();
		return mMessaging.getNotDownloadedMessagesCountByBoxType(box);
	}

	/**
	 * Newest first.
	 */
	public synchronized ArrayList<Message> getMessagesByBoxType(MessagingConnector.BoxType box) {
		open();
		return mMessaging.getMessagesByBoxType(box);
	}

	public synchronized void setMessagesDownloaded(ArrayList<Message> messages, MessagingConnector.BoxType box) {
		open();
		mMessaging.setMessagesDownloaded(messages, box);
	}

	public synchronized void insertMessage(Message message, MessagingConnector.BoxType box) {
		open();
		mMessaging.insertMessage(message, box);
	}
	//endregion

	//region Tracking (sgf)

	public synchronized TrackingInfo getTrackingInfo() {
		open();
		// Tracking info is read for this device only, through mDeviceId.
		return mInternal.getTrackingInfo(mDeviceId);
	}

	public synchronized void insertTrackingInfo(TrackingInfo info) {
		open();
		// Written under mDeviceId, the same id getTrackingInfo reads with.
		mInternal.insertTrackingInfo(mDeviceId, info);
	}

	public synchronized ArrayList<Vehicle> getVehicles() {
		open();
		return mInternal.getVehicles();
	}

	public synchronized Vehicle getVehicleByUID(long vehicleUID) {
		open();
		return mInternal.getVehicleByUID(vehicleUID);
	}

	public synchronized void insertVehicles(ArrayList<Vehicle> vehicles) {
		open();
		mInternal.insertVehicles(vehicles);
	}

	public synchronized void deleteVehicles() {
		open();
		mInternal.deleteVehicles();
	}

	public synchronized ArrayList<VehicleState> getVehicleStatesAuto(boolean auto) {
		open();
		return mInternal.getVehicleStatesAuto(auto);
	}

	public synchronized VehicleState getVehicleStateById(int id) {
		open();
		return mInternal.getVehicleStateById(id);
	}

	public synchronized void insertVehicleStates(ArrayList<VehicleState> states) {
		open();
		mInternal.insertVehicleStates(states);
	}

	public synchronized void deleteVehicleStates() {
		open();
		mInternal.deleteVehicleStates();
	}

	public synchronized ArrayList<VehicleAlarm> getVehicleAlarmsAuto(boolean auto) {
		open();
		return mInternal.getVehicleAlarmsAuto(auto);
	}

	public synchronized VehicleAlarm getVehicleAlarmById(int id) {
		open();
		return mInternal.getVehicleAlarmById(id);
	}

	public synchronized void insertVehicleAlarms(ArrayList<VehicleAlarm> alarms) {
		open();
		mInternal.insertVehicleAlarms(alarms);
	}

	public synchronized void deleteVehicleAlarms() {
		open();
		mInternal.deleteVehicleAlarms();
	}
	//endregion

	//region Device info

	public synchronized void insertDeviceInfo(DeviceInfo info) {
		open();
		mInternal.insertDeviceInfo(info);
	}

	/**
	 * Newest first; null when there is none.
	 */
	public synchronized ArrayList<DeviceInfo> getDeviceInfoList() {
		open();
		return mInternal.getDeviceInfoList();
	}

	/**
	 * Deletes the first record of getDeviceInfoList.
	 */
	public synchronized void deleteLastDeviceInfo() {
		open();
		mInternal.deleteLastDeviceInfo();
	}
	//endregion

	//region Entities

	public synchronized void createEntity(EntityVersion entity) {
		open();
		// Like every method here, it opens first, so creating an entity works even when initDB was
		// never called.
		mEntities.createEntity(entity);
	}

	/**
	 * Fills the entity's data with up to count rows still to be sent, from the offset-th on.
	 */
	public synchronized void getDataToSend(EntityVersion entity, int offset, int count) {
		open();
		mEntities.getDataToSend(entity, offset, count);
	}

	/**
	 * Writes the entity's rows; pending keeps them (true) or marks them sent (false).
	 */
	public synchronized void insertEntity(EntityVersion entity, EntitiesConnector.ActionOperation operation, boolean pending) {
		open();
		// EntityManager.savePkgEntityData calls this with INSERT and pending false, so package
		// rows are stored as already sent.
		mEntities.insertEntity(entity, operation, pending);
	}

	public synchronized void deleteRows(EntityVersion entity) {
		open();
		mEntities.deleteRows(entity);
	}

	public synchronized String getPKValuesConcatenated(String entityName) {
		open();
		return mEntities.getPKValuesConcatenated(entityName);
	}

	/**
	 * Package-private; EntityManager.getDataPendingCount() is the public wrapper that reaches it
	 * through Global.getDatabaseManager().
	 */
	synchronized int getDataPendingCount() {
		open();
		return mEntities.getDataPendingCount();
	}

	/**
	 * Wrapped by EntityManager.getDataPendingCount(entityName) for a single entity's table.
	 */
	synchronized int getDataPendingCount(String entityName) {
		open();
		return mEntities.getDataPendingCount(entityName);
	}

	synchronized void addColumnsToEntities(ColumnDefinition[] columns) {
		open();
		// Reached through EntityManager.addNewEntityColumns, which passes its column array
		// straight through.
		mEntities.addColumnsToEntities(columns);
	}
	//endregion

	//region Resources

	public synchronized void insertResource(ResourceRow resource) {
		open();
		mInternal.insertResource(resource);
	}

	public synchronized ArrayList<ResourceRow> getResourcesList(String type) {
		open();
		return mInternal.getResourcesList(type);
	}

	public synchronized void deleteResourceByPath(String path) {
		open();
		mInternal.deleteResourceByPath(path);
	}

	/**
	 * True when the file is registered more than once, so it must stay when one row goes.
	 */
	public synchronized boolean isResourceDuplicated(String path) {
		open();
		// Runs under the same lock as deleteResourceByPath, but the two are separate calls, so
		// another thread can change the rows between the check and the delete.
		return mInternal.isResourceDuplicated(path);
	}
	//endregion
}
