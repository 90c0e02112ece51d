package com.be.commotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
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

/** Issue 3's jobs: the Stream, Playlist and Favorites tabs and the ads, against the server replacement. */
public class StreamTest extends HostTest {
	private ActivityController<MainActivity> main;

	@Test
	public void streamShowsBootstrapThenLiveMessagesNewestFirst() throws Exception {
		JSONObject song = stationSends("wcmx", "song", fields("title", "Lantern Song", "artist", "The Harbour Lights"));
		shoutAs("ann", "Ann", "twitter", "Hello from the pier", server.url() + "/img/avatar1.png");
		startMain();
		final ListView list = streamList();
		assertEquals("[Hello from the pier, Lantern Song]", texts(list));

		JSONObject dj = stationSends("wcmx", "djchat", fields("msg", "On air now"));
		stationSends("wcmx", "ad", fields("caption", "Pier Cafe", "msg", "Two for one", "image", server.url() + "/img/ad1.png"));
		post("/users", fields("publicKey", "ben", "caption", "Ben"));
		post("/songs/" + song.getJSONObject("detail").getString("songuuid") + "/vote", fields("publicKey", "ben", "up", "true"));
		shoutAs("cat", "Cat", "sms", "Listen to this", server.url() + "/media/clip.m4a");
		waitForRows(list, 6);
		assertEquals("[Listen to this, Ben, Two for one, On air now, Hello from the pier, Lantern Song]", texts(list));

		// A shout shows its network's icon and colour; DJ chat the station's logo; attachments their picture or clip.
		Station wcmx = Station.getSessionStation(app);
		View tweet = row(list, 4);
		assertEquals(Color.parseColor(wcmx.colorHexStreamTwitter), background(tweet));
		assertEquals(R.drawable.stream_tweet_birdy, resourceOf(tweet, R.id.ssNetworkIcon));
		assertEquals(View.VISIBLE, tweet.findViewById(R.id.ssAttachedMedia).getVisibility());
		final View djRow = row(list, 3);
		assertEquals(Color.parseColor(wcmx.djChatBgHexColor), background(djRow));
		waitUntil("station logo on the DJ chat", new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) djRow.findViewById(R.id.ssNetworkIcon)).getDrawable() instanceof BitmapDrawable;
			}
		});
		View clip = row(list, 0);
		assertEquals(Color.parseColor(wcmx.colorHexStreamSms), background(clip));
		assertEquals(R.drawable.audio_attached, resourceOf(clip, R.id.ssAttachedMedia));
		assertEquals("likes", text(row(list, 1), R.id.tvVoteLikeWord));

		// A deletion removes its row; a nugget pops up over the tabs (while the setting is on) and is never a row.
		server.delete(dj.getString("streamuuid"));
		stationSends("wcmx", "nugget", fields("msg", "Win tickets at noon"));
		waitForRows(list, 5);
		waitUntil("nugget popup", new Callable<Boolean>() {
			public Boolean call() {
				return "Win tickets at noon".equals(popupText());
			}
		});
		assertEquals("[Listen to this, Ben, Two for one, Hello from the pier, Lantern Song]", texts(list));
		Settings.setShowNuggets(app, false);
		stationSends("wcmx", "nugget", fields("msg", "Quiet nugget"));
		stationSends("wcmx", "song", fields("title", "Low Tide", "artist", "The Harbour Lights"));
		waitForRows(list, 6);
		assertEquals("Win tickets at noon", popupText());
	}

	@Test
	public void playlistAddsEachSongAndPagesOlderOnesAtMostOnceInTenSeconds() throws Exception {
		stationSends("wcmx", "song", fields("title", "Oldest", "artist", "Mara Quill"));
		nextSecond();
		for (int i = 0; i < 20; i++)
			stationSends("wcmx", "song", fields("title", "Older " + i, "artist", "Mara Quill"));
		for (int i = 0; i < 50; i++)
			stationSends("wcmx", "nugget", fields("msg", "Not a song"));
		nextSecond();
		startMain();
		pager().setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		final ListView list = (ListView) Playlist.getSharedInstance(0, "").getView().findViewById(R.id.lvStream);
		assertEquals(0, list.getAdapter().getCount());

		// The arriving song is the last row shown, so the 20 songs before it are loaded beneath it.
		stationSends("wcmx", "song", fields("title", "Live", "artist", "The Harbour Lights"));
		waitForRows(list, 21);
		assertEquals("Live", text(row(list, 0), R.id.ssoText));
		assertEquals("Older 0", text(row(list, 20), R.id.ssoText));
		// Reaching the last row again within ten seconds asks for nothing (half a second for a request that should not come).
		list.setSelection(20);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(21, list.getAdapter().getCount());
		DateTimeUtils.setCurrentMillisOffset(10000);
		try {
			list.setSelection(0);
			shadowOf(Looper.getMainLooper()).idle();
			list.setSelection(20);
			waitForRows(list, 22);
		} finally {
			DateTimeUtils.setCurrentMillisSystem();
		}
		assertEquals("Oldest", text(row(list, 21), R.id.ssoText));
	}

	@Test
	public void starAndAdChoiceAddAndRemoveFavoritesAndTheTabFollows() throws Exception {
		Field cached = Settings.class.getDeclaredField("favoriteItems");
		cached.setAccessible(true);
		cached.set(null, null);
		startMain();
		stationSends("wcmx", "song", fields("title", "Lantern Song", "artist", "The Harbour Lights"));
		shoutAs("ann", "Ann", "twitter", "Hello from the pier", "");
		stationSends("wcmx", "ad", fields("caption", "Pier Cafe", "msg", "Two for one"));
		ListView list = streamList();
		waitForRows(list, 3);

		row(list, 2).findViewById(R.id.ssoText).performClick();
		tapStar(open(DetailSongActivity.class));
		assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
		row(list, 1).findViewById(R.id.ssText).performClick();
		tapStar(open(DetailShoutActivity.class));
		row(list, 0).findViewById(R.id.saMainContent).performClick();
		assertEquals("[View Url, Save to Favorites]", Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

		pager().setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		final ListView favorites = (ListView) ((Favorites) pageAdapter().getItem(2)).getView().findViewById(R.id.fvList);
		assertEquals("[Hello from the pier, Lantern Song, Two for one]", sorted(texts(favorites)));

		// The star again removes the song; the tab shows that when the app comes back to it.
		rowWith(favorites, "Lantern Song").findViewById(R.id.ssoText).performClick();
		ActivityController<DetailSongActivity> song = Robolectric.buildActivity(DetailSongActivity.class, next(DetailSongActivity.class)).setup();
		main.pause().stop();
		tapStar(song.get());
		assertEquals("Removed from favorites", ShadowToast.getTextOfLatestToast());
		song.pause();
		main.restart().resume();
		song.stop().destroy();
		assertEquals("[Hello from the pier, Two for one]", sorted(texts(favorites)));
		rowWith(favorites, "Two for one").findViewById(R.id.saMainContent).performClick();
		assertEquals("Remove from Favorites", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1].toString());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitUntil("ad removed from the tab", new Callable<Boolean>() {
			public Boolean call() {
				return favorites.getAdapter().getCount() == 1;
			}
		});
		assertEquals("[Hello from the pier]", texts(favorites));
	}

	@Test
	public void tappingAnAdOpensItsUrlAndTheServerCountsViewsAndClicks() throws Exception {
		startMain();
		String url = server.url() + "/pages/news.html";
		final String adUuid = stationSends("wcmx", "ad", fields("caption", "Pier Cafe", "msg", "Two for one", "image", server.url() + "/img/ad2.png", "url", url))
				.getJSONObject("detail").getString("aduuid");
		ListView list = streamList();
		waitForRows(list, 1);
		waitUntil("view recorded", new Callable<Boolean>() {
			public Boolean call() {
				return server.adViews(adUuid) == 1;
			}
		});
		View ad = row(list, 0);
		assertTrue(((ImageView) ad.findViewById(R.id.saAdImage)).getDrawable() instanceof BitmapDrawable);
		ad.findViewById(R.id.saMainContent).performClick();
		assertEquals("[View Url, Save to Favorites]", Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitUntil("click recorded", new Callable<Boolean>() {
			public Boolean call() {
				return server.adClicks(adUuid) == 1;
			}
		});
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, next(WebViewActivity.class)).setup().get();
		assertEquals(url, shadowOf((WebView) web.findViewById(R.id.wvContent)).getLastLoadedUrl());
		assertEquals(1, server.adViews(adUuid));
	}

	// ------------------------------------------------------------------------------------------

	/** Opens MainActivity on wcmx as the station picker restarts it (it connects), once the Stream tab is built. */
	private ListView startMain() throws Exception {
		chooseStation("wcmx");
		// An installed app is signed; MainActivity logs its signature's digest.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { new Signature("0a0b") };
		main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("extra_connect", true)).setup();
		waitUntil("the Stream tab", new Callable<Boolean>() {
			public Boolean call() {
				return StreamFragment.currentInstance.getView() != null;
			}
		});
		return (ListView) StreamFragment.currentInstance.getView().findViewById(R.id.lvStream);
	}

	private ViewPager pager() {
		return (ViewPager) main.get().findViewById(R.id.pager);
	}

	private void nextSecond() throws Exception {
		final long now = System.currentTimeMillis() / 1000;
		waitUntil("the next second", new Callable<Boolean>() {
			public Boolean call() {
				return System.currentTimeMillis() / 1000 > now;
			}
		});
	}

	/** The activity the app just started, checked to be of the given class. */
	private <T extends Activity> ActivityController<T> next(Class<T> activity) {
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(activity.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(activity, intent).setup();
	}

	/** Taps the detail screen's star (the menu item titled Favorite). */
	private static void tapStar(Activity detail) {
		Menu menu = new RoboMenu(detail);
		detail.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals("Favorite"))
				detail.onOptionsItemSelected(menu.getItem(i));
	}

	private static String chooseInDialog(int item) {
		String items = Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return items;
	}

	private void waitForRows(final ListView list, final int count) throws Exception {
		waitUntil(count + " rows", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == count;
			}
		});
	}

	/** The row as the list draws it. */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** The row's main text: a shout's or ad's message, a song's title, a voter's name. */
	private static String text(View row) {
		for (int id : new int[] { R.id.ssText, R.id.ssoText, R.id.saText, R.id.tvVoteUser })
			if (row.findViewById(id) != null)
				return text(row, id);
		return null;
	}

	private static View rowWith(ListView list, String text) {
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
		return ((ColorDrawable) row.findViewById(R.id.ssMainContent).getBackground()).getColor();
	}

	private static int resourceOf(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private String popupText() {
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		return popup == null || !popup.isShowing() ? null : ((TextView) ((ViewGroup) popup.getContentView()).getChildAt(0)).getText().toString();
	}

	static JSONObject fields(Object... keysAndValues) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2)
			o.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return o;
	}

	/** Another listener, on the given network, shouts to wcmx (as their own app would). */
	private JSONObject shoutAs(String key, String caption, String network, String msg, String media) throws Exception {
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
		return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
	}
}
