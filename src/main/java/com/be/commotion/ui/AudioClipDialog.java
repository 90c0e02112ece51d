package com.be.commotion.ui;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.be.commotion.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLDecoder;

/**
 * Audio Clip Dialog
 *
 */
public class AudioClipDialog extends Dialog {
	MediaPlayer mpAudio;
	AudioRecorderActivity.OnAudioRecorderAttach onAudioAttach;
	Context context;

	/**
	 * Preparing the dialog layout
	 * @param audioTitleText
	 * @param clipUrl
	 * @param localFileSource
	 * @param attachAvailable
	 */
	private void prepareLayout(String audioTitleText, final String clipUrl, boolean localFileSource, boolean attachAvailable) throws IOException {
		// prepareLayout depends on the context field, so both constructors must assign it before
		// calling this method.
		this.setContentView(R.layout.audio_clip_player);
		this.setCancelable(true);
		final LinearLayout audioBuffering = (LinearLayout) this.findViewById(R.id.acBufferingAudio);
		final LinearLayout audioControlBar = (LinearLayout) this.findViewById(R.id.acControlBar);
		final SeekBar audioSeekBar = (SeekBar) this.findViewById(R.id.acPlayStatus);
		final Button closeButton = (Button) this.findViewById(R.id.acCloseButton);
		final ImageButton playButton = (ImageButton) this.findViewById(R.id.acAudioPlayStop);
		final ImageButton rewButton = (ImageButton) this.findViewById(R.id.acAudioRewind);
		final ImageButton forwardButton = (ImageButton) this.findViewById(R.id.acAudioForward);
		final ProgressBar audioBufferSpinner = (ProgressBar) this.findViewById(R.id.acClipBufferingSpinner);
		final TextView audioTitle = (TextView) this.findViewById(R.id.acClipBufferTitle);
		final Button attachButton = (Button) this.findViewById(R.id.acAttach);
		new Handler();
		final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Transient focus asks other audio to pause while the clip plays. Closing the dialog in any
		// way (onStop) abandons it.
		am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

		//disable the control bar and enable when playback starts
		audioControlBar.setEnabled(false);
		
		if(attachAvailable) {
			attachButton.setVisibility(View.VISIBLE );
		}

		//listener for close button
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//stop the playback
				mpAudio.release();
				mpAudio = null;
				am.abandonAudioFocus(null); 
				AudioClipDialog.this.dismiss();
			}
		});

		playButton.setEnabled(false);
		//listener for the play/pause button
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mpAudio.isPlaying()) {
					mpAudio.pause();
					playButton.setImageResource(android.R.drawable.ic_media_play);
				} else {
					mpAudio.start();
					playButton.setImageResource(android.R.drawable.ic_media_pause);
				}
			}
		});

		//rewind button
		rewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mpAudio.seekTo(0);
			}
		});

		//forward button
		forwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// seekTo takes milliseconds, so each press moves forward by 1 ms.
				mpAudio.seekTo(mpAudio.getCurrentPosition() + 1);
			}
		});

		//attach button, if an OnAudioRecoderAttach object is not attached nothing happens
		attachButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(onAudioAttach!=null) {
					onAudioAttach.attachClip(clipUrl);
				}
			}
		});

		
		audioSeekBar.setEnabled(false);
		//prepare the media player
		if(mpAudio==null) {
			mpAudio = new MediaPlayer();
		}

		// The title may arrive URL-encoded, for example "A%20B" becomes "A B", so it is decoded
		// before display; a plain title that does not decode (a lone "%") is shown as it is.
		String decodedTitle = audioTitleText;
		try {
			decodedTitle = URLDecoder.decode(audioTitleText);
		} catch(IllegalArgumentException e) {}
		final String shownTitle = decodedTitle;

		//set the audio play back screen title
		this.setTitle(context.getString(R.string.text_audio_by)+ " " +shownTitle);
		//set the audio file for the media player
		if(localFileSource) {
			File file = new File(clipUrl);
			try {
				FileInputStream is = new FileInputStream(file);
				mpAudio.setDataSource(is.getFD());
				// The player keeps its own descriptor.
				is.close();
			} catch(Exception e) {
				// A missing or unreadable clip fails the constructor, so no dialog is shown.
				e.printStackTrace();
				throw e;
			}
		} else {
			Uri mp3Uri = Uri.parse(clipUrl);
			// A track that cannot be set fails the constructor too, so show() never prepares a
			// player with no source.
			mpAudio.setDataSource(context, mp3Uri);
			mpAudio.setAudioStreamType(AudioManager.STREAM_MUSIC);

		}
		//listener for when audio file is ready to play
		mpAudio.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				//update the status bar
				audioBuffering.setVisibility(View.GONE);
				audioBufferSpinner.setVisibility(View.GONE);
				audioControlBar.setVisibility(View.VISIBLE);
				audioTitle.setText(AudioClipDialog.this.context.getString(R.string.audio_clip_by)+" "+shownTitle);

				//start playing the audio and update the button to pause
				mpAudio.start();
				playButton.setImageResource(android.R.drawable.ic_media_pause);
				playButton.setEnabled(true);
				audioControlBar.setEnabled(true);

			}
		});
		//the audio playback is complete
		mpAudio.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// On completion only the icon resets. Pressing play again restarts from the end
				// position as MediaPlayer defines it.
				playButton.setImageResource(android.R.drawable.ic_media_play);
			}
		});
	}
	/**
	 * Creates a new AudioClip instance for the specified context and audio file and
	 * sets up the view components, with the attach button shown.
	 * @param context - The current context
	 * @param audioTitleText - The title text for the audio track
	 * @param audioFile - The file to load into the media player
	 * @param localFile - Whether the file is on the local file system
	 * @throws IOException 
	 * @throws SecurityException 
	 * @throws IllegalStateException 
	 * @throws IllegalArgumentException 
	 */
	public AudioClipDialog(Context context, String audioTitleText, String audioFile, boolean localFile) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
		super(context);
		this.context = context;
		// This constructor is for a recorded local file, and it shows the attach button.
		prepareLayout(audioTitleText,audioFile,localFile,true);
	}
	/**
	 * Creates a new AudioClip instance for the specified context and remote audio track and
	 * sets up the view components.
	 * @param context - The current context
	 * @param audioTitleText - The title text for the audio track
	 * @param audioTrackUrl - The URL to load into the media player
	 * @throws IOException 
	 * @throws SecurityException 
	 * @throws IllegalStateException 
	 * @throws IllegalArgumentException 
	 */
	public AudioClipDialog(Context context, String audioTitleText, String audioTrackUrl) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
		super(context);
		this.context = context;
		// This constructor is for a remote track, with no attach button.
		prepareLayout(audioTitleText,audioTrackUrl,false,false);
	}

	/**
	 * Sets a listener to handle the audio clip attach event
	 * @param audioListener
	 */
	public void setOnAudioRecorderAttach(AudioRecorderActivity.OnAudioRecorderAttach audioListener) {
		onAudioAttach = audioListener;
	}

	/**
	 * However the dialog is closed (its button, back or a tap outside), the player is released and
	 * the audio focus given back.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (mpAudio != null) {
			mpAudio.release();
			mpAudio = null;
		}
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(null);
	}

	/**
	 * Show the audio clip dialog and start the media player pre-load
	 */
	@Override
	public void show() {
		super.show();
		// Preparation starts only when the dialog is shown, so onPrepared always finds its views
		// already laid out.
		mpAudio.prepareAsync();
	}
}
