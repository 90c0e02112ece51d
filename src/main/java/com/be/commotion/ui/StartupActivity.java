package com.be.commotion.ui;

import android.content.Intent;
import android.os.Bundle;

import com.be.commotion.R;
import com.be.commotion.Station;
import com.be.commotion.modules.stream.items.StreamItem;
import com.be.commotion.util.CommotionClient;

import java.util.ArrayList;

/**
 * The launcher screen. It shows the logo until the client has the configuration (the stations),
 * then opens MainActivity and finishes. BaseActivity defers the splash to MainActivity for it.
 */
public class StartupActivity extends BaseActivity {
	
	/**
	 * Kept so that onDestroy can remove the same listener.
	 */
	private CommotionClient.CommotionClientListener startupListener;
	
	/**
	 * Set once MainActivity has been started, so the listener and the bind-time check open it
	 * only once between them.
	 */
	private boolean didOpenMain = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_startup);
	}
	
	/**
	 * The listener is registered first; stations already stored (the configuration arrived
	 * before the bind, or on an earlier run) let the app go on at once.
	 */
	@Override
	protected void onServiceBound() {
		super.onServiceBound();
		
		// The null check keeps a repeated bind from adding a second listener.
		if (startupListener == null) {
			startupListener = new CommotionClient.CommotionClientListener() {
				@Override
				public void onConfigurationReceived() {
					// May arrive on the client's thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							openMainActivity();
						}
					});
				}
				
				@Override
				public void onSocketConnected() {
				}
				
				@Override
				public void onSocketJoined() {
				}
				
				@Override
				public void onSocketDisconnected() {
				}
				
				@Override
				public void onSocketError(String errorMessage) {
				}
				
				@Override
				public void onMessageReceived(StreamItem item, boolean pushFlag) {
				}
				
				@Override
				public void onMessageReceived(ArrayList<StreamItem> items) {
				}
				
				@Override
				public void onBootstrapComplete() {
				}
			};
			client.addListener(startupListener);
		}
		
		// Stations are already stored, so the app goes on without waiting for a new configuration.
		if (Station.getStations(this).size() > 0) {
			openMainActivity();
		}
	}
	
	private void openMainActivity() {
		if (didOpenMain) {
			return;
		}
		// Set before startActivity, so a call queued from the listener returns at once.
		didOpenMain = true;
		
		startActivity(new Intent(this, MainActivity.class));
		// finish keeps the logo screen out of the back stack; StartExample waits on its
		// isFinishing.
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// client is null when the service was never bound, and then no listener was added.
		if (client != null && startupListener != null) {
			client.removeListener(startupListener);
		}
	}
}
