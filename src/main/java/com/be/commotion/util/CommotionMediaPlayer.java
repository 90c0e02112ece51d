package com.be.commotion.util;

import android.app.Service;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

/**
 * Plays the station's audio stream through the AAC decoder's player. Activities bind to it through
 * MusicServiceConnection; the now-playing notification's button and the alarm start it with
 * the stream_action and stream_url extras.
 */
public class CommotionMediaPlayer extends Service {

	/** stream_action value: stop when playing, otherwise play stream_url. */
	public static final String ACTION_TOGGLE_MUSIC = "com.be.commotion.action.TOGGLE_MUSIC";
	/** stream_action value: play stream_url (the alarm's start). */
	public static final String ACTION_START_MUSIC = "com.be.commotion.action.START_MUSIC";

	public static final String EXTRA_STREAM_ACTION = "stream_action";
	public static final String EXTRA_STREAM_URL = "stream_url";

	private final IBinder binder = new LocalBinder();

	private PlayerCallback listener;
	private String audioStreamUrl;
	/** The player of the latest start(); callbacks from older players are ignored. */
	private volatile MultiPlayer player;
	private volatile boolean isPlaying;
	private volatile boolean shouldBePlaying;

	public class LocalBinder extends Binder {
		public CommotionMediaPlayer getService() {
			return CommotionMediaPlayer.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getStringExtra(EXTRA_STREAM_ACTION);
			String url = intent.getStringExtra(EXTRA_STREAM_URL);
			if (ACTION_TOGGLE_MUSIC.equals(action)) {
				// Toggling decides on isPlaying, not shouldBePlaying, so a toggle while the player
				// is still connecting starts a fresh player instead of stopping.
				if (isPlaying()) {
					stop();
				} else {
					if (url != null)
						setAudioStream(url);
					start();
				}
			} else if (ACTION_START_MUSIC.equals(action)) {
				if (url != null)
					setAudioStream(url);
				start();
			}
		}
		// Not restarted after the process is killed; playback comes back only with a new toggle or
		// start intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Stops the player so the stream does not play on after the service is gone.
		stop();
		super.onDestroy();
	}

	/**
	 * The listener gets every callback of the current player, on the player's thread.
	 */
	public void setMediaPlayerListener(PlayerCallback listener) {
		this.listener = listener;
	}

	/**
	 * The URL the next start() plays. A null URL is ignored, so a URL already set is kept.
	 */
	public void setAudioStream(String url) {
		if (url != null)
			audioStreamUrl = url;
	}

	/**
	 * Plays the set URL with a new player, stopping any earlier one. Does nothing while no URL
	 * is set.
	 */
	public synchronized void start() {
		if (audioStreamUrl == null)
			return;
		MultiPlayer oldPlayer = player;
		shouldBePlaying = true;
		// Stays false until the new player reports its first bytes through playerStarted.
		isPlaying = false;
		CurrentPlayerCallback callback = new CurrentPlayerCallback();
		MultiPlayer newPlayer = new MultiPlayer(callback);
		// Set before playAsync, so the player's first callback already finds its owner.
		callback.owner = newPlayer;
		// The new player becomes current before the old one is stopped, so the old player's
		// playerStopped fails isCurrent and cannot clear isPlaying for the new one.
		player = newPlayer;
		if (oldPlayer != null)
			oldPlayer.stop();
		newPlayer.playAsync(audioStreamUrl);
	}

	public synchronized void stop() {
		shouldBePlaying = false;
		isPlaying = false;
		// The stopped player stays current, so its late callbacks still pass isCurrent; only
		// shouldBePlaying being false keeps playerStarted from marking it playing again.
		if (player != null)
			player.stop();
	}

	/**
	 * True from the player's first bytes until it stops.
	 */
	public boolean isPlaying() {
		return isPlaying;
	}

	/**
	 * True from start() until stop(), even while the player is still connecting.
	 */
	public boolean shouldBePlaying() {
		return shouldBePlaying;
	}

	/**
	 * Keeps the state of the player it was made for and forwards its calls to the listener. A
	 * player replaced by a later start() is ignored.
	 */
	private class CurrentPlayerCallback implements PlayerCallback {
		/** The player this callback was made for. */
		volatile MultiPlayer owner;

		private boolean isCurrent() {
			return owner == player;
		}

		@Override
		public void playerStarted() {
			// Bytes that arrive after stop() do not count as playing.
			if (!isCurrent() || !shouldBePlaying)
				return;
			isPlaying = true;
			if (listener != null)
				listener.playerStarted();
		}

		@Override
		public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs) {
			if (isCurrent() && listener != null)
				listener.playerPCMFeedBuffer(isPlaying, audioBufferSizeMs, audioBufferCapacityMs);
		}

		@Override
		public void playerStopped(int perf) {
			if (!isCurrent())
				return;
			isPlaying = false;
			if (listener != null)
				listener.playerStopped(perf);
		}

		@Override
		public void playerException(Throwable t) {
			if (!isCurrent())
				return;
			Log.e("CommotionV2", "Player error", t);
			isPlaying = false;
			if (listener != null)
				listener.playerException(t);
		}

		@Override
		public void playerMetadata(String key, String value) {
			if (isCurrent() && listener != null)
				listener.playerMetadata(key, value);
		}

		@Override
		public void playerAudioTrackCreated(AudioTrack audioTrack) {
			if (isCurrent() && listener != null)
				listener.playerAudioTrackCreated(audioTrack);
		}
	}
}
