package com.be.commotion;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.be.commotion.modules.stream.items.StreamItem;
import com.be.commotion.ui.MainActivity;
import com.be.commotion.ui.StartupActivity;
import com.be.commotion.util.HttpClientHelper;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start: the server replacement on this machine and the app in Robolectric, started
 * from its launcher, StartupActivity. HostTest plays the host (server, services); this adds the
 * listener's tap on the first station of the picker, lets the station send a song and another
 * listener send a shout, prints what the main screen shows, and ends.
 */
public class StartExample extends HostTest {
	@Test
	public void start() throws Exception {
		// setup() runs create, start and resume. The launcher then waits for the stations that
		// HostTest's server hands out as configuration.
		final ActivityController<StartupActivity> startup = Robolectric.buildActivity(StartupActivity.class).setup();
		// isFinishing turns true only after openMainActivity has started MainActivity and called
		// finish.
		waitUntil("StartupActivity to open the main screen", new Callable<Boolean>() {
			public Boolean call() {
				return startup.get().isFinishing();
			}
		});
		// Robolectric does not start the next activity by itself. The launcher is paused as it
		// would be, and the intent its shadow recorded is built into a real MainActivity.
		startup.pause();
		final MainActivity first = Robolectric.buildActivity(MainActivity.class,
				shadowOf(startup.get()).getNextStartedActivity()).setup().get();
		// Destroying the launcher also removes its client listener in onDestroy.
		startup.stop().destroy();

		// With no station chosen yet the picker opens: the listener taps its first row.
		waitUntil("the station picker", new Callable<Boolean>() {
			public Boolean call() {
				return first.getSupportFragmentManager().findFragmentByTag("stationPickerFrag") != null;
			}
		});
		DialogFragment picker = (DialogFragment) first.getSupportFragmentManager().findFragmentByTag("stationPickerFrag");
		ListView stations = (ListView) picker.getView().findViewById(R.id.lvStations);
		// Position 0 is the first station in Station.getStations order, the order the picker lists
		// them in.
		stations.performItemClick(stations.getChildAt(0), 0, 0);

		// The app restarts its main screen connected to the chosen station.
		Intent restart = shadowOf(first).getNextStartedActivity();
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		waitUntil("the Stream tab", new Callable<Boolean>() {
			public Boolean call() {
				return main.findViewById(R.id.lvStream) != null;
			}
		});

		// The station's side sends a song; another listener's app sends a shout.
		String key = Station.getSessionStation(main).stationKey;
		stationSends(key, "song", new JSONObject().put("title", "Lantern Song").put("artist", "The Harbour Lights"));
		// The shout names the same publicKey, listener-2, that was registered just before it.
		HttpClientHelper.postJson(server.url() + "/users",
				new JSONObject().put("publicKey", "listener-2").put("caption", "Sam").put("station", key));
		HttpClientHelper.postJson(server.url() + "/stations/" + key + "/shouts",
				new JSONObject().put("publicKey", "listener-2").put("msg", "Love this one!"));
		final ListView stream = (ListView) main.findViewById(R.id.lvStream);
		waitUntil("the song and the shout on the Stream tab", new Callable<Boolean>() {
			public Boolean call() {
				// Waits for exactly two rows, so any extra message in the stream keeps the wait
				// going.
				return stream.getCount() == 2;
			}
		});

		System.out.println("Station: " + Station.getSessionStation(main).getStationTitle());
		System.out.println("Tabs: " + String.join(", ", StartTest.tabTitles(main)));
		System.out.println("Stream tab:");
		for (int i = 0; i < stream.getCount(); i++) {
			StreamItem item = (StreamItem) stream.getItemAtPosition(i);
			// The class name loses its "StreamItem" part, so a StreamItemAd prints as "Ad".
			System.out.println("  " + item.getClass().getSimpleName().replace("StreamItem", "") + ": " + item.text);
		}
	}
}
