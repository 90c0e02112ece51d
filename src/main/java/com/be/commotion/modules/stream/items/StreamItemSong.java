/*
 * Models a song entry: createFromJsonObject reads song fields from the detail object, or from a
 * song object when detail is absent, and getItemIdFromJson uses the same lookup to return the song
 * uuid. Sharing combines title and artist, and getProcessedArtworkUrl can switch the artwork URL
 * to a larger size.
 */
package com.be.commotion.modules.stream.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import org.json.JSONObject;

public class StreamItemSong extends StreamItem {
	public String songUrl;
	public String songUuid;
	public String artist;
	public String artworkUrl;
	public int score;
	public boolean isProcessingArtwork;
	public Bitmap artworkBitmap;
	public Context context;
	final int dpStreamImageHolderHeight = 130;

    public StreamItemSong(Context context, String json){
		super(context, json);
	}
    
	public Bitmap getArtworkBitmap(ImageDownloadedDelegate downloadDelegate)
	{
		// When no bitmap is held this only calls processArtwork, which sets isProcessingArtwork;
		// the field is returned as it stands, possibly null.
		if (artworkBitmap == null){
			processArtwork(downloadDelegate);
		}			
		return artworkBitmap;
	}

	public String getProcessedArtworkUrl()
	{
		return getProcessedArtworkUrl(false);
	}
	
	public String getProcessedArtworkUrl(boolean getLarge)
	{
		// context must be set before this call because it is read before the empty-artwork check.
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE); 
		Display display = wm.getDefaultDisplay(); 
		int width = display.getWidth();
		int dpHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpStreamImageHolderHeight, context.getResources().getDisplayMetrics());
		if (artworkUrl.equals("")) return "";		
		if (getLarge)
		{
			// e.g. a URL containing 100x100 has that part replaced by 1200x1200; a URL without it
			// comes back unchanged.
			return artworkUrl.replace("100x100", "1200x1200");
		}
		else
		{
			return artworkUrl;
		}
	}
	
	
	private void processArtwork(final ImageDownloadedDelegate downloadDelegate){
		isProcessingArtwork = true;
	}

	@Override
	public Bitmap getImageForSharing(){
		return artworkBitmap;
	}	

	@Override
	public String getShareText(){
		// e.g. title Song and artist Band give Song by Band.
		return text +" by "+artist;
	}
	
	
	public static StreamItemSong createFromJsonObject(JSONObject s, Context context){
		
		StreamItemSong streamItem = new StreamItemSong(context, s.toString());		
		try
		{
			JSONObject song = s.optJSONObject("detail");
			if (song == null) song = s.optJSONObject("song");
			streamItem.context = context;
			// If neither detail nor song exists, song is null and this line throws; the exception
			// is logged and the item keeps only its constructor fields.
			streamItem.text = song.optString("songtitle");
			streamItem.setDateFromTimestamp(s.optLong("timestamp"));
			streamItem.identifyingUuid = getItemIdFromJson(s);
			streamItem.songUuid = song.optString("songuuid");
			streamItem.streamUuid = song.optString("streamuuid");
			
			// fall back to the top-level stream uuid
			if (streamItem.streamUuid.equals("")){
				streamItem.streamUuid = s.optString("streamuuid");
			}
			
			streamItem.artist = song.optString("songartist");
			streamItem.songUrl = song.optString("songitunespreview");
		
			streamItem.score = song.optInt("score");
			streamItem.artworkUrl = song.optString("songartwork");
			
			streamItem.processArtwork(null);
		}
		catch (Exception ex)
		{
			Log.e("CommotionV2","Non-fatal error",ex);
		}
		
		return streamItem;
		
	}
	public static String getItemIdFromJson(JSONObject s){
		JSONObject song = s.optJSONObject("detail");
		if (song == null) song = s.optJSONObject("song");
		if (song != null){
			return song.optString("songuuid");
		} else {
			// Null when the message has neither a detail nor a song object.
			return null;
		}		
	}
}
