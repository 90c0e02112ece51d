package com.be.commotion.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.be.commotion.R;
import com.be.commotion.util.ArtistBio;
import com.be.commotion.util.HttpClientHelper;

/**
 * The song screen's "bio" tab: the artist's biography and picture.
 */
public class DetailSongActivityBio extends Fragment {
	
	/**
	 * Set by DetailSongActivity before the tabs are made; null when the artist is unknown.
	 */
	public static ArtistBio bio;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_artist_bio, container, false);
		final ImageView image = (ImageView) v.findViewById(R.id.abImage);
		TextView text = (TextView) v.findViewById(R.id.abBio);
		
		// With no bio, the inflated view is shown unchanged.
		if (bio != null) {
			text.setText(bio.bio);
			
			// Without an imageUrl, or with an empty one, no download starts and the picture stays
			// as in the layout.
			if (bio.imageUrl != null && !bio.imageUrl.equals("")) {
				HttpClientHelper.downloadImageAsync(bio.imageUrl, 0, 0, new HttpClientHelper.IDownloadImage() {
					@Override
					public void imageDownloaded(final Bitmap bitmap) {
						// The callback may arrive off the UI thread.
						image.post(new Runnable() {
							@Override
							public void run() {
								// A failed download gives null, and the image view keeps what the
								// layout set.
								if (bitmap != null) {
									image.setImageBitmap(bitmap);
								}
							}
						});
					}
				});
			}
		}
		
		return v;
	}
}
