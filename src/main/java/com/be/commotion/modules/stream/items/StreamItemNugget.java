/*
 * Builds a nugget item from one stream message. Date and ids come from the top-level fields and
 * text from the detail object's msg; a failure is logged and the partly filled item is returned.
 */
package com.be.commotion.modules.stream.items;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * A short station message (streamtypeid 5), shown as a popup. Its id is the message's streamuuid.
 */
public class StreamItemNugget extends StreamItem {

	public StreamItemNugget(Context context, String json) {
		super(context, json);
	}

	public static StreamItemNugget createFromJsonObject(JSONObject s, Context context) {
		StreamItemNugget streamItem = new StreamItemNugget(context, s.toString());
		try
		{
			streamItem.setDateFromTimestamp(s.optLong("timestamp"));
			streamItem.identifyingUuid = getItemIdFromJson(s);
			streamItem.streamUuid = s.optString("streamuuid");
			// The detail object is read after the date and ids, so a message without one still
			// keeps those and lacks only its text.
			JSONObject detail = s.getJSONObject("detail");
			streamItem.text = detail.optString("msg");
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
