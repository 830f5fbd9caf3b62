/*
 * Runs one full tracking session under Robolectric. The test writes the server's tracking config
 * for this device, turns on location hardware and logs in. It then creates and starts by hand the
 * service that login asked to start, feeds positions to the shadow LocationManager and polls the
 * server's positions rows until each one appears. Posting the login page's onPageStarted must
 * record a stop of the same service, and destroying the service must end its TrackingThread. The
 * config and the location setup have to come before login, and the thread has to be taken before
 * destroy.
 */
package com.obrovio.core.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.obrovio.core.LoggedInApp;
import com.obrovio.core.globals.Global;
import com.obrovio.core.util.DeviceUtil;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.util.Map;

/**
 * Fleet tracking after a login whose tracking config (from the server stand-in) is Tracking: the
 * service PGLogin starts takes the positions the platform LocationManager (Robolectric's shadow)
 * gives and sends them; the login page stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {

	/**
	 * Gives each test a fresh folder for the server data, which JUnit removes after the test.
	 */
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	private LoggedInApp mApp;

	@After
	public void tearDown() {
		// Runs after each test, pass or fail, so the app the test started is always shut down.
		mApp.stop();
	}

	@Test
	public void positionsReachTheServerUntilTheLoginPage() throws Exception {
		File data = mTmp.newFolder("server");
		mApp = new LoggedInApp(data);
		// The server's config for this device: a position every second, sent every two
		FileUtils.writeStringToFile(new File(data, "trackingconfigs.tsv"),
				"client\tDeviceId\tLogin\tMode\tTraceFrequency\tSentFrequency\tParams\n1\t" + DeviceUtil.getDeviceID(mApp.app)
						+ "\tdemo\tTracking\t1\t2\t\n", "UTF-8");
		// Sets the location features and the GPS provider before login, so they are already there
		// when the service is created and asks the LocationManager for positions.
		shadowOf(mApp.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
		shadowOf(mApp.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		ShadowLocationManager locations = shadowOf((LocationManager) mApp.app.getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		mApp.login("demo", "demo123");

		// Robolectric records startService calls instead of running them, so this takes the intent
		// that login sent and checks that it names TrackingService.
		Intent started = shadowOf(mApp.app).getNextStartedService();
		assertEquals(TrackingService.class.getName(), started.getComponent().getClassName());
		// Creates the service by hand from that same intent and gives it onStartCommand with flags
		// 0 and start id 1.
		ServiceController<TrackingService> service = Robolectric.buildService(TrackingService.class, started).create().startCommand(0, 1);
		assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

		// Waits for each fix before sending the next. The second fix is looked for as "40.453"
		// because the double 40.4530 prints without the trailing zero.
		locations.simulateLocation(position(40.4168, -3.7038));
		awaitPosition("40.4168");
		locations.simulateLocation(position(40.4530, -3.6883));
		awaitPosition("40.453");

		// Back to the login page: the app stops the service, the system destroys it
		mApp.webView.getPluginManager().postMessage("onPageStarted", Global.getLoginUrl().toLowerCase());
		assertEquals(TrackingService.class.getName(), shadowOf(mApp.app).getNextStoppedService().getComponent().getClassName());
		// Takes the thread before destroy so it can still be joined afterwards. The join waits at
		// most 15 seconds, and the next line checks that the thread really ended.
		TrackingService.TrackingThread thread = service.get().mThread;
		service.destroy();
		thread.join(15000);
		assertFalse(thread.isAlive());
	}

	private static Location position(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(5);
		// Builds a GPS fix with 5 metres of accuracy and the current time.
		location.setTime(System.currentTimeMillis());
		return location;
	}

	private void awaitPosition(String latitude) throws InterruptedException {
		// Polls for at most 1000 rounds, running LoggedInApp.idle and a 10 ms sleep between
		// rounds, before failing. Each round goes over a copy of the rows, so rows added by
		// another thread during the loop don't disturb it.
		for (int i = 0; i < 1000; i++) {
			for (Map<String, String> row : new java.util.ArrayList<>(mApp.server.rows("positions"))) {
				// Row values are text, so the latitude must match its printed form exactly. The
				// matching row must also belong to the login "demo" and have a Date that starts
				// with "20".
				if (row.get("Latitude").equals(latitude)) {
					assertEquals("demo", row.get("login"));
					assertTrue(row.get("Date").startsWith("20"));
					return;
				}
			}
			LoggedInApp.idle();
			Thread.sleep(10);
		}
		throw new AssertionError("no position " + latitude + " on the server");
	}
}
