/*
 * Models a vote on a song: createFromJsonObject reads the voter and the song from the detail
 * object, or from song when detail is absent, and downloads the avatar and the artwork on the
 * calling thread. The avatar is scaled and drawn into a circle by processAvatar, and the artwork
 * is rounded through ImageUtility. Ids join the song's stream uuid and song uuid, both in the
 * factory and in getItemIdFromJson.
 */
package com.be.commotion.modules.stream.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;

import com.be.commotion.R;
import com.be.commotion.util.HttpClientHelper;
import com.be.commotion.util.ImageUtility;

import java.util.Date;

import org.json.JSONObject;

public class StreamItemVote extends StreamItem {
	
    public String userCaption;
    public Bitmap artworkImage;
    public Bitmap avatarImage;
    public String avatarUrl;
    /**
     * Hides the inherited imageUrl, so the factory's artwork URL lives in this field rather than
     * in the one setImageUrl writes.
     */
    public String imageUrl;
    public String artist;
    public String songTitle;
    
	public int voteDirection;
	public Context context;
	
	public StreamItemVote(Context context, String json){
		super(context, json);
	}
	
	public static StreamItemVote createFromJsonObject(JSONObject s, Context context){
		
		StreamItemVote streamItem = new StreamItemVote(context, s.toString());       
		
		try
		{
			JSONObject detail = s.optJSONObject("detail");
			if (detail == null) detail = s.optJSONObject("song");
			// The timestamp is the parse time in seconds, not a value from the message.
			streamItem.timestamp = new Date().getTime()/1000;
			streamItem.context = context;
			// optInt gives 0 when voted is absent.
			streamItem.voteDirection = detail.optInt("voted");
			JSONObject userObj = detail.optJSONObject("user");
			if (userObj != null){
                streamItem.avatarUrl = userObj.optString("avatar");
                streamItem.avatarImage = processAvatar(context, streamItem.avatarUrl);
                streamItem.userCaption = userObj.optString("caption");
			}
			JSONObject songObj = detail.optJSONObject("song");
			if (songObj != null){
				streamItem.songTitle = songObj.optString("songtitle");
				streamItem.artist = songObj.optString("songartist");
				streamItem.imageUrl = songObj.optString("songartwork");
				Bitmap artwork = HttpClientHelper.downloadImage(streamItem.imageUrl);
				streamItem.artworkImage = ImageUtility.getRoundedBitmap(context, artwork, 6, 40, 40, true, true, true, true);
				// e.g. streamuuid abc and songuuid 42 give abc_42; without a song object the id
				// stays null.
				streamItem.identifyingUuid = songObj.optString("streamuuid")+"_"+songObj.optString("songuuid");
			}
		}
		catch (Exception ex)
		{
			Log.e("CommotionV2","Non-fatal error",ex);
		}
		
		return streamItem;
		
	}
	
	// Downloads the avatar and crops it into a 40x40 circle
	private static Bitmap processAvatar(Context context, String url)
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
		
		float outsideDiam = 40;
		
		float aspect = (float)imageBitmap.getWidth()/(float)imageBitmap.getHeight();
		// Scaled to 40 px high keeping the aspect ratio, e.g. 200x100 becomes 80x40.
		imageBitmap = Bitmap.createScaledBitmap(imageBitmap, (int)(outsideDiam*aspect), (int)outsideDiam, true);
		
		Bitmap finalImage = Bitmap.createBitmap((int)outsideDiam, (int)outsideDiam, Bitmap.Config.ARGB_8888);
		BitmapShader shader = new BitmapShader (imageBitmap,  Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Paint paintImage = new Paint();
		paintImage.setAntiAlias(true);
		paintImage.setDither(true);			
		paintImage.setShader(shader);
		RectF rect = new RectF(0.0f, 0.0f, outsideDiam, outsideDiam);
		
		Canvas c = new Canvas(finalImage);
		// Radius 19 around the center; the shader starts at the top-left with CLAMP, so a wider
		// image shows its left 40 px and a narrower one repeats its edge pixels to the right.
		c.drawCircle(outsideDiam/2, outsideDiam/2, outsideDiam/2-1, paintImage);
		
		return finalImage;
		
	}
	public static String getItemIdFromJson(JSONObject s){
		JSONObject detail = s.optJSONObject("detail");				
		if (detail == null) detail = s.optJSONObject("song");
		JSONObject song = detail.optJSONObject("song");
		if (song != null){
			return song.optString("streamuuid")+"_"+song.optString("songuuid");
		} else {
			// Null when the nested song object is missing.
			return null;
		}			
	}
	
}
