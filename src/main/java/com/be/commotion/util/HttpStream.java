package com.be.commotion.util;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens a URL for reading. This blocks on the network, so it must not run on the main thread.
 */
public class HttpStream {

	/**
	 * Returns the open body of a GET on the url, or null when it cannot be opened or the answer
	 * is not 2xx. The caller closes the stream.
	 */
	public static InputStream getUrlStream(Context context, String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setInstanceFollowRedirects(true);
			// Sends the request and waits for the status line.
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300) {
				// Only a 2xx body is handed out; on any other code no stream reaches the caller,
				// so the connection is closed here.
				connection.disconnect();
				return null;
			}
			return connection.getInputStream();
		} catch (Exception e) {
			Log.e("CommotionV2", "Could not open " + url, e);
			return null;
		}
	}
}
