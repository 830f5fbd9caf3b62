/*
 * Delivers a push to the app the way Firebase does and checks its effects for a logged-in user
 * whose inbox on the server holds one message. push sends the MESSAGING_EVENT intent to
 * PushMessagingService and then runs PushJobIntentService on the work that service enqueued. It
 * returns the single notification. With an INBOX_UPDATE command, or with no command at all, the
 * message is fetched into the local inbox and the notification is filled from the push or from the
 * message. Tapping the notification opens MessagingActivity with the synchro flag set.
 */
package com.obrovio.core.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obrovio.core.EnqueuedWork;
import com.obrovio.core.LoggedInApp;
import com.obrovio.core.activities.messaging.MessagingActivity;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.data.services.messages.Message;
import com.obrovio.sqliteprovider.connectors.MessagingConnector;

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

/**
 * Push messages as Firebase delivers them to the app's messaging service, for a logged-in
 * user with a message waiting on the server (the seed's message from ana to demo).
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobIntentServiceTest {

	/**
	 * Each test gets a fresh folder for the server data, deleted afterwards.
	 */
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	private LoggedInApp mApp;

	@Before
	public void setUp() throws Exception {
		// The server keeps its data in the temporary folder; the demo user logs in before each
		// test.
		mApp = new LoggedInApp(mTmp.newFolder("server"));
		mApp.login("demo", "demo123");
	}

	@After
	public void tearDown() {
		// Stops what LoggedInApp started, so the next test starts from a new server.
		mApp.stop();
	}

	@Test
	public void inboxUpdateBringsTheMessageAndItsNotificationOpensTheInbox() throws Exception {
		Bundle data = new Bundle();
		data.putString("alert", "Tienes mensajes nuevos");
		// cmds holds a JSON command with the INBOX_UPDATE code and no parameters.
		data.putString("cmds", "{\"code\":\"INBOX_UPDATE\",\"parameters\":[]}");

		Notification notification = push(data);

		// The inbox is read from the local database, which the job has filled from the server.
		ArrayList<Message> inbox = Global.getDatabaseManager().getMessagesByBoxType(MessagingConnector.BoxType.INBOX);
		assertEquals(1, inbox.size());
		assertEquals("ana@DEMO", inbox.get(0).getSource());
		assertEquals("Ruta", inbox.get(0).getSubject());
		// The title comes from LanguageManager and the text is the push's alert.
		assertEquals(LanguageManager.getText("NewMessagesTitle"), notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Tienes mensajes nuevos", notification.extras.getString(Notification.EXTRA_TEXT));

		// Sending the PendingIntent makes Robolectric record the started activity on the
		// application's shadow.
		notification.contentIntent.send();
		Intent tap = shadowOf(mApp.app).getNextStartedActivity();
		assertEquals(MessagingActivity.class.getName(), tap.getComponent().getClassName());
		// synchro is true on the intent from the notification.
		assertTrue(tap.getBooleanExtra("synchro", false));
		MessagingActivity screen = Robolectric.buildActivity(MessagingActivity.class, tap).setup().get();
		// The message list is the first child of the content view.
		ListView list = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		// One row, the message fetched from the server.
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void messageWithoutCommandsIsAnInboxUpdate() throws Exception {
		// An empty push has no alert and no cmds.
		Notification notification = push(new Bundle());

		assertEquals(1, Global.getDatabaseManager().getMessagesByBoxType(MessagingConnector.BoxType.INBOX).size());
		// Without an alert, the text is the message's source and subject joined by " - ".
		assertEquals("ana@DEMO - Ruta", notification.extras.getString(Notification.EXTRA_TEXT));
	}

	/** Starts PushMessagingService with the message as Firebase does and runs the work; the one notification. */
	private Notification push(Bundle data) {
		// setPackage keeps the resolution to the app's own services.
		Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(mApp.app.getPackageName()).putExtras(data);
		// Checks that the app's manifest sends this action to PushMessagingService.
		assertEquals(PushMessagingService.class.getName(), mApp.app.getPackageManager().resolveService(message, 0).serviceInfo.name);
		// startCommand passes flags 0 and start id 1.
		Robolectric.buildService(PushMessagingService.class, message).create().startCommand(0, 1);

		PushJobIntentService service = Robolectric.buildService(PushJobIntentService.class).create().get();
		// The enqueued work is handed straight to onHandleWork, so it runs on the test thread
		// before the notifications are read.
		service.onHandleWork(EnqueuedWork.next(PushJobIntentService.class));

		List<Notification> shown = shadowOf((NotificationManager) mApp.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Exactly one notification must be shown.
		assertEquals(1, shown.size());
		return shown.get(0);
	}
}
