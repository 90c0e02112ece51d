/*
 * Stands in for the app's own backend, which cannot be had: a small in-memory server that serves
 * this machine only (127.0.0.1). HTTP (the JDK's server) for the app's calls, a socket (Java-WebSocket)
 * that relays each station's new messages, and a stand-in for Twitter's sign-in and posting
 * (TwitterStandIn). Its stations, splash screens, artist bios and Twitter account come from its data
 * file, where "{server}" becomes this server's own address.
 */
package com.be.commotion.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server; start() loads the data file and listens, stop() closes both ports. Everything it
 * keeps lives in memory and is gone after stop().
 */
public class CommotionServer {
	static final String HOST = "127.0.0.1";
	private static final Object SENT = new Object();

	private final int httpPort;
	private final int socketPort;
	private final Path dataFile;
	private final String base;
	JSONObject data;
	private HttpServer http;
	private Relay relay;
	private ExecutorService pool;
	private volatile boolean running;
	private final TwitterStandIn twitter = new TwitterStandIn(this);

	// station key -> its messages, newest first
	private final Map<String, List<JSONObject>> streams = new HashMap<String, List<JSONObject>>();
	private final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
	private final Map<String, Set<String>> subscriptions = new HashMap<String, Set<String>>();
	// song uuid -> {ups, downs}; ad uuid -> {views, clicks}
	private final Map<String, int[]> votes = new HashMap<String, int[]>();
	private final Map<String, int[]> ads = new HashMap<String, int[]>();
	private final Map<String, byte[]> media = new HashMap<String, byte[]>();
	private final Map<WebSocket, String> sockets = new HashMap<WebSocket, String>();

	public CommotionServer(int httpPort, int socketPort, Path dataFile) {
		this.httpPort = httpPort;
		this.socketPort = socketPort;
		this.dataFile = dataFile;
		this.base = "http://" + HOST + ":" + httpPort;
	}

	/** Args (optional): httpPort socketPort secondsToLive; defaults 8080 8081 600. */
	public static void main(String[] args) throws Exception {
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		int socketPort = args.length > 1 ? Integer.parseInt(args[1]) : 8081;
		int seconds = args.length > 2 ? Integer.parseInt(args[2]) : 600;
		Path data = Paths.get(System.getProperty("commotion.data", "stubs/server/data.json"));
		CommotionServer server = new CommotionServer(httpPort, socketPort, data);
		server.start();
		System.out.println("Commotion stand-in server: " + server.url() + " and ws://" + HOST + ":" + socketPort
				+ "/ for " + seconds + " s");
		Thread.sleep(seconds * 1000L);
		server.stop();
		System.exit(0);
	}

	public void start() throws Exception {
		String text = new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8).replace("{server}", base);
		data = new JSONObject(text);
		JSONArray stations = data.getJSONArray("stations");
		for (int i = 0; i < stations.length(); i++)
			streams.put(stations.getJSONObject(i).getString("stationKey"), new ArrayList<JSONObject>());
		running = true;
		pool = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "commotion-http");
				t.setDaemon(true);
				return t;
			}
		});
		http = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		http.setExecutor(pool);
		http.start();
		relay = new Relay(new InetSocketAddress(HOST, socketPort));
		relay.start();
		// Java-WebSocket 1.3.0 binds on its own thread and has no onStart: wait until it listens or fails.
		for (int i = 0; ; i++) {
			ServerSocketChannel channel = (ServerSocketChannel) relayField("server");
			if (relay.failure != null || i > 200) {
				stop();
				throw new IOException("socket port " + socketPort + " not available", relay.failure);
			}
			if (channel != null && channel.socket().isBound() && relayField("selector") != null)
				break;
			Thread.sleep(25);
		}
	}

	public void stop() {
		running = false;
		if (http != null)
			http.stop(0);
		if (relay != null) {
			List<WebSocket> open;
			synchronized (this) {
				open = new ArrayList<WebSocket>(sockets.keySet());
			}
			try {
				relay.stop();
				// 1.3.0 leaves its selector open, which keeps the closed channels (the port too) open.
				Selector selector = (Selector) relayField("selector");
				if (selector != null)
					selector.close();
				for (WebSocket conn : open)
					((WebSocketImpl) conn).channel.close();
			} catch (Exception ignored) {
			}
		}
		if (pool != null)
			pool.shutdownNow();
	}

	private Object relayField(String name) throws Exception {
		Field f = WebSocketServer.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(relay);
	}

	/** This server's http address, e.g. http://127.0.0.1:8080 (no trailing slash). */
	public String url() {
		return base;
	}

	/** What the stand-in Twitter account posted: {text, image (boolean), imageBytes}, oldest first. */
	public List<JSONObject> tweets() {
		return twitter.tweets();
	}

	public synchronized int adViews(String adUuid) {
		return ads.containsKey(adUuid) ? ads.get(adUuid)[0] : 0;
	}

	public synchronized int adClicks(String adUuid) {
		return ads.containsKey(adUuid) ? ads.get(adUuid)[1] : 0;
	}

	/** Copies of a station's messages, newest first. */
	public synchronized List<JSONObject> messages(String stationKey) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject m : streams.get(stationKey))
			out.add(new JSONObject(m.toString()));
		return out;
	}

	public synchronized Set<String> subscriptions(String publicKey) {
		Set<String> set = subscriptions.get(publicKey);
		return set == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(set);
	}

	/** The station's side, as POST /admin/stations/{key}/{kind}: kind is song, ad, nugget or djchat. */
	public synchronized JSONObject post(String stationKey, String kind, JSONObject fields) throws Exception {
		JSONObject station = station(stationKey);
		if (station == null)
			return null;
		JSONObject d = new JSONObject();
		int type;
		if (kind.equals("song")) {
			type = 2;
			d.put("songtitle", fields.optString("title"));
			d.put("songartist", fields.optString("artist"));
			d.put("songartwork", fields.optString("artwork"));
			d.put("songuuid", UUID.randomUUID().toString());
			d.put("songitunespreview", fields.optString("preview"));
			d.put("score", 0);
		} else if (kind.equals("ad")) {
			type = 1;
			d.put("aduuid", fields.optString("aduuid", UUID.randomUUID().toString()));
			d.put("caption", fields.optString("caption"));
			d.put("msg", fields.optString("msg"));
			d.put("image", fields.optString("image"));
			d.put("url", fields.optString("url"));
		} else if (kind.equals("nugget")) {
			type = 5;
			d.put("msg", fields.optString("msg"));
		} else if (kind.equals("djchat")) {
			type = 4;
			d = shoutDetail(station.optString("stationTitle"), fields.optString("msg"), station.optString("aboutUsLogoUrl"), "", "", null);
		} else {
			return null;
		}
		JSONObject m = message(type, "", "", d);
		if (type == 2)
			d.put("streamuuid", m.getString("streamuuid"));
		return publish(stationKey, m);
	}

	/** Removes a message and relays {"type":"deleteStream","streamuuid":...}; null when unknown. */
	public synchronized JSONObject delete(String streamUuid) throws Exception {
		for (Map.Entry<String, List<JSONObject>> e : streams.entrySet()) {
			for (JSONObject m : e.getValue()) {
				if (m.optString("streamuuid").equals(streamUuid)) {
					e.getValue().remove(m);
					JSONObject del = new JSONObject();
					del.put("type", "deleteStream");
					del.put("streamuuid", streamUuid);
					relay(e.getKey(), del.toString());
					return del;
				}
			}
		}
		return null;
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.startsWith("/twitter/")) {
				twitter.serve(ex, path.substring(9), q, body);
				return;
			}
			Object out = route(ex, ex.getRequestMethod(), path.substring(1).split("/"), q, body);
			if (out == SENT)
				return;
			if (out == null) {
				send(ex, 404, "application/json", "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String text;
			synchronized (this) {
				text = out.toString();
			}
			send(ex, 200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			try {
				send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private Object route(HttpExchange ex, String method, String[] p, Map<String, String> q, byte[] body) throws Exception {
		boolean get = method.equals("GET"), post = method.equals("POST");
		int n = p.length;
		String first = p[0];
		JSONObject in = post && body.length > 0 && !first.equals("media")
				? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
		if (get && n == 1 && first.equals("config"))
			return config();
		if (n == 3 && first.equals("stations")) {
			if (get && p[2].equals("nowplaying"))
				return nowPlaying(p[1]);
			if (get && p[2].equals("playlist"))
				return playlist(p[1], q.get("since"));
			if (post && p[2].equals("shouts"))
				return shout(p[1], in);
		}
		if (get && n == 3 && first.equals("streams") && p[2].equals("replies"))
			return replies(p[1]);
		if (first.equals("users")) {
			if (post && n == 1)
				return provision(in);
			if (get && n == 2)
				return profile(p[1]);
			if (post && n == 3 && p[2].equals("subscriptions"))
				return subscribe(p[1], in);
		}
		if (post && n == 1 && first.equals("devices"))
			return device(in);
		if (get && n == 1 && first.equals("artists"))
			return artist(q.get("name"));
		if (post && n == 3 && first.equals("songs") && p[2].equals("vote"))
			return vote(p[1], in);
		if (post && n == 3 && first.equals("ads"))
			return adCount(p[1], p[2]);
		if (post && n == 1 && first.equals("media"))
			return upload(body);
		if (get && n == 2 && first.equals("media")) {
			byte[] bytes;
			synchronized (this) {
				bytes = media.get(name(p[1]));
			}
			return file(ex, bytes, p[1]);
		}
		if (get && n == 2 && (first.equals("img") || first.equals("pages"))) {
			Path f = dataFile.toAbsolutePath().getParent().resolve(first).resolve(name(p[1]));
			return file(ex, Files.isRegularFile(f) ? Files.readAllBytes(f) : null, p[1]);
		}
		if (get && n == 1 && first.equals("stream.pls")) {
			String pls = "[playlist]\nNumberOfEntries=1\nFile1=" + base + "/stream\nTitle1=Commotion stand-in stream\nLength1=-1\nVersion=2\n";
			send(ex, 200, "audio/x-scpls", pls.getBytes(StandardCharsets.UTF_8));
			return SENT;
		}
		if (get && n == 1 && first.equals("stream"))
			return audio(ex);
		if (n == 4 && post && first.equals("admin") && p[1].equals("stations"))
			return post(p[2], p[3], in);
		if (n == 3 && method.equals("DELETE") && first.equals("admin") && p[1].equals("streams"))
			return delete(p[2]);
		return null;
	}

	private synchronized JSONObject config() throws Exception {
		JSONObject c = new JSONObject();
		c.put("stations", data.getJSONArray("stations"));
		c.put("splash", data.optJSONArray("splash"));
		return c;
	}

	private synchronized JSONObject nowPlaying(String station) {
		List<JSONObject> list = streams.get(station);
		if (list != null)
			for (JSONObject m : list)
				if (m.optInt("streamtypeid") == 2)
					return m;
		return null;
	}

	/** Songs older than since, newest first, up to 20; no since, or one after now, starts from the newest. */
	private synchronized JSONArray playlist(String station, String since) {
		List<JSONObject> list = streams.get(station);
		if (list == null)
			return null;
		long now = System.currentTimeMillis() / 1000;
		long before = since == null || since.equals("") ? now + 1 : Long.parseLong(since);
		JSONArray out = new JSONArray();
		for (JSONObject m : list)
			if (m.optInt("streamtypeid") == 2 && (before > now || m.optLong("timestamp") < before) && out.length() < 20)
				out.put(m);
		return out;
	}

	private synchronized JSONObject shout(String station, JSONObject in) throws Exception {
		if (!streams.containsKey(station))
			return null;
		String key = in.optString("publicKey");
		JSONObject user = user(key);
		String parentUuid = in.optString("parentstreamuuid");
		JSONObject parent = null;
		for (List<JSONObject> list : streams.values())
			for (JSONObject m : list)
				if (!parentUuid.equals("") && m.optString("streamuuid").equals(parentUuid))
					parent = m;
		JSONObject d = shoutDetail(user.optString("caption"), in.optString("msg"), user.optString("avatar"),
				user.optString("network"), in.optString("media"), parent == null ? null : parent.optJSONObject("detail"));
		return publish(station, message(3, key, parentUuid, d));
	}

	private static JSONObject shoutDetail(String caption, String msg, String avatar, String network, String mediaUrl, JSONObject parent) throws Exception {
		JSONObject d = new JSONObject();
		d.put("caption", caption);
		d.put("msg", msg);
		d.put("avatar", avatar);
		d.put("network", network);
		d.put("media", mediaUrl);
		d.put("thumbnail", "");
		d.put("video", "");
		d.put("replycontext", parent == null ? "" : parent.optString("msg"));
		d.put("replycaption", parent == null ? "" : parent.optString("caption"));
		return d;
	}

	/** Shouts answering uuid, newest first. */
	private synchronized JSONArray replies(String uuid) {
		JSONArray out = new JSONArray();
		for (List<JSONObject> list : streams.values())
			for (int i = 0; i < list.size(); i++)
				if (list.get(i).optInt("streamtypeid") == 3 && list.get(i).optString("parentstreamuuid").equals(uuid))
					out.put(list.get(i));
		return out;
	}

	private synchronized JSONObject provision(JSONObject in) throws Exception {
		JSONObject user = user(in.optString("publicKey"));
		for (String k : new String[] { "caption", "avatar", "network", "station" })
			if (in.has(k))
				user.put(k, in.optString(k));
		users.put(user.getString("publicKey"), user);
		return user;
	}

	/** The provisioned user, or a blank one (not kept) for an unknown key. */
	private JSONObject user(String key) throws Exception {
		JSONObject user = users.get(key);
		if (user == null) {
			user = new JSONObject();
			user.put("publicKey", key);
			user.put("caption", "");
			user.put("avatar", "");
			user.put("network", "android");
			user.put("endpointid", "");
		}
		return user;
	}

	private synchronized JSONObject profile(String key) throws Exception {
		JSONObject user = user(key);
		JSONObject out = new JSONObject();
		out.put("caption", user.optString("caption"));
		out.put("avatar", user.optString("avatar"));
		out.put("network", user.optString("network"));
		List<JSONObject> recent = new ArrayList<JSONObject>();
		for (List<JSONObject> list : streams.values())
			for (JSONObject m : list)
				if (m.optString("userpublickey").equals(key))
					recent.add(m);
		Collections.sort(recent, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(b.optLong("timestamp"), a.optLong("timestamp"));
			}
		});
		JSONArray items = new JSONArray();
		for (int i = 0; i < recent.size() && i < 20; i++)
			items.put(recent.get(i));
		out.put("recent", items);
		return out;
	}

	private synchronized JSONObject subscribe(String key, JSONObject in) throws Exception {
		Set<String> set = subscriptions.get(key);
		if (set == null)
			subscriptions.put(key, set = new LinkedHashSet<String>());
		if (in.optBoolean("subscribed"))
			set.add(in.optString("id"));
		else
			set.remove(in.optString("id"));
		JSONArray ids = new JSONArray();
		for (String id : set)
			ids.put(id);
		JSONObject out = new JSONObject();
		out.put("subscriptions", ids);
		return out;
	}

	/** Stands in for the push (SNS) registration: the token gets an endpoint name of its own. */
	private synchronized JSONObject device(JSONObject in) throws Exception {
		String arn = "arn:commotion:local:endpoint/"
				+ UUID.nameUUIDFromBytes(in.optString("token").getBytes(StandardCharsets.UTF_8));
		if (users.containsKey(in.optString("publicKey")))
			users.get(in.optString("publicKey")).put("endpointid", arn);
		JSONObject out = new JSONObject();
		out.put("endpointArn", arn);
		return out;
	}

	private synchronized JSONObject artist(String name) throws Exception {
		JSONArray artists = data.optJSONArray("artists");
		for (int i = 0; name != null && artists != null && i < artists.length(); i++)
			if (artists.getJSONObject(i).optString("name").equalsIgnoreCase(name.trim()))
				return artists.getJSONObject(i);
		return null;
	}

	/** Each POST counts; score = 100 * (ups - downs) / (ups + downs), kept on the song too. */
	private synchronized JSONObject vote(String songUuid, JSONObject in) throws Exception {
		String station = null;
		JSONObject song = null;
		for (Map.Entry<String, List<JSONObject>> e : streams.entrySet())
			for (JSONObject m : e.getValue())
				if (song == null && m.optInt("streamtypeid") == 2 && m.getJSONObject("detail").optString("songuuid").equals(songUuid)) {
					song = m.getJSONObject("detail");
					station = e.getKey();
				}
		if (song == null)
			return null;
		boolean isUp = in.optBoolean("up");
		int[] count = votes.get(songUuid);
		if (count == null)
			votes.put(songUuid, count = new int[2]);
		count[isUp ? 0 : 1]++;
		int score = 100 * (count[0] - count[1]) / (count[0] + count[1]);
		song.put("score", score);

		JSONObject user = user(in.optString("publicKey"));
		JSONObject voter = new JSONObject();
		voter.put("avatar", user.optString("avatar"));
		voter.put("caption", user.optString("caption"));
		JSONObject d = new JSONObject();
		d.put("voted", isUp ? 1 : -1);
		d.put("user", voter);
		d.put("song", new JSONObject(song.toString()));
		publish(station, message(6, user.optString("publicKey"), "", d));

		JSONObject out = new JSONObject();
		out.put("score", score);
		return out;
	}

	private synchronized JSONObject adCount(String adUuid, String kind) throws Exception {
		if (!kind.equals("view") && !kind.equals("click"))
			return null;
		int[] count = ads.get(adUuid);
		if (count == null)
			ads.put(adUuid, count = new int[2]);
		count[kind.equals("view") ? 0 : 1]++;
		JSONObject out = new JSONObject();
		out.put("views", count[0]);
		out.put("clicks", count[1]);
		return out;
	}

	/** Keeps the clip's bytes under a new name. */
	private synchronized JSONObject upload(byte[] body) throws Exception {
		String name = UUID.randomUUID() + ".m4a";
		media.put(name, body);
		JSONObject out = new JSONObject();
		out.put("url", base + "/media/" + name);
		return out;
	}

	/** Audio-ish bytes, a block every 250 ms, until the listener hangs up or a minute passes. */
	private Object audio(HttpExchange ex) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "audio/aac");
		ex.sendResponseHeaders(200, 0);
		OutputStream out = ex.getResponseBody();
		byte[] block = new byte[4096];
		long end = System.currentTimeMillis() + 60000;
		try {
			while (running && System.currentTimeMillis() < end) {
				out.write(block);
				out.flush();
				Thread.sleep(250);
			}
		} catch (Exception hungUp) {
		}
		return SENT;
	}

	private Object file(HttpExchange ex, byte[] bytes, String name) throws IOException {
		if (bytes == null)
			return null;
		name = name(name);
		String type = name.endsWith(".png") ? "image/png" : name.endsWith(".html")
				? "text/html; charset=utf-8" : name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".m4a") ? "audio/mp4" : "application/octet-stream";
		send(ex, 200, type, bytes);
		return SENT;
	}

	/** A file name without the ":iphone"-style size suffix the app may add. */
	private static String name(String s) {
		return s.contains(":") ? s.substring(0, s.indexOf(':')) : s;
	}

	private JSONObject station(String key) throws Exception {
		JSONArray stations = data.getJSONArray("stations");
		for (int i = 0; i < stations.length(); i++)
			if (stations.getJSONObject(i).optString("stationKey").equals(key))
				return stations.getJSONObject(i);
		return null;
	}

	private JSONObject message(int type, String userKey, String parent, JSONObject detail) throws Exception {
		JSONObject m = new JSONObject();
		m.put("streamtypeid", type);
		m.put("timestamp", System.currentTimeMillis() / 1000);
		m.put("streamuuid", UUID.randomUUID().toString());
		m.put("userpublickey", userKey);
		m.put("endpointid", userKey.equals("") ? "" : user(userKey).optString("endpointid"));
		m.put("parentstreamuuid", parent);
		m.put("detail", detail);
		return m;
	}

	private synchronized JSONObject publish(String station, JSONObject m) {
		streams.get(station).add(0, m);
		relay(station, m.toString());
		return m;
	}

	private synchronized void relay(String station, String text) {
		for (Map.Entry<WebSocket, String> e : sockets.entrySet())
			if (station.equals(e.getValue()))
				e.getKey().send(text);
	}

	static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0)
			ex.getResponseBody().write(bytes);
		ex.close();
	}

	static Map<String, String> form(String raw) throws IOException {
		Map<String, String> out = new HashMap<String, String>();
		if (raw != null && !raw.equals(""))
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq);
				out.put(URLDecoder.decode(k, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		return out;
	}

	/**
	 * The socket: {socket url}?station=KEY&publicKey=KEY gets {"type":"joined"}, then
	 * {"type":"bootstrap","items":[up to 50 recent messages, newest first]}, then each new message.
	 */
	private class Relay extends WebSocketServer {
		volatile Exception failure;

		// A concurrent set, so that a closing connection is removed without the lock that 1.3.0's stop()
		// holds while it closes each one (the two wait on each other otherwise).
		Relay(InetSocketAddress address) {
			super(address, WebSocketServer.DECODERS, null, new CopyOnWriteArraySet<WebSocket>());
		}

		@Override
		protected boolean removeConnection(WebSocket conn) {
			return connections().remove(conn);
		}

		public void onOpen(WebSocket conn, ClientHandshake handshake) {
			try {
				String resource = handshake.getResourceDescriptor();
				String station = form(resource.contains("?") ? resource.substring(resource.indexOf('?') + 1) : "").get("station");
				synchronized (CommotionServer.this) {
					sockets.put(conn, station);
					conn.send("{\"type\":\"joined\"}");
					JSONArray items = new JSONArray();
					List<JSONObject> list = streams.get(station);
					for (int i = 0; list != null && i < list.size() && i < 50; i++)
						items.put(list.get(i));
					JSONObject bootstrap = new JSONObject();
					bootstrap.put("type", "bootstrap");
					bootstrap.put("items", items);
					conn.send(bootstrap.toString());
				}
			} catch (Exception e) {
				conn.close(1011);
			}
		}

		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			synchronized (CommotionServer.this) {
				sockets.remove(conn);
			}
		}

		public void onMessage(WebSocket conn, String message) {
		}

		public void onError(WebSocket conn, Exception ex) {
			if (conn == null)
				failure = ex;
		}
	}
}
