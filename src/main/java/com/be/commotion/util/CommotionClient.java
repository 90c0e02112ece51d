package com.be.commotion.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.be.commotion.R;
import com.be.commotion.Station;
import com.be.commotion.modules.stream.items.StreamItem;
import com.be.commotion.modules.stream.items.StreamItemShout;
import com.be.commotion.modules.stream.items.StreamItemSong;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's link to its server. As a service it fetches the configuration (stations and splash
 * screens) when created and keeps the session station's socket open, turning each socket message
 * into a StreamItem for the listeners. Its static calls run the server's HTTP requests on pool
 * threads; their callbacks arrive on that pool thread.
 */
public class CommotionClient extends Service {
	private static final String TAG = "CommotionClient";

	private final IBinder binder = new LocalBinder();

	/**
	 * Not synchronized: read and changed only on the main thread, through addListener,
	 * removeListener and dispatched calls.
	 */
	private final ArrayList<CommotionClientListener> listeners = new ArrayList<CommotionClientListener>();

	/**
	 * Listener calls are posted here, so listeners run on the main thread as the views they touch
	 * require.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * The current socket. Events of a socket that was closed or replaced are dropped, except its
	 * close, which is still told as onSocketDisconnected.
	 */
	private volatile StationSocket socket;

	/**
	 * The current socket's bootstrap batch, handed to each listener added after it came.
	 */
	private volatile ArrayList<StreamItem> bootstrapItems;

	/**
	 * Set by destroy() and onDestroy: no socket is opened again until connectToNewStation asks for
	 * one.
	 */
	private volatile boolean destroyed = false;

	public class LocalBinder extends Binder {
		public CommotionClient getService() {
			return CommotionClient.this;
		}
	}

	/**
	 * Told about the configuration and the socket. Every call arrives on the main thread.
	 */
	public interface CommotionClientListener {
		void onSocketConnected();

		void onSocketJoined();

		void onSocketDisconnected();

		void onSocketError(String errorMessage);

		void onConfigurationReceived();

		/**
		 * One live message (a stream item, or a StreamItemDelete for a deletion).
		 */
		void onMessageReceived(StreamItem item, boolean pushFlag);

		/**
		 * The bootstrap batch of recent messages, newest first.
		 */
		void onMessageReceived(ArrayList<StreamItem> items);

		void onBootstrapComplete();
	}

	public interface IGetNowPlaying {
		void nowPlayingComplete(StreamItem songItem);
	}

	public interface IGetPlayListDataAsync {
		void onPlaylistRetrieved(ArrayList<StreamItemSong> data);
	}

	public interface IGetRepliesForMessageUuid {
		void repliesComplete(ArrayList<StreamItemShout> replies);
	}

	public interface IGetUserProfileAsync {
		void profileComplete(UserProfile profile);
	}

	public interface IGetArtistBio {
		void artistComplete(ArtistBio bio);
	}

	public interface ISongVote {
		void voteComplete(int newScore);
	}

	public interface IPostShout {
		void shoutPosted(StreamItem item);
	}

	public interface IUploadMedia {
		void uploadComplete(String url);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The configuration fetch blocks on the network, so both run off the main thread.
		// openSocketUnlessDestroyed runs after the request returns, even when it failed.
		ThreadPool.startProcess(new Runnable() {
			@Override
			public void run() {
				fetchConfiguration();
				openSocketUnlessDestroyed();
			}
		});
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		// destroy sets the flag, so a configuration fetch still running does not open a socket
		// once the service is gone.
		destroy();
		super.onDestroy();
	}

	/**
	 * Main thread only, as the listener calls are. A listener added after the current socket's
	 * bootstrap batch gets that batch at once; one already added is left as it is.
	 */
	public void addListener(CommotionClientListener listener) {
		// Duplicates are ignored, so no listener gets each call twice.
		if (listeners.contains(listener))
			return;
		listeners.add(listener);
		// Read once into a local, as the socket thread may replace or clear the field meanwhile.
		ArrayList<StreamItem> items = bootstrapItems;
		if (items != null) {
			// Called directly, not posted, as this already runs on the main thread.
			listener.onMessageReceived(items);
			listener.onBootstrapComplete();
		}
	}

	public void removeListener(CommotionClientListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Closes any open socket and opens one for the session station stored now.
	 */
	public synchronized void connectToNewStation() {
		// Clearing the flag also lets a configuration fetch still running reopen the socket when
		// it ends.
		destroyed = false;
		openSocket();
	}

	/**
	 * Closes the socket.
	 */
	public void disconnect() {
		// Leaves the flag alone, so a configuration fetch still running opens a socket again
		// afterwards.
		closeSocket();
	}

	/**
	 * Closes the socket for good: a configuration fetch still running will not reopen it. Only
	 * connectToNewStation opens one again.
	 */
	public synchronized void destroy() {
		// Set before closing and under the same lock as openSocketUnlessDestroyed, so a fetch
		// ending now cannot slip a socket in.
		destroyed = true;
		closeSocket();
	}

	/**
	 * GET /config?app=ID: stores the stations and splash screens, then tells the listeners.
	 */
	private void fetchConfiguration() {
		String url = serverUrl(this) + "/config?app=" + encode(getString(R.string.application_id));
		Object json = HttpClientHelper.getJson(url);
		if (!(json instanceof JSONObject)) {
			Log.e(TAG, "Configuration not received from " + url);
			return;
		}
		JSONObject config = (JSONObject) json;
		Settings.setRawJsonStationString(this, config.optJSONArray("stations").toString());
		Settings.setSecondarySplash(this, config.optJSONArray("splash").toString());
		Station.clearCachedStation();

		// Listeners are told only after the new values are stored, so they read the new
		// configuration.
		dispatch(new ListenerCall() {
			@Override
			public void call(CommotionClientListener listener) {
				listener.onConfigurationReceived();
			}
		});
	}

	private synchronized void openSocketUnlessDestroyed() {
		// The check and the open share this lock with destroy, so no socket opens after destroy
		// has run.
		if (!destroyed) {
			openSocket();
		}
	}

	/**
	 * Opens {socket url}?station=KEY&publicKey=KEY for the session station, closing any socket
	 * first. Does nothing while no station is chosen.
	 */
	private synchronized void openSocket() {
		// Closed even when no station is chosen, so an empty key leaves no socket open.
		closeSocket();

		String stationKey = Settings.getSessionStationKey(this);
		if (stationKey == null || stationKey.equals("")) {
			return;
		}

		String url = getString(R.string.commotion_socket_url) + "?station=" + encode(stationKey)
				+ "&publicKey=" + encode(UniqueId.getPublicKey(this));
		try {
			// Stored before connect(), so the new socket's first events pass the this != socket
			// check.
			socket = new StationSocket(new URI(url));
			socket.connect();
		} catch (Exception ex) {
			// Cleared so the failed socket's events are dropped.
			socket = null;
			Log.e(TAG, "Socket not opened: " + url, ex);
			notifySocketError(ex.toString());
		}
	}

	private synchronized void closeSocket() {
		// The batch belongs to the socket being closed; clearing it keeps later listeners from
		// getting it.
		bootstrapItems = null;
		if (socket != null) {
			try {
				socket.close();
			} catch (Exception ex) {
				Log.w(TAG, "Socket close failed: " + ex);
			}
			// From here the old socket's events fail the this != socket check and are dropped.
			socket = null;
		}
	}

	/**
	 * The socket of one station. Its events arrive on its own thread: messages are turned into
	 * items there (processMessage may download images), and the listeners are called on the main
	 * thread.
	 */
	private class StationSocket extends WebSocketClient {
		StationSocket(URI uri) {
			super(uri, new Draft_17());
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
			if (this != socket) {
				return;
			}
			dispatch(new ListenerCall() {
				@Override
				public void call(CommotionClientListener listener) {
					listener.onSocketConnected();
				}
			});
		}

		@Override
		public void onMessage(String text) {
			if (this != socket) {
				return;
			}
			handleSocketMessage(text);
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
			// Not checked against socket: a replaced socket's close is still told, and may arrive
			// after the new socket's onSocketConnected.
			dispatch(new ListenerCall() {
				@Override
				public void call(CommotionClientListener listener) {
					listener.onSocketDisconnected();
				}
			});
		}

		@Override
		public void onError(Exception ex) {
			// Logged before the check, so errors of old sockets still reach the log.
			Log.w(TAG, "Socket error", ex);
			if (this != socket) {
				return;
			}
			String message = ex.getMessage();
			// getMessage may be null; toString always gives at least the exception's class.
			notifySocketError((message != null) ? message : ex.toString());
		}
	}

	/**
	 * {"type":"joined"}, {"type":"bootstrap","items":[...]}, or one stream message (a deletion
	 * included).
	 */
	private void handleSocketMessage(String text) {
		JSONObject message;
		try {
			message = new JSONObject(text);
		} catch (JSONException ex) {
			// A message that is not a JSON object is dropped.
			Log.w(TAG, "Unreadable socket message: " + text);
			return;
		}

		// optString gives "" for a missing type, so such a message goes to processMessage like any
		// stream message.
		String type = message.optString("type");
		if (type.equals("joined")) {
			dispatch(new ListenerCall() {
				@Override
				public void call(CommotionClientListener listener) {
					listener.onSocketJoined();
				}
			});
		} else if (type.equals("bootstrap")) {
			// Converted on the socket thread, since processMessage may download images.
			final ArrayList<StreamItem> items = processMessages(this, message.optJSONArray("items"), StreamItem.class);
			// Kept for listeners added later; addListener hands it over.
			bootstrapItems = items;
			dispatch(new ListenerCall() {
				// Both calls sit in one post, so onBootstrapComplete follows the batch with no
				// other listener call between.
				@Override
				public void call(CommotionClientListener listener) {
					listener.onMessageReceived(items);
					listener.onBootstrapComplete();
				}
			});
		} else {
			final StreamItem item = StreamItem.processMessage(this, message);
			if (item != null) {
				dispatch(new ListenerCall() {
					@Override
					public void call(CommotionClientListener listener) {
						listener.onMessageReceived(item, true);
					}
				});
			}
		}
	}

	private void notifySocketError(final String errorMessage) {
		dispatch(new ListenerCall() {
			@Override
			public void call(CommotionClientListener listener) {
				listener.onSocketError(errorMessage);
			}
		});
	}

	private interface ListenerCall {
		void call(CommotionClientListener listener);
	}

	/**
	 * Posts the call to the main thread, where it goes to a copy of the listener list, so a
	 * listener may remove itself.
	 */
	private void dispatch(final ListenerCall listenerCall) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (CommotionClientListener listener : new ArrayList<CommotionClientListener>(listeners)) {
					listenerCall.call(listener);
				}
			}
		});
	}

	/**
	 * The messages that become items of the given type, in order.
	 */
	private static <T extends StreamItem> ArrayList<T> processMessages(Context context, JSONArray messages, Class<T> type) {
		ArrayList<T> items = new ArrayList<T>();
		for (int i = 0; i < messages.length(); i++) {
			StreamItem item = StreamItem.processMessage(context, messages.optJSONObject(i));
			// isInstance is false for null, so messages that processMessage turns into null are
			// dropped too.
			if (type.isInstance(item)) {
				items.add(type.cast(item));
			}
		}
		return items;
	}

	// ---------------------------------------------------------------------------------------
	// Static calls against the server's HTTP API
	// ---------------------------------------------------------------------------------------

	/**
	 * The server's base url, without a trailing slash.
	 */
	public static String serverUrl(Context context) {
		return context.getString(R.string.commotion_server_url);
	}

	/**
	 * Percent-encodes one path segment or query value (a space becomes %20).
	 */
	private static String encode(String value) {
		// Null becomes "", so with no station key stationPath ends in "/stations/".
		if (value == null) {
			return "";
		}
		try {
			// URLEncoder does form encoding and first turns a literal plus into %2B, so only
			// spaces are replaced: "a b+c" → "a+b%2Bc" → "a%20b%2Bc".
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException ex) {
			// Every Java platform must support UTF-8, so this branch is not reached.
			return value;
		}
	}

	/**
	 * The station key is read on each call, so requests follow a station change at once.
	 */
	private static String stationPath(Context context) {
		return serverUrl(context) + "/stations/" + encode(Settings.getSessionStationKey(context));
	}

	private static JSONObject jsonObject(Object... keysAndValues) {
		JSONObject jso = new JSONObject();
		try {
			// Keys and values alternate; a trailing key without a value is ignored. ("a", null,
			// "b") gives {"a":""}.
			for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
				Object value = keysAndValues[i + 1];
				// put with a null value removes the key, so null is sent as "" instead.
				jso.put((String) keysAndValues[i], (value != null) ? value : "");
			}
		} catch (JSONException ex) {
			Log.e(TAG, "JSON body not built", ex);
		}
		return jso;
	}

	/**
	 * POST /users {publicKey,caption,avatar,station} with the caption and avatar stored in
	 * Settings.
	 */
	public static void provisionUser(final Context context) {
		ThreadPool.startProcess(new Runnable() {
			@Override
			public void run() {
				JSONObject body = jsonObject(
						"publicKey", UniqueId.getPublicKey(context),
						"caption", Settings.getActiveUserCaption(context),
						"avatar", Settings.getUserAvatarUrl(context),
						"station", Settings.getSessionStationKey(context));
				HttpClientHelper.postJson(serverUrl(context) + "/users", body);
			}
		});
	}

	/**
	 * Stores the caption and avatar in Settings, then provisions the user with them.
	 */
	public static void provisionUser(Context context, String name, String avatarUrl) {
		// Stored first, since provisionUser(context) reads both from Settings.
		Settings.setActiveUserCaption(context, name);
		Settings.setUserAvatarUrl(context, avatarUrl);
		provisionUser(context);
	}

	/**
	 * GET /stations/KEY/nowplaying. The callback is made only when a song comes back.
	 */
	public static void getNowPlayingAsync(final Context context, final IGetNowPlaying callback) {
		ThreadPool.startProcess(new Runnable() {
			@Override
			public void run() {
				Object json = HttpClientHelper.getJson(stationPath(context) + "/nowplaying");
				if (json instanceof JSONObject) {
					StreamItem item = StreamItem.processMessage(context, (JSONObject) json);
					// No callback for anything but a song, null included.
					if (item instanceof StreamItemSong) {
						callback.nowPlayingComplete(item);
					}
				}
			}
		});
	}

	/**
	 * GET /stations/KEY/playlist?since=SECONDS: the songs older than since, newest first (an empty
	 * list when the request fails).
	 */
	public static void getPlayListDataAsync(final Context context, final String since, final IGetPlayListDataAsync callback) {
		ThreadPool.startProcess(new Runnable() {
			@Override
			public void run() {
				Object json = HttpClientHelper.getJson(stationPath(context) + "/playlist?since=" + encode(since));
				ArrayList<StreamItemSong> songs = new ArrayList<StreamItemSong>();
				if (json instanceof JSONArray) {
					songs = processMessages(context, (JSONArray) json, StreamItemSong.class);
				}
				callback.onPlaylistRetrieved(songs);
			}
		});
	}

	/**
	 * GET /streams/UUID/replies: the shouts that answer the message (an empty list when the
	 * request fails).
	 */
	public static void getRepliesForMessageUuidAsync(final Context context, final String messageUuid, final IGetRepliesForMessageUuid callback) {
		ThreadPool.startProcess(new Runnable() {
			@Override
			public void run() {
				Object json = HttpClientHelper.getJson(serverUrl(context) + "/streams/" + encode(messageUuid) + "/replies");
				ArrayList<StreamItemShout> replies = new ArrayList<StreamItemShout>();
				if (json instanceof JSONArray) {
					replies = processMessages(context, (JSONArray) json, StreamItemShout.class);
				}
				callback.repliesComplete(replies);
			}
		});
	}

	/**
	 * GET /users/PUBLICKEY?endpointid=ID: {caption,avatar,network,recent:[messages]}. The callback
	 * is made only when a profile comes back.
	 */
	public static void getUserProfileAsync(final Context context, final String publicKey, final String endpointId, final IGetUserProfileAsync callback) {
		ThreadPool.startProcess(new Runnable() {
			@Override
			public void run() {
				String url = serverUrl(context) + "/users/" + encode(publicKey);
				// Without an endpoint id the query is left off.
				if (endpointId != null) {
					url += "?endpointid=" + encode(endpointId);
				}
				Object json = HttpClientHelper.getJson(url);
				if (!(json instanceof JSONObject)) {
					return;
				}
				JSONObject jso = (JSONObject) json;
				UserProfile profile = new UserProfile();
				profile.caption = jso.optString("caption");
				profile.avatarUrl = jso.optString("avatar");
				profile.network = jso.optString("network");
				profile.recentActivity = processMessages(context, jso.optJSONArray("recent"), StreamItem.class);
				callback.profileComplete(profile);
			}
		});
	}

	/**
	 * GET /artists?name=NAME. The callback always comes, with null for an unknown artist or a
	 * failed request.
	 */
	public static void getArtistBioAsync(final Context context, final String artistName, final IGetArtistBio callback) {
		ThreadPool.startProcess(new Runnable() {
			@Override
			public void run() {
				Object json = HttpClientHelper.getJson(serverUrl(context) + "/artists?name=" + encode(artistName));
				ArtistBio bio = null;
				if (json instanceof JSONObject) {
					bio = ArtistBio.fromJson((JSONObject) json);
				}
				callback.artistComplete(bio);
			}
		});
	}

	/**
	 * POST /songs/SONGUUID/vote {publicKey,up,streamUuid} → {score}. The callback is made only when
	 * the vote is counted.
	 */
	public static void songVoteAsync(final Context context, final String songUuid, final boolean up, final String streamUuid, final ISongVote callback) {
		ThreadPool.startProcess(new Runnable() {
			@Override
			public void run() {
				JSONObject body = jsonObject(
						"publicKey", UniqueId.getPublicKey(context),
						"up", up,
						"streamUuid", streamUuid);
				JSONObject answer = HttpClientHelper.postJson(serverUrl(context) + "/songs/" + encode(songUuid) + "/vote", body);
				if (answer != null) {
					// optInt gives 0 when the answer has no score.
					callback.voteComplete(answer.optInt("score"));
				}
			}
		});
	}

	/**
	 * POST /users/PUBLICKEY/subscriptions {id,subscribed}.
	 */
	public static void setUserSubscriptionsAsync(final Context context, final String subscriptionId, final boolean subscribed) {
		ThreadPool.startProcess(new Runnable() {
			@Override
			public void run() {
				JSONObject body = jsonObject("id", subscriptionId, "subscribed", subscribed);
				HttpClientHelper.postJson(serverUrl(context) + "/users/" + encode(UniqueId.getPublicKey(context)) + "/subscriptions", body);
			}
		});
	}

	/**
	 * POST /ads/ADUUID/view {publicKey,streamUuid}.
	 */
	public static void recordAdView(Context context, String adUuid, String streamUuid) {
		recordAd(context, adUuid, streamUuid, "view");
	}

	/**
	 * POST /ads/ADUUID/click {publicKey,streamUuid}.
	 */
	public static void recordAdClick(Context context, String adUuid, String streamUuid) {
		recordAd(context, adUuid, streamUuid, "click");
	}

	private static void recordAd(final Context context, final String adUuid, final String streamUuid, final String action) {
		ThreadPool.startProcess(new Runnable() {
			@Override
			public void run() {
				JSONObject body = jsonObject("publicKey", UniqueId.getPublicKey(context), "streamUuid", streamUuid);
				// action is "view" or "click", used as the last path segment.
				HttpClientHelper.postJson(serverUrl(context) + "/ads/" + encode(adUuid) + "/" + action, body);
			}
		});
	}

	/**
	 * POST /stations/KEY/shouts {publicKey,msg,parentstreamuuid,media} → the new shout message,
	 * handed over as an item (null on failure). Null parent and media are sent as "".
	 */
	public static void postShoutAsync(final Context context, final String message, final String parentStreamUuid, final String mediaUrl, final IPostShout callback) {
		ThreadPool.startProcess(new Runnable() {
			@Override
			public void run() {
				JSONObject body = jsonObject(
						"publicKey", UniqueId.getPublicKey(context),
						"msg", message,
						"parentstreamuuid", parentStreamUuid,
						"media", mediaUrl);
				// The shout goes to the station stored when the request runs, not when it was
				// asked for.
				JSONObject answer = HttpClientHelper.postJson(stationPath(context) + "/shouts", body);
				StreamItem item = null;
				if (answer != null) {
					item = StreamItem.processMessage(context, answer);
				}
				callback.shoutPosted(item);
			}
		});
	}

	/**
	 * POST /media with the clip's bytes → {url}; the callback gets the url (null on failure).
	 */
	public static void uploadMediaAsync(final Context context, final String filePath, final IUploadMedia callback) {
		ThreadPool.startProcess(new Runnable() {
			@Override
			public void run() {
				String url = null;
				try {
					// audio/mp4 is the container of AudioRecorder's .m4a clips.
					JSONObject answer = HttpClientHelper.postBytes(serverUrl(context) + "/media", readFile(filePath), "audio/mp4");
					if (answer != null) {
						// optString gives "", not null, when the answer has no url.
						url = answer.optString("url");
					}
				} catch (IOException ex) {
					Log.e(TAG, "Media not read: " + filePath, ex);
				}
				// Made in every case, a read failure included.
				callback.uploadComplete(url);
			}
		});
	}

	private static byte[] readFile(String filePath) throws IOException {
		// The whole clip is held in memory before it is sent.
		InputStream in = new FileInputStream(new File(filePath));
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int read;
			while ((read = in.read(chunk)) != -1) {
				buffer.write(chunk, 0, read);
			}
			return buffer.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * POST /devices {publicKey,token} → {endpointArn}. Blocks; returns the ARN or null.
	 */
	public static String registerDeviceForPush(Context context, String token) {
		JSONObject body = jsonObject("publicKey", UniqueId.getPublicKey(context), "token", token);
		JSONObject answer = HttpClientHelper.postJson(serverUrl(context) + "/devices", body);
		// Gives "" when the answer lacks endpointArn; AmazonSnsRegistration treats that like null.
		return (answer != null) ? answer.optString("endpointArn") : null;
	}

	public static void debugLogDump(String tag, String message) {
		Log.d(tag, message);
	}
}
