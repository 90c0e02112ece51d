/*
 * Tests that drive MainActivity under Robolectric against the local server. Each test first makes
 * the server hold or send messages (stationSends, shoutAs, post), then opens the app with
 * startMain. It then polls with waitForRows or waitUntil until the list adapters show the expected
 * rows, which it reads back through row and text. The field main is set by startMain, so pager,
 * next and the lifecycle calls on main only work after it. The favorites test clears Settings'
 * private cache by reflection so that each check loads stored favorites afresh.
 */
package com.be.commotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.be.commotion.adapters.MainPageAdapter;
import com.be.commotion.modules.Playlist;
import com.be.commotion.ui.DetailShoutActivity;
import com.be.commotion.ui.DetailSongActivity;
import com.be.commotion.ui.Favorites;
import com.be.commotion.ui.MainActivity;
import com.be.commotion.ui.StreamFragment;
import com.be.commotion.ui.WebViewActivity;
import com.be.commotion.util.Settings;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.joda.time.DateTimeUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Stream, Playlist and Favorites tabs and the ads, against the server replacement. */
public class StreamTest extends HostTest {
	/**
	 * Set by each startMain call; pager(), next() and the pause/stop/restart steps all act on this
	 * controller.
	 */
	private ActivityController<MainActivity> main;

	@Test
	public void streamShowsBootstrapThenLiveMessagesNewestFirst() throws Exception {
		// The returned JSON's detail carries the songuuid that the vote below needs.
		JSONObject song = stationSends("wcmx", "song", fields("title", "Lantern Song", "artist", "The Harbour Lights"));
		shoutAs("ann", "Ann", "twitter", "Hello from the pier", server.url() + "/img/avatar1.png");
		ListView list = startMain();
		// Two rows, the song and Ann's shout, both present before the app connects.
		waitForRows(list, 2);
		JSONObject dj = stationSends("wcmx", "djchat", fields("msg", "On air now"));
		stationSends("wcmx", "ad", fields("caption", "Pier Cafe", "msg", "Two for one"));
		// The server's vote handler publishes a vote row for this, whose main text is the voter's
		// caption, so "Ann" shows up a second time in the list.
		post(server.url() + "/songs/" + song.getJSONObject("detail").getString("songuuid") + "/vote", fields("publicKey", "ann", "up", true));
		shoutAs("cat", "Cat", "sms", "Listen to this", server.url() + "/media/clip.m4a");
		waitForRows(list, 6);
		// Newest first: Cat's clip, Ann's vote, the ad, the DJ chat, Ann's shout, then the song
		// that was sent first.
		assertEquals("[Listen to this, Ann, Two for one, On air now, Hello from the pier, Lantern Song]", texts(list, false));

		// Each network its icon and colour, DJ chat the station's logo; an attached picture or clip.
		Station wcmx = Station.getSessionStation(app);
		// Indices follow the order asserted above: 4 is Ann's tweet, 0 is Cat's SMS with the audio
		// clip.
		View tweet = row(list, 4), clip = row(list, 0);
		final View djChat = row(list, 3);
		assertEquals(Color.parseColor(wcmx.colorHexStreamTwitter), background(tweet));
		assertEquals(R.drawable.stream_tweet_birdy, resourceOf(tweet, R.id.ssNetworkIcon));
		assertEquals(View.VISIBLE, tweet.findViewById(R.id.ssAttachedMedia).getVisibility());
		assertEquals(Color.parseColor(wcmx.colorHexStreamSms), background(clip));
		assertEquals(R.drawable.audio_attached, resourceOf(clip, R.id.ssAttachedMedia));
		assertEquals(Color.parseColor(wcmx.djChatBgHexColor), background(djChat));
		// The logo is fetched from its URL, so the icon only becomes a BitmapDrawable some time
		// after the row is drawn.
		waitUntil("the station's logo", new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) djChat.findViewById(R.id.ssNetworkIcon)).getDrawable() instanceof BitmapDrawable;
			}
		});
		// Row 1 is the up vote Ann cast above.
		assertEquals("likes", text(row(list, 1), R.id.tvVoteLikeWord));

		// A deletion removes its row; a nugget is a popup over the tabs while the setting is on, never a row.
		server.delete(dj.getString("streamuuid"));
		stationSends("wcmx", "nugget", fields("msg", "Win tickets"));
		waitUntil("the nugget", new Callable<Boolean>() {
			public Boolean call() {
				return "Win tickets".equals(popupText());
			}
		});
		// Five rows: the DJ chat is gone and the nugget added none.
		assertEquals("[Listen to this, Ann, Two for one, Hello from the pier, Lantern Song]", texts(list, false));
		Settings.setShowNuggets(app, false);
		stationSends("wcmx", "nugget", fields("msg", "Quiet"));
		// This song works as a marker: once it shows as the sixth row, the "Quiet" nugget sent
		// before it has also been handled, so the popup check below is not too early.
		stationSends("wcmx", "song", fields("title", "Low Tide"));
		waitForRows(list, 6);
		assertEquals("Win tickets", popupText());
	}

	@Test
	public void playlistAddsEachSongAndPagesOlderOnesAtMostOnceInTenSeconds() throws Exception {
		stationSends("wcmx", "song", fields("title", "Oldest"));
		// Server timestamps are whole seconds, and the playlist only returns songs strictly older
		// than since, so "Oldest" must fall in an earlier second than the songs after it.
		nextSecond();
		for (int i = 0; i < 70; i++)
			stationSends("wcmx", i < 20 ? "song" : "nugget", fields("title", "Older " + i));
		nextSecond();
		startMain();
		pager().setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		// The Playlist tab is index 1 of the pager selected above.
		ListView list = (ListView) Playlist.getSharedInstance(0, "").getView().findViewById(R.id.lvStream);

		// The socket's bootstrap held no song: the empty tab asks for the 20 newest; a song that arrives goes on top.
		waitForRows(list, 20);
		// Twenty rows, "Older 19" down to "Older 0". The server caps a playlist page at 20, so
		// "Oldest" is still left out.
		assertEquals("Older 19", text(row(list, 0)));
		stationSends("wcmx", "song", fields("title", "Live"));
		waitForRows(list, 21);
		assertEquals("Live", text(row(list, 0)));
		// 21 rows: "Live" on top, the first page below it.
		assertEquals("Older 0", text(row(list, 20)));
		// The last row again within ten seconds asks for nothing (half a second for a request that should not come).
		list.setSelection(20);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		// Still 21: the page request that selecting the last row would trigger did not come.
		assertEquals(21, list.getAdapter().getCount());
		// Moves Joda time ten seconds ahead, so the app's ten-second limit is reached. The server
		// uses System.currentTimeMillis and is not moved.
		DateTimeUtils.setCurrentMillisOffset(10000);
		try {
			// Moves away from the last row first, so that selecting row 20 again is a change of
			// selection.
			list.setSelection(0);
			shadowOf(Looper.getMainLooper()).idle();
			list.setSelection(20);
			// One more row: "Oldest", the only song older than the page already shown.
			waitForRows(list, 22);
		} finally {
			// Restored in finally so that a failed wait does not leave the offset for later tests.
			DateTimeUtils.setCurrentMillisSystem();
		}
		assertEquals("Oldest", text(row(list, 21)));
	}

	@Test
	public void starAndAdChoiceAddAndRemoveFavoritesAndTheTabFollows() throws Exception {
		// Settings caches the favorites for the process; this test starts with none.
		Field cached = Settings.class.getDeclaredField("favoriteItems");
		cached.setAccessible(true);
		// A null target sets the static field.
		cached.set(null, null);
		stationSends("wcmx", "song", fields("title", "Lantern Song"));
		shoutAs("ann", "Ann", "twitter", "Hello", "");
		stationSends("wcmx", "ad", fields("msg", "Two for one"));
		ListView list = startMain();
		// Newest first: the ad at 0, the shout at 1, the song at 2.
		waitForRows(list, 3);
		// Tapping the song's title opens its detail screen; next() takes that started intent and
		// builds the activity.
		row(list, 2).findViewById(R.id.ssoText).performClick();
		tapStar(next(DetailSongActivity.class).get());
		assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
		row(list, 1).findViewById(R.id.ssText).performClick();
		tapStar(next(DetailShoutActivity.class).get());
		row(list, 0).findViewById(R.id.saMainContent).performClick();
		// Item 1 of the ad's dialog is "Save to Favorites".
		assertEquals("[View Url, Save to Favorites]", chooseInDialog(1));

		pager().setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		// Index 2 of the pager adapter is the Favorites tab.
		final ListView favorites = (ListView) ((MainPageAdapter) pager().getAdapter()).getItem(2).getView().findViewById(R.id.fvList);
		assertEquals("[Hello, Lantern Song, Two for one]", texts(favorites, true));

		// The star again removes the song, which the tab shows when the app comes back to it.
		rowWith(favorites, "Lantern Song").findViewById(R.id.ssoText).performClick();
		ActivityController<DetailSongActivity> song = next(DetailSongActivity.class);
		// The detail screen is now in front, so main is stopped while the star is tapped. This
		// gives the same order of lifecycle calls as returning from the detail screen.
		main.pause().stop();
		tapStar(song.get());
		assertEquals("Removed from favorites", ShadowToast.getTextOfLatestToast());
		song.pause();
		// Main resumes before the detail screen is destroyed, which is the case where the tab must
		// pick up the removal.
		main.restart().resume();
		song.stop().destroy();
		assertEquals("[Hello, Two for one]", texts(favorites, true));
		rowWith(favorites, "Two for one").findViewById(R.id.saMainContent).performClick();
		assertEquals("[View Url, Remove from Favorites]", chooseInDialog(1));
		// Polled, because removal through the dialog updates the tab on its own time.
		waitForRows(favorites, 1);
		assertEquals("[Hello]", texts(favorites, true));
		// Both removals were stored: loaded afresh, only the shout is left.
		cached.set(null, null);
		// One favorite left: the shout ("Hello").
		assertEquals(1, Settings.getFavorites(app).size());

		// A closed tab no longer hears of removals.
		main.pause().stop().destroy();
		cached.set(null, null);
		// The tab's fragment was destroyed with main; the test passes if handling this broadcast
		// afterwards throws nothing.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Favorites.BROADCAST_FAVORITE_REMOVED));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aReturnAfterTheClientStoppedInTheBackgroundFollowsTheNewClient() throws Exception {
		ListView list = startMain();
		main.pause().stop();
		// Nothing played, so the client service was stopped; Android creates it anew on the next bind.
		newClient();
		main.restart().resume();
		stationSends("wcmx", "song", fields("title", "Back Again"));
		// A row appearing shows that socket messages reach the list through the client created
		// after the return.
		waitForRows(list, 1);
	}

	@Test
	public void tappingAnAdOpensItsUrlAndTheServerCountsViewsAndClicks() throws Exception {
		ListView list = startMain();
		String url = server.url() + "/pages/news.html";
		final String ad = stationSends("wcmx", "ad", fields("caption", "Pier Cafe", "msg", "Two for one", "image", server.url() + "/img/ad2.png", "url", url))
				.getJSONObject("detail").getString("aduuid");
		waitForRows(list, 1);
		// The row being shown is what makes the app report a view; the server's adCount counts it.
		waitUntil("the view counted", new Callable<Boolean>() {
			public Boolean call() {
				return server.adViews(ad) == 1;
			}
		});
		assertTrue(((ImageView) row(list, 0).findViewById(R.id.saAdImage)).getDrawable() instanceof BitmapDrawable);
		row(list, 0).findViewById(R.id.saMainContent).performClick();
		// Item 0, "View Url", reports a click and opens the ad's url.
		assertEquals("[View Url, Save to Favorites]", chooseInDialog(0));
		waitUntil("the click counted", new Callable<Boolean>() {
			public Boolean call() {
				return server.adClicks(ad) == 1;
			}
		});
		WebViewActivity web = next(WebViewActivity.class).get();
		assertEquals(url, shadowOf((WebView) web.findViewById(R.id.wvContent)).getLastLoadedUrl());
	}

	// ------------------------------------------------------------------------------------------

	/** Opens MainActivity on wcmx as the station picker restarts it (it connects), once the Stream tab is built. */
	private ListView startMain() throws Exception {
		chooseStation("wcmx");
		// setup() takes the activity through create, start and resume with the connecting extra.
		main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("extra_connect", true)).setup();
		waitUntil("the Stream tab", new Callable<Boolean>() {
			public Boolean call() {
				// The fragment is looked up through its static field, so the wait ends only once
				// the current instance has built its view.
				return StreamFragment.currentInstance.getView() != null;
			}
		});
		return (ListView) StreamFragment.currentInstance.getView().findViewById(R.id.lvStream);
	}

	private ViewPager pager() {
		return (ViewPager) main.get().findViewById(R.id.pager);
	}

	private void nextSecond() throws Exception {
		// Whole seconds since the epoch, the same unit the server stamps messages with.
		final long now = System.currentTimeMillis() / 1000;
		waitUntil("the next second", new Callable<Boolean>() {
			public Boolean call() {
				return System.currentTimeMillis() / 1000 > now;
			}
		});
	}

	/** The activity the app just started, checked to be of the given class. */
	private <T extends Activity> ActivityController<T> next(Class<T> activity) {
		// getNextStartedActivity takes the intent off the queue, so each started activity is
		// returned once. A null intent, when nothing was started, fails here with a
		// NullPointerException.
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(activity.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(activity, intent).setup();
	}

	/** Taps the detail screen's star (the menu item titled Favorite). */
	private static void tapStar(Activity detail) {
		Menu menu = new RoboMenu(detail);
		// RoboMenu is filled by the activity itself; if no item is titled Favorite, nothing is
		// selected and no error is raised.
		detail.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals("Favorite"))
				detail.onOptionsItemSelected(menu.getItem(i));
	}

	private static String chooseInDialog(int item) {
		// The items are read before the click, since the click acts on the dialog.
		String items = Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return items;
	}

	private void waitForRows(final ListView list, final int count) throws Exception {
		waitUntil(count + " rows", new Callable<Boolean>() {
			public Boolean call() {
				// Waits for an exact count, not at least: overshooting it also ends in a timeout.
				return list.getAdapter().getCount() == count;
			}
		});
	}

	/** The row as the list draws it. */
	private static View row(ListView list, int position) {
		// A null convertView makes the adapter build a new view on each call. The view is not the
		// list's child, but clicks on it run the listeners the adapter set.
		return list.getAdapter().getView(position, null, list);
	}

	/** The row's main text: a shout's or ad's message, a song's title, a voter's name. */
	private static String text(View row) {
		// The first of these ids that the row has wins, so the order matters for rows that contain
		// more than one of them.
		for (int id : new int[] { R.id.ssText, R.id.ssoText, R.id.saText, R.id.tvVoteUser })
			if (row.findViewById(id) != null)
				return text(row, id);
		return null;
	}

	private static View rowWith(ListView list, String text) {
		// The loop has no upper bound on i, so the caller must know a row with this text exists.
		for (int i = 0; ; i++)
			if (text(row(list, i)).equals(text))
				return row(list, i);
	}

	/** The rows' main texts, in order, or sorted (Favorites has no order). */
	private static String texts(ListView list, boolean sort) {
		ArrayList<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(text(row(list, i)));
		if (sort)
			java.util.Collections.sort(out);
		return out.toString();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int background(View row) {
		// The row's ssMainContent background must be a ColorDrawable, or the cast throws.
		return ((ColorDrawable) row.findViewById(R.id.ssMainContent).getBackground()).getColor();
	}

	private static int resourceOf(View row, int id) {
		// The shadow records which resource id the drawable was loaded from; for a drawable not
		// loaded from a resource no id is recorded.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private String popupText() {
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		// Null when no popup was shown or it was dismissed; otherwise the text of the content
		// view's first child, which must be a TextView.
		return popup == null || !popup.isShowing() ? null : ((TextView) ((ViewGroup) popup.getContentView()).getChildAt(0)).getText().toString();
	}

	static JSONObject fields(Object... keysAndValues) throws Exception {
		JSONObject o = new JSONObject();
		// Takes keys and values in pairs: fields("title", "X") gives {"title":"X"}. An odd count
		// fails at i + 1.
		for (int i = 0; i < keysAndValues.length; i += 2)
			o.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return o;
	}

	/** Another listener, on the given network, shouts to wcmx (as their own app would). */
	private JSONObject shoutAs(String key, String caption, String network, String msg, String media) throws Exception {
		// The user is provisioned first so the shout carries this caption and network; an unknown
		// key would give the server's blank user.
		post(server.url() + "/users", fields("publicKey", key, "caption", caption, "network", network));
		return post(server.url() + "/stations/wcmx/shouts", fields("publicKey", key, "msg", msg, "media", media));
	}

	static JSONObject post(String url, JSONObject body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		// The \A delimiter makes the whole body one token. For an error status, getInputStream
		// throws an IOException, which fails the test.
		return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
	}
}
