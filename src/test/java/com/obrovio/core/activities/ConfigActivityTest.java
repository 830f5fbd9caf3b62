/*
 * Drives ConfigActivity under Robolectric through its preference rows and AlertDialogs, against a
 * LoggedInApp that owns a StubServer and a per-test data folder. setUp starts the app and installs
 * a second language before each test, and tearDown stops the app. Each test opens the screen with
 * open(type), which keeps the controller in mScreen, then taps rows with tap, finds dialogs by
 * title and message with dialog, and answers them with pick or press. Work that ends on other
 * threads is awaited with waitFor, which alternates running the main looper with 10 ms sleeps
 * until a Callable condition holds, failing after 1500 rounds.
 */
package com.obrovio.core.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obrovio.core.LoggedInApp;
import com.obrovio.core.R;
import com.obrovio.core.data.configuration.Synchronization;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.PreferencesManager;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.core.push.PushManager;
import com.obrovio.core.util.DeviceUtil;
import com.obrovio.data.services.sgf.DevConfig;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.stubserver.StubServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The settings screens driven through their own rows and dialogs, with the app started (its main
 * screen behind), a login made on its login page when the job needs one, and the server stand-in running.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {

	/**
	 * A fresh directory for each test, removed by JUnit afterwards, so no server files carry over
	 * between tests.
	 */
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/**
	 * The started app, through which the tests log in, save pending rows and stop everything.
	 */
	private LoggedInApp mRunning;
	private StubServer mServer;
	private File mServerDir;
	private Application mApp;
	/**
	 * The server's base URL with URLs.svc appended; the URL-wipe test expects it as the URL row's
	 * summary.
	 */
	private String mUrl;
	/**
	 * Controller of the last screen opened by open; tests take it through pause, stop and destroy
	 * so that what the screen saves on closing can be checked.
	 */
	private ActivityController<ConfigActivity> mScreen;

	@Before
	public void setUp() throws Exception {
		// The app started (its main screen opens the settings), the stand-in running
		mServerDir = mTmp.newFolder("server");
		mRunning = new LoggedInApp(mServerDir);
		mServer = mRunning.server;
		mApp = mRunning.app;
		mUrl = mServer.getUrl() + "URLs.svc";
		// English installed too, as the resource download installs a language
		FileUtils.copyFile(new File("stubs/server/data/languages/2/language.xml"), new File(Path.getLanguageDir(), "2/language.xml"));
		// Languages are loaded after the copy so the new language 2 is offered; the language test
		// picks list item 1 and expects id 2 with the English text "Settings".
		Global.loadLanguages();
	}

	@After
	public void tearDown() {
		// Runs after every test, failing ones included, so one test's app and server never reach
		// the next.
		mRunning.stop();
	}

	// --- login settings (type 0) ---

	@Test
	public void urlPickedFromTheListWipesTheDataAndGoesBackToLogin() throws Exception {
		// The login stores users and credentials, which gives the wipe something to remove.
		login();
		// A token is set so its clearing by the wipe can be checked at the end.
		PushManager.setToken(mApp, "token-1");
		// A file in the data directory's demo folder; its absence afterwards shows the wipe
		// reached the client files too.
		File clientFile = new File(Path.getDataDir() + "demo/marker.txt");
		FileUtils.writeStringToFile(clientFile, "x", "UTF-8");
		ConfigActivity screen = open(0);
		ListPreference url = (ListPreference) screen.findPreference("prefUrl");
		// The stand-in's URL is not among the configured ones: shown as typed
		assertEquals(mUrl, url.getSummary());

		// Tapping opens the URL list, item 0 is the first configured URL, and the delete-data
		// confirmation follows; the screen finishes after background work, so it is awaited.
		tap(screen, "prefUrl");
		pick(dialog(LanguageManager.getText("URL"), null), 0);
		press(dialog(LanguageManager.getText("DeleteData"), LanguageManager.getText("ConfirmDeleteData")), DialogInterface.BUTTON_POSITIVE);
		waitFor(finished(screen));

		// Result code 3 is the same code the delete-data and disenrol tests expect.
		assertEquals(3, shadowOf(screen).getResultCode());
		// The configured entry (config.xml asset: "Local")
		String local = Global._Config.getUrls().get(0).getUrl();
		assertEquals(local, Global._Config.getURLServices());
		// The choice must also be written to config.xml in the app's files directory, not only
		// held in memory.
		assertTrue(FileUtils.readFileToString(mApp.getFileStreamPath("config.xml"), "UTF-8").contains(local));
		// The user list may come back null or empty after the wipe, so either one passes.
		assertTrue(Global.getDatabaseManager().getUserList() == null || Global.getDatabaseManager().getUserList().isEmpty());
		assertFalse(clientFile.exists());
		assertNull(PushManager.getToken(mApp));
	}

	@Test
	public void typedUrlMustBeHttp() throws Exception {
		ConfigActivity screen = open(0);
		tap(screen, "prefUrl");
		// Item 1 opens a free-text dialog instead of a configured URL; it is found by its EditText
		// view because its title is not checked.
		pick(dialog(LanguageManager.getText("URL"), null), 1);
		AlertDialog typed = dialogWithEditText();
		EditText input = (EditText) shadowOf(typed).getView();
		input.setText("ftp://127.0.0.1/URLs.svc");
		// With an ftp address the positive button stays disabled; an http address enables it.
		assertFalse(typed.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		input.setText("http://127.0.0.1:9/URLs.svc");
		assertTrue(typed.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		press(typed, DialogInterface.BUTTON_POSITIVE);
		press(dialog(LanguageManager.getText("DeleteData"), LanguageManager.getText("ConfirmDeleteData")), DialogInterface.BUTTON_POSITIVE);
		waitFor(finished(screen));

		assertEquals(3, shadowOf(screen).getResultCode());
		assertEquals("http://127.0.0.1:9/URLs.svc", Global._Config.getURLServices());
	}

	@Test
	public void languageChangeIsConfirmedAndAnswersTwo() throws Exception {
		ConfigActivity screen = open(0);
		// Before the change the summary names the current language, Español.
		assertEquals("Español", screen.findPreference("prefIdioma").getSummary());

		tap(screen, "prefIdioma");
		pick(dialog(LanguageManager.getText("Language"), null), 1);
		press(dialog(LanguageManager.getText("Language"), LanguageManager.getText("LanguageChangedMessageQuestion")), DialogInterface.BUTTON_POSITIVE);

		// No wait is needed here: the result code 2 and the finishing are set while the press's
		// tasks run on the main looper.
		assertEquals(2, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
		assertEquals(2L, LanguageManager.getId());
		// "Settings" shows that the texts of language 2 are now loaded, and the choice is kept in
		// the configuration as "2".
		assertEquals("Settings", LanguageManager.getText("Configuration"));
		assertEquals("2", Global._Config.getConfigLanguage());
	}

	@Test
	public void deleteDataOnlyWhenConfirmed() throws Exception {
		login();
		ConfigActivity screen = open(0);
		tap(screen, "prefBorrarDatos");
		// The negative button leaves the screen open and the user list with its three entries.
		press(dialog(LanguageManager.getText("DeleteData"), LanguageManager.getText("ConfirmDeleteData")), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(screen.isFinishing());
		assertEquals(3, Global.getDatabaseManager().getUserList().size());

		tap(screen, "prefBorrarDatos");
		press(dialog(LanguageManager.getText("DeleteData"), LanguageManager.getText("ConfirmDeleteData")), DialogInterface.BUTTON_POSITIVE);
		waitFor(finished(screen));
		assertEquals(3, shadowOf(screen).getResultCode());
		assertTrue(Global.getDatabaseManager().getUserList() == null || Global.getDatabaseManager().getUserList().isEmpty());
		// The default passed is true, so an absent key would also fail: the wipe must store false
		// explicitly.
		assertFalse(PreferencesManager.getBooleanPreference(mApp, ConfigActivity.LOGIN_OFFLINE_PREFERENCE, true));
	}

	@Test
	public void offlineLoginNeedsStoredCredentialsAndSmartDownloadIsSaved() throws Exception {
		ConfigActivity screen = open(0);
		// Before any login there are no stored credentials, so the offline row is disabled; this
		// screen is finished before a new one is opened.
		assertFalse(screen.findPreference("prefLoginOffline").isEnabled());
		screen.finish();

		login();
		screen = open(0);
		tap(screen, "prefLoginOffline");
		// The default passed is false, so only a stored true passes.
		assertTrue(PreferencesManager.getBooleanPreference(mApp, ConfigActivity.LOGIN_OFFLINE_PREFERENCE, false));
		tap(screen, "prefSmartDownload");
		assertTrue(Global._Config.isSmartDownload());
		assertTrue(FileUtils.readFileToString(mApp.getFileStreamPath("config.xml"), "UTF-8").contains("<SmartDownload>true</SmartDownload>"));
	}

	@Test
	public void logFilesOfChosenDatesAreSentToTheServer() throws Exception {
		login();
		// This log line, written before the screen opens, is what the file received by the server
		// must contain.
		AMPLogManager.info("Entrada de prueba");
		ConfigActivity screen = open(0);

		tap(screen, "prefSendReport");
		AlertDialog dates = dialog(LanguageManager.getText("ChooseDates"), null);
		// The dates dialog's positive button stays disabled until an item is checked; item 0
		// enables it.
		assertFalse(dates.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		pick(dates, 0);
		assertTrue(dates.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		press(dates, DialogInterface.BUTTON_POSITIVE);

		// The server keeps received logs under logs/DEMO in its folder; exactly one file is
		// awaited.
		final File logs = new File(mServerDir, "logs/DEMO");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return logs.isDirectory() && FileUtils.listFiles(logs, null, true).size() == 1;
			}
		});
		File sent = FileUtils.listFiles(logs, null, true).iterator().next();
		assertTrue(FileUtils.readFileToString(sent, "UTF-8").contains("Entrada de prueba"));

		// Without the server the user is told why
		mServer.stop();
		tap(screen, "prefSendReport");
		dates = dialog(LanguageManager.getText("ChooseDates"), null);
		pick(dates, 0);
		press(dates, DialogInterface.BUTTON_POSITIVE);
		dialog(LanguageManager.getText("SendReport"), LanguageManager.getText("CannotSendBecauseOfConnection"));
	}

	@Test
	public void sevenQuickTapsOnTheVersionShowDatabaseExportAndImport() throws Exception {
		login();
		ConfigActivity screen = open(0);
		// The export row is not on the screen before administration is enabled.
		assertNull(screen.findPreference("prefExportDb"));
		// Seven taps in a row, each running the looper in between, then the toast confirms
		// administration.
		for (int i = 0; i < 7; i++)
			tap(screen, "prefVersionAplicacion");
		assertEquals(LanguageManager.getText("AdministrationEnabled"), ShadowToast.getTextOfLatestToast());

		// Wrong password: refused
		tap(screen, "prefExportDb");
		// A wrong password is refused with the InvalidCredentials toast.
		authenticate("demo", "wrong");
		assertEquals(LanguageManager.getText("InvalidCredentials"), ShadowToast.getTextOfLatestToast());

		// The copy goes to the device's external storage
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		tap(screen, "prefExportDb");
		authenticate("DEMO", "demo123");
		// The export is confirmed by its toast, which is awaited because the copy ends after
		// background work.
		waitFor(toast(LanguageManager.getText("ExportSuccess")));
		// The copy lies in external storage under the app folder name plus "_Database", with the
		// same file name as the app's database.
		assertTrue(new File(Environment.getExternalStorageDirectory(), Path.getAppDirName() + "_Database/" + new File(Path.getDataBasePath(mApp)).getName()).isFile());

		// The exported copy comes back over a changed database
		Global.getDatabaseManager().insertCredentials("other", "x", "OTHER");
		tap(screen, "prefImportDb");
		authenticate("other", "x");
		waitFor(toast(LanguageManager.getText("ImportSuccess")));
	}

	// --- application settings (type 1) ---

	@Test
	public void appScreenShowsUserAndDeviceAndDisenrolsIt() throws Exception {
		login();
		ConfigActivity screen = open(1);
		// The user row's summary is the user name followed by the code in brackets.
		assertEquals("demo (DEMO)", screen.findPreference("prefUserData").getSummary());
		assertEquals(DeviceUtil.getDeviceID(mApp), screen.findPreference("prefIMEI").getSummary());

		tap(screen, "prefDisenrollDevice");
		// A warning dialog and then a success dialog, each answered with its positive button.
		press(dialog(LanguageManager.getText("DisenrollingTitle"), LanguageManager.getText("DisenrollWarningMessage")), DialogInterface.BUTTON_POSITIVE);
		press(dialog(LanguageManager.getText("DisenrollingTitle"), LanguageManager.getText("DisenrollingSuccessMessage")), DialogInterface.BUTTON_POSITIVE);

		assertEquals(3, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
		assertFalse(PreferencesManager.getBooleanPreference(mApp, "isEnroll", false));
		// No device row left on the server holds this device's id.
		for (Map<String, String> device : mServer.rows("devices"))
			assertFalse(DeviceUtil.getDeviceID(mApp).equals(device.get("deviceId")));

		// Not enrolled: no such row
		assertNull(open(1).findPreference("prefDisenrollDevice"));
	}

	@Test
	public void synchroFrequencyIsCheckedAndTheModeSwitchesTheCountdown() throws Exception {
		login();
		final ConfigActivity screen = open(1);
		final Preference mode = screen.findPreference("prefTipoEnvio");
		// The mode's summary shows a mm:ss countdown once the automatic timer runs.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return String.valueOf(mode.getSummary()).matches("\\d\\d:\\d\\d");
			}
		});

		// A frequency of 90 is refused with the FrequencyWarning toast; 5 is then accepted, shown
		// and saved in the configuration.
		setFrequency(screen, "90");
		assertEquals(LanguageManager.getText("FrequencyWarning"), ShadowToast.getTextOfLatestToast());
		setFrequency(screen, "5");
		assertEquals("5", screen.findPreference("prefFrecuencia").getSummary());
		assertEquals(5L, Global._Config.getSynchronization().getFrequency());

		// Tapping the mode switches it to manual: the frequency row is disabled and the countdown
		// summary is cleared to an empty string.
		tap(screen, "prefTipoEnvio");
		assertFalse(screen.findPreference("prefFrecuencia").isEnabled());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "".equals(String.valueOf(mode.getSummary()));
			}
		});
		// The mode is kept when the screen closes
		mScreen.pause().stop().destroy();
		assertEquals(Synchronization.SyncronizationType.Manual, Global._Config.getSynchronization().getType());
	}

	@Test
	public void pendingDataIsCountedAndSentNow() throws Exception {
		login();
		// One pending row is saved before the screen opens, so the counter reads 1.
		mRunning.savePendingRow("V1", "Portal roto");
		ConfigActivity screen = open(1);
		final Preference pending = screen.findPreference("prefPendientes");
		final Preference send = screen.findPreference("prefEnviarDatos");
		assertEquals("1", pending.getSummary());

		// Without network the user is told
		ConnectivityManager network = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be restored; setting null makes the device look
		// offline.
		NetworkInfo active = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		tap(screen, "prefEnviarDatos");
		press(dialog(LanguageManager.getText("NoInternetConnection"), LanguageManager.getText("CannotSendData")), DialogInterface.BUTTON_POSITIVE);

		shadowOf(network).setActiveNetworkInfo(active);
		tap(screen, "prefEnviarDatos");
		press(dialog(LanguageManager.getText("SendData"), LanguageManager.getText("ConfirmSendData")), DialogInterface.BUTTON_POSITIVE);
		// Sending is finished when the counter reads 0 and the send row is disabled.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "0".equals(String.valueOf(pending.getSummary())) && !send.isEnabled();
			}
		});
		// The server's Visita table for entity 1 holds the sent note.
		assertEquals("Portal roto", mServer.rows("entities/1/Visita").get(0).get("Notas"));
	}

	@Test
	public void passwordChangeIsCheckedHereAndStoredOnTheServer() throws Exception {
		login();
		ConfigActivity screen = open(1);
		tap(screen, "prefPassword");
		AlertDialog change = dialog(LanguageManager.getText("ShortTitleChangePassword"), null);
		EditText current = change.findViewById(R.id.editPassword);
		EditText first = change.findViewById(R.id.editNuevaPassword1);
		EditText second = change.findViewById(R.id.editNuevaPassword2);
		first.setText("nueva1");
		second.setText("nueva1");
		current.setText("wrong");
		// A wrong current password keeps the button disabled even with matching new passwords, so
		// the check is made on the device.
		assertFalse(change.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		current.setText("demo123");
		assertTrue(change.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		press(change, DialogInterface.BUTTON_POSITIVE);

		waitFor(finished(screen));
		assertEquals(LanguageManager.getText("PasswordChanged"), ShadowToast.getTextOfLatestToast());
		assertEquals("nueva1", Global.getDatabaseManager().getCredentials().getPassword());
		// A new login on the server with the new password returns a non-null result.
		assertNotNull(ServiceManager.doLoginNew(new Credentials("demo", "nueva1", "DEMO")));
	}

	@Test
	public void fleetListsComeFromTheServerAndAnAlarmIsFiredWithThePosition() throws Exception {
		login();
		// Tracking mode together with asking for a vehicle brings up the fleet rows, which are
		// absent without them, as the last test shows.
		Global._Config.setTrackingConfig(new DevConfig(60, 30, DevConfig.DevConfigMode.Tracking, ""));
		Global._Config.setAskForVehicle(true);
		// The device gets location features, an enabled GPS and a fix at these coordinates, so the
		// fired alarm carries a position.
		shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
		shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		LocationManager locations = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(40.4168);
		here.setLongitude(-3.7038);
		here.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(here);

		final ConfigActivity screen = open(1);
		final ListPreference vehicles = (ListPreference) screen.findPreference("prefVehiculo");
		final ListPreference states = (ListPreference) screen.findPreference("prefEstadoVehiculo");
		final ListPreference alarms = (ListPreference) screen.findPreference("prefAlarmaVehiculo");

		// Tapping a list downloads it; the next tap shows it (states and alarms the server marks Auto are not offered)
		tap(screen, "prefVehiculo");
		// The first tap downloads two vehicles; the list is ready when it has them and is enabled
		// again.
		waitFor(entries(vehicles, 2));
		tap(screen, "prefVehiculo");
		pick(dialog(LanguageManager.getText("Vehicle"), null), 0);
		// Item 0 stores vehicle UID 1001 and shows its plate as the summary.
		assertEquals(1001L, Global.getDatabaseManager().getTrackingInfo().getVehicleUID());
		assertEquals("1234-BCD", vehicles.getSummary());

		tap(screen, "prefEstadoVehiculo");
		waitFor(entries(states, 4));
		tap(screen, "prefEstadoVehiculo");
		pick(dialog(LanguageManager.getText("VehicleState"), null), 2);
		// Of the four states offered, item 2 stores state id 2.
		assertEquals(2, Global.getDatabaseManager().getTrackingInfo().getVehicleStateId());

		tap(screen, "prefAlarmaVehiculo");
		waitFor(entries(alarms, 2));
		tap(screen, "prefAlarmaVehiculo");
		pick(dialog(LanguageManager.getText("VehicleAlarm"), null), 1);
		waitFor(toast(LanguageManager.getText("AlarmSent")));
		// The first alarm row on the server: item 1 sent alarm 2 for vehicle 1001 with the
		// longitude of the simulated fix.
		Map<String, String> fired = mServer.rows("alarmlogs").get(0);
		assertEquals("2", fired.get("Alarm"));
		assertEquals("1001", fired.get("UIDVehicle"));
		assertEquals(-3.7038, Double.parseDouble(fired.get("XCoord")), 1e-6);
	}

	@Test
	public void stateChosenOnAReopenedScreenKeepsTheStoredVehicle() throws Exception {
		login();
		Global._Config.setTrackingConfig(new DevConfig(60, 30, DevConfig.DevConfigMode.Tracking, ""));
		Global._Config.setAskForVehicle(true);
		ConfigActivity screen = open(1);
		tap(screen, "prefVehiculo");
		waitFor(entries((ListPreference) screen.findPreference("prefVehiculo"), 2));
		tap(screen, "prefVehiculo");
		pick(dialog(LanguageManager.getText("Vehicle"), null), 0);
		// The first screen is closed completely, so the second reads only what was stored;
		// choosing a state there must keep vehicle 1001.
		mScreen.pause().stop().destroy();

		screen = open(1);
		tap(screen, "prefEstadoVehiculo");
		waitFor(entries((ListPreference) screen.findPreference("prefEstadoVehiculo"), 4));
		tap(screen, "prefEstadoVehiculo");
		pick(dialog(LanguageManager.getText("VehicleState"), null), 2);
		assertEquals(2, Global.getDatabaseManager().getTrackingInfo().getVehicleStateId());
		assertEquals(1001L, Global.getDatabaseManager().getTrackingInfo().getVehicleUID());
	}

	@Test
	public void fleetSectionIsHiddenWithoutTracking() throws Exception {
		login();
		// Without a tracking configuration the vehicle row is not on the screen.
		assertNull(open(1).findPreference("prefVehiculo"));
	}

	// --- helpers ---

	/** A login on the login page. */
	private void login() throws Exception {
		mRunning.login("demo", "demo123");
	}

	private ConfigActivity open(int type) {
		// The type extra is put as a short, not as an int.
		Intent intent = new Intent(mApp, ConfigActivity.class).putExtra("type", (short) type);
		// setup runs the whole start-up lifecycle, and idle then runs the work it posted.
		mScreen = Robolectric.buildActivity(ConfigActivity.class, intent).setup();
		idle();
		return mScreen.get();
	}

	/** Taps the row of the preference on the screen's list. */
	private void tap(ConfigActivity screen, String key) {
		Preference preference = screen.findPreference(key);
		ListView list = screen.getListView();
		ListAdapter adapter = list.getAdapter();
		// The row is found by identity in the list adapter, since its position depends on which
		// rows are shown; an absent row fails the test.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == preference) {
				list.performItemClick(null, i, adapter.getItemId(i));
				idle();
				return;
			}
		}
		fail(key + " is not on the screen");
	}

	private void setFrequency(ConfigActivity screen, String value) throws InterruptedException {
		tap(screen, "prefFrecuencia");
		((EditTextPreference) screen.findPreference("prefFrecuencia")).getEditText().setText(value);
		press(dialog(LanguageManager.getText("FrecuencySecs"), null), DialogInterface.BUTTON_POSITIVE);
	}

	private void authenticate(String user, String password) {
		AlertDialog auth = null;
		// The last showing dialog with a user field in the shown list wins, so a newer login
		// dialog is preferred over an older one.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(R.id.editUser) != null)
				auth = (AlertDialog) d;
		assertNotNull(auth);
		((EditText) auth.findViewById(R.id.editUser)).setText(user);
		((EditText) auth.findViewById(R.id.editPassword)).setText(password);
		press(auth, DialogInterface.BUTTON_POSITIVE);
	}

	private AlertDialog dialogWithEditText() {
		// The first showing AlertDialog whose custom view is an EditText.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof AlertDialog && shadowOf((AlertDialog) d).getView() instanceof EditText)
				return (AlertDialog) d;
		fail("No text dialog");
		return null;
	}

	/** The showing dialog with that title (and message, when given), waiting for it. */
	private AlertDialog dialog(String title, String message) throws InterruptedException {
		// Up to 1000 rounds of running the looper and sleeping 10 ms; String.valueOf turns a null
		// title or message into "null" instead of throwing, and a null message matches any.
		for (int i = 0; i < 1000; i++) {
			idle();
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d instanceof AlertDialog && d.isShowing()
						&& title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))
						&& (message == null || message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))))
					return (AlertDialog) d;
			}
			Thread.sleep(10);
		}
		fail("No dialog " + title + " / " + message);
		return null;
	}

	private void pick(AlertDialog dialog, int item) {
		// The looper is run so that what the click listener posted is done before the caller
		// checks.
		shadowOf(dialog).clickOnItem(item);
		idle();
	}

	private void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	private static Callable<Boolean> finished(final ConfigActivity screen) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		};
	}

	private static Callable<Boolean> toast(final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		};
	}

	private static Callable<Boolean> entries(final ListPreference list, final int count) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// A matching count alone is not enough: the list must also be enabled again, which
				// marks the download as done.
				return list.getEntries() != null && list.getEntries().length == count && list.isEnabled();
			}
		};
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// 1500 rounds of 10 ms sleeps give at least 15 seconds before "Timed out".
		for (int i = 0; i < 1500; i++) {
			idle();
			if (condition.call())
				return;
			Thread.sleep(10);
		}
		fail("Timed out");
	}

	private static void idle() {
		// Runs the tasks queued on the main looper, so that handlers and posted work run before
		// the next check.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
