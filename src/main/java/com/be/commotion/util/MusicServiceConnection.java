/*
 * Starts and binds the CommotionMediaPlayer service, resolves the current station's stream URL on
 * a background task, and forwards player events to a MusicServiceStateListener. The constructor
 * launches the URL lookup, then starts and binds the service; the lookup result goes into the
 * static audioStreamUrl, which start hands to the service before playing. Because the lookup and
 * the bind can finish in either order, both onServiceConnected and
 * PrepareAudioStream.onPostExecute call start when autoPlay is set, and start plays only once both
 * the URL and the service are present. Callers use unbind to let go of the service and stopService
 * to end it.
 */
package com.be.commotion.util;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import com.be.commotion.Station;
import com.spoledge.aacdecoder.PlayerCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MusicServiceConnection {
	
	 public static final int MESSAGE_ALREADY_PLAYING = 1;
     private boolean isServiceBound = false;
     AudioManager manager;
     /**
      * Static and volatile: written by the background lookup thread, read on the main thread, and
      * shared by every instance of this class.
      */
     public static volatile String audioStreamUrl = null;
     private boolean autoPlay = false;
     Intent musicIntent;
	 private CommotionMediaPlayer musicService;
	 MusicServiceStateListener listener = null;
	 private Context context;
     
     //  Connect to the music service
     public ServiceConnection musicServiceConnection = new ServiceConnection() 
     {
         @Override
         public void onServiceConnected(ComponentName className, IBinder service) { 
        	 musicService = 
        			 ((CommotionMediaPlayer.LocalBinder)service).getService();
             
             musicService.setMediaPlayerListener(new MediaListener());
             // Passes whatever URL is known now, which is still null if the lookup has not
             // finished.
             musicService.setAudioStream(audioStreamUrl);
             isServiceBound = true;
             // A lookup that finished before the bind found no service to start.
             if (autoPlay)
            	 start();
             
             // Covers a service that was already playing before this connection, so the listener
             // still learns playback is on.
             if (musicService.isPlaying())
             {
		    	 if (listener != null)
		    		 listener.playerStarted();             
             }
         }
         @Override 
         public void onServiceDisconnected(ComponentName className) 
         {
        	 // Without a service, isPlaying and shouldBePlaying report false and start and stop do
        	 // nothing.
        	 musicService = null;
         }
     };
     
     @SuppressLint("NewApi")
	public MusicServiceConnection(Context newContext, boolean autoPlay, MusicServiceStateListener newListener)
     {
   		listener = newListener;
   		context = newContext;
        this.autoPlay = autoPlay;
                
		if (manager == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
		}
    	        
       // The lookup may finish before or after binding; with autoPlay, both call start() on the
       // main thread, which plays once the URL and the service are there.
       refreshAudioStreamUrlAsync();
       musicIntent=new Intent(context, CommotionMediaPlayer.class);
       // Starting the service before binding keeps it running after unbind, until stopService is
       // called.
       context.startService(musicIntent);
       context.bindService(musicIntent, musicServiceConnection, Context.BIND_AUTO_CREATE);
     }
     
     public void stopService()
     {
    	 context.stopService(musicIntent);
     }
     
     public void refreshAudioStreamUrlAsync()
     {
    	new PrepareAudioStream().execute();
     }
     
     /**
      * Runs on PrepareAudioStream's worker thread because the .pls branch reads the playlist
      * through HttpStream. With no session station urlString stays empty and the last branch
      * returns an empty string; an .asx address yields null; a .pls address yields the playlist's
      * first entry, or null if it could not be read or lists nothing.
      */
     public static String audioStreamUrl(Context context)
     { 
 		Station s = Station.getSessionStation(context);
 		String urlString = "";
 		if (s != null)
 			urlString = s.getAudioStreamUrl();
 		String url = null;
 		if (urlString.contains(".asx"))
 			//TODO - Add support for extracting ASX URL
 			url = null;
 		else if (urlString.contains(".pls"))
 		{
 			InputStream plsStream = null;
 			try {
 				plsStream = HttpStream.getUrlStream(context, urlString);
		        if (plsStream != null) {
		            ArrayList<String> urlList = PlsParser.getUrls(plsStream);
		            if (urlList.size() >= 1)
		            	url = urlList.get(0);
		        }
 			}
			finally {
				// The stream is closed even when parsing throws; a failure while closing is only
				// printed.
				if (plsStream != null)
					try {
						plsStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
 		}
 		else
 		{
 			url = urlString;
 		}
		return url;
     }

     public void unbind()
     {
    	
    	 // The flag keeps a second call from unbinding again, which Android rejects with an
    	 // exception.
    	 if (isServiceBound)
    	 {
    		 isServiceBound = false;
    		 context.unbindService(musicServiceConnection);
    	 }	 
     }
     
     public boolean getIsReady()
     {
    	 return isServiceBound;
     }
     
     public boolean isPlaying()
     {
    	 
    	 return (musicService == null) ? false : musicService.isPlaying() ; 
    		 
     }
     
     public boolean shouldBePlaying()
     {
    	 return (musicService == null) ? false : musicService.shouldBePlaying(); 
     }
     
     private void setAudioStream(String streamUrl)
     {
    	 if (musicService != null)
    		 musicService.setAudioStream(streamUrl);
     }
     
     /**
      * Returns true when a URL is known and the service is connected, so playback was started.
      */
     public boolean start()
     {
    	 boolean isStarted = false;
    	 
		// For example, with the service bound but the lookup still running, audioStreamUrl is null
		// and this returns false without starting anything.
		if (audioStreamUrl != null)
		{   
				 setAudioStream(audioStreamUrl);
				 if (musicService != null)
				 {
					 musicService.start();
					 isStarted = true;
				 }
		}
		 
    	 return isStarted;
     }
     
     public void stop()
     {
    	 if (musicService != null)
    		 musicService.stop();
     }
     
     /**
      * Forwards start, stop and error events to the listener when one is set; buffer, metadata and
      * track events are ignored.
      */
     class MediaListener implements PlayerCallback
     {
    	 public MediaListener()
    	 {
    		 super();
    	 }

		@Override
		public void playerStarted ()
		{
            if (listener != null)
               	listener.playerStarted();             
		}

		@Override
		public void playerPCMFeedBuffer (boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs)
		{
			
		}

		@Override
		public void playerStopped (int perf)
		{
            if (listener != null)
               	listener.playerStopped();           
		}

		@Override
		public void playerException (Throwable t)
		{
            if (listener != null)
               	listener.playerError(t);        
		}

		@Override
		public void playerMetadata (String key, String value)
		{
		}

		@Override
		public void playerAudioTrackCreated(AudioTrack audioTrack) {
			
		}
     };
    
     public class MyRemoteControlEventReceiver
     {
     }

    public interface MusicServiceStateListener
    {
    	public void playerStarted();
    	public void playerStopped();
    	public void playerError(Throwable t);
    }
    
    /**
     * Resolves the stream URL off the main thread, then, back on the main thread, starts playback
     * if autoPlay was requested.
     */
    private class PrepareAudioStream extends AsyncTask<String, Integer, Long>
    {
		@Override
		protected Long doInBackground(String... params) {
			audioStreamUrl = MusicServiceConnection.audioStreamUrl(context);
			return null;
		}    	

		@Override
		protected void onPostExecute(Long result) {
			if (autoPlay)
				start();
		}
    }
}
