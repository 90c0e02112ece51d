package com.be.commotion.modules.stream;

import android.content.Context;
import android.widget.TextView;

import com.be.commotion.modules.stream.items.StreamItem;

public class StreamViewHolder
{
	// This class is re-usable, so let's keep track of the item for
	// which we are currently rendered
	StreamItem streamItem;
	public Context context;
	public TextView timeAgo;
	public StreamViewHolder(Context _context)
	{
		context = _context;
	}
	
	/**
	 * The base version does nothing; each row type overrides it to fill in its own views.
	 */
	public void setContent(StreamItem item) {}
}
