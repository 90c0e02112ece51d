/*
 * Shows a vote stream item: who voted, a like or dislike word colored by direction, the voter's
 * avatar, and the song's artwork with a "title by artist" line. Rebinding the same item object is
 * skipped.
 */
package com.be.commotion.modules.stream;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.TextView;

import com.be.commotion.R;
import com.be.commotion.modules.stream.items.StreamItem;
import com.be.commotion.modules.stream.items.StreamItemVote;

public class VoteViewHolder extends StreamViewHolder
{
	public TextView tvUser;
	public TextView tvLikeWord;
	public TextView tvArtist;
	public ImageView ivAvatar;
	public ImageView ivSongImage;

	public VoteViewHolder(Context _context)
	{
		super(_context);
	}

	@Override
	public void setContent(StreamItem item)
	{
		if (streamItem != item)
		{
			streamItem = item;

			final StreamItemVote voteItem = (StreamItemVote) item;

			tvUser.setText(voteItem.userCaption);

			// Only a positive direction counts as a like; zero and negative values both show the
			// red dislike text.
			if (voteItem.voteDirection > 0)
			{
				tvLikeWord.setText(R.string.vote_like);
				tvLikeWord.setTextColor(Color.argb(255, 107, 215, 0));	// green
			}
			else
			{
				tvLikeWord.setText(R.string.vote_dislike);
				tvLikeWord.setTextColor(Color.argb(255, 255, 0, 0));	// red				
			}

			try
			{
				ivAvatar.setImageBitmap(voteItem.avatarImage);
			}
			catch (Exception e)
			{
			}

			tvArtist.setText(voteItem.songTitle + " by " + voteItem.artist);
			ivSongImage.setImageBitmap(voteItem.artworkImage);
		}
	}
}
