/*
 * Drives the app end to end under Robolectric against the local server the base class starts: each
 * scenario picks a station, builds MainActivity, and waits for the stream URL before acting
 * through the options menu, the now-playing notification, the alarm tab or the PLS parser. The
 * station's side is played by posting songs to the server, and results are read from the shadow
 * notification manager, rebuilt menus, the player service's state and the alarm tab's views.
 * Robolectric only records started services, so deliverToPlayer hands the ones carrying a stream
 * action to the player instance by hand. Static stream state is reset before each test, and Joda's
 * clock is put back on system time after it.
 */
package com.be.commotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.be.commotion.adapters.MainPageAdapter;
import com.be.commotion.ui.AlarmFragment;
import com.be.commotion.ui.MainActivity;
import com.be.commotion.ui.NowPlaying;
import com.be.commotion.util.CommotionClient;
import com.be.commotion.util.CommotionMediaPlayer;
import com.be.commotion.util.MusicServiceConnection;
import com.be.commotion.util.PlsParser;
import com.be.commotion.util.Settings;

import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Play and stop, now playing, exit, the alarm tab. */
public class PlaybackTest extends HostTest {
	/**
	 * These ids must match the ones the app gives its play and exit menu items and its now-playing
	 * notification.
	 */
	private static final int MENU_PLAY = 1, MENU_EXIT = 6, NOW_PLAYING_ID = 1178;
	private MainActivity main;
	private NotificationManager notifications;

	@Before
	public void resetPlayback() {
		// The URL is static and startMain waits for it to become non-null, so a value left by an
		// earlier test would end that wait at once.
		MusicServiceConnection.audioStreamUrl = null;
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void systemClock() {
		// countdownText fixes Joda's clock; without this reset, later tests would see a frozen
		// time.
		DateTimeUtils.setCurrentMillisSystem();
	}

	/**
	 * The station key must be stored before the activity is built, and playback clicks only make
	 * sense once the URL is resolved, hence the wait at the end.
	 */
	private void startMain(String key) throws Exception {
		chooseStation(key);
		main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("extra_connect", true))
				.setup().get();
		waitUntil("stream url resolved", new Callable<Boolean>() {
			public Boolean call() {
				return MusicServiceConnection.audioStreamUrl != null;
			}
		});
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private void waitPlaying(final boolean playing) throws Exception {
		waitUntil("playing " + playing, new Callable<Boolean>() {
			public Boolean call() {
				return player.isPlaying() == playing;
			}
		});
	}

	/** The play item's icon, in the menu as the action bar builds it. */
	private int playIcon() {
		// A fresh menu is created and then prepared, as the action bar does, so the icon reflects
		// whatever prepare sets for the current state; the resource id it was created from is what
		// the tests compare.
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		return shadowOf(menu.findItem(MENU_PLAY).getIcon()).getCreatedFromResId();
	}

	/** Waits for the now-playing notification showing the title. */
	private Notification nowPlaying(final String title) throws Exception {
		waitUntil("now playing " + title, new Callable<Boolean>() {
			public Boolean call() {
				// String.valueOf turns a missing title into "null", so an untitled notification
				// compares false instead of throwing.
				Notification n = shadowOf(notifications).getNotification(NOW_PLAYING_ID);
				return n != null && title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
			}
		});
		return shadowOf(notifications).getNotification(NOW_PLAYING_ID);
	}

	/** Android's part: the player service gets the started intents that carry an action. */
	private void deliverToPlayer() {
		Intent started;
		// Drains the whole queue of started intents; those without a stream_action extra are
		// consumed and dropped.
		while ((started = shadowOf(app).getNextStartedService()) != null)
			if (started.hasExtra("stream_action"))
				player.onStartCommand(started, 0, 1);
	}

	private void song(String title) throws Exception {
		// The song always goes to station wcmx, with a fixed artist.
		stationSends("wcmx", "song", new JSONObject().put("title", title).put("artist", "The Band"));
	}

	@Test
	public void playItemPlaysThePlsStreamAndStops() throws Exception {
		startMain("wcmx");
		// The resolved URL is the server's /stream path.
		assertEquals(server.url() + "/stream", MusicServiceConnection.audioStreamUrl);
		assertEquals(R.drawable.bi_471_play2, playIcon());
		shadowOf(main).clickMenuItem(MENU_PLAY);
		waitPlaying(true);
		assertEquals(R.drawable.bi_473_stop2, playIcon());
		shadowOf(main).clickMenuItem(MENU_PLAY);
		waitPlaying(false);
		assertFalse(player.shouldBePlaying());
		assertEquals(R.drawable.bi_471_play2, playIcon());
	}

	@Test
	public void stationAutoplayDefaultAppliesOnce() throws Exception {
		// No click here: kbez's default alone must start playback.
		startMain("kbez");
		waitPlaying(true);
		assertTrue(Settings.getIsAutoPlayEnabled(app));
		// The user turns autoplay off and stops; the next launch keeps that choice.
		Settings.setIsAutoPlayEnabled(app, false);
		shadowOf(main).clickMenuItem(MENU_PLAY);
		waitPlaying(false);
		// Same station again: autoplay stays off and nothing plays, so the default was not
		// reapplied.
		startMain("kbez");
		assertFalse(Settings.getIsAutoPlayEnabled(app));
		assertFalse(player.shouldBePlaying());
	}

	@Test
	public void nowPlayingNotificationTogglesAndOpensNowPlaying() throws Exception {
		song("First Song");
		startMain("wcmx");
		shadowOf(main).clickMenuItem(MENU_PLAY);
		waitPlaying(true);
		Notification n = nowPlaying("First Song");
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		// The button's intent toggles playback in the player service.
		PendingIntent button = PendingIntent.getService(app, 0, new Intent(app, CommotionMediaPlayer.class), PendingIntent.FLAG_NO_CREATE);
		// FLAG_NO_CREATE returns only an existing PendingIntent for the player service, so this
		// finds the one the notification registered.
		assertEquals(CommotionMediaPlayer.ACTION_TOGGLE_MUSIC, shadowOf(button).getSavedIntent().getStringExtra("stream_action"));
		button.send();
		deliverToPlayer();
		waitPlaying(false);

		// A tap opens NowPlaying, which follows the next song.
		Intent[] tap = shadowOf(n.contentIntent).getSavedIntents();
		// For a stack of intents the last one is the screen actually shown; earlier ones form its
		// back stack.
		Intent open = tap[tap.length - 1];
		assertEquals(NowPlaying.class.getName(), open.getComponent().getClassName());
		final View screen = Robolectric.buildActivity(NowPlaying.class, open).setup().get().getWindow().getDecorView();
		assertEquals("First Song", text(screen, R.id.tvSongTitle));
		song("Second Song");
		nowPlaying("Second Song");
		waitUntil("NowPlaying follows", new Callable<Boolean>() {
			public Boolean call() {
				return text(screen, R.id.tvSongTitle).equals("Second Song");
			}
		});
	}

	@Test
	public void nowPlayingWithNoSongYetShowsTheFetchedSong() throws Exception {
		song("Fetched Song");
		chooseStation("wcmx");
		// Clearing the static cached song forces NowPlaying to fetch the song itself.
		Field cached = NowPlaying.class.getDeclaredField("currentSong");
		cached.setAccessible(true);
		cached.set(null, null);
		Field support = NowPlaying.class.getDeclaredField("propertyChangeSupport");
		support.setAccessible(true);
		// Listener count before the screen exists; after destroy it must be the same, proving the
		// screen unregistered its listener.
		int listeners = ((PropertyChangeSupport) support.get(null)).getPropertyChangeListeners().length;
		ActivityController<NowPlaying> nowPlaying = Robolectric.buildActivity(NowPlaying.class).setup();
		final View screen = nowPlaying.get().getWindow().getDecorView();
		waitUntil("the fetched song", new Callable<Boolean>() {
			public Boolean call() {
				return text(screen, R.id.tvSongTitle).equals("Fetched Song");
			}
		});
		// A closed screen no longer follows the song.
		nowPlaying.pause().stop().destroy();
		assertEquals(listeners, ((PropertyChangeSupport) support.get(null)).getPropertyChangeListeners().length);
	}

	@Test
	public void exitStopsEverythingAndCloses() throws Exception {
		song("Exit Song");
		startMain("wcmx");
		shadowOf(main).clickMenuItem(MENU_PLAY);
		waitPlaying(true);
		nowPlaying("Exit Song");
		shadowOf(main).clickMenuItem(MENU_EXIT);
		assertTrue(main.isFinishing());
		assertFalse(player.shouldBePlaying());
		// The player's stop report asks the server for the song again: its answer must not bring the
		// notification back (nothing to wait for, so a short wait).
		Thread.sleep(500);
		// Runs whatever the server's answer posted to the main looper during the sleep.
		shadowOf(android.os.Looper.getMainLooper()).idle();

		assertNull(shadowOf(notifications).getNotification(NOW_PLAYING_ID));
		// Stop order is checked: client first, then player.
		assertEquals(CommotionClient.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(CommotionMediaPlayer.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	private View alarmTab() throws Exception {
		final ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		waitUntil("tabs", new Callable<Boolean>() {
			public Boolean call() {
				// The alarm tab is at index 3, so it must exist before the pager is moved there.
				return pager.getAdapter().getCount() > 3;
			}
		});
		pager.setCurrentItem(3);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return ((AlarmFragment) ((MainPageAdapter) pager.getAdapter()).getItem(3)).getView();
	}

	/** Picks the time, presses Set and returns the countdown. */
	private String setAlarm(View tab, int hour, int minute) {
		TimePicker picker = (TimePicker) tab.findViewById(R.id.tpAlarmTimePicker);
		picker.setCurrentHour(hour);
		picker.setCurrentMinute(minute);
		tab.findViewById(R.id.btnAlarmToggle).performClick();
		return text(tab, R.id.tvAlarmCountDown);
	}

	@Test
	public void alarmTabCountsDownCancelsAndStartsTheStream() throws Exception {
		startMain("wcmx");
		View tab = alarmTab();
		DateTime later = new DateTime().plusHours(2);
		// Two hours ahead, truncated to the minute, is just under two hours away: at 10:29:15 the
		// picker gets 12:29, 1h59m45s, shown as "1 hour, ...".
		assertTrue(setAlarm(tab, later.getHourOfDay(), later.getMinuteOfHour()).startsWith("1 hour, "));
		assertEquals(View.VISIBLE, tab.findViewById(R.id.tvAlarmCountDown).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.tpAlarmTimePicker).getVisibility());
		tab.findViewById(R.id.btnAlarmToggle).performClick();
		assertEquals(View.VISIBLE, tab.findViewById(R.id.tpAlarmTimePicker).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.tvAlarmCountDown).getVisibility());
		assertEquals(main.getString(R.string.alarm_not_set), text(tab, R.id.tvAlarm));

		// At the time, Android sends the alarm's broadcast.
		setAlarm(tab, later.getHourOfDay(), later.getMinuteOfHour());
		ScheduledAlarm scheduled = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// The scheduled trigger must equal the alarm time stored in settings.
		assertEquals(Settings.getAlarmTime(app), scheduled.getTriggerAtMs());
		scheduled.operation.send();
		// Idling lets the alarm's broadcast receiver run; its service start is then handed to the
		// player.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		deliverToPlayer();
		waitPlaying(true);
		assertFalse(Settings.getIsAlarmSet(app));
	}

	@Test
	public void countdownText() throws Exception {
		startMain("wcmx");
		View tab = alarmTab();
		// With the clock fixed at 10:29:15: 12:35 is 2h5m45s, 11:31 is 1h1m45s (singular units),
		// 10:33 is 3m45s, and 10:30 is 45s; seconds appear only when no hours or minutes remain.
		DateTime now = new DateTime(2024, 5, 15, 10, 29, 15);
		DateTimeUtils.setCurrentMillisFixed(now.getMillis());
		assertEquals("2 hours, 5 minutes", setAlarm(tab, 12, 35));
		tab.findViewById(R.id.btnAlarmToggle).performClick();
		assertEquals("1 hour, 1 minute", setAlarm(tab, 11, 31));
		tab.findViewById(R.id.btnAlarmToggle).performClick();
		assertEquals("3 minutes", setAlarm(tab, 10, 33));
		tab.findViewById(R.id.btnAlarmToggle).performClick();
		assertEquals("45 seconds", setAlarm(tab, 10, 30));
		// The countdown follows the clock.
		DateTimeUtils.setCurrentMillisFixed(now.plusSeconds(44).getMillis());
		// Runs main-looper tasks due within the next second, so the pending countdown refresh sees
		// the moved clock: 10:29:59 leaves 1 second.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals("1 second", text(tab, R.id.tvAlarmCountDown));
		tab.findViewById(R.id.btnAlarmToggle).performClick();
		// A time already past today is set for tomorrow.
		assertEquals("23 hours, 59 minutes", setAlarm(tab, 10, 29));
	}

	@Test
	public void plsParsing() throws Exception {
		// Keys are matched case-insensitively with spaces trimmed, entries come back in numeric
		// order (File10 after File2) rather than line order, the empty File3 is skipped, entries
		// beyond NumberOfEntries are still read, and Title and Length lines are ignored.
		String pls = "[playlist]\nNumberOfEntries=3\nFile2=http://b/two\nTitle1=One\n  file1 = http://a/one  \nFile3=\nLength1=-1\nFile10=http://c/ten\n";
		assertEquals(Arrays.asList("http://a/one", "http://b/two", "http://c/ten"), PlsParser.getUrls(new ByteArrayInputStream(pls.getBytes("UTF-8"))));
		// A playlist with no File entries gives an empty list.
		assertEquals(0, PlsParser.getUrls(new ByteArrayInputStream("[playlist]\nNumberOfEntries=0\n".getBytes("UTF-8"))).size());
	}
}
