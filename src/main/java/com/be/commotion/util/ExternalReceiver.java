package com.be.commotion.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.be.commotion.ui.NotificationActivity;

import java.util.Date;

/**
 * Receives pushed messages (com.google.android.c2dm.intent.RECEIVE). Each one is stored in the
 * session station's notification list and shown as a notification that opens NotificationActivity.
 */
public class ExternalReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		// Pushes without a message extra are dropped.
		if (message == null)
			return;

		// Seconds since the epoch, cut to an int; two messages in the same second get the same id.
		int notificationId = (int) (new Date().getTime() / 1000);
		Settings.addNotification(context, Settings.getSessionStationKey(context), message, notificationId);

		Intent openIntent = new Intent(context, NotificationActivity.class);
		openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		MessageReceivingService.postNotification(openIntent, context, message, null, false, null);
	}
}
