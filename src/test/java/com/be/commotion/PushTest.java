/*
 * Tests push messaging from registration to display: the messaging service registers and stores an
 * endpoint ARN derived from the device's unique id, pushed broadcasts post system notifications,
 * and tapping one opens the Notifications screen with the newest message first. A second test
 * checks the per-station notification store in Settings directly, including how it recovers from
 * an unreadable stored list. The push helper sends the broadcast and then idles the main looper,
 * so the receiver has run before any assertion.
 */
package com.be.commotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.be.commotion.ui.MainActivity;
import com.be.commotion.ui.NotificationActivity;
import com.be.commotion.util.MessageReceivingService;
import com.be.commotion.util.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Push registration, pushed messages and the Notifications screen. */
public class PushTest extends HostTest {
	/**
	 * The id of MainActivity's Notifications menu item; clickMenuItem matches by id, so this must
	 * equal the id MainActivity's menu uses.
	 */
	private static final int MENU_NOTIFICATIONS = 4;

	/** The push service's broadcast for one message. */
	private void push(String message) {
		// The action and category match how the push service delivers a message; the text travels
		// in the "message" extra.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.be.commotion")
				.putExtra("message", message));
		// Robolectric delivers broadcasts through the main looper, so idling here runs the
		// receiver before the caller looks for notifications.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The rows' texts, as shown. */
	private List<String> rows(NotificationActivity screen) {
		// Each row view is made fresh through the adapter, so rows that were never laid out are
		// read too.
		ListView list = (ListView) screen.findViewById(R.id.lvNotifications);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvNotificationText)).getText().toString());
		return rows;
	}

	@Test
	public void registersAndShowsPushedMessages() throws Exception {
		chooseStation("wcmx");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		// Android creates the service MainActivity starts; it registers and the server answers the ARN.
		Intent started;
		// Each call takes the next started service off the shadow's queue, so the empty loop skips
		// any other services MainActivity started.
		while (!(started = shadowOf(app).getNextStartedService()).getComponent().getClassName()
				.equals(MessageReceivingService.class.getName()))
			;
		// Robolectric records startService calls without running them, so the test creates the
		// service itself and delivers the captured intent.
		Robolectric.buildService(MessageReceivingService.class, started).create().startCommand(0, 1);
		// Registration and the server's reply arrive in the background; the test waits until a
		// non-empty ARN has been stored.
		waitUntil("endpoint stored", new Callable<Boolean>() {
			public Boolean call() {
				return !Settings.getAmazonArn(app).equals("");
			}
		});
		// The expected ARN is a fixed prefix plus a name-based UUID of the unique id's UTF-8
		// bytes, so the same device id always yields the same endpoint.
		assertEquals("arn:commotion:local:endpoint/" + UUID.nameUUIDFromBytes(Settings.getUniqueId(app).getBytes("UTF-8")),
				Settings.getAmazonArn(app));

		// The menu opens the (empty) Notifications screen.
		shadowOf(main).clickMenuItem(MENU_NOTIFICATIONS);
		// The menu click leaves its intent on main's shadow; building from it starts the screen as
		// Android would.
		NotificationActivity empty = Robolectric.buildActivity(NotificationActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		assertEquals(View.VISIBLE, empty.findViewById(R.id.tvNoData).getVisibility());

		// Two messages are pushed; the loop below keeps the notification titled with the second
		// one.
		push("Concert tickets at noon");
		push("Doors open at seven");
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = null;
		// All posted notifications are searched by their title extra, since each push may post its
		// own.
		for (Notification posted : shadowOf(manager).getAllNotifications())
			if (posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString().equals("Doors open at seven"))
				shown = posted;
		assertNotNull("the newest message is shown", shown);

		// A tap opens the Notifications screen: newest first.
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		// The notification's PendingIntent must target NotificationActivity, the screen the
		// assertions below build from it.
		assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
		NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, tap).setup().get();
		// Rows run newest first: the second push is on top.
		assertEquals(Arrays.asList("Doors open at seven", "Concert tickets at noon"), rows(screen));
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.tvNoData).getVisibility());
	}

	@Test
	public void notificationsAreStoredPerStationNewestFirst() throws Exception {
		// The last argument is the notification id, read back below as notificationId.
		Settings.addNotification(app, "wcmx", "one", 1);
		Settings.addNotification(app, "kbez", "other station", 2);
		Settings.addNotification(app, "wcmx", "two", 3);
		// Only wcmx's list is read; the kbez entry lives in its own list.
		ArrayList<com.be.commotion.util.Notification> wcmx = Settings.getNotificationArray(app, "wcmx");
		assertEquals(2, wcmx.size());
		assertEquals("two", wcmx.get(0).message);
		assertEquals(3, wcmx.get(0).notificationId);
		assertEquals("one", wcmx.get(1).message);
		assertEquals(1, Settings.getNotificationArray(app, "kbez").size());
		// A damaged list reads as empty, and the next message starts a new one.
		app.getSharedPreferences(Settings.APP_PREFS, Context.MODE_PRIVATE).edit().putString("note_wcmx", "{broken").commit();
		// The list is stored under "note_" plus the station key; text that isn't valid JSON reads
		// as an empty list rather than failing.
		assertEquals(0, Settings.getNotificationArray(app, "wcmx").size());
		Settings.addNotification(app, "wcmx", "three", 4);
		// Adding after the damage starts a fresh list holding only "three", not the broken text
		// plus one.
		assertEquals(1, Settings.getNotificationArray(app, "wcmx").size());
	}
}
