/*
 * Shows the user's saved favorite stream items in a list, with an empty-state text and image when
 * there are none. onCreate registers a local broadcast receiver, onCreateView inflates the views
 * and builds the adapter, and onStart fills the adapter from Settings. Both the receiver and
 * onStart go through loadFavorites, which needs the adapter and the empty-state views from
 * onCreateView to exist before it runs.
 */
package com.be.commotion.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.be.commotion.R;
import com.be.commotion.adapters.StreamListAdapter;
import com.be.commotion.modules.stream.items.StreamItem;
import com.be.commotion.util.CommotionFragment;
import com.be.commotion.util.Settings;

import java.util.HashMap;

/**
 * The lint suppression is there because the fragment has a constructor with arguments besides the
 * no-argument one.
 */
@SuppressLint("ValidFragment")
public class Favorites extends CommotionFragment {
	
	public static final String BROADCAST_FAVORITE_REMOVED = "fav-removed";
	
	/**
	 * Each call builds a new fragment; nothing is cached or shared between calls.
	 */
	public static Favorites getSharedInstance(int iconId, String title) {
		return new Favorites(iconId, title);
	}
	
	public StreamListAdapter adapter;
	ListView list;
	ProgressBar spinner;
	TextView tvNone;
	ImageView ivNone;
	
	public Favorites(int iconId, String title) {
    	super(iconId, title);
	}
	
	public Favorites() { }
	
	/**
	 * The intent's contents are ignored, so any removal broadcast rebuilds the whole list from the
	 * stored favorites.
	 */
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadFavorites();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		setHasOptionsMenu(false);
		
		// The receiver is registered in onCreate, before any view or adapter exists, so a
		// broadcast that arrives before onCreateView would reach a null adapter. onDestroy
		// unregisters it.
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
		IntentFilter filter = new IntentFilter(BROADCAST_FAVORITE_REMOVED);
		manager.registerReceiver(broadcastReceiver, filter);
	}
	
	private void loadFavorites(){
		// Clearing first keeps repeated loads, from onStart and from the receiver, from adding the
		// same items twice.
		adapter.clear();
		HashMap<String, StreamItem> favorites = Settings.getFavorites(getActivity());
		// Items come from a HashMap's values, so the list order is not fixed and may differ from
		// one load to the next.
		for (StreamItem streamItem : favorites.values()) {
			adapter.add(streamItem);
		}
		adapter.notifyDataSetChanged();
		// The empty-state views show whenever the list is empty.
		int none = (adapter.getCount() > 0) ? View.GONE : View.VISIBLE;
		tvNone.setVisibility(none);
		ivNone.setVisibility(none);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// This pairs with the registration in onCreate so the receiver does not outlive the
		// fragment.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		loadFavorites();
		
		// loadFavorites has already set the empty-state views; this hides them again when there are
		// favorites.
		if (adapter.getCount() > 0) {
			tvNone.setVisibility(View.GONE);
			ivNone.setVisibility(View.GONE);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.activity_favorites, container, false);
		tvNone = (TextView) v.findViewById(R.id.tvNoFavorites);
		ivNone = (ImageView) v.findViewById(R.id.ivNoFavorites);
		list = (ListView) v.findViewById(R.id.fvList);
		
		// A new, empty adapter is built each time the view is created, and loadFavorites fills it
		// when onStart runs.
		adapter = new StreamListAdapter(getActivity());
		list.setAdapter(adapter);
		adapter.setHousedList(list);
		
		if (adapter.getCount() > 0) {
			tvNone.setVisibility(View.GONE);
			ivNone.setVisibility(View.GONE);
		}
		
		return v;
	}

}
