/*
 * Preference screen for linking social accounts and choosing station subscriptions. onCreate seeds
 * a default subscription on first launch, loads the preferences, fills the subscription choices
 * from the session station, and binds the Facebook and Twitter entries to one listener that sets
 * their summaries and starts authentication. Subscription edits are compared with the last saved
 * set, and each added or removed id is sent to the server. The action bar is styled from the
 * station's colors, and onStart/onStop keep BaseActivity's shared count of visible activities.
 */
package com.be.commotion.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.be.commotion.R;
import com.be.commotion.Station;
import com.be.commotion.util.CommotionClient;
import com.be.commotion.util.Settings;
import com.be.commotion.util.SocialHelpers;
import com.be.commotion.util.UniqueId;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

import java.util.HashSet;

public class SettingsActivity extends PreferenceActivity {

	/**
	 * The last layer applied to the action bar; when it is non-null, the next tint fades from it
	 * instead of replacing it.
	 */
	private Drawable oldBackground = null;
	/**
	 * Runs the scheduling requests of drawables that reach the action bar through
	 * drawableCallback.
	 */
	private final Handler handler = new Handler();
	/**
	 * When this extra is true, onCreate binds the Twitter preference a second time, which
	 * recomputes its summary.
	 */
	public static final String EXTRA_DO_TWITTER_POST = "ex_twitter_post";
	
	/**
	 * The subscription ids as last saved; the change listener diffs against it to decide which ids
	 * to send.
	 */
	HashSet<String> selectedSubscriptions;

	private static final int MENU_TOS = 1;
	private static final int MENU_ABOUT = 2;
	private static final int MENU_PRIVACY = 3;
	private static final int MENU_PROFILE = 4;
	private static final int MENU_NOTIFICATIONS = 5;
	
	private UiLifecycleHelper uiHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Runs before prepareSubscriptionPrefs reads the stored set, so on first launch that set
		// already holds the station's key.
		setDefaultSelectedSubscription();
		
		addPreferencesFromResource(R.xml.settings);
		prepareSubscriptionPrefs();
		bindPreferenceSummaryToValue(findPreference(this.getText(R.string.setting_key_facebook)));
		bindPreferenceSummaryToValue(findPreference(this.getText(R.string.setting_key_twitter)));		

		getActionBar().setDisplayHomeAsUpEnabled(true);

		setTitleGraphic(R.string.title_activity_settings);

		// The helper tracks the Facebook session; when the session is open, the callback requests
		// the current user.
		uiHelper = new UiLifecycleHelper(this, new Session.StatusCallback() {
			
			@Override
			public void call(Session session, SessionState state,
					Exception exception) {
				
				if(session.isOpened()) {
					
					Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
						
						@Override
						public void onCompleted(GraphUser user, Response response) {
							if(user != null) {
								user.getName();
							}
						}
					});
				}
			}
		});

		uiHelper.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		
		if(intent != null) {
			boolean twitterPost = intent.getBooleanExtra(EXTRA_DO_TWITTER_POST, false);
			
			if(twitterPost) {
				this.bindPreferenceSummaryToValue(findPreference(this.getText(R.string.setting_key_twitter)));
			}
		}
	}	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
	    // Passing the result on lets the Facebook helper finish a login that returned from another
	    // activity.
	    uiHelper.onActivityResult(requestCode, resultCode, data);
	}	
	
	/**
	 * Shared by both social preferences. The value's type tells the two callers apart: a toggle by
	 * the user passes a Boolean, while bindPreferenceSummaryToValue passes the stored account name
	 * as a String. Returning true lets the toggle be saved.
	 */
	private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			
			Boolean isUserChange = value.getClass() == Boolean.class;
			Boolean userChangeValue = false;
			
			if(isUserChange) {
				userChangeValue = (Boolean) value;
			}			
			
			if(preference.getKey().equals(SettingsActivity.this.getText(R.string.setting_key_twitter))) {
				
				// Example: when binding while Twitter is authenticated, the value is a String, so
				// isUserChange is false and the summary becomes account_link with {0} replaced by
				// the stored name; a user toggle always shows no_account_link until authentication
				// finishes.
				if(Settings.getIsTwitterAuthenticated(SettingsActivity.this) && !isUserChange) {
					preference.setSummary(SettingsActivity.this.getString(R.string.account_link).replace("{0}", Settings.getTwitterAccountName(SettingsActivity.this)));
				} else {
					preference.setSummary(SettingsActivity.this.getString(R.string.no_account_link));
				}
				
				// Only switching on starts authentication; the ad view is skipped so returning
				// from the login flow is not interrupted.
				if(userChangeValue) {
					Settings.skipNextAdView(SettingsActivity.this, true);
					SocialHelpers.authenticateTwitterAsync(SettingsActivity.this);
				} else if(isUserChange) {
					
				}
				
			} else if (preference.getKey().equals(SettingsActivity.this.getText(R.string.setting_key_facebook))) {
				
				if(Settings.getIsFacebookAuthenticated(SettingsActivity.this) && !isUserChange) {
					preference.setSummary(SettingsActivity.this.getString(R.string.account_link).replace("{0}", Settings.getFacebookAccountName(SettingsActivity.this)));
				} else {
					preference.setSummary(SettingsActivity.this.getString(R.string.no_account_link));
				}
				
				if(userChangeValue) {
					Settings.skipNextAdView(SettingsActivity.this, true);
					// Both callbacks switch to the UI thread before touching views or showing a
					// dialog. On success the name is stored first, and the summary is then read
					// back from Settings.
					SocialHelpers.faceBookAuthenticateAsync(SettingsActivity.this, new SocialHelpers.FaceBookAuthenticationCallback() {
						
						@Override
						public void onCompleted(final String fullName) {
							SettingsActivity.this.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Settings.setFacebookAccountName(SettingsActivity.this, fullName);
									preference.setSummary(SettingsActivity.this.getString(R.string.account_link).replace("{0}", Settings.getFacebookAccountName(SettingsActivity.this)));
								}
							});
						}
						
						@Override
						public void onError(final String message) {
							SettingsActivity.this.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
									builder.setMessage(message).setTitle(R.string.dialog_title_fb_auth_error);

									AlertDialog dialog = builder.create();
									dialog.show();								
									
								}
							});
						}
					});
				} else if (isUserChange) {
					
				}
			}
			
			return true;
		}
	};

	/**
	 * Attaches the shared listener, then calls it once by hand with the stored account name so the
	 * summary matches the saved state when the screen opens; any other key gets its stored string,
	 * or "" if none is saved.
	 */
	private void bindPreferenceSummaryToValue(Preference preference) {
		preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

		if(preference.getKey().equals(getString(R.string.setting_key_facebook))) {
			sBindPreferenceSummaryToValueListener.onPreferenceChange(
					preference,
					Settings.getFacebookAccountName(this));		
		} else if(preference.getKey().equals(getString(R.string.setting_key_twitter))) {
			sBindPreferenceSummaryToValueListener.onPreferenceChange(
					preference,
					Settings.getTwitterAccountName(this));				
		} else {
			sBindPreferenceSummaryToValueListener.onPreferenceChange(
					preference,
					PreferenceManager.getDefaultSharedPreferences(
							preference.getContext()).getString(
									preference.getKey(), ""));
		}
	}

	/**
	 * A titleResource of 0 means the station's own title is used. Nothing changes without a
	 * session station, and any exception is swallowed, which leaves the default action bar.
	 */
	@SuppressWarnings("deprecation")
	protected void setTitleGraphic(int titleResource) {

		Station station = Station.getSessionStation(this);
	
		try {
			if (station != null) {

				if (titleResource != 0) {
					setTitle(titleResource);
				} else {
					setTitle(station.getStationTitle());
				}
				
				ImageView homeIcon = (ImageView) this.findViewById(android.R.id.home);
				homeIcon.setImageDrawable(station.getStationIconDrawable(this));

				int titleId = Resources.getSystem().getIdentifier("action_bar_title",
						"id", "android");
				TextView view = (TextView) findViewById(titleId);

				if (station.getToolbarTextHexColor() == "") {
				}

				// An empty tint keeps the default background. Otherwise the tint color is layered
				// under the actionbar_bottom drawable.
				if (!station.getToolbarHexTintColor().equals("")) {
					Drawable colorDrawable = new ColorDrawable(
							Color.parseColor(station.getToolbarHexTintColor()));
					Drawable bottomDrawable = getResources().getDrawable(
							R.drawable.actionbar_bottom);
					LayerDrawable ld = new LayerDrawable(new Drawable[] {
							colorDrawable, bottomDrawable });
					if (oldBackground == null) {
						// Below API 17 the drawable reaches the action bar only through
						// drawableCallback, whose invalidateDrawable sets it as the background
						// each time it redraws; newer versions set it directly.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
							ld.setCallback(drawableCallback);
						} else {
							getActionBar().setBackgroundDrawable(ld);
						}
					} else {
						// Fades over 200 ms from the previous layer to the new one, so repeated
						// tints blend instead of jumping.
						TransitionDrawable td = new TransitionDrawable(
								new Drawable[] { oldBackground, ld });
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
							td.setCallback(drawableCallback);
						} else {
							getActionBar().setBackgroundDrawable(td);
						}
						td.startTransition(200);
					}

					// Kept so the next call fades from this layer.
					oldBackground = ld;

					// toggling the title forces the action bar to redraw its new background
					getActionBar().setDisplayShowTitleEnabled(false);
					getActionBar().setDisplayShowTitleEnabled(true);
				}
			}
		} catch (Exception ex) {

		}
	}
	
	/**
	 * Used only below API 17: invalidation resets the action bar background, and scheduling is
	 * routed through the handler so animations such as the transition keep running.
	 */
	private Drawable.Callback drawableCallback = new Drawable.Callback() {
		@Override
		public void invalidateDrawable(Drawable who) {
			getActionBar().setBackgroundDrawable(who);
		}

		@Override
		public void scheduleDrawable(Drawable who, Runnable what, long when) {
			handler.postAtTime(what, when);
		}

		@Override
		public void unscheduleDrawable(Drawable who, Runnable what) {
			handler.removeCallbacks(what);
		}
	};
	
	@Override
	protected void onStart() {
		super.onStart();
		// This class extends PreferenceActivity rather than BaseActivity, so it updates the shared
		// count itself; onStop undoes each increment.
		BaseActivity.activeActivities++;
	}

	@Override
	protected void onStop() {
		super.onStop();
		BaseActivity.activeActivities--;
	}

	/**
	 * The session station's key becomes the only default subscription, but only while Settings
	 * reports a first launch; clearing that flag afterwards keeps a later visit from overwriting
	 * the user's choice. commit writes synchronously, so the set is saved before
	 * prepareSubscriptionPrefs reads it.
	 */
	private void setDefaultSelectedSubscription() {

		Station station = Station.getSessionStation(this);
		String prefKey = getString(R.string.setting_key_subscriptions);		

		if(Settings.getIsFirstTime(this)) {
			//default user to initial selection (on first launch only)

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor prefsEditor = pref.edit();
			
			HashSet<String> defaultSubs = new HashSet<String>();
			defaultSubs.add(station.stationKey);
			
			prefsEditor.putStringSet(prefKey, defaultSubs);
			prefsEditor.commit();
			
			Settings.setIsFirstTimeLaunch(this, false);
		}
	}
	
	
	/**
	 * Entries show the station's subscription names, and the matching ids are what the preference
	 * stores; the saved set is cached for the change listener.
	 */
	@SuppressWarnings("deprecation")
	private void prepareSubscriptionPrefs() {
		
		Station station = Station.getSessionStation(this);
		Station.SubscriptionData subscriptions = station.getSubscriptions();

		String prefKey = getString(R.string.setting_key_subscriptions);

		MultiSelectListPreference settingsPrefs = (MultiSelectListPreference) this.findPreference(prefKey);

		settingsPrefs.setEntries(subscriptions.getNames());
		settingsPrefs.setEntryValues(subscriptions.getIds());
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		selectedSubscriptions = (HashSet<String>)pref.getStringSet(prefKey, new HashSet<String>());
		
		settingsPrefs.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object selectedPreferenceIds) {

				// Example: saved {a, b}, new {b, c}: a is sent as false, c as true, and b is not
				// sent. The cache then becomes a copy of the new set, so the next edit diffs
				// against it.
				HashSet<String> keys = (HashSet<String>)selectedPreferenceIds;
				
				for(String k : selectedSubscriptions) {
					
					if(!keys.contains(k)) {
						CommotionClient.setUserSubscriptionsAsync(SettingsActivity.this, k, false);
					}
				}
				
				for(String k : keys) {
				
					if(!selectedSubscriptions.contains(k)) {
						CommotionClient.setUserSubscriptionsAsync(SettingsActivity.this, k, true);
					}
				}

				PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);			
				selectedSubscriptions = (HashSet<String>)keys.clone();			

				return true;
			}
		});
		
	}

	/**
	 * Up (home) closes the screen; each menu id opens its screen. The method returns true only for
	 * the ids it handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem mi) {
		boolean caughtMenu = false;

		switch (mi.getItemId()) {
		
			case android.R.id.home: {
				caughtMenu = true;
				this.finish();
			break;
			}
			case MENU_TOS: {
	
				Intent intent = new Intent(this, TermsOfServiceActivity.class);
				startActivity(intent);
	
				caughtMenu = true;
	
				break;
			}
			case MENU_ABOUT: {
	
				Intent intent = new Intent(this, AboutUsActivity.class);
				startActivity(intent);
				caughtMenu = true;
	
				break;
			}
			case MENU_PRIVACY: {
	
				Intent intent = new Intent(this, PrivacyPolicyActivity.class);
				startActivity(intent);
				caughtMenu = true;
	
				break;
			}
			case MENU_PROFILE: {
			
				// Opens the profile for this device's own public key, with no endpoint.
				ProfileActivity.publicKey = UniqueId.getPublicKey(this);
				ProfileActivity.endpointId = null;
				
				Intent intent = new Intent(this, ProfileActivity.class);
				startActivity(intent);
			
				caughtMenu = true;
			
				break;
			}
			case MENU_NOTIFICATIONS: {
				
				Intent intent = new Intent(this, NotificationActivity.class);
				startActivity(intent);
				
				caughtMenu = true;
				
				break;
			}
		}
		return caughtMenu;
	}

	/**
	 * Adds four items, all kept in the overflow; privacy and about share order 20.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(0, MENU_TOS, 10, R.string.menu_tos).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_NEVER);

		menu.add(0, MENU_PRIVACY, 20, R.string.menu_privacy).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_NEVER);

		menu.add(0, MENU_ABOUT, 20, R.string.menu_about_us).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_NEVER);			
		
		menu.add(0, MENU_PROFILE, 25, R.string.menu_profile).setIcon(R.drawable.ic_menu_profile).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_NEVER);	

		return true;
	}	
}
