package com.be.commotion.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.be.commotion.R;
import com.be.commotion.adapters.DebugListAdapter;
import com.be.commotion.util.CommotionFragment;

/**
 * The DebugAndroid tab (a fragment, despite its name): the in-app log kept in
 * DebugListAdapter.debugData.
 */
@SuppressLint("ValidFragment")
public class DebugActivity extends CommotionFragment {
	
	ListView list;
	
	DebugListAdapter adapter;
	
	/**
	 * The empty constructor lets the platform recreate the fragment. The two-argument one is the
	 * reason ValidFragment is suppressed.
	 */
	public DebugActivity() {
	}
	
	public DebugActivity(int iconId, String title) {
		super(iconId, title);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_debug, container, false);
		list = (ListView) v.findViewById(R.id.lvDebug);
		
		adapter = new DebugListAdapter(getActivity());
		list.setAdapter(adapter);
		
		return v;
	}
	
	/**
	 * debugData grows while the tab is away, so the list is redrawn each time it comes back.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// adapter stays null until onCreateView has run, so a resume before that does nothing.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
