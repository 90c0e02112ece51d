/*
 * Tests how the app starts: StartupActivity hands off to MainActivity, a splash dialog shows once,
 * and the station picker dialog fragment appears unless a station is chosen or only one exists.
 * Choosing a station finishes MainActivity and starts a new one flagged extra_connect, whose
 * Stream tab then shows that station's messages. startFromLauncher replays Android's lifecycle
 * order for the handoff, and idleFor waits until MainActivity shows either its tabs or the picker,
 * since it sets up in the background. tabTitles reads the tab strip's texts.
 */
package com.be.commotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.be.commotion.modules.stream.items.StreamItem;
import com.be.commotion.ui.AboutUsActivity;
import com.be.commotion.ui.MainActivity;
import com.be.commotion.ui.StartupActivity;
import com.be.commotion.util.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends HostTest {
	/** MainActivity's menu ids. */
	private static final int MENU_STATIONS = 2, MENU_ABOUT = 7;

	@Test
	public void startupOpensTheStationTabsAndShowsTheSplashOnce() throws Exception {
		// Only the session's station key is set, so the launch should go straight to that station.
		Settings.setSessionStationKey(app, "wcmx");
		MainActivity main = startFromLauncher();
		// wcmx's configuration gives eight tabs; kbez's gives three, as a later test shows.
		assertEquals(Arrays.asList("Stream", "Playlist", "Favorites", "Alarm", "Alerts", "Video", "News", "Debug"),
				tabTitles(main));
		assertEquals("Stream", main.getTitle().toString());
		assertNull(picker(main));

		// The latest dialog is the splash.
		final Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		// Its context wraps MainActivity, so the splash belongs to the main screen rather than to
		// StartupActivity.
		assertEquals(main, ((ContextWrapper) splash.getContext()).getBaseContext());
		// The splash image downloads in the background.
		waitUntil("splash image", new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) splash.findViewById(R.id.ivSplash)).getDrawable() != null;
			}
		});

		// The next screen shows no splash.
		int shown = ShadowDialog.getShownDialogs().size();
		// About Us is set up fully; the count of shown dialogs must not grow.
		shadowOf(main).clickMenuItem(MENU_ABOUT);
		Robolectric.buildActivity(AboutUsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void aStartWithTheStationChosenShowsItsRecentMessages() throws Exception {
		chooseStation("wcmx");
		// The song is queued on the station before any client has connected.
		stationSends("wcmx", "song", new JSONObject().put("title", "Morning Song").put("artist", "Mara Quill"));
		// The new client service opens the station's socket by itself; its bootstrap comes before MainActivity listens.
		newClient();
		// Gives the new client time to receive the bootstrap before MainActivity starts listening.
		Thread.sleep(1000);
		MainActivity main = startFromLauncher();
		assertEquals(Arrays.asList("Stream", "Playlist", "Favorites", "Alarm", "Alerts", "Video", "News", "Debug"),
				tabTitles(main));
		final ListView stream = (ListView) main.findViewById(R.id.lvStream);
		// Exactly one row: the bootstrap's song shows once, not twice.
		waitUntil("the bootstrap on the Stream tab", new Callable<Boolean>() {
			public Boolean call() {
				return stream.getCount() == 1 && ((StreamItem) stream.getItemAtPosition(0)).text.equals("Morning Song");
			}
		});
	}

	@Test
	public void thePickersChoiceRestartsMainConnectedToThatStation() throws Exception {
		// With no station chosen, the launch shows the picker.
		MainActivity main = startFromLauncher();
		assertEquals(Arrays.asList("WCMX 101.5", "KBEZ Easy 98"), pickerRows(main));

		// Row 1 is KBEZ.
		MainActivity kbez = choose(main, 1);
		assertEquals("kbez", Settings.getSessionStationKey(app));
		assertEquals(Arrays.asList("Stream", "Playlist", "Favorites"), tabTitles(kbez));
		assertNull(picker(kbez));
		// Sent after the restart, so it arrives over the live connection.
		stationSends("kbez", "song", new JSONObject().put("title", "Paper Boats").put("artist", "Mara Quill"));
		final ListView stream = (ListView) kbez.findViewById(R.id.lvStream);
		waitUntil("the song on the Stream tab", new Callable<Boolean>() {
			public Boolean call() {
				return stream.getCount() == 1 && ((StreamItem) stream.getItemAtPosition(0)).text.equals("Paper Boats");
			}
		});
	}

	@Test
	public void theStationsItemAndHomeReopenThePicker() throws Exception {
		chooseStation("wcmx");
		MainActivity main = connectedMain();
		assertNull(picker(main));
		// With two stations configured, the menu offers the Stations item.
		assertTrue(showsStationsItem(main));
		shadowOf(main).clickMenuItem(MENU_STATIONS);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, pickerRows(main).size());
		// Dismissed so the check below sees a picker opened by the home tap.
		picker(main).dismiss();
		// The station icon in the action bar's home slot.
		View home = (View) main.findViewById(android.R.id.home).getParent().getParent();
		// The station icon sits two levels above android.R.id.home, and it must be tappable.
		assertTrue(home.isEnabled());
		home.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(picker(main));
		// The home tap reopens the picker without finishing the screen.
		assertFalse(main.isFinishing());
	}

	@Test
	public void aSingleStationIsChosenByItselfAndConnected() throws Exception {
		// Once the configuration has arrived, it holds one station only.
		chooseStation("");
		// The stored configuration lists both stations; entry 1 is kbez.
		JSONArray stations = new JSONArray(Settings.getRawJsonStationString(app));
		// Keeps only kbez, as if the server had sent a single station.
		Settings.setRawJsonStationString(app, new JSONArray().put(stations.get(1)).toString());
		MainActivity only = startFromLauncher();
		// One station is chosen without asking, and the menu drops the Stations item.
		assertNull(picker(only));
		assertEquals("kbez", Settings.getSessionStationKey(app));
		assertFalse(showsStationsItem(only));
		stationSends("kbez", "song", new JSONObject().put("title", "Paper Boats").put("artist", "Mara Quill"));
		final ListView stream = (ListView) only.findViewById(R.id.lvStream);
		waitUntil("the song on the Stream tab", new Callable<Boolean>() {
			public Boolean call() {
				// Any row proves the app connected to kbez by itself.
				return stream.getCount() == 1;
			}
		});
	}

	/** Starts the launcher and then the screen it opens, as Android would. */
	private MainActivity startFromLauncher() throws Exception {
		// setup runs create, start and resume.
		final ActivityController<StartupActivity> startup = Robolectric.buildActivity(StartupActivity.class).setup();
		// StartupActivity finishes once it has started the next screen.
		waitUntil("StartupActivity done", new Callable<Boolean>() {
			public Boolean call() {
				return startup.get().isFinishing();
			}
		});
		Intent next = shadowOf(startup.get()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// StartupActivity is paused before MainActivity is built and stopped and destroyed after
		// it, the order Android uses when one screen replaces another.
		startup.pause();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		startup.stop().destroy();
		idleFor(main);
		return main;
	}

	private MainActivity connectedMain() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("extra_connect", true)).setup().get();
		idleFor(main);
		return main;
	}

	/** Picks a row of the open picker and starts the MainActivity it asks for. */
	private MainActivity choose(MainActivity main, int row) throws Exception {
		ListView list = (ListView) picker(main).getView().findViewById(R.id.lvStations);
		// The row's view is passed so the list's click listener sees the row as tapped.
		list.performItemClick(list.getChildAt(row), row, row);
		Intent next = shadowOf(main).getNextStartedActivity();
		// Choosing a station finishes this MainActivity.
		assertTrue(main.isFinishing());
		// The replacement MainActivity is told to connect.
		assertTrue(next.getBooleanExtra("extra_connect", false));
		MainActivity chosen = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		idleFor(chosen);
		return chosen;
	}

	private void idleFor(final MainActivity main) throws Exception {
		waitUntil("the pages or the picker", new Callable<Boolean>() {
			public Boolean call() {
				// Tabs or a picker mean MainActivity has finished setting up.
				return !tabTitles(main).isEmpty() || picker(main) != null;
			}
		});
	}

	private DialogFragment picker(MainActivity main) {
		// The picker is the fragment tagged "stationPickerFrag"; null when none is open.
		return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("stationPickerFrag");
	}

	private List<String> pickerRows(MainActivity main) {
		ListView list = (ListView) picker(main).getView().findViewById(R.id.lvStations);
		// The picker must actually be showing, not merely added.
		assertTrue(picker(main).getDialog().isShowing());
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.tvStationName)).getText().toString());
		return rows;
	}

	private boolean showsStationsItem(MainActivity main) {
		// Builds the options menu into a detached RoboMenu to see which items MainActivity adds,
		// without showing it.
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		return menu.findItem(MENU_STATIONS) != null;
	}

	/** The texts of the tab strip. */
	static List<String> tabTitles(Activity main) {
		// The tab strip's first child holds one TextView per tab.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.ti_title)).getChildAt(0);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < tabs.getChildCount(); i++)
			titles.add(((TextView) tabs.getChildAt(i)).getText().toString());
		return titles;
	}
}
