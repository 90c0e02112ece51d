/*
 * Posts system notifications for incoming messages, hands message bundles to the main screen, and
 * registers the device for cloud messaging whenever the service is created. onCreate stores a
 * preferences handle in the static savedValues, then register runs gcm.register on a background
 * task, retrying up to ten times, stores the returned id through Settings and registers the device
 * with Amazon SNS. postNotification and sendToApp are static and take any Context, so they work
 * without a running instance.
 */
package com.be.commotion.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.be.commotion.R;
import com.be.commotion.ui.MainActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Date;

import org.json.JSONObject;

public class MessageReceivingService extends Service {
	
	private GoogleCloudMessaging gcm;

	public static SharedPreferences savedValues;

	/**
	 * Reads the JSON held in the "message" extra; a missing extra or malformed JSON throws inside
	 * the try and is swallowed.
	 */
	protected static void saveToLog(Bundle data, Context context) {
		try {

			String message = data.getString("message");
			
			JSONObject jsMessage = new JSONObject(message);
		    String messageType = jsMessage.optString("messageType");
		    String deviceId = jsMessage.optString("deviceId");
		    String messageText = jsMessage.optString("message");
		    String subText = jsMessage.optString("subText");
		    double volume = jsMessage.optDouble("level");
		    Boolean sticky = jsMessage.optBoolean("sticky");
		} catch (Exception e) {
			//Not valid 
		}
	}

	private static void updateWidget(String stationId, int level, Context context) {
	}
	
    public static void postNotification(Intent intentAction, Context context, String message, String subText, boolean sticky, String deviceId) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        int icon = R.drawable.ic_launcher;
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent and replaces
        // its extras with those of intentAction.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intentAction, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder nBuilder =
                new NotificationCompat.Builder(context)
                .setSmallIcon(icon)  
           	    .setContentTitle(message)  
           	    .setContentText(subText)
           	    .setContentIntent(contentIntent)
           	    .setAutoCancel(true); 
        
        boolean didSetSound = false;        
        SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // No chosen sound, or any failure reading or parsing the sound preference, falls back to
        // the default-flag branch below.
        try
        {
        String notificationSound = getPrefs.getString("notification_sound", "");
        Uri _uri = Uri.parse(notificationSound);
        nBuilder.setSound(_uri);
        // An empty preference still passes through Uri.parse and setSound, but only a non-empty
        // value counts as a chosen sound.
        didSetSound = !notificationSound.equals("");
        }
        catch (Exception _ex)
        {
        	didSetSound = false;
        }
        
        android.app.Notification notification = nBuilder.getNotification();
 	    // Either mask is OR-ed into the defaults the builder already set; which one applies
 	    // depends only on didSetSound.
 	    if (didSetSound)
 	    {
 	    	notification.defaults |= 0x14;
 	    }
 	    else  	    
 	   {
		    notification.defaults |= 0x15;
 	    }
 	    
        // Non-sticky notifications take the current time in milliseconds as id, so each one stays
        // beside the earlier ones.
        int value = (int) new Date().getTime();
        // Sticky notifications use the device id's hash, so a new one from the same device
        // replaces the previous one instead of stacking.
        if (sticky)
        	value = deviceId.hashCode();
        mNotificationManager.notify(value, notification);
    }
	
    @Override
    public void onCreate() {
    	super.onCreate();

    	// savedValues is static, so each onCreate overwrites it for all callers; above API 9 it is
    	// reopened in multi-process mode.
    	savedValues = getSharedPreferences("com_prefs", MODE_PRIVATE);
		if (Build.VERSION.SDK_INT > 9) {
			savedValues = getSharedPreferences("com_prefs", MODE_MULTI_PROCESS);
		}
    	
		gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// if the user has never visited the app
		if (prefs.getBoolean(getString(R.string.setting_key_first_launch), true)) {
		}
		
		// Registration is queued on every service creation, not only the first launch.
		register();
		
		// mark the first launch as done
		prefs.edit().putBoolean(getString(R.string.setting_key_first_launch),false).commit();
    }

	private void register() {
		
		final String projectId = getString(R.string.ua_google_project);

		new AsyncTask<Object,Object,Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				String registrationId = "";
				boolean attemptRegistration = true;
				int attempts = 0;
				Boolean result = Boolean.FALSE;
				try {
					// Stops on the first successful register or after the tenth attempt; for
					// example three IOExceptions then a success end the loop at attempt four,
					// while ten failures leave registrationId null.
					while (attemptRegistration) {
						attempts++;
						try {
							registrationId = gcm.register(projectId);
							attemptRegistration = false;
						} catch (IOException e) {
							registrationId = null;
						}
						/*
						* after 10 tries, give up
						 */
						if (attempts >= 10)
							attemptRegistration = false;
					}
					Log.i("registrationId", registrationId);
					
					Settings.setUniqueId(MessageReceivingService.this, registrationId);
							
					AmazonSnsRegistration reg = new AmazonSnsRegistration(MessageReceivingService.this);
					reg.registerDevice();
					
					result = Boolean.TRUE;
				} catch (Exception ex) {
					Log.e("Registration Error", ex.getMessage());
					result = Boolean.FALSE;
				}
				return result;
			}
		}.execute(null, null, null);
	}
	
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }
    
    /**
     * Sends the notification to the UI 
     */
    public static void sendToApp(Bundle notification, Context thisContext) 
    {

    	Intent mainUI = new Intent();
 	    mainUI.setClass(thisContext, MainActivity.class);
 	    mainUI.putExtras(notification);
 	    // Starting an activity from a non-activity context such as a service requires
 	    // FLAG_ACTIVITY_NEW_TASK.
 	    mainUI.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
 	    thisContext.startActivity(mainUI);
    }
    
}
