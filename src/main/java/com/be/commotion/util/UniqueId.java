package com.be.commotion.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * This install's public key, the id the server knows the user by. It is a random UUID made on
 * first use and kept in the app's preferences. Settings.getUniqueId is not used for it, because
 * MessageReceivingService overwrites that value with the push registration id.
 */
public class UniqueId {
	private static final String KEY_PUBLIC_KEY = "publicKey";

	/**
	 * Synchronized so two first calls in this process cannot each make and store a different key.
	 */
	public static synchronized String getPublicKey(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(Settings.APP_PREFS, Context.MODE_PRIVATE);
		String publicKey = prefs.getString(KEY_PUBLIC_KEY, "");
		if (publicKey == null || publicKey.equals("")) {
			publicKey = UUID.randomUUID().toString();
			// commit writes synchronously, so the key is stored before it is handed out.
			prefs.edit().putString(KEY_PUBLIC_KEY, publicKey).commit();
		}
		return publicKey;
	}
}
