/*
 * Builds the tab that lists subscriptions. onCreateView inflates the layout, finds the list view
 * and attaches a new adapter made from the hosting activity. The list and adapter fields hold the
 * objects of the latest view and are replaced each time a view is created.
 */
package com.be.commotion.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.be.commotion.R;
import com.be.commotion.adapters.SubscriptionListAdapter;
import com.be.commotion.util.CommotionFragment;

/**
 * The Subscription tab: the session station's subscriptions as checkboxes.
 */
@SuppressLint("ValidFragment")
public class SubscriptionsFragment extends CommotionFragment {
	
	ListView list;
	
	SubscriptionListAdapter adapter;
	
	public static SubscriptionsFragment newInstance(int iconId, String title) {
		return new SubscriptionsFragment(iconId, title);
	}
	
	/**
	 * The empty constructor is for the framework when it recreates the fragment; it passes no icon
	 * or title to the superclass.
	 */
	public SubscriptionsFragment() {
	}
	
	public SubscriptionsFragment(int iconId, String title) {
		super(iconId, title);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With false, the inflater does not attach the view to container; the fragment manager
		// adds the returned view itself.
		View v = inflater.inflate(R.layout.fragment_subscriptions, container, false);
		list = (ListView) v.findViewById(R.id.lvSubscriptions);
		
		// The adapter reads the station's subscriptions and the stored ticks when it is made.
		adapter = new SubscriptionListAdapter(getActivity());
		list.setAdapter(adapter);
		
		return v;
	}
}
