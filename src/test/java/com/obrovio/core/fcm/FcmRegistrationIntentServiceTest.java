/*
 * Tests push-device registration after a login. Each test builds a LoggedInApp on a fresh
 * temporary server folder and logs in as demo. register() then enqueues the work and has one
 * Robolectric-built service instance handle it on the test thread. Results are checked on two
 * sides: the token PushManager keeps for the app, and the single row the server holds in its
 * pushdevices table, read through registered(). tearDown calls mApp.stop(), so every test must
 * assign mApp before anything else can fail.
 */
package com.obrovio.core.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.google.firebase.iid.FirebaseInstanceId;
import com.obrovio.core.EnqueuedWork;
import com.obrovio.core.LoggedInApp;
import com.obrovio.core.push.PushManager;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Registration of the device for push after a login: the token from Firebase (the stand-in) goes to
 * the server stand-in (RegisterPushDeviceEx) and is kept by PushManager.
 */
@RunWith(RobolectricTestRunner.class)
public class FcmRegistrationIntentServiceTest {

	/**
	 * Gives each test its own empty folder for the server's files; JUnit deletes it after the
	 * test.
	 */
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/**
	 * The running app and its server; set at the start of each test and stopped in tearDown.
	 */
	private LoggedInApp mApp;

	@After
	public void tearDown() {
		mApp.stop();
	}

	@Test
	public void tokenOfTheSenderIdIsRegisteredAndRegisteredAgainAfterRemoveToken() throws Exception {
		// A backoffice before 1.14.4 takes the token of the app's sender id (settings.json pushSenderId)
		File data = mTmp.newFolder("server");
		// The tab-separated seed gives client DEMO a backoffice version below the one named above,
		// so this run exercises the sender-id token path.
		FileUtils.writeStringToFile(new File(data, "clients.tsv"),
				"id\tcode\tname\tmaxDevices\tbackofficeVersion\n1\tDEMO\tDemo\t5\t1.14.1\n", "UTF-8");
		mApp = new LoggedInApp(data);
		mApp.login("demo", "demo123");
		// The expected value is the token Firebase returns for PushManager's sender id with scope
		// "FCM"; both the stored and the registered token must equal it.
		String token = FirebaseInstanceId.getInstance().getToken(PushManager.SENDER_ID, "FCM");

		register();
		assertEquals(token, PushManager.getToken(mApp.app));
		assertEquals(token, registered().get("pushToken"));

		// Clearing the stored token and registering again must bring back the same token.
		// registered() still requires exactly one server row, so registering again does not add a
		// second device.
		PushManager.removeToken(mApp.app);
		assertNull(PushManager.getToken(mApp.app));
		register();
		assertEquals(token, PushManager.getToken(mApp.app));
		assertEquals("com.obrovio", registered().get("appCode"));
	}

	@Test
	public void instanceIdTokenIsRegistered() throws Exception {
		mApp = new LoggedInApp(mTmp.newFolder("server"));
		mApp.login("demo", "demo123");

		register();
		// Polls at most 500 times with a 10 ms sleep, about five seconds plus idle time, letting
		// queued looper work run until a token is stored. If none arrives, the loop just ends and
		// the assertion below fails.
		for (int i = 0; i < 500 && PushManager.getToken(mApp.app) == null; i++) {
			LoggedInApp.idle();
			Thread.sleep(10);
		}

		assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), registered().get("pushToken"));
	}

	/**
	 * Enqueues the registration, then hands onHandleWork the item EnqueuedWork.next returns for
	 * this service class, on a service that Robolectric has created.
	 */
	private void register() {
		FcmRegistrationIntentService.register(mApp.app);
		FcmRegistrationIntentService service = Robolectric.buildService(FcmRegistrationIntentService.class).create().get();
		service.onHandleWork(EnqueuedWork.next(FcmRegistrationIntentService.class));
	}

	/**
	 * Returns the only pushdevices row. It fails unless there is exactly one row, that row belongs
	 * to login demo, and it carries a device id.
	 */
	private Map<String, String> registered() {
		List<Map<String, String>> rows = mApp.server.rows("pushdevices");
		assertEquals(1, rows.size());
		assertEquals("demo", rows.get(0).get("login"));
		assertNotNull(rows.get(0).get("deviceId"));
		return rows.get(0);
	}
}
