/*
 * Builds AbicFirebaseMessagingService with Robolectric and calls its callbacks directly. A
 * notification message must post one notification with the app's title, the push channel and a tap
 * intent for the home screen, unless the showPush preference is false. A new token must always be
 * registered with the server AppRun runs, and also be bound to the account only after login. Token
 * results are read from the service's log lines, which arrive from worker threads, so those tests
 * wait with idleUntil.
 */
package com.welnedor.abic;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;
import com.welnedor.abic.base.HomeDashboardActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages and new instance tokens handed to the messaging service. */
public class PushTest extends AppRun {

	/**
	 * Read through its shadow to see what the service posted.
	 */
	private final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.NOTIFICATION_SERVICE);

	/**
	 * A new service for each call, with onCreate already run before any callback.
	 */
	private static AbicFirebaseMessagingService service() {
		return Robolectric.buildService(AbicFirebaseMessagingService.class).create().get();
	}

	private static boolean logged(String message) {
		return ShadowLog.getLogsForTag("AbicFirebaseMsgService").stream().anyMatch(l -> l.msg.equals(message));
	}

	@Test
	public void notificationMessageIsPosted() {
		// The message carries no data pairs, only its text.
		service().onMessageReceived(new RemoteMessage("sender", Collections.emptyMap(), "新優惠上架"));
		// Looks the notification up by id 0, the id the service must post under; it is null if
		// nothing was posted.
		Notification n = shadowOf(notifications).getNotification(0);
		assertEquals("Abic", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("新優惠上架", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The channel must already exist in the manager, so the service has to create it before
		// posting.
		assertEquals("推播通知", notifications.getNotificationChannel(n.getChannelId()).getName().toString());
		// The tap intent, unwrapped from its PendingIntent, must name the home screen.
		assertEquals(HomeDashboardActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void showPushOffPostsNothing() {
		// Without this key the first test posts, so only an explicit false silences pushes.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("showPush", false).commit();
		service().onMessageReceived(new RemoteMessage("sender", Collections.emptyMap(), "新優惠上架"));
		// Zero means nothing was posted under any id.
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void newTokenLoggedOutOnlyRegisters() throws Exception {
		service().onNewToken("push-token-0001");
		// Registration answers on a worker thread, so this waits up to ten seconds for the logged
		// server answer.
		assertTrue(idleUntil(() -> logged("sendRegistrationToServer result:{\"status\":\"success\"}")));
		// Checked only after registration has finished, so a bind logged while logged out would
		// already show.
		assertFalse(ShadowLog.getLogsForTag("AbicFirebaseMsgService").stream().anyMatch(l -> l.msg.startsWith("bindDevice")));
	}

	@Test
	public void newTokenLoggedInBinds() throws Exception {
		// login() stores the account, which the service needs before it can bind the device.
		login();
		service().onNewToken("push-token-0001");
		assertTrue(idleUntil(() -> logged("sendRegistrationToServer result:{\"status\":\"success\"}")
				&& logged("bindDevice result:{\"status\":\"success\"}")));
	}
}
