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
	private PropertyChangeListener songListener;
	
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

		// The listener is added to a static list; onDestroy removes it, so a finished screen is
		// neither kept nor updated.
		addPropertyChangeListener(songListener = new PropertyChangeListener() {
			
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
	protected void onDestroy() {
		super.onDestroy();
		propertyChangeSupport.removePropertyChangeListener(songListener);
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
	 * Requires currentSong to be non-null. The artwork is downloaded off the UI thread; the
	 * download also fills the song's artworkBitmap when it has none.
	 */
	private void updateSong() {
		final StreamItemSong song = currentSong;

		NowPlaying.this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				NowPlaying.this.tvArtist.setText(currentSong.artist);
				NowPlaying.this.tvSong.setText(currentSong.text);
				// Artwork is fetched asynchronously, and the result is posted back to the UI thread.
				HttpClientHelper.downloadImageAsync(song.artworkUrl, 0, 0, new HttpClientHelper.IDownloadImage() {
					
					@Override
					public void imageDownloaded(final Bitmap image) {
						if(song.artworkBitmap == null)
							song.artworkBitmap = image;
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
