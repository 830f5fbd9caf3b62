/*
 * Stand-in for the app's SOAP backend (its maker's server cannot be had): the operations.
 * Operation names, parameters and results are those of the app's WebServiceManager: URLs,
 * security, users, fleet (SGF), entity upload, devices, messages.
 * Every answer comes from the data folder (Store) or from what earlier calls stored there.
 * Applications and update packages: Applications. Not served: push delivery.
 */
package com.obrovio.stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

class Backend {

	// Codes of the app's SoapExceptionHelper.ServiceErrorCode
	static final int GENERAL = 0, CLIENT_NOT_FOUND = 1, INCORRECT_CREDENTIALS = 2, DEVICE_NOT_AUTHORIZED = 3,
			ENROLLING_LIMIT_REACHED = 4, OPERATION_ALREADY_DONE = 5, BAD_TOKEN = 6, NO_DEVICE = 7;

	/** A logged-in user: client record, login, device, expiry. */
	static class Session {
		Map<String, String> mClient;
		String mLogin;
		String mDeviceId;
		volatile long mExpires;

		String clientId() {
			return mClient.get("id");
		}
	}

	private final Store mStore;
	private final Map<String, Session> mTokens = new ConcurrentHashMap<>();
	private final long mTokenLifetime = Long.getLong("stubserver.tokenMinutes", 30) * 60000L;

	Backend(Store store) {
		mStore = store;
	}

	void expireTokens() {
		for (Session s : mTokens.values())
			s.mExpires = 0;
	}

	/** Content of the operation's Result element. */
	String call(Soap.Request r) throws Soap.Fault, IOException {
		switch (r.mAction) {
		case "GetServices":
			return getServices(r);
		case "Login":
			return login(r);
		case "ChangePassword":
			return changePassword(r);
		case "DisenrollDevice":
			return disenrollDevice(r);
		case "GetSystemUtcDate":
			session(r);
			return Soap.esc(now());
		case "GetClientUsers":
			return getClientUsers(r);
		case "GetTrackingConfig":
			return getTrackingConfig(r);
		case "RegisterSGFDevice":
			return registerSGFDevice(r);
		case "GetVehiclesClient":
			return getVehiclesClient(r);
		case "GetVehicleStatesClient":
			return getVehicleStatesClient(r);
		case "GetAlarmsByVehicle":
			return getAlarmsByVehicle(r);
		case "FireAlarms":
			return fireAlarms(r);
		case "SetDataEntityLang":
		case "SetDataEntityLangOp":
		case "SaveEntityData":
			return setDataEntity(r);
		case "SendDeviceInfo":
			return storeObject(r, "deviceInfo", "deviceinfo");
		case "SendMessage":
			return sendMessage(r);
		case "GetMessages":
			return getMessages(r);
		case "RegisterPushDeviceEx":
			return registerPushDevice(r);
		case "SendTrackingInfo":
			return Tracking.sendTrackingInfo(session(r), mStore, r);
		case "SendLogFile":
			return sendLogFile(r);
		case "GetUserApplicationsFromDateByPlatform":
		case "GetFullLastApplicationVersion":
		case "GetUpdateFileByApp":
		case "GetUpdateFile":
			return Applications.call(session(r), mStore, r);
		default:
			throw new Soap.Fault(GENERAL, "Operation not served by the stand-in backend: " + r.mAction);
		}
	}

	// ---------------------------------------------------------------- URLs and security

	private String getServices(Soap.Request r) throws Soap.Fault {
		Map<String, String> client = client(r.text("client"));
		Soap.Xml x = new Soap.Xml();
		x.leaf("BackofficeVersion", client.get("backofficeVersion")).open("Services");
		for (Map<String, String> s : mStore.rows("services")) {
			x.open("ServiceInfo").leaf("Url", r.mBaseUrl + s.get("Path")).leaf("Namespace", s.get("Namespace"))
					.leaf("Contract", s.get("Contract")).leaf("Name", s.get("Name"))
					.leaf("Description", s.get("Description")).close();
		}
		return x.close().toString();
	}

	private String login(Soap.Request r) throws Soap.Fault, IOException {
		Map<String, String> client = client(r.text("client"));
		Map<String, String> user = user(client.get("id"), r.text("login"));
		if (user == null || !user.get("password").equals(r.text("password")))
			throw new Soap.Fault(INCORRECT_CREDENTIALS, "Incorrect login or password");
		String deviceId = r.text("deviceId");
		if (deviceId != null) {
			Map<String, String> device = device(client.get("id"), deviceId);
			if (device == null) {
				int enrolled = mStore.find("devices", "client", client.get("id"), "status", "Enrolled").size();
				String max = client.get("maxDevices");
				if (max != null && !max.isEmpty() && enrolled >= Integer.parseInt(max))
					throw new Soap.Fault(ENROLLING_LIMIT_REACHED, "Enrolling limit reached for client " + client.get("code"));
				device = new LinkedHashMap<>();
				device.put("client", client.get("id"));
				device.put("deviceId", deviceId);
				device.put("login", user.get("login"));
				device.put("status", "Enrolled");
				device.put("enrolled", now());
				mStore.add("devices", device);
			} else if (!"Enrolled".equals(device.get("status"))) {
				throw new Soap.Fault(DEVICE_NOT_AUTHORIZED, "Device not authorized: " + deviceId);
			}
		}
		Session s = new Session();
		s.mClient = client;
		s.mLogin = user.get("login");
		s.mDeviceId = deviceId;
		s.mExpires = System.currentTimeMillis() + mTokenLifetime;
		String token = UUID.randomUUID().toString().replace("-", "");
		mTokens.put(token, s);
		return token;
	}

	private String changePassword(Soap.Request r) throws Soap.Fault, IOException {
		Session s = session(r);
		Map<String, String> user = user(s.clientId(), s.mLogin);
		String password = r.text("newPassword");
		if (user == null || password == null || password.isEmpty())
			throw new Soap.Fault(INCORRECT_CREDENTIALS, "Cannot change the password of " + s.mLogin);
		user.put("password", password);
		mStore.update("users");
		return "true";
	}

	private String disenrollDevice(Soap.Request r) throws Soap.Fault, IOException {
		Session s = session(r);
		Map<String, String> device = device(s.clientId(), r.text("deviceId"));
		List<Map<String, String>> gone = new ArrayList<>();
		if (device != null)
			gone.add(device);
		return String.valueOf(mStore.remove("devices", gone));
	}

	private String getClientUsers(Soap.Request r) throws Soap.Fault {
		Session s = session(r);
		Soap.Xml x = new Soap.Xml();
		for (Map<String, String> u : mStore.find("users", "client", s.clientId())) {
			x.open("UserContract").leaf("Login", u.get("login"))
					.leaf("CompoundUser", u.get("login") + "@" + s.mClient.get("code"))
					.leaf("Client", s.clientId()).close();
		}
		return x.toString();
	}

	// ---------------------------------------------------------------- fleet (SGF)

	private String getTrackingConfig(Soap.Request r) throws Soap.Fault {
		Session s = session(r);
		Map<String, String> c = trackingConfig(s.clientId(), r.text("deviceId"));
		if (c == null)
			throw new Soap.Fault(NO_DEVICE, "No existe el dispositivo " + r.text("deviceId"));
		return new Soap.Xml().row("value", c, "SentFrequency", "TraceFrequency", "Mode", "Params").toString();
	}

	private String registerSGFDevice(Soap.Request r) throws Soap.Fault, IOException {
		Session s = session(r);
		Map<String, String> d = Soap.fields(r.param("device"));
		if (!s.clientId().equals(d.get("ClientId")) || user(s.clientId(), d.get("Login")) == null)
			return "Error";
		Map<String, String> c = trackingConfig(s.clientId(), d.get("DeviceId"));
		boolean isNew = c == null;
		if (isNew)
			c = new LinkedHashMap<>();
		c.put("client", s.clientId());
		c.put("DeviceId", d.get("DeviceId"));
		c.put("Login", d.get("Login"));
		c.put("Mode", d.get("Mode") != null ? d.get("Mode") : "None");
		c.put("TraceFrequency", d.get("TraceFrequency"));
		c.put("SentFrequency", d.get("SentFrequency"));
		c.put("Params", "");
		c.put("registered", now());
		if (isNew)
			mStore.add("trackingconfigs", c);
		else
			mStore.update("trackingconfigs");
		return "Success";
	}

	private String getVehiclesClient(Soap.Request r) throws Soap.Fault {
		Session s = session(r);
		boolean onlyActive = Boolean.parseBoolean(r.text("onlyActive"));
		Soap.Xml x = new Soap.Xml();
		for (Map<String, String> v : mStore.find("vehicles", "client", s.clientId()))
			if (!onlyActive || Boolean.parseBoolean(v.get("active")))
				x.row("Vehicle", v, "VehicleUID", "Registration");
		return x.toString();
	}

	private String getVehicleStatesClient(Soap.Request r) throws Soap.Fault {
		Session s = session(r);
		Soap.Xml x = new Soap.Xml();
		for (Map<String, String> v : mStore.find("states", "client", s.clientId()))
			x.row("VehicleState", v, "Id", "Name", "Auto");
		return x.toString();
	}

	private String getAlarmsByVehicle(Soap.Request r) throws Soap.Fault {
		Session s = session(r);
		Soap.Xml x = new Soap.Xml();
		for (Map<String, String> a : mStore.find("alarms", "VehicleUID", r.text("vehicleUID"), "client", s.clientId()))
			x.row("VehicleAlarm", a, "Id", "Name", "Auto");
		return x.toString();
	}

	private String fireAlarms(Soap.Request r) throws Soap.Fault, IOException {
		Session s = session(r);
		for (Element log : Soap.children(r.param("alarms"), "AlarmLog"))
			mStore.add("alarmlogs", stamp(s, Soap.fields(log)));
		return "true";
	}

	// ---------------------------------------------------------------- entities

	/** SetDataEntityLang / SetDataEntityLangOp / SaveEntityData: stores the one row sent. */
	private String setDataEntity(Soap.Request r) throws Soap.Fault, IOException {
		Session s = session(r);
		String opId = r.text("operationId");
		Map<String, String> done = mStore.first("operations", "client", s.clientId(), "operationId", opId);
		if (done != null)
			throw new Soap.Fault(OPERATION_ALREADY_DONE, done.get("result"));
		Element ev = r.param("entityVersion");
		String name = Soap.text(ev, "Name");
		Element entity = Soap.child(Soap.child(ev, "XmlDataSerialized"), "Entity");
		Element row = Soap.child(Soap.child(entity, "Rows"), "EntityRow");
		if (name == null || row == null)
			throw new Soap.Fault(GENERAL, "No entity row to store");
		List<String> keys = new ArrayList<>();
		for (Element f : Soap.children(Soap.child(ev, "Columns"), "FieldVersion"))
			if (Boolean.parseBoolean(Soap.text(f, "PK")))
				keys.add(Soap.text(f, "Name"));
		Map<String, String> sent = new LinkedHashMap<>();
		for (Element c : Soap.children(Soap.child(row, "Columns"), "EntityColumn")) {
			String col = Soap.text(c, "Name");
			// "$" columns are the app's own (operation id, delete mark), except the server's $PK
			if (col != null && (!col.startsWith("$") || col.equals("$PK")))
				sent.put(col, Soap.text(c, "Value") == null ? "" : Soap.text(c, "Value"));
		}

		String table = entityTable(s.clientId(), name);
		Map<String, String> stored = findRow(table, keys, sent);
		if (stored == null) {
			stored = new LinkedHashMap<>();
			List<String> values = new ArrayList<>();
			for (String k : keys)
				if (sent.get(k) != null && !sent.get(k).isEmpty())
					values.add(sent.get(k));
			// key columns the app filled give $PK as the app derives it (EntityManager.getPKValue: the
			// values joined by "|"); else the server numbers it and key columns left empty get that number
			String pk = !keys.isEmpty() && values.size() == keys.size() ? String.join("|", values) : String.valueOf(mStore.nextId(table, "$PK"));
			stored.put("$PK", pk);
			for (String k : keys)
				if (sent.get(k) == null || sent.get(k).isEmpty())
					sent.put(k, pk);
			sent.remove("$PK");
			stored.putAll(sent);
			mStore.add(table, stored);
		} else {
			sent.remove("$PK");
			stored.putAll(sent);
			mStore.update(table);
		}

		String data = entityData(name, Soap.text(row, "TableName"), Soap.text(row, "RowId"), stored);
		if (opId != null) {
			Map<String, String> op = new LinkedHashMap<>();
			op.put("client", s.clientId());
			op.put("operationId", opId);
			op.put("result", "<EntityData>" + data + "</EntityData>");
			mStore.add("operations", op);
		}
		return "<entityData>" + data + "</entityData>";
	}

	/** The stored row with the sent $PK, or else the one whose key columns equal the sent ones. */
	private Map<String, String> findRow(String table, List<String> keys, Map<String, String> sent) {
		String pk = sent.get("$PK");
		if (pk != null && !pk.isEmpty())
			return mStore.first(table, "$PK", pk);
		if (keys.isEmpty())
			return null;
		for (String k : keys)
			if (sent.get(k) == null || sent.get(k).isEmpty())
				return null;
		for (Map<String, String> row : mStore.rows(table)) {
			boolean same = true;
			for (String k : keys)
				same &= sent.get(k).equals(row.get(k));
			if (same)
				return row;
		}
		return null;
	}

	/** Children of an EntityData: the entity with one row (as EntityData.serialize writes them). */
	private static String entityData(String name, String tableName, String rowId, Map<String, String> row) {
		Soap.Xml x = new Soap.Xml();
		x.open("XmlDataSerialized").open("Entity").leaf("Name", name).open("Rows").open("EntityRow")
				.leaf("TableName", tableName != null ? tableName : name).leaf("RowId", rowId != null ? rowId : "-1")
				.open("Columns");
		for (Map.Entry<String, String> c : row.entrySet())
			x.open("EntityColumn").leaf("Name", c.getKey()).leaf("Value", c.getValue()).close();
		return x.close().close().close().close().close().toString();
	}

	// ---------------------------------------------------------------- devices and messages

	/** Stores a data contract sent as parameter param (its fields) with who sent it. */
	private String storeObject(Soap.Request r, String param, String table) throws Soap.Fault, IOException {
		Session s = session(r);
		mStore.add(table, stamp(s, Soap.fields(r.param(param))));
		return "true";
	}

	/** Keeps the message for its destination user, in the given box, until GetMessages delivers it. */
	private String sendMessage(Soap.Request r) throws Soap.Fault, IOException {
		Session s = session(r);
		Map<String, String> m = stamp(s, Soap.fields(r.param("message")));
		m.put("box", r.text("box") != null ? r.text("box") : "INBOX");
		m.put("delivered", "false");
		mStore.add("messages", m);
		return "true";
	}

	/** The undelivered messages of the box whose destination is the token's user (login@client). */
	private String getMessages(Soap.Request r) throws Soap.Fault, IOException {
		Session s = session(r);
		String user = s.mLogin + "@" + s.mClient.get("code");
		Soap.Xml x = new Soap.Xml();
		for (Map<String, String> m : mStore.find("messages", "Destination", user)) {
			if (m.get("box").equals(r.text("box")) && !"true".equals(m.get("delivered"))) {
				x.row("Message", m, "Id", "MsgId", "Client", "Source", "Destination", "Subject", "Body", "MimeType", "Type", "Timestamp");
				m.put("delivered", "true");
			}
		}
		mStore.update("messages");
		return x.toString();
	}

	private String registerPushDevice(Soap.Request r) throws Soap.Fault, IOException {
		Session s = session(r);
		mStore.remove("pushdevices", mStore.find("pushdevices", "client", s.clientId(), "login", s.mLogin, "deviceId", String.valueOf(s.mDeviceId)));
		Map<String, String> p = new LinkedHashMap<>();
		for (String k : new String[] { "appCode", "pushToken", "platform", "serviceType" })
			p.put(k, r.text(k));
		mStore.add("pushdevices", stamp(s, p));
		return "true";
	}

	private String sendLogFile(Soap.Request r) throws Soap.Fault, IOException {
		Session s = session(r);
		String fileName = r.text("fileName");
		if (fileName == null || r.text("content") == null)
			throw new Soap.Fault(GENERAL, "No log file");
		byte[] content;
		try {
			content = Base64.getMimeDecoder().decode(r.text("content"));
		} catch (IllegalArgumentException e) {
			throw new Soap.Fault(GENERAL, "Log file content is not base64");
		}
		File dir = mStore.folder("logs/" + s.mClient.get("code") + "/" + (s.mDeviceId != null ? s.mDeviceId : s.mLogin).replaceAll("[^A-Za-z0-9_.-]", "_"));
		Files.write(new File(dir, new File(fileName).getName()).toPath(), content);
		return "true";
	}

	// ---------------------------------------------------------------- helpers

	/** The session of the request's token; an unknown or expired token is refused. */
	private Session session(Soap.Request r) throws Soap.Fault {
		String token = r.text("token");
		Session s = token == null ? null : mTokens.get(token);
		if (s == null || s.mExpires < System.currentTimeMillis()) {
			if (s != null)
				mTokens.remove(token);
			throw new Soap.Fault(BAD_TOKEN, "Invalid or expired token");
		}
		return s;
	}

	private Map<String, String> client(String code) throws Soap.Fault {
		Map<String, String> c = mStore.first("clients", "code", code);
		if (c == null)
			throw new Soap.Fault(CLIENT_NOT_FOUND, "Client not found: " + code);
		return c;
	}

	private Map<String, String> user(String clientId, String login) {
		return mStore.first("users", "client", clientId, "login", login);
	}

	private Map<String, String> device(String clientId, String deviceId) {
		return mStore.first("devices", "client", clientId, "deviceId", deviceId);
	}

	private Map<String, String> trackingConfig(String clientId, String deviceId) {
		return mStore.first("trackingconfigs", "client", clientId, "DeviceId", deviceId);
	}

	/** The table of an entity's rows: what the entity upload stores and the app's package sends. */
	static String entityTable(String clientId, String entityName) {
		return "entities/" + clientId + "/" + entityName.replaceAll("[^A-Za-z0-9_.-]", "_");
	}

	/** Adds who sent a record and when the server got it. */
	static Map<String, String> stamp(Session s, Map<String, String> row) {
		Map<String, String> m = new LinkedHashMap<>();
		m.put("client", s.clientId());
		m.put("login", s.mLogin);
		m.put("deviceId", s.mDeviceId);
		m.putAll(row);
		m.put("received", now());
		return m;
	}

	/** The server's UTC date, dd/MM/yyyy HH:mm:ss. */
	static String now() {
		SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}
}
