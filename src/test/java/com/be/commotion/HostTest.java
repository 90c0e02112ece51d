package com.be.commotion;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.be.commotion.modules.Playlist;
import com.be.commotion.server.CommotionServer;
import com.be.commotion.ui.BaseActivity;
import com.be.commotion.ui.StreamFragment;
import com.be.commotion.util.CommotionClient;
import com.be.commotion.util.CommotionMediaPlayer;

import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the host's part for a test (and the example): starts the server replacement on this
 * machine, points twitter4j at its stand-in, and creates the app's two services as Android would,
 * so that the activities' binds reach them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
	protected CommotionServer server;
	protected Application app;
	protected CommotionClient client;
	protected CommotionMediaPlayer player;
	private ServiceController<CommotionClient> clientController;
	private ServiceController<CommotionMediaPlayer> playerController;

	@Before
	public void startHost() throws Exception {
		// Each test starts its own server and stopHost stops it, so every test begins from the
		// stub data file.
		server = new CommotionServer(8080, 8081, Paths.get("stubs/server/data.json"));
		server.start();
		String url = server.url();
		// twitter4j reads its endpoints from these system properties, so its calls go to the local
		// server's /twitter paths; they are set before the services are created.
		System.setProperty("twitter4j.restBaseURL", url + "/twitter/1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", url + "/twitter/oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", url + "/twitter/oauth/authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", url + "/twitter/oauth/access_token");
		System.setProperty("twitter4j.oauth.authenticationURL", url + "/twitter/oauth/authenticate");
		// The app's static state lives as long as the process; each test starts a new one.
		BaseActivity.activeActivities = 0;
		Station.clearCachedStation();
		StreamFragment.currentInstance = null;
		Playlist.invalidatePlaylist();
		app = RuntimeEnvironment.getApplication();
		// MainActivity logs the signing certificates' digests: the package gets one, as an installed app has.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new android.content.pm.Signature[] { new android.content.pm.Signature("0a0b") };
		// The services are created after the static state is reset, so they never see a previous
		// test's station, playlist or fragment.
		newClient();
		playerController = Robolectric.buildService(CommotionMediaPlayer.class);
		player = playerController.create().get();
		// The registered binder makes an activity's bindService for this intent reach this very
		// instance.
		bindTo(new Intent(app, CommotionMediaPlayer.class), player.onBind(null));
	}

	/** Creates the client service anew, as Android does when a new process starts the app, ending the one before. */
	protected void newClient() {
		// Null only on the first call, from startHost.
		if (clientController != null)
			clientController.destroy();
		clientController = Robolectric.buildService(CommotionClient.class);
		client = clientController.create().get();
		bindTo(new Intent(app, CommotionClient.class), client.onBind(null));
	}

	private void bindTo(Intent intent, android.os.IBinder binder) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
	}

	@After
	public void stopHost() {
		playerController.destroy();
		clientController.destroy();
		server.stop();
	}

	/** Runs the main looper until the condition holds, failing after ten seconds. */
	protected void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		// The deadline is wall-clock time because answers arrive on other threads; each round
		// first runs the main looper's queued work so their results are applied.
		long deadline = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			// A null answer counts as not yet.
			if (Boolean.TRUE.equals(condition.call()))
				return;
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** Waits for the client's configuration, then chooses the station as the picker would. */
	protected void chooseStation(final String key) throws Exception {
		waitUntil("configuration", new Callable<Boolean>() {
			public Boolean call() {
				// The station list is empty until the configuration arrives from the server.
				return !Station.getStations(app).isEmpty();
			}
		});
		com.be.commotion.util.Settings.setSessionStationKey(app, key);
	}

	/** The station's side: POST /admin/stations/{key}/{kind}. */
	protected JSONObject stationSends(String key, String kind, JSONObject fields) throws Exception {
		return server.post(key, kind, fields);
	}
}
