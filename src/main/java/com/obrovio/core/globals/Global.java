/*
 * Holds the process-wide state that the rest of the app reads and writes statically: context,
 * credentials, token, the loaded application and its principal entity, the web-service list,
 * configuration and profile, plus helpers for paths, versions and logging. loadConfig fills
 * _Config and calls changeServiceUrl, which seeds _Services with one entry built from the
 * configured URL. changeServices keeps that entry and appends others. getWebServiceManager hands
 * the current list to one shared manager. getDatabaseManager lazily builds a single
 * DatabaseManager from _Context and _DeviceId, so both must be set before its first call.
 * loadApplication sets _App, _Entity and _EntityWork and persists them on a background thread.
 */
package com.obrovio.core.globals;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.obrovio.core.data.NearbyPoint;
import com.obrovio.core.data.configuration.Configuration;
import com.obrovio.core.data.configuration.UrlConfig;
import com.obrovio.core.data.html.JSProfile;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.ApplicationManager;
import com.obrovio.core.managers.ApplicationStateManager;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.managers.FilesManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.LastSynchroDateManager;
import com.obrovio.core.managers.PreferencesManager;
import com.obrovio.core.managers.WebServiceManager;
import com.obrovio.core.util.DeviceUtil;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.core.util.cryptographer.CryptoProviderFactory;
import com.obrovio.core.util.cryptographer.Cryptographer;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.EntityWork;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.data.services.users.UserContract;
import com.obrovio.sqliteprovider.connectors.InternalConnector;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.objects.SoapException;
import com.obrovio.webservice.responses.ServiceInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Global {

	public static final boolean _DEBUG = true;
	public static final String DB_NAME = "AMPlus.s3db";
	public final static String DECIMAL_SEPARATOR = ".";

	public static Context _Context;
	public static Credentials _Credentials;
	public static ApplicationVersion _App;
	public static EntityVersion _Entity;
	public static EntityWork _EntityWork;
	/**
	 * Starts as an empty token; initGlobals replaces it with a new empty one, while deleteGlobals
	 * sets it to null.
	 */
	public static SecurityToken _Token = new SecurityToken("");
	public static ArrayList<ServiceInfo> _Services;
	public static HashMap<String, String> _Session;
	public static String _CurrentUrl = "";
	public static Stack<String> _PagesStack;
	public static Configuration _Config;
	public static ArrayList<EntityVersion> _Entities;
	public static NearbyPoint[] _NearbyPoints;
	public static JSProfile _Profile;
	public static String[] _StaticEntities = new String[] {};
	public static String _DefaultClient = "";
	public static boolean _Restored = false;
	public static String _DeviceId = "";
	public static boolean _WithAntiFilter = false;
	/**
	 * Relative to Path.getAppDir(); setUiVersion rewrites the "v2" segment of this and
	 * _ApplistUrlPath.
	 */
	private static String _LoginUrlPath = "Data/lib/layout/screens/v2/loginscreen.html";
	private static String _ApplistUrlPath = "Data/lib/layout/screens/v2/applistscreen.html";
	public static int BatteryLevel = 0;
	public static String APP_CODE = "com.obrovio";
	public static String BACKOFFICE_VERSION = "1.0";
	public static final String PLATFORM_NAME = "Android";
	public static final int AMPLUS_PLATFORM_VERSION = 2;
	public static final int NOTIFICATION_SERVICE_TYPE = AMPLUS_PLATFORM_VERSION;
	public static final int DEVICE_PLATFORM_VERSION = AMPLUS_PLATFORM_VERSION;
	public static boolean FIRST_RUN = false;
	public static boolean UPDATED = false;
	public static boolean UPGRADE_SQLITE = false;
	public static int MAX_SCAN_IMAGE_SIZE = 0;
	public static String USER_AGENT = "";
	public static final int LAST_UI_VERSION = 2;
	public static boolean DB_ENCRYPTED = true;
	public static String IMEI = "";
	public static boolean PUSH_NOTIFICATION_ENABLED = true;
	public static int ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_USER;


	public static final boolean SHA256_SUPPORT = false;

	/**
	 * Shared database manager, built once by getDatabaseManager(Context) and reused afterwards.
	 */
	static DatabaseManager DBMGR;
	static WebServiceManager WSMGR;

	/**
	 * Resets only session fields (token, credentials, loaded app and entity); context,
	 * configuration, services and the entity list stay as they are.
	 */
	public static void initGlobals() {
		_Token = new SecurityToken("");
		_Entity = null;
		_EntityWork = null;
		_App = null;
		_Credentials = null;
	}

	/**
	 * Unlike initGlobals, this also drops _Context, _Config, _Services and _Entities and leaves
	 * _Token null rather than empty.
	 */
	public static void deleteGlobals() {
		_App = null;
		_Config = null;
		_Context = null;
		_Credentials = null;
		_Entities = null;
		_Entity = null;
		_EntityWork = null;
		_Services = null;
		_Token = null;
	}

	public static String getLoginUrl() {
		final String url = "file://" + Path.getAppDir().concat(_LoginUrlPath);
		// The whole URL is lowercased, including the app directory part, so an app dir with
		// capitals yields a lowercase path.
		return url.toLowerCase();
	}

	public static String getAppListUrl() {
		final String url = "file://" + Path.getAppDir().concat(_ApplistUrlPath);
		return url.toLowerCase();
	}

	public static void setUiVersion(int uiVersion) {
		// For example, setUiVersion(3) turns ".../screens/v2/loginscreen.html" into
		// ".../screens/v3/loginscreen.html"; a value of 2 leaves both paths unchanged.
		if(uiVersion != 2) {
			String v = String.format(Locale.ENGLISH,"v%d", uiVersion);
			_LoginUrlPath = _LoginUrlPath.replace("v2", v);
			_ApplistUrlPath = _ApplistUrlPath.replace("v2", v);
		}
	}

	public static boolean checkTokenFailed(SoapException ex) {
		// The match is a case-sensitive substring test on the SOAP fault string.
		return ex.getFault().getFaultString().contains("token");
	}

	public static void loadConfig(Context ctx) throws IOException {
		// An encrypted config.xml in the data dir is loaded, removed and saved again
		// to the private files; otherwise the private copy or the asset is used.
		String appPath = Path.getDataDir();
		File dataDirConfig = new File(appPath, "config.xml");
		_Config = new Configuration();
		if (dataDirConfig.exists()) {
			try {
				FileInputStream fis = new FileInputStream(dataDirConfig);
				String xml = FilesManager.getFileDecrypt(fis, Cryptographer.EncryptType.AES, DeviceUtil.getDeviceID(ctx));
				// A decrypted result of "" is treated as unreadable, and the bundled asset is
				// loaded instead.
				if (xml.equals("")) {
					AMPLogManager.error("loadConfig: Se restaura el fichero de configuración");
					InputStream is = ctx.getResources().getAssets().open("config.xml");
					_Config.loadData(is);
				}
				else
					_Config.loadData(xml);
			} catch (Exception ex) {
				AMPLogManager.error(Global.getStackTraceLog("loadConfig: Se restaura el fichero de configuración", ex));
				InputStream is = ctx.getResources().getAssets().open("config.xml");
				_Config.loadData(is);
			} finally {
				// Runs on success and on both fallbacks: the data-dir copy is removed and the
				// in-memory config is written to private storage, so later starts take the
				// private-file branch.
				dataDirConfig.delete();
				Global.saveConfig(ctx);
			}
		} else {
			File configFile = ctx.getFileStreamPath("config.xml");
			// A zero-length private file counts as missing and falls through to the asset.
			if (configFile.exists() && configFile.length() > 0) {
				FileInputStream fis = ctx.openFileInput("config.xml");
				_Config.loadData(fis);
	
			} else {
				InputStream fis = ctx.getResources().getAssets().open("config.xml");
				_Config.loadData(fis);
				Global.saveConfig(ctx);
			}
		}
		// Resets _Services to a single entry for the configured URL, then keeps only the first
		// UrlConfig of each name.
		changeServiceUrl(_Config.getURLServices());
		_Config.setUrls(removeDuplicatedUrls(_Config.getUrls()));

	}

	public static void loadLanguages() {
		if (_Config != null) {
			// Without a loaded config, the language manager falls back to its no-argument
			// overload.
			LanguageManager.loadLanguages(_Config.getConfigLanguage());
		} else {
			LanguageManager.loadLanguages();
		}
	}

	public static void saveConfig(Context ctx) {
		Path.getDataDir();

		Serializer serializer = new Serializer();
		_Config.serialize(serializer, true);
		// Try-with-resources closes the stream; MODE_PRIVATE overwrites any previous file, and
		// getBytes() uses the platform default charset.
		try (FileOutputStream outputStream = ctx.openFileOutput("config.xml", Context.MODE_PRIVATE)) {
			outputStream.write(serializer.toXML().getBytes());
		} catch (IOException e) {
			AMPLogManager.warn(Global.getStackTraceLog("Guardado del fichero de configuración", e));

			e.printStackTrace();
		}

	}

	/**
	 * A null list is ignored. Otherwise, for example, [url, a, b] plus [c] becomes [url, c] and is
	 * then persisted through ApplicationStateManager with _Context.
	 */
	public static void changeServices(ArrayList<ServiceInfo> services) {
		if (services != null) {

			// Eliminamos los servicios actuales.
			// Delete the current services, keeping the first one.
			if (_Services.size() > 1) {
				// Removing from the end keeps the remaining indices valid while the loop shrinks
				// the list.
				for (int i = _Services.size() - 1; i >= 1; i--) {
					_Services.remove(i);
				}
			}

			for (ServiceInfo serv : services) {
				_Services.add(serv);
			}
			ApplicationStateManager.saveServices(_Context);
		}
	}

	public static void changeServiceUrl(String url) {
		// Created on first use, then cleared so the list always ends with exactly this one entry.
		if (_Services == null)
			_Services = new ArrayList<ServiceInfo>();
		_Services.clear();
		_Services.add(new ServiceInfo(url, "http://AMPlus.cic.es/URLs", "IwsURL", "wsURLs", ""));
	}

	public static void deleteClientData(String client) {
		String appPath = Path.getDataDir();
		if (client != null && client.length() > 0) {
			// Lowercased to match the directory name that getClientDir builds for the same client.
			FilesUtil.deleteDirectory(appPath.concat(client.toLowerCase()));
		}
	}

	public static void cleanDatabase(boolean updateApk) {
		DatabaseManager dbmgr = getDatabaseManager();
		// With updateApk true an empty array is passed here and to dropEntities below; otherwise
		// _StaticEntities is passed to both.
		dbmgr.deleteLastSynchroDate(updateApk ? new String[] {} : _StaticEntities);
		dbmgr.deleteDeviceInfo();
		dbmgr.deleteMessages();
		dbmgr.deleteAllUsers();
		dbmgr.deletePositionInfo();
		dbmgr.deleteTrackingInfo();
		dbmgr.deleteVehicles();
		dbmgr.deleteVehicleStates();
		dbmgr.deleteResourcesList();
		dbmgr.deleteAlarmLogs();
		dbmgr.deleteVehicleAlarms();
		dbmgr.deleteMessageCategories();
		dbmgr.deleteTemplates();
		dbmgr.deleteTasks();
		dbmgr.deleteAttachments();
		dbmgr.deleteElements();
		dbmgr.deleteGroupElements();
		dbmgr.deleteTemplateTask();
		dbmgr.dropEntities(updateApk ? new String[] {} : _StaticEntities);
		dbmgr.dropCustomTables();
	}

	public static void cleanEntitiesFromDatabase(boolean updateApk) {
		DatabaseManager dbmgr = getDatabaseManager();
		dbmgr.deleteLastSynchroDate(updateApk ? new String[] {} : _StaticEntities, InternalConnector.LastSynchroType.ENTITY);
		dbmgr.dropEntities(updateApk ? new String[] {} : _StaticEntities);
	}

	public static DatabaseManager getDatabaseManager(Context ctx) {
		// The directory is ensured on every call, but the manager is built only once, so
		// DB_ENCRYPTED and _DeviceId are read only at that first call.
		FilesUtil.createDirectory(Path.getDataBaseDir(ctx), false);
		if (DBMGR == null) {
			if (DB_ENCRYPTED)
				DBMGR = new DatabaseManager(Path.getDataBasePath(ctx), _DeviceId);
			else
				DBMGR = new DatabaseManager(Path.getDataBasePath(ctx), "", _DeviceId);
		}
		return DBMGR;
	}

	public static DatabaseManager getDatabaseManager() {
		// Depends on _Context being set; it is the context used if the shared manager has not been
		// built yet.
		return getDatabaseManager(_Context);
	}

	public static WebServiceManager getWebServiceManager() {
		if (WSMGR == null)
			WSMGR = new WebServiceManager();
		// Set on each call so the shared manager always sees the current _Services list.
		WSMGR.setServices(_Services);
		return WSMGR;
	}

	public static void loadEntitiesFromDisk() {
		// Without a client in the credentials, _Entities keeps its previous value.
		if (_Credentials != null && _Credentials.getClient() != null)
			_Entities = FilesManager.getEntitiesFromDisk(getClientDir());
	}

	public static void setEntity(EntityVersion e) {
		// Matching is by name only: if an entity with the same name is already present, the new
		// one is not added.
		boolean exist = false;
		if (_Entities.size() > 0) {
			for (EntityVersion ent : _Entities) {
				if (ent.getName().equals(e.getName())) {
					exist = true;
					break;
				}
			}
		}

		if (!exist)
			_Entities.add(e);
	}

	public static String getClientDir() {
		// Client is chosen in order: _DefaultClient, then the current credentials, then
		// credentials stored in the database.
		String client = null;
		if (!TextUtils.isEmpty(_DefaultClient)) {
			client = _DefaultClient;
		} else if (_Credentials != null && _Credentials.getClient() != null) {
			client = _Credentials.getClient();
		} else {
			DatabaseManager dbmgr = getDatabaseManager();
			try {
				Credentials cred = dbmgr.getCredentials();
				if (cred != null && cred.getClient() != null)
					client = cred.getClient();
			} catch (Exception e) {

			}
		}
		if (client != null) {
			// The client directory ends with "/", so callers can append file names directly.
			return Path.getDataDir() + client.toLowerCase() + "/";
		} else {
			return Path.getDataDir();
		}
	}

	public static void deleteTemporaryDir() {
		FilesUtil.deleteDirectory(Path.getTemporaryDir());
	}

	/**
	 * Renders the full stack trace, including causes, into a string through an in-memory writer.
	 */
	public static String getStackTrace(Exception ex) {
		String stacktrace = "";

		StringWriter sw;
		sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		stacktrace = sw.toString();

		try {
			sw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

        pw.close();
		return stacktrace;
	}

	public static String getStackTraceLog(String text, Exception ex) {
		// The message and trace are separated by a CRLF line break.
		return text + "\r\n" + getStackTrace(ex);
	}

	public static String getSHA256(String plain) {
		return CryptoProviderFactory.getCryptographer(Cryptographer.EncryptType.SHA256).encrypt(plain);
	}

	public static Class getMainActivityClass(Context ctx) {
		Class clazz = null;
		try {
			// Looks only for a class named MainActivity directly in the app's package; null is
			// returned when it is not there.
			clazz = Class.forName(ctx.getPackageName() + ".MainActivity");
		} catch (ClassNotFoundException e) {
			// Ignore if the MainActivity is in other package
		}
		return clazz;
	}

	public static PackageInfo getPackageInfo(Context ctx) {
		try {
			final PackageManager manager = ctx.getPackageManager();
			// Flags 0 request no extra package data; the three getters below map a null result to
			// "", 0 and "".
			return manager.getPackageInfo(ctx.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException ex) {
			AMPLogManager.warn(ex.getLocalizedMessage());
			ex.printStackTrace();
			return null;
		}
	}

	public static String getApplicationVersionName(Context ctx) {
		final PackageInfo packageInfo = getPackageInfo(ctx);
		if (packageInfo != null)
			return packageInfo.versionName;
		else
			return "";
	}

	public static int getAppVersionCode(Context ctx) {
		final PackageInfo packageInfo = getPackageInfo(ctx);
		if (packageInfo != null)
			return packageInfo.versionCode;
		else
			return 0;
	}

	public static String getPackageName(Context ctx) {
		final PackageInfo packageInfo = getPackageInfo(ctx);
		if (packageInfo != null)
			return packageInfo.packageName;
		else
			return "";
	}


	public static UserContract getCurrentUser() {
		DatabaseManager dbmgr = getDatabaseManager();
		// With no credentials or no login, null is returned without a database query.
		if (_Credentials != null && _Credentials.getLogin() != null)
			return dbmgr.getUser(_Credentials.getLogin());
		else
			return null;
	}

	public static boolean checkIfProcessIsRunning(Context ctx) {

		ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processInfos = manager.getRunningAppProcesses();

		String mainProcess = ctx.getApplicationInfo().processName;

		// True when any running process has the app's main process name; the caller's own process
		// counts as well.
		for (ActivityManager.RunningAppProcessInfo info : processInfos) {
			if (info.processName.equals(mainProcess)) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Keeps the first UrlConfig of each name in its original order; for names [a, b, a] the result
	 * is [a, b]; null or empty input gives an empty list.
	 */
	private static ArrayList<UrlConfig> removeDuplicatedUrls(ArrayList<UrlConfig> urls) {
		ArrayList<UrlConfig> list = new ArrayList<UrlConfig>();
		if (urls != null && urls.size() > 0) {
			List<String> strings = new ArrayList<String>();
			for (UrlConfig url : urls) {
				if (!strings.contains(url.getName())) {
					strings.add(url.getName());
					list.add(url);
				}
			}
		}
		return list;
	}

	/**
	 * Comprueba si el valor actual es mayor o igual que el valor proporcionado
	 *
	 * @param currentVersion Versión del cual se compara
	 * @param value          Valor con el que se compara la versión actual
	 * @return True si la versión actual es mayor o igual, o false al contrario.
	 */
	public static boolean isNewerVersionOrEqual(String currentVersion, String value) {
		// Identical strings short-circuit to true before any parsing.
		if (currentVersion.equals(value)) {
			return true;
		}

		String[] current = currentVersion.split("\\.");
		String[] newer = value.split("\\.");
		int length = current.length;
		int newerLength = newer.length;
		// The shorter array is padded with nulls, which are read as 0: "2.1.3" against "2.1"
		// compares 3 with 0 and returns true.
		if (length > newerLength) {
			newer = Arrays.copyOf(newer, length);
		} else if (length < newerLength) {
			current = Arrays.copyOf(current, newerLength);
		}

		int base = length > newerLength ? length : newerLength;
		for (int i = 0; i < base; i++) {

			// A non-numeric part makes Integer.parseInt throw NumberFormatException to the caller.
			int currentPart = Integer.parseInt(current[i] != null ? current[i] : "0");
			int newerPart = Integer.parseInt(newer[i] != null ? newer[i] : "0");

			if (currentPart > newerPart) {
				return true;
			} else if (currentPart < newerPart) {
				return false;
			}

		}

		// Si las versiones tienen los mismos números y están en el mismo orden,
		// se considera como si fuera una versión más antigua
		return false;
	}

	public static void executeJs(Context ctx, String js) {
		// Sent only through the local broadcast manager; receivers for this action read the script
		// from the "javascript" extra.
		final Intent intent = new Intent("com.obrovio.action.EXECUTE_JS");
		intent.putExtra("javascript", js);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
	}

	public static void loadApplication(final Context ctx, ApplicationVersion app) {
		// The fields are set synchronously, so callers see the new app at once, even before it is
		// saved.
		_App = app;
		_Entity = app.getSchemaVersion().getDefinitionSchema().getPrincipal().getEntity();
		_EntityWork = app.getSchemaVersion().getDefinitionSchema().getPrincipal();
		// Saving runs on a separate thread and may finish after this method returns; it reads the
		// fields set just above.
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {

				ApplicationStateManager.saveApp(ctx);
				ApplicationStateManager.saveEntity(ctx);
				ApplicationStateManager.saveEntityWork(ctx);
			}
		});
		worker.start();

		// _Profile must already be loaded; an IOException while saving it is only logged.
		_Profile.setCurrentApp(app.getIdApplication().getString());
		try {
			FilesManager.saveProfile(_Profile);
		} catch (IOException e) {
			AMPLogManager.warn(Global.getStackTraceLog("saveProfile", e));
		}
	}

	public static void unloadApplication() {
		_App = null;
		_Entity = null;
		_EntityWork = null;
	}

	public static void checkAppUrl(Context ctx, String url) {
		String pattern = "file://" + Global.getClientDir().toLowerCase() + "(\\d*)/";
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(url);
		if (m.find()) {
			if (m.groupCount() == 1) {
				String sApp = m.group(1);
				try {
					// An empty digit group reaches parseLong and throws NumberFormatException,
					// which is swallowed, so nothing is loaded.
					long id = Long.parseLong(sApp);
					// The app is reloaded from disk only when none is loaded or its id differs
					// from the one in the URL.
					if (Global._App == null || Global._App.getIdApplication().getLong() != id)
						Global.loadApplication(ctx, ApplicationManager.loadAppFromDisk(id));
				} catch (NumberFormatException ex) {
				}
			}
		}
	}

	public static void checkLanguage(Context ctx) {
		String deviceLanguageCode = Locale.getDefault().getLanguage();
		String lastLanguageCode = PreferencesManager.getStringPreference(ctx, "languageCode", "");

		// A first run, with the stored code still "", also counts as a change and clears the
		// applications' last synchronisation dates.
		if (!deviceLanguageCode.equals(lastLanguageCode)) {
			LastSynchroDateManager.deleteLastSynchroDateForApplications();
		}

		// Stored every time, so the next check compares against this device language.
		PreferencesManager.putStringPreference(ctx, "languageCode", deviceLanguageCode);
	}

	public static void configureLocale(Context ctx) {

		// If the config.xml has -1 as language configuration
		// we update the locale with the language from the device.
		if (_Config != null && _Config.getConfigLanguage().equals("-1")) {
			String deviceLanguage = Locale.getDefault().getLanguage();
			LanguageManager.setLocale(ctx, deviceLanguage);
		} else {
			LanguageManager.setLocale(ctx, LanguageManager.getLang());
		}
	}
}
