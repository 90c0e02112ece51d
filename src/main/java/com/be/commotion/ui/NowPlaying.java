package com.be.commotion.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.be.commotion.R;
import com.be.commotion.modules.stream.items.StreamItem;
import com.be.commotion.modules.stream.items.StreamItemSong;
import com.be.commotion.util.CommotionClient;
import com.be.commotion.util.FontHelper;
import com.be.commotion.util.HttpClientHelper;
import com.be.commotion.util.Settings;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class NowPlaying extends BaseActivity {

	TextView tvArtist;
	TextView tvSong;
	ImageView imageAlbumArt;	
	
	/**
	 * The song is static, so it is shared by every NowPlaying instance and outlives any one of
	 * them.
	 */
	private static StreamItemSong currentSong;
	private static PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(NowPlaying.class);
	
	/**
	 * Fires "currentSong" to every registered listener; PropertyChangeSupport skips the event when
	 * the old and new songs are equal, including both null.
	 */
	public static void setCurrentSong(StreamItemSong song) {
		StreamItemSong oldSong = currentSong;
		currentSong = song;
		propertyChangeSupport.firePropertyChange("currentSong", oldSong, currentSong);
	}
	
	public static void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_now_playing);
		
		imageAlbumArt = (ImageView) findViewById(R.id.ivImageArt);
		tvArtist = (TextView) findViewById(R.id.tvArtist);		
		tvSong = (TextView) findViewById(R.id.tvSongTitle);
		
		tvArtist.setText("");
		tvSong.setText("");
		imageAlbumArt.setImageBitmap(null);
		
		FontHelper.setCustomFont(this, this.tvArtist);
		FontHelper.setCustomTitleFont(this, this.tvSong);

		// The listener is added to a static list and never removed, so each onCreate adds one more
		// that keeps this activity referenced.
		addPropertyChangeListener(new PropertyChangeListener() {
			
			@Override
			public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
				updateSong();
			}
		});
		
		// With no song cached, the fetched song is set as the current one, which shows it.
		if(currentSong == null) {
			CommotionClient.getNowPlayingAsync(this, new CommotionClient.IGetNowPlaying() {
				
				@Override
				public void nowPlayingComplete(StreamItem songItem) {
					setCurrentSong((StreamItemSong) songItem);				
				}
			});
		} else {
			updateSong();
		}

		setTitleGraphic(R.string.title_now_playing);
		this.showBackButton(false);
	}
	
	@Override
	public void onBackPressed() {
		
		//skip displaying ad view when returning to main activity
		Settings.skipNextAdView(this, true);
		
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);		            
		startActivity(intent);
		finish();
	}
	
	/**
	 * Requires currentSong to be non-null. The synchronous download runs on the calling thread,
	 * which is the UI thread when reached from onCreate.
	 */
	private void updateSong() {
		
		if(currentSong.artworkBitmap == null) {
			currentSong.artworkBitmap = HttpClientHelper.downloadImage(currentSong.artworkUrl);
		}

		NowPlaying.this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				NowPlaying.this.tvArtist.setText(currentSong.artist);
				NowPlaying.this.tvSong.setText(currentSong.text);
				// Artwork is fetched again asynchronously even when artworkBitmap was just filled,
				// and the result is posted back to the UI thread.
				HttpClientHelper.downloadImageAsync(currentSong.artworkUrl, 0, 0, new HttpClientHelper.IDownloadImage() {
					
					@Override
					public void imageDownloaded(final Bitmap image) {
						NowPlaying.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								NowPlaying.this.imageAlbumArt.setImageBitmap(image);
							}
							
						});
					}
				});
			}
			
		});	
	}	
}
