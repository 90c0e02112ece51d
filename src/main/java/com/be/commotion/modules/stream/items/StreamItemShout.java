/*
 * Models a user shout: createFromJsonObject copies fields from the message and its detail object,
 * then starts avatar and media downloads with no listener. Each download runs off the calling
 * thread, stores its bitmap in a field, adds it to ImageCache and, when a delegate is given,
 * reports it by identifyingUuid. The getters return the field at once, possibly null, and start a
 * download while it is empty.
 */
package com.be.commotion.modules.stream.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.be.commotion.R;
import com.be.commotion.ui.image.ImageCache;
import com.be.commotion.util.HttpClientHelper;
import com.be.commotion.util.ThreadPool;

import org.json.JSONObject;

public class StreamItemShout extends StreamItem
{
	/**
	 * Separate from the inherited context; createFromJsonObject sets it, and the default-avatar
	 * fallback in downloadAvatar reads it.
	 */
	private Context context;
	public String mediaUrl;
	public Bitmap mediaImage;
	private Bitmap mediaSampleImage;
	private Bitmap avatarBitmap;
	public String videoUrl;
	public String userPublicKey;
	public String network;
	public String avatarUrl;
	public String endPoint;
	public String replyContext;
	public String replyCaption;
	public String thumbnailUrl;

	
	/**
	 * A download starts only while the bitmap is null; its result is kept in avatarBitmap.
	 */
	public Bitmap getAvatarBitmap(ImageDownloadedDelegate downloadDelegate)
	{
		if (avatarBitmap == null)
		{
			downloadAvatar(downloadDelegate);		
		}
		return avatarBitmap;		
	}
	public Bitmap getMediaSampleImage(ImageDownloadedDelegate downloadDelegate)
	{
		if (mediaSampleImage == null){
			downloadGraphics(downloadDelegate);			
		}
		return mediaSampleImage;		
	}	
	public Bitmap getMediaImage(ImageDownloadedDelegate downloadDelegate)
	{
		return mediaImage;		
	}
	
	public StreamItemShout(Context context, String json)
	{
		super(context,json);
	}
	
	@Override
	public Bitmap getImageForSharing(){
		return mediaImage;
	}	
	
	public static String getRoundedAvatarUrl(String fullAvatarUrl){
		String roundedUrl = fullAvatarUrl;
		// Null or empty input gives a fixed fallback URL; anything else is returned unchanged.
		if (roundedUrl == null || roundedUrl.equals("")){
			roundedUrl = "http://badurl";
		}
		return roundedUrl;
	}
	
	private void downloadAvatar(final ImageDownloadedDelegate downloadDelegate){
		
		Thread t = new Thread() {
			public void run(){
				String cdnUrl = getRoundedAvatarUrl(avatarUrl);
				Bitmap image = HttpClientHelper.downloadImage(cdnUrl);
				if (image == null){
					// fall back to the original avatar url or the default avatar
					image = processAvatar(context, avatarUrl);					
				}
				
				avatarBitmap = image;
				// The cache key is the raw avatarUrl, not the URL that was downloaded.
				ImageCache.getImageCache().addBitmapToMemoryCache(avatarUrl,image);
				if (downloadDelegate != null){
					downloadDelegate.imageDownloaded(identifyingUuid,avatarBitmap);					
				}
			}
		};
		t.start();
	}
	
	public boolean hasMediaGraphic(){
		// Requires both URL fields non-null; createFromJsonObject fills them with optString, which
		// gives an empty string for missing keys.
		if (!thumbnailUrl.equals("") || !mediaUrl.equals("")){
			return true;
		} else {
			return false;
		}
	}
	
	public boolean hasMediaAudio(){
		// Matches m4a anywhere in the URL, not only as an extension.
		if (mediaUrl.contains("m4a")){
			return true;
		} else {
			return false;
		}
	}
	
	public String getGraphicMediaUrl(){
		// With a thumbnail the media URL is returned as is; otherwise a non-empty media URL gets
		// the suffix, e.g. x.jpg becomes x.jpg:iphone, and with neither null is returned.
		if (!thumbnailUrl.equals("")) {
			return mediaUrl;	
		} if (!mediaUrl.equals("")){
			return mediaUrl+":iphone";
		} else {
			return null;
		}
	}	
	
	private void downloadGraphics(final ImageDownloadedDelegate downloadDelegate)
	{		
		Thread t = new Thread() {
			public void run(){
				// Audio media (.m4a or .mp3) skips both the download and the delegate call;
				// otherwise the URL is chosen as in getGraphicMediaUrl.
				if (!mediaUrl.contains(".m4a") && !mediaUrl.contains(".mp3"))
				{
					if (!thumbnailUrl.equals(""))
					{
						processMedia(context, mediaUrl);
					}
					else if (!mediaUrl.equals(""))
					{
						processMedia(context, mediaUrl+":iphone");
					}
					
					if (downloadDelegate != null){
						downloadDelegate.imageDownloaded(identifyingUuid,mediaSampleImage);					
					}						
				}				
			}
		};
		t.start();		
	}	
	
	public static StreamItemShout createFromJsonObject(JSONObject s, Context context){
		StreamItemShout streamItem = new StreamItemShout(context, s.toString());		
		try
		{
			// getJSONObject throws when detail is missing or not an object, so the item is
			// returned with only its constructor fields and the error is logged.
			JSONObject detail = s.getJSONObject("detail");				
			streamItem.setDateFromTimestamp(s.optLong("timestamp"));
			streamItem.identifyingUuid = getItemIdFromJson(s);
			streamItem.context = context;			
			streamItem.caption = detail.optString("caption");
			streamItem.text = detail.optString("msg");			
			streamItem.mediaUrl = detail.optString("media");
			streamItem.avatarUrl = detail.optString("avatar");
			streamItem.network = detail.optString("network");
			streamItem.mediaUrl = detail.optString("media");
			streamItem.videoUrl = detail.optString("video");
			
			streamItem.userPublicKey = s.optString("userpublickey");		
			streamItem.endPoint = s.optString("endpointid");		
			streamItem.replyContext = detail.optString("replycontext");
			streamItem.replyCaption = detail.optString("replycaption");
            streamItem.thumbnailUrl = detail.optString("thumbnail");
            streamItem.parentStreamUuid = s.optString("parentstreamuuid");
			streamItem.streamUuid = s.optString("streamuuid");
			
			// Both downloads start with no delegate, so the bitmaps fill in later on background
			// threads.
			streamItem.downloadGraphics(null);
			streamItem.downloadAvatar(null);
		
		}
		catch (Exception ex)
		{
			Log.e("CommotionV2","Non-fatal error",ex);
		}
		return streamItem;	
	}	
	
	
	public void processMedia(final Context context, final String imageUrl){
		// Null or empty URLs are ignored, and a failed download leaves mediaSampleImage unchanged.
		if (imageUrl == null || imageUrl.equals("")) return;		
		Runnable r = new Runnable(){
			public void run(){									
				Bitmap processedImage = HttpClientHelper.downloadImage(imageUrl);
				if (processedImage != null){
					mediaSampleImage = processMedia(context, processedImage);
					ImageCache.getImageCache().addBitmapToMemoryCache(imageUrl,mediaSampleImage);
				}
			}};
		ThreadPool.startProcess(r);
	}
	/**
	 * Returns its input unchanged; the media download path passes each bitmap through it.
	 */
	public static Bitmap processMedia(Context context, Bitmap givenImage)	{
		return givenImage;	    
	}
	public static Bitmap processAvatar(Context context, Bitmap givenImage){
	    return givenImage;
	}
	

	
	/**
	 * Downloads on the calling thread; an empty URL or a null download result falls back to the
	 * icon_no_avatar drawable, and the bitmap then passes through processAvatar(Bitmap), which
	 * returns it unchanged.
	 */
	public static Bitmap processAvatar(Context context, String url)
	{
		Bitmap imageBitmap;
		if (url != null && !url.equals("")){
			imageBitmap = HttpClientHelper.downloadImage(url);
		} else {
			imageBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_no_avatar);			
		}	
		if (imageBitmap == null){
			imageBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_no_avatar);
		}

		return processAvatar(context, imageBitmap);
	}
	public static String getItemIdFromJson(JSONObject s)
	{
		// The id is the top-level streamuuid, an empty string when the key is absent.
		return s.optString("streamuuid");		
	}
	
}
