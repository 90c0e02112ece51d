/*
 * Turns one stream message into an ad item. The top-level fields give its date and ids, and the
 * detail object gives the ad's caption, text, link and picture. A parse failure is logged and the
 * partly filled item is still returned.
 */
package com.be.commotion.modules.stream.items;

import android.content.Context;
import android.util.Log;

import com.be.commotion.util.HttpClientHelper;

import org.json.JSONObject;

/**
 * An ad (streamtypeid 1). Its id is the message's streamuuid. The picture is downloaded on the
 * calling thread while the item is built.
 */
public class StreamItemAd extends StreamItem {
	public String adUuid;
	public String adUrl;

	public StreamItemAd(Context context, String json) {
		super(context, json);
	}

	public static StreamItemAd createFromJsonObject(JSONObject s, Context context) {
		StreamItemAd streamItem = new StreamItemAd(context, s.toString());
		try
		{
			// The detail object is read first, so a message without one throws here and the item
			// keeps only its raw json, with none of the fields below set.
			JSONObject detail = s.getJSONObject("detail");
			streamItem.setDateFromTimestamp(s.optLong("timestamp"));
			streamItem.identifyingUuid = getItemIdFromJson(s);
			streamItem.streamUuid = s.optString("streamuuid");
			streamItem.adUuid = detail.optString("aduuid");
			streamItem.caption = detail.optString("caption");
			streamItem.text = detail.optString("msg");
			streamItem.adUrl = detail.optString("url");
			streamItem.setImageUrl(detail.optString("image"));
			// An empty imageUrl skips the download, so image stays as StreamItem left it.
			if (!streamItem.imageUrl.equals(""))
				streamItem.image = HttpClientHelper.downloadImage(streamItem.imageUrl);
		}
		catch (Exception ex)
		{
			Log.e("CommotionV2","Non-fatal error",ex);
		}
		return streamItem;
	}

	public static String getItemIdFromJson(JSONObject s) {
		return s.optString("streamuuid");
	}
}
