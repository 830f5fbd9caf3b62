package com.obrovio.core.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.obrovio.core.LoggedInApp;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.threads.SynchroThread;
import com.obrovio.core.util.blobs.BlobManager;
import com.obrovio.core.util.blobs.DataBlob;
import com.obrovio.data.services.entities.EntityRow;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.sqliteprovider.connectors.EntitiesConnector;
import com.obrovio.stubserver.StubServer;
import com.obrovio.utils.Base64Helper;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Sending the rows the apps saved to the server stand-in (client DEMO, backoffice 1.14.5: SaveEntityData
 * with the row's operation id). The entity is that of a downloaded app (its entity.xml in the app's
 * folder and its table), with a required picture field.
 */
@RunWith(RobolectricTestRunner.class)
public class SynchroManagerTest {

	private static final String ENTITY_XML = "<EntityVersion><Identity><Value>90</Value></Identity><Name>Visita</Name><Columns>"
			+ "<FieldVersion><IdField><Value>901</Value></IdField><Name>Codigo</Name><FieldType>STRING</FieldType><Required>true</Required><PK>true</PK><Channel>0</Channel></FieldVersion>"
			+ "<FieldVersion><IdField><Value>902</Value></IdField><Name>Notas</Name><FieldType>STRING</FieldType><Required>false</Required><PK>false</PK><Channel>0</Channel></FieldVersion>"
			+ "<FieldVersion><IdField><Value>903</Value></IdField><Name>Foto</Name><FieldType>BINARY</FieldType><Required>true</Required><PK>false</PK><Channel>0</Channel></FieldVersion>"
			+ "</Columns></EntityVersion>";

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	private StubServer mServer;
	private Application mApp;
	private EntityVersion mEntity;
	private DatabaseManager mDb;

	@Before
	public void setUp() throws Exception {
		mServer = LoggedInApp.startServerAndInit(mTmp.newFolder("server"), "a1b2c3d4e5f60718", Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		mApp = RuntimeEnvironment.getApplication();
		Global.changeServiceUrl(mServer.getUrl() + "URLs.svc");
		Global._Credentials = new Credentials("demo", "demo123", "DEMO");
		Global._Token = ServiceManager.doLogin(Global._Credentials);

		// The app as the download leaves it; the entities are read from disk at the first send
		mEntity = new EntityVersion();
		FilesManager.loadObjectFromStream(new ByteArrayInputStream(ENTITY_XML.getBytes()), mEntity);
		FilesManager.saveObjectToFile(Path.getApplicationDir("90"), "entity.xml", mEntity);
		mDb = Global.getDatabaseManager();
		mDb.createEntity(mEntity);
		Global._Entities = null;
	}

	@After
	public void tearDown() {
		SynchroManager.stop();
		mServer.stop();
	}

	@Test
	public void sendNowSendsThePendingRowsWithTheirPictureShowingItsProgress() throws Exception {
		File picture = new File(Path.getApplicationDir("90") + "blobs/firma.jpg");
		FileUtils.writeByteArrayToFile(picture, new byte[] { 1, 2, 3, 4, 5 });
		save(-1, "V1", "Portal roto", "", "op-1");
		save(-1, "V2", "Firmado", picture.getPath(), "op-2");
		// The token the app holds is refused: the send logs in again
		mServer.expireTokens();

		// The settings screen's "send now": it adds its listener after the start, here while the
		// send tells the listeners it started (the progress notification waits for the database)
		synchronized (mDb) {
			SynchroManager.start(mApp, false);
			waitFor(() -> notification() != null);
			SynchroManager.addOnSendDataListener(new SynchroThread.OnSendDataListener() {
				public void onStartSend() {}
				public void onSendData() {}
				public void onStopSend() {}
			});
		}
		waitFor(() -> EntityManager.getDataPendingCount() == 0 && notification() == null);

		List<Map<String, String>> stored = mServer.rows("entities/1/Visita");
		assertEquals(2, stored.size());
		assertEquals("Portal roto", stored.get(0).get("Notas"));
		DataBlob blob = BlobManager.getBlobFromBase64(stored.get(1).get("Foto"));
		assertEquals("firma.jpg", blob.getName());
		assertEquals(Base64Helper.encodeToString(new byte[] { 1, 2, 3, 4, 5 }), blob.getData());
		// A sent picture leaves the device
		assertFalse(picture.exists());
	}

	@Test
	public void syncSendUploadsARowAndAResentOperationIsTakenAsDone() throws Exception {
		// A new row whose key the server gives
		save(-1, "", "Sin llave", "", "op-3");

		SynchroManager.syncSend(mApp, Global._Credentials);

		List<Map<String, String>> stored = mServer.rows("entities/1/Visita");
		assertEquals(1, stored.size());
		String key = stored.get(0).get("$PK");
		assertEquals(key, stored.get(0).get("Codigo"));
		assertEquals(key, mDb.getPKValuesConcatenated("Visita"));

		// The server's answer was lost: the row is still pending, as it was before the send
		save(1, "", "Sin llave", "", "op-3");
		SynchroManager.syncSend(mApp, Global._Credentials);

		assertEquals(0, EntityManager.getDataPendingCount());
		assertEquals(1, mServer.rows("entities/1/Visita").size());
		assertEquals(key, mDb.getPKValuesConcatenated("Visita"));
	}

	@Test
	public void aRowAndItsOptionalPictureSentAfterItAreOneServerRecord() throws Exception {
		// The picture optional: it is sent after the row, for the record of the row's key
		EntityVersion optional = new EntityVersion();
		FilesManager.loadObjectFromStream(new ByteArrayInputStream(ENTITY_XML.replace("true</Required><PK>false", "false</Required><PK>false").getBytes()), optional);
		FilesManager.saveObjectToFile(Path.getApplicationDir("90"), "entity.xml", optional);
		File picture = new File(Path.getApplicationDir("90") + "blobs/plano.jpg");
		FileUtils.writeByteArrayToFile(picture, new byte[] { 6, 7 });
		save(-1, "V7", "Con plano", picture.getPath(), "op-7");

		SynchroManager.syncSend(mApp, Global._Credentials);

		List<Map<String, String>> stored = mServer.rows("entities/1/Visita");
		assertEquals(1, stored.size());
		assertEquals("Con plano", stored.get(0).get("Notas"));
		assertEquals("90_903_V7_plano.jpg", BlobManager.getBlobFromBase64(stored.get(0).get("Foto")).getName());
	}

	@Test
	public void automaticSynchronisationSendsARowSavedAfterItStarted() throws Exception {
		// The app's clock under Robolectric
		long before = ShadowSystem.currentTimeMillis();
		synchronized (mDb) {
			SynchroManager.start(mApp, true);
			assertTrue(SynchroManager.isRunning());
			// Its first round waits for the database
			waitFor(() -> notification() != null);
			save(-1, "V5", "Guardada luego", "", "op-5");
		}
		waitFor(() -> EntityManager.getDataPendingCount() == 0 && notification() == null);

		assertEquals("Guardada luego", mServer.rows("entities/1/Visita").get(0).get("Notas"));
		// Waiting for its next round
		assertTrue(SynchroManager.isRunning());
		long last = SynchroManager.getLastSynchroDate();
		assertTrue(last >= before && last <= ShadowSystem.currentTimeMillis());
		SynchroManager.stop();
		assertFalse(SynchroManager.isRunning());
	}

	@Test
	public void aRequiredPictureThatCannotBeReadKeepsTheRowAndItsFile() throws Exception {
		// The picture's path names a folder: reading it fails
		File folder = new File(Path.getApplicationDir("90") + "blobs/carpeta.jpg");
		assertTrue(folder.mkdirs());
		save(-1, "V8", "Sin foto", folder.getPath(), "op-8");

		SynchroManager.syncSend(mApp, Global._Credentials);

		assertEquals(0, mServer.rows("entities/1/Visita").size());
		assertEquals(1, EntityManager.getDataPendingCount());
		assertTrue(folder.exists());
	}

	@Test
	public void aSendWithGivenCredentialsKeepsThemWhenAnAutomaticSendEndsMeanwhile() throws Exception {
		// The app's own session has expired and its password is no longer valid: only the given
		// credentials can send
		Credentials given = Global._Credentials;
		Global._Credentials = new Credentials("demo", "antigua", "DEMO");
		mServer.expireTokens();
		SynchroThread synchro = new SynchroThread(mApp);
		AtomicReference<Thread> automatic = new AtomicReference<>();
		Thread caller = new Thread(() -> {
			try {
				synchro.syncSend(given);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		synchro.addOnSendDataListener(new SynchroThread.OnSendDataListener() {
			public void onStartSend() {
				if (Thread.currentThread() != caller) {
					// The automatic send starts first; the one with credentials waits for it
					automatic.set(Thread.currentThread());
					caller.start();
					waitUntilWaitingOn(caller);
				} else {
					// The automatic send found nothing to send and is ending: a row is saved now
					waitUntilWaitingOn(automatic.get());
					save(-1, "V6", "Con credenciales", "", "op-6");
				}
			}
			public void onSendData() {}
			public void onStopSend() {}
		});

		synchro.asyncSend();
		waitFor(() -> caller.getState() == Thread.State.TERMINATED);

		assertEquals(1, mServer.rows("entities/1/Visita").size());
		assertEquals("Con credenciales", mServer.rows("entities/1/Visita").get(0).get("Notas"));
	}

	/** Until t waits to enter SynchroThread's lock, or has ended. */
	private static void waitUntilWaitingOn(Thread t) {
		try {
			for (int i = 0; i < 600 && t.isAlive() && !(t.getState() == Thread.State.BLOCKED
					&& t.getStackTrace()[0].getClassName().startsWith(SynchroThread.class.getName())); i++)
				Thread.sleep(50);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** A row as the app saves it (rowId -1: a new row; otherwise that row is changed). */
	private void save(int rowId, String codigo, String notas, String foto, String operationId) {
		EntityVersion data = mEntity.clone();
		EntityRow row = new EntityRow("Visita", rowId);
		row.addColumn("Codigo", codigo);
		row.addColumn("Notas", notas);
		row.addColumn("Foto", foto);
		row.addColumn(EntitiesConnector.OPERATION_ID, operationId);
		row.addColumn(EntitiesConnector.PK, "");
		EntitiesConnector.getData(data).addRow(row);
		mDb.insertEntity(data, rowId < 0 ? EntitiesConnector.ActionOperation.INSERT : EntitiesConnector.ActionOperation.UPDATE, true);
	}

	private android.app.Notification notification() {
		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(StatusBarNotificationManager.SEND_DATA_NOTIFICATION_ID);
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 600 && !condition.call(); i++)
			Thread.sleep(50);
		assertTrue(condition.call());
	}
}
