/*
 * Signs users in to Facebook and Twitter, stores their ids and tokens through Settings, registers
 * each user with CommotionClient.provisionUser, and posts messages with optional images to either
 * network. Facebook work goes through the SDK's active Session, and the "me" request continues on
 * a new thread that resolves the large profile picture URL before provisioning. Twitter sign-in
 * takes two calls in order: authenticateTwitterAsync stores a request token in the static
 * requestToken and opens the browser, then twitterOAuthRetrievalAsync exchanges the returned
 * verifier for an access token. Network work runs on background threads, and results come back
 * through the callback interfaces at the end.
 */
package com.be.commotion.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.be.commotion.R;
import com.be.commotion.Station;
import com.be.commotion.adapters.DebugListAdapter;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class SocialHelpers
{
	//region Fields

	static RequestToken requestToken;
	/**
	 * The browser redirects here after Twitter sign-in, and the returned Uri is handed to
	 * twitterOAuthRetrievalAsync.
	 */
	public static final String TWITTER_CALLBACK_URL = "oauth://commotionTwitterAuth";

	//endregion

	//region Action Methods

	public static void newFacebookAuthenticateAsync()
	{
	}

	/**
	 * Opens or reuses the active session with login UI allowed. The status callback can fire once
	 * per state change, and only an opened session moves on to the me request. onError is called
	 * on the SDK callback thread, while onCompleted is called from the worker thread started
	 * below.
	 */
	public static void faceBookAuthenticateAsync(final Activity activity, final FaceBookAuthenticationCallback callback)
	{
		Session.openActiveSession(activity, true, new Session.StatusCallback()
		{
			@Override
			public void call(Session session, SessionState state, Exception exception)
			{
				//
				// Make sure that the session has been fully opened and then request the user info.
				//
				try
				{
					Log.i("Commotion", "FacebookAuth: openActiveSession...");
					SessionState st = session.getState();
					Log.i("Commotion", "FacebookAuth: openActiveSession... name = " + st.name());
				}
				catch(Exception ex)
				{
				}
				if (session.isOpened())
				{
					Request.newMeRequest(session, new Request.GraphUserCallback() {

						@Override
						public void onCompleted(GraphUser user, Response response) {

							// Formats the error as "<message> Code: <code>; Subcode: <subcode>"
							// and skips the thread entirely.
							if(response.getError() != null)
							{
								FacebookRequestError err = response.getError();
								String msg = err.getErrorMessage();
								msg = msg + " Code: " + err.getErrorCode();
								msg = msg + "; Subcode: " + err.getSubErrorCode();
								callback.onError(msg);
								return;
							}

							// The picture lookup below is a blocking HTTP GET, so it runs off the
							// SDK callback thread.
							Thread nonUiThread = new Thread() {
								public void run() {

									Log.i("Commotion", "FacebookAuth: executeMeRequest complete. User is null? " + (user == null));

									// A null user ends the flow silently, with neither callback
									// method called.
									if(user == null) return;

									String userName = user.getName();
									String id = user.getId();
									String accessToken = session.getAccessToken();
									// redirect=false asks Graph for a JSON description of the
									// picture instead of the image itself, and the try block reads
									// data.url from it. If that lookup fails, profileUrl keeps
									// this request URL and that is what gets provisioned.
									String profileUrl = "https://graph.facebook.com/" + id + "/picture?type=large&redirect=false&accessToken=" + accessToken;

									Log.i("Commotion", "FacebookAuth: profile id=" + id);

									Settings.setFbId(activity, id);
									Settings.setFbToken(activity, accessToken);

									if(!userName.equals(Settings.getActiveUserCaption(activity)))
									{
									}

									try
									{
										JSONTokener jst = HttpClientHelper.getHttpGetContent(profileUrl);
										// A missing "data" object makes jso null, so the next line
										// throws and the catch below logs it.
										JSONObject jso = (JSONObject) jst.nextValue();
										jso = jso.optJSONObject("data");
										profileUrl = jso.optString("url");
									}
									catch(Exception ex)
									{
										Log.e("Commotion social", "Unable to download image payload from facebook", ex);
									}

									// Runs whether or not the picture lookup succeeded.
									CommotionClient.provisionUser(activity, userName, profileUrl);

									//
									// Invoke the callback.
									//
									if(callback != null)
									{
										callback.onCompleted(userName);
									}

								}
							};
							nonUiThread.start();


						}
					}).executeAsync();
				}
			}
		});

	}

	/**
	 * The hosting activity must forward its onActivityResult here so the active session can finish
	 * the login dialog, otherwise the status callbacks never see an opened session.
	 */
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
		Session session = Session.getActiveSession();
		if(session != null)
		{
			session.onActivityResult(activity, requestCode, resultCode, data);
		}
	}

	/**
	 * Same flow as faceBookAuthenticateAsync but without logging, and the response error is not
	 * checked. A failed request only stops the flow through a null user, so onError is never
	 * called from here.
	 */
	public void onCreate(final FragmentActivity activity, final FaceBookAuthenticationCallback callback)
	{
		Session.openActiveSession(activity, true, new Session.StatusCallback()
		{

			@Override
			public void call(final Session session, SessionState sessionState, Exception exception)
			{
				//
				// Make sure that the session has been fully opened and then request the user info.
				//
				if (session.isOpened())
				{
					Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {

						@Override
						public void onCompleted(final GraphUser user, Response response) {

							Thread nonUiThread = new Thread() {
								public void run() {

									if(user == null) return;

									String userName = user.getName();
									String id = user.getId();
									String accessToken = session.getAccessToken();
									String profileUrl = "https://graph.facebook.com/" + id + "/picture?type=large&redirect=false&accessToken=" + accessToken;

									Settings.setFbId(activity, id);
									Settings.setFbToken(activity, accessToken);

									if(!userName.equals(Settings.getActiveUserCaption(activity)))
									{
									}

									try
									{
										JSONTokener jst = HttpClientHelper.getHttpGetContent(profileUrl);
										JSONObject jso = (JSONObject) jst.nextValue();
										jso = jso.optJSONObject("data");
										profileUrl = jso.optString("url");
									}
									catch(Exception ex)
									{
										Log.e("Commotion social", "Unable to download image payload from facebook", ex);
									}

									CommotionClient.provisionUser(activity, userName, profileUrl);

									//
									// Invoke the callback.
									//
									if(callback != null)
									{
										callback.onCompleted(userName);
									}

								}
							};
							nonUiThread.start();


						}
					});

				}
			}
		});
	}

	/**
	 * Counts the user as signed in when the stored token secret is non-empty;
	 * twitterOAuthRetrievalAsync stores it.
	 */
	public static boolean getIsTwitterLoggedIn(Context context)
	{
		return !Settings.getTwitterOAuthSecret(context).equals("");
	}

	public void twitterAuthentication()
	{
	}

	public static void authenticateTwitterAsync(final Context context)
	{
		Thread t = new Thread(new Runnable() {
			public void run() {

				ConfigurationBuilder builder = new ConfigurationBuilder();
				builder.setOAuthConsumerKey(context.getString(R.string.twitter_consumer_key));
				builder.setOAuthConsumerSecret(context.getString(R.string.twitter_consumer_secret));

				Configuration configuration = builder.build();

				TwitterFactory factory = new TwitterFactory(configuration);
				Twitter twitter = factory.getInstance();
				String callbackUrl = TWITTER_CALLBACK_URL + "?context=" + context.getClass().getSimpleName();

				try
				{
					requestToken = twitter.getOAuthRequestToken(callbackUrl);
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse(requestToken.getAuthenticationURL())));

				} catch (TwitterException e)
				{
					e.printStackTrace();
				}

			}
		});
		t.start();
	}

	/**
	 * The verifier comes from the oauth_verifier query parameter of the callback Uri. The token
	 * and secret are saved before the profile lookup, so a later failure still leaves
	 * getIsTwitterLoggedIn true even though the callback reports false.
	 */
	public static void twitterOAuthRetrievalAsync(final Context context, final Uri uri, final ITwitterOAuthRetrievalCallback callback)
	{
		Thread t = new Thread(new Runnable() {
			public void run()
			{
				String verifier = uri.getQueryParameter("oauth_verifier");

				try
				{
					ConfigurationBuilder builder = new ConfigurationBuilder();
					builder.setOAuthConsumerKey(context.getString(R.string.twitter_consumer_key));
					builder.setOAuthConsumerSecret(context.getString(R.string.twitter_consumer_secret));
					// Get access token
					Configuration configuration = builder.build();
					TwitterFactory factory = new TwitterFactory(configuration);
					Twitter twitter = factory.getInstance();
					AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
					Settings.setTwitterOAuthSecret(context, accessToken.getTokenSecret());
					Settings.setTwitterOAuthToken(context, accessToken.getToken());

					// The access token carries the user id, so the profile lookup needs no further
					// sign-in.
					long userID = accessToken.getUserId();
					User user = twitter.showUser(userID);
					String username = user.getName();
					String profileUrl = user.getBiggerProfileImageURL();

					Settings.setTwitterAccountName(context, username);
					CommotionClient.provisionUser(context, username, profileUrl);

					if(callback != null)
					{
						callback.onComplete(true);
					}
				} catch (Exception e)
				{
					// Check log for login errors
					Log.e("Twitter Login Error", "> " + e.getMessage());
					// Any exception from the exchange, the lookup or provisioning reaches here and
					// reports false.
					if(callback != null)
					{
						callback.onComplete(false);
					}
				}

			}
		});
		t.start();
	}

	/**
	 * True only when an active session exists and is opened. needsFacebookAuth checks only that a
	 * session exists, so a closed session makes both return false.
	 */
	public static boolean isFacebookAuthenticated()
	{
		Session s = Session.getActiveSession();
		return (s != null ? s.isOpened() : false);
	}

	/**
	 * The permission required to write to the feed or photos; it is requested explicitly and again
	 * after any failed post.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";

	// Publish to the user's timeline with an image.
	public static void publishFacebookPostAsync(final Activity activity, String message, Bitmap image, PublishPostCallback callback)
	{
		// Passes a null imageUrl so the Bitmap, when present, becomes the picture.
		publishFacebookPostAsync(activity, message, null, image, callback);
	}

	public static boolean needsFacebookAuth()
	{
		return Session.getActiveSession() == null;
	}
	
	/**
	 * Does nothing when there is no active session.
	 */
	public static void facebookRequestPostPermissions(Activity activity)
	{
		Session session = Session.getActiveSession();
		if (session != null)
		{
	        Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(activity, PERMISSIONS);
	        session.requestNewPublishPermissions(newPermissionsRequest);

		}		
	}

	/**
	 * Without an active session, nothing is posted and no callback is called. A non-empty imageUrl
	 * takes priority over the Bitmap, and either one sets hasImage, which sends the post to
	 * me/photos instead of me/feed. For example, an empty imageUrl with a non-null Bitmap uploads
	 * compressed bytes to me/photos.
	 */
	public static void publishFacebookPostAsync(final Activity activity, String message, String imageUrl, Bitmap image, PublishPostCallback callback)
    {
		final PublishPostCallback thisPostCallback = callback;

	    Session session = Session.getActiveSession();
	    // The station is read on the calling thread before the worker starts, and its
	    // aboutUsWebsite becomes the post's link.
	    final Station station = Station.getSessionStation(activity);

	    if (session != null)
	    {

			final String thisMessage = message;
			final String thisImageUrl = imageUrl;
			final Bitmap thisImage = image;
			final Session thisSession = session;

			Thread postThread = new Thread()
			{
				public void run()
				{
			        Bundle postParams = new Bundle();
			        postParams.putString("message", thisMessage);
					postParams.putString("link", station.aboutUsWebsite);

					boolean hasImage = false;
					if(thisImageUrl != null && !thisImageUrl.equals(""))
					{
						postParams.putString("picture", thisImageUrl);
						hasImage = true;
					}
					else if(thisImage != null)
					{
						Bitmap bitmap = ImageUtility.compressImage(thisImage);
						postParams.putByteArray("picture", ImageUtility.getBytes(bitmap));
						hasImage = true;
					}

					Request.Callback cb = new Request.Callback()
					{
					    @Override
					    public void onCompleted(Response response)
					    {
							try
							{
								FacebookRequestError error = response.getError();
								// Every error, whatever its cause, triggers a fresh publish
								// permission request before postError is reported.
								if (error != null)
								{
									SocialHelpers.debugLog("Facebook post error: " + error.getErrorMessage());

									Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(activity, PERMISSIONS);
									thisSession.requestNewPublishPermissions(newPermissionsRequest);

									if (thisPostCallback != null)
										thisPostCallback.postError(error.getErrorMessage());
								} else if (thisPostCallback != null)
									thisPostCallback.postComplete();
							}
							catch(Exception ex)
							{
								Log.e("Commotion FB post", "Error posting to FB", ex);
								// Added to the debug list on the UI thread.
								SocialHelpers.debugLog("Error posting to Facebook: " + ex.getMessage());
								if (thisPostCallback != null) thisPostCallback.postError(ex.getMessage());
							}
					    }
					};

					String graph = "me/feed";
					if(hasImage) graph = "me/photos";
					Request request = new Request(thisSession, graph, postParams, HttpMethod.POST, cb);
					// Blocks the worker thread until the response arrives and cb has run.
					request.executeAndWait();
				}
			};

			postThread.start();

	    }
    }

	//
	// Write to debug adapter. Need to do within Async task.
	//
	private static void debugLog(String message)
	{
		// doInBackground only passes the string through. The real work is onPostExecute on the UI
		// thread, which appends a DebugItem to DebugListAdapter.debugData.
		class DebugLogTask extends AsyncTask<String, Void, String >
		{

			@Override
			/** The system calls this to perform work in a worker thread and
			 * delivers it the parameters given to AsyncTask.execute() */
			protected String doInBackground(String... message)
			{
				return message[0];
			}

			protected void onProgressUpdate(Integer... progress)
			{

			}


			@Override
			/** The system calls this to perform work in the UI thread and delivers
			 * the result from doInBackground() */
			protected void onPostExecute(String message)
			{
				DebugListAdapter.DebugItem item = new DebugListAdapter.DebugItem();
				item.title = message;
				DebugListAdapter.debugData.add(item);
			}

		}

		new DebugLogTask().execute(message);
	}

	/**
	 * A non-empty imageUrl wins and is downloaded. If the download returns null, the tweet goes
	 * out without media rather than falling back to the Bitmap. Either image is compressed,
	 * re-encoded as JPEG at quality 100, and attached as "image.jpg". Any exception is reported
	 * through postError with its message.
	 */
	public static void publishTwitterPostAsync(final Context context, final String message, final String imageUrl, final Bitmap bitmap, final PublishPostCallback publishPostCallback)
	{
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					ConfigurationBuilder builder = new ConfigurationBuilder();
					builder.setOAuthConsumerKey(context.getString(R.string.twitter_consumer_key));
					builder.setOAuthConsumerSecret(context.getString(R.string.twitter_consumer_secret));

					// Access Token
					String access_token = Settings.getTwitterOAuthToken(context);
					// Access Token Secret
					String access_token_secret = Settings.getTwitterOAuthSecret(context);
					// Uses the token and secret that twitterOAuthRetrievalAsync stored, with no
					// check that they are present.
					AccessToken accessToken = new AccessToken(access_token, access_token_secret);
					Twitter twitter = new TwitterFactory(builder.build()).getInstance(accessToken);

					StatusUpdate update = new StatusUpdate(message);

					Bitmap image = null;
					if(imageUrl != null && !imageUrl.equals(""))
					{
						image = HttpClientHelper.downloadImage(imageUrl);
						if (image != null)
						{
							Bitmap compressedImage = ImageUtility.compressImage(image);
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							compressedImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);
							byte[] imageInByte = stream.toByteArray();
							ByteArrayInputStream bis = new ByteArrayInputStream(imageInByte);
							update.setMedia("image.jpg", bis);
						}
					}
					else if(bitmap != null)
					{
						image = bitmap;
						Bitmap compressedImage = ImageUtility.compressImage(image);
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						compressedImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);
						byte[] imageInByte = stream.toByteArray();
						ByteArrayInputStream bis = new ByteArrayInputStream(imageInByte);
						update.setMedia("image.jpg", bis);
					}

					twitter.updateStatus(update);

					if (publishPostCallback != null)
					{
						publishPostCallback.postComplete();
					}

				}
				catch(Exception ex)
				{
					if (publishPostCallback != null)
					{
						publishPostCallback.postError(ex.getMessage());
					}

				}

			}
		});
		t.start();
	}

	/**
	 * Returns true when every element of subset is found in superset, so an empty subset gives
	 * true.
	 */
	private static boolean isSubsetOf(Collection<String> subset, Collection<String> superset)
	{
	    for (String string : subset)
	    {
	        if (!superset.contains(string))
	        {
	            return false;
	        }
	    }
	    return true;
	}

	private void onSessionStateChange(Session session, SessionState state, Exception exception)
	{
	    if (state.isOpened())
	    {
	    } 

	}

	//endregion

	//region Inner Classes

	public interface FaceBookAuthenticationCallback
	{
		/**
		 * Receives the Facebook display name after provisioning.
		 */
		void onCompleted(String result);
        /**
         * Receives the formatted "<message> Code: …; Subcode: …" text.
         */
        void onError(String error);
	}

	public interface ITwitterOAuthRetrievalCallback
	{
		/**
		 * True only when the token exchange, the profile lookup and provisioning all succeeded.
		 */
		void onComplete(boolean success);
	}

	public interface PublishPostCallback
	{
		void postComplete();
		/**
		 * Receives the Facebook error message or the caught exception's message.
		 */
		void postError(String msg);
	}

	//endregion
	
}
