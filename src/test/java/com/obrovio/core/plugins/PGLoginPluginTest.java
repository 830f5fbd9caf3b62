/*
 * Exercises the PGLogin plugin by calling its execute with a Recorder callback, on a LoggedInApp
 * started on its login page with a running test server. start returns at once and Recorder.await
 * then pumps the main looper until the plugin replies; between the two, tests answer dialogs with
 * answer or drive the download screen the login opens. Cases cover online and offline login,
 * refused input, user change with data wipe and pending send, remembered credentials and the
 * settings screen's result codes. setUp clears the SystemTimeManager singleton and tearDown stops
 * the app.
 */
package com.obrovio.core.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.obrovio.core.EnqueuedWork;
import com.obrovio.core.LoggedInApp;
import com.obrovio.core.activities.AmplusActivity;
import com.obrovio.core.activities.ConfigActivity;
import com.obrovio.core.activities.DownloadApplicationsActivity;
import com.obrovio.core.adapter.items.DownloadItem;
import com.obrovio.core.fcm.FcmRegistrationIntentService;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.managers.EntityManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.PreferencesManager;
import com.obrovio.core.managers.SynchroManager;
import com.obrovio.core.managers.SystemTimeManager;
import com.obrovio.core.util.DeviceUtil;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.stubserver.StubServer;

import org.apache.commons.io.FileUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * The login screen's calls to PGLogin, made as cordova.exec makes them (the plugin's execute with a
 * callback), on the app's login page against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PGLoginPluginTest {

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	private LoggedInApp mApp;
	private StubServer mServer;
	private ActivityController<AmplusActivity> mAmplus;
	private CordovaWebView mWebView;
	private CordovaPlugin mPlugin;

	@Before
	public void setUp() throws Exception {
		// One time manager per process: each test has a new process state
		Field manager = SystemTimeManager.class.getDeclaredField("INSTANCE");
		manager.setAccessible(true);
		// Clearing INSTANCE drops the manager an earlier test left in the static field.
		manager.set(null, null);
		// The app started on its login page, the stand-in running
		mApp = new LoggedInApp(mTmp.newFolder("server"));
		mServer = mApp.server;
		mAmplus = mApp.amplus;
		mWebView = mApp.webView;
		// The plugin is looked up by its service name in the web view's plugin manager.
		mPlugin = mWebView.getPluginManager().getPlugin("PGLogin");
	}

	@After
	public void tearDown() {
		mApp.stop();
	}

	@Test
	public void onlineLoginGetsTokenCachesUsersRegistersDeviceAndStoresServerTime() throws Exception {
		PluginResult result = exec("checkLogin", screen("demo", "demo123", "DEMO", true));

		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		assertNotEquals("", Global._Token.getToken());
		Credentials stored = db().getCredentials();
		assertEquals("demo", stored.getLogin());
		assertEquals("DEMO", stored.getClient());
		assertTrue(PreferencesManager.getBooleanPreference(mApp.app, "isEnroll", false));
		assertEquals(3, db().getUserList().size());
		// The server did not know the device: it was registered with the fleet settings
		boolean registered = false;
		// Scans the server's trackingconfigs rows for this device's id with this login; |= keeps
		// the flag true once any row matches.
		for (Map<String, String> row : mServer.rows("trackingconfigs"))
			registered |= DeviceUtil.getDeviceID(mApp.app).equals(row.get("DeviceId")) && "demo".equals(row.get("Login"));
		assertTrue(registered);
		assertNotNull(Global._Config.getTrackingConfig());
		// The time difference may be stored after the reply, so the loop waits up to 1500 × 10 ms,
		// about 15 s, for timeDif to become non-zero.
		for (int i = 0; i < 1500 && PreferencesManager.getLongPreference(mApp.app, "timeDif", 0L) == 0L; i++)
			Thread.sleep(10);
		assertNotEquals(0L, PreferencesManager.getLongPreference(mApp.app, "timeDif", 0L));
	}

	@Test
	public void loginInstallsTheResourcesDownloadsTheApplicationsStartsSyncAndRegistersForPush() throws Exception {
		// Drains registration work queued before this test, so the non-null check at the end shows
		// this login queued new work.
		while (EnqueuedWork.next(FcmRegistrationIntentService.class) != null)
			;
		// With no language folder, getText returns the key itself; the later translated text shows
		// the login installed a language.
		FileUtils.deleteDirectory(new File(Path.getLanguageDir()));
		Global.loadLanguages();
		assertEquals("DownloadCompleted", LanguageManager.getText("DownloadCompleted"));

		Recorder login = start("checkLogin", screen("demo", "demo123", "DEMO", false));
		DownloadApplicationsActivity screen = downloadScreen();
		PluginResult r = login.await();
		// The reply's message is the assertion text, so a failed login shows its reason.
		assertEquals(r.getMessage(), PluginResult.Status.OK.ordinal(), r.getStatus());
		awaitFinishing(screen);

		// The installed language (config.xml: 1) is loaded: its texts show
		assertEquals("Descarga completada", LanguageManager.getText("DownloadCompleted"));
		assertTrue(new File(Path.getDataDir() + "addons.xml").isFile());
		assertItem(screen, 0, "Entregas", 100, "Descarga completada");
		assertItem(screen, 1, "Incidencias", 100, "Descarga completada");
		assertTrue(new File(Path.getApplicationDir("7") + "index.html").isFile());
		assertTrue(new File(Path.getApplicationDir("12") + "index.html").isFile());
		assertTrue(SynchroManager.isRunning());
		assertNotNull(EnqueuedWork.next(FcmRegistrationIntentService.class));
	}

	@Test
	public void failedDownloadsAreLoggedAndTheLoginSucceeds() throws Exception {
		// The server cannot build any package
		FileUtils.writeStringToFile(new File(mTmp.getRoot(), "server/packages"), "", "UTF-8");

		Recorder login = start("checkLogin", screen("demo", "demo123", "DEMO", false));
		DownloadApplicationsActivity screen = downloadScreen();
		assertEquals(PluginResult.Status.OK.ordinal(), login.await().getStatus());
		awaitFinishing(screen);

		// Each item stops at 0 progress with the DownloadError text, yet the login reply above is
		// still OK.
		assertItem(screen, 0, "Entregas", 0, LanguageManager.getText("DownloadError"));
		assertItem(screen, 1, "Incidencias", 0, LanguageManager.getText("DownloadError"));
		assertFalse(new File(Path.getApplicationDir("7") + "index.html").exists());
		// Index 0 is the newest log file, given the order getLogFilesFromNewerToOlder returns.
		String log = FileUtils.readFileToString(AMPLogManager.getLogFilesFromNewerToOlder()[0], "UTF-8");
		assertTrue(log.contains("Login - Descarga de recursos fallida"));
		assertTrue(log.contains("Login - Descarga de la aplicación Incidencias fallida"));
	}

	@Test
	public void wrongPasswordAndEmptyFieldAreRefused() throws Exception {
		PluginResult wrong = exec("checkLogin", screen("demo", "nope", "DEMO", false));
		assertEquals(PluginResult.Status.ERROR.ordinal(), wrong.getStatus());
		assertEquals(LanguageManager.getText("IncorrectUserOrPassword"), wrong.getStrMessage());
		// getText gives back the bare key for a missing text, so this shows the refusal text is
		// translated.
		assertNotEquals("IncorrectUserOrPassword", wrong.getStrMessage());

		PluginResult empty = exec("checkLogin", screen("demo", "", "DEMO", false));
		assertEquals(PluginResult.Status.ERROR.ordinal(), empty.getStatus());
		// The empty-field refusal is a fixed text compared literally, and no credentials are
		// stored.
		assertEquals("Hay campos vacíos", empty.getStrMessage());
		assertNull(db().getCredentials());
	}

	@Test
	public void anotherUserIsConfirmedAndTheOldClientDataWiped() throws Exception {
		assertEquals(PluginResult.Status.OK.ordinal(), exec("checkLogin", screen("demo", "demo123", "DEMO", false)).getStatus());
		File clientFile = new File(Path.getDataDir() + "demo/marker.txt");
		FileUtils.writeStringToFile(clientFile, "x", "UTF-8");

		// Declined: nothing changes
		Recorder declined = start("checkLogin", screen("ana", "ana2024", "DEMO", false));
		// The negative answer ends the call with NO_RESULT and keeps the first user and its
		// folder.
		answer(LanguageManager.getText("ChangeUserMessageTitle"), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(PluginResult.Status.NO_RESULT.ordinal(), declined.await().getStatus());
		assertEquals("demo", db().getCredentials().getLogin());
		assertTrue(clientFile.exists());

		Recorder accepted = start("checkLogin", screen("ana", "ana2024", "DEMO", false));
		answer(LanguageManager.getText("ChangeUserMessageTitle"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(PluginResult.Status.OK.ordinal(), accepted.await().getStatus());
		assertEquals("ana", db().getCredentials().getLogin());
		// Accepting removes the previous client's folder under the data folder, where marker.txt
		// was placed.
		assertFalse(clientFile.exists());
	}

	@Test
	public void pendingDataOfTheOldUserIsSentBeforeTheChange() throws Exception {
		assertEquals(PluginResult.Status.OK.ordinal(), exec("checkLogin", screen("demo", "demo123", "DEMO", false)).getStatus());
		mApp.savePendingRow("V1", "Portal roto");
		assertEquals(1, EntityManager.getDataPendingCount());

		Recorder change = start("checkLogin", screen("ana", "ana2024", "DEMO", false));
		answer(LanguageManager.getText("ChangeUserMessageTitle"), DialogInterface.BUTTON_POSITIVE);
		// A pending row brings a second question; accepting sends the row before the stored login
		// switches.
		answer(LanguageManager.getText("PendingDataSendTilte"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(PluginResult.Status.OK.ordinal(), change.await().getStatus());

		assertEquals("Portal roto", mServer.rows("entities/1/Visita").get(0).get("Notas"));
		assertEquals("ana", db().getCredentials().getLogin());
	}

	@Test
	public void offlineLoginChecksTheStoredCredentials() throws Exception {
		assertEquals(PluginResult.Status.OK.ordinal(), exec("checkLogin", screen("demo", "demo123", "DEMO", false)).getStatus());
		PreferencesManager.putBooleanPreference(mApp.app, ConfigActivity.LOGIN_OFFLINE_PREFERENCE, true);
		mServer.stop();

		// Login and client come in swapped case and still pass; Global keeps the login as typed.
		PluginResult ok = exec("checkLogin", screen("DEMO", "demo123", "demo", false));
		assertEquals(PluginResult.Status.OK.ordinal(), ok.getStatus());
		assertEquals("DEMO", Global._Credentials.getLogin());

		PluginResult refused = exec("checkLogin", screen("demo", "other", "DEMO", false));
		assertEquals(PluginResult.Status.ERROR.ordinal(), refused.getStatus());
		assertEquals(LanguageManager.getText("CredentialsDontMatch"), refused.getStrMessage());
	}

	@Test
	public void credentialsAreGivenBackOnlyWhileRemembered() throws Exception {
		JSONObject none = new JSONObject(exec("GetCredentials").getMessage());
		assertEquals("", none.getString("user"));
		assertFalse(none.getBoolean("remember"));

		exec("checkLogin", screen("demo", "demo123", "DEMO", true));
		JSONObject remembered = new JSONObject(exec("GetCredentials").getMessage());
		assertEquals("demo", remembered.getString("user"));
		assertEquals("demo123", remembered.getString("password"));
		assertEquals("DEMO", remembered.getString("client"));
		assertTrue(remembered.getBoolean("remember"));

		assertEquals(PluginResult.Status.OK.ordinal(),
				exec("ChangeRememberCredentials", "{\"id\":\"chRemember\",\"value\":\"false\"}").getStatus());
		JSONObject forgotten = new JSONObject(exec("GetCredentials").getMessage());
		assertEquals("", forgotten.getString("password"));
		assertFalse(forgotten.getBoolean("remember"));

		PluginResult noArgs = exec("ChangeRememberCredentials");
		assertEquals(PluginResult.Status.ERROR.ordinal(), noArgs.getStatus());
		// Without arguments the error message is a JSON object whose errorCode is the
		// InsufficientParams value.
		assertEquals(BasePlugin.CommonError.InsufficientParams.value, new JSONObject(noArgs.getMessage()).getInt("errorCode"));
	}

	@Test
	public void settingsScreenOpensAndItsResultsReachTheApp() throws Exception {
		assertEquals(PluginResult.Status.OK.ordinal(), exec("OpenConfiguration").getStatus());
		ShadowActivity.IntentForResult started = null;
		// The settings activity starts after the reply, so the loop idles up to 100 times until
		// its Intent is recorded.
		for (int i = 0; i < 100 && started == null; i++) {
			idle();
			started = shadowOf(mAmplus.get()).getNextStartedActivityForResult();
		}
		assertNotNull(started);
		assertEquals(ConfigActivity.class.getName(), started.intent.getComponent().getClassName());
		// Request code 1 with type 0 opens the general settings; passing "1" below gives type 1.
		assertEquals(1, started.requestCode);
		assertEquals(0, started.intent.getShortExtra("type", (short) -1));

		ActivityController<ConfigActivity> config = Robolectric.buildActivity(ConfigActivity.class, started.intent).setup();
		assertNotNull(config.get().findPreference("prefUrl"));
		config.pause().stop().destroy();

		// The app list's settings button asks for the application settings
		assertEquals(PluginResult.Status.OK.ordinal(), exec("OpenConfiguration", "1").getStatus());
		ShadowActivity.IntentForResult appSettings = null;
		for (int i = 0; i < 100 && appSettings == null; i++) {
			idle();
			appSettings = shadowOf(mAmplus.get()).getNextStartedActivityForResult();
		}
		assertEquals(1, appSettings.intent.getShortExtra("type", (short) -1));

		// 3 (data deleted, URL changed): from a page after login the app goes back to the login page
		mWebView.loadUrl(Global.getAppListUrl());
		idle();
		shadowOf(mAmplus.get()).receiveResult(started.intent, 3, null);
		idle();
		assertEquals(Global.getLoginUrl(), mWebView.getUrl());

		// 2 (language changed): the app builds itself again
		AmplusActivity before = mAmplus.get();
		shadowOf(before).receiveResult(started.intent, 2, null);
		idle();
		assertNotEquals(before, mAmplus.get());
	}

	// --- helpers ---

	/** The download screen the login starts, started as the system starts it. */
	private DownloadApplicationsActivity downloadScreen() throws InterruptedException {
		Intent started = null;
		// Polls up to 3000 times, 10 ms apart, then builds the screen through setup so its
		// lifecycle runs as the system would.
		for (int i = 0; i < 3000 && started == null; i++) {
			idle();
			started = shadowOf(mAmplus.get()).getNextStartedActivity();
			Thread.sleep(10);
		}
		assertNotNull(started);
		return Robolectric.buildActivity(DownloadApplicationsActivity.class, started).setup().get();
	}

	private static void awaitFinishing(DownloadApplicationsActivity screen) throws InterruptedException {
		// Up to 6000 rounds of 10 ms, about a minute, for the downloads to end and the screen to
		// finish.
		for (int i = 0; i < 6000 && !screen.isFinishing(); i++) {
			idle();
			Thread.sleep(10);
		}
		assertTrue(screen.isFinishing());
	}

	private static void assertItem(DownloadApplicationsActivity screen, int position, String title, int progress, String description) {
		DownloadItem item = (DownloadItem) screen.getListAdapter().getItem(position);
		assertEquals(title, item.getTitle());
		assertEquals(progress, item.getProgress());
		assertEquals(description, item.getDescription());
	}

	private DatabaseManager db() {
		return Global.getDatabaseManager();
	}

	private static String screen(String user, String password, String client, boolean remember) throws Exception {
		// The components JSON the login page sends: txtUser, txtClient, txtPass and chRemember,
		// every value a string.
		JSONObject components = new JSONObject()
				.put("textfield", new JSONArray()
						.put(new JSONObject().put("id", "txtUser").put("value", user))
						.put(new JSONObject().put("id", "txtClient").put("value", client)))
				.put("password", new JSONArray().put(new JSONObject().put("id", "txtPass").put("value", password)))
				.put("checkfield", new JSONArray().put(new JSONObject().put("id", "chRemember").put("value", String.valueOf(remember))));
		return new JSONObject().put("components", components).toString();
	}

	private PluginResult exec(String action, String... args) throws Exception {
		return start(action, args).await();
	}

	private Recorder start(String action, String... args) throws Exception {
		Recorder cb = new Recorder();
		JSONArray json = new JSONArray();
		for (String a : args)
			json.put(a);
		// execute returns true when the plugin accepts the action; the reply may reach the
		// Recorder later.
		assertTrue(mPlugin.execute(action, json, cb));
		return cb;
	}

	/** Waits for the question with that title (answered on the UI thread) and presses the button. */
	private void answer(String title, int button) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			idle();
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				// Only a showing AlertDialog whose title matches exactly is clicked; other dialogs
				// are skipped.
				if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
					((AlertDialog) d).getButton(button).performClick();
					idle();
					return;
				}
			}
			Thread.sleep(10);
		}
		// Reached after about 1000 rounds of 10 ms with no matching dialog.
		fail("No question " + title);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The JS side of one cordova.exec call: keeps the result the plugin sends. */
	private class Recorder extends CallbackContext {
		/**
		 * volatile, since the plugin may reply from another thread while await polls on the test
		 * thread.
		 */
		private volatile PluginResult mResult;

		Recorder() {
			// System.nanoTime gives each Recorder its own callback id.
			super("PGLogin" + System.nanoTime(), mWebView);
		}

		@Override
		public void sendPluginResult(PluginResult pluginResult) {
			// Each result replaces the previous one, so await returns the latest one sent.
			mResult = pluginResult;
		}

		PluginResult await() throws InterruptedException {
			// Each round idles the main looper so work the plugin posted to the UI thread can run,
			// up to 3000 × 10 ms.
			for (int i = 0; i < 3000 && mResult == null; i++) {
				idle();
				Thread.sleep(10);
			}
			assertNotNull("the plugin answers", mResult);
			return mResult;
		}
	}
}
