package com.be.commotion.util;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;

/**
 * Records the microphone into an AAC (.m4a) file in the temporary folder, which on Android is the
 * app's cache folder.
 */
public class AudioRecorder {

	private MediaRecorder recorder;
	private String filePath;

	public AudioRecorder() {
	}

	/**
	 * Starts a new clip in a new file. A failure is logged and leaves nothing recording.
	 */
	public void startRecording() {
		try {
			// A new uniquely named file per clip, so a path handed out earlier is never
			// overwritten.
			File file = File.createTempFile("clip", ".m4a");
			filePath = file.getAbsolutePath();
			recorder = new MediaRecorder();
			// MediaRecorder requires this order: source, format, encoder, output file, prepare,
			// start; setting the encoder before the format throws IllegalStateException.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(filePath);
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			Log.e("CommotionV2", "Could not start recording", e);
			release();
		}
	}

	/**
	 * Stops the clip and returns the path of its file (null when nothing was started).
	 */
	public String stopRecording() {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// stop() throws when nothing was captured; the file is then empty.
				Log.e("CommotionV2", "Recording stopped with no data", e);
			}
			// Released either way, so the microphone is freed and the next startRecording begins
			// with a new recorder.
			release();
		}
		return filePath;
	}

	private void release() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}
}
