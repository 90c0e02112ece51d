// Stand-in for the PlayerCallback interface of the aacdecoder-android library
// (com.spoledge.aacdecoder), which no registry serves here. Same six methods as the library's.
package com.spoledge.aacdecoder;

import android.media.AudioTrack;

/**
 * Receives the events of a player.
 */
public interface PlayerCallback
{
	/** Playback has started: the first bytes of the stream arrived. */
	public void playerStarted();

	/** Reports how much audio is buffered. */
	public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs);

	/** Playback has stopped; perf is the decoder's share of the playing time in percent. */
	public void playerStopped(int perf);

	/** Playback failed. */
	public void playerException(Throwable t);

	/** A metadata value of the stream arrived. */
	public void playerMetadata(String key, String value);

	/** The player created its audio track. */
	public void playerAudioTrackCreated(AudioTrack audioTrack);
}
