/*
 * Tests the local SQLite layer through the manager that Global hands out. setUp resets the
 * process-wide globals and clears the cached manager by reflection, then initialises the database
 * as at start. The tests then cover the database file's location, offline login against saved
 * credentials, the stored user list and current-user lookup, and the pending state of an entity
 * row from insert until it is marked sent.
 */
package com.obrovio.core.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.data.services.entities.EntityRow;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.data.services.users.UserContract;
import com.obrovio.sqliteprovider.connectors.EntitiesConnector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

	// An entity as the server describes it (entity.xml): key field Code, data field Notes
	private static final String ENTITY_XML = "<EntityVersion><Name>Visits</Name><Columns>"
			+ "<FieldVersion><Name>Code</Name><FieldType>STRING</FieldType><PK>true</PK></FieldVersion>"
			+ "<FieldVersion><Name>Notes</Name><FieldType>STRING</FieldType></FieldVersion>"
			+ "</Columns></EntityVersion>";

	private Context mContext;
	private DatabaseManager mDb;

	@Before
	public void setUp() throws Exception {
		mContext = RuntimeEnvironment.getApplication();
		// The globals are static and outlive a test, so they are given known values before the
		// database is opened.
		Global._Context = mContext;
		Global._DeviceId = "device-1";
		Global._Credentials = null;
		Global._DefaultClient = "";
		Path.setAppDir(mContext, "Test", true);
		// Global keeps one manager per process; each test has a new application and files
		Field manager = Global.class.getDeclaredField("DBMGR");
		manager.setAccessible(true);
		manager.set(null, null);

		// As Init.initDB does at start
		mDb = Global.getDatabaseManager(mContext);
		mDb.initDB(mContext);
	}

	@Test
	public void databaseIsCreatedAtPathsLocation() {
		assertTrue(new File(Path.getDataBasePath(mContext)).isFile());
	}

	@Test
	public void savedCredentialsLogInOfflineOnlyWithTheirPassword() {
		mDb.insertCredentials("Ana", "secret", "Acme");

		// The login screen may send login and client in another case
		assertTrue(mDb.login("ana", "secret", "ACME"));
		// Only the password's case differs from what was saved, and the login is refused: login
		// and client match regardless of case, the password exactly.
		assertFalse(mDb.login("ana", "Secret", "Acme"));
		// Global finds the client of the saved credentials
		assertEquals(Path.getDataDir() + "acme/", Global.getClientDir());
	}

	@Test
	public void storedUsersAreListedAndTheCurrentOneFound() {
		ArrayList<UserContract> users = new ArrayList<UserContract>();
		users.add(new UserContract("ana", "ana@acme", 7));
		users.add(new UserContract("bob", "bob@acme", 7));
		mDb.insertUsers(users);

		assertEquals(2, mDb.getUserList().size());
		// The current user is found even though the credentials' login differs in case from the
		// stored one; the result is the stored compound user.
		Global._Credentials = new Credentials("Ana", "secret", "acme");
		assertEquals("ana@acme", Global.getCurrentUser().getCompoundUser());
	}

	@Test
	public void entityRowIsPendingUntilMarkedSent() {
		EntityVersion entity = new EntityVersion();
		// Parses ENTITY_XML into the entity, so createEntity gets its two columns and the Code key
		// field.
		FilesManager.loadObjectFromStream(new ByteArrayInputStream(ENTITY_XML.getBytes()), entity);
		mDb.createEntity(entity);

		// Separate clones of the parsed entity are used: one carries the row to insert, another
		// receives the rows read back.
		EntityVersion saved = entity.clone();
		EntityRow row = new EntityRow("Visits", -1);
		row.addColumn("Code", "V1");
		row.addColumn("Notes", "first visit");
		EntitiesConnector.getData(saved).addRow(row);
		// Inserting with true leaves the row pending (count 1). The later UPDATE with false brings
		// the Visits count back to 0.
		mDb.insertEntity(saved, EntitiesConnector.ActionOperation.INSERT, true);
		assertEquals(1, EntityManager.getDataPendingCount());

		// Read back as SynchroThread reads the rows to send
		EntityVersion toSend = entity.clone();
		mDb.getDataToSend(toSend, 0, 1);
		EntityRow read = toSend.getXmlDataSerialized().getEntity().getRowAt(0);
		assertEquals("first visit", read.getColumnValue("Notes"));
		assertEquals("", read.getColumnValue("$delete"));

		mDb.insertEntity(toSend, EntitiesConnector.ActionOperation.UPDATE, false);
		assertEquals(0, EntityManager.getDataPendingCount("Visits"));
	}
}
