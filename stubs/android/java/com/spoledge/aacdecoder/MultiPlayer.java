// Stand-in for the MultiPlayer class of the aacdecoder-android library (com.spoledge.aacdecoder),
// which no registry serves here and which decodes and plays through the device's audio. This
// stand-in does the network part for real (it opens the stream and reads it on its own thread) and
// reports the same events, but it decodes nothing and makes no sound.
package com.spoledge.aacdecoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads an audio stream and reports to a PlayerCallback: playerStarted() once bytes arrive,
 * playerStopped(int) when stopped or when the stream ends, playerException(Throwable) on failure.
 * CommotionMediaPlayer makes a new player for each stream it plays.
 */
public class MultiPlayer
{
	private final PlayerCallback playerCallback;

	private volatile boolean stopped = false;
	private volatile HttpURLConnection connection;

	public MultiPlayer(PlayerCallback playerCallback)
	{
		this.playerCallback = playerCallback;
	}

	/**
	 * Opens the URL and reads it on a new thread; returns at once.
	 */
	public void playAsync(final String url)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				play(url);
			}
		}, "MultiPlayer").start();
	}

	/**
	 * Reports playerStopped once the stream was opened or stop() was called, then
	 * playerException for what made the reading fail (a failure caused by stop() closing the
	 * connection is none).
	 */
	private void play(String url)
	{
		// Buffer, metadata and audio-track events are never reported here, unlike the library,
		// which sends them while it decodes.
		InputStream in = null;
		IOException failure = null;
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			if (!stopped)
			{
				in = connection.getInputStream();
				byte[] buffer = new byte[4096];
				boolean started = false;
				int n;
				while (!stopped && (n = in.read(buffer)) != -1)
				{
					if (n > 0 && !started)
					{
						started = true;
						playerCallback.playerStarted();
					}
				}
			}
		}
		catch (IOException e)
		{
			if (!stopped)
				failure = e;
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
		// Nothing is decoded, so the decoder's share of the playing time is 0.
		if (in != null || stopped)
			playerCallback.playerStopped(0);
		if (failure != null)
			playerCallback.playerException(failure);
	}

	/**
	 * Stops reading; the player then reports playerStopped from its own thread.
	 */
	public void stop()
	{
		stopped = true;
		HttpURLConnection conn = connection;
		if (conn != null)
			conn.disconnect();
	}
}
