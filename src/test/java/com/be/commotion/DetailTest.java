/*
 * Drives the song detail, shout detail, reply, shout-to-Twitter and profile screens under
 * Robolectric, with HostTest's HTTP server (server.url(), server.messages, server.tweets)
 * answering as the station and as other listeners. Most tests call startMain, have the station or
 * other users post (stationSends, shoutAs), wait for rows to reach the Stream tab's adapter, then
 * reach screens through open(), which taps a view or menu item and builds the activity from the
 * Intent the screen asked for. Results that arrive on background threads are polled with waitUntil
 * rather than asserted once. StreamFragment.currentInstance, the main field and the static
 * DetailSongActivity.item carry state between the steps.
 */
package com.be.commotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.be.commotion.modules.stream.items.StreamItem;
import com.be.commotion.modules.stream.items.StreamItemShout;
import com.be.commotion.modules.stream.items.StreamItemSong;
import com.be.commotion.modules.stream.items.StreamItemVote;
import com.be.commotion.ui.AudioClipDialog;
import com.be.commotion.ui.AudioRecorderActivity;
import com.be.commotion.ui.DetailShoutActivity;
import com.be.commotion.ui.DetailSongActivity;
import com.be.commotion.ui.ImageViewActivity;
import com.be.commotion.ui.MainActivity;
import com.be.commotion.ui.ProfileActivity;
import com.be.commotion.ui.SettingsActivity;
import com.be.commotion.ui.ShoutFragment;
import com.be.commotion.ui.StreamFragment;
import com.be.commotion.ui.WebViewActivity;
import com.be.commotion.util.CommotionClient;
import com.be.commotion.util.HttpClientHelper;

import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Song and shout details, sending shouts, profiles, against the server replacement. */
public class DetailTest extends HostTest {
	/**
	 * Set by startMain; avatarsAndTheProfileItemsOpenProfiles opens its profile menu item from it.
	 */
	private MainActivity main;

	/**
	 * Runs before every test, so the preview and clip dialogs get a 3000 ms duration with no
	 * preparation delay for whatever URL or file they are given.
	 */
	@Before
	public void everyClipPlays() {
		// The device's part: the media player plays any clip it is given, for three seconds.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(3000, 0);
			}
		});
	}

	@Test
	public void songDetailVotesOnceAndShowsTheArtist() throws Exception {
		startMain();
		// The song message carries artwork and a preview clip on the server, so the detail can
		// load the picture and play the preview.
		stationSends("wcmx", "song", fields("title", "Lantern Song", "artist", "The Harbour Lights", "artwork",
				server.url() + "/img/artist1.png", "preview", server.url() + "/media/a.m4a"));
		waitForRows(1);
		final DetailSongActivity song = open(DetailSongActivity.class, row("Lantern Song").findViewById(R.id.ssoText));
		assertEquals("The Harbour Lights", text(song, R.id.dsArtistName));
		assertEquals("Lantern Song", text(song, R.id.dsSongTitle));
		// Eleven bars, with the sixth as the middle: a score of 0 leaves every bar white, as
		// theBarsShowTheScore also checks.
		assertEquals("[w, w, w, w, w, w, w, w, w, w, w]", bars(song));

		// A vote goes to the server; the wait needs both the new score (all five bars above the
		// middle green) and the artwork loaded at 200 px wide, since both come from background
		// work.
		song.findViewById(R.id.voteBar9).performClick();
		waitUntil("the new score", new Callable<Boolean>() {
			public Boolean call() {
				return bars(song).equals("[w, w, w, w, w, w, g, g, g, g, g]") && width(song.findViewById(R.id.dsAlbumArt)) == 200;
			}
		});
		// A second vote is refused on the device with a toast, so the server still holds only the
		// song and the first vote, as the count of 2 below checks.
		song.findViewById(R.id.btnVoteMinus).performClick();
		assertEquals("You have already voted for this song", ShadowToast.getTextOfLatestToast());
		waitUntil("the vote row in the stream", new Callable<Boolean>() {
			public Boolean call() {
				return StreamFragment.currentInstance.adapter.getItem(0) instanceof StreamItemVote;
			}
		});
		assertEquals(2, server.messages("wcmx").size());

		// The artist's tabs are built when the artist data arrives; the events tag is waited for
		// before any tab is used.
		final TabHost tabs = (TabHost) song.findViewById(android.R.id.tabhost);
		waitUntil("the artist's tabs", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(tabs).getSpecByTag("events") != null;
			}
		});
		assertTrue(text(song, R.id.abBio).startsWith("The Harbour Lights are a four-piece band"));
		tabs.setCurrentTab(2);
		// The events tab and the videos tab share the abList id, so the list is looked up again
		// after each tab switch.
		ListView events = (ListView) song.findViewById(R.id.abList);
		// Each event row reads as title, a dash, place, then date.
		assertEquals("Summer Pier Concert \u2014 Riverton Pier, 2025-06-21", events.getAdapter().getItem(0));
		tabs.setCurrentTab(1);
		ListView videos = (ListView) song.findViewById(R.id.abList);
		assertEquals(2, videos.getAdapter().getCount());
		// Tapping the first video opens it in WebViewActivity with the clip's URL in EXTRA_URL.
		videos.performItemClick(null, 0, 0);
		Intent video = shadowOf(song).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), video.getComponent().getClassName());
		assertEquals(server.url() + "/img/clip.mp4", video.getStringExtra(WebViewActivity.EXTRA_URL));

		// The preview dialog's title names the song's artist.
		song.findViewById(R.id.dsBtnPreview).performClick();
		assertPlaying("The Harbour Lights");
	}

	@Test
	public void shoutDetailShowsMediaRepliesAndEachLiveReply() throws Exception {
		startMain();
		// The station's chat message is the parent of Ann's shout; Ben and Dan then reply to Ann,
		// giving four rows in all.
		JSONObject dj = stationSends("wcmx", "djchat", fields("msg", "What are you hearing?"));
		JSONObject ann = shoutAs("ann", "Ann", "Lantern Song, see http://example.com/lantern", server.url() + "/img/artist1.png",
				dj.getString("streamuuid"));
		shoutAs("ben", "Ben", "Me too", "", ann.getString("streamuuid"));
		shoutAs("dan", "Dan", "Same here", "", ann.getString("streamuuid"));
		waitForRows(4);
		final DetailShoutActivity detail = open(DetailShoutActivity.class, row("Lantern Song, see http://example.com/lantern").findViewById(R.id.ssText));
		assertEquals("Ann", text(detail, R.id.sdCaption));
		// The link in the shout's text is made tappable, giving exactly one URL span.
		assertEquals(1, ((TextView) detail.findViewById(R.id.sdText)).getUrls().length);
		// The reply context joins the parent's sender and its message with a CRLF.
		assertEquals("In reply to WCMX 101.5\r\nWhat are you hearing?", text(detail, R.id.sdReplyContext));
		assertFalse(text(detail, R.id.sdTimeAgo).equals(""));
		final ListView replies = (ListView) detail.findViewById(R.id.sdLstReplies);
		waitUntil("avatar, media and replies", new Callable<Boolean>() {
			public Boolean call() {
				// Avatar, media picture and the two stored replies all load in the background, so
				// all three are polled together.
				return width(detail.findViewById(R.id.sdAvatar)) > 0 && width(detail.findViewById(R.id.sdMedia)) > 0 && replies.getCount() == 2;
			}
		});

		// Reply matching: a live shout that answers another message stays out; one answering this shout comes in.
		// Stored and live replies alike are newest first.
		shoutAs("cat", "Cat", "Unrelated", "", dj.getString("streamuuid"));
		shoutAs("ben", "Ben", "Again", "", ann.getString("streamuuid"));
		// Only Ben's second reply is added, so the count goes from 2 to 3; Cat's unrelated shout
		// would make it 4.
		waitUntil("the live reply", new Callable<Boolean>() {
			public Boolean call() {
				return replies.getCount() == 3;
			}
		});
		assertEquals("Again", ((StreamItem) replies.getItemAtPosition(0)).text);
		assertEquals("Same here", ((StreamItem) replies.getItemAtPosition(1)).text);
		assertEquals("Me too", ((StreamItem) replies.getItemAtPosition(2)).text);

		detail.findViewById(R.id.sdMedia).performClick();
		Intent image = shadowOf(detail).getNextStartedActivity();
		assertEquals(ImageViewActivity.class.getName(), image.getComponent().getClassName());
		// The image viewer gets the media URL with ":iphone" appended.
		assertEquals(server.url() + "/img/artist1.png:iphone", image.getStringExtra("ex_img_url"));
		// The Reply menu item opens ShoutFragment, which here is an activity, with Ann as the
		// caption and her text as context.
		ShoutFragment reply = open(ShoutFragment.class, detail, R.string.menu_reply);
		assertEquals("In reply to Ann", text(reply, R.id.shReplyCaption));
		assertEquals("Lantern Song, see http://example.com/lantern", text(reply, R.id.shReplyContext));
	}

	@Test
	public void aReplyWithARecordedClipReachesTheStreamAndTheDetail() throws Exception {
		startMain();
		shoutAs("ann", "Ann", "Any requests?", "", "");
		waitForRows(1);
		final DetailShoutActivity detail = open(DetailShoutActivity.class, row("Any requests?").findViewById(R.id.ssText));
		ShoutFragment reply = open(ShoutFragment.class, detail, R.string.menu_reply);
		// Sending an empty reply must post nothing; the final count of two server messages (Ann's
		// shout and the real reply) checks this.
		reply.findViewById(R.id.shSend).performClick();

		reply.findViewById(R.id.shAttach).performClick();
		// The same recorder intent is used twice below, once for a recording that is abandoned and
		// once for a kept one.
		Intent record = shadowOf(reply).getNextStartedActivity();
		// Leaving while recording stops the microphone.
		ActivityController<AudioRecorderActivity> left = Robolectric.buildActivity(AudioRecorderActivity.class, record).setup();
		left.get().findViewById(R.id.arRecordButton).performClick();
		// Reaches the MediaRecorder through the activity's private recorder field and that
		// object's own recorder field.
		MediaRecorder mic = (MediaRecorder) field(field(left.get(), "recorder"), "recorder");
		left.pause().stop().destroy();
		// Pausing, stopping and destroying the activity mid-recording must leave the microphone
		// released.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(mic).getState());
		AudioRecorderActivity recorder = Robolectric.buildActivity(AudioRecorderActivity.class, record).setup().get();
		recorder.findViewById(R.id.arRecordButton).performClick();
		// The first tap starts recording and the second stops it, which opens the preview dialog
		// credited to "You".
		recorder.findViewById(R.id.arRecordButton).performClick();
		assertPlaying("You");
		// The clip's file must be there for the dialog to open.
		try {
			// The dialog constructor checks the file and throws FileNotFoundException, so no
			// dialog appears for the missing path and the latest dialog stays the recorder's
			// preview.
			new AudioClipDialog(recorder, "You", "/no/such/clip.m4a", true);
			fail("a dialog for a missing clip");
		} catch (FileNotFoundException expected) {
		}
		// Attach ends the recorder; its result is handed to the reply screen by hand through
		// receiveResult, as the two activities were built apart.
		ShadowDialog.getLatestDialog().findViewById(R.id.acAttach).performClick();
		assertTrue(recorder.isFinishing());
		shadowOf(reply).receiveResult(record, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());

		((TextView) reply.findViewById(R.id.shText)).setText("Play it again");
		reply.findViewById(R.id.shSend).performClick();
		final ListView replies = (ListView) detail.findViewById(R.id.sdLstReplies);
		waitUntil("the reply in the detail and the stream", new Callable<Boolean>() {
			public Boolean call() {
				// One reply in the detail and two rows in the stream: Ann's shout and the reply.
				return replies.getCount() == 1 && StreamFragment.currentInstance.adapter.getCount() == 2;
			}
		});
		assertEquals(2, server.messages("wcmx").size());
		StreamItemShout sent = (StreamItemShout) replies.getItemAtPosition(0);
		assertEquals("Play it again", sent.text);
		assertTrue(sent.hasMediaAudio());
		ImageView clip = (ImageView) row("Play it again").findViewById(R.id.ssAttachedMedia);
		// A stream row with an audio clip shows the audio_attached icon.
		assertEquals(R.drawable.audio_attached, shadowOf(clip.getDrawable()).getCreatedFromResId());
		clip.performClick();
		// A clip played from the stream row has an empty author, so the title is "Audio clip by "
		// with nothing after it.
		assertPlaying("");
		// Back closes the dialog and ends its playback.
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog's private mpAudio field is read so its player's state can be checked after
		// Back.
		MediaPlayer player = (MediaPlayer) field(dialog, "mpAudio");
		dialog.onBackPressed();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	/**
	 * Looks only in the object's own class, not its superclasses, so a renamed or inherited field
	 * fails with NoSuchFieldException.
	 */
	private static Object field(Object owner, String name) throws Exception {
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@Test
	public void aShoutToTwitterSignsInFirstThenGoesToBoth() throws Exception {
		startMain();
		ShoutFragment shout = Robolectric.buildActivity(ShoutFragment.class, new Intent(app, ShoutFragment.class)).setup().get();
		// A new shout that replies to nothing hides the reply caption.
		assertEquals(View.GONE, shout.findViewById(R.id.shReplyCaption).getVisibility());
		((TextView) shout.findViewById(R.id.shText)).setText("Loving the show");
		shout.findViewById(R.id.shTwitter).performClick();
		shout.findViewById(R.id.shSend).performClick();
		// With Twitter checked and no Twitter sign-in yet, Send opens the sign-in page in the
		// browser instead of posting.
		Intent browser = started(shout);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());

		// The browser's part: follow the stand-in's sign-in page to its redirect into the app.
		HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		// Redirects are not followed, so the Location header holding the app's return URI can be
		// read.
		page.setInstanceFollowRedirects(false);
		Uri back = Uri.parse(page.getHeaderField("Location"));
		// MainActivity takes the return URI as an ACTION_VIEW intent and reopens the shout screen
		// with Twitter already checked.
		MainActivity signedIn = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, back)).setup().get();
		ShoutFragment again = Robolectric.buildActivity(ShoutFragment.class, started(signedIn)).setup().get();
		assertTrue(((android.widget.CheckBox) again.findViewById(R.id.shTwitter)).isChecked());
		((TextView) again.findViewById(R.id.shText)).setText("Loving the show");
		again.findViewById(R.id.shSend).performClick();
		waitUntil("the tweet and the shout in the stream", new Callable<Boolean>() {
			public Boolean call() {
				return server.tweets().size() == 1 && StreamFragment.currentInstance.adapter.getCount() == 1;
			}
		});
		assertEquals("Loving the show", server.tweets().get(0).getString("text"));
		assertEquals("Loving the show", StreamFragment.currentInstance.adapter.getItem(0).text);
		// After a send that reached both the server and Twitter, the shout screen finishes itself.
		assertTrue(again.isFinishing());
	}

	@Test
	public void avatarsAndTheProfileItemsOpenProfiles() throws Exception {
		// Creates this install's own user as "Me" before MainActivity starts, so the profile menu
		// items have a profile to show.
		CommotionClient.provisionUser(app, "Me", "");
		startMain();
		shoutAs("ann", "Ann", "Hello from the pier", server.url() + "/img/artist1.png", "");
		waitForRows(1);
		final ProfileActivity ann = open(ProfileActivity.class, row("Hello from the pier").findViewById(R.id.ssAvatar));
		waitForProfile(ann, "Ann");
		waitUntil("Ann's avatar", new Callable<Boolean>() {
			public Boolean call() {
				// The profile shows the avatar as the view's background, not its image, so the
				// width is read from there.
				return ((BitmapDrawable) ann.findViewById(R.id.sdAvatar).getBackground()).getBitmap().getWidth() == 200;
			}
		});
		assertEquals("android", text(ann, R.id.txtNetwork));
		assertEquals("Hello from the pier", ((StreamItem) ((ListView) ann.findViewById(R.id.lvRecentActivity)).getItemAtPosition(0)).text);

		// The Profile menu item opens the user's own profile both from MainActivity and from
		// SettingsActivity.
		waitForProfile(open(ProfileActivity.class, main, R.string.menu_profile), "Me");
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		waitForProfile(open(ProfileActivity.class, settings, R.string.menu_profile), "Me");
	}

	@Test
	public void theBarsShowTheScore() throws Exception {
		// Only the station is chosen: the message is turned into an item directly, without
		// MainActivity.
		chooseStation("wcmx");
		JSONObject message = stationSends("wcmx", "song", fields("title", "Low Tide", "artist", "Mara Quill"));
		// Score against expected bars: 50 turns bars 7 and 8 green, -20 turns bar 5 red, and -99
		// turns bars 2 to 5 red.
		String[][] cases = { { "0", "[w, w, w, w, w, w, w, w, w, w, w]" }, { "50", "[w, w, w, w, w, w, g, g, w, w, w]" }, { "-20", "[w, w, w, w, r, w, w, w, w, w, w]" },
				{ "-99", "[w, r, r, r, r, w, w, w, w, w, w]" } };
		for (String[] c : cases) {
			// A fresh item is parsed for each case, because DetailSongActivity reads the static
			// item when it is set up and the score is changed on it.
			DetailSongActivity.item = (StreamItemSong) StreamItem.processMessage(app, message);
			DetailSongActivity.item.score = Integer.parseInt(c[0]);
			// The score string is the assertion message, so a failure names its case.
			assertEquals(c[0], c[1], bars(Robolectric.buildActivity(DetailSongActivity.class).setup().get()));
		}
	}

	// ------------------------------------------------------------------------------------------

	/** Opens MainActivity on wcmx as the station picker restarts it, and waits for its Stream tab. */
	private void startMain() throws Exception {
		chooseStation("wcmx");
		// The extra_connect flag makes MainActivity connect to the station as it would after the
		// station picker.
		main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("extra_connect", true))
				.setup().get();
		waitUntil("the Stream tab", new Callable<Boolean>() {
			public Boolean call() {
				// The fragment instance appears before its adapter, so both are checked.
				return StreamFragment.currentInstance != null && StreamFragment.currentInstance.adapter != null;
			}
		});
	}

	private void waitForRows(final int count) throws Exception {
		waitUntil(count + " rows", new Callable<Boolean>() {
			public Boolean call() {
				// The count must match exactly; a stream that passes the count never matches and
				// the wait does not end.
				return StreamFragment.currentInstance.adapter.getCount() == count;
			}
		});
	}

	/** The Stream tab's row of the item with that text (a shout's message, a song's title), as the list draws it. */
	private View row(String text) {
		// Asks the adapter for a new row view rather than a drawn child, so rows that are not on
		// screen are found too; no match gives null and the caller's findViewById then fails.
		ListView list = (ListView) StreamFragment.currentInstance.getView().findViewById(R.id.lvStream);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (text.equals(((StreamItem) list.getAdapter().getItem(i)).text))
				return list.getAdapter().getView(i, null, list);
		return null;
	}

	/** Taps the view and starts the activity its screen asked for. */
	private <T extends Activity> T open(Class<T> kind, View view) throws Exception {
		// The view's context is the screen that starts the next activity.
		view.performClick();
		return start(kind, started((Activity) view.getContext()));
	}

	/** Picks the menu item of that title and starts the activity the screen asked for. */
	private <T extends Activity> T open(Class<T> kind, Activity screen, int title) throws Exception {
		// The menu is built through the screen's own onCreateOptionsMenu, and each item whose
		// title matches is clicked; with no match no activity starts and started keeps waiting.
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(screen.getString(title)))
				shadowOf(screen).clickMenuItem(menu.getItem(i).getItemId());
		return start(kind, started(screen));
	}

	private <T extends Activity> T start(Class<T> kind, Intent intent) {
		// Fails at once when the screen started some other activity.
		assertEquals(kind.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(kind, intent).setup().get();
	}

	/** The next activity the screen starts (from any thread). */
	private Intent started(final Activity screen) throws Exception {
		// A one-element array lets the anonymous Callable hand its intent back.
		final Intent[] next = new Intent[1];
		waitUntil("an activity started", new Callable<Boolean>() {
			public Boolean call() {
				// Each call takes the intent off the shadow's queue, so the same start is never
				// returned twice.
				next[0] = shadowOf(screen).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/** The width of the picture an image view shows (0 for none). */
	private static int width(View image) {
		android.graphics.drawable.Drawable d = ((ImageView) image).getDrawable();
		// A drawable that is not a bitmap, or none at all, counts as 0.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : 0;
	}

	private void waitForProfile(final ProfileActivity profile, final String caption) throws Exception {
		waitUntil("profile of " + caption, new Callable<Boolean>() {
			public Boolean call() {
				return text(profile, R.id.txtCaption).equals(caption);
			}
		});
	}

	/** The preview dialog reaches playback: its title names the clip's author and its pause button is on. */
	private void assertPlaying(final String by) throws Exception {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		waitUntil("playback", new Callable<Boolean>() {
			public Boolean call() {
				// The title changes only once the clip is ready, so it is polled; the play/stop
				// button is checked after it.
				return ((TextView) dialog.findViewById(R.id.acClipBufferTitle)).getText().toString().equals("Audio clip by " + by);
			}
		});
		assertTrue(dialog.findViewById(R.id.acAudioPlayStop).isEnabled());
	}

	/** Each vote bar's colour, lowest first: w(hite), g(reen) or r(ed). */
	private static String bars(Activity song) {
		int[] ids = { R.id.voteBar1, R.id.voteBar2, R.id.voteBar3, R.id.voteBar4, R.id.voteBar5, R.id.voteBar6, R.id.voteBar7,
				R.id.voteBar8, R.id.voteBar9, R.id.voteBar10, R.id.voteBar11 };
		StringBuilder out = new StringBuilder();
		for (int id : ids) {
			// The colour is read from the drawable resource each bar's background was made from.
			int res = shadowOf(song.findViewById(id).getBackground()).getCreatedFromResId();
			out.append(out.length() == 0 ? "[" : ", ").append(res == R.drawable.vote_bar_green ? "g" : res == R.drawable.vote_bar_red ? "r" : "w");
		}
		return out.append("]").toString();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static JSONObject fields(String... keysAndValues) throws Exception {
		JSONObject o = new JSONObject();
		// Keys and values alternate; an odd count fails with an index out of bounds.
		for (int i = 0; i < keysAndValues.length; i += 2)
			o.put(keysAndValues[i], keysAndValues[i + 1]);
		return o;
	}

	/** Another listener shouts to wcmx (as their own app would), as a reply when parent is not "". */
	private JSONObject shoutAs(String key, String caption, String msg, String media, String parent) throws Exception {
		// Registers or updates the listener on the server first, so the shout carries their
		// caption and avatar.
		HttpClientHelper.postJson(server.url() + "/users", fields("publicKey", key, "caption", caption, "avatar", server.url() + "/img/artist2.png"));
		// The server's answer includes a streamuuid, which later calls pass as parent to reply to
		// this shout.
		return HttpClientHelper.postJson(server.url() + "/stations/wcmx/shouts",
				fields("publicKey", key, "msg", msg, "media", media, "parentstreamuuid", parent));
	}
}
