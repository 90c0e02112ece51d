package com.be.commotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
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
import com.be.commotion.util.CommotionClient;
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
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SocialTest extends HostTest {
	private static final int MENU_SHARE_FACEBOOK = 110, MENU_SHARE_TWITTER = 120;

	@Before
	public void signed() {
		// An installed app is signed; MainActivity logs its signature's digest.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("0a0b") };
	}

	private SettingsActivity startSettings() throws Exception {
		chooseStation("wcmx");
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	/** Waits for the activity to start one, and returns it. */
	private Intent started(final Activity from) throws Exception {
		final Intent[] found = new Intent[1];
		waitUntil("an activity started", new Callable<Boolean>() {
			public Boolean call() {
				found[0] = shadowOf(from).getNextStartedActivity();
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** The browser's part: opens the sign-in page and hands its redirect to MainActivity. */
	private MainActivity browse(Intent view) throws Exception {
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		HttpURLConnection c = (HttpURLConnection) new URL(view.getDataString()).openConnection();
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		Uri back = Uri.parse(c.getHeaderField("Location"));
		return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, back)).setup().get();
	}

	private JSONObject user() throws Exception {
		URL url = new URL(server.url() + "/users/" + UniqueId.getPublicKey(app));
		return (JSONObject) new JSONTokener(new String(url.openStream().readAllBytes(), "UTF-8")).nextValue();
	}

	@Test
	public void tickingTwitterLinksTheAccount() throws Exception {
		SettingsActivity settings = startSettings();
		Preference twitter = settings.findPreference("setting_key_twitter");
		twitter.performClick(settings.getPreferenceScreen());
		Intent view = started(settings);
		assertTrue(view.getDataString(), view.getDataString().startsWith(server.url() + "/twitter/oauth/authenticate?oauth_token="));

		final MainActivity main = browse(view);
		Intent back = started(main);
		assertEquals(SettingsActivity.class.getName(), back.getComponent().getClassName());
		assertEquals("Commotion Listener", Settings.getTwitterAccountName(app));
		assertEquals("access-secret", Settings.getTwitterOathSecret(app));
		assertEquals("4242001-access", Settings.getTwitterOathToken(app));
		assertEquals("Commotion Listener", user().getString("caption"));

		settings = Robolectric.buildActivity(SettingsActivity.class, back).setup().get();
		Preference linked = settings.findPreference("setting_key_twitter");
		assertEquals("Linked to Commotion Listener", linked.getSummary());
		// Unticking shows no account, though the tokens stay.
		linked.performClick(settings.getPreferenceScreen());
		assertEquals("No account linked", linked.getSummary());
		assertTrue(SocialHelpers.getIsTwitterLoggedIn(app));
	}

	/** Opens Share -> (Facebook or Twitter) on a detail screen and returns the dialog's view. */
	private View share(BaseActivity detail, int menuId) {
		shadowOf(detail).clickMenuItem(menuId);
		shadowOf(Looper.getMainLooper()).idle();
		return detail.getSupportFragmentManager().findFragmentByTag("dialog").getView();
	}

	private static String text(View dialog) {
		return ((EditText) dialog.findViewById(R.id.ssShareText)).getText().toString();
	}

	private static boolean hasImage(View dialog) {
		ImageView image = (ImageView) dialog.findViewById(R.id.ssImage);
		return image.getVisibility() == View.VISIBLE && image.getDrawable() != null;
	}

	@Test
	public void sharingASongOnTwitterSignsInFirstThenTweetsIt() throws Exception {
		chooseStation("wcmx");
		JSONObject song = stationSends("wcmx", "song", new JSONObject().put("title", "Harbour Lights")
				.put("artist", "The Tides").put("artwork", server.url() + "/img/art1.png"));
		// What a tap on the song's row does.
		DetailSongActivity.item = (StreamItemSong) StreamItem.processMessage(app, song);
		final DetailSongActivity detail = Robolectric.buildActivity(DetailSongActivity.class).setup().get();
		waitUntil("the artwork", new Callable<Boolean>() {
			public Boolean call() {
				return DetailSongActivity.item.artworkBitmap != null;
			}
		});
		final View dialog = share(detail, MENU_SHARE_TWITTER);
		assertEquals("Harbour Lights by The Tides", text(dialog));
		assertTrue(hasImage(dialog));

		// Not linked yet: Post runs the sign-in; the browser comes back to MainActivity.
		dialog.findViewById(R.id.ssPost).performClick();
		browse(started(detail));
		waitUntil("the account", new Callable<Boolean>() {
			public Boolean call() {
				return Settings.getTwitterAccountName(app).equals("Commotion Listener");
			}
		});
		assertTrue(server.tweets().isEmpty());

		((EditText) dialog.findViewById(R.id.ssShareText)).setText("Now: Harbour Lights");
		dialog.findViewById(R.id.ssPost).performClick();
		waitUntil("the tweet", new Callable<Boolean>() {
			public Boolean call() {
				return server.tweets().size() == 1;
			}
		});
		assertEquals("Now: Harbour Lights", server.tweets().get(0).getString("text"));
		assertTrue(server.tweets().get(0).getBoolean("image"));
		waitUntil("posted", new Callable<Boolean>() {
			public Boolean call() {
				return app.getString(R.string.posted).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void facebookSignInRunsToTheSdkLoginScreen() throws Exception {
		SettingsActivity settings = startSettings();
		settings.findPreference("setting_key_facebook").performClick(settings.getPreferenceScreen());
		assertEquals(LoginActivity.class.getName(), started(settings).getComponent().getClassName());
		assertEquals(SessionState.OPENING, Session.getActiveSession().getState());
		// Facebook's servers can't be reached: the sign-in screen comes back cancelled.
		settings.onActivityResult(shadowOf(settings).getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
		assertEquals(SessionState.CLOSED_LOGIN_FAILED, Session.getActiveSession().getState());
		assertEquals("No account linked", settings.findPreference("setting_key_facebook").getSummary());
		Session.setActiveSession(null);

		// Share -> Facebook on a shout asks for the same sign-in on Post.
		final StreamItem[] shout = new StreamItem[1];
		CommotionClient.postShoutAsync(app, "Hello from the harbour", "", server.url() + "/img/art2.png",
				new CommotionClient.IPostShout() {
					public void shoutPosted(StreamItem item) {
						shout[0] = item;
					}
				});
		waitUntil("the shout", new Callable<Boolean>() {
			public Boolean call() {
				return shout[0] != null;
			}
		});
		DetailShoutActivity.item = (StreamItemShout) shout[0];
		final DetailShoutActivity detail = Robolectric.buildActivity(DetailShoutActivity.class).setup().get();
		waitUntil("the media", new Callable<Boolean>() {
			public Boolean call() {
				return DetailShoutActivity.item.mediaImage != null;
			}
		});
		View dialog = share(detail, MENU_SHARE_FACEBOOK);
		assertEquals("Hello from the harbour", text(dialog));
		assertTrue(hasImage(dialog));
		dialog.findViewById(R.id.ssPost).performClick();
		assertEquals(LoginActivity.class.getName(), started(detail).getComponent().getClassName());
	}

	private String tweet(String text, String imageUrl, Bitmap bitmap) throws Exception {
		final int before = server.tweets().size();
		SocialHelpers.publishTwitterPostAsync(app, text, imageUrl, bitmap, null);
		waitUntil("tweet " + text, new Callable<Boolean>() {
			public Boolean call() {
				return server.tweets().size() > before;
			}
		});
		JSONObject tweet = server.tweets().get(before);
		return tweet.getString("text") + (tweet.getBoolean("image") ? " with image" : "");
	}

	@Test
	public void aTweetCarriesItsImageUrlElseItsBitmap() throws Exception {
		Settings.setTwitterOathToken(app, "4242001-access");
		Settings.setTwitterOathSecret(app, "access-secret");
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		assertEquals("plain", tweet("plain", null, null));
		assertEquals("bitmap with image", tweet("bitmap", "", bitmap));
		assertEquals("url with image", tweet("url", server.url() + "/img/art3.png", null));
		// The url wins even when its download fails: the tweet goes without the bitmap.
		assertEquals("missing", tweet("missing", server.url() + "/img/none.png", bitmap));
	}
}
