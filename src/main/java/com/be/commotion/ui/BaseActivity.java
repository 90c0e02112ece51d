/*
 * Serves as the shared base for the app's screens. It starts and binds the CommotionClient
 * service, tints the action bar from the session Station, and builds favorite and share menu items
 * for the displayed StreamItem. It also shows a timed splash dialog and posts an ongoing
 * now-playing notification. A static count of started activities, raised in onStart and lowered in
 * onStop, decides when a splash appears and when the client and music services are stopped.
 * Subclasses hook in through onServiceBound and onItemReceived, and set displayedItem,
 * showFavorite and showShare before the options menu is built.
 */
package com.be.commotion.ui;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.be.commotion.R;
import com.be.commotion.Station;
import com.be.commotion.adapters.DebugListAdapter;
import com.be.commotion.modules.stream.items.StreamItem;
import com.be.commotion.modules.stream.items.StreamItemSong;
import com.be.commotion.util.CommotionClient;
import com.be.commotion.util.CommotionMediaPlayer;
import com.be.commotion.util.HttpClientHelper;
import com.be.commotion.util.MusicServiceConnection;
import com.be.commotion.util.Settings;
import com.be.commotion.util.SocialHelpers;
import com.be.commotion.util.SplashScreen;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class BaseActivity
	extends FragmentActivity {
	/**
	 * Set from the binder in onServiceConnected and cleared in onServiceDisconnected, so it is
	 * null until onServiceBound has run.
	 */
	protected CommotionClient client;
	
	/**
	 * Item the favorite and share actions act on; the favorite action is only added to the menu
	 * while this is non-null.
	 */
	protected StreamItem displayedItem;
	
	/**
	 * Read in onCreateOptionsMenu to decide whether the favorite star is added.
	 */
	protected boolean showFavorite;
	
	/**
	 * Read in onCreateOptionsMenu to decide whether the share submenu is added.
	 */
	protected boolean showShare;
	
	/**
	 * True from the bindService call until unbinding, so onStart binds only once and
	 * doUnbindCommotionClientService only undoes a live binding.
	 */
	protected boolean isCommotionClientBound = false;
	
	/**
	 * Menu ids below must stay distinct, since onOptionsItemSelected tells the actions apart by
	 * these values alone.
	 */
	private static final int MENU_FAVORITE = 100;
	
	private static final int MENU_SHARE = 105;
	
	private static final int MENU_SHARE_FACEBOOK = 110;
	
	private static final int MENU_SHARE_TWITTER = 120;
	
	/**
	 * Static, so shared by every instance: each onStart adds one and each onStop subtracts one,
	 * and zero means no activity of the app is started.
	 */
	public static int activeActivities;
	
	private static boolean didShowSplash = false;
	
	/**
	 * Static flag that defers the splash when StartupActivity is the first activity started; the
	 * next activity whose onStart runs while the count is above one shows the splash.
	 */
	private static boolean shouldShowSplash = false;
	
	/**
	 * Current splash dialog or null; dismissed in onStop, by the display timer, or when the splash
	 * image download fails.
	 */
	Dialog splashDialog;
	
	/**
	 * Example: with one started activity, its onStop lowers the count from 1 to 0 and this returns
	 * true.
	 */
	public static boolean isBackground() {
		return (activeActivities == 0);
	}
	
	/**
	 * Filled lazily by getStation; read it through that method so it is loaded first.
	 */
	protected Station station;
	
	/**
	 * The same id is used to post and cancel, so each new post replaces the previous now-playing
	 * notification and one cancel removes it.
	 */
	protected int nowPlayingNotificationId = 1178;
	
	/**
	 * Connection to the music service, used to check playback and to unbind and stop that service
	 * when the app goes to the background or exits.
	 */
	protected MusicServiceConnection musicServiceConnection;
	
	/**
	 * Uuid of the last song fetched by updateNowPlayingInfo.
	 */
	protected String nowPlayingSongId;
	
	/**
	 * Passes 0, which makes the station's own title show.
	 */
	protected void setTitleGraphic() {
		setTitleGraphic(0);
	}
	
	int defaultTextColor = Color.WHITE;
	
	/**
	 * Last tint layer applied; once set, the next tint fades from it through a TransitionDrawable
	 * instead of being set directly.
	 */
	private Drawable oldBackground = null;
	
	/**
	 * Created with the activity, so the drawable callbacks below run their animation steps on the
	 * activity's thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Logs right away, then adds a DebugItem to DebugListAdapter.debugData from onPostExecute,
	 * which runs on the UI thread; doInBackground only hands the message through.
	 */
	protected void debugLog(final String message) {
		Log.i("com-audiotest", message);
		class DebugLogTask extends AsyncTask<String, Void, String> {
			@Override
			protected String doInBackground(String... message) {
				return message[0];
			}
			
			protected void onProgressUpdate(Integer... progress) {
			}
			
			@Override
			protected void onPostExecute(String message) {
				DebugListAdapter.DebugItem item = new DebugListAdapter.DebugItem();
				
				item.title = message;
				
				DebugListAdapter.debugData.add(item);
			}
		}
		
		new DebugLogTask().execute(message);
	}
	
	/**
	 * getStation fills this.station, and the local variable refers to the same object. A
	 * titleResource of 0 selects the station title. The whole body sits in a catch-all, so a
	 * missing view or a bad color string leaves the bar as it was.
	 */
	protected void setTitleGraphic(int titleResource) {
		Station station = getStation();
		
		try {
			if (station != null) {
				if (titleResource != 0) {
					setTitle(titleResource);
				} else {
					setTitle(this.station.getStationTitle());
				}
				
				ImageView homeIcon = (ImageView) findViewById(android.R.id.home);
				
				homeIcon.setImageDrawable(this.station.getStationIconDrawable(this));
				
				// The framework title view id is looked up by name at runtime; if no view has that
				// id, findViewById returns null and the exception is caught below.
				int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id",
						"android");
				
				TextView tv = (TextView) findViewById(titleId);
				
				// defaultTextColor starts as Color.WHITE, which is -1, so the first call captures
				// the title's own color.
				if (defaultTextColor == -1) {
					defaultTextColor = tv.getTextColors().getDefaultColor();
				}
				
				if (this.station.getToolbarTextHexColor() == "") {
				}
				
				// An empty tint string keeps the current action bar background.
				if (!this.station.getToolbarHexTintColor().equals("")) {
					debugLog("Requested title bar color: " + this.station.getToolbarHexTintColor());
					
					// Color.parseColor takes forms such as "#RRGGBB" or "#AARRGGBB", e.g.
					// "#FF0000" for red. It throws IllegalArgumentException on other input, which
					// the outer catch absorbs.
					Drawable colorDrawable = new ColorDrawable(
							Color.parseColor(this.station.getToolbarHexTintColor()));
					
					Drawable bottomDrawable = getResources().getDrawable(R.drawable.actionbar_bottom);
					
					// LayerDrawable draws the array in order, so the tint is the bottom layer and
					// actionbar_bottom is drawn over it.
					LayerDrawable ld = new LayerDrawable(new Drawable[] {
							colorDrawable, bottomDrawable });
					
					if (this.oldBackground == null) {
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
							ld.setCallback(drawableCallback);
							debugLog("Set bg using ld.setCallback");
						} else {
							getActionBar().setBackgroundDrawable(ld);
							debugLog("Set bg using setBackgroundDrawable");
						}
						
						try {
							getActionBar().setBackgroundDrawable(ld);
						} catch (Exception ex) {
							debugLog("Error in forced color: " + ex.getMessage());
						}
					} else {
						// Crossfades from the previous tint to the new one; startTransition(200)
						// runs the fade over 200 ms.
						TransitionDrawable td = new TransitionDrawable(new Drawable[] {
								oldBackground, ld });
						
						// Below API 17 the action bar is updated through the drawable callback
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
							td.setCallback(drawableCallback);
						} else {
							getActionBar().setBackgroundDrawable(td);
						}
						
						td.startTransition(200);
					}
					// Kept so the next call can fade from this tint.
					this.oldBackground = ld;
					
					// Toggle the title display after changing the background
					getActionBar().setDisplayShowTitleEnabled(false);
					getActionBar().setDisplayShowTitleEnabled(true);
				}
			}
		} catch (Exception ex) {
			
		}
	}
	
	/**
	 * Only the single-item onMessageReceived is forwarded, to onItemReceived; every other event is
	 * ignored. It is registered when the service connects and removed before unbinding.
	 */
	private CommotionClient.CommotionClientListener clientListener = new CommotionClient.CommotionClientListener() {
		@Override
		public void onSocketConnected() {
			
		}
		
		@Override
		public void onSocketJoined() {
			
		}
		
		@Override
		public void onSocketDisconnected() {
			
		}
		
		@Override
		public void onSocketError(String errorMessage) {
			
		}
		
		@Override
		public void onConfigurationReceived() {
			
		}
		
		@Override
		public void onMessageReceived(final StreamItem item, boolean pushFlag) {
			BaseActivity.this.onItemReceived(item);
		}
		
		@Override
		public void onMessageReceived(ArrayList<StreamItem> items) {}
		
		@Override
		public void onBootstrapComplete() {
			
		}
	};
	
	/**
	 * The binder is cast to CommotionClient.LocalBinder to reach the service object directly; the
	 * listener is registered before onServiceBound, so subclasses can rely on both.
	 */
	private ServiceConnection commotionClientServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Called when the connection with the service has been established.
			client = ((CommotionClient.LocalBinder) service).getService();
			client.addListener(clientListener);
			
			onServiceBound();
		}
		
		public void onServiceDisconnected(ComponentName className) {
			// Called when the connection with the service has been lost.
			client = null;
		}
	};
	
	/**
	 * Used below API 17. invalidateDrawable sets the drawable as the background again on each
	 * redraw, so the fade shows on the bar. The schedule methods route the drawable's animation
	 * steps through handler.
	 */
	private Drawable.Callback drawableCallback = new Drawable.Callback() {
		@Override
		public void invalidateDrawable(Drawable who) {
			getActionBar().setBackgroundDrawable(who);
		}
		
		@Override
		public void scheduleDrawable(Drawable who, Runnable what, long when) {
			handler.postAtTime(what, when);
		}
		
		@Override
		public void unscheduleDrawable(Drawable who, Runnable what) {
			handler.removeCallbacks(what);
		}
	};
	
	/**
	 * BIND_AUTO_CREATE creates the service if it is not running. The flag is set at once, before
	 * onServiceConnected, so client can still be null while this is true.
	 */
	void doBindCommotionClientService() {
		// Establish a client connection with the service.
		bindService(new Intent(this, CommotionClient.class), commotionClientServiceConnection,
				Context.BIND_AUTO_CREATE);
		isCommotionClientBound = true;
	}
	
	/**
	 * The listener is removed before unbinding so the service no longer calls back into this
	 * activity.
	 */
	void doUnbindCommotionClientService() {
		if (isCommotionClientBound) {
			// Detach our existing connection; onStart binds again and adds the listener anew.
			if (client != null)
				client.removeListener(clientListener);
			unbindService(commotionClientServiceConnection);
			isCommotionClientBound = false;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent clientIntent = new Intent(this, CommotionClient.class);
		
		startService(clientIntent);
		
		doBindCommotionClientService();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Loads the session station once per activity and returns the cached one afterwards.
	 */
	protected Station getStation() {
		if (this.station == null) {
			this.station = Station.getSessionStation(this);
		}
		
		return this.station;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if (this.splashDialog != null) {
			this.splashDialog.dismiss();
		}
		
		doUnbindCommotionClientService();
		
		activeActivities -= 1;
		
		if (isBackground()) {
			Log.e("Commotion", "isBackground: Disconnecting client");
			
			try {
				if (!musicServiceConnection.isPlaying()) {
					NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.cancel(nowPlayingNotificationId);
					
					Intent clientIntent = new Intent(this, CommotionClient.class);
					stopService(clientIntent);
					
					musicServiceConnection.unbind();
					
					if (!Settings.getIsAlarmSet(this)) {
						musicServiceConnection.stopService();
					}
				}
			} catch (Exception ex) {
				
			}
		}
	}
	
	/**
	 * Stops playback, removes the notification, stops the client service, unbinds music, stops the
	 * music service unless an alarm is set, then finishes. An exception at any step skips the
	 * remaining ones, including finish.
	 */
	protected void terminateApp() {
		try {
			if (this.musicServiceConnection != null) {
				this.musicServiceConnection.stop();
			}
			
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(nowPlayingNotificationId);
			
			Intent clientIntent = new Intent(this, CommotionClient.class);
			stopService(clientIntent);
			
			musicServiceConnection.unbind();
			
			if (!Settings.getIsAlarmSet(this)) {
				musicServiceConnection.stopService();
			}
			
			finish();
		} catch (Exception ex) {
			
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Bound in onCreate; after onStop unbound it, the (perhaps new) service is bound again.
		if (!isCommotionClientBound)
			doBindCommotionClientService();
		
		activeActivities += 1;
		
		if (activeActivities == 1) {
			if (getClass() == StartupActivity.class) {
				shouldShowSplash = true;
			} else {
				showSplash();
			}
		} else {
			if (shouldShowSplash) {
				showSplash();
			}
		}
	}
	
	/**
	 * The flag is cleared first, so a deferred splash is attempted once. A pending skip request is
	 * consumed by resetting it, so it suppresses only this one splash.
	 */
	private void showSplash() {
		shouldShowSplash = false;
		
		Log.i("Commotion", "Startup: showSplash()");
		
		if (!Settings.getSkipNextAdView(this)) {
			Log.w("Commotion", "Splash: Starting Logic (" + getClass().toString() + ")");
			
			didShowSplash = true;
			
			final ArrayList<SplashScreen> splashes = Settings.getSecondarySplash(this);
			
			splashDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			splashDialog.setContentView(R.layout.activity_splash_dialog);
			splashDialog.setCancelable(false);
			
			final ImageView splashImage = (ImageView) splashDialog.findViewById(R.id.ivSplash);
			
			Random r = new Random();
			
			// Picks one splash at random and shows it only if more than its secondsBetweenDisplays
			// have passed since the last stored display time.
			if (splashes != null && splashes.size() > 0) {
				// nextInt(size) yields 0 to size-1, so any entry can be picked.
				int splashIndex = r.nextInt(splashes.size());
				
				SplashScreen s = splashes.get(splashIndex);
				
				// Example: a stored time of 1,000,000 ms and a current time of 1,300,000 ms give
				// 300 seconds, so the splash shows if its secondsBetweenDisplays is below 300.
				long secondsSinceLast = (new Date().getTime() - Settings
						.getSplashDisplayTime((this))) / 1000;
				
				if (secondsSinceLast > s.secondsBetweenDisplays) {
					final String url = s.url;
					
					final int seconds = s.displaySeconds;
					
					splashDialog.show();
					
					Log.i("Commotion", "Startup: splash.show()");
					
					// The display time is stored when the dialog opens, whether or not the image
					// then loads.
					Settings.setSplashDisplayTime((this), new Date().getTime());
					
					// The download runs on its own thread; a loaded image is set through post on
					// the view's thread, and a null result dismisses and clears the dialog.
					final Thread graphicsThread = new Thread() {
						public void run() {
							Log.w("Commotion", "Splash: Downloading splash image");
							
							final Bitmap img = HttpClientHelper.downloadImage(url);
							
							Log.w("Commotion", "Splash: finished image download");
							
							if (img != null) {
								splashImage.post(new Runnable() {
									public void run() {
										try {
											splashImage.setImageBitmap(img);
										} catch (Exception exOOM) {
											
										}
										Log.w("Commotion", "Splash: image set");
									}
								});
							} else {
								Log.i("Commotion", "Startup: splash.dismiss()");
								if (splashDialog != null) {
									splashDialog.dismiss();
									splashDialog = null;
								}
							}
						}
					};
					
					graphicsThread.start();
					
					// Example: displaySeconds 5 gives (5 + 3) * 1000 = 8000 ms, counted from when
					// the dialog is shown.
					final long dismissTimer = (seconds + 3) * 1000;
					
					Log.w("Commotion", "Splash: Showing splash image for " + dismissTimer + " ms");
					
					// If the dialog was already dismissed and cleared, the call here throws and
					// the error is logged.
					splashImage.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								Log.w("Commotion", "Splash: Dismissing splash");
								
								Log.i("Commotion", "Startup: splash.dismiss()");
								
								splashDialog.dismiss();
								splashDialog = null;
							} catch (Exception ex) {
								Log.e("Commotion Splash", "Error dismissing splash", ex);
							}
						}
					}, dismissTimer);
				}
			}
		} else {
			Settings.skipNextAdView(this, false);
		}
	}
	
	/**
	 * Hook called once the client service is connected and the listener is registered; client is
	 * set by then.
	 */
	protected void onServiceBound() {
		
	}
	
	/**
	 * Hook receiving each single stream item pushed by the client service.
	 */
	protected void onItemReceived(StreamItem item) {
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem mi) {
		boolean caughtMenu = false;
		FragmentTransaction ft;
		
		switch (mi.getItemId()) {
			case (MENU_FAVORITE):
				caughtMenu = true;
				
				if (!this.displayedItem.isFavorite) {
					Settings.setFavorite(this, this.displayedItem);
					
					Toast.makeText(this, getText(R.string.toast_favorte_added), Toast.LENGTH_LONG)
							.show();
				} else {
					Settings.removeFavorite(this, this.displayedItem);
					
					Toast.makeText(this, getText(R.string.toast_favorte_removed), Toast.LENGTH_LONG)
							.show();
				}
				
				// Makes onCreateOptionsMenu run again, so the star icon is rebuilt from
				// displayedItem.isFavorite.
				invalidateOptionsMenu();
				break;
			case android.R.id.home:
				caughtMenu = true;
				
				this.finish();
				
				break;
			case MENU_SHARE_FACEBOOK:
				caughtMenu = true;
				
				ft = getSupportFragmentManager().beginTransaction();
				
				if (this.displayedItem != null) {
					// The last two arguments select the network: true, false for Facebook here,
					// and false, true for Twitter below. The dialog is shown with the tag
					// "dialog".
					SocialShareActivity df = SocialShareActivity.newInstance(
							this.displayedItem.getShareText(), this.displayedItem
									.getImageForSharing(), true, false);
					
					df.setCancelable(true);
					df.show(ft, "dialog");
				}
				
				break;
			case MENU_SHARE_TWITTER:
				caughtMenu = true;
				
				ft = getSupportFragmentManager().beginTransaction();
				
				if (this.displayedItem != null) {
					SocialShareActivity df = SocialShareActivity.newInstance(
							this.displayedItem.getShareText(), this.displayedItem
									.getImageForSharing(), false, true);
					
					df.setCancelable(true);
					df.show(ft, "dialog");
				}
				
				break;
		}
		
		return caughtMenu;
	}
	
	private SocialHelpers facebookHelper;
	
	/**
	 * The helper is kept in a field so onActivityResult hands results to the same instance; both
	 * callbacks do nothing.
	 */
	public void performFacebookAuthentication() {
		facebookHelper = new SocialHelpers();
		
		facebookHelper.onCreate(this, new SocialHelpers.FaceBookAuthenticationCallback() {
			@Override
			public void onCompleted(String fullName) {
				
			}
			
			@Override
			public void onError(String message) {
				
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (facebookHelper == null) {
			facebookHelper = new SocialHelpers();
		}
		
		// The result is forwarded to the active Facebook session, if one is open, so the login
		// flow can finish.
		if (facebookHelper != null) {
			facebookHelper.onActivityResult(this, requestCode, resultCode, data);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (this.showFavorite) {
			if (this.displayedItem != null) {
				int favDrawable = R.drawable.ic_menu_star;
				
				if (this.displayedItem.isFavorite) {
					favDrawable = R.drawable.ic_menu_star_on;
				}
				
				menu.add(0, MENU_FAVORITE, 10, R.string.menu_favorite).setIcon(favDrawable)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		}
		
		if (this.showShare) {
			SubMenu shareMenu = menu.addSubMenu(0, MENU_SHARE, 20, R.string.menu_share);
			
			shareMenu.setIcon(R.drawable.ic_menu_share);
			
			shareMenu.add(0, MENU_SHARE_FACEBOOK, 1, R.string.menu_share_facebook);
			
			shareMenu.add(0, MENU_SHARE_TWITTER, 2, R.string.menu_share_twitter);
		}
		
		return true;
	}
	
	/**
	 * The catch covers getActionBar returning null when the theme has no action bar.
	 */
	public void showBackButton(boolean showBack) {
		try {
			getActionBar().setDisplayHomeAsUpEnabled(showBack);
		} catch (Exception ex) {
			
		}
	}
	
	/**
	 * isPlaying picks the stop icon when true and the play icon when false. The result is cast to
	 * StreamItemSong, so the callback must deliver a song item. Tapping the notification opens
	 * NowPlaying with its parent stack. Its button sends a toggle action and the stream URL to
	 * CommotionMediaPlayer.
	 */
	protected void updateNowPlayingInfo(final boolean isPlaying) {
		CommotionClient.getNowPlayingAsync(this, new CommotionClient.IGetNowPlaying() {
			@Override
			public void nowPlayingComplete(StreamItem songItem) {
				StreamItemSong song = (StreamItemSong) songItem;
				
				nowPlayingSongId = song.identifyingUuid;
				
				Bitmap artwork = HttpClientHelper.downloadImage(song.artworkUrl);
				
				song.artworkBitmap = artwork;
				
				NowPlaying.setCurrentSong(song);
				
				Intent intentNotification = new Intent(BaseActivity.this, NowPlaying.class);
				
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(BaseActivity.this);
				
				stackBuilder.addParentStack(NowPlaying.class);
				stackBuilder.addNextIntent(intentNotification);
				// Request code 0 with FLAG_UPDATE_CURRENT makes later calls reuse this
				// PendingIntent and replace its extras.
				PendingIntent pendingNowPlayingIntent = stackBuilder.getPendingIntent(0,
						PendingIntent.FLAG_UPDATE_CURRENT);
				
				RemoteViews notificationContent = new RemoteViews(getPackageName(),
						R.layout.notification_now_playing);
				
				if (artwork != null) {
					notificationContent.setImageViewBitmap(R.id.ivNotificationImage, artwork);
				}
				
				notificationContent.setTextViewText(R.id.tvSongTitle, song.text);
				notificationContent.setTextViewText(R.id.tvSongArtist, song.artist);
				
				notificationContent.setImageViewResource(R.id.ibMediaControl,
						(isPlaying) ? R.drawable.ic_media_stop : R.drawable.ic_media_play);
				
				Intent musicControlIntent = new Intent(BaseActivity.this,
						CommotionMediaPlayer.class);
				
				musicControlIntent.putExtra("stream_url",
						MusicServiceConnection.audioStreamUrl(BaseActivity.this));
				
				musicControlIntent.putExtra("stream_action",
						CommotionMediaPlayer.ACTION_TOGGLE_MUSIC);
				
				// Same request code and flag, so the toggle intent always carries the current
				// stream URL.
				PendingIntent musicPendingIntent = PendingIntent.getService(BaseActivity.this, 0,
						musicControlIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				notificationContent.setOnClickPendingIntent(R.id.ibMediaControl,
						musicPendingIntent);
				
				NotificationCompat.Builder builder = new NotificationCompat.Builder(
						BaseActivity.this).setSmallIcon(R.drawable.ic_launcher)
						.setContentTitle(song.text).setContentText(song.artist)
						.setContentIntent(pendingNowPlayingIntent).setLargeIcon(artwork)
						.setContent(notificationContent).setOngoing(true);
				
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				
				// An answer arriving after Exit (the player's stop calls back here) posts nothing.
				if (!isFinishing())
					mNotificationManager.notify(nowPlayingNotificationId, builder.build());
			}
		});
	}
}
