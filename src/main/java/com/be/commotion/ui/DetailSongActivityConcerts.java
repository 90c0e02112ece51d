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
 * The song screen's "events" tab: the artist's concerts as "title — venue, date"; a tap opens the
 * event's page in WebViewActivity when it has one.
 */
public class DetailSongActivityConcerts extends Fragment {
	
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
		
		// A null bio or a null event list gives an empty list, so the empty view shows instead.
		final ArrayList<ArtistBio.Event> events = (bio != null && bio.events != null) ? bio.events
				: new ArrayList<ArtistBio.Event>();
		
		ArrayList<String> lines = new ArrayList<String>();
		for (ArtistBio.Event event : events) {
			// For example, title "Tour", venue "Hall" and date "Friday" show as "Tour — Hall,
			// Friday".
			lines.add(event.title + " \u2014 " + event.venue + ", " + event.date);
		}
		
		list.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, lines));
		list.setEmptyView(empty);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// events is the list the rows were built from, in the same order, so position
				// picks the tapped event.
				String url = events.get(position).url;
				// A tap on an event without a url does nothing.
				if (url != null && !url.equals("")) {
					Intent intent = new Intent(getActivity(), WebViewActivity.class);
					intent.putExtra(WebViewActivity.EXTRA_URL, url);
					startActivity(intent);
				}
			}
		});
		
		return v;
	}
}
