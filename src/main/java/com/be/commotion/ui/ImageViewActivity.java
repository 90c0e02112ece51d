/*
 * Full-screen viewer that plays a video from a URL extra, shows a bitmap handed over through a
 * static field, or downloads and shows an image from a URL extra. onCreate picks the case from the
 * intent extras, and a tap on the image or the video closes the activity after clearing the static
 * bitmap. displayVideo hides the loading spinner once the video is prepared, and onStop releases
 * the MediaPlayer made in onCreate.
 */
package com.be.commotion.ui;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.be.commotion.R;
import com.be.commotion.util.HttpClientHelper;
import com.be.commotion.util.Settings;

public class ImageViewActivity extends BaseActivity {

	public static final String EXTRA_IMAGE_URL = "ex_img_url";
	public static final String EXTRA_VIDEO_URL = "ex_vid_url";
	/**
	 * Callers set this static bitmap before starting the activity to show an image without a URL;
	 * it is cleared on close so the class stops holding it.
	 */
	public static Bitmap currentImage;
	public static String EXTRA_BITMAP = "bmp";
	
	private String videoUrl = "";
	private VideoView svVideo;
	private ProgressBar pbSpinner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Settings.skipNextAdView(this, true);
		// The no-title and full-screen requests come before setContentView, because Android
		// rejects window features requested after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN
		);
		
		setContentView(R.layout.activity_image_view);
		
		final ImageView img = (ImageView)findViewById(R.id.diImage);
		svVideo = (VideoView)findViewById(R.id.svVideo);
		pbSpinner = (ProgressBar)findViewById(R.id.pbSpinner);
		videoUrl = getIntent().getStringExtra(EXTRA_VIDEO_URL); 
		mediaPlayer = new MediaPlayer();
		
		// The first branch runs when a non-empty video URL is given or no image URL is given. For
		// example, no video extra and no image URL shows currentImage, and a video URL plus an
		// image URL plays the video. The download branch runs only with an image URL and a missing
		// or empty video URL.
		if (videoUrl != null && !videoUrl.equals("") || 
				getIntent().getStringExtra(EXTRA_IMAGE_URL) == null) {
			if (videoUrl != null) {
				img.setVisibility(View.GONE);
				displayVideo();
			} else {
				img.setImageBitmap(currentImage);
			}
		} else {
			// Only the image is shown in this case, so the video view and its spinner are hidden.
			svVideo.setVisibility(View.GONE);
			pbSpinner.setVisibility(View.GONE);
			
			HttpClientHelper.downloadImageAsync(
					getIntent().getStringExtra(EXTRA_IMAGE_URL), 0, 0, new HttpClientHelper.IDownloadImage() {
						
						@Override
						public void imageDownloaded(final Bitmap image) {
							// The bitmap is set through runOnUiThread so the view is updated on
							// the UI thread whichever thread the callback runs on.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									img.setImageBitmap(image);
								}
							});
						}
					});
		}
		
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentImage = null;
				ImageViewActivity.this.finish();
			}
		});
		
		svVideo.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				currentImage = null;
				ImageViewActivity.this.finish();
				// Returning false leaves the touch unconsumed, so the view's own touch handling
				// still runs.
				return false;
			}
		});
		
		svVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				currentImage = null;
				ImageViewActivity.this.finish();
			}
		});
	}
	
	private MediaPlayer mediaPlayer = null;
	private void displayVideo() {		
		try {
			svVideo.setVideoPath(videoUrl);
			svVideo.start();
			
			// The prepared listener is set after start, and when it fires the spinner hides. If
			// setting the path or starting throws, the listener is never set and the spinner stays
			// visible.
			svVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				
				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					pbSpinner.setVisibility(View.GONE);
				}
			});
			
		} catch (Exception ex) {
			ex.getMessage();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.image_view, menu);
		return true;
	}
	
	
	
    @Override
    protected void onStop() {
    	super.onStop();
    	// The null check and reset make a second onStop skip the release.
    	if (mediaPlayer != null) {
    		mediaPlayer.release();
    		mediaPlayer = null;
    	}
    }

}
