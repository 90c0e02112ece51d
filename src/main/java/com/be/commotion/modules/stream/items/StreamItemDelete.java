package com.be.commotion.modules.stream.items;

import android.content.Context;

import org.json.JSONObject;

/**
 * A deletion ({"type":"deleteStream","streamuuid":...}). identifyingUuid and streamUuid both hold
 * the streamuuid of the item to remove.
 */
public class StreamItemDelete extends StreamItem {

	public StreamItemDelete(Context context, String json) {
		super(context, json);
		try {
			// Both a missing streamuuid and unparsable json end as "", so the id is never null.
			streamUuid = new JSONObject(json).optString("streamuuid");
		} catch (Exception e) {
			streamUuid = "";
		}
		// identifyingUuid is set to streamUuid, so both fields hold the same value.
		identifyingUuid = streamUuid;
	}
}
