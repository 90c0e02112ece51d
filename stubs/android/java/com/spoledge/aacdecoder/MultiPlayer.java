// Stand-in for the MultiPlayer class of the aacdecoder-android library (com.spoledge.aacdecoder),
// which no registry serves here and which decodes and plays through the device's audio. This
// stand-in does the network part for real (it opens the stream and reads it on its own thread) and
// reports the same events, but it decodes nothing and makes no sound.
package com.spoledge.aacdecoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Reads an audio stream and reports to a PlayerCallback: playerStarted() once bytes arrive,
 * playerStopped(int) when stopped or when the stream ends, playerException(Throwable) on failure.
 */
public class MultiPlayer
{
	private final PlayerCallback playerCallback;

	/** The readings not yet ended; stop() ends them all. */
	private final ArrayList<Reading> readings = new ArrayList<Reading>();

	public MultiPlayer(PlayerCallback playerCallback)
	{
		this.playerCallback = playerCallback;
	}

	/**
	 * Opens the URL and reads it on a new thread; returns at once.
	 */
	public void playAsync(final String url)
	{
		final Reading reading = new Reading();
		synchronized (readings)
		{
			readings.add(reading);
		}

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					reading.play(url);
				}
				catch (Exception e)
				{
					if (playerCallback != null)
						playerCallback.playerException(e);
				}
				finally
				{
					synchronized (readings)
					{
						readings.remove(reading);
					}
				}
			}
		}, "MultiPlayer").start();
	}

	/**
	 * Stops every reading; each one then reports playerStopped from its own thread.
	 */
	public void stop()
	{
		ArrayList<Reading> current;
		synchronized (readings)
		{
			current = new ArrayList<Reading>(readings);
		}
		for (Reading reading : current)
			reading.stop();
	}

	/**
	 * One stream being read.
	 */
	private class Reading
	{
		volatile boolean stopped = false;
		private volatile HttpURLConnection connection;

		/**
		 * Reports playerStopped once the stream was opened or stop() was called, then throws what
		 * made the reading fail (a failure caused by stop() closing the connection is none).
		 */
		void play(String url) throws IOException
		{
			HttpURLConnection conn = null;
			InputStream in = null;
			IOException failure = null;
			try
			{
				conn = (HttpURLConnection) new URL(url).openConnection();
				connection = conn;
				if (!stopped)
				{
					in = conn.getInputStream();
					byte[] buffer = new byte[4096];
					boolean started = false;
					int n;
					while (!stopped && (n = in.read(buffer)) != -1)
					{
						if (n > 0 && !started)
						{
							started = true;
							if (playerCallback != null)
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
				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (IOException e)
					{
					}
				}
				if (conn != null)
					conn.disconnect();
			}

			// Nothing is decoded, so the decoder's share of the playing time is 0.
			if ((in != null || stopped) && playerCallback != null)
				playerCallback.playerStopped(0);
			if (failure != null)
				throw failure;
		}

		void stop()
		{
			stopped = true;
			HttpURLConnection conn = connection;
			if (conn != null)
				conn.disconnect();
		}
	}
}
