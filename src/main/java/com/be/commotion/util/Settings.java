/*
 * Persists app settings and small state as static read/write helpers over two SharedPreferences
 * stores: the private file named by APP_PREFS and the app's default preferences. Every setter
 * writes with a synchronous commit, so a getter called right after it sees the new value.
 * Favorites are held twice, as a JSON array of raw item JSON that is saved to storage and as an
 * in-memory map keyed by item UUID; prepareFavorites must load both before any favorite method
 * reads them. Notifications, votes and secondary splash screens are kept as JSON array strings and
 * parsed again on each read. Scheduling the alarm also registers a broadcast with AlarmManager.
 */
package com.be.commotion.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.be.commotion.R;
import com.be.commotion.Station;
import com.be.commotion.modules.stream.items.StreamItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings {
	/**
	 * Name of the private preferences file that most methods here use; the autoplay, popup,
	 * account-name and per-station flag methods use the default preferences instead, which is a
	 * separate store.
	 */
	public static final String APP_PREFS = "com_prefs";

	public static String getRawJsonStationString(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		return prefs.getString("rawJsonStation", "");
	}

	public static void setRawJsonStationString(Context context, String newValue) {
		SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("rawJsonStation", newValue);
		prefsEditor.commit();
	}

	public static String getSessionStationKey(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		return prefs.getString("sessionStationKey", "");
	}

	public static void setSessionStationKey(Context context, String newValue) {
		//Clear the static session station information
		Station.sessionStation = null;

		SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("sessionStationKey", newValue);
		prefsEditor.commit();
	}

	public static void setActiveUserCaption(Context context, String caption) {
		SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("userCaption", caption);
		prefsEditor.commit();
	}

	public static String getActiveUserCaption(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		return prefs.getString("userCaption", "");
	}

	public static void setUserAvatarUrl(Context context, String avatarUrl) {
		SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("userAvatar", avatarUrl);
		prefsEditor.commit();
	}

	public static String getUserAvatarUrl(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		return prefs.getString("userAvatar", "");
	}

	public static void setFbId(Context context, String id) {
		SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("fbId", id);
		prefsEditor.commit();
	}

	public static String getFbId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		return prefs.getString("fbId", "");
	}

	public static void setFbToken(Context context, String token) {
		SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("fbToken", token);
		prefsEditor.commit();
	}

	public static String getFbToken(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		return prefs.getString("fbToken", "");
	}

	/**
	 * In-memory copy of the stored favorites array; removed entries stay as JSON null slots until
	 * the array is rebuilt.
	 */
	private static JSONArray favorites;
	/**
	 * Map from identifyingUuid to item; null means not loaded yet, and prepareFavorites fills it
	 * on the next favorites call.
	 */
	private static HashMap<String, StreamItem> favoriteItems = null;
	private static final String KEY_FAVORITES = "jsonfavs";

	public static void prepareFavorites(Context context) {
		// Loading happens once per process, only while the map is null; removeFavorite's failure
		// path resets it to null to force a reload.
		if (favoriteItems == null) {
			SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
			try {
				// The map is created before parsing, so it is non-null after this method even if
				// parsing throws, which the containsKey calls in getIsFavorite and removeFavorite
				// depend on.
				favoriteItems = new HashMap<String, StreamItem>();

				// The "[]" default gives an empty array on first run instead of a parse error.
				String json = prefs.getString(KEY_FAVORITES, "[]");
				favorites = new JSONArray(json);

				for (int i = 0; i < favorites.length(); i++) {
					String rawItem = favorites.optString(i);
					// Slots set to JSONObject.NULL by removeFavorite read back as the text "null",
					// so they are skipped here.
					if (rawItem != null && !rawItem.equals("null")) {
						JSONObject jso = new JSONObject(rawItem);
						if (jso != null) {
							StreamItem item = StreamItem.processMessage(context, jso, true);
							// If the array holds two copies with the same UUID, the later one
							// replaces the earlier one in the map.
							favoriteItems.put(item.identifyingUuid, item);
						}
					}
				}
			}
			catch (Exception e) {
				// The array is reset to empty, but the map keeps any items added before the
				// failure.
				favorites = new JSONArray();
			}
		}
	}

	public static void setFavorite(Context context, StreamItem item) {
		SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();

		// Must run before the map and array are used, since both start out null.
		prepareFavorites(context);

		if (item != null) {
			favoriteItems.put(item.identifyingUuid, item);
			// Appended without a duplicate check: favoriting the same item twice leaves one map
			// entry but two array slots.
			favorites.put(item.rawJson);
			item.isFavorite = true;

			// The whole array, null slots included, is serialized and saved on every add.
			prefsEditor.putString(KEY_FAVORITES, favorites.toString());
			prefsEditor.commit();
		}
	}

	public static void removeFavorite(Context context, StreamItem item) {
		prepareFavorites(context);
		// The flag is cleared even when the item is not a stored favorite.
		item.isFavorite = false;

		if (favoriteItems.containsKey(item.identifyingUuid)) {
			favoriteItems.remove(item.identifyingUuid);
			try {
				// Matching slots are set to JSON null rather than removed, so the indexes stay valid
				// while looping and a later removal skips them. This also clears every duplicate
				// copy that setFavorite appended.
				for (int i = 0; i < favorites.length(); i++) {
					if (!favorites.optString(i).equals("null")) {
						JSONObject jso = new JSONObject(favorites.optString(i));
						if (jso != null) {
							// Each live slot is parsed back into a StreamItem only to compare its
							// UUID with the item being removed.
							StreamItem fitem = StreamItem.processMessage(context, jso);
							if (fitem.identifyingUuid.equals(item.identifyingUuid))
								favorites.put(i, JSONObject.NULL);
						}
					}
				}

				SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
				SharedPreferences.Editor prefsEditor = prefs.edit();

				// Saved only after the loop, so a parse error partway leaves the stored value
				// unchanged.
				prefsEditor.putString(KEY_FAVORITES, favorites.toString());
				prefsEditor.commit();
			}
			catch (Exception ex) {
				// On a parse or save failure the stored array keeps its old contents, so the cache is
				// loaded again from it.
				ex.getMessage();
				favoriteItems = null;
			}
		}
	}

	public static boolean getIsFavorite(Context context, String identifyingUuid) {
		prepareFavorites(context);
		// Membership is judged from the in-memory map, not by reading storage.
		return favoriteItems.containsKey(identifyingUuid);
	}

	public static HashMap<String, StreamItem> getFavorites(Context context) {
		prepareFavorites(context);
		// Returns the cache map object itself, so entries a caller adds or removes change what
		// getIsFavorite reports.
		return favoriteItems;
	}

	public static boolean getIsAutoPlayEnabled(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The autoplay key comes from a string resource and defaults to off when never set.
		return prefs.getBoolean(context.getString(R.string.setting_key_autoplay), false);
	}

	public static void setIsAutoPlayEnabled(Context context, boolean autoPlay) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean(context.getString(R.string.setting_key_autoplay), autoPlay);
		prefsEditor.commit();
	}

	public static boolean getShowNuggets(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Unlike autoplay, this popup setting defaults to on when never set.
		return prefs.getBoolean(context.getString(R.string.setting_key_popup), true);
	}

	public static void setShowNuggets(Context context, boolean showNuggets) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean(context.getString(R.string.setting_key_popup), showNuggets);
		prefsEditor.commit();
	}

	public static void setUaPushToken(Context context, String pushToken) {
		SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("uaToken", pushToken);
		prefsEditor.commit();
	}

	public static String getUaPushToken(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		return prefs.getString("uaToken", "");
	}

	public static void setSplashDisplayTime(Context context, long lastDisplay) {
		SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putLong("splashDisplayTime", lastDisplay);
		prefsEditor.commit();
	}

	public static long getSplashDisplayTime(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		return prefs.getLong("splashDisplayTime", 0);
	}

	/**
	 * Stores the wake-up time, then schedules the broadcast; the alarmSet flag is not changed
	 * here, so callers set it through setIsAlarmSet.
	 */
	public static void setAlarmTime(Context context, long time) {
		SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putLong("alarmTime", time);
		prefsEditor.commit();

		//Set the alarm
		Intent myIntent = new Intent("com.be.commotion.util.CommotionAlarmService");
		// The stream URL is taken from MusicServiceConnection at scheduling time, not when the
		// alarm fires.
		myIntent.putExtra("aurl", MusicServiceConnection.audioStreamUrl);
		// Request code 0 and an intent with a fixed action mean each call yields a PendingIntent
		// matching earlier ones.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP reads time as wall-clock milliseconds since the epoch and wakes the device;
		// setting the same PendingIntent again replaces the previous alarm.
		alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
	}

	public static long getAlarmTime(Context context) {
		// Runs before the Joda DateTime below is built for the default value.
		FastJodaDateTimeZoneProvider.setProvider();
		SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		// With no stored time, the current time is returned, so callers get "now" rather than 0.
		return prefs.getLong("alarmTime", new DateTime().getMillis());
	}

	/**
	 * The JSON text is stored unparsed; getSecondarySplash parses it on each read.
	 */
	public static void setSecondarySplash(Context context, String jsonSplashArray) {
		SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("jaSplash", jsonSplashArray);
		prefsEditor.commit();
	}

	/**
	 * A separate flag from alarmTime, since getAlarmTime always returns a time even when nothing
	 * was stored.
	 */
	public static boolean getIsAlarmSet(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		return prefs.getBoolean("alarmSet", false);
	}

	public static void setIsAlarmSet(Context context, boolean isSet) {
		SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean("alarmSet", isSet);
		prefsEditor.commit();
	}

	public static ArrayList<SplashScreen> getSecondarySplash(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);

		ArrayList<SplashScreen> list = new ArrayList<SplashScreen>();
		// With nothing stored, parsing the empty default throws JSONException and the catch yields
		// an empty list.
		String jsonSplash = prefs.getString("jaSplash", "");
		try {
			JSONArray jaSplash = new JSONArray(jsonSplash);
			for (int i = 0; i < jaSplash.length(); i++) {
				// Entries that are not JSON objects are skipped rather than failing the whole
				// list.
				JSONObject jso = jaSplash.optJSONObject(i);
				if (jso != null) {
					SplashScreen ss = new SplashScreen();
					ss.url = jso.optString("splashUrl");
					// Missing numeric fields become 0 through optInt.
					ss.displaySeconds = jso.optInt("splashDisplayTimeSeconds");
					ss.secondsBetweenDisplays = jso.optInt("secondsBetweenDisplays");
					list.add(ss);
				}
			}
		}
		catch (JSONException e) {
			// On a parse error, any splash screens already added are discarded rather than partly
			// returned.
			list = new ArrayList<SplashScreen>();
		}

		return list;
	}

	public static void addNotification(Context context, String stationApiKey, String message, int notificationId) {
		// Notifications are stored per station, for example station key abc goes under "note_abc".
		String key = "note_" + stationApiKey;
		JSONArray notificationArray = getNotifications(context, stationApiKey);
		if (notificationArray == null)
			notificationArray = new JSONArray();

		JSONObject jso = new JSONObject();
		try {
			jso.put("message", message);
			jso.put("notificationId", notificationId);
			// The date is stored as epoch milliseconds and read back by getNotificationArray as a
			// Date.
			jso.put("date", new Date().getTime());
			notificationArray.put(jso);
		}
		catch (Exception ignored) {
		}

		SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		// Written even when building the entry failed, in which case the array is saved unchanged.
		prefsEditor.putString(key, notificationArray.toString());
		prefsEditor.commit();
	}

	/**
	 * Returns a non-null array in every case: a missing or unparsable value gives an empty array.
	 */
	private static JSONArray getNotifications(Context context, String stationApiKey) {
		String key = "note_" + stationApiKey;
		SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		JSONArray ary = new JSONArray();
		try {
			ary = new JSONArray(prefs.getString(key, "[]"));
		}
		catch (Exception ignored) {
		}

		return ary;
	}

	public static ArrayList<Notification> getNotificationArray(Context context, String stationApiKey) {
		ArrayList<Notification> notifications = new ArrayList<Notification>();
		JSONArray jsaNotifications = getNotifications(context, stationApiKey);
		for (int i = 0; i < jsaNotifications.length(); i++) {
			try {
				// A slot that is not a JSONObject throws ClassCastException, which is caught so
				// only that entry is skipped.
				JSONObject jso = (JSONObject) jsaNotifications.get(i);
				Notification n = new Notification();
				n.message = jso.optString("message");
				n.notificationId = jso.optInt("notificationId");
				n.messageDate = new Date(jso.optLong("date"));
				notifications.add(n);
			}
			catch (Exception ignored) {
			}
		}
		// Entries are appended oldest first, so reversing returns newest first; stored [A, B, C]
		// comes back as [C, B, A].
		Collections.reverse(notifications);
		return notifications;
	}

	public static void setTwitterOAuthToken(Context context, String oauthToken) {
		SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("twitteroauth", oauthToken);
		prefsEditor.commit();
	}

	public static String getTwitterOAuthToken(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		return prefs.getString("twitteroauth", "");
	}

	public static void setTwitterOAuthSecret(Context context, String oauthSecret) {
		SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("twitteroauthsecret", oauthSecret);
		prefsEditor.commit();
	}

	public static String getTwitterOAuthSecret(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		return prefs.getString("twitteroauthsecret", "");
	}

	/**
	 * Appends a {"uuid": ...} object to the stored vote list; the same UUID can be added more than
	 * once.
	 */
	public static void addVoteItem(Context context, String uuid) {
		JSONArray votes = getVoteItems(context);
		try {
			JSONObject jso = new JSONObject();
			jso.put("uuid", uuid);
			votes.put(jso);

			SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			// Saved inside the try, so a failure to build the entry skips the write and leaves the
			// stored list unchanged.
			prefsEditor.putString("voteItems", votes.toString());
			prefsEditor.commit();
		}
		catch (Exception ignored) {
		}
	}

	public static JSONArray getVoteItems(Context context) {

		SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		JSONArray array;
		try {
			// An unparsable stored value is replaced by an empty array instead of being reported.
			array = new JSONArray(prefs.getString("voteItems", "[]"));
		}
		catch (Exception ignored) {
			array = new JSONArray();
		}
		return array;
	}

	/**
	 * Linear scan of all stored votes, stopping at the first entry whose uuid matches.
	 */
	public static boolean hasVotedForSong(Context context, String songUuid) {
		boolean hasVoted = false;
		JSONArray votes = getVoteItems(context);
		for (int i = 0; i < votes.length(); i++) {
			// Non-object entries are ignored.
			JSONObject jso = votes.optJSONObject(i);
			if (jso != null) {
				if (jso.optString("uuid").equals(songUuid)) {
					hasVoted = true;
					break;
				}
			}
		}
		return hasVoted;
	}

	/**
	 * Stores a boolean that getSkipNextAdView returns, defaulting to false.
	 */
	public static void skipNextAdView(Context context, boolean skipNext) {
		SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean("skipAd", skipNext);
		prefsEditor.commit();
	}

	public static Boolean getSkipNextAdView(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		return prefs.getBoolean("skipAd", false);
	}

	/**
	 * Account names live in the default preferences, while fbId and fbToken live in APP_PREFS.
	 */
	public static String getFacebookAccountName(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("fbAccountName", "");
	}

	public static String getTwitterAccountName(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("twitterAccountName", "");
	}

	public static void setFacebookAccountName(Context context, String fullName){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("fbAccountName", fullName);
		prefsEditor.commit();
	}

	public static void setTwitterAccountName(Context context, String fullName){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("twitterAccountName", fullName);
		prefsEditor.commit();
	}

	public static boolean getIsFacebookAuthenticated(Context context){
		// Facebook counts as authenticated whenever a non-empty account name has been saved.
		return !getFacebookAccountName(context).equals("");
	}

	public static boolean getIsTwitterAuthenticated(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Twitter uses a separate boolean resource key instead of the account name, so the two
		// checks can differ.
		return prefs.getBoolean(context.getString(R.string.setting_key_twitter), false);
	}

	/**
	 * Per-station flag: the resource key has the session station's stationKey appended, so with
	 * key K and station S the stored key is KS; with no session station the bare key is used.
	 */
	public static boolean getIsDefaultAutoPlayFlagSet(Context context){
		Station s = Station.getSessionStation(context);
		String key = context.getString(R.string.setting_is_default_auto_play_flag_set);
		if (s != null)
			key = key + s.stationKey;
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
	}

	/**
	 * Must build the key the same way as getIsDefaultAutoPlayFlagSet, or the value written here
	 * will not be found on read.
	 */
	public static void setIsDefaultAutoPlayFlagSet(Context context, boolean value){
		Station s = Station.getSessionStation(context);
		String key = context.getString(R.string.setting_is_default_auto_play_flag_set);
		if (s != null)
			key = key + s.stationKey;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean(key, value);
		prefsEditor.commit();
	}

	/**
	 * Same per-station key scheme as the autoplay flag, using the popup resource key.
	 */
	public static boolean getIsDefaultPopupRadioFlagSet(Context context){
		Station s = Station.getSessionStation(context);
		String key = context.getString(R.string.setting_is_default_pop_flag_set);
		if (s != null)
			key = key + s.stationKey;
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
	}

	public static void setIsDefaultPopupRadioFlagSet(Context context, boolean value){
		Station s = Station.getSessionStation(context);
		String key = context.getString(R.string.setting_is_default_pop_flag_set);
		if (s != null)
			key = key + s.stationKey;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean(key, value);
		prefsEditor.commit();
	}

	/**
	 * Defaults to true, so a station that has never been marked is treated as a first launch.
	 */
	public static boolean getIsFirstTime(Context context) {
		Station s = Station.getSessionStation(context);
		String key = context.getString(R.string.setting_is_first_launch);
		if (s != null)
			key = key + s.stationKey;
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, true);
	}

	/**
	 * The key depends on the current session station, so changing the session station first
	 * changes which flag is written.
	 */
	public static void setIsFirstTimeLaunch(Context context, boolean value) {
		Station s = Station.getSessionStation(context);
		String key = context.getString(R.string.setting_is_first_launch);
		if (s != null)
			key = key + s.stationKey;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean(key, value);
		prefsEditor.commit();
	}

	/**
	 * Generates a random UUID the first time and stores it, so later calls return the same value
	 * until the preferences are cleared.
	 */
	public static String getUniqueId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		String key = "uniqueId";
		String existingUuid = prefs.getString(key, "");
		if (existingUuid == null || existingUuid.equals("")) {
			existingUuid = UUID.randomUUID().toString();
			// Saved right away so the next call reads this value instead of generating a different
			// one.
			setUniqueId(context, existingUuid);
		}
		return existingUuid;
	}

	public static void setUniqueId(Context context, String uniqueId) {
		SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = prefs.edit();
		prefEdit.putString("uniqueId", uniqueId);
		prefEdit.commit();
	}

	/**
	 * Returns the stored ARN, or an empty string when none has been saved.
	 */
	public static String getAmazonArn(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		String key = "amazonArn";
		return prefs.getString(key, "");
	}

	public static void setAmazonArn(Context context, String arn) {
		SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = prefs.edit();
		prefEdit.putString("amazonArn", arn);
		prefEdit.commit();
	}
}
