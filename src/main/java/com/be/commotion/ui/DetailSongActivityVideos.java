/*
 * Builds a one-line list from the static bio's videos. The layout's empty view shows when bio or
 * its video list is null or empty. Row positions match the videos list, which the tap handler
 * indexes.
 */
package com.be.commotion.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.be.commotion.R;
import com.be.commotion.util.ArtistBio;

import java.util.ArrayList;

/**
 * The song screen's "videos" tab: the artist's videos by title; a tap plays one in
 * WebViewActivity.
 */
public class DetailSongActivityVideos extends Fragment {
	
	/**
	 * Set by DetailSongActivity before the tabs are made; null when the artist is unknown.
	 */
	public static ArtistBio bio;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_artist_list, container, false);
		ListView list = (ListView) v.findViewById(R.id.abList);
		TextView empty = (TextView) v.findViewById(R.id.abEmpty);
		
		// The click handler reads the list captured here, so assigning a new bio later does not
		// change which video a tap opens.
		final ArrayList<ArtistBio.Video> videos = (bio != null && bio.videos != null) ? bio.videos
				: new ArrayList<ArtistBio.Video>();
		
		ArrayList<String> titles = new ArrayList<String>();
		for (ArtistBio.Video video : videos) {
			titles.add(video.title);
		}
		
		list.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, titles));
		list.setEmptyView(empty);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), WebViewActivity.class);
				// The position indexes videos directly, since titles holds one entry per video in
				// the same order.
				intent.putExtra(WebViewActivity.EXTRA_URL, videos.get(position).url);
				startActivity(intent);
			}
		});
		
		return v;
	}
}
