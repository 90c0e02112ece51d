package com.be.commotion.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm that Settings.setAlarmTime schedules (the broadcast
 * "com.be.commotion.util.CommotionAlarmService") and starts the stream captured in its "aurl"
 * extra, once: the alarm flag is cleared.
 */
public class CommotionAlarmService extends BroadcastReceiver {

	public static final String ACTION_ALARM = "com.be.commotion.util.CommotionAlarmService";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A cancelled alarm may still fire; the flag decides.
		if (!Settings.getIsAlarmSet(context))
			return;
		// Cleared before the player starts, so a repeated delivery of the same alarm starts
		// nothing.
		Settings.setIsAlarmSet(context, false);

		Intent playIntent = new Intent(context, CommotionMediaPlayer.class);
		playIntent.putExtra(CommotionMediaPlayer.EXTRA_STREAM_ACTION, CommotionMediaPlayer.ACTION_START_MUSIC);
		// A null url lets the player keep the stream it was last given.
		playIntent.putExtra(CommotionMediaPlayer.EXTRA_STREAM_URL, intent.getStringExtra("aurl"));
		// Started rather than bound, since a receiver may not bind to a service.
		context.startService(playIntent);
	}
}
