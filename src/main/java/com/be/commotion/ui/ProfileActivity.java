/*
 * Shows one user's profile: caption, network, a circular avatar and a list of recent stream items.
 * Which profile to load is chosen through the static publicKey and endpointId, which the caller
 * sets before starting the activity. onCreate shows a rounded placeholder avatar and a spinner,
 * then asks for the profile asynchronously. When the profile arrives, updateDisplay downloads the
 * avatar on its own thread and posts the text, the list and the hidden spinner to the UI thread.
 */
package com.be.commotion.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.be.commotion.R;
import com.be.commotion.adapters.StreamListAdapter;
import com.be.commotion.modules.stream.items.StreamItem;
import com.be.commotion.util.CommotionClient;
import com.be.commotion.util.HttpClientHelper;
import com.be.commotion.util.ImageUtility;
import com.be.commotion.util.UserProfile;

public class ProfileActivity extends BaseActivity {

	private TextView tvCaption;
	private TextView tvNetwork;

	private ImageView avatar;
	private ListView lvActivity;

	private ProgressBar pbWait;
	
	UserProfile profile;
	StreamListAdapter adapter;
	
	/**
	 * Read once, in onCreate, when the profile request is made; SettingsActivity's profile menu
	 * sets it to the device's public key and sets endpointId to null.
	 */
	public static String publicKey;
	public static String endpointId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_profile);

		tvCaption = (TextView) findViewById(R.id.txtCaption);
		tvNetwork = (TextView) findViewById(R.id.txtNetwork);
		avatar = (ImageView) findViewById(R.id.sdAvatar);
		lvActivity = (ListView) findViewById(R.id.lvRecentActivity);		
		pbWait = (ProgressBar) findViewById(R.id.pbActivitySpinner);

		// The placeholder stays until a downloaded avatar replaces it, and stays for good if the
		// download returns null.
		Bitmap icon = BitmapFactory.decodeResource(getResources(), 
			     R.drawable.icon_no_avatar);
		Bitmap roundedAvatar = ImageUtility.createCircularBitmap(icon);

		BitmapDrawable img = new BitmapDrawable(roundedAvatar);
		avatar.setBackgroundDrawable(img);
		
		pbWait.setVisibility(View.VISIBLE);

		setTitleGraphic(R.string.title_activity_profile);
		super.showBackButton(true);

		CommotionClient.getUserProfileAsync(this, publicKey, endpointId, new CommotionClient.IGetUserProfileAsync() {
			
			@Override
			public void profileComplete(UserProfile profile) {
				ProfileActivity.this.profile = profile;
				updateDisplay();			
			}
		});
		
		this.adapter = new StreamListAdapter(this);
		this.adapter.setHousedList(lvActivity);		
		
	}
	

	/**
	 * Runs from the profile callback, so every view change goes through post rather than touching
	 * views directly.
	 */
	private void updateDisplay() {
		
		Thread avatarDownloader = new Thread() {
			
			@Override 
			public void run() {
			
				// downloadImage returns the bitmap directly, so it blocks; running it on this
				// thread keeps the network wait off the UI thread.
				final Bitmap bmp = HttpClientHelper.downloadImage(profile.avatarUrl);
				
				if(bmp != null) {
					final Bitmap roundBmp = ImageUtility.createCircularBitmap(bmp);
										
					avatar.post(new Runnable() {
						
						public void run() {
							BitmapDrawable img = new BitmapDrawable(roundBmp);
							
							// View.setBackground exists only from API 16; older versions use the
							// deprecated setBackgroundDrawable.
							if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
								avatar.setBackgroundDrawable(img);
								
							}else{
								avatar.setBackground(img);
							}
						}
					});
				}
			} 
		};

		avatarDownloader.start();
		
		// This post does not wait for the avatar thread, so the text and list can appear before
		// the avatar.
		tvCaption.post(new Runnable() {
			
			@Override
			public void run() {
				tvCaption.setText(profile.caption);
				tvNetwork.setText(profile.network);				
				
				for(StreamItem item : profile.recentActivity) {
					adapter.add(item);
				}
				
				lvActivity.setAdapter(adapter);
				
				pbWait.setVisibility(View.GONE);				
			}
		});
	}
}
