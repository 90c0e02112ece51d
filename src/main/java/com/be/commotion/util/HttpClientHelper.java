package com.be.commotion.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Blocking HTTP helpers over HttpURLConnection: image downloads and JSON requests. Every failure
 * (bad url, network error, an answer outside 2xx, unreadable body) gives null.
 */
public class HttpClientHelper {
	private static final String TAG = "Commotion Http";

	public interface IDownloadImage {
		void imageDownloaded(Bitmap image);
	}

	/**
	 * Blocks until the image is read. A failed download or undecodable data gives null.
	 */
	public static Bitmap downloadImage(String url) {
		byte[] data = request("GET", url, null, null);
		return (data != null) ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
	}

	/**
	 * Downloads on a pool thread and hands the result to the callback there (null on failure).
	 * When width is not 0 the image is scaled to it, and to height, or to the aspect ratio when
	 * height is 0.
	 */
	public static void downloadImageAsync(final String url, final int width, final int height, final IDownloadImage callback) {
		ThreadPool.startProcess(new Runnable() {
			@Override
			public void run() {
				Bitmap image = downloadImage(url);
				if (image != null && width != 0) {
					// Keeps the aspect ratio; e.g. a 400x300 image scaled to width 200 gets height
					// 150.
					int newHeight = (height != 0) ? height : Math.round((float) image.getHeight() * width / image.getWidth());
					image = Bitmap.createScaledBitmap(image, width, newHeight, true);
				}
				// Runs on the pool thread, so the callback must move to the main thread before
				// touching views.
				callback.imageDownloaded(image);
			}
		});
	}

	/**
	 * A tokener over the body of a GET, or null when the request fails.
	 */
	public static JSONTokener getHttpGetContent(String url) {
		byte[] body = request("GET", url, null, null);
		return (body != null) ? new JSONTokener(new String(body, StandardCharsets.UTF_8)) : null;
	}

	/**
	 * The parsed body of a GET: a JSONObject or a JSONArray, or null on failure.
	 */
	public static Object getJson(String url) {
		return parse(request("GET", url, null, null));
	}

	/**
	 * POSTs the object as JSON; returns the answer object, or null on failure.
	 */
	public static JSONObject postJson(String url, JSONObject body) {
		// body must not be null.
		return postBytes(url, body.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
	}

	/**
	 * POSTs raw bytes with the given content type; returns the answer as postJson does.
	 */
	public static JSONObject postBytes(String url, byte[] data, String contentType) {
		Object json = parse(request("POST", url, data, contentType));
		// An answer that is a JSON array, not an object, also gives null.
		return (json instanceof JSONObject) ? (JSONObject) json : null;
	}

	private static Object parse(byte[] body) {
		if (body == null) {
			return null;
		}
		try {
			// Only the first JSON value of the body is read.
			return new JSONTokener(new String(body, StandardCharsets.UTF_8)).nextValue();
		} catch (Exception ex) {
			Log.w(TAG, "Unreadable JSON answer: " + ex.getMessage());
			return null;
		}
	}

	/**
	 * Sends one request and returns the body of a 2xx answer, or null.
	 */
	private static byte[] request(String method, String url, byte[] body, String contentType) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// 10 s to connect, then 30 s for each wait on a read.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod(method);
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}
			// Sends the request; the code is checked first because getInputStream throws for error
			// answers.
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300) {
				Log.w(TAG, method + " " + url + " answered " + code);
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int read;
			while ((read = in.read(chunk)) != -1) {
				buffer.write(chunk, 0, read);
			}
			in.close();
			return buffer.toByteArray();
		} catch (Exception ex) {
			Log.w(TAG, method + " " + url + " failed: " + ex);
			return null;
		} finally {
			if (connection != null) {
				// Runs on every path, including failures and non-2xx answers.
				connection.disconnect();
			}
		}
	}
}
