/*
 * Wraps each server operation in an anonymous ServiceCall and runs it through execute, which
 * passes the shared web service manager and the current global token. When the fault is a rejected
 * token, execute logs in again with the stored credentials, stores the new token globally and
 * repeats the call once. Login goes through loadServices first, so the client's service list and
 * backoffice version are set before the login request. checkException turns any exception into a
 * log text.
 */
package com.obrovio.core.managers;

import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.SoapExceptionHelper;
import com.obrovio.data.services.applications.ApplicationVersion;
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
import com.obrovio.webservice.objects.SoapException;
import com.obrovio.webservice.responses.GetUpdateAppVersionListResponse;
import com.obrovio.webservice.responses.ServiceInfo;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Operaciones del servidor con la sesión global (Global._Token y Global._Credentials). Si el
 * servidor rechaza el token (Global.checkTokenFailed) se vuelve a hacer login con las credenciales
 * y se repite la llamada una vez.
 */
public class ServiceManager {

	/**
	 * Llamada a un servicio con un token
	 */
	private interface ServiceCall<T> {
		/**
		 * Each public method implements this as an anonymous class capturing its final parameters.
		 * The token argument lets execute run the same call again with a fresh token.
		 */
		T call(WebServiceManager manager, SecurityToken token) throws SoapException, IOException;
	}

	/**
	 * Only a SoapException triggers the retry; an IOException from the first attempt passes
	 * straight out. The second attempt is not wrapped, so any fault there reaches the caller, even
	 * another token rejection.
	 */
	private static <T> T execute(ServiceCall<T> serviceCall) throws SoapException, IOException, TokenException {
		try {
			return serviceCall.call(Global.getWebServiceManager(), Global._Token);
		} catch (SoapException ex) {
			if (!Global.checkTokenFailed(ex))
				throw ex;

			AMPLogManager.info("Token caducado: nuevo login");
			// Without stored credentials there is no way to log in again, so the server's fault is
			// replaced by a TokenException.
			if (Global._Credentials == null)
				throw new TokenException();
			// Global._Token is overwritten before the retry, so later calls also use the new
			// token. If doLogin throws, the old token stays in place.
			Global._Token = doLogin(Global._Credentials);
			// The manager is fetched again rather than reused, because the login ran loadServices,
			// which called Global.changeServices.
			return serviceCall.call(Global.getWebServiceManager(), Global._Token);
		}
	}

	// ---------------------------------------------------------------- Login

	/**
	 * Pide al servicio de URLs los servicios del cliente, guarda la versión del backoffice y hace
	 * login. El token devuelto no se asigna a Global._Token.
	 */
	public static SecurityToken doLoginNew(Credentials credentials) throws SoapException, IOException {
		// Must run before the login: the service list from the URL service is installed with
		// Global.changeServices first, and only then is the login request made through
		// Global.getWebServiceManager().
		loadServices(credentials.getClient());
		// Global._DeviceId and the platform version go with the credentials. Nothing is written to
		// Global._Token here, so each caller decides whether to keep the token.
		return Global.getWebServiceManager().login(credentials, Global._DeviceId, Global.AMPLUS_PLATFORM_VERSION);
	}

	/**
	 * Como doLoginNew; un token vacío es un TokenException.
	 */
	public static SecurityToken doLogin(Credentials credentials) throws SoapException, IOException, TokenException {
		SecurityToken token = doLoginNew(credentials);
		// A token object whose text is null or empty counts as a failed login, so execute never
		// stores an empty token.
		if (token.getToken() == null || token.getToken().equals(""))
			throw new TokenException();
		return token;
	}

	private static void loadServices(String client) throws SoapException, IOException {
		ArrayList<ServiceInfo> services = new ArrayList<ServiceInfo>();
		// services goes in empty and is used afterwards as the list the call filled. The return
		// value is the backoffice version.
		String backofficeVersion = Global.getWebServiceManager().getServices(client, services);
		Global.changeServices(services);

		// A null or empty version leaves both Global.BACKOFFICE_VERSION and the saved
		// "backofficeVersion" preference at their earlier values.
		if (backofficeVersion != null && !backofficeVersion.equals("")) {
			Global.BACKOFFICE_VERSION = backofficeVersion;
			PreferencesManager.putStringPreference(Global._Context, "backofficeVersion", backofficeVersion);
		}
	}

	/**
	 * Like every wrapper below, this adds no logic of its own: a token fault is retried once by
	 * execute, and the server's result is returned as is, unboxed for the boolean methods.
	 */
	public static boolean changePassword(final String password) throws SoapException, IOException, TokenException {
		return execute(new ServiceCall<Boolean>() {
			@Override
			public Boolean call(WebServiceManager manager, SecurityToken token) throws SoapException, IOException {
				return manager.changePassword(token, password);
			}
		});
	}

	public static boolean disenrollDevice() throws SoapException, IOException, TokenException {
		return execute(new ServiceCall<Boolean>() {
			@Override
			public Boolean call(WebServiceManager manager, SecurityToken token) throws SoapException, IOException {
				// Sends the global device id rather than a parameter, so only this device's id can
				// go with the request.
				return manager.disenrollDevice(token, Global._DeviceId);
			}
		});
	}

	public static ArrayList<UserContract> getClientUsers() throws SoapException, IOException, TokenException {
		return execute(new ServiceCall<ArrayList<UserContract>>() {
			@Override
			public ArrayList<UserContract> call(WebServiceManager manager, SecurityToken token) throws SoapException, IOException {
				return manager.getClientUsers(token);
			}
		});
	}

	public static String getSystemUtcDate() throws SoapException, IOException, TokenException {
		return execute(new ServiceCall<String>() {
			@Override
			public String call(WebServiceManager manager, SecurityToken token) throws SoapException, IOException {
				return manager.getSystemUtcDate(token);
			}
		});
	}

	// ---------------------------------------------------------------- Flotas (SGF)

	public static DevConfig getTrackingConfig(final String deviceId) throws SoapException, IOException, TokenException {
		return execute(new ServiceCall<DevConfig>() {
			@Override
			public DevConfig call(WebServiceManager manager, SecurityToken token) throws SoapException, IOException {
				// Here deviceId is the caller's value, unlike disenrollDevice, which always uses
				// Global._DeviceId.
				return manager.getTrackingConfig(token, deviceId);
			}
		});
	}

	public static DeviceSGF.RegisterDeviceResult registerSGFDevice(final DeviceSGF device) throws SoapException, IOException, TokenException {
		return execute(new ServiceCall<DeviceSGF.RegisterDeviceResult>() {
			@Override
			public DeviceSGF.RegisterDeviceResult call(WebServiceManager manager, SecurityToken token) throws SoapException, IOException {
				return manager.registerSGFDevice(token, device);
			}
		});
	}

	public static ArrayList<Vehicle> getVehiclesClient(final boolean onlyActive) throws SoapException, IOException, TokenException {
		return execute(new ServiceCall<ArrayList<Vehicle>>() {
			@Override
			public ArrayList<Vehicle> call(WebServiceManager manager, SecurityToken token) throws SoapException, IOException {
				// onlyActive is forwarded unchanged; this class does no filtering of the vehicle
				// list.
				return manager.getVehiclesClient(token, onlyActive);
			}
		});
	}

	public static ArrayList<VehicleState> getVehicleStatesClient() throws SoapException, IOException, TokenException {
		return execute(new ServiceCall<ArrayList<VehicleState>>() {
			@Override
			public ArrayList<VehicleState> call(WebServiceManager manager, SecurityToken token) throws SoapException, IOException {
				return manager.getVehicleStatesClient(token);
			}
		});
	}

	public static ArrayList<VehicleAlarm> getAlarmsByVehicle(final long vehicleUID) throws SoapException, IOException, TokenException {
		return execute(new ServiceCall<ArrayList<VehicleAlarm>>() {
			@Override
			public ArrayList<VehicleAlarm> call(WebServiceManager manager, SecurityToken token) throws SoapException, IOException {
				return manager.getAlarmsByVehicle(token, vehicleUID);
			}
		});
	}

	public static boolean fireAlarms(final AlarmLogList alarms) throws SoapException, IOException, TokenException {
		return execute(new ServiceCall<Boolean>() {
			@Override
			public Boolean call(WebServiceManager manager, SecurityToken token) throws SoapException, IOException {
				return manager.fireAlarms(token, alarms);
			}
		});
	}

	/**
	 * positions is passed through unchanged; the wildcard type accepts a list of any subtype of
	 * the serializer's Serializable.
	 */
	public static boolean sendTrackingInfo(final long vehicleUID, final int vehicleStateId, final ArrayList<? extends Serializable> positions) throws SoapException, IOException, TokenException {
		return execute(new ServiceCall<Boolean>() {
			@Override
			public Boolean call(WebServiceManager manager, SecurityToken token) throws SoapException, IOException {
				return manager.sendTrackingInfo(token, vehicleUID, vehicleStateId, positions);
			}
		});
	}

	// ---------------------------------------------------------------- Dispositivo

	public static boolean registerPushDeviceEx(final String appCode, final String pushToken, final int platform, final int serviceType) throws SoapException, IOException, TokenException {
		return execute(new ServiceCall<Boolean>() {
			@Override
			public Boolean call(WebServiceManager manager, SecurityToken token) throws SoapException, IOException {
				return manager.registerPushDeviceEx(token, appCode, pushToken, platform, serviceType);
			}
		});
	}

	/**
	 * content: el fichero en base64
	 */
	public static boolean sendLogFile(final String fileName, final String content) throws SoapException, IOException, TokenException {
		return execute(new ServiceCall<Boolean>() {
			@Override
			public Boolean call(WebServiceManager manager, SecurityToken token) throws SoapException, IOException {
				return manager.sendLogFile(token, fileName, content);
			}
		});
	}

	// ---------------------------------------------------------------- Mensajería

	public static boolean sendMessage(final Message message, final MessagingConnector.BoxType box) throws SoapException, IOException, TokenException {
		return execute(new ServiceCall<Boolean>() {
			@Override
			public Boolean call(WebServiceManager manager, SecurityToken token) throws SoapException, IOException {
				// box is the recipient's box on the server. MessagingManager stores the sender's
				// copy in the sent box before calling this, so the local copy exists even when
				// this call fails.
				return manager.sendMessage(token, message, box);
			}
		});
	}

	public static ArrayList<Message> getMessages(final MessagingConnector.BoxType box) throws SoapException, IOException, TokenException {
		return execute(new ServiceCall<ArrayList<Message>>() {
			@Override
			public ArrayList<Message> call(WebServiceManager manager, SecurityToken token) throws SoapException, IOException {
				// Returns the server's list as is; MessagingManager then stores each message
				// locally in the same box.
				return manager.getMessages(token, box);
			}
		});
	}

	// ---------------------------------------------------------------- Entidades

	public static EntityData setDataEntityLang(final EntityVersion entity, final long lang) throws SoapException, IOException, TokenException {
		return execute(new ServiceCall<EntityData>() {
			@Override
			public EntityData call(WebServiceManager manager, SecurityToken token) throws SoapException, IOException {
				return manager.setDataEntityLang(token, entity, lang);
			}
		});
	}

	/**
	 * The three entity calls differ only in the server method they reach and in whether an
	 * operation id goes with the entity and language.
	 */
	public static EntityData setDataEntityLangOp(final EntityVersion entity, final long lang, final String operationId) throws SoapException, IOException, TokenException {
		return execute(new ServiceCall<EntityData>() {
			@Override
			public EntityData call(WebServiceManager manager, SecurityToken token) throws SoapException, IOException {
				return manager.setDataEntityLangOp(token, entity, lang, operationId);
			}
		});
	}

	public static EntityData saveEntityData(final EntityVersion entity, final long lang, final String operationId) throws SoapException, IOException, TokenException {
		return execute(new ServiceCall<EntityData>() {
			@Override
			public EntityData call(WebServiceManager manager, SecurityToken token) throws SoapException, IOException {
				return manager.saveEntityData(token, entity, lang, operationId);
			}
		});
	}

	// ---------------------------------------------------------------- Aplicaciones

	public static GetUpdateAppVersionListResponse getUserApplicationsFromDateByPlatform(final String date, final int platform) throws SoapException, IOException, TokenException {
		return execute(new ServiceCall<GetUpdateAppVersionListResponse>() {
			@Override
			public GetUpdateAppVersionListResponse call(WebServiceManager manager, SecurityToken token) throws SoapException, IOException {
				return manager.getUserApplicationsFromDateByPlatform(token, date, platform);
			}
		});
	}

	public static ApplicationVersion getFullLastApplicationVersion(final long appId, final int platform) throws SoapException, IOException, TokenException {
		return execute(new ServiceCall<ApplicationVersion>() {
			@Override
			public ApplicationVersion call(WebServiceManager manager, SecurityToken token) throws SoapException, IOException {
				return manager.getFullLastApplicationVersion(token, appId, platform);
			}
		});
	}

	/**
	 * Adds a platform argument that getUpdateFile lacks. Both return the server's string result
	 * unchanged.
	 */
	public static String getUpdateFileByApp(final ApplicationsInspector inspector, final ResourcesInspectorGroup resources, final int version, final int platform) throws SoapException, IOException, TokenException {
		return execute(new ServiceCall<String>() {
			@Override
			public String call(WebServiceManager manager, SecurityToken token) throws SoapException, IOException {
				return manager.getUpdateFileByApp(token, inspector, resources, version, platform);
			}
		});
	}

	public static String getUpdateFile(final ApplicationsInspector inspector, final ResourcesInspectorGroup resources, final int version) throws SoapException, IOException, TokenException {
		return execute(new ServiceCall<String>() {
			@Override
			public String call(WebServiceManager manager, SecurityToken token) throws SoapException, IOException {
				return manager.getUpdateFile(token, inspector, resources, version);
			}
		});
	}

	// ---------------------------------------------------------------- Errores

	/**
	 * Texto de un error para el log: el mensaje del servidor en los SOAP Fault.
	 */
	public static String checkException(Exception ex) {
		// Only faults that SoapExceptionHelper recognises get the server's error message; every
		// other exception falls through to the generic text.
		if (SoapExceptionHelper.isSoapException(ex))
			return SoapExceptionHelper.getError((SoapException) ex).getMessage();
		// A null message falls back to the class name, so the text is never null; for example, new
		// IOException() gives "java.io.IOException".
		return ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName();
	}
}
