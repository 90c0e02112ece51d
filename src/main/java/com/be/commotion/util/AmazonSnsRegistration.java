package com.be.commotion.util;

import android.content.Context;
import android.util.Log;

/**
 * Registers this device's push registration id with the server, which answers the endpoint ARN
 * that push messages are addressed to.
 */
public class AmazonSnsRegistration {
	private Context context;

	public AmazonSnsRegistration(Context context) {
		this.context = context;
	}

	/**
	 * Blocks on the network, so it must run off the main thread. The ARN is stored only when the
	 * server answers one.
	 */
	public void registerDevice() {
		// This id is what is sent to the server as the push token.
		String registrationId = Settings.getUniqueId(context);
		String arn = CommotionClient.registerDeviceForPush(context, registrationId);
		// An empty or failed answer keeps any ARN stored before.
		if (arn != null && !arn.equals("")) {
			Settings.setAmazonArn(context, arn);
		} else {
			Log.w("Commotion", "Push registration: no endpoint from the server");
		}
	}
}
