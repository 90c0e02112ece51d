/*
 * Tests SettingsActivity, the Alerts tab, About Us and MainActivity's News, Video and Debug tabs
 * against the test server. Screens are opened by clicking a menu item and building the activity
 * from the intent the click left, after checking its target class. Subscription changes reach the
 * server in the background, so waitForSubscriptions waits until the server's list for this
 * device's public key reads as expected. The multi-select helper opens the dialog, toggles rows,
 * presses OK and idles the looper so the change is sent.
 */
package com.be.commotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.MultiSelectListPreference;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.be.commotion.adapters.DebugListAdapter;
import com.be.commotion.adapters.MainPageAdapter;
import com.be.commotion.ui.AboutUsActivity;
import com.be.commotion.ui.MainActivity;
import com.be.commotion.ui.PrivacyPolicyActivity;
import com.be.commotion.ui.ProfileActivity;
import com.be.commotion.ui.SettingsActivity;
import com.be.commotion.ui.TermsOfServiceActivity;
import com.be.commotion.ui.WebViewActivity;
import com.be.commotion.util.Settings;
import com.be.commotion.util.UniqueId;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Settings, the Subscription tab, About Us and the WebView, VideoPlayer and DebugAndroid tabs. */
public class SettingsTest extends HostTest {
	/**
	 * MainActivity's menu ids for Settings and About Us.
	 */
	private static final int MENU_SETTINGS = 3, MENU_ABOUT = 7;

	private MainActivity startMain() throws Exception {
		// Every test here runs on the wcmx station.
		chooseStation("wcmx");
		// The extra_connect flag is the one the station picker sets on the MainActivity it starts
		// (StartTest checks it).
		return Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("extra_connect", true)).setup().get();
	}

	/** Clicks a menu item and starts the activity it asked for. */
	private <T extends Activity> T open(Activity from, int menuId, Class<T> type) {
		// Any Activity works here, so the same helper opens screens from MainActivity and from
		// SettingsActivity.
		shadowOf(from).clickMenuItem(menuId);
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The target class is checked before building, so a wrong menu id fails here with a clear
		// message.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private void waitForSubscriptions(final String ids) throws Exception {
		waitUntil("subscriptions " + ids, new Callable<Boolean>() {
			public Boolean call() {
				// Compares the list's printed form, for example "[wcmx_concerts]" or "[]".
				return server.subscriptions(UniqueId.getPublicKey(app)).toString().equals(ids);
			}
		});
	}

	/** Opens the multi-select dialog, taps the rows and presses OK. */
	private void tap(SettingsActivity settings, MultiSelectListPreference pref, int... rows) {
		// Clicking with the preference screen shows the dialog; idling lets it appear before it is
		// read.
		pref.performClick(settings.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) pref.getDialog();
		for (int row : rows)
			dialog.getListView().performItemClick(null, row, row);
		// OK commits the choices; the idle afterwards runs the change listener that sends them.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String loadedUrl(View holder) {
		// Reads the URL Robolectric's WebView shadow last recorded.
		return shadowOf((WebView) holder.findViewById(R.id.wvContent)).getLastLoadedUrl();
	}

	private static String text(View holder, int id) {
		return ((TextView) holder.findViewById(id)).getText().toString();
	}

	/** Shows the main screen's page of that title and returns its view. */
	private View page(MainActivity main, String title) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		MainPageAdapter pages = (MainPageAdapter) pager.getAdapter();
		for (int i = 0; i < pages.getCount(); i++)
			if (title.equals(pages.getPageTitle(i))) {
				// Selecting the page makes its fragment create its view, which getView then
				// returns.
				pager.setCurrentItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return pages.getItem(i).getView();
			}
		// Reached only when no page carries that title.
		throw new AssertionError("no page " + title);
	}

	@Test
	public void settingsSendsTheChangedSubscriptionsAndOpensItsPages() throws Exception {
		SettingsActivity settings = open(startMain(), MENU_SETTINGS, SettingsActivity.class);
		MultiSelectListPreference subs = (MultiSelectListPreference) settings.findPreference("setting_key_subscriptions");
		// The three entries and their ids come from the station's configuration.
		assertEquals("[Station news, Concert alerts, Contests]", Arrays.toString(subs.getEntries()));
		assertEquals("[wcmx, wcmx_concerts, wcmx_contests]", Arrays.toString(subs.getEntryValues()));
		// Before any tap only the station's own id is ticked.
		assertEquals("[wcmx]", subs.getValues().toString());

		// Only the ids that changed are sent: the server never hears of "wcmx".
		tap(settings, subs, 1);
		// Row 1 ticks the concerts id; the server hears only that id because "wcmx" did not
		// change.
		waitForSubscriptions("[wcmx_concerts]");
		// Row 1 again unticks concerts and row 2 ticks contests, so the server's list becomes
		// "[wcmx_contests]".
		tap(settings, subs, 1, 2);
		waitForSubscriptions("[wcmx_contests]");

		// On SettingsActivity, menu ids 1 to 4 open Terms, About Us, Privacy and Profile.
		View terms = open(settings, 1, TermsOfServiceActivity.class).getWindow().getDecorView();
		assertEquals(server.url() + "/pages/terms.html", loadedUrl(terms));
		View privacy = open(settings, 3, PrivacyPolicyActivity.class).getWindow().getDecorView();
		assertEquals(server.url() + "/pages/privacy.html", loadedUrl(privacy));
		open(settings, 2, AboutUsActivity.class);
		open(settings, 4, ProfileActivity.class);
		// ProfileActivity exposes the key it showed in a static field, and it must be the device's
		// public key.
		assertEquals(UniqueId.getPublicKey(app), ProfileActivity.publicKey);
	}

	@Test
	public void theTogglesAreTheOnesTheAppReads() throws Exception {
		SettingsActivity settings = open(startMain(), MENU_SETTINGS, SettingsActivity.class);
		// The defaults before any click: autoplay off, popups on.
		assertFalse(Settings.getIsAutoPlayEnabled(app));
		assertTrue(Settings.getShowNuggets(app));
		// Clicking a checkbox preference flips and stores it; reading both flipped back through
		// Settings proves the keys match what the app reads.
		settings.findPreference("setting_key_autoplay").performClick(settings.getPreferenceScreen());
		settings.findPreference("setting_key_popup").performClick(settings.getPreferenceScreen());
		assertTrue(Settings.getIsAutoPlayEnabled(app));
		assertFalse(Settings.getShowNuggets(app));

		// The station's defaults are applied once: a new main screen keeps the choices.
		startMain();
		// A second MainActivity for the same station keeps the user's choices instead of applying
		// the defaults again.
		assertTrue(Settings.getIsAutoPlayEnabled(app));
		assertFalse(Settings.getShowNuggets(app));
	}

	@Test
	public void subscriptionsTabTellsTheServer() throws Exception {
		// The Alerts tab holds the subscription list.
		ListView list = (ListView) page(startMain(), "Alerts").findViewById(R.id.lvSubscriptions);
		// All three rows have been laid out as children.
		assertEquals(3, list.getChildCount());
		assertEquals("Station news", text(list.getChildAt(0), R.id.chkSubscription));
		CheckBox contests = (CheckBox) list.getChildAt(2).findViewById(R.id.chkSubscription);
		assertEquals("Contests", contests.getText().toString());
		assertFalse(contests.isChecked());

		contests.performClick();
		// One click sends the new tick at once.
		waitForSubscriptions("[wcmx_contests]");
		// The row drawn again shows the tick.
		assertTrue(((CheckBox) list.getAdapter().getView(2, null, list).findViewById(R.id.chkSubscription)).isChecked());
		// Unticking sends the removal, leaving the server's list empty.
		contests.performClick();
		waitForSubscriptions("[]");
	}

	@Test
	public void aboutUsAndTheInfoTabs() throws Exception {
		MainActivity main = startMain();
		// Final so the wait below can read the view.
		final View about = open(main, MENU_ABOUT, AboutUsActivity.class).getWindow().getDecorView();
		// The four fields are joined with "|" so one assertion checks them all.
		assertEquals("WCMX 101.5 FM|12 Harbour Street|Riverton, ST 01234|555-0101", text(about, R.id.tvAboutUsName) + "|"
				+ text(about, R.id.tvAboutUsAddress1) + "|" + text(about, R.id.tvAboutUsAddress2) + "|" + text(about, R.id.tvAboutUsPhone));
		// The logo downloads in the background.
		waitUntil("the logo", new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) about.findViewById(R.id.tvAboutUsLogo)).getDrawable() != null;
			}
		});
		about.findViewById(R.id.tvAboutUsWebsite).performClick();
		// The website tap's intent is read from the application's shadow.
		Intent web = shadowOf(app).getNextStartedActivity();
		String news = server.url() + "/pages/news.html";
		// The website opens the station's news page in WebViewActivity, the same page the News tab
		// loads below.
		assertEquals(news, loadedUrl(Robolectric.buildActivity(WebViewActivity.class, web).setup().get().getWindow().getDecorView()));

		assertEquals(news, loadedUrl(page(main, "News")));
		VideoView video = (VideoView) page(main, "Video").findViewById(R.id.vvVideo);
		// The Video tab loads the station's clip and starts it.
		assertEquals(server.url() + "/img/clip.mp4", shadowOf(video).getVideoURIString());
		assertTrue(video.isPlaying());
		ListView debug = (ListView) page(main, "Debug").findViewById(R.id.lvDebug);
		// The Debug list shows the static debugData list, so it must have entries and the first
		// row must match the first entry.
		assertTrue(DebugListAdapter.debugData.size() > 0);
		assertEquals(DebugListAdapter.debugData.size(), debug.getAdapter().getCount());
		assertEquals(DebugListAdapter.debugData.get(0).title, text(debug.getChildAt(0), R.id.tvDebugTitle));
	}
}
