package com.be.commotion.ui;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.be.commotion.R;
import com.be.commotion.util.AudioRecorder;

/**
 * Provides a basic GUI recording device with the included ability to play back the recording
 * for review.  Press record to start recording, press it again to stop and review the clip.
 * Attaching the clip returns its file path to the previous view.
 *
 */
public class AudioRecorderActivity extends BaseActivity {
	public static final String EXTRA_FILE_PATH = "filepath";
	//refs for the record button, recorder and stored audio file path
	Button recordButton;
	AudioRecorder recorder;
	//record state indicator
	boolean isRecording;
	TextView info;
	String audioFile;

	Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The context field is set before super.onCreate and used later by the dialog constructor
		// inside the click listener.
		context = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_recorder);
		final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		recorder = new AudioRecorder();
		info = ((TextView)findViewById(R.id.arInfo));

		//stop the activity and close (no attach occurred)
		setResult(RESULT_CANCELED, null);

		setTitleGraphic(R.string.title_audio_recorder);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		recordButton = (Button) findViewById(R.id.arRecordButton);
		//setup the record button for start and stop actions
		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				//activate the recoding method and change the button color
				if(!isRecording){
					// The isRecording flag toggles each press between starting and stopping. It
					// must stay in step with the recorder's real state.
					recordButton.setSelected(true);
					recorder.startRecording();
					isRecording = true;
					info.setText(R.string.audio_recorder_in_progress);
				} else {//de-activate the recoding method
					//stop the recording and get filename
					audioFile = recorder.stopRecording();
					isRecording = false;
					recordButton.setSelected(false);
					info.setText(R.string.audio_recorder);
					try {
						//create an audio clip dialog
						final AudioClipDialog audioClipPlayer = new AudioClipDialog(context,"You",audioFile,true);
						audioClipPlayer.setOnAudioRecorderAttach(new OnAudioRecorderAttach() {
							@Override
							public void attachClip(String clipName) {
								//attach the file
								
								Intent data = new Intent();
								// The caller reads the clip path from EXTRA_FILE_PATH in the
								// result intent.
								data.putExtra(EXTRA_FILE_PATH, clipName);
								setResult(RESULT_OK, data);
								
								// Audio focus is released on attach, and by onDestroy on any other
								// exit from this screen.
								am.abandonAudioFocus(null); 
								AudioRecorderActivity.this.finish();
							}
						});
						//show the audio clip window
						audioClipPlayer.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A recording still running is stopped and its recorder released; the focus asked for in
		// onCreate is given back.
		if (isRecording)
			recorder.stopRecording();
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(null);
	}

	/**
	 * Listener interface for an audio attach event
	 *
	 */
	public interface OnAudioRecorderAttach {
		/**
		 * Attach the current audio clip
		 * @param clipName
		 */
		public void attachClip(String clipName);
	}
}
