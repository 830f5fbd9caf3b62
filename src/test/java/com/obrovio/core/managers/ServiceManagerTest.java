/*
 * Exercises the SOAP client against a local server, started for each test on a temporary folder
 * with a fixed device id; setUp sets credentials for demo of client DEMO. The tests cover login
 * and its error code, a call that has to renew an expired token, server time kept relative to the
 * device clock, and registering the device for tracking. setUp only sets credentials, so each test
 * that needs Global._Token logs in itself.
 */
package com.obrovio.core.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.app.Application;
import android.os.SystemClock;
import android.provider.Settings;

import com.obrovio.core.LoggedInApp;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.SoapExceptionHelper;
import com.obrovio.data.services.sgf.DevConfig;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.data.services.users.UserContract;
import com.obrovio.stubserver.StubServer;
import com.obrovio.webservice.objects.SoapException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

/**
 * The SOAP client against the server stand-in (client DEMO, user demo/demo123; seed in
 * stubs/server/data).
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	private StubServer mServer;
	private Application mApp;

	@Before
	public void setUp() throws Exception {
		// The device's id, as a device has one
		mServer = LoggedInApp.startServerAndInit(mTmp.newFolder("server"), "a1b2c3d4e5f60718", Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		mApp = RuntimeEnvironment.getApplication();
		Global.changeServiceUrl(mServer.getUrl() + "URLs.svc");
		Global._Credentials = new Credentials("demo", "demo123", "DEMO");
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void loginGivesATokenAndAWrongPasswordTheIncorrectCredentialsError() throws Exception {
		SecurityToken token = ServiceManager.doLogin(Global._Credentials);
		assertFalse(token.getToken().isEmpty());
		// The client's backoffice version selects the upload operation
		assertEquals("1.14.5", Global.BACKOFFICE_VERSION);

		// A wrong password must raise a SoapException carrying the IncorrectCredentials code;
		// reaching fail() means the login was accepted.
		try {
			ServiceManager.doLogin(new Credentials("demo", "wrong", "DEMO"));
			fail("a wrong password logs in");
		} catch (SoapException ex) {
			assertEquals(SoapExceptionHelper.ServiceErrorCode.IncorrectCredentials.value, SoapExceptionHelper.getError(ex).getCode());
		}
	}

	@Test
	public void clientUsersComeBackAfterTheExpiredTokenIsRenewed() throws Exception {
		Global._Token = ServiceManager.doLogin(Global._Credentials);
		String expired = Global._Token.getToken();
		// Invalidates the server's tokens, so the token just obtained is refused on the next call.
		mServer.expireTokens();

		// getClientUsers must obtain a new token and still return the users; the changed token
		// value below shows the renewal happened.
		ArrayList<UserContract> users = ServiceManager.getClientUsers();

		assertNotEquals(expired, Global._Token.getToken());
		assertEquals(3, users.size());
		assertEquals("ana", users.get(1).getLogin());
		assertEquals("ana@DEMO", users.get(1).getCompoundUser());
		assertEquals(1, users.get(1).getClient());
	}

	@Test
	public void serverDateIsKeptAsAnOffsetFromTheDeviceClock() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// A default zone away from UTC makes a date parsed in the device's zone miss the checks by
		// hours. The previous zone is restored in finally because the default is process-wide.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
		try {
			Global._Token = ServiceManager.doLogin(Global._Credentials);
			SystemTimeManager time = SystemTimeManager.getInstance(mApp);

			String date = time.fetchAndStoreSystemUtcDate();

			// The server's UTC time, in a device zone that is not UTC
			SimpleDateFormat utc = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Within one second of the returned date string, which has only second precision, and
			// within three seconds of the device clock.
			assertTrue(Math.abs(time.getSystemUtcDateInMillis() - utc.parse(date).getTime()) < 1000);
			assertTrue(Math.abs(time.getSystemUtcDateInMillis() - System.currentTimeMillis()) < 3000);
			// After a reboot the stored base is stale: only the time since boot is left
			Settings.Global.putInt(mApp.getContentResolver(), Settings.Global.BOOT_COUNT, 2);
			assertEquals(SystemClock.elapsedRealtime(), time.getSystemUtcDateInMillis(), 1000);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void trackingManagerRegistersTheDeviceAndItsConfigIsRead() throws Exception {
		Global._Token = ServiceManager.doLogin(Global._Credentials);
		// Fills the local user table with the client's users before the tracking registration
		// runs.
		Global.getDatabaseManager().insertUsers(ServiceManager.getClientUsers());
		try {
			// Before registration, the server must refuse the config request with its
			// device-not-found message.
			ServiceManager.getTrackingConfig(Global._DeviceId);
			fail("an unregistered device has a tracking config");
		} catch (SoapException ex) {
			assertTrue(SoapExceptionHelper.getError(ex).getMessage().contains("No existe el dispositivo"));
		}

		// Called with 5 and 30: the returned and stored configs both show a trace frequency of 10,
		// not 5, and a sent frequency of 30.
		DevConfig config = TrackingManager.registerSGFDevice(DevConfig.DevConfigMode.Tracking, 5, 30);

		assertEquals(10, config.getTraceFrequency());
		DevConfig stored = ServiceManager.getTrackingConfig(Global._DeviceId);
		assertEquals(DevConfig.DevConfigMode.Tracking, stored.getMode());
		assertEquals(10, stored.getTraceFrequency());
		assertEquals(30, stored.getSentFrequency());
	}
}
