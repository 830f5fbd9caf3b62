package com.obrovio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.obrovio.core.activities.AmplusActivity;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.managers.SynchroManager;
import com.obrovio.core.threads.SendDeviceInfoThread;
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

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Test set-up shared by the messaging, push and tracking tests: the server stand-in in-process, the
 * app started as on a device (Init, the main screen with its Cordova page), the calls the page makes
 * to the plugins, and a login through PGLogin.
 */
public class LoggedInApp {

	public final StubServer server;
	public final Application app = RuntimeEnvironment.getApplication();
	public final ActivityController<AmplusActivity> amplus;
	public final CordovaWebView webView;

	/** serverData: an empty folder for the server's data (the seed is copied in). */
	public LoggedInApp(File serverData) throws Exception {
		server = new StubServer(serverData, new File("stubs/server/data")).start(0);
		Field manager = Global.class.getDeclaredField("DBMGR");
		manager.setAccessible(true);
		manager.set(null, null);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
		// A device has an ANDROID_ID (Robolectric's has none)
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		Init.initialize(app);
		FileUtils.copyFile(new File("stubs/server/data/languages/1/language.xml"), new File(Path.getLanguageDir(), "1/language.xml"));
		Global._Config.setConfigLanguage("1");
		Global._Config.setURLSevices(server.getUrl() + "URLs.svc");
		Global.saveConfig(app);

		amplus = Robolectric.buildActivity(AmplusActivity.class).setup();
		Field appView = CordovaActivity.class.getDeclaredField("appView");
		appView.setAccessible(true);
		webView = (CordovaWebView) appView.get(amplus.get());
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
