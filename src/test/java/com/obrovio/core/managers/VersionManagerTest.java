/*
 * Runs the start-up migrations on what an install of core version 46 would leave: preferences,
 * configuration, last-sync date, a resource row and an entity table. It then calls
 * VersionManager's three steps in order and checks each migrated item. setUp clears Global's
 * static database manager and the UPDATED flag, then runs Init, so the test starts from a fresh
 * initialisation.
 */
package com.obrovio.core.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obrovio.core.Init;
import com.obrovio.core.data.configuration.UrlConfig;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.sqliteprovider.connectors.internal.ResourceRow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Start-up of an app updated from an older core version (46): the preference, configuration and
 * database migrations, as Init runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionManagerTest {

	private Application mApp;

	@Before
	public void setUp() throws Exception {
		// DBMGR is a private static field, so reflection is needed to drop the manager an earlier
		// test left; a static field is set with a null target object.
		Field manager = Global.class.getDeclaredField("DBMGR");
		manager.setAccessible(true);
		manager.set(null, null);
		Global.UPDATED = false;
		mApp = RuntimeEnvironment.getApplication();
		shadowOf(mApp).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Init.initialize(mApp);
	}

	@Test
	public void updateFromCore46MigratesPreferencesConfigAndDatabase() {
		// What an install of core 46 left behind
		PreferencesManager.putBooleanPreference(mApp, "firstrun", false);
		PreferencesManager.putIntPreference(mApp, "coreVersionCode", 46);
		PreferencesManager.putIntPreference(mApp, "appVersionCode", 0);
		PreferencesManager.putStringPreference(mApp, "sendEntityNames", "true");
		PreferencesManager.putStringPreference(mApp, "rootDirectoryName", "Obrovio");
		Global._Config.setUrls(new ArrayList<UrlConfig>());
		Global._Config.setAskForVehicle(true);
		LastSynchroDateManager.saveLastSynchroDateForAMPlusResources("01/03/2024 10:00:00");
		Global.getDatabaseManager().insertResource(new ResourceRow(1, Path.getDataDir() + "lib/deps.js", "Platform"));
		// The database file is opened directly to add a table without the $operation_id column and
		// list it in _Entities, so the database step has a table to extend.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(Path.getDataBasePath(mApp), null);
		db.execSQL("CREATE TABLE [Pedido] ([Id] TEXT, [$PK] TEXT)");
		db.execSQL("INSERT INTO [_Entities] ([Name]) VALUES ('Pedido')");

		// The stored codes seeded above are read first; the change steps run only after that.
		VersionManager.loadVersionCodes(mApp);
		VersionManager.makeChanges(mApp);
		VersionManager.makeDatabaseChanges(mApp);

		// After migrating, the stored codes are the current ones: core 46 becomes 95 and app 0
		// becomes 1.
		assertEquals(95, PreferencesManager.getIntPreference(mApp, "coreVersionCode", 0));
		assertEquals(1, PreferencesManager.getIntPreference(mApp, "appVersionCode", 0));
		assertTrue(Global.UPDATED);
		assertNull(PreferencesManager.getStringPreference(mApp, "sendEntityNames", null));
		assertNull(PreferencesManager.getStringPreference(mApp, "rootDirectoryName", null));
		// URL list and AskForVehicle from the bundled config.xml
		assertEquals(1, Global._Config.getUrls().size());
		assertEquals("Local", Global._Config.getUrls().get(0).getName());
		assertFalse(Global._Config.isAskForVehicle());
		assertNull(LastSynchroDateManager.getLastSynchroDateForAMPlusResources());
		// The resource list is made again, empty
		assertTrue(Global.getDatabaseManager().getResourcesList("Platform").isEmpty());
		assertTrue(exists(db, "SELECT name FROM pragma_table_info('Pedido') WHERE name = '$operation_id'"));
		db.close();
	}

	private static boolean exists(SQLiteDatabase db, String sql) {
		Cursor cursor = db.rawQuery(sql, null);
		boolean found = cursor.moveToFirst();
		cursor.close();
		return found;
	}
}
