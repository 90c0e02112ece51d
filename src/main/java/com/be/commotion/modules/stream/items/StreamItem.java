/*
 * Turns JSON stream messages into typed stream items and holds the state all items share.
 * processMessage first normalizes a string-encoded detail with fixDetail, then dispatches on the
 * integer streamtypeid to a subclass factory, and finally sets the favorite flag by the item's
 * identifyingUuid. getItemIdFromRawJson runs the same normalization and dispatch but only asks
 * each subclass for its id.
 */
package com.be.commotion.modules.stream.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Log;

import com.be.commotion.R;
import com.be.commotion.util.CommotionClient;
import com.be.commotion.util.Settings;

import java.util.Date;

import org.json.JSONObject;
import org.json.JSONTokener;

public class StreamItem {
	Context context;	
	public Date date;
	/**
	 * Seconds since the epoch, not milliseconds: getTimeAgo multiplies it by 1000 before comparing
	 * it with the current time.
	 */
	public long timestamp;    
	public String identifyingUuid;
    public String text;
    public String imageUrl;
    public Bitmap image;
    public String rawJson;
    public String parentStreamUuid;
    public String streamUuid;
    public String caption;
    public boolean isDjChat;   
    public boolean firstDisplay;
    public boolean isFavorite;
	
	public StreamItem(Context context, String json){
		this.context = context;		
		this.firstDisplay = true;
		rawJson = json;
		this.parentStreamUuid = "";
	}
		
	public void setImageUrl(String url){
		imageUrl = url;
	}
    
    public void setDateFromTimestamp(long time) {
    	timestamp = time;
    }
    
    public String getTimeAgo() { 
        long dtMill = new Date().getTime();        
        String currentTime = "";
        String minuteAbr = context.getString(R.string.min_abr);
        String hourAbr = context.getString(R.string.hour_abr);
        
        // Clamp timestamps that lie in the future to now
        if(timestamp*1000 > dtMill) { 
        	// Overwrites the stored timestamp itself, so later calls keep the clamped value.
        	timestamp = new Date().getTime()/1000;
        }
        
		// Elapsed minutes: e.g. now 10,000 s and timestamp 6,100 s give 65.0, which takes the hour
		// branch and yields 1 plus the hour abbreviation, while 1,800 s elapsed gives 30 plus the
		// minute abbreviation.
		double timeDif = ((new Date().getTime()/1000 - timestamp)/60.0);			      
		
		if(timeDif<0)
		    currentTime = "1"+minuteAbr;        
		else if(timeDif>=60)
			currentTime = ((int)(timeDif/60))+hourAbr;
		else if(timeDif<60)
			currentTime = ((int)timeDif)+minuteAbr;	
		
		return currentTime;
    }
	public Bitmap getImageForSharing(){
		return image;
	}	
	public String getShareText(){
		return text;
	}
	
	private static void fixDetail(JSONObject s){
		// Parses detail into a JSON object when it arrives as a string
		try {
			// When detail is already an object the message is left as is; otherwise its text is
			// parsed, and any failure, such as an empty string or text holding an array, is
			// swallowed with the message unchanged.
			JSONObject detail = s.optJSONObject("detail");
			if (detail == null){
				String detailString = s.optString("detail");
				JSONTokener tokener = new JSONTokener(detailString);				
				JSONObject newDetail = (JSONObject) tokener.nextValue();
				
				if (newDetail != null){
					s.remove("detail");
					s.put("detail", newDetail);					
				}
			}
		} catch (Exception e){			
		}
		
	}
	
	public static String getItemIdFromRawJson(JSONObject message){
		fixDetail(message);		
		// A missing or non-integer streamtypeid leaves 0, which hits the default case and gives
		// null.
		int typeId = 0;
		try
		{
			typeId = message.getInt("streamtypeid");
		}
		catch (Exception e){		
		}

		String typeIdentifier = null;
		switch (typeId) {
		case 1: typeIdentifier = StreamItemAd.getItemIdFromJson(message);
			break;
		case 2: typeIdentifier = StreamItemSong.getItemIdFromJson(message);
			break;
		case 3: typeIdentifier = StreamItemShout.getItemIdFromJson(message);
			break;
		case 4: typeIdentifier = StreamItemShout.getItemIdFromJson(message);
			break;
		case 5: typeIdentifier = StreamItemNugget.getItemIdFromJson(message);	
			break;
		case 6: typeIdentifier = StreamItemVote.getItemIdFromJson(message);
			break;
		default: break;
		}
		return typeIdentifier;
	}
	
	public static StreamItem processMessage(Context context, JSONObject message){
		return processMessage(context, message, false);
	}
	
	public static StreamItem processMessage(Context context, JSONObject message, boolean isFavoriteProcess){
		fixDetail(message);		
		int typeId = 0;		
		StreamItem returnItem = null;
		try
		{			
			// The warning does not stop processing; the vote factory downloads images on the
			// calling thread.
			if(Looper.getMainLooper().getThread().equals(Thread.currentThread())){
				Log.w("CommotionV2","Main thread in ProcessMessage!");				
			}		
		
			try
			{
				typeId = message.getInt("streamtypeid");
			}
			catch (Exception e){		
			}
					
			switch (typeId) {
			
				case 1: 
					returnItem = StreamItemAd.createFromJsonObject(message, context);
					// Each ad message parsed here also reports a view through CommotionClient.
					CommotionClient.recordAdView(context, ((StreamItemAd)returnItem).adUuid, ((StreamItemAd)returnItem).streamUuid);
					break;				
				case 2: 
					returnItem = StreamItemSong.createFromJsonObject(message, context);
					break;
				case 3: 
					returnItem = StreamItemShout.createFromJsonObject(message, context);
					break;			
				case 4: 
					returnItem = StreamItemShout.createFromJsonObject(message, context);
					// Type 4 is parsed as a shout and then flagged as DJ chat.
					returnItem.isDjChat = true;
					break;
				case 5: 
					returnItem = StreamItemNugget.createFromJsonObject(message, context);
					break;
				case 6: 
					returnItem = StreamItemVote.createFromJsonObject(message, context);
					break;
				default: 
					{
						// Stream deletion message
						if (message.optString("type").equals("deleteStream")){
							String streamUuid = message.optString("streamuuid");
							returnItem = new StreamItemDelete(context,message.toString());
							returnItem.identifyingUuid = streamUuid;
						}					
						break;
					}
				}					
			
			if (returnItem != null){
				// Set favorite state
				
				if (!isFavoriteProcess){
					// The favorites path skips the Settings lookup and forces true.
					returnItem.isFavorite = Settings.getIsFavorite(context, returnItem.identifyingUuid);
				} else {
					returnItem.isFavorite = true;
				}
			}
		}
		catch (Exception ex)
		{
			// The exception is swallowed, so the result is whatever returnItem held at that point,
			// possibly an item whose favorite flag was not set.
			int i = 0;
			i++;
		}
		return returnItem;
	}
	

}
