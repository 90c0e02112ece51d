/*
 * Reads the stored stations when its view is built and shows their titles. On a tap it saves that
 * station's key as the session key, closes itself and then calls the listener, if one was set. The
 * listener must be set before the tap to hear of the choice.
 */
package com.be.commotion.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.be.commotion.R;
import com.be.commotion.Station;
import com.be.commotion.util.Settings;

import java.util.ArrayList;

/**
 * Dialog listing the configured stations by title. A choice becomes the session station and is
 * reported to the listener.
 */
public class StationPickerFragment extends DialogFragment {
	
	public interface StationPickerListener {
		void onStationChosen();
	}
	
	private StationPickerListener listener;
	
	/**
	 * Kept from onCreateView so a tapped position maps back to the station its row was built from.
	 */
	private ArrayList<Station> stations;
	
	public static StationPickerFragment newInstance() {
		return new StationPickerFragment();
	}
	
	public void setStationPickerListener(StationPickerListener listener) {
		this.listener = listener;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (getDialog() != null) {
			getDialog().setTitle(R.string.title_station_picker);
		}
		
		View v = inflater.inflate(R.layout.fragment_station_picker, container, false);
		ListView list = (ListView) v.findViewById(R.id.lvStations);
		
		stations = Station.getStations(getActivity());
		ArrayList<String> titles = new ArrayList<String>();
		for (Station station : stations) {
			titles.add(station.getStationTitle());
		}
		
		// Each row uses the cell_station layout, with the title in tvStationName.
		list.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.cell_station,
				R.id.tvStationName, titles));
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// setSessionStationKey also drops the cached session station.
				Settings.setSessionStationKey(getActivity(), stations.get(position).stationKey);
				
				// The key is already saved when the listener runs, so it sees the new session
				// station.
				dismiss();
				
				if (listener != null) {
					listener.onStationChosen();
				}
			}
		});
		
		return v;
	}
}
