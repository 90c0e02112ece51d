package com.be.commotion.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.be.commotion.Station;
import com.be.commotion.ui.NotificationActivity;

import java.util.Date;

import org.json.JSONObject;

/**
 * Receives pushed messages (com.google.android.c2dm.intent.RECEIVE). Each one is stored in the
 * session station's notification list and shown as a notification that opens NotificationActivity.
 */
public class ExternalReceiver extends BroadcastReceiver {

	/**
	 * The "message" extra is either plain text or a JSON object with message, subText, sticky and
	 * deviceId (the fields MessageReceivingService.saveToLog reads).
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String raw = intent.getStringExtra("message");
		if (raw == null)
			return;

		String message = raw;
		String subText = null;
		boolean sticky = false;
		String deviceId = null;
		try {
			JSONObject jsMessage = new JSONObject(raw);
			if (jsMessage.has("message")) {
				message = jsMessage.optString("message");
				subText = jsMessage.optString("subText", null);
				deviceId = jsMessage.optString("deviceId", null);
				sticky = jsMessage.optBoolean("sticky") && deviceId != null;
			}
		} catch (Exception e) {
			// Plain text
		}
		if (subText == null) {
			Station station = Station.getSessionStation(context);
			subText = (station != null) ? station.getStationTitle() : "";
		}

		int notificationId = (int) (new Date().getTime() / 1000);
		Settings.addNotification(context, Settings.getSessionStationKey(context), message, notificationId);

		Intent openIntent = new Intent(context, NotificationActivity.class);
		openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		MessageReceivingService.postNotification(openIntent, context, message, subText, sticky, deviceId);
	}
}
