/*
 * Wraps the SOAP operations of a set of named backend services. Each public method looks up the
 * ServiceInfo with a fixed name in the list given to setServices and builds a Service on that url,
 * namespace and contract. It fills an EnvelopeRequest with string parameters or serialized
 * objects, then reads the first node of the parsed response as a string, a boolean, a list of
 * deserialized objects or a response object. setServices must first receive a list holding the
 * needed entry, wsURLs included for getServices, or every call throws IOException. All calls
 * except getServices and login send the token as their first parameter.
 */
package com.obrovio.core.managers;

import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.data.services.entities.DeviceInfo;
import com.obrovio.data.services.entities.EntityData;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.inspector.v2.ApplicationsInspector;
import com.obrovio.data.services.inspector.v2.ResourcesInspectorGroup;
import com.obrovio.data.services.messages.Message;
import com.obrovio.data.services.sgf.AlarmLogList;
import com.obrovio.data.services.sgf.DevConfig;
import com.obrovio.data.services.sgf.DeviceSGF;
import com.obrovio.data.services.sgf.Vehicle;
import com.obrovio.data.services.sgf.VehicleAlarm;
import com.obrovio.data.services.sgf.VehicleState;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.data.services.users.UserContract;
import com.obrovio.sqliteprovider.connectors.MessagingConnector;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;
import com.obrovio.webservice.WebService;
import com.obrovio.webservice.objects.EnvelopeRequest;
import com.obrovio.webservice.objects.EnvelopeResponse;
import com.obrovio.webservice.objects.SoapException;
import com.obrovio.webservice.responses.AppVersionResponse;
import com.obrovio.webservice.responses.DevConfigResponse;
import com.obrovio.webservice.responses.GetUpdateAppVersionListResponse;
import com.obrovio.webservice.responses.ServiceInfo;
import com.obrovio.webservice.responses.SetDataEntityResponse;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Llamadas SOAP a los servicios del servidor con un token explícito. Los servicios (url, namespace
 * y contrato) son los de Global._Services; el primero es el servicio de URLs que da los demás.
 */
public class WebServiceManager {

	/**
	 * These are matched against ServiceInfo.getName() in getService; if the list lacks one of
	 * them, every method of that group throws IOException.
	 */
	static final String URLS_SERVICE = "wsURLs";
	static final String SECURITY_SERVICE = "wsSecurity";
	static final String USERS_SERVICE = "wsUsers";
	static final String SGF_SERVICE = "wsSGF";
	static final String ENTITIES_SERVICE = "wsEntities";
	static final String DEVICES_SERVICE = "wsDevices";
	static final String APPLICATIONS_SERVICE = "wsApplications";
	static final String MESSAGING_SERVICE = "wsMessaging";

	/**
	 * Every call reads this list. It stays null until setServices runs, and while it is null every
	 * method throws IOException.
	 */
	ArrayList<ServiceInfo> mServices;

	public WebServiceManager() {
	}

	/**
	 * Only the reference is stored, so later changes to the caller's list also change what
	 * getService finds.
	 */
	public void setServices(ArrayList<ServiceInfo> services) {
		mServices = services;
	}

	// ---------------------------------------------------------------- URLs

	/**
	 * Rellena services con los servicios del cliente y devuelve la versión del backoffice.
	 */
	public String getServices(String client, ArrayList<ServiceInfo> services) throws SoapException, IOException {
		// No token is used here: the request is built with the one-argument newRequest.
		Service service = getService(URLS_SERVICE);
		EnvelopeRequest request = service.newRequest("GetServices");
		request.addParam("client", client);

		String backofficeVersion = null;
		// The result's children are scanned by name and unknown names are ignored. For example, a
		// result holding BackofficeVersion and a Services node with two items appends two
		// ServiceInfo objects and returns that version string.
		SerializedNode result = service.call(request, "GetServices");
		if (result != null && result.list != null) {
			for (SerializedNode node : result.list) {
				if (node.name.equals("BackofficeVersion")) {
					backofficeVersion = node.value;
				} else if (node.name.equals("Services") && node.list != null) {
					for (SerializedNode item : node.list) {
						// The list is appended to, never cleared, so calling twice with the same
						// list duplicates its entries.
						services.add(readServiceInfo(item.list));
					}
				}
			}
		}
		// This is null when the response is empty or has no BackofficeVersion node.
		return backofficeVersion;
	}

	private ServiceInfo readServiceInfo(ArrayList<SerializedNode> list) {
		// Fields missing from the node stay null, and if a name repeats, the last value wins.
		String url = null, namespace = null, contract = null, name = null, description = null;
		if (list != null) {
			for (SerializedNode node : list) {
				if (node.name.equals("Url"))
					url = node.value;
				else if (node.name.equals("Namespace"))
					namespace = node.value;
				else if (node.name.equals("Contract"))
					contract = node.value;
				else if (node.name.equals("Name"))
					name = node.value;
				else if (node.name.equals("Description"))
					description = node.value;
			}
		}
		return new ServiceInfo(url, namespace, contract, name, description);
	}

	// ---------------------------------------------------------------- Seguridad

	public SecurityToken login(Credentials credentials, String deviceId, int platform) throws SoapException, IOException {
		// Login is the only security operation built without a token, since it is the one that
		// obtains it.
		Service service = getService(SECURITY_SERVICE);
		EnvelopeRequest request = service.newRequest("Login");
		request.addParam("login", credentials.getLogin());
		request.addParam("password", credentials.getPassword());
		request.addParam("client", credentials.getClient());
		request.addParam("deviceId", deviceId);
		// Numbers and booleans go as their String.valueOf text, for example platform 2 as "2".
		request.addParam("platform", String.valueOf(platform));

		// The token wraps the raw result value, which is null when the response is empty.
		return new SecurityToken(getString(service.call(request, "Login")));
	}

	public boolean changePassword(SecurityToken token, String newPassword) throws SoapException, IOException {
		Service service = getService(SECURITY_SERVICE);
		EnvelopeRequest request = service.newRequest("ChangePassword", token);
		request.addParam("newPassword", newPassword);

		// getBoolean gives false both for a server answer other than "true" and for an empty
		// response, so a false result cannot tell those two cases apart.
		return getBoolean(service.call(request, "ChangePassword"));
	}

	public boolean disenrollDevice(SecurityToken token, String deviceId) throws SoapException, IOException {
		Service service = getService(SECURITY_SERVICE);
		EnvelopeRequest request = service.newRequest("DisenrollDevice", token);
		request.addParam("deviceId", deviceId);

		return getBoolean(service.call(request, "DisenrollDevice"));
	}

	/**
	 * Fecha UTC del servidor (dd/MM/yyyy HH:mm:ss)
	 */
	public String getSystemUtcDate(SecurityToken token) throws SoapException, IOException {
		Service service = getService(SECURITY_SERVICE);
		EnvelopeRequest request = service.newRequest("GetSystemUtcDate", token);

		// The date text is returned exactly as sent and is not parsed here; it is null if there is
		// no result.
		return getString(service.call(request, "GetSystemUtcDate"));
	}

	// ---------------------------------------------------------------- Usuarios

	public ArrayList<UserContract> getClientUsers(SecurityToken token) throws SoapException, IOException {
		Service service = getService(USERS_SERVICE);
		EnvelopeRequest request = service.newRequest("GetClientUsers", token);

		// The list is never null: it is empty when the result or its children are missing. Each
		// child node's own children deserialize into one UserContract.
		ArrayList<UserContract> users = new ArrayList<UserContract>();
		SerializedNode result = service.call(request, "GetClientUsers");
		if (result != null && result.list != null) {
			for (SerializedNode node : result.list) {
				UserContract user = new UserContract();
				user.deserialize(node.list);
				users.add(user);
			}
		}
		return users;
	}

	// ---------------------------------------------------------------- Flotas (SGF)

	public DevConfig getTrackingConfig(SecurityToken token, String deviceId) throws SoapException, IOException {
		Service service = getService(SGF_SERVICE);
		EnvelopeRequest request = service.newRequest("GetTrackingConfig", token);
		request.addParam("deviceId", deviceId);

		SerializedNode result = service.call(request, "GetTrackingConfig");
		// When the response is empty, the DevConfigResponse is left undeserialized, so the value
		// is whatever getConfig gives for a fresh instance.
		DevConfigResponse response = new DevConfigResponse();
		if (result != null)
			response.deserialize(result.list);
		return response.getConfig();
	}

	public DeviceSGF.RegisterDeviceResult registerSGFDevice(SecurityToken token, DeviceSGF device) throws SoapException, IOException {
		Service service = getService(SGF_SERVICE);
		EnvelopeRequest request = service.newRequest("RegisterSGFDevice", token);
		// addObject sends the device as a nested serialized element rather than a string
		// parameter.
		request.addObject("device", device);

		// Enum valueOf throws IllegalArgumentException if the returned text is not a constant
		// name, and NullPointerException if the response is empty.
		return DeviceSGF.RegisterDeviceResult.valueOf(getString(service.call(request, "RegisterSGFDevice")));
	}

	public ArrayList<Vehicle> getVehiclesClient(SecurityToken token, boolean onlyActive) throws SoapException, IOException {
		Service service = getService(SGF_SERVICE);
		EnvelopeRequest request = service.newRequest("GetVehiclesClient", token);
		// This is sent as "true" or "false".
		request.addParam("onlyActive", String.valueOf(onlyActive));

		ArrayList<Vehicle> vehicles = new ArrayList<Vehicle>();
		SerializedNode result = service.call(request, "GetVehiclesClient");
		if (result != null && result.list != null) {
			for (SerializedNode node : result.list) {
				Vehicle vehicle = new Vehicle();
				vehicle.deserialize(node.list);
				vehicles.add(vehicle);
			}
		}
		return vehicles;
	}

	public ArrayList<VehicleState> getVehicleStatesClient(SecurityToken token) throws SoapException, IOException {
		Service service = getService(SGF_SERVICE);
		EnvelopeRequest request = service.newRequest("GetVehicleStatesClient", token);

		ArrayList<VehicleState> states = new ArrayList<VehicleState>();
		// This uses the same pattern as getClientUsers: one VehicleState per child node, and an
		// empty list when nothing comes back.
		SerializedNode result = service.call(request, "GetVehicleStatesClient");
		if (result != null && result.list != null) {
			for (SerializedNode node : result.list) {
				VehicleState state = new VehicleState();
				state.deserialize(node.list);
				states.add(state);
			}
		}
		return states;
	}

	public ArrayList<VehicleAlarm> getAlarmsByVehicle(SecurityToken token, long vehicleUID) throws SoapException, IOException {
		Service service = getService(SGF_SERVICE);
		EnvelopeRequest request = service.newRequest("GetAlarmsByVehicle", token);
		// The long id is sent as decimal text, so it is not truncated to int.
		request.addParam("vehicleUID", String.valueOf(vehicleUID));

		ArrayList<VehicleAlarm> alarms = new ArrayList<VehicleAlarm>();
		SerializedNode result = service.call(request, "GetAlarmsByVehicle");
		if (result != null && result.list != null) {
			for (SerializedNode node : result.list) {
				VehicleAlarm alarm = new VehicleAlarm();
				alarm.deserialize(node.list);
				alarms.add(alarm);
			}
		}
		return alarms;
	}

	public boolean fireAlarms(SecurityToken token, AlarmLogList alarms) throws SoapException, IOException {
		Service service = getService(SGF_SERVICE);
		EnvelopeRequest request = service.newRequest("FireAlarms", token);
		// addList sends the whole collection as one list element named alarms.
		request.addList("alarms", alarms);

		return getBoolean(service.call(request, "FireAlarms"));
	}

	public boolean sendTrackingInfo(SecurityToken token, long vehicleUID, int vehicleStateId, ArrayList<? extends Serializable> positions) throws SoapException, IOException {
		Service service = getService(SGF_SERVICE);
		EnvelopeRequest request = service.newRequest("SendTrackingInfo", token);
		request.addParam("vehicleUID", String.valueOf(vehicleUID));
		request.addParam("vehicleStateId", String.valueOf(vehicleStateId));
		// The positions may be any Serializable subtype; the parameters are added in the order
		// vehicleUID, vehicleStateId, positions.
		request.addList("positions", positions);

		return getBoolean(service.call(request, "SendTrackingInfo"));
	}

	// ---------------------------------------------------------------- Entidades

	public EntityData setDataEntityLang(SecurityToken token, EntityVersion entity, long lang) throws SoapException, IOException {
		// The three entity methods differ only in the operation name and the operationId. This one
		// passes null, so sendEntity leaves that parameter out.
		return sendEntity("SetDataEntityLang", token, entity, lang, null);
	}

	public EntityData setDataEntityLangOp(SecurityToken token, EntityVersion entity, long lang, String operationId) throws SoapException, IOException {
		return sendEntity("SetDataEntityLangOp", token, entity, lang, operationId);
	}

	public EntityData saveEntityData(SecurityToken token, EntityVersion entity, long lang, String operationId) throws SoapException, IOException {
		return sendEntity("SaveEntityData", token, entity, lang, operationId);
	}

	/**
	 * Sin operationId no se envía ese parámetro (SetDataEntityLang).
	 */
	private EntityData sendEntity(String operation, SecurityToken token, EntityVersion entity, long lang, String operationId) throws SoapException, IOException {
		Service service = getService(ENTITIES_SERVICE);
		EnvelopeRequest request = service.newRequest(operation, token);
		request.addObject("entityVersion", entity);
		request.addParam("language", String.valueOf(lang));
		// The two operationId methods also omit the parameter if the caller passes null.
		if (operationId != null)
			request.addParam("operationId", operationId);

		SerializedNode result = service.call(request, operation);
		SetDataEntityResponse response = new SetDataEntityResponse();
		// As in getTrackingConfig, an empty response returns getData of a fresh
		// SetDataEntityResponse.
		if (result != null)
			response.deserialize(result.list);
		return response.getData();
	}

	// ---------------------------------------------------------------- Dispositivos

	public boolean sendDeviceInfo(SecurityToken token, DeviceInfo deviceInfo) throws SoapException, IOException {
		Service service = getService(DEVICES_SERVICE);
		EnvelopeRequest request = service.newRequest("SendDeviceInfo", token);
		// The device data travels as one serialized object, not as separate parameters.
		request.addObject("deviceInfo", deviceInfo);

		return getBoolean(service.call(request, "SendDeviceInfo"));
	}

	public boolean registerPushDeviceEx(SecurityToken token, String appCode, String pushToken, int platform, int serviceType) throws SoapException, IOException {
		Service service = getService(DEVICES_SERVICE);
		EnvelopeRequest request = service.newRequest("RegisterPushDeviceEx", token);
		request.addParam("appCode", appCode);
		request.addParam("pushToken", pushToken);
		request.addParam("platform", String.valueOf(platform));
		// platform and serviceType are ints sent as decimal text; their meaning is set by the
		// callers.
		request.addParam("serviceType", String.valueOf(serviceType));

		return getBoolean(service.call(request, "RegisterPushDeviceEx"));
	}

	/**
	 * content: el fichero en base64
	 */
	public boolean sendLogFile(SecurityToken token, String fileName, String content) throws SoapException, IOException {
		Service service = getService(DEVICES_SERVICE);
		EnvelopeRequest request = service.newRequest("SendLogFile", token);
		request.addParam("fileName", fileName);
		// The content is sent unchanged; encoding the file is left to the caller.
		request.addParam("content", content);

		return getBoolean(service.call(request, "SendLogFile"));
	}

	// ---------------------------------------------------------------- Mensajería

	/**
	 * El servidor deja el mensaje en la bandeja box del destinatario.
	 */
	public boolean sendMessage(SecurityToken token, Message message, MessagingConnector.BoxType box) throws SoapException, IOException {
		Service service = getService(MESSAGING_SERVICE);
		EnvelopeRequest request = service.newRequest("SendMessage", token);
		request.addObject("message", message);
		// The box goes by its enum constant name, so renaming a BoxType constant changes what the
		// server receives.
		request.addParam("box", box.name());

		return getBoolean(service.call(request, "SendMessage"));
	}

	/**
	 * Mensajes nuevos de la bandeja box del usuario.
	 */
	public ArrayList<Message> getMessages(SecurityToken token, MessagingConnector.BoxType box) throws SoapException, IOException {
		Service service = getService(MESSAGING_SERVICE);
		EnvelopeRequest request = service.newRequest("GetMessages", token);
		request.addParam("box", box.name());

		// Each child node becomes one Message; the list is empty, not null, when nothing comes
		// back.
		ArrayList<Message> messages = new ArrayList<Message>();
		SerializedNode result = service.call(request, "GetMessages");
		if (result != null && result.list != null) {
			for (SerializedNode node : result.list) {
				Message message = new Message();
				message.deserialize(node.list);
				messages.add(message);
			}
		}
		return messages;
	}

	// ---------------------------------------------------------------- Aplicaciones

	public GetUpdateAppVersionListResponse getUserApplicationsFromDateByPlatform(SecurityToken token, String date, int platform) throws SoapException, IOException {
		Service service = getService(APPLICATIONS_SERVICE);
		EnvelopeRequest request = service.newRequest("GetUserApplicationsFromDateByPlatform", token);
		// The date is sent as the caller's string with no formatting here.
		request.addParam("date", date);
		request.addParam("platform", String.valueOf(platform));

		SerializedNode result = service.call(request, "GetUserApplicationsFromDateByPlatform");
		// The whole response object is returned instead of an extracted field; an empty response
		// yields a fresh, undeserialized instance.
		GetUpdateAppVersionListResponse response = new GetUpdateAppVersionListResponse();
		if (result != null)
			response.deserialize(result.list);
		return response;
	}

	public ApplicationVersion getFullLastApplicationVersion(SecurityToken token, long appId, int platform) throws SoapException, IOException {
		Service service = getService(APPLICATIONS_SERVICE);
		EnvelopeRequest request = service.newRequest("GetFullLastApplicationVersion", token);
		request.addParam("appId", String.valueOf(appId));
		request.addParam("platform", String.valueOf(platform));

		SerializedNode result = service.call(request, "GetFullLastApplicationVersion");
		AppVersionResponse response = new AppVersionResponse();
		if (result != null)
			response.deserialize(result.list);
		// With no result, this is getAppVersion of an undeserialized AppVersionResponse.
		return response.getAppVersion();
	}

	public String getUpdateFileByApp(SecurityToken token, ApplicationsInspector inspector, ResourcesInspectorGroup resources, int version, int platform) throws SoapException, IOException {
		Service service = getService(APPLICATIONS_SERVICE);
		EnvelopeRequest request = service.newRequest("GetUpdateFileByApp", token);
		// Both inspectors are serialized as nested objects, before the version and platform text
		// parameters.
		request.addObject("inspector", inspector);
		request.addObject("resources", resources);
		request.addParam("version", String.valueOf(version));
		request.addParam("platform", String.valueOf(platform));

		return getString(service.call(request, "GetUpdateFileByApp"));
	}

	public String getUpdateFile(SecurityToken token, ApplicationsInspector inspector, ResourcesInspectorGroup resources, int version) throws SoapException, IOException {
		Service service = getService(APPLICATIONS_SERVICE);
		// This matches getUpdateFileByApp except that it uses a different operation and sends no
		// platform parameter.
		EnvelopeRequest request = service.newRequest("GetUpdateFile", token);
		request.addObject("inspector", inspector);
		request.addObject("resources", resources);
		request.addParam("version", String.valueOf(version));

		return getString(service.call(request, "GetUpdateFile"));
	}

	// ---------------------------------------------------------------- Utilidades

	/**
	 * Servicio por nombre (ServiceInfo.getName) entre los servicios actuales.
	 */
	private Service getService(String name) throws IOException {
		// A linear scan where the first matching name wins. A new Service is built on every call,
		// so nothing is cached between requests.
		if (mServices != null) {
			for (ServiceInfo info : mServices) {
				if (name.equals(info.getName()))
					return new Service(info);
			}
		}
		// This reaches callers through the IOException that every public method already declares.
		throw new IOException("Servicio no disponible: " + name);
	}

	private static String getString(SerializedNode result) {
		// This returns the raw node value, or null when the response had no first node.
		return result != null ? result.value : null;
	}

	private static boolean getBoolean(SerializedNode result) {
		// parseBoolean is true only for "true" in any letter case; null, empty or any other text
		// gives false.
		return result != null && Boolean.parseBoolean(result.value);
	}

	/**
	 * Servicio SOAP de un ServiceInfo. Las peticiones llevan el token como primer parámetro.
	 */
	private static class Service extends WebService {

		Service(ServiceInfo info) {
			// The url, namespace and contract are passed straight to WebService, so a ServiceInfo
			// with null fields reaches it unchanged.
			super(info.getUrl(), info.getNamespace(), info.getContract());
		}

		EnvelopeRequest newRequest(String operation) {
			// The operation element is created in the service's namespace, which must match what
			// the server expects.
			return new EnvelopeRequest(getNamespace(), operation);
		}

		EnvelopeRequest newRequest(String operation, SecurityToken token) {
			EnvelopeRequest request = newRequest(operation);
			// The token is added first because callers add their own parameters only after
			// newRequest returns.
			request.addParam("token", token.getToken());
			return request;
		}

		/**
		 * Devuelve el nodo <Operation>Result de la respuesta, o null si la respuesta está vacía.
		 */
		SerializedNode call(EnvelopeRequest request, String operation) throws SoapException, IOException {
			// SoapException and IOException from invoke pass straight to the public methods'
			// callers.
			EnvelopeResponse response = invoke(request, operation);

			Serializer serializer = new Serializer();
			serializer.fromXML(response.getResponse());
			// Only the first property is kept. For example, a parsed list holding one LoginResult
			// node returns that node; an empty or null list returns null, which the readers turn
			// into null, false or an empty list.
			ArrayList<SerializedNode> list = serializer.getPropertyList();
			if (list == null || list.size() == 0)
				return null;
			return list.get(0);
		}
	}
}
