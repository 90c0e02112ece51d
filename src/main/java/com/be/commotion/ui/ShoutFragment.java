package com.be.commotion.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.be.commotion.R;
import com.be.commotion.modules.stream.items.StreamItem;
import com.be.commotion.util.CommotionClient;
import com.be.commotion.util.Settings;
import com.be.commotion.util.SocialHelpers;

/**
 * Screen (an Activity, despite its name) to write a shout to the session station, or a reply
 * when ex_replyId is given. A clip recorded in AudioRecorderActivity can be attached, and the
 * text can also go to Twitter. Twitter's sign-in comes back through MainActivity, which starts
 * this screen again with ex_twitter_post.
 */
public class ShoutFragment extends BaseActivity {
	
	public static final String EXTRA_REPLY_ID = "ex_replyId";
	
	public static final String EXTRA_REPLY_CAPTION = "ex_repCap";
	
	public static final String EXTRA_REPLY_CONTEXT = "ex_repCon";
	
	public static final String EXTRA_DO_TWITTER_POST = "ex_twitter_post";
	
	/**
	 * Matches the recorder's result in onActivityResult to this request.
	 */
	private static final int REQUEST_RECORD_AUDIO = 3001;
	
	TextView replyCaption;
	
	TextView replyContext;
	
	EditText shoutText;
	
	CheckBox postToTwitter;
	
	TextView attachment;
	
	Button sendButton;
	
	String replyId;
	
	String attachedFilePath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_shout);
		setTitleGraphic();
		showBackButton(true);
		
		replyCaption = (TextView) findViewById(R.id.shReplyCaption);
		replyContext = (TextView) findViewById(R.id.shReplyContext);
		shoutText = (EditText) findViewById(R.id.shText);
		postToTwitter = (CheckBox) findViewById(R.id.shTwitter);
		attachment = (TextView) findViewById(R.id.shAttachment);
		sendButton = (Button) findViewById(R.id.shSend);
		
		Bundle extras = getIntent().getExtras();
		// Started without extras, the screen is a new shout with Twitter unticked.
		if (extras == null) {
			extras = new Bundle();
		}
		
		// Set when MainActivity reopens this screen after the Twitter sign-in, so the user's tick
		// is kept.
		if (extras.getBoolean(EXTRA_DO_TWITTER_POST, false)) {
			postToTwitter.setChecked(true);
		}
		
		replyId = extras.getString(EXTRA_REPLY_ID);
		// A null replyId means a new shout, and the reply caption and context are hidden.
		if (replyId != null) {
			replyCaption.setText(getText(R.string.inReplyTo) + extras.getString(EXTRA_REPLY_CAPTION, ""));
			replyContext.setText(extras.getString(EXTRA_REPLY_CONTEXT, ""));
		} else {
			replyCaption.setVisibility(View.GONE);
			replyContext.setVisibility(View.GONE);
		}
		
		findViewById(R.id.shAttach).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(ShoutFragment.this, AudioRecorderActivity.class),
						REQUEST_RECORD_AUDIO);
			}
		});
		
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A cancelled recording, or a result without data, keeps any clip attached earlier.
		if (requestCode == REQUEST_RECORD_AUDIO && resultCode == RESULT_OK && data != null) {
			attachedFilePath = data.getStringExtra(AudioRecorderActivity.EXTRA_FILE_PATH);
			attachment.setText(attachedFilePath);
		}
	}
	
	/**
	 * Sends nothing for an empty text. With Twitter ticked but not linked, the sign-in starts
	 * instead; it ends in this screen again, with Twitter ticked.
	 */
	private void send() {
		// Trimmed, so text of only spaces counts as empty; the trimmed text is what is sent and
		// tweeted.
		final String text = shoutText.getText().toString().trim();
		if (text.equals("")) {
			return;
		}
		
		final boolean tweet = postToTwitter.isChecked();
		if (tweet) {
			if (!SocialHelpers.getIsTwitterLoggedIn(this)) {
				// As in SettingsActivity: no splash when the app comes back from the sign-in page.
				Settings.skipNextAdView(this, true);
				// The sign-in's callback url names this class, so MainActivity reopens this screen.
				SocialHelpers.authenticateTwitterAsync(this);
				// Nothing is sent now; the user sends again from the reopened screen.
				return;
			}
		}
		
		// Disabled so another tap cannot send twice while the upload or post runs. shoutFailed
		// enables it again.
		sendButton.setEnabled(false);
		
		if (attachedFilePath != null) {
			CommotionClient.uploadMediaAsync(this, attachedFilePath, new CommotionClient.IUploadMedia() {
				@Override
				public void uploadComplete(String url) {
					// A null url means the upload failed, and the shout is not sent without its
					// clip.
					if (url != null) {
						postShout(text, url, tweet);
					} else {
						shoutFailed();
					}
				}
			});
		} else {
			postShout(text, null, tweet);
		}
	}
	
	/**
	 * The text goes to Twitter once the shout is sent.
	 */
	private void postShout(final String text, String mediaUrl, final boolean tweet) {
		CommotionClient.postShoutAsync(this, text, replyId, mediaUrl, new CommotionClient.IPostShout() {
			@Override
			public void shoutPosted(final StreamItem item) {
				if (item == null) {
					shoutFailed();
					return;
				}
				
				if (tweet) {
					// The tweet goes out only after the shout posted. With a null callback its
					// outcome is not reported, and the screen closes either way.
					SocialHelpers.publishTwitterPostAsync(ShoutFragment.this, text, null, null, null);
				}
				
				// May arrive off the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				});
			}
		});
	}
	
	/**
	 * Lets the user try again.
	 */
	private void shoutFailed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sendButton.setEnabled(true);
			}
		});
	}
}
