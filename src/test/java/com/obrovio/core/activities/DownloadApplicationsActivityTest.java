/*
 * Opens DownloadApplicationsActivity with two DownloadItem rows for app ids 7 and 12 and feeds it
 * updates as local broadcasts. Each update carries progress, description, a next-app flag and an
 * app id, and the main looper is run after it so the screen's receiver has handled it before rows
 * are read. An update with app id 0 goes to the current row, and the next-app flag moves the
 * current row forward until the screen closes after the last one.
 */
package com.obrovio.core.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrovio.core.R;
import com.obrovio.core.adapter.items.DownloadItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The download progress screen opened with its "DownloadItems" extra and fed by local broadcasts,
 * as the downloads feed it.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadApplicationsActivityTest {

	/**
	 * Kept so a test can recreate the screen; mScreen still points to the first instance.
	 */
	private ActivityController<DownloadApplicationsActivity> mController;
	private DownloadApplicationsActivity mScreen;

	@Before
	public void setUp() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadApplicationsActivity.class);
		intent.putExtra("DownloadItems", new Parcelable[] {
				new DownloadItem("", "Entregas", 0, "Pendiente", 7),
				new DownloadItem("", "Incidencias", 0, "Pendiente", 12)});
		mController = Robolectric.buildActivity(DownloadApplicationsActivity.class, intent).setup();
		mScreen = mController.get();
	}

	@Test
	public void rowsFollowUpdatesByAppIdAndByPositionAndCloseAfterTheLastApp() {
		assertEquals(2, mScreen.getListAdapter().getCount());
		assertRow(0, "Entregas", 0, "Pendiente");

		update(12, 40, "Guardando datos", false);
		assertRow(1, "Incidencias", 40, "Guardando datos");
		// No app id: the current row, whose progress grows
		update(0, 30, null, false);
		update(0, 25, "Descargando", false);
		assertRow(0, "Entregas", 55, "Descargando");

		// The next-app flag makes row 1 current, so 10 is added to its 40 for 50, and a null
		// description keeps "Guardando datos".
		update(0, 0, null, true);
		update(0, 10, null, false);
		assertRow(1, "Incidencias", 50, "Guardando datos");
		assertFalse(mScreen.isFinishing());
		// A next-app flag on the last row closes the screen.
		update(0, 0, null, true);
		assertTrue(mScreen.isFinishing());
	}

	@Test
	public void closeBroadcastClosesTheScreen() {
		LocalBroadcastManager.getInstance(mScreen).sendBroadcast(new Intent(Common.Actions.ACTION_CLOSE));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mScreen.isFinishing());
	}

	@Test
	public void screenRecreatedByARotationLeavesTheOldOneDeaf() {
		// After recreation the close broadcast finishes only the new instance; the old one, still
		// in mScreen, no longer receives.
		mController.recreate();
		LocalBroadcastManager.getInstance(mScreen).sendBroadcast(new Intent(Common.Actions.ACTION_CLOSE));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(mScreen.isFinishing());
		assertTrue(mController.get().isFinishing());
	}

	private void update(long appId, int progress, String description, boolean nextApp) {
		Intent intent = new Intent(Common.Actions.ACTION_UPDATE_ITEM);
		intent.putExtra(Common.Extras.EXTRA_PROGRESS, progress);
		intent.putExtra(Common.Extras.EXTRA_DESCRIPTION, description);
		intent.putExtra(Common.Extras.EXTRA_NEXT_APP, nextApp);
		intent.putExtra(Common.Extras.EXTRA_APP_ID, appId);
		LocalBroadcastManager.getInstance(mScreen).sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The row as the list shows it. */
	private void assertRow(int position, String title, int progress, String description) {
		ListAdapter adapter = mScreen.getListAdapter();
		// A null convertView makes the adapter build a new row from the current item.
		View row = adapter.getView(position, null, mScreen.getListView());
		assertEquals(title, ((TextView) row.findViewById(R.id.download_title)).getText().toString());
		assertEquals(progress, ((ProgressBar) row.findViewById(R.id.download_progress)).getProgress());
		assertEquals(description, ((TextView) row.findViewById(R.id.download_description)).getText().toString());
	}
}
