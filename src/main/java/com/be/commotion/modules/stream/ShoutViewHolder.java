/*
 * Renders a shout stream item into a reusable row and wires its clicks. setContent does nothing
 * when the holder already shows the same item. Otherwise it loads the avatar and styles the row by
 * network using the session station's colors. It then shows or hides attached media and attaches
 * click listeners. Detail and profile screens get their data through static fields on the target
 * activity, which are set just before startActivity.
 */
package com.be.commotion.modules.stream;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.be.commotion.R;
import com.be.commotion.Station;
import com.be.commotion.modules.stream.items.StreamItem;
import com.be.commotion.modules.stream.items.StreamItemShout;
import com.be.commotion.ui.AudioClipDialog;
import com.be.commotion.ui.DetailShoutActivity;
import com.be.commotion.ui.ImageViewActivity;
import com.be.commotion.ui.ProfileActivity;
import com.be.commotion.ui.image.ImageCache;
import com.be.commotion.util.RoundedRelativeLayout;

public class ShoutViewHolder extends StreamViewHolder
{
	public ImageView avatar;
	public TextView caption;
	public TextView text;
	public TextView networkText;
	public ImageView networkIcon;
	public RoundedRelativeLayout mainContentArea;
	public ImageView attachedMediaImage;
	public ImageView attachedMediaImageLarge;
	
	public ShoutViewHolder(Context _context)
	{
		super(_context);
	}

	public void setContent(final StreamItem item)
	{
		// Compared by reference: rebinding the same item object does nothing, which avoids
		// reloading images while scrolling, but changes made to that object in place are not
		// shown.
		if (streamItem != item)
		{
			streamItem = item;
	     	final StreamItemShout shoutItem = (StreamItemShout)item;
	     	
	     	ImageView views[] = { avatar };
	     	
	     	// Loaded asynchronously through ImageCache; the callback substitutes the no-avatar
	     	// drawable when the download yields null.
	     	ImageCache.getImageCache().loadBitmap(context, shoutItem.avatarUrl, views, false, new ImageCache.IProcessBitmap()
	     	{
	     		@Override
	     		public Bitmap processBitmap(Bitmap originalBitmap)
	     		{
	     			if (null == originalBitmap)
	     			{
	     				originalBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_no_avatar);
	     			}
	     			return originalBitmap;
	     		}	     		
	     	});

	     	caption.setText(shoutItem.caption);
	     	text.setText(shoutItem.text);
			int icon = 0;
			int backgroundColor = Color.parseColor("#00bcec");
			String network = context.getString(R.string.posted);
			Station station = Station.getSessionStation(context);
	     	// network must be non-null since equals is called on it. The first match wins, so a DJ
	     	// chat item whose network is, say, twitter is styled as Twitter.
	     	if (shoutItem.network.equals("twitter"))
	     	{
	     		icon = R.drawable.stream_tweet_birdy; // twitter logo
	     		backgroundColor = Color.parseColor(station.colorHexStreamTwitter);
	     	}
	     	else if (shoutItem.network.equals("facebook"))
	     	{
	     		icon = R.drawable.stream_facebook_icon; // facebook logo
	     		backgroundColor = Color.parseColor(station.colorHexStreamFacebook);
	     	}
	     	else if (shoutItem.network.equals("instagram"))
	     	{
	     		icon = R.drawable.stream_instagram_icon; // instagram_logo
	     		backgroundColor = Color.parseColor(station.colorHexStreamInstagram);
	     	} 
	     	else if(shoutItem.network.equals("sms"))
	     	{
	     		icon = R.drawable.stream_sms_icon;
	     		backgroundColor = Color.parseColor(station.colorHexStreamSms);
	     		
	     		// Covers both a real null and the literal text "null" in the caption.
	     		if(shoutItem.caption == null || shoutItem.caption.equals("null"))
	     			caption.setText("Mobile user");
	     	}
	     	else if(shoutItem.isDjChat)
	     	{
	     		// DJ chat shows the station's logo in networkIcon instead of a drawable. icon
	     		// stays 0 here, and the later setImageResource is skipped for DJ chat so the logo
	     		// is not overwritten.
	     		backgroundColor = Color.parseColor(station.djChatBgHexColor);
	     		network = context.getString(R.string.posted);
	     		
               	ImageView views2[] = { networkIcon };
               	
               	ImageCache.getImageCache().loadBitmap(context, station.aboutUsLogoUrl, views2, false, new ImageCache.IProcessBitmap()
               	{
               		@Override
               		public Bitmap processBitmap(Bitmap originalBitmap)
               		{
               			if (null == originalBitmap)
               			{
               				originalBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_no_avatar);
               			}
               			return originalBitmap;
               		}
               	});
	     	}
	     	else
	     	{
	     		icon = R.drawable.stream_chat_bubble; // chat bubble icon
	     		backgroundColor = Color.parseColor(station.colorHexStreamShout);
	     	}

			// The label comes from getNetworkName, e.g. "twitter" shows as the via string followed
			// by Twitter.
			networkText.setText(context.getText(R.string.via) + " " + getNetworkName(shoutItem.network));
			if (mainContentArea != null)
	     		mainContentArea.setBackgroundColor(backgroundColor);
	     	if (networkIcon != null && !shoutItem.isDjChat)
	     		networkIcon.setImageResource(icon);
	     	if (timeAgo != null)
	     		timeAgo.setText(item.getTimeAgo());

	     	// Audio items still show the attached-media view, but its image comes from the
	     	// audio_attached drawable set below instead of a download.
	     	if(attachedMediaImage != null && shoutItem.hasMediaGraphic()){
	     		if(!shoutItem.hasMediaAudio()){
	     			ImageView views3[] = { attachedMediaImage };
		     		
		     		ImageCache.getImageCache().loadBitmap(context, shoutItem.getGraphicMediaUrl(), views3, false, new ImageCache.IProcessBitmap() {
						
						@Override
						public Bitmap processBitmap(Bitmap originalBitmap) {
							Bitmap newBitmap = null;
							if (null == originalBitmap)
		     				{
								newBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_no_avatar);
		     				}
		     				else
		     				{
		     					newBitmap = originalBitmap;
		     				}
		     				
		     				// Missing media falls back to the no-avatar drawable before
		     				// processMedia runs, so the shown bitmap always passes through
		     				// processMedia.
		     				return StreamItemShout.processMedia(context, newBitmap);
						}
					});
	     		}
	     		attachedMediaImage.setVisibility(View.VISIBLE);
	     		attachedMediaImage.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(shoutItem.hasMediaAudio()){
							try {
								AudioClipDialog audioDialog = new AudioClipDialog(context, shoutItem.caption, shoutItem.mediaUrl);
								audioDialog.show();
							} catch (Exception e) {}
						} else{
							Intent i = new Intent(context, ImageViewActivity.class);
							i.putExtra("ex_img_url", shoutItem.getGraphicMediaUrl());
							i.putExtra("ex_vid_url", shoutItem.videoUrl);
							context.startActivity(i);
						}
					}
				});
	     		
	     		// Three lines leave room for the media preview; rows without media allow up to 10
	     		// lines.
	     		text.setMaxLines(3);
	     	} else{
	     		attachedMediaImage.setVisibility(View.GONE);
	     		text.setMaxLines(10);
	     	}
	     	
	     	if(shoutItem.hasMediaAudio()){
	     		attachedMediaImage.setImageResource(R.drawable.audio_attached);
	     	}
	     	
	     	avatar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view)
				{					
					Intent i = new Intent(context, ProfileActivity.class);
					// ProfileActivity reads these static fields, so they must be set before the
					// activity starts.
					ProfileActivity.publicKey = shoutItem.userPublicKey;
					ProfileActivity.endpointId = shoutItem.endPoint;
					context.startActivity(i);
				}
			});
	     	
	     	// A single listener is shared by the content area, text, caption and time label, and
	     	// each of them opens the detail screen for the bound item.
	     	View.OnClickListener clickHandler = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					handleClick();
				}
			};
	     	
	     	mainContentArea.setOnClickListener(clickHandler);
	     	text.setOnClickListener(clickHandler);
	     	caption.setOnClickListener(clickHandler);
	     	timeAgo.setOnClickListener(clickHandler);
		}
 	}
	
	/**
	 * Turns a network key into a display name: "ios" gives IOS, "android" Android, an empty string
	 * DJ, and the three social keys Twitter, Facebook and Instagram. Any other key, such as "sms",
	 * is returned unchanged.
	 */
	private String getNetworkName(String incomingNetwork)
	{
		// 0. - Android & iOS
		if (incomingNetwork.equals("ios"))
		{
			incomingNetwork = "IOS";
		}
		else
			if (incomingNetwork.equals("android"))
		{
				incomingNetwork = "Android";
		}

		// 1. - DJ
		else
			if (incomingNetwork.equals(""))
		{
			incomingNetwork = "DJ";
		}

		// 2. - Twitter
			else
				if (incomingNetwork.equals("twitter"))
		{
					incomingNetwork = "Twitter";
		}

		// 4. - FB
			else
				if (incomingNetwork.equals("facebook"))
		{
					incomingNetwork = "Facebook";
		}

		// 5. - IG
			else
				if (incomingNetwork.equals("instagram"))
		{
					incomingNetwork = "Instagram";
				}

		return incomingNetwork;
	}
	
	
	private void handleClick()
	  {
			Intent i = new Intent(context, DetailShoutActivity.class);
	     	// streamItem is the item from the last setContent, read at click time.
	     	// DetailShoutActivity picks it up from this static field.
	     	DetailShoutActivity.item = (StreamItemShout)streamItem;
	     	context.startActivity(i);
	  }
	
	/**
	 * Fades the large media image from invisible to fully opaque over 1000 ms and keeps the end
	 * state; does nothing if that view is absent.
	 */
	private void animateImageSelection()
	{
		if(attachedMediaImageLarge != null){
			AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(1000);
			anim.setFillAfter(true);
			
			attachedMediaImageLarge.startAnimation(anim);
		}
	}
}
