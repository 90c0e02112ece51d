/*
 * Runs the station's main screen: a ViewPager fed by MainPageAdapter, with a tab strip whose pages
 * are built from the selected station's buttons. onCreate either opens the station picker or loads
 * the session station, creates the music service connection whose callbacks redraw the play item,
 * and handles a Twitter OAuth return by opening the screen named in the redirect's context
 * parameter. Once the service is bound, one client listener sends live items to the stream page,
 * songs to the shared playlist and nuggets to a timed popup. Choosing a station clears that state,
 * tears down the client and restarts this activity with EXTRA_CONNECT, so the new instance
 * connects after binding.
 */
package com.be.commotion.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.be.commotion.R;
import com.be.commotion.Station;
import com.be.commotion.adapters.MainPageAdapter;
import com.be.commotion.adapters.MenuAdapter;
import com.be.commotion.modules.Playlist;
import com.be.commotion.modules.stream.items.StreamItem;
import com.be.commotion.modules.stream.items.StreamItemNugget;
import com.be.commotion.modules.stream.items.StreamItemSong;
import com.be.commotion.util.CommotionClient;
import com.be.commotion.util.CommotionFragment;
import com.be.commotion.util.MessageReceivingService;
import com.be.commotion.util.MusicServiceConnection;
import com.be.commotion.util.Settings;
import com.be.commotion.util.SocialHelpers;
import com.be.commotion.util.UniqueId;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.java_websocket.util.Base64;

/**
 * The three page change callbacks implemented on this class are empty; page titles are kept in
 * step by the separate listener that setupScreen puts on the tab strip.
 */
@SuppressLint("NewApi")
public class MainActivity extends BaseActivity
implements StationPickerFragment.StationPickerListener, ViewPager.OnPageChangeListener 
{
	/**
	 * Built by configureClientListener the first time a client exists, and removed from the client
	 * and set back to null in onDestroy.
	 */
	CommotionClient.CommotionClientListener clientListener;
	Context context;
	/**
	 * Holds the session station, or null until one is chosen; buildStationTabs reads its buttons
	 * when its posted runnable runs.
	 */
	Station selectedStation;
	
	MainPageAdapter pageAdapter;
	ViewPager pager;
	PagerSlidingTabStrip tabStrip;
	
	/**
	 * Set true when the play item is tapped and back to false by the started and stopped
	 * callbacks; onCreateOptionsMenu shows a spinner on the play item while it is true.
	 */
	boolean showSpinnerForAudioPlayback;
	
	Fragment currentFragment;
	
	MenuAdapter menuItems;

	private static String EXTRA_CONNECT = "extra_connect";
	
	/**
	 * These ids are passed to menu.add and matched in onOptionsItemSelected, so each must stay
	 * distinct; android.R.id.home shares the MENU_STATIONS branch.
	 */
	final int MENU_EXIT = 6;
	final int MENU_PLAY = 1;
	final int MENU_STATIONS = 2;
	final int MENU_SETTINGS = 3;
	private static final int MENU_ABOUT = 7;
	final int MENU_NOTIFICATIONS = 4;
	final int MENU_PROFILE = 5;
	/**
	 * The nugget popup last shown, if any; each new nugget dismisses it before building its own.
	 */
	QuickAction popupRadio;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		context = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_tab);
		// The station icon in the home slot opens the picker (see onOptionsItemSelected).
		getActionBar().setHomeButtonEnabled(true);
		Log.i("Commotion","Startup: MainActivity onCreate");
		// Null when no station has been chosen in this session.
		selectedStation = Station.getSessionStation(this);
		
		setupScreen();
		
		final Uri uri = getIntent().getData(); 
        // On return from the Twitter OAuth redirect, token retrieval runs asynchronously, and its
        // callback opens the screen named by the URI's context query parameter.
        if (uri!=null && uri.toString().startsWith("oauth://commotionTwitterAuth")) 
        {
	        SocialHelpers.twitterOAuthRetrievalAsync(this, uri, new SocialHelpers.ITwitterOAuthRetrievalCallback()
			{
				@Override
				public void onComplete(boolean success) 
				{
					// The target screen is opened whatever the value of success; a missing or
					// unrecognised context opens nothing.
					String ctx = uri.getQueryParameter("context");
					if(ctx!=null && ctx.equals("ShoutFragment"))
					{
						// The callback comes from asynchronous work, so the activity start is
						// posted to the UI thread; both targets receive ex_twitter_post set to
						// true.
						runOnUiThread(new Runnable() 
						{
							@Override
							public void run() 
							{
								Intent shoutIntent = new Intent(MainActivity.this.context,ShoutFragment.class);
								shoutIntent.putExtra("ex_twitter_post", true);
								MainActivity.this.startActivity(shoutIntent);
							}
						});
					}
					else if(ctx!=null && ctx.equals("SettingsActivity"))
					{
						runOnUiThread(new Runnable() 
						{
							@Override
							public void run() 
							{
								Intent settingsIntent = new Intent(MainActivity.this.context,SettingsActivity.class);
								settingsIntent.putExtra("ex_twitter_post", true);
								MainActivity.this.startActivity(settingsIntent);
							}
						});
					}
				}
			});
        }

		// On ICS and later the menu adapter uses the action bar's themed context so its rows match
		// the bar; earlier versions use the activity itself.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			menuItems = new MenuAdapter(getActionBar().getThemedContext());
		} else {
			menuItems =  new MenuAdapter(context);
		}
				
		// With exactly one station and none chosen, that station is selected and its key stored,
		// so the picker is skipped; as after a choice in the picker, the client connects to it once
		// bound.
		ArrayList<Station> stations = Station.getStations(this);
		if (stations.size() == 1 && selectedStation == null){
			selectedStation = stations.get(0);
			Settings.setSessionStationKey(context, selectedStation.stationKey);
			getIntent().putExtra(EXTRA_CONNECT, true);
		}
		
		// The picker opens if no station is selected, the stored session key is empty, or that key
		// no longer yields a session station; otherwise the station's tabs are built.
		if(selectedStation == null || Settings.getSessionStationKey(this).equals("") || Station.getSessionStation(this) == null) 
			showStationPicker();
		else 
			loadStation();
		
		// Created after loadStation, so on the first run the station's default autoplay, which
		// loadStation may have just stored, is the value read here. Player callbacks may come off
		// the UI thread, so each menu redraw is posted to it.
		musicServiceConnection = new MusicServiceConnection(this, Settings.getIsAutoPlayEnabled(this),new MusicServiceConnection.MusicServiceStateListener()
		{
			@Override
			public void playerStarted()
			{
				// invalidateOptionsMenu rebuilds the menu through onCreateOptionsMenu, and with
				// the spinner flag cleared the play item goes back to a plain icon.
				updateNowPlayingInfo(true);
				debugLog("Callback: PlayerStarted");
				showSpinnerForAudioPlayback = false;
				runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						invalidateOptionsMenu();
					}
				});
			}

			@Override
			public void playerStopped() 
			{
				updateNowPlayingInfo(false);
				showSpinnerForAudioPlayback = false;
				debugLog("Callback: PlayerStopped (spinner = false)");
				runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						invalidateOptionsMenu();
					}
				});
			}

			@Override
			public void playerError(final Throwable t) 
			{
				debugLog("Callback: PlayerError" + t.getMessage());
				runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						invalidateOptionsMenu();
						// The error's localized message is shown in a long toast on the UI thread.
						Toast.makeText(MainActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
					}
				});
			}
		});
			
		CommotionClient.provisionUser(this);
		
		try {
		    // Logs a Base64 SHA-1 digest of each signing certificate of this package under the tag
		    // FBKH; a failed package lookup or missing algorithm is ignored.
		    PackageInfo info = getPackageManager().getPackageInfo(context.getPackageName(),
		            PackageManager.GET_SIGNATURES);
		    for (Signature signature : info.signatures) 
		    {
		        MessageDigest md = MessageDigest.getInstance("SHA");
		        md.update(signature.toByteArray());
		        Log.i("FBKH", "FBKH:" + Base64.encodeBytes(md.digest()));
		    }
		} catch (PackageManager.NameNotFoundException e) {

		} catch (NoSuchAlgorithmException e) {

		}
		
		//start the message retrieval service
		startService(new Intent(this, MessageReceivingService.class));
	}
	
	/**
	 * Must run before loadStation, since loadStation and buildStationTabs use the pager, adapter
	 * and tab strip made here.
	 */
	private void setupScreen()
	{
		pager = (ViewPager)findViewById(R.id.pager);
		pageAdapter = new MainPageAdapter(this);
		pager.setAdapter(pageAdapter);
		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.ti_title);
		tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrollStateChanged(int state) 
			{
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
			{
				// During a drag, position is the leftmost page on screen, so the title follows
				// that page until the drag settles.
				CommotionFragment frag = pageAdapter.getItem(position);
				setTitle(frag.pageTitle);
			}

			@Override
			public void onPageSelected(int position) 
			{
				CommotionFragment frag = pageAdapter.getItem(position);
				setTitle(frag.pageTitle);
			}
		});
		// highlightColor must be a string Color.parseColor accepts, such as "#FF8800"; any failure
		// leaves the strip's default indicator color.
		if(selectedStation!=null)
		{
			try
			{
				String hexColor = selectedStation.highlightColor;
				tabStrip.setIndicatorColor(Color.parseColor(hexColor));
			}
			catch(Exception e){}
		}
	}

	/**
	 * Re-reads the session station, applies its defaults once, removes the old pages, attaches the
	 * client listener and queues the new tabs.
	 */
	private void loadStation()
	{
		super.setTitleGraphic();
	
		selectedStation = Station.getSessionStation(this);
		
		// The station's default nugget popup setting is applied only once; afterwards the user's choice is kept.
		if( selectedStation != null && !Settings.getIsDefaultPopupRadioFlagSet(this) )
		{
			Settings.setShowNuggets(this, selectedStation.defaultPopupRadioEnabled);
			Settings.setIsDefaultPopupRadioFlagSet(this, true);
		}		
		// Likewise the station's default autoplay setting.
		if( selectedStation != null && !Settings.getIsDefaultAutoPlayFlagSet(this) )
		{
			Settings.setIsAutoPlayEnabled(this, selectedStation.defaultAutoPlay);
			Settings.setIsDefaultAutoPlayFlagSet(this, true);
		}

		// Old pages are removed and the adapter told before buildStationTabs' posted runnable adds
		// the new ones.
		pageAdapter.clear();
		pageAdapter.notifyDataSetChanged();
		
		// The client may still be null here; onServiceBound and onResume call this again.
		configureClientListener();
		Log.e("Commotion", "loadStations");
		buildStationTabs();
		// New tabs are only added later by the runnable buildStationTabs posts, which also selects
		// page 0 itself.
		if(pageAdapter.getCount() > 0)
			pager.setCurrentItem(0);
	}
	
	
	
	/**
	 * EXTRA_CONNECT is set by onStationChosen when it restarts this activity, and by onCreate when
	 * it chooses the only station. It triggers a connection to that station once the service is
	 * bound.
	 */
	@Override
	protected void onServiceBound() {
		super.onServiceBound();
		// The listener is attached before connectToNewStation below, so messages from the new
		// connection reach it.
		configureClientListener();
		
		Bundle b = this.getIntent().getExtras();
		// For the single station case onCreate put this extra into the current intent itself, so
		// it is seen here just as after a restart from onStationChosen.
		if ( b != null && b.getBoolean(EXTRA_CONNECT, false)) {
			if (client != null) {
				this.client.connectToNewStation();
			}
		}
	}

	/**
	 * This is called from several lifecycle points because the client may still be null until the
	 * service binds. The null check on clientListener keeps it to a single listener, which the
	 * client adds once.
	 */
	private void configureClientListener() {
		if (clientListener == null && client != null) {
			clientListener = new CommotionClient.CommotionClientListener() {
				
				@Override
				public void onConfigurationReceived() {
				}
				
				@Override
				public void onSocketConnected() {
					// On connect, the now playing info is refreshed with the current playback
					// state, false when there is no service connection.
					updateNowPlayingInfo((musicServiceConnection != null) && musicServiceConnection.isPlaying());
				}

				@Override
				public void onMessageReceived(final StreamItem streamItem, boolean addToTop) 
				{
					// Each live item goes to the stream page when one exists, whatever its type.
					if(StreamFragment.currentInstance!=null)
						StreamFragment.currentInstance.addStreamItem(streamItem, addToTop);
					if(streamItem.getClass()==StreamItemSong.class)
					{
						// only songs from the last five minutes update the now playing info
						if(new Date().getTime()-(streamItem.timestamp*1000L)<300000L)
						{
							// A repeat of the song already shown, matched by identifyingUuid, does
							// not trigger a refresh.
							if(nowPlayingSongId==null || !nowPlayingSongId.equals(streamItem.identifyingUuid))
								updateNowPlayingInfo((musicServiceConnection != null) && musicServiceConnection.isPlaying());
						}
						// The playlist gets the song at the same end (top or bottom) as the stream
						// page.
						Playlist pl = Playlist.getSharedInstance(0, "");
						if(pl!=null)
							Playlist.getSharedInstance(0, "").addStreamItem(streamItem,addToTop);
					}
					else if(streamItem.getClass()==StreamItemNugget.class)
					{
						// Nuggets go to the popup as well as to the stream page above; other item
						// types go only to the stream page.
						showNugget(streamItem.text);
					}
				}
				
				@Override
				public void onMessageReceived(ArrayList<StreamItem> streamItems) 
				{
					// A bulk batch goes entirely to the stream page. Only songs are copied to the
					// playlist, and they are appended at the bottom rather than the top. The batch can
					// come before the pages are built: newInstance then carries it over to the tab.
					if(StreamFragment.currentInstance==null)
						StreamFragment.currentInstance = new StreamFragment();
					StreamFragment.currentInstance.addStreamItem(streamItems);
					for(StreamItem streamItem : streamItems)
					{
						if(streamItem.getClass()==StreamItemSong.class)
							Playlist.getSharedInstance(0, "").addStreamItem(streamItem, false);
					}

				}
				
				@Override
				public void onBootstrapComplete() {
				}
				
				@Override
				public void onSocketJoined() {
					
				}
				
				@Override
				public void onSocketError(String error) {
					
				}
				
				@Override
				public void onSocketDisconnected() {
					
				}

			};
		}
		if (client != null) {
			// Also a client bound anew (the one before may have been stopped in the background).
			client.addListener(clientListener);
		}
	}
	/**
	 * Time in milliseconds of the latest nugget; each pending dismissal keeps its own copy to
	 * compare against it.
	 */
	private long keyVal;
	/**
	 * Does nothing when nuggets are turned off in Settings. The popup is built in a runnable
	 * posted to the anchor view, which runs it on the UI thread even when the client calls in from
	 * elsewhere.
	 */
	private void showNugget(final String message)
	{
		if(Settings.getShowNuggets(this))
		{
			final View tvAnchor = findViewById(R.id.tvNuggetAnchor);
			final long targetKeyVal = keyVal = new Date().getTime();
			tvAnchor.post(new Runnable() 
			{
				@Override
				public void run() 
				{
					// Only one nugget popup is shown at a time.
					if(popupRadio!=null)
						popupRadio.dismiss();
					
					popupRadio = new QuickAction(MainActivity.this, 0);
	                ActionItem nuggetItem = new ActionItem(-1, message, null);
	                popupRadio.addActionItem(nuggetItem);
	                popupRadio.show(tvAnchor);
	                // dismiss after ten seconds unless a newer nugget has been shown
	                tvAnchor.postDelayed(new Runnable() 
	                {
						@Override
						public void run() 
						{
							// Example: nugget A at 1000 and B at 4000; A's check at 11000 sees
							// 4000 and leaves B open, and B's at 14000 closes it.
							if(targetKeyVal==keyVal)
								popupRadio.dismiss();
						}
					}, 10*1000);
				}
			});
		}
	}

	boolean firstMenu = true;
	
	/**
	 * Posted to the pager, so it runs on the UI thread after pending work. Buttons are walked in
	 * order, and only those with showInMenu and one of the listed module types become pages; any
	 * other button is skipped.
	 */
	@SuppressWarnings("deprecation")
	private void buildStationTabs()
	{
		pager.post(new Runnable() {
			@Override
			public void run() 
			{
				for(Station.StationButton button : selectedStation.stationButtons)
				{
					int resourceDrawable = getMenuResourceDrawable(button);
					if(button.getModuleType().equals("Alarm") && button.showInMenu)
					{
						AlarmFragment fragment = new AlarmFragment(resourceDrawable,button.getButtonText());
						pageAdapter.addPage(fragment);
					}
					else if(button.getModuleType().equals("Subscription") && button.showInMenu)
					{
						SubscriptionsFragment fragment = SubscriptionsFragment.newInstance(resourceDrawable,button.getButtonText());
						pageAdapter.addPage(fragment);
					}
					else if(button.getModuleType().equals("Stream") && button.showInMenu)
					{
						StreamFragment f = StreamFragment.newInstance(resourceDrawable,button.getButtonText());
						pageAdapter.addPage(f);
					}
					else if(button.getModuleType().equals("PlayList") && button.showInMenu)
					{
						// The playlist page comes from getSharedInstance, the same accessor the
						// client listener calls with (0, "") to add songs.
						Playlist playlist = Playlist.getSharedInstance(resourceDrawable,button.getButtonText());
						pageAdapter.addPage(playlist);
					}
					else if(button.getModuleType().equals("Favorites") && button.showInMenu)
					{
						Favorites fav = Favorites.getSharedInstance(resourceDrawable,button.getButtonText());
						pageAdapter.addPage(fav);
					}
					else if(button.getModuleType().equals("VideoPlayer") && button.showInMenu)
					{
						VideoPlayerFragment fragment = VideoPlayerFragment.newInstance(resourceDrawable,button.getButtonText(),button.getModuleData().optString("url"));
						pageAdapter.addPage(fragment);
					}
					else if(button.getModuleType().equals("WebView") && button.showInMenu)
					{
						
						WebViewFragment fragment = WebViewFragment.newInstance(resourceDrawable, button.getButtonText(), button.getModuleData().optString("url"));
						pageAdapter.addPage(fragment);
					}
					else if(button.getModuleType().equals("DebugAndroid") && button.showInMenu)
					{
						DebugActivity fragment = new DebugActivity(resourceDrawable,button.getButtonText());
						pageAdapter.addPage(fragment);
					}
				}
				pageAdapter.notifyDataSetChanged();
				// The strip is linked to the pager only after all pages are added, so it builds a
				// tab for each.
				tabStrip.setViewPager(pager);
				
				// With five or more pages the tabs keep their own width; with four or fewer they
				// are stretched to share the strip.
				if(pageAdapter.getCount() >4)
					tabStrip.setShouldExpand(false);
				else
					tabStrip.setShouldExpand(true);

				if(pageAdapter.getCount() > 0)
				{
					pager.setCurrentItem(0);
					CommotionFragment fragment = pageAdapter.getItem(0);
					setTitle(fragment.pageTitle);
				}
			}
		});
	}
	
	/**
	 * Example: button image "radio-tower.png" is cut at the first dot to "radio-tower", prefixed
	 * to "bid_radio-tower", then dashes become underscores giving "bid_radio_tower", looked up as
	 * a drawable. getIdentifier returns 0 for no match, and any exception, such as a null image
	 * name, also yields 0.
	 */
	private int getMenuResourceDrawable(Station.StationButton button)
	{
		int resourceDrawable = 0;
		try
		{
			String file;
			file = button.getButtonImage().split("\\.")[0];
			file = ("bid_"+file).replace('-', '_');
			resourceDrawable = getResources().getIdentifier(file, "drawable", this.getPackageName());
		}
		catch(Exception e){}
		
		return resourceDrawable;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		configureClientListener();
	}
	
	  
	@Override
	public void onStop() {
		Log.e("Commotion", "onStop");
		super.onStop();
	}

	/**
	 * The listener is removed and cleared only when a client exists; a new instance builds its own
	 * through configureClientListener.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("Commotion", "onDestroy");
		
		if (client != null) {
			client.removeListener(clientListener);
			clientListener = null;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		debugLog("Callback: onOptionsItemSelected entered: itemId="+item.getItemId());
		
		switch (item.getItemId()) 
		{
		case MENU_PLAY:
			debugLog("Play menu pushed");
			// The spinner stays on the play item until the player reports started or stopped.
			showSpinnerForAudioPlayback = true;
			debugLog("Callback: onOptionsItemSelected (spinner = true)");
			// musicServiceConnection is always assigned in onCreate, so it is set by the time a
			// menu item can be chosen.
			if (musicServiceConnection.isPlaying())
			{
				debugLog("Stopping music");
				musicServiceConnection.stop();
			}
			else
			{
				debugLog("Starting music");
				Boolean fSuccess = musicServiceConnection.start();
				if (!fSuccess)
				{
					debugLog("Player couldn't be started!");
				}
			}
			// Inform the menu to redraw itself.
			invalidateOptionsMenu();				
			break;
			
		case MENU_STATIONS:
		case android.R.id.home:
			showStationPicker();
			// Not passed on: BaseActivity closes the screen on home.
			return true;
		case MENU_EXIT:
			terminateApp();
			break;
		case MENU_SETTINGS:
			Intent intent = new Intent(context,SettingsActivity.class);
			startActivity(intent);
			break;
		case MENU_ABOUT:
			Intent aboutIntent = new Intent(this,AboutUsActivity.class);
			startActivity(aboutIntent);
			break;
		case MENU_NOTIFICATIONS:
			Intent noteIntent = new Intent(context,NotificationActivity.class);
			startActivity(noteIntent);
			break;
		case MENU_PROFILE:
			ProfileActivity.publicKey = UniqueId.getPublicKey(this);
			ProfileActivity.endpointId = null;
			Intent pintent = new Intent(this,ProfileActivity.class);
			startActivity(pintent);
			break;
		} 		
			
		// Every other id, including play and exit, is also passed to BaseActivity's handler.
		return super.onOptionsItemSelected(item);
	}
	
	@SuppressLint("NewApi") @Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Always false, so the light theme icons are the ones used.
		final boolean darkColorTheme = false;

		debugLog("onCreateOptionsMenu: ShowSpinner=" + showSpinnerForAudioPlayback);
	
		// While waiting on the player, the play item shows the menu_spinner layout as its action
		// view instead of its icon.
		if (showSpinnerForAudioPlayback)
		{
				menu.add(0, MENU_PLAY, 10, R.string.menu_play)
				.setActionView(R.layout.menu_spinner)
				.setIcon(darkColorTheme ? R.drawable.ic_compose_inverse : R.drawable.bi_471_play2)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		else
		{	
			menu.add(0, MENU_PLAY, 10, R.string.menu_play)
				.setIcon(darkColorTheme ? R.drawable.ic_compose_inverse : R.drawable.bi_471_play2)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
			
		}
		
	        ArrayList<Station> stations = Station.getStations(this);
	        // The stations item is added only with more than one station; the home button opens
	        // the picker in every case.
	        if(stations.size() > 1)
	        {
	        	menu.add(0, MENU_STATIONS, 9, R.string.menu_stations)
			        .setIcon(R.drawable.ic_list)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	        }

	    	// Items sort by order value: stations 9, then play and settings at 10, about 13, exit
	    	// 15, notifications 20, profile 25, which fixes the overflow order.
	    	menu.add(0, MENU_SETTINGS, 10, R.string.menu_settings)
	        	.setIcon(darkColorTheme ? R.drawable.bi_216_compose : R.drawable.ic_menu_preferences)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

      	menu.add(0, MENU_ABOUT, 13, R.string.menu_about_us)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	        	
      	menu.add(0, MENU_EXIT, 15, R.string.menu_exit)
	        .setIcon(darkColorTheme ? R.drawable.bi_298_circlex : R.drawable.ic_menu_preferences)
	        .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
      	
      	menu.add(0, MENU_NOTIFICATIONS, 20, R.string.menu_notifications)
	        .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
      	
      	menu.add(0, MENU_PROFILE, 25, R.string.menu_profile)
	        .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		
		return true;
	}
	
	/**
	 * Runs before each display of the menu and after invalidateOptionsMenu, switching the play
	 * item between play and stop icons; nothing changes when there is no service connection.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// Dynamically change the menu icon based on play/stop
		if (musicServiceConnection != null && musicServiceConnection.isPlaying()) 
		{
			MenuItem play = menu.findItem(MENU_PLAY);
			if (play != null)
				play.setIcon(R.drawable.bi_473_stop2);
		}
		else if (musicServiceConnection != null && !musicServiceConnection.isPlaying()) 
		{
			MenuItem play = menu.findItem(MENU_PLAY);
			if (play != null)
				play.setIcon(R.drawable.bi_471_play2);
		}
		return true;
		}
	
	/**
	 * Clears the stream page and playlist, disconnects and destroys the client, and refreshes the
	 * audio stream address, then starts a new instance with EXTRA_CONNECT and finishes this one,
	 * whose onDestroy removes its listener.
	 */
	@Override
	public void onStationChosen() 
	{
		if(StreamFragment.currentInstance!=null)
			StreamFragment.currentInstance.clearStream();
		if(Playlist.getSharedInstance(0, "")!=null)
			Playlist.invalidatePlaylist();
		client.disconnect();
		client.destroy();
		if(musicServiceConnection!=null)
			musicServiceConnection.refreshAudioStreamUrlAsync();
		
		Intent intent = new Intent(MainActivity.this, MainActivity.class); 
		intent.putExtra(EXTRA_CONNECT, true);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Playback is stopped first. The dialog cannot be cancelled, so a station must be picked, and
	 * picking one calls onStationChosen on this activity.
	 */
	private void showStationPicker() 
	{
		 
		 FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		 if(musicServiceConnection!=null && musicServiceConnection.isPlaying())
			 musicServiceConnection.stop();

		 // request the station picker fragment
		 StationPickerFragment df = StationPickerFragment.newInstance();
		 df.setCancelable(false);
		 df.setStationPickerListener(this);
			
		 // show the station picker
		 df.show(ft, "stationPickerFrag");
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
	{
		
	}

	@Override
	public void onPageSelected(final int selectedPage) 
	{
	}

	@Override
	public void onPageScrollStateChanged(int state) 
	{
		
	}
}
