// Stand-in for Google Play services' GoogleCloudMessaging (com.google.android.gms:play-services-gcm),
// which no registry serves here. It is not the real push service: register() hands back a
// registration id made for this install. Pushed messages reach the app as the broadcast
// com.google.android.c2dm.intent.RECEIVE with a "message" extra, sent by a test or the example.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Registers this install for push messages.
 */
public class GoogleCloudMessaging
{
	private final Context context;

	private GoogleCloudMessaging(Context context)
	{
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context)
	{
		return new GoogleCloudMessaging(context);
	}

	/**
	 * Blocks like the real call. The id is the same for every call of this install: it is derived
	 * from a random id kept in this install's preferences.
	 */
	public String register(String... senderIds) throws IOException
	{
		// Sender ids are ignored and nothing is contacted, unlike the library's register.
		SharedPreferences prefs = context.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
		String installId = prefs.getString("install_id", null);
		if (installId == null)
		{
			installId = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("install_id", installId).commit();
		}
		return "APA91" + installId;
	}
}
