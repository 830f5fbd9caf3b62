/*
 * Checks that credentials saved to persistent state survive the loss of in-memory globals. After
 * saveCredentials, Global._Credentials is cleared, and restoreGlobalObjects must rebuild it with
 * the same login and client.
 */
package com.obrovio.core.managers;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.obrovio.core.globals.Global;
import com.obrovio.data.services.token.Credentials;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStateManagerTest {

	@Test
	public void savedGlobalIsRestoredInANewInstance() {
		Context context = RuntimeEnvironment.getApplication();
		ApplicationStateManager.init(context);
		Global._Credentials = new Credentials("ana", "secret", "acme");
		ApplicationStateManager.saveCredentials(context);

		// The process is gone: the new instance starts with no globals
		Global._Credentials = null;
		// Only the login and client are compared after restoring, not the password.
		ApplicationStateManager.restoreGlobalObjects(context);

		assertEquals("ana", Global._Credentials.getLogin());
		assertEquals("acme", Global._Credentials.getClient());
	}
}
