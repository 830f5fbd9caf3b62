package com.obrovio.core.managers;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Application;

import com.obrovio.core.Init;
import com.obrovio.core.globals.AppSettings;
import com.obrovio.core.globals.Path;
import com.obrovio.data.services.sgf.DevConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsManagerTest {

	@Test
	public void shippedSettingsPassInitChecks() {
		Application app = RuntimeEnvironment.getApplication();
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);

		// Init validates the settings (directoryName, orientation, appCode, pushSenderId) and applies
		// them: the app directory comes from directoryName
		Init.loadSettings(app);

		AppSettings settings = AppSettingsManager.getInstance(app).getSettings();
		assertEquals("Obrovio", Path.getAppDirName());
		// Nested objects of AppSettings come from the file too
		assertEquals(DevConfig.DevConfigMode.None, settings.getFleet().getMode());
		assertEquals(60000, settings.getConnectionParams().getReadTimeout());
	}
}
