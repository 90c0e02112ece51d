/*
 * Holds the item's text and image plus two flags choosing the networks, all set by newInstance;
 * the no-argument constructor leaves them unset. onCreateView fills the title, picture and
 * editable text. post sends the edited text to each flagged network that is signed in, or starts
 * that network's sign-in. A shared callback toasts the outcome and closes the dialog on success.
 */
package com.be.commotion.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.be.commotion.R;
import com.be.commotion.util.Settings;
import com.be.commotion.util.SocialHelpers;

/**
 * Dialog (despite its name) that shares an item's text and image on Facebook or Twitter. The
 * text can be edited first. Without a linked account, Post starts the sign-in instead; Post is
 * then tapped again once signed in.
 */
@SuppressLint("ValidFragment")
public class SocialShareActivity extends DialogFragment {
	
	String text;
	
	Bitmap image;
	
	boolean facebook;
	
	boolean twitter;
	
	EditText shareText;
	
	public static SocialShareActivity newInstance(String text, Bitmap image, boolean facebook,
			boolean twitter) {
		SocialShareActivity fragment = new SocialShareActivity();
		fragment.text = text;
		fragment.image = image;
		fragment.facebook = facebook;
		fragment.twitter = twitter;
		return fragment;
	}
	
	public SocialShareActivity() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (getDialog() != null) {
			// The title names Facebook whenever facebook is true, even when twitter is also set.
			getDialog().setTitle(facebook ? R.string.menu_share_facebook : R.string.menu_share_twitter);
		}
		
		View v = inflater.inflate(R.layout.fragment_social_share, container, false);
		
		ImageView imageView = (ImageView) v.findViewById(R.id.ssImage);
		if (image != null) {
			imageView.setImageBitmap(image);
		} else {
			imageView.setVisibility(View.GONE);
		}
		
		shareText = (EditText) v.findViewById(R.id.ssShareText);
		shareText.setText(text);
		
		Button post = (Button) v.findViewById(R.id.ssPost);
		post.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				post();
			}
		});
		
		Button cancel = (Button) v.findViewById(R.id.ssCancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		
		return v;
	}
	
	private void post() {
		// The activity is captured now so the callbacks, which may come after the dialog is gone,
		// can still show toasts on it.
		final FragmentActivity activity = getActivity();
		// The text is read from the edit box, so the user's changes are what gets posted, not the
		// original text.
		String message = shareText.getText().toString();
		
		// Both callbacks may arrive off the UI thread.
		SocialHelpers.PublishPostCallback callback = new SocialHelpers.PublishPostCallback() {
			@Override
			public void postComplete() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, R.string.posted, Toast.LENGTH_LONG).show();
						dismissAllowingStateLoss();
					}
				});
			}
			
			@Override
			public void postError(final String msg) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (msg != null) {
							Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		};
		
		// Each network is handled on its own. With both flags set, Twitter linked and Facebook
		// not, the tweet is sent and Facebook's sign-in starts in the same tap.
		if (twitter) {
			if (!SocialHelpers.getIsTwitterLoggedIn(activity)) {
				// As in SettingsActivity: no splash when the app comes back from the sign-in page.
				Settings.skipNextAdView(activity, true);
				SocialHelpers.authenticateTwitterAsync(activity);
			} else {
				SocialHelpers.publishTwitterPostAsync(activity, message, null, image, callback);
			}
		}
		
		if (facebook) {
			// The cast requires the hosting activity to be a BaseActivity.
			if (!SocialHelpers.isFacebookAuthenticated()) {
				((BaseActivity) activity).performFacebookAuthentication();
			} else {
				SocialHelpers.publishFacebookPostAsync(activity, message, image, callback);
			}
		}
	}
}
