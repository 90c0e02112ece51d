/*
 * Part of the stand-in for the app's own backend (which cannot be had); serves this machine only.
 * It also stands in for Twitter under /twitter/, answering the calls twitter4j 4.0.7 makes once its
 * twitter4j.* system properties point here: oauth/request_token, oauth/authenticate (the data file's
 * account signs in at once), oauth/access_token, 1.1/users/show.json, and the status update without an
 * image (statuses/update.json) or with one (statuses/update_with_media.json, multipart).
 * Signatures are not checked.
 */
package com.be.commotion.server;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Keeps the callbacks of pending sign-ins and every status posted.
 */
class TwitterStandIn {
	private final CommotionServer server;
	private final Map<String, String> callbacks = new HashMap<String, String>();
	private final List<JSONObject> tweets = new ArrayList<JSONObject>();
	private long nextId = 1000;

	TwitterStandIn(CommotionServer server) {
		this.server = server;
	}

	synchronized List<JSONObject> tweets() {
		return new ArrayList<JSONObject>(tweets);
	}

	synchronized void serve(HttpExchange ex, String path, Map<String, String> query, byte[] body) throws Exception {
		Map<String, String> form = new HashMap<String, String>(query);
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data"))
			parts(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), form, files);
		else
			form.putAll(CommotionServer.form(new String(body, StandardCharsets.UTF_8)));
		JSONObject account = server.data.getJSONObject("twitter");
		String userId = account.optString("id");

		if (path.equals("oauth/request_token")) {
			String token = "req-" + UUID.randomUUID();
			callbacks.put(token, form.containsKey("oauth_callback") ? form.get("oauth_callback") : oauthHeader(ex, "oauth_callback"));
			text(ex, "oauth_token=" + token + "&oauth_token_secret=req-secret&oauth_callback_confirmed=true");
		} else if (path.equals("oauth/authenticate") || path.equals("oauth/authorize")) {
			String token = query.get("oauth_token");
			String callback = callbacks.get(token);
			if (callback == null) {
				CommotionServer.send(ex, 404, "text/plain", "unknown oauth_token".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String enc = URLEncoder.encode(token, "UTF-8");
			ex.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?")
					+ "oauth_token=" + enc + "&oauth_verifier=verifier-" + enc);
			ex.sendResponseHeaders(302, -1);
			ex.close();
		} else if (path.equals("oauth/access_token")) {
			// Any request token or verifier yields the data file's account here, where Twitter
			// rejects an unknown or already-used request token or a wrong verifier.
			text(ex, "oauth_token=" + userId + "-access&oauth_token_secret=access-secret&user_id=" + userId
					+ "&screen_name=" + URLEncoder.encode(account.optString("screenName"), "UTF-8"));
		} else if (path.endsWith("users/show.json") || path.endsWith("account/verify_credentials.json")) {
			json(ex, user(account));
		} else if (path.endsWith("statuses/update.json") || path.endsWith("statuses/update_with_media.json")) {
			byte[] image = files.containsKey("media[]") ? files.get("media[]") : files.get("media");
			// No length or duplicate check is made, so a repeated or over-long status is accepted
			// and stored, where Twitter answers with an error.
			JSONObject tweet = new JSONObject();
			tweet.put("text", form.get("status"));
			tweet.put("image", image != null);
			tweet.put("imageBytes", image == null ? 0 : image.length);
			tweets.add(tweet);
			long id = nextId++;
			JSONObject status = new JSONObject();
			status.put("id", id);
			status.put("id_str", String.valueOf(id));
			status.put("text", form.get("status"));
			status.put("created_at", date(new Date()));
			status.put("source", "web");
			status.put("truncated", false);
			status.put("favorited", false);
			status.put("retweeted", false);
			status.put("user", user(account));
			json(ex, status);
		} else {
			CommotionServer.send(ex, 404, "application/json", "{\"errors\":[{\"code\":34}]}".getBytes(StandardCharsets.UTF_8));
		}
	}

	private JSONObject user(JSONObject account) throws Exception {
		JSONObject user = new JSONObject();
		user.put("id", account.getLong("id"));
		user.put("id_str", account.optString("id"));
		user.put("name", account.optString("name"));
		user.put("screen_name", account.optString("screenName"));
		user.put("profile_image_url", account.optString("profileImageUrl"));
		user.put("profile_image_url_https", account.optString("profileImageUrl"));
		// The creation date is fixed at the epoch and the follower and friend counts at zero,
		// where Twitter reports the account's real values.
		user.put("created_at", date(new Date(0)));
		user.put("followers_count", 0);
		user.put("friends_count", 0);
		user.put("statuses_count", tweets.size());
		user.put("protected", false);
		user.put("verified", false);
		user.put("lang", "en");
		return user;
	}

	private static String date(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	/** A parameter of the OAuth Authorization header, or null. */
	private static String oauthHeader(HttpExchange ex, String name) throws Exception {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(auth == null ? "" : auth);
		return m.find() ? java.net.URLDecoder.decode(m.group(1), "UTF-8") : null;
	}

	/** Splits a multipart/form-data body into text fields and files. */
	private static void parts(byte[] body, String boundary, Map<String, String> form, Map<String, byte[]> files) {
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split(Pattern.quote("--" + boundary))) {
			int split = part.indexOf("\r\n\r\n");
			Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
			if (!m.find())
				continue;
			String value = part.substring(split + 4);
			if (value.endsWith("\r\n"))
				value = value.substring(0, value.length() - 2);
			if (part.substring(0, split).contains("filename="))
				files.put(m.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
			else
				form.put(m.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
	}

	private static void text(HttpExchange ex, String s) throws Exception {
		CommotionServer.send(ex, 200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	private static void json(HttpExchange ex, JSONObject o) throws Exception {
		CommotionServer.send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
	}
}
