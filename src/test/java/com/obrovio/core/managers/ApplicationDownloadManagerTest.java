/*
 * Drives the download of the user's applications and their data against a local server that setUp
 * starts and logs into as demo of client DEMO. listen() wires the callbacks into shared state:
 * mCalls records calls as strings, mDone counts one per app on success or error, and mComplete
 * counts the batch's completion. Tests wait on these latches, then sleep briefly so that late or
 * duplicate callbacks are recorded before counting. The tests cover the saved application list,
 * paged data saving with a single completion, an app finishing while the next is still being
 * handed over, and cancellation without completion.
 */
package com.obrovio.core.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obrovio.core.LoggedInApp;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.sqliteprovider.connectors.internal.ResourceRow;
import com.obrovio.stubserver.StubServer;

import org.apache.commons.io.FileUtils;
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
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The user's applications and their data, downloaded from the server stand-in (client DEMO: apps
 * 7 "Entregas" and 12 "Incidencias", whose entity Parte gets 1001 rows made for the run, so two
 * pages of 1000).
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationDownloadManagerTest {

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	private StubServer mServer;
	private Application mApp;
	/**
	 * A synchronized list, because callbacks may arrive on other threads while the test thread
	 * reads it.
	 */
	private final List<String> mCalls = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Two counts, one for each app's onSuccess or onError.
	 */
	private final CountDownLatch mDone = new CountDownLatch(2);
	/**
	 * Released by the batch's onComplete.
	 */
	private final CountDownLatch mComplete = new CountDownLatch(1);
	private File mServerDir;

	@Before
	public void setUp() throws Exception {
		mServerDir = mTmp.newFolder("server");
		mServer = LoggedInApp.startServerAndInit(mServerDir, null, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		mApp = RuntimeEnvironment.getApplication();
		// Points the service client at the local server before the login below.
		Global.changeServiceUrl(mServer.getUrl() + "URLs.svc");
		Global._Credentials = new Credentials("demo", "demo123", "DEMO");
		Global._Token = ServiceManager.doLogin(Global._Credentials);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void applicationListIsSavedAndSorted() throws Exception {
		ArrayList<ApplicationVersion> apps = ApplicationDownloadManager.getInstance(mApp).downloadApplications();

		assertEquals(2, apps.size());
		assertEquals(7, apps.get(0).getIdApplication().getLong());
		assertEquals("Incidencias", apps.get(1).getName());
		String clientDir = Global.getClientDir();
		// Under the client directory, each app gets a numbered folder with its entity.xml and a
		// .jpg file beside it; the alias preference is keyed "appAlias_" plus the app id.
		assertTrue(FileUtils.readFileToString(new File(clientDir + "12/entity.xml"), "UTF-8").contains("Incidencia"));
		assertTrue(new File(clientDir + "12.jpg").length() > 0);
		assertTrue(new File(clientDir + "7.jpg").length() > 0);
		assertEquals("Entregas", PreferencesManager.getStringPreference(mApp, "appAlias_7", null));
	}

	@Test
	public void applicationDataIsSavedPageByPageAndCompletesOnce() throws Exception {
		// 1001 rows need two pages of 1000. The $PK column comes first, and Horas cycles through 0
		// to 7.
		StringBuilder parte = new StringBuilder("$PK\tId\tIncidencia\tTecnico\tHoras\n");
		for (int i = 1; i <= 1001; i++)
			parte.append(i).append('\t').append(i).append("\t1\tdemo\t").append(i % 8).append('\n');
		// Written before any download starts, so the server has Parte's rows when the data is
		// requested.
		FileUtils.writeStringToFile(new File(mServerDir, "entities/1/Parte.tsv"), parte.toString(), "UTF-8");
		ApplicationDownloadManager manager = ApplicationDownloadManager.getInstance(mApp);
		ArrayList<ApplicationVersion> apps = manager.downloadApplications();
		// Callbacks are set after the list download and before the data download, so only the data
		// phase is recorded.
		listen(manager);
		// App 70's layout page, whose folder name starts with app 7's
		File other = new File(Path.getApplicationDir("70") + "index.html");
		FileUtils.writeStringToFile(other, "<html></html>", "UTF-8");
		// Registers app 70's page as a Layout resource with id 99. The later checks expect three
		// Layout resources and this file still present after app 7's data is handled.
		Global.getDatabaseManager().insertResource(new ResourceRow(99, other.getAbsolutePath(), "Layout"));

		manager.downloadApplications(apps);

		// Two minutes bounds a hung download; the 200 ms sleep then gives any second onComplete
		// time to arrive before counting.
		assertTrue(mComplete.await(2, TimeUnit.MINUTES));
		Thread.sleep(200);
		assertFalse(manager.isRunning());
		assertEquals(1, count("complete"));
		assertEquals(2, count("success"));
		// Parte has 1001 registers: the save reports 1000 after page 1 and 1001 after page 2.
		// Entrega's 2 rows fit in page 1.
		assertTrue(mCalls.contains("saveData Parte 1001 1000 1"));
		assertTrue(mCalls.contains("saveData Parte 1001 1001 2"));
		assertTrue(mCalls.contains("saveData Entrega 2 2 1"));
		assertTrue(mCalls.contains("progress 100"));
		assertEquals(2, rows("Incidencia"));
		assertEquals(1001, rows("Parte"));
		assertEquals(2, rows("Entrega"));
		// The layout page gets the script tags; __sync.js the app id
		String page = FileUtils.readFileToString(new File(Path.getApplicationDir("12") + "index.html"), "UTF-8");
		assertTrue(page, page.contains("require-min.js\"></script><script src = \"../../lib/core/vendors/platform/cordova.js\"></script></body>"));
		assertTrue(FileUtils.readFileToString(new File(Path.getApplicationDir("12") + "__sync.js"), "UTF-8").contains("\"12\""));
		assertEquals(3, Global.getDatabaseManager().getResourcesList("Layout").size());
		assertTrue(other.exists());
		// App 12's date read with "1200" as the second argument must have the dd/MM/yyyy HH:mm:ss
		// form. The same value must come back with null and as Parte's entity date.
		String date = LastSynchroDateManager.getLastSynchroDateForResources("12", "1200");
		assertTrue(date, date.matches("\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}"));
		assertEquals(date, LastSynchroDateManager.getLastSynchroDateForResources("12", null));
		assertEquals(date, LastSynchroDateManager.getLastSynchroDateForEntity("12", "Parte"));
		assertFalse(LastSynchroDateManager.getLastSynchroDateForEntity("7", "Entrega").startsWith("1970"));
	}

	@Test
	public void anAppFinishingWhileTheNextIsSubmittedLeavesTheBatchRunning() throws Exception {
		ApplicationDownloadManager manager = ApplicationDownloadManager.getInstance(mApp);
		ArrayList<ApplicationVersion> apps = manager.downloadApplications();
		listen(manager);
		// The second app is handed over once the batch has completed, or after 3 s
		ArrayList<ApplicationVersion> handedSlowly = new ArrayList<ApplicationVersion>(apps) {
			@Override
			public ApplicationVersion get(int index) {
				try {
					if (index == 1)
						mComplete.await(3, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				return super.get(index);
			}
		};

		manager.downloadApplications(handedSlowly);

		// mDone confirms both apps ended; the shorter wait on mComplete then requires the single
		// completion to follow.
		assertTrue(mDone.await(2, TimeUnit.MINUTES));
		assertTrue(mComplete.await(5, TimeUnit.SECONDS));
		Thread.sleep(200);
		assertEquals(2, count("success"));
		assertEquals(1, count("complete"));
		assertFalse(manager.isRunning());
	}

	@Test
	public void cancelledDownloadStopsAndNeverCompletes() throws Exception {
		final ApplicationDownloadManager manager = ApplicationDownloadManager.getInstance(mApp);
		ArrayList<ApplicationVersion> apps = manager.downloadApplications();
		listen(manager);
		final CountDownLatch submitted = new CountDownLatch(1);
		// Replaces the recording listener set by listen(). Each app's onBeginDownloadApp blocks
		// until the batch has been submitted, then cancels the download.
		manager.setOnProcessDownloadListener(new Listener() {
			@Override
			public void onBeginDownloadApp(ApplicationVersion app) {
				try {
					submitted.await();
				} catch (InterruptedException e) {
					// cancelled by the other app
				}
				manager.cancelDownload();
			}
		});

		manager.downloadApplications(apps);
		// Released only after downloadApplications returns, so no cancel can run before submission
		// has finished.
		submitted.countDown();

		// mDone still reaches zero, so each app reports onSuccess or onError even when the
		// download is cancelled.
		assertTrue(mDone.await(2, TimeUnit.MINUTES));
		assertFalse(manager.isRunning());
		// Entity saves of the interrupted apps may still be running
		Thread.sleep(500);
		assertEquals(0, count("complete"));
	}

	private void listen(ApplicationDownloadManager manager) {
		manager.setOnProcessDownloadListener(new Listener());
		manager.setOnDownloadCallback(new ApplicationDownloadManager.OnDownloadCallback() {
			@Override
			public void onSuccess(ApplicationVersion app) {
				mCalls.add("success");
				mDone.countDown();
			}

			@Override
			public void onError(ApplicationVersion app, Exception ex) {
				// The exception's text is kept, so an unexpected failure shows up among the
				// recorded calls.
				mCalls.add("error " + ex);
				mDone.countDown();
			}
		});
		manager.setOnDownloadCompleteCallback(new ApplicationDownloadManager.OnDownloadCompleteCallback() {
			@Override
			public void onComplete() {
				mCalls.add("complete");
				mComplete.countDown();
			}
		});
	}

	/** Records the progress calls that carry data. */
	private class Listener implements ApplicationDownloadManager.OnProcessDownloadListener {
		public void onBeginDownloadApp(ApplicationVersion app) {}
		public void onFinishDownloadApp(ApplicationVersion app) {}
		public void onBeginGetPackage(ApplicationVersion app) {}
		public void onFinishGetPackage(ApplicationVersion app) {}
		public void onBeginDownloadPackage(ApplicationVersion app) {}
		/**
		 * porc is rounded, so a finished package records as "progress 100".
		 */
		public void onProgressDownloadPackage(ApplicationVersion app, double porc) {
			mCalls.add("progress " + Math.round(porc));
		}
		public void onFinishDownloadPackage(ApplicationVersion app) {}
		public void onBeginSaveData(ApplicationVersion app, EntityVersion entity, int entitiesCount) {}
		/**
		 * Recorded as entity name, registers, actualRegister and actualPage, the format the
		 * saveData assertions match.
		 */
		public void onSaveData(ApplicationVersion app, EntityVersion entity, int entitiesCount, int registers, int actualRegister, int actualPage) {
			mCalls.add("saveData " + entity.getName() + " " + registers + " " + actualRegister + " " + actualPage);
		}
		public void onFinishSaveData(ApplicationVersion app, EntityVersion entity, int entitiesCount) {}
	}

	private int count(String call) {
		return Collections.frequency(mCalls, call);
	}

	private int rows(String table) {
		// Opens the app's database read-only on a separate connection for each count and closes it
		// afterwards; the brackets quote the table name as an SQLite identifier.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Path.getDataBasePath(mApp), null, SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM [" + table + "]", null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		db.close();
		return count;
	}
}
