/*
 * Runs the start-up resource download against a local server that setUp starts on a temporary
 * folder and logs into. download() installs a callback that counts successes and keeps the last
 * error, then runs the manager; the assertions follow right after it returns. The first test
 * checks where files land, which resource lists and synchronisation dates are recorded, and that a
 * second run with nothing new writes nothing. The second test stops the server first and expects
 * an I/O error and no stored date.
 */
package com.obrovio.core.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;

import com.obrovio.core.LoggedInApp;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.sqliteprovider.connectors.internal.ResourceRow;
import com.obrovio.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

/**
 * The platform, language and client resource download against the server stand-in, logged in as
 * demo of client DEMO.
 */
@RunWith(RobolectricTestRunner.class)
public class InitDownloadManagerTest {

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	private StubServer mServer;
	private File mServerDir;
	private Application mApp;
	/**
	 * Counts onSuccess calls across every download() in a test, so it reaches 2 after two
	 * successful runs.
	 */
	private int mSuccess;
	/**
	 * The last error passed to onError; it stays null while no run has failed.
	 */
	private Exception mError;

	@Before
	public void setUp() throws Exception {
		mServerDir = mTmp.newFolder("server");
		// Starts the server on this folder with the two permissions granted, and keeps it so
		// tearDown can stop it.
		mServer = LoggedInApp.startServerAndInit(mServerDir, null, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		mApp = RuntimeEnvironment.getApplication();
		Global.changeServiceUrl(mServer.getUrl() + "URLs.svc");
		Global._Credentials = new Credentials("demo", "demo123", "DEMO");
		// Logs in once here, so every download in the test carries a token.
		Global._Token = ServiceManager.doLogin(Global._Credentials);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void installsTheResourcesStoresTheDatesAndASecondCallInstallsNothing() {
		download();

		assertEquals(1, mSuccess);
		// deps.js goes where paths.xml says
		File deps = new File(Path.getDataDir() + "lib/deps.js");
		assertTrue(deps.isFile());
		assertTrue(new File(Path.getLanguageDir() + "1/language.xml").isFile());
		assertTrue(new File(Path.getLanguageDir() + "2/language.xml").isFile());
		assertTrue(new File(Path.getDataDir() + "demo/client.css").isFile());
		// The Platform resource list records the installed path of deps.js, tying the database
		// entry to the file checked above.
		assertTrue(paths(Global.getDatabaseManager().getResourcesList("Platform")).contains(deps.getAbsolutePath()));
		// paths.xml only maps the others: it is not installed itself
		assertFalse(new File(Path.getDataDir() + "paths.xml").exists());
		assertEquals(2, Global.getDatabaseManager().getResourcesList("Language").size());
		assertEquals(1, Global.getDatabaseManager().getResourcesList("Client").size());
		// The date has the dd/MM/yyyy HH:mm:ss form. The language date, and the resources date
		// read with both arguments null, must return the same value.
		String date = LastSynchroDateManager.getLastSynchroDateForAMPlusResources();
		assertTrue(date, date.matches("\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}"));
		assertEquals(date, LastSynchroDateManager.getLastSynchroDateForLanguageResources());
		assertEquals(date, LastSynchroDateManager.getLastSynchroDateForResources(null, null));

		// Nothing changed on the server since: no package, nothing written
		deps.delete();
		// deps.js was just deleted, so its absence after this run shows the second call did not
		// write it again.
		download();

		assertEquals(2, mSuccess);
		assertNull(mError);
		assertFalse(deps.exists());
		// The server's packages folder still holds a single entry, so the second request produced
		// no new package.
		assertEquals(1, new File(mServerDir, "packages").list().length);
	}

	@Test
	public void unreachableServerCallsOnError() {
		// With the server stopped, the download's requests cannot connect.
		mServer.stop();

		download();

		assertEquals(0, mSuccess);
		assertTrue(String.valueOf(mError), mError instanceof java.io.IOException);
		// A failed run stores no resource date, so the getter returns null.
		assertNull(LastSynchroDateManager.getLastSynchroDateForAMPlusResources());
	}

	/**
	 * Assertions run right after this returns, so the test relies on the callback having fired by
	 * then. The callback is set again on every call.
	 */
	private void download() {
		InitDownloadManager manager = InitDownloadManager.getInstance(mApp);
		manager.setOnDownloadCallback(new InitDownloadManager.OnDownloadCallback() {
			@Override
			public void onSuccess() {
				mSuccess++;
			}

			@Override
			public void onError(Exception e) {
				mError = e;
			}
		});
		manager.download();
	}

	/**
	 * Extracts each row's path so contains() can match it against a file's absolute path.
	 */
	private static ArrayList<String> paths(ArrayList<ResourceRow> rows) {
		ArrayList<String> paths = new ArrayList<>();
		for (ResourceRow row : rows)
			paths.add(row.getPath());
		return paths;
	}
}
