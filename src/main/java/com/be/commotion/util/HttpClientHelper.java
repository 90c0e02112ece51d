package com.be.commotion.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Blocking HTTP helpers over HttpURLConnection: image downloads and JSON requests. Every failure
 * (bad url, network error, an answer outside 2xx, unreadable body) gives null.
 */
public class HttpClientHelper {
	private static final String TAG = "Commotion Http";
	private static final int CONNECT_TIMEOUT_MS = 10000;
	private static final int READ_TIMEOUT_MS = 30000;
	private static final String JSON_TYPE = "application/json; charset=utf-8";

	public interface IDownloadImage {
		void imageDownloaded(Bitmap image);
	}

	/**
	 * Blocks until the image is read. A null url, a failed download or undecodable data gives
	 * null.
	 */
	public static Bitmap downloadImage(String url) {
		if (url == null || url.equals("")) {
			return null;
		}
		HttpURLConnection connection = null;
		try {
			connection = open(url, "GET");
			if (!isSuccess(connection.getResponseCode())) {
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Throwable ex) {
			// OutOfMemoryError from a huge image is caught here too, as a failed download.
			Log.w(TAG, "Image download failed: " + url + " (" + ex + ")");
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Downloads on a pool thread and hands the result to the callback there (null on failure).
	 * When width or height is not 0 the image is scaled to it; when only one is given the other
	 * keeps the aspect ratio.
	 */
	public static void downloadImageAsync(final String url, final int width, final int height, final IDownloadImage callback) {
		ThreadPool.startProcess(new Runnable() {
			@Override
			public void run() {
				Bitmap image = downloadImage(url);
				if (image != null && (width != 0 || height != 0)) {
					image = scale(image, width, height);
				}
				if (callback != null) {
					callback.imageDownloaded(image);
				}
			}
		});
	}

	private static Bitmap scale(Bitmap image, int width, int height) {
		int w = image.getWidth();
		int h = image.getHeight();
		if (w <= 0 || h <= 0) {
			return image;
		}
		int newWidth = width;
		int newHeight = height;
		if (newWidth == 0) {
			newWidth = Math.max(1, Math.round((float) w * newHeight / h));
		} else if (newHeight == 0) {
			newHeight = Math.max(1, Math.round((float) h * newWidth / w));
		}
		return Bitmap.createScaledBitmap(image, newWidth, newHeight, true);
	}

	/**
	 * A tokener over the body of a GET, or null when the request fails.
	 */
	public static JSONTokener getHttpGetContent(String url) {
		String body = getString(url);
		if (body == null) {
			return null;
		}
		return new JSONTokener(body);
	}

	/**
	 * The body of a GET as text, or null when the request fails.
	 */
	public static String getString(String url) {
		return request("GET", url, null, null);
	}

	/**
	 * The parsed body of a GET: a JSONObject or a JSONArray, or null on failure.
	 */
	public static Object getJson(String url) {
		return parse(getString(url));
	}

	/**
	 * POSTs the object as JSON; returns the answer as an object (an empty one for an empty body),
	 * or null on failure or when the answer is not an object.
	 */
	public static JSONObject postJson(String url, JSONObject body) {
		byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
		return asObject(request("POST", url, data, JSON_TYPE));
	}

	/**
	 * POSTs raw bytes with the given content type; returns the JSON answer as postJson does.
	 */
	public static JSONObject postBytes(String url, byte[] data, String contentType) {
		return asObject(request("POST", url, data, contentType));
	}

	/**
	 * The array in a JSON answer: the answer itself when it is an array, else the object's "items"
	 * array, else its first array member; null when there is none.
	 */
	public static JSONArray asArray(Object json) {
		if (json instanceof JSONArray) {
			return (JSONArray) json;
		}
		if (json instanceof JSONObject) {
			JSONObject o = (JSONObject) json;
			JSONArray items = o.optJSONArray("items");
			if (items != null) {
				return items;
			}
			Iterator<String> keys = o.keys();
			while (keys.hasNext()) {
				JSONArray a = o.optJSONArray(keys.next());
				if (a != null) {
					return a;
				}
			}
		}
		return null;
	}

	private static JSONObject asObject(String body) {
		if (body == null) {
			return null;
		}
		if (body.trim().equals("")) {
			return new JSONObject();
		}
		Object json = parse(body);
		return (json instanceof JSONObject) ? (JSONObject) json : null;
	}

	private static Object parse(String body) {
		if (body == null) {
			return null;
		}
		try {
			return new JSONTokener(body).nextValue();
		} catch (Exception ex) {
			Log.w(TAG, "Unreadable JSON answer: " + ex.getMessage());
			return null;
		}
	}

	/**
	 * Sends one request and returns the body text of a 2xx answer, or null.
	 */
	private static String request(String method, String url, byte[] body, String contentType) {
		if (url == null) {
			return null;
		}
		HttpURLConnection connection = null;
		try {
			connection = open(url, method);
			if (body != null) {
				connection.setDoOutput(true);
				if (contentType != null) {
					connection.setRequestProperty("Content-Type", contentType);
				}
				connection.setFixedLengthStreamingMode(body.length);
				OutputStream out = connection.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}
			int code = connection.getResponseCode();
			if (!isSuccess(code)) {
				Log.w(TAG, method + " " + url + " answered " + code);
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				return new String(readAll(in), StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		} catch (Exception ex) {
			Log.w(TAG, method + " " + url + " failed: " + ex);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static HttpURLConnection open(String url, String method) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
		connection.setReadTimeout(READ_TIMEOUT_MS);
		connection.setRequestMethod(method);
		return connection;
	}

	private static boolean isSuccess(int code) {
		return code >= 200 && code < 300;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int read;
		while ((read = in.read(chunk)) != -1) {
			buffer.write(chunk, 0, read);
		}
		return buffer.toByteArray();
	}
}
