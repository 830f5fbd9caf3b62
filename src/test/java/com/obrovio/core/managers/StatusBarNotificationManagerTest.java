/*
 * Checks that two message notifications posted one after the other both stay shown, and that
 * firing each one's content intent starts the messaging activity. Robolectric's shadows record the
 * posted notifications and the started activities.
 */
package com.obrovio.core.managers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.obrovio.core.activities.messaging.MessagingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Message notifications in the status bar.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusBarNotificationManagerTest {

	@Test
	public void anEarlierMessageNotificationStillOpensTheInbox() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StatusBarNotificationManager.showNotificationOpenMessaging(app, "ana@DEMO - Ruta");
		StatusBarNotificationManager.showNotificationOpenMessaging(app, "ana@DEMO - Entrega");

		List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(2, shown.size());
		for (Notification notification : shown) {
			// Each send is followed at once by reading the next started activity, so each intent
			// is matched to the activity it launched, including the earlier notification's.
			notification.contentIntent.send();
			assertEquals(MessagingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
