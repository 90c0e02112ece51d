/*
 * Tests linking Twitter and Facebook from Settings and sharing songs and shouts from their detail
 * screens. For Twitter, ticking the preference makes the app open an authenticate URL in the
 * browser; browse() plays the browser by reading that page's redirect and handing it to a new
 * MainActivity, which completes the link and starts the screen that asked. Facebook sign-in is
 * followed only as far as the SDK's LoginActivity and a cancelled result. The active Facebook
 * session is cleared before each test, because it is static.
 */
package com.be.commotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.be.commotion.modules.stream.items.StreamItem;
import com.be.commotion.modules.stream.items.StreamItemShout;
import com.be.commotion.modules.stream.items.StreamItemSong;
import com.be.commotion.ui.BaseActivity;
import com.be.commotion.ui.DetailShoutActivity;
import com.be.commotion.ui.DetailSongActivity;
import com.be.commotion.ui.MainActivity;
import com.be.commotion.ui.SettingsActivity;
import com.be.commotion.util.Settings;
import com.be.commotion.util.SocialHelpers;
import com.be.commotion.util.UniqueId;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.SessionState;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Linking Twitter and Facebook, and sharing a song or a shout. */
public class SocialTest extends HostTest {
	/**
	 * The ids of the Share menu's Facebook and Twitter items on the detail screens.
	 */
	private static final int MENU_SHARE_FACEBOOK = 110, MENU_SHARE_TWITTER = 120;

	@Before
	public void signed() {
		// The active session is static and would otherwise carry over from a previous test.
		Session.setActiveSession(null);
	}

	/** Waits for the activity to start another, and returns its intent. */
	private Intent started(final Activity from) throws Exception {
		// A one-element array, because the anonymous class can only capture final variables.
		final Intent[] found = new Intent[1];
		waitUntil("an activity started", new Callable<Boolean>() {
			public Boolean call() {
				// Each call takes the next started activity off the queue, so the first one found
				// is kept.
				return (found[0] = shadowOf(from).getNextStartedActivity()) != null;
			}
		});
		return found[0];
	}

	/** The browser's part: fetches the sign-in page and hands its redirect to MainActivity. */
	private MainActivity browse(Intent view) throws Exception {
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The app must open the test server's authenticate page with a request token.
		assertTrue(view.getDataString().startsWith(server.url() + "/twitter/oauth/authenticate?oauth_token="));
		HttpURLConnection c = (HttpURLConnection) new URL(view.getDataString()).openConnection();
		// Redirects are not followed so the Location header, the app's callback URI, can be read.
		c.setInstanceFollowRedirects(false);
		Uri back = Uri.parse(c.getHeaderField("Location"));
		// The callback reaches the app as a VIEW intent into MainActivity, as the browser would
		// deliver it.
		return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, back)).setup().get();
	}

	/** Opens Share -> Facebook or Twitter on a detail screen once its image is in, and returns the dialog. */
	private View share(BaseActivity detail, final StreamItem item, int menuId) throws Exception {
		// The share dialog shows the item's image, so it opens only after the image has
		// downloaded.
		waitUntil("the image", new Callable<Boolean>() {
			public Boolean call() {
				return item.getImageForSharing() != null;
			}
		});
		shadowOf(detail).clickMenuItem(menuId);
		shadowOf(Looper.getMainLooper()).idle();
		// The share dialog is the fragment tagged "dialog".
		View dialog = detail.getSupportFragmentManager().findFragmentByTag("dialog").getView();
		assertTrue(((ImageView) dialog.findViewById(R.id.ssImage)).getDrawable() != null);
		return dialog;
	}

	private static EditText text(View dialog) {
		return (EditText) dialog.findViewById(R.id.ssShareText);
	}

	@Test
	public void tickingTwitterLinksTheAccount() throws Exception {
		chooseStation("wcmx");
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Ticking the preference starts the sign-in.
		settings.findPreference("setting_key_twitter").performClick(settings.getPreferenceScreen());
		// Settings opens the browser, browse returns the MainActivity holding the callback, and
		// that MainActivity starts the screen that began the sign-in.
		Intent back = started(browse(started(settings)));
		assertEquals(SettingsActivity.class.getName(), back.getComponent().getClassName());
		assertEquals("Commotion Listener", Settings.getTwitterAccountName(app));
		// Token and secret joined with "/" to check both at once.
		assertEquals("4242001-access/access-secret", Settings.getTwitterOAuthToken(app) + "/" + Settings.getTwitterOAuthSecret(app));
		URL user = new URL(server.url() + "/users/" + UniqueId.getPublicKey(app));
		// The server's user record for this device carries the account name as its caption, so the
		// app reported the link.
		assertEquals("Commotion Listener", new JSONObject(new String(user.openStream().readAllBytes(), "UTF-8")).getString("caption"));

		// Rebuilt from the returned intent, as the user would see Settings after signing in.
		settings = Robolectric.buildActivity(SettingsActivity.class, back).setup().get();
		Preference linked = settings.findPreference("setting_key_twitter");
		assertEquals("Linked to Commotion Listener", linked.getSummary());
		// Unticking shows no account, though the tokens stay.
		linked.performClick(settings.getPreferenceScreen());
		// The summary shows no account after unticking, while the next line shows the tokens are
		// still stored.
		assertEquals("No account linked", linked.getSummary());
		assertTrue(SocialHelpers.getIsTwitterLoggedIn(app));
	}

	@Test
	public void facebookSignInRunsToTheSdkLoginScreen() throws Exception {
		chooseStation("wcmx");
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findPreference("setting_key_facebook").performClick(settings.getPreferenceScreen());
		assertEquals(LoginActivity.class.getName(), started(settings).getComponent().getClassName());
		// The session is opening while LoginActivity is pending.
		assertEquals(SessionState.OPENING, Session.getActiveSession().getState());
		// Facebook's servers can't be reached: the sign-in screen comes back cancelled.
		settings.onActivityResult(shadowOf(settings).getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
		// A cancelled login result closes the session as failed, and the summary stays unlinked.
		assertEquals(SessionState.CLOSED_LOGIN_FAILED, Session.getActiveSession().getState());
		assertEquals("No account linked", settings.findPreference("setting_key_facebook").getSummary());
	}

	@Test
	public void sharingAShoutOnFacebookSignsInFirst() throws Exception {
		chooseStation("wcmx");
		// What a tap on the shout's row does.
		DetailShoutActivity.item = (StreamItemShout) StreamItem.processMessage(app, new JSONObject()
				.put("streamtypeid", 3).put("streamuuid", "s-1").put("detail", new JSONObject().put("caption", "Ann")
						.put("msg", "Hello from the harbour").put("media", server.url() + "/img/art2.png")));
		// DetailShoutActivity shows the shout held in its static item field.
		DetailShoutActivity detail = Robolectric.buildActivity(DetailShoutActivity.class).setup().get();
		View dialog = share(detail, DetailShoutActivity.item, MENU_SHARE_FACEBOOK);
		// The share text starts as the shout's message.
		assertEquals("Hello from the harbour", text(dialog).getText().toString());
		dialog.findViewById(R.id.ssPost).performClick();
		// With no session, Post starts Facebook's login screen first.
		assertEquals(LoginActivity.class.getName(), started(detail).getComponent().getClassName());
	}

	@Test
	public void sharingASongOnTwitterSignsInFirstThenTweetsIt() throws Exception {
		chooseStation("wcmx");
		// stationSends returns the song message as the station sent it; the same JSON is parsed
		// into the item below.
		JSONObject song = stationSends("wcmx", "song", new JSONObject().put("title", "Harbour Lights")
				.put("artist", "The Tides").put("artwork", server.url() + "/img/art1.png"));
		DetailSongActivity.item = (StreamItemSong) StreamItem.processMessage(app, song);
		DetailSongActivity detail = Robolectric.buildActivity(DetailSongActivity.class).setup().get();
		View dialog = share(detail, DetailSongActivity.item, MENU_SHARE_TWITTER);
		// The share text starts as title "by" artist.
		assertEquals("Harbour Lights by The Tides", text(dialog).getText().toString());

		// Not linked yet: Post runs the sign-in, whose return MainActivity takes; then Post again.
		dialog.findViewById(R.id.ssPost).performClick();
		// Only the sign-in matters here; MainActivity stores the tokens when it handles the
		// callback.
		browse(started(detail));
		waitUntil("the account", new Callable<Boolean>() {
			public Boolean call() {
				return SocialHelpers.getIsTwitterLoggedIn(app);
			}
		});
		// The first Post only signed in; nothing was tweeted.
		assertEquals(0, server.tweets().size());
		// The edited text, not the default one, is what must be sent.
		text(dialog).setText("Now: Harbour Lights");
		dialog.findViewById(R.id.ssPost).performClick();
		waitUntil("posted", new Callable<Boolean>() {
			public Boolean call() {
				// The "posted" toast shows once the tweet has gone.
				return app.getString(R.string.posted).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals("Now: Harbour Lights", server.tweets().get(0).getString("text"));
		// The song's artwork goes with the tweet.
		assertTrue(server.tweets().get(0).getBoolean("image"));
	}

	/**
	 * Tweets through SocialHelpers, waits for the server's tweet count to grow, and returns the
	 * text plus " with image" when the server recorded an image.
	 */
	private String tweet(String text, String imageUrl, Bitmap bitmap) throws Exception {
		final int before = server.tweets().size();
		SocialHelpers.publishTwitterPostAsync(app, text, imageUrl, bitmap, null);
		waitUntil("tweet " + text, new Callable<Boolean>() {
			public Boolean call() {
				return server.tweets().size() > before;
			}
		});
		// The new tweet sits at the index the count had before, so earlier tweets are not reread.
		return text + (server.tweets().get(before).getBoolean("image") ? " with image" : "");
	}

	@Test
	public void aTweetCarriesItsImageUrlElseItsBitmap() throws Exception {
		// Tokens are stored directly, skipping sign-in; they are the values the server's sign-in
		// issues in the linking test.
		Settings.setTwitterOAuthToken(app, "4242001-access");
		Settings.setTwitterOAuthSecret(app, "access-secret");
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// With no URL and no bitmap the tweet is text only.
		assertEquals("plain", tweet("plain", null, null));
		// An empty URL counts as no URL, so the bitmap is sent.
		assertEquals("bitmap with image", tweet("bitmap", "", bitmap));
		// A URL alone is enough for an image.
		assertEquals("url with image", tweet("url", server.url() + "/img/art3.png", null));
		// The url wins even when its download fails: the tweet goes without the bitmap.
		assertEquals("missing", tweet("missing", server.url() + "/img/none.png", bitmap));
	}
}
