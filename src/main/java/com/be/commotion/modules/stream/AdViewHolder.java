/*
 * Binds an ad stream item's text, caption and optional image into held views and makes the whole
 * row clickable. A click opens a two-choice dialog. The first choice records the ad click through
 * CommotionClient and opens the ad URL in WebViewActivity. The second adds or removes the item
 * from favorites in Settings and announces a removal as a local "fav-removed" broadcast.
 */
package com.be.commotion.modules.stream;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.be.commotion.R;
import com.be.commotion.modules.stream.items.StreamItem;
import com.be.commotion.modules.stream.items.StreamItemAd;
import com.be.commotion.ui.WebViewActivity;
import com.be.commotion.util.CommotionClient;
import com.be.commotion.util.Settings;

public class AdViewHolder extends StreamViewHolder
{
	private String[] choices = new String[] { "View Url", "Save to Favorites"};
	
	public ImageView adImage;
	public TextView adText;
	public TextView adTitle;
	public View rootView;

	public AdViewHolder(Context _context)
	{
		super(_context);
	}

	@Override
	public void setContent(final StreamItem item)
	{
		adText.setText(item.text);
		adTitle.setText(item.caption);
		if (adImage != null)
		{
			adImage.setImageBitmap(item.image);
		}
		
		rootView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Labels are rebuilt on every click, so the second choice matches the favorite
				// state at that moment rather than when the row was bound.
				if (item.isFavorite)
				{
					choices = new String[] { "View Url", "Remove from Favorites"};
				}
				else
				{
					choices = new String[] { "View Url", "Save to Favorites"};
				}

				// Ask the user what to do..
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.title_dlg_ad_choices).setItems(choices, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// which is the index into choices, so cases 0 and 1 must stay in the same
						// order as the labels.
						switch (which)
						{
						case 0:
							// View
							StreamItemAd ad = (StreamItemAd) item;
							CommotionClient.recordAdClick(context, ad.adUuid, ad.streamUuid);
							Intent intent = new Intent(context, WebViewActivity.class);
							intent.putExtra("exurl", ad.adUrl);
							context.startActivity(intent);

							break;
						case 1:
							// Save
							if (item.isFavorite == false)
							{
								Settings.setFavorite(context, item);
							} else
							{
								Settings.removeFavorite(context, item);
								broadCast();
							}

							break;
						}
					}
				});

				AlertDialog dialog = builder.create();
				dialog.show();

			}
		});
	}
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers inside this app registered for the
	 * "fav-removed" action receive it.
	 */
	private void broadCast(){
    	Intent intent = new Intent("fav-removed");
    	LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

}
