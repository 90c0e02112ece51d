/*
 * Shows the stored notifications for the session station. onCreate binds an empty
 * NotificationArrayAdapter to the list view; onResume reloads the array from Settings under the
 * station's key each time the screen comes back to the front.
 */
package com.be.commotion.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.be.commotion.R;
import com.be.commotion.Station;
import com.be.commotion.adapters.NotificationArrayAdapter;
import com.be.commotion.util.Notification;
import com.be.commotion.util.Settings;

import java.util.ArrayList;

public class NotificationActivity extends BaseActivity
{
	ListView data;
	NotificationArrayAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notifications);
		
		data = (ListView) findViewById(R.id.lvNotifications);
		adapter = new NotificationArrayAdapter(this);
		data.setAdapter(adapter);
		
		setTitleGraphic(R.string.title_activity_notifications);
		showBackButton(true);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		Station station = Station.getSessionStation(this);
		adapter.clear();
		ArrayList<Notification> notifications = Settings.getNotificationArray(this, station.getStationKey());
		adapter.setArrayList(notifications);
		adapter.notifyDataSetChanged();
		// The no-data text is hidden when at least one notification exists; it is never made
		// visible here.
		View tvNoData = findViewById(R.id.tvNoData);
		if(notifications.size()>0)
			tvNoData.setVisibility(View.INVISIBLE);
	}
}
