/*
 * Drives the PGMessaging plugin through exec calls, as the page makes them after a login. It then
 * checks what reached the server's messages table, the local sent box and the unread count. Each
 * test gets a fresh LoggedInApp rooted in its own temporary folder, created before the test and
 * stopped after it, so server rows and local messages never carry over from one test to the next.
 */
package com.obrovio.core.plugins;

import static org.junit.Assert.assertEquals;

import com.obrovio.core.LoggedInApp;
import com.obrovio.core.activities.messaging.MessagingActivity;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.MessagingManager;
import com.obrovio.data.services.messages.Message;
import com.obrovio.sqliteprovider.connectors.MessagingConnector;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The page's calls to PGMessaging after a login, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PGMessagingPluginTest {

	/**
	 * Supplies a new empty folder per test for the server's files; the rule deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	private LoggedInApp mApp;

	@Before
	public void setUp() throws Exception {
		mApp = new LoggedInApp(mTmp.newFolder("server"));
	}

	@After
	public void tearDown() {
		mApp.stop();
	}

	@Test
	public void messageToTwoUsersReachesTheServerAndTheSentBox() throws Exception {
		mApp.login("demo", "demo123");

		// Recipients are given as bare user names; the Destination check below shows that the case
		// of ANA is not kept.
		PluginResult result = mApp.exec("PGMessaging", "SendMessage", "{\"to\":[\"ANA\",\"luis\"],\"subject\":\"Ruta 7\",\"body\":\"Cargar en el muelle 3\"}");

		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		List<String> destinations = new ArrayList<>();
		// Filters server rows by subject and sender, so other seeded messages are ignored; one row
		// is expected per recipient, named in lower case with the same suffix as the Source.
		for (Map<String, String> row : mApp.server.rows("messages"))
			if ("Ruta 7".equals(row.get("Subject")) && "demo@DEMO".equals(row.get("Source")))
				destinations.add(row.get("Destination"));
		assertEquals(2, destinations.size());
		assertEquals(true, destinations.contains("ana@DEMO") && destinations.contains("luis@DEMO"));
		// The local sent box holds one copy per recipient, two here, each carrying the same body.
		ArrayList<Message> sent = Global.getDatabaseManager().getMessagesByBoxType(MessagingConnector.BoxType.SENT);
		assertEquals(2, sent.size());
		assertEquals("Cargar en el muelle 3", sent.get(0).getBody());
	}

	@Test
	public void unknownUserIsListedAndTheOthersStillGetIt() throws Exception {
		mApp.login("demo", "demo123");

		// Of the three recipients only ana receives the message; nadie and the sender's own name
		// demo come back together in one error.
		PluginResult result = mApp.exec("PGMessaging", "SendMessage", "{\"to\":[\"ana\",\"nadie\",\"demo\"],\"subject\":\"S\",\"body\":\"B\"}");

		assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
		JSONArray errors = new JSONArray(result.getMessage());
		assertEquals(1, errors.length());
		assertEquals(103, errors.getJSONObject(0).getInt("errorCode"));
		assertEquals("[\"nadie\",\"demo\"]", errors.getJSONObject(0).getJSONArray("userTo").toString());
		// Even though the call reports an error, the copy for ana is still stored in the sent box.
		assertEquals(1, Global.getDatabaseManager().getMessagesByBoxType(MessagingConnector.BoxType.SENT).size());
	}

	@Test
	public void missingFieldsAreAllReported() throws Exception {
		mApp.login("demo", "demo123");

		// Empty recipients, an empty subject and a missing body each add their own error; the
		// asserts pin both the codes and their order.
		PluginResult result = mApp.exec("PGMessaging", "SendMessage", "{\"to\":[],\"subject\":\"\"}");

		assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
		JSONArray errors = new JSONArray(result.getMessage());
		assertEquals(3, errors.length());
		assertEquals(100, errors.getJSONObject(0).getInt("errorCode"));
		assertEquals(101, errors.getJSONObject(1).getInt("errorCode"));
		assertEquals(102, errors.getJSONObject(2).getInt("errorCode"));
	}

	@Test
	public void pendingCountIsTheUnreadInbox() throws Exception {
		mApp.login("demo", "demo123");
		assertEquals(0, new JSONObject(mApp.exec("PGMessaging", "GetPendingMessagesCount").getMessage()).getInt("count"));

		// The seed holds one message from ana to demo; the inbox update brings it
		MessagingManager.receiveMessages(mApp.app, MessagingConnector.BoxType.INBOX);

		assertEquals(1, new JSONObject(mApp.exec("PGMessaging", "GetPendingMessagesCount").getMessage()).getInt("count"));

		// The test expects the count to drop back to 0 once the messaging screen has been created
		// and shown.
		Robolectric.buildActivity(MessagingActivity.class).setup();
		assertEquals(0, new JSONObject(mApp.exec("PGMessaging", "GetPendingMessagesCount").getMessage()).getInt("count"));
	}
}
