/*
 * Keeps one shared playlist stream fragment in a static field, created lazily by
 * getSharedInstance, plus a static list of items that becomes that fragment's buffer.
 * addPlaylistItem pushes an item into the fragment's stream and into that list, and clearPlaylist
 * empties both. When the user reaches the last row, viewedFinalListItem allows paging at most once
 * per ten seconds. loadMore then asks CommotionClient for songs from the last shown item's time
 * and appends each result to the stream.
 */
package com.be.commotion.modules;

import android.annotation.SuppressLint;

import com.be.commotion.modules.stream.items.StreamItem;
import com.be.commotion.modules.stream.items.StreamItemSong;
import com.be.commotion.ui.StreamFragment;
import com.be.commotion.util.CommotionClient;

import java.util.ArrayList;
import java.util.Date;

import org.joda.time.DateTime;

public class Playlist extends StreamFragment {
	public Playlist()
	{
		super();
	}
	
	static Playlist playlist;
	static ArrayList<StreamItem> playlistData;
	
	/**
	 * Drops only the fragment reference; the next getSharedInstance call builds a new fragment and
	 * a fresh item list.
	 */
	public static void invalidatePlaylist()
	{
		playlist = null;
	}
	
	public static void addPlaylistItem(StreamItem item)
	{
		// Passing 0 and an empty title creates the fragment if needed but leaves its icon and
		// title unchanged.
		getSharedInstance(0, "").addStreamItem(item, true);
		
		if(null == playlistData)
			playlistData = new ArrayList<StreamItem>();
		playlistData.add(item);
	}
	
	/**
	 * pageTitle must be non-null because equals is called on it. Icon and title are updated only
	 * when both are given, e.g. (0, "Playlist") keeps the current ones.
	 */
	public static Playlist getSharedInstance(int resourceIcon, String pageTitle)
	{
		if(null == playlist)
		{
			playlist = new Playlist(resourceIcon, pageTitle);
			playlistData = new ArrayList<StreamItem>();
			playlist.buffer = playlistData;
		}
		if(resourceIcon != 0 && !pageTitle.equals(""))
		{
			playlist.iconDrawableResource = resourceIcon;
			playlist.pageTitle = pageTitle;
		}
		return playlist;
	}
	
	public void clearPlaylist()
	{
		synchronized(this)
		{
			try {
				playlistData.clear();
				clearStream(); 
			}catch (Exception e){}
		}
	}
	@SuppressLint("ValidFragment")
	public Playlist(int resourceDrawable, String pageTitle)
	{
		super(resourceDrawable, pageTitle);
	}
	
	private DateTime lastLoadMore;
	private void loadMore()
	{
		// With an empty or missing adapter the request uses the current time in epoch seconds.
		String sinceString = ""+new Date().getTime()/1000;
		if(null != adapter && adapter.getCount() > 0)
		{
			StreamItem item = adapter.getItem(adapter.getCount()-1);
			if(null != item)
			{
				// The timestamp is in seconds; multiplying by 1000 and dividing back returns it
				// unchanged, e.g. 1000 becomes 1000000 ms and then 1000 again.
				sinceString = ""+new Date(item.timestamp * 1000L).getTime() / 1000;
			}
		}
		CommotionClient.getPlayListDataAsync(getActivity(), sinceString, 
				new CommotionClient.IGetPlayListDataAsync() {
			
			@Override
			public void onPlaylistRetrieved(ArrayList<StreamItemSong> data) {
				for(StreamItemSong i : data)
				{
					addStreamItem(i, false);
				}
			}
		});
	}
	
	@Override
	protected void viewedFinalListItem()
	{
		// lastLoadMore is stamped before the request, so a second scroll to the end within 10000
		// ms is ignored even while the first request is still pending.
		if((null == lastLoadMore || (new DateTime()).getMillis() - lastLoadMore.getMillis() >= 10000))
		{
			lastLoadMore = new DateTime();
			loadMore();
		}
	}
}
