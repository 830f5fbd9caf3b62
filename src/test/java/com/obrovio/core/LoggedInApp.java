package com.obrovio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.obrovio.core.activities.AmplusActivity;
import com.obrovio.core.activities.AmplusActivityTest;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.managers.FilesManager;
import com.obrovio.core.managers.SynchroManager;
import com.obrovio.core.threads.SendDeviceInfoThread;
import com.obrovio.data.services.entities.EntityRow;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.sqliteprovider.connectors.EntitiesConnector;
import com.obrovio.stubserver.StubServer;

import org.apache.commons.io.FileUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Test set-up shared by the tests against the server stand-in: the server in-process, the app
 * started as on a device (Init, the main screen with its Cordova page), the calls the page makes
 * to the plugins, and a login through PGLogin; startServerAndInit alone for the tests without a screen.
 */
public class LoggedInApp {

	private static final String ENTITY_XML = "<EntityVersion><Identity><Value>90</Value></Identity><Name>Visita</Name><Columns>"
			+ "<FieldVersion><IdField><Value>901</Value></IdField><Name>Codigo</Name><FieldType>STRING</FieldType><Required>true</Required><PK>true</PK><Channel>0</Channel></FieldVersion>"
			+ "<FieldVersion><IdField><Value>902</Value></IdField><Name>Notas</Name><FieldType>STRING</FieldType><Required>false</Required><PK>false</PK><Channel>0</Channel></FieldVersion>"
			+ "</Columns></EntityVersion>";

	public final StubServer server;
	public final Application app = RuntimeEnvironment.getApplication();
	public final ActivityController<AmplusActivity> amplus;
	public final CordovaWebView webView;

	/** serverData: an empty folder for the server's data (the seed is copied in). */
	public LoggedInApp(File serverData) throws Exception {
		server = startServerAndInit(serverData, "9774d56d682e549c", Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
		FileUtils.copyFile(new File("stubs/server/data/languages/1/language.xml"), new File(Path.getLanguageDir(), "1/language.xml"));
		Global._Config.setConfigLanguage("1");
		Global._Config.setURLServices(server.getUrl() + "URLs.svc");
		Global.saveConfig(app);

		amplus = Robolectric.buildActivity(AmplusActivity.class).setup();
		AmplusActivityTest.pageLoaded(amplus.get());
		Field appView = CordovaActivity.class.getDeclaredField("appView");
		appView.setAccessible(true);
		webView = (CordovaWebView) appView.get(amplus.get());
	}

	/**
	 * Without the main screen: the server stand-in on serverData (an empty folder: the seed is copied in)
	 * and the app initialised as Init does at start, with those permissions granted and a device with
	 * that ANDROID_ID (null: none, as Robolectric's).
	 */
	public static StubServer startServerAndInit(File serverData, String androidId, String... permissions) throws Exception {
		StubServer server = new StubServer(serverData, new File("stubs/server/data")).start(0);
		Application app = RuntimeEnvironment.getApplication();
		// Global keeps one database manager per process; each test has a new application and files
		Field manager = Global.class.getDeclaredField("DBMGR");
		manager.setAccessible(true);
		manager.set(null, null);
		shadowOf(app).grantPermissions(permissions);
		if (androidId != null)
			Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
		Init.initialize(app);
		return server;
	}

	public void stop() {
		SendDeviceInfoThread.stop();
		SynchroManager.stop();
		server.stop();
	}

	/** Logs in on the login page (client DEMO) and checks the answer. */
	public void login(String user, String password) throws Exception {
		JSONObject components = new JSONObject()
				.put("textfield", new JSONArray()
						.put(new JSONObject().put("id", "txtUser").put("value", user))
						.put(new JSONObject().put("id", "txtClient").put("value", "DEMO")))
				.put("password", new JSONArray().put(new JSONObject().put("id", "txtPass").put("value", password)))
				.put("checkfield", new JSONArray().put(new JSONObject().put("id", "chRemember").put("value", "false")));
		PluginResult result = exec("PGLogin", "checkLogin", new JSONObject().put("components", components).toString());
		assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
	}

	/** A row an app saved and has not sent (the app's entity Visita as the download leaves it). */
	public void savePendingRow(String code, String notes) throws Exception {
		EntityVersion entity = new EntityVersion();
		FilesManager.loadObjectFromStream(new ByteArrayInputStream(ENTITY_XML.getBytes()), entity);
		FilesManager.saveObjectToFile(Path.getApplicationDir("90"), "entity.xml", entity);
		Global.getDatabaseManager().createEntity(entity);
		Global._Entities = null;
		EntityVersion data = entity.clone();
		EntityRow row = new EntityRow("Visita", -1);
		row.addColumn("Codigo", code);
		row.addColumn("Notas", notes);
		row.addColumn(EntitiesConnector.OPERATION_ID, "op-" + code);
		row.addColumn(EntitiesConnector.PK, "");
		EntitiesConnector.getData(data).addRow(row);
		Global.getDatabaseManager().insertEntity(data, EntitiesConnector.ActionOperation.INSERT, true);
	}

	/** cordova.exec(service, action, args) as the page makes it; waits for the plugin's answer. */
	public PluginResult exec(String service, String action, String... args) throws Exception {
		final AtomicReference<PluginResult> result = new AtomicReference<>();
		CallbackContext callback = new CallbackContext(service + System.nanoTime(), webView) {
			@Override
			public void sendPluginResult(PluginResult pluginResult) {
				result.set(pluginResult);
			}
		};
		JSONArray json = new JSONArray();
		for (String a : args)
			json.put(a);
		webView.getPluginManager().getPlugin(service).execute(action, json, callback);
		for (int i = 0; i < 3000 && result.get() == null; i++) {
			idle();
			Thread.sleep(10);
		}
		assertNotNull(action + " answers", result.get());
		return result.get();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
