/*
 * Starts the server on a temporary folder, points the app at it and logs in as demo of client
 * DEMO. Then it runs SendDeviceInfoThread on a device with GPS, a last known location and a
 * battery level. The test waits for one deviceinfo row on the server with the device id, position
 * and battery. It then checks that the local snapshot list is emptied, that the thread stays
 * enabled until stop, and that it is disabled afterwards. The server refuses the first token, so
 * the send goes through a new login.
 */
package com.obrovio.core.threads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.obrovio.core.LoggedInApp;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The device's status sent to the server stand-in (client DEMO) under automatic synchronisation,
 * as the app's config.xml sets it.
 */
@RunWith(RobolectricTestRunner.class)
public class SendDeviceInfoThreadTest {

	/**
	 * Each test gets a fresh server folder, deleted afterwards.
	 */
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	private StubServer mServer;
	private Application mApp;

	@Before
	public void setUp() throws Exception {
		// Starts the server in the temporary folder and grants the listed phone state, storage and
		// fine location permissions.
		mServer = LoggedInApp.startServerAndInit(mTmp.newFolder("server"), "a1b2c3d4e5f60718", Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
		mApp = RuntimeEnvironment.getApplication();
		// The service URL is the server's base URL followed by "URLs.svc".
		Global.changeServiceUrl(mServer.getUrl() + "URLs.svc");
		Global._Credentials = new Credentials("demo", "demo123", "DEMO");
		// The token from this login is kept in Global; expireTokens later makes the server refuse
		// it.
		Global._Token = ServiceManager.doLogin(Global._Credentials);
	}

	@After
	public void tearDown() {
		SendDeviceInfoThread.stop();
		mServer.stop();
	}

	@Test
	public void deviceStatusWithItsPositionReachesTheServer() throws Exception {
		// A device with GPS and a recent fix
		shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
		// Both the location and GPS features are declared on the device.
		shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		LocationManager locations = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.4168);
		fix.setLongitude(-3.7038);
		// The time comes from Robolectric's clock, the same clock the code under test reads.
		fix.setTime(ShadowSystem.currentTimeMillis());
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// The battery level is taken from this Global field.
		Global.BatteryLevel = 80;
		// The token is refused: the thread logs in again
		mServer.expireTokens();

		// The thread runs on its own, so the checks below poll.
		SendDeviceInfoThread.start(mApp);

		// Polls until exactly one deviceinfo row has reached the server.
		waitFor(() -> mServer.rows("deviceinfo").size() == 1);
		Map<String, String> info = mServer.rows("deviceinfo").get(0);
		assertEquals(Global._DeviceId, info.get("DeviceId"));
		// The server stores values as text, so they are parsed and compared within 1e-6.
		assertEquals(40.4168, Double.parseDouble(info.get("Latitude")), 1e-6);
		assertEquals(-3.7038, Double.parseDouble(info.get("Longitude")), 1e-6);
		assertEquals("80", info.get("BatteryLevel"));
		// The sent snapshot leaves the device; the thread waits for its next round
		waitFor(() -> Global.getDatabaseManager().getDeviceInfoList() == null);
		// Sending does not disable the thread.
		assertTrue(SendDeviceInfoThread.isEnabled());
		SendDeviceInfoThread.stop();
		// Stopping takes effect asynchronously, so the test waits for it.
		waitFor(() -> !SendDeviceInfoThread.isEnabled());
	}

	/**
	 * Polls up to 600 times at 50 ms, about 30 s, then asserts once more, so a timeout fails on
	 * the condition itself.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 600 && !condition.call(); i++)
			Thread.sleep(50);
		assertTrue(condition.call());
	}
}
