package com.be.commotion.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.be.commotion.R;
import com.be.commotion.adapters.StreamListAdapter;
import com.be.commotion.modules.stream.items.StreamItem;
import com.be.commotion.modules.stream.items.StreamItemShout;
import com.be.commotion.ui.image.ImageCache;
import com.be.commotion.util.CommotionClient;
import com.be.commotion.util.HttpClientHelper;

import java.util.ArrayList;

/**
 * Screen to display shout detail 
 */
public class DetailShoutActivity extends BaseActivity 
{
	/**
	 * Set by the caller before this activity starts; onCreate copies it into displayedItem, and
	 * the menu, image loading and reply matching read it directly.
	 */
	static public StreamItemShout item; // The static instance of this shout item
	private static final int MENU_REPLY = Menu.FIRST + 1;
	ImageView imgAvatar;
	ImageView imgMedia;
	TextView tvCaption;
	TextView tvText;
	TextView tvTimeAgo;
	TextView tvReplyContext;
	TextView tvNoData;
	ProgressBar pbReplySpinner;
	Context context;
	ListView lvReplies;
	StreamListAdapter replyAdapter; 
	
	/**
	 * Initialize all needed objects and lists
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		context = this;
	    setContentView(R.layout.activity_detail_shout);
	    tvTimeAgo = (TextView) findViewById(R.id.sdTimeAgo);
	    tvCaption = (TextView) findViewById(R.id.sdCaption);
	    tvText = (TextView) findViewById(R.id.sdText);
	    tvReplyContext = (TextView) findViewById(R.id.sdReplyContext);
	    tvNoData =(TextView) findViewById(R.id.sdNoData);
	    imgAvatar = (ImageView) findViewById(R.id.sdAvatar);
	    imgMedia = (ImageView) findViewById(R.id.sdMedia);
	    pbReplySpinner = (ProgressBar) findViewById(R.id.sdRepliesSpinner);
	    lvReplies = (ListView) findViewById(R.id.sdLstReplies);
	    
		// Set the color of the replies bar if applicable
	    if ((this.getStation()!=null) && (this.getStation().colorHexSecondaryTitleBar != null) && (!this.getStation().colorHexSecondaryTitleBar.equals("")))
	    {
	    	TextView sdReplies = (TextView) findViewById(R.id.sdReplies);
	    	sdReplies.setBackgroundColor(Color.parseColor(this.getStation().colorHexSecondaryTitleBar));
	    }
	    
	    replyAdapter = new StreamListAdapter(this);
	    lvReplies.setAdapter(replyAdapter);	    
	    // displayedItem must be set before updateDisplay, which reads it and casts it to
	    // StreamItemShout.
	    displayedItem = item;
	    showFavorite = true;
	    showShare = true;
	    updateDisplay();
	    
	    setTitleGraphic(R.string.title_activity_detail_shout);
	    showBackButton(true);
	};
	
    @Override
    protected void onStart()
    {
    	super.onStart();
    	doBindCommotionClientService();
    }
    
    @Override
    protected void onStop()
    {
    	super.onStop();
    	doUnbindCommotionClientService();
    }
	
	
	/**
	 * Handle a menu item being selected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) 
	{
		// The base class's answer is kept so that items it handles still report as consumed; home
		// overrides it to true.
		boolean caughtMenu = super.onOptionsItemSelected(menuItem);
		
	    switch (menuItem.getItemId()) 
	    {
	        case MENU_REPLY:
	            Intent replyIntent = new Intent(this, ShoutFragment.class);
	            // These extras pass the shout's text, caption and uuid so the reply screen can
	            // show what is being answered.
	            replyIntent.putExtra("ex_repCon", item.text);
	            replyIntent.putExtra("ex_repCap", item.caption);
	            replyIntent.putExtra("ex_replyId", item.identifyingUuid);
	        	startActivity(replyIntent);
	            break;
	        
	        case android.R.id.home:
	        	caughtMenu = true;
	        	finish();
	        	break;
	            
		    default:
		    	break;
	    }
	    return caughtMenu;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
	    // The id is Menu.FIRST + 1, and onOptionsItemSelected matches on this same constant.
	    menu.add(0, MENU_REPLY, 1, R.string.menu_reply).setIcon(R.drawable.ic_menu_reply).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    return true;
	  }
    
	/**
	 * Update the visible display with all of the item data.
	 */
    private void updateDisplay() 
    {
    	tvTimeAgo.setText(displayedItem.getTimeAgo());
    	tvCaption.setText(displayedItem.caption);
    	
        // We enable the linkification of the text
    	tvText.setAutoLinkMask(Linkify.ALL);
    	tvText.setLinksClickable(true);
    	tvText.setText(displayedItem.text);
    	tvText.setMovementMethod(LinkMovementMethod.getInstance());
    	
    	// Reply context is shown only when the shout has a non-empty reply caption; otherwise
    	// tvReplyContext keeps its layout text.
    	if ((((StreamItemShout) displayedItem).replyCaption != null) && (!((StreamItemShout) displayedItem).replyCaption.equals("")))
        {
    		tvReplyContext.setText(getText(R.string.inReplyTo) + ((StreamItemShout) displayedItem).replyCaption + "\r\n" + ((StreamItemShout) displayedItem).replyContext);
        }
    	
    	ImageView[] views = {imgAvatar};
    	ImageCache.getImageCache().loadBitmap(context, item.avatarUrl, views, false, new ImageCache.IProcessBitmap() {
			
    		@Override
			public Bitmap processBitmap(Bitmap originalBitmap) {
				// Load it up either with the bitmap or use the no-avatar default
    			Bitmap bitmap = originalBitmap;
				// A missing avatar falls back to the bundled default so processAvatar always gets
				// a bitmap.
				if (bitmap == null)
				{
					bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_no_avatar);						
				}					
				return StreamItemShout.processAvatar(context, bitmap);
			}
		});
    	
    	// Attempt to load the media, if it exists
    	HttpClientHelper.downloadImageAsync(item.getGraphicMediaUrl(), 350, 0, new HttpClientHelper.IDownloadImage() 
    	{    		
			@SuppressWarnings("rawtypes")
			public void imageDownloaded(final Bitmap image) 
			{
				// The media shown is also the image a share of this shout carries.
				item.mediaImage = image;
				// The download callback may arrive off the UI thread, and views may only be
				// touched on the UI thread.
				DetailShoutActivity.this.runOnUiThread((new Runnable() {
					public void run() {
						imgMedia.setImageBitmap(image);
					}
				}));
			}
		});    	
    	
    	imgMedia.setOnClickListener(new View.OnClickListener() 
        {			
			@Override
			public void onClick(View v) 
			{				
				Intent i = new Intent(context, ImageViewActivity.class);
				i.putExtra("ex_img_url", item.getGraphicMediaUrl());
				i.putExtra("ex_vid_url", item.videoUrl);
				context.startActivity(i);
			}
		});
    	
    	// If we don't have a media graphic/video url, just hide the imageview
    	if (!item.hasMediaGraphic())
    	{
    		imgMedia.setVisibility(View.GONE);
    	}
    	
	    CommotionClient.getRepliesForMessageUuidAsync(context, displayedItem.identifyingUuid, new CommotionClient.IGetRepliesForMessageUuid() 
	    {				
			@Override
			public void repliesComplete(final ArrayList<StreamItemShout> replies)
			{
				// Posting to a view runs the update on the UI thread, because the replies callback
				// may not.
				pbReplySpinner.post(new Runnable() {
					
					@Override
					public void run() 
					{
						pbReplySpinner.setVisibility(View.GONE);
						// Make sure that we have some replies to display, otherwise show the no-data notice
						if (replies.size() == 0)
						{
							tvNoData.setVisibility(View.VISIBLE);
						}
						else
						{
							tvNoData.setVisibility(View.GONE);
						}
						
						// Add the items
						for (StreamItem i : replies)
						{
							replyAdapter.add(i);
						}	
					}
				});
			}
		});	
	}


	/**
	 * When a commotion item gets received, this function will be called.  If the item has this activity
	 * as it's parent, the item will be added to the list of replies.
	 */
	@Override
	protected void onItemReceived(final StreamItem item) 
	{		
		// Only replies whose parent uuid matches this shout are shown; a null incoming item or a
		// null current shout is ignored.
		if ((item != null) && (DetailShoutActivity.item != null) && (item.parentStreamUuid.equals(DetailShoutActivity.item.identifyingUuid)))
		{
			runOnUiThread((new Runnable() {
				public void run() {
					// Only add the item if we dont already have it
					if (!replyAdapter.itemExists(item))
					{
						replyAdapter.insert(item, 0);
					}
				}
			}));
		}
	}
}
