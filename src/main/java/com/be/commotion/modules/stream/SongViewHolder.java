/*
 * Binds a song stream item into a reusable row: artist, title, time label and album art. The
 * artwork is loaded through ImageCache or replaced by a placeholder. Clicks on the art, title or
 * artist all open DetailSongActivity, which receives the bound song through a static field.
 */
package com.be.commotion.modules.stream;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.be.commotion.R;
import com.be.commotion.modules.stream.items.StreamItem;
import com.be.commotion.modules.stream.items.StreamItemSong;
import com.be.commotion.ui.DetailSongActivity;
import com.be.commotion.ui.image.ImageCache;
import com.be.commotion.util.CommotionClient;

public class SongViewHolder extends StreamViewHolder
{
	public ImageView albumImageBlurred;
	public TextView artist;
	public TextView songName;
	
	public SongViewHolder(Context _context)
	{
		super(_context);
	}

	public void setContent(StreamItem item)
	{
		StreamItemSong si = ((StreamItemSong)item);
		// An unchanged item is not skipped here, unlike in the shout and vote holders; the row is
		// rebound and its listeners re-attached every time.
		if (streamItem == item)
		{
		  // Static - do nothing
			
		}
		streamItem = item;
		artist.setText(si.artist);
		// The song title is stored in the item's text field.
		songName.setText((si.text));
    	if (timeAgo != null) timeAgo.setText(item.getTimeAgo());
		
    albumImageBlurred.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				handleClick();
			}
		});
    
    songName.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				handleClick();
			}
		});
    
    artist.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				handleClick();
			}
		});
    
    final String artUrl = si.getProcessedArtworkUrl();
		// A null or empty URL skips the download and shows the missing-art drawable at once; a
		// failed download falls back to the same drawable.
		if(artUrl == null || artUrl.equals("")){
			albumImageBlurred.setImageResource(R.drawable.missing_album_art);
		} else{
			ImageView views[] = { albumImageBlurred };
	     	ImageCache.getImageCache().loadBitmap(context, artUrl, views, false, new ImageCache.IProcessBitmap() {
				
				@Override
				public Bitmap processBitmap(Bitmap originalBitmap) {
					if (null == originalBitmap)
		 			{
						originalBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.missing_album_art);
		 				
		 			}
					return originalBitmap;
				}
			}); 
		}
 	}
	
	private void handleClick()
	 {
		 CommotionClient.debugLogDump("RSLOCK", "handleClick");
		 Intent i = new Intent(context, DetailSongActivity.class);
    	// Set before startActivity because DetailSongActivity reads the song from this static
    	// field.
    	DetailSongActivity.item = (StreamItemSong)streamItem;
    	context.startActivity(i);
		  
	 }
}
