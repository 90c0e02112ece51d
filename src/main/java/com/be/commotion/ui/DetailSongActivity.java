package com.be.commotion.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.be.commotion.R;
import com.be.commotion.Station;
import com.be.commotion.modules.stream.items.StreamItemSong;
import com.be.commotion.ui.image.ImageCache;
import com.be.commotion.util.ArtistBio;
import com.be.commotion.util.CommotionClient;
import com.be.commotion.util.Settings;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Screen to display song detail 
 *
 */
public class DetailSongActivity extends BaseActivity implements TabHost.OnTabChangeListener
{
	/**
	 * Set by the caller before this activity starts; every method here reads it, and vote results
	 * write the new score back into it.
	 */
	static public StreamItemSong item;
	TextView artistName;
	TextView songTitle;
	ImageView albumArt;
	ImageView plus;
	ImageView minus;
	ArrayList<LinearLayout> voteBars;
	ArtistBio bio;
	ProgressBar pbVoting;
	ImageButton previewButton;
	
	TabHost tabHost;		
	/**
	 * Maps tab tags ("bio", "videos", "events") to their TabInfo; onTabChanged looks up entries
	 * here.
	 */
	HashMap mapTabInfo = new HashMap();
	TabInfo lastTab = null;
	/**
	 * This field is never assigned here, so initTabs is passed null and the tab fragments get null
	 * arguments.
	 */
	Bundle savedInstanceState;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		CommotionClient.debugLogDump("RSLOCK", "DetailSongActivity onCreate");
		super.onCreate(savedInstanceState);	
		
		setTitle(R.string.title_song_detail);
	    setContentView(R.layout.detail_song);
	    
	    albumArt = (ImageView) findViewById(R.id.dsAlbumArt);
	    artistName = (TextView) findViewById(R.id.dsArtistName);
	    songTitle = (TextView) findViewById(R.id.dsSongTitle);
	    pbVoting = (ProgressBar) findViewById(R.id.pbVoting);
	    previewButton = (ImageButton) findViewById(R.id.dsBtnPreview);
	    showFavorite = true;
	    showShare = true;
	    
		// Kick stuff off!
	    displayedItem = item;
	    setTitleGraphic(R.string.title_song_detail);
	    showBackButton(true);
	    loadBio();
	    setupVoteBar();
	    updateDisplay();
	    showBackButton(true);
	    CommotionClient.debugLogDump("RSLOCK", "DetailSongActivity end of onCreate");
	}
	
	
	/**
	 * Tabs are built only after the artist bio arrives, because all three tab fragments read the
	 * static bio fields set here.
	 */
	private void loadBio()
	{
	    /**
	      *  As bio data comes in, initialize and/or set it here.
	      */
		CommotionClient.getArtistBioAsync(this, item.artist, new CommotionClient.IGetArtistBio()
		{
			@Override
			public void artistComplete(final ArtistBio bio) 
			{
				try
				{
					runOnUiThread(new Runnable() 
					{
						public void run() 
						{
							// The three tab fragments read the bio from these static fields, so
							// they must be set before initTabs creates any tab.
							DetailSongActivityBio.bio = bio;
							DetailSongActivityConcerts.bio = bio;
							DetailSongActivityVideos.bio = bio;
							initTabs(savedInstanceState);
						}
					});
				}
				catch (Exception ex)
				{
					// Abort
				}
			}
		});
	}
	
	
	private void initTabs(Bundle savedInstanceState)
	{	
		if (this != null)
		{
			try
			{				
				// Location of all of the tabs
			    tabHost = (TabHost)findViewById(android.R.id.tabhost);  
			    // setup() is required on a TabHost found by id before tabs can be added.
			    tabHost.setup();
	
			   /**
			    * BIO TAB
			    */
			    try
			    {
		    		Station s = Station.getSessionStation(this); 
		    		String highlightColor = s.highlightColor;
			    }
			    catch (Exception e) { }
			    
			    TabHost.TabSpec spec = tabHost.newTabSpec("bio"); 
			    spec.setIndicator(getString(R.string.title_artist_bio));
			    TabInfo tabInfo = new TabInfo("bio", DetailSongActivityBio.class, savedInstanceState);
			    addTab(this, tabHost, spec, tabInfo);
			    mapTabInfo.put(tabInfo.tag, tabInfo);  
			    
			    /**
			     * VIDEOS TAB
			     */	    
			    TabHost.TabSpec spec2 = tabHost.newTabSpec("videos"); 
			    spec2.setIndicator(getString(R.string.title_artist_bio_videos));
			    TabInfo tabInfo2 = new TabInfo("videos", DetailSongActivityVideos.class, savedInstanceState);
			    addTab(this, tabHost, spec2, tabInfo2);
			    mapTabInfo.put(tabInfo2.tag, tabInfo2);
			    
			    
			    /**
			     * Concerts TAB
			     */	      
		    	TabHost.TabSpec spec3 = tabHost.newTabSpec("events"); 
			    spec3.setIndicator(getString(R.string.title_artist_bio_events));
			    TabInfo tabInfo3 = new TabInfo("events", DetailSongActivityConcerts.class, savedInstanceState);
			    addTab(this, tabHost, spec3, tabInfo3);
			    mapTabInfo.put(tabInfo3.tag, tabInfo3);
			    
			    // The first tab is shown explicitly before the listener is attached, so the bio
			    // fragment is created without waiting for a tab change.
			    onTabChanged("bio");
			    tabHost.setOnTabChangedListener(this);
			}
			catch (Exception e)
			{
				// Tab setup failures are ignored
				int i = 0;
				i++;
			}
		}
	}
	
	@Override
	public void onTabChanged(String tag) 
	{
		TabInfo newTab = (TabInfo)this.mapTabInfo.get(tag);
		// Selecting the tab that is already shown does nothing. An unknown tag gives null, which
		// only detaches the current tab.
		if (lastTab != newTab) 
		{
			FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
			if (lastTab != null)
			{
				if (lastTab.fragment != null)
				{
					// Detaching rather than removing keeps the fragment instance and its state, so
					// returning to the tab only reattaches it.
					ft.detach(lastTab.fragment);
				}
			}  
			if (newTab != null) 
			{
				if (newTab.fragment == null)
				{
					// Each fragment is created lazily the first time its tab is chosen, then kept
					// in the TabInfo for reuse.
					newTab.fragment = Fragment.instantiate(this, newTab.clss.getName(), newTab.args);
					ft.add(R.id.realtabcontent, newTab.fragment, newTab.tag);
				}
				else
				{
					ft.attach(newTab.fragment);
				}
			}			
			lastTab = newTab;
			ft.commit();
			// Runs the transaction now instead of later, so the tab content is in place as soon as
			// this returns.
			this.getSupportFragmentManager().executePendingTransactions();
		}		
	}
	
	/**
	 * Ties a tab tag to its fragment class, arguments and the fragment instance once it has been
	 * created.
	 */
	private class TabInfo
	{
		 private String tag;
		 private Class clss;
		 private Bundle args;
		 private Fragment fragment;
		 TabInfo(String tag, Class clazz, Bundle args) 
		 { 
			 this.tag = tag; 
			 this.clss = clazz; 
			 this.args = args; 
		}
	}
	
	
	/**
	 * TabHost needs a content view for each tab; an empty zero-size view is used because the real
	 * content lives in realtabcontent.
	 */
	class TabFactory implements TabHost.TabContentFactory 
    {    
        private final Context mContext; 
        public TabFactory(Context context) 
        { 
            mContext = context; 
        } 
        public View createTabContent(String tag) 
        { 
            View v = new View(mContext); 
            v.setMinimumWidth(0); 
            v.setMinimumHeight(0); 
            return v; 
        } 
    } 
	
	
	private void addTab(DetailSongActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo)
	{
		// Attach a Tab view factory to the spec
		tabSpec.setContent(activity.new TabFactory(activity));
		String tag = tabSpec.getTag();
		// Check to see if we already have a fragment for this tab, probably from a previously
		// saved state.  If so, deactivate it, because our initial state is that a tab isn't shown.
		tabInfo.fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
		// A fragment restored under this tag is detached so no tab starts out showing;
		// onTabChanged attaches it again when needed.
		if (tabInfo.fragment != null && !tabInfo.fragment.isDetached()) 
		{
			FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
			ft.detach(tabInfo.fragment);
			ft.commit();
			activity.getSupportFragmentManager().executePendingTransactions();
		}
		
		tabHost.addTab(tabSpec);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		
		// Only home is reported as consumed; the result of super is ignored.
		boolean toReturn = false;
		
	    switch (item.getItemId())
	    {
	        case android.R.id.home:
	        	toReturn = true;
	        	finish();
	        	break;
		}
	    return toReturn;
	}
	
	private void updateDisplay()
	{

		CommotionClient.debugLogDump("RSLOCK", "DetailSongActivity updateDisplay");

		if (item != null)
		{
			// Load the album art
			String artUrl = item.getProcessedArtworkUrl(true);
			
			if ((artUrl == null) || (artUrl.equals("")))
			{
				albumArt.setImageResource(R.drawable.missing_album_art);
			}
			else
			{
				ImageView[] views = {albumArt};				
				ImageCache.getImageCache().loadBitmap(this, artUrl, views, false, new ImageCache.IProcessBitmap() {
					
					@Override
					public Bitmap processBitmap(Bitmap originalBitmap) {
						CommotionClient.debugLogDump("RSLOCK", "DetailSongActivity imageCach processBitmap");
						// The artwork shown is also the image a share of this song carries.
						item.artworkBitmap = originalBitmap;
						return originalBitmap;
					}
				});
			}

			CommotionClient.debugLogDump("RSLOCK", "DetailSongActivity updateDisplay-finishedImageCacheLine");
			// Set values
			artistName.setText(item.artist);
			songTitle.setText(item.text);
			
			// Set vote graphic
			for (LinearLayout ll : voteBars)
			{
				// Each bar's tag is its score threshold, set in setupVoteBar: -100 to 100 in steps
				// of 20.
				int tagScore = Integer.parseInt(ll.getTag().toString());
				
				// For positive score, make the bars up to and including the score region color
				if ((item.score > 0) && (tagScore > 0) && (tagScore <= item.score))
				{					
					ll.setBackgroundResource(R.drawable.vote_bar_green);
				}
				// For negative score, make the bars down to and including the score region color
				else if ((item.score < 0) && (tagScore < 0) && (tagScore >= item.score) )
				{					
					ll.setBackgroundResource(R.drawable.vote_bar_red);
				}
				// Otherwise, make the bars the default color
				else
				{					
					ll.setBackgroundResource(R.drawable.vote_bar_white);
				}				
			}
			
			previewButton.setOnClickListener(new View.OnClickListener() 
    		{
    			@Override
    			public void onClick(View view) // Pass the song url to the preview popup
    			{
    				try{
    					// A failure to build or show the preview dialog is swallowed, so the tap
    					// simply does nothing.
    					AudioClipDialog audioDialog = new AudioClipDialog(DetailSongActivity.this, item.artist,  item.songUrl);
    			    	audioDialog.show();
    				}catch(Exception e){}
    				

    			}
    		});
		}
	}
	
	
	/**
	 * Switches out the vote bar with a progress spinner while a vote is being performed
	 */
	private void displayVoteSpinner()
	{
	
		// The bars, arrows and spinner share one area; hiding the bars makes room for the spinner.
		for (final LinearLayout ll : voteBars)
		{
			ll.setVisibility(View.GONE);
		}
		
		minus.setVisibility(View.GONE);
		plus.setVisibility(View.GONE);		
		pbVoting.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * Replaces the vote bar progress spinner with the actual vote bar
	 */
	private void hideVoteSpinner()
	{
		for (final LinearLayout ll : voteBars)
		{
			ll.setVisibility(View.VISIBLE);
		}
		
		minus.setVisibility(View.VISIBLE);
		plus.setVisibility(View.VISIBLE);		
		pbVoting.setVisibility(View.GONE);
	}
	
	
	/**
	 * Add all of the vote bars and plus/minus graphics to our 
	 * internal listing for later use.  
	 */
	private void setupVoteBar()
	{
		voteBars = new ArrayList<LinearLayout>();
		
		// Caches the shared vote up listener
		View.OnClickListener voteUp = new View.OnClickListener() 
		{			
			@Override
			public void onClick(View view) 
			{
				// The already-voted check uses the locally stored vote record for this song.
				if (checkVoteStatus()) // Determine if this song has already been voted for 
				{
					displayVoteSpinner();
					
					com.be.commotion.util.CommotionClient.songVoteAsync(DetailSongActivity.this, item.songUuid, true, item.streamUuid, new CommotionClient.ISongVote()
					{
						@Override
						public void voteComplete(int newScore)
						{
							// Update score and trigger a re-draw of the vote bar
							item.score = newScore;
							Settings.addVoteItem(DetailSongActivity.this, item.songUuid);
							DetailSongActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									hideVoteSpinner();
									updateDisplay();
								}
							});
						}
					});					
				}
				else
				{
					Toast.makeText(DetailSongActivity.this, getText(R.string.toast_already_voted), Toast.LENGTH_LONG).show();
				}
			}
		};
		
		// Caches the shared vote down listener
		View.OnClickListener voteDown = new View.OnClickListener() 
		{			
			@Override
			public void onClick(View view) 
			{
				if (checkVoteStatus()) // Determine if this song has already been voted for 
				{
					displayVoteSpinner();
					
					com.be.commotion.util.CommotionClient.songVoteAsync(DetailSongActivity.this, item.songUuid, false, item.streamUuid, new CommotionClient.ISongVote()
					{
						@Override
						public void voteComplete(int newScore)
						{
							// Update score and trigger a re-draw of the vote bar
							item.score = newScore;
							Settings.addVoteItem(DetailSongActivity.this, item.songUuid);
							DetailSongActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									hideVoteSpinner();
									updateDisplay();
								}
							});
						}
					});					
				}
				else
				{
					Toast.makeText(DetailSongActivity.this, getText(R.string.toast_already_voted), Toast.LENGTH_LONG).show();
				}
			}
		};
		
		// Bar 1
		LinearLayout bar1 = (LinearLayout) findViewById(R.id.voteBar1);
		// Tags are boxed Integers; updateDisplay reads them back through toString and parseInt.
		bar1.setTag(-100);
		bar1.setOnClickListener(voteDown);
		// Bar 2
		LinearLayout bar2 = (LinearLayout) findViewById(R.id.voteBar2);
		bar2.setTag(-80);
		bar2.setOnClickListener(voteDown);
		// Bar 3
		LinearLayout bar3 = (LinearLayout) findViewById(R.id.voteBar3);
		bar3.setTag(-60);
		bar3.setOnClickListener(voteDown);
		// Bar 4
		LinearLayout bar4 = (LinearLayout) findViewById(R.id.voteBar4);
		bar4.setTag(-40);
		bar4.setOnClickListener(voteDown);
		// Bar 5
		LinearLayout bar5 = (LinearLayout) findViewById(R.id.voteBar5);  
		bar5.setTag(-20);
		bar5.setOnClickListener(voteDown);
		// Bar 6 - neutral bar, has no vote listener
		LinearLayout bar6 = (LinearLayout) findViewById(R.id.voteBar6);
		// The neutral bar has no click listener, so tapping it never votes.
		bar6.setTag(0);
		// Bar 7
		LinearLayout bar7 = (LinearLayout) findViewById(R.id.voteBar7);
		bar7.setTag(20);
		bar7.setOnClickListener(voteUp);
		// Bar 8
		LinearLayout bar8 = (LinearLayout) findViewById(R.id.voteBar8);
		bar8.setTag(40);
		bar8.setOnClickListener(voteUp);
		// Bar 9
		LinearLayout bar9 = (LinearLayout) findViewById(R.id.voteBar9);
		bar9.setTag(60);
		bar9.setOnClickListener(voteUp);
		// Bar 10
		LinearLayout bar10 = (LinearLayout) findViewById(R.id.voteBar10);
		bar10.setTag(80);
		bar10.setOnClickListener(voteUp);
		// Bar 11
		LinearLayout bar11 = (LinearLayout) findViewById(R.id.voteBar11);
		bar11.setTag(100);
		bar11.setOnClickListener(voteUp);
				
        // Up and down arrow in vote area
        plus = (ImageView) findViewById(R.id.btnVotePlus);
        plus.setOnClickListener(voteUp);
        minus = (ImageView) findViewById(R.id.btnVoteMinus);
        minus.setOnClickListener(voteDown);
        
        // The bars are added from lowest to highest threshold, which is the order updateDisplay
        // and the spinner toggles walk them.
        voteBars.add(bar1);
        voteBars.add(bar2);
        voteBars.add(bar3);
        voteBars.add(bar4);
        voteBars.add(bar5);
        voteBars.add(bar6);
        voteBars.add(bar7);
        voteBars.add(bar8);
        voteBars.add(bar9);
        voteBars.add(bar10);
        voteBars.add(bar11);
	}
	
	
	/**
	 * Queries the settings manager to determine if this user is able to vote for this song
	 * @return If the user is elligible to vote, returns true.  Returns false if already voted.
	 */
	private boolean checkVoteStatus()
	{
		return (!Settings.hasVotedForSong(this, item.songUuid));
	}
}
