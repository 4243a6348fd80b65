package nl.renmelix.globalpetalert.socialmedia;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Posts to the Facebook feed dialog and keeps the session in the activity's preferences.
 */
public class FacebookHandlerNew {
	/**
	 * Facebook object with the app id of the application. 
	 */
	public static Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	private Handler mHandler;
	/**
	 * Activity is used to authorize the Facebook with login dialog and start activity.
	 */
	private Activity mActivity;
	/**
	 * AsyncFacebookRunner is used to get data in asynchronous way without blocking the main.
	 * UI thread.
	 */
	private AsyncFacebookRunner mAsyncRunner;
	/**
	 * SharedPreferences is used to store the access token and its expiry.
	 */
	private SharedPreferences mPrefs;
	/**
	 * Title of FB post.
	 */
	private String title;
	/**
	 * SubTitle of FB post.
	 */
	private String subTitle;
	/**
	 * Description of FB post.
	 */
	private String description;
	/**
	 * ImageUrl of FB post.
	 */
	private String imgUrl;
	/**
	 * Link URL of FB post.
	 */
	private String locUrl;
	
	/**
	 * Only FB instance will created to share data on Facebook.
	 * @param activity Activity to call intent on this activity.
	 */
	public FacebookHandlerNew(Activity activity){
		mActivity = activity;
		mHandler = new Handler();
		// The runner shares the static facebook instance, so logging out here affects every
		// handler.
		mAsyncRunner = new AsyncFacebookRunner(facebook);
		
		/*
		 * Refreshes the access token if needed.
		 */
		facebook.extendAccessTokenIfNeeded(mActivity, null);
	}
	
	/**
	 * Method to post on wall.
	 * @param title Title need to post on fb wall.
	 * @param subTitle SubTitle need to post on fb wall.
	 * @param description Description need to post on fb wall.
	 * @param imgUrl Image need to post on fb wall.
	 * @param locUrl Location url to post on fb wall.
	 */
	public void postOnWall(String title, String subTitle, String description, String imgUrl, String locUrl) {	
		this.title = title;
		this.subTitle = subTitle;
		this.description = description;
		this.imgUrl = imgUrl;
		this.locUrl = locUrl;
		// The post is stored in fields so authorize can send it after a successful login.
		authorizedWallPost();
		}
	
	/**
	 * Method supports to post on wall after user authorization.
	 */
	private void authorizedWallPost()  {
		 try {
			 Bundle params = new Bundle();
		        params.putString("name", title);
				params.putString("caption", subTitle);
				params.putString("link", locUrl);
				params.putString("picture", imgUrl);
				params.putString("description", description);
			 
			// Errors and results are only logged. No caller learns whether the post was published.
			facebook.dialog(mActivity, "stream.publish",
					 params, new Facebook.DialogListener() {
					public void onFacebookError(FacebookError error) {
					Log.e("facebookError", "errorCode: "+error.getErrorCode());
					}
					public void onError(DialogError e) {
					Log.e("facebookError", "errorCode: "+e.toString());
					}
					public void onComplete(Bundle values) {
						Log.e("facebookError", "errorCode: ");
					}
					public void onCancel() {
						Log.e("facebookError", "errorCode: ");
					}
				 
				});
			 } catch (Exception e) {
				System.out.println(e.getMessage());
			}
	 }

	
	/**
	 * Restores the stored session, asks for authorization when it is not valid
	 * and posts the pending wall post, if any.
	 */
	public void authorize() {
		// mPrefs is set only here, and the login listener below depends on it.
		this.mPrefs = mActivity.getPreferences(Activity.MODE_PRIVATE);
		String access_token = mPrefs.getString("access_token", null);
		long expires = mPrefs.getLong("access_expires", 0);

		if(access_token != null) {
			facebook.setAccessToken(access_token);
		}

		// A stored expiry of 0 means none was saved, so the instance keeps its own value.
		if(expires != 0) {
			facebook.setAccessExpires(expires);
		}

		if(!facebook.isSessionValid()) {
				facebook.authorize(mActivity, new String[] { "email","publish_stream" },new Facebook.DialogListener() {
					public void onComplete(Bundle values) {
					// The token and expiry are saved before posting, so the next authorize call
					// can restore the session without a login dialog.
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putString("access_token", facebook.getAccessToken());
					editor.putLong("access_expires", facebook.getAccessExpires());
					editor.commit();
					Log.d("FacebookError","onComplete");
						// A pending post needs title, subTitle and imgUrl. Description and locUrl
						// may be null. The fields are never cleared, so each later authorize call
						// with a valid session posts the same content again.
						if(title != null && subTitle != null && imgUrl != null) {
							authorizedWallPost();
							}
						}

						public void onFacebookError(FacebookError error) {
							Log.d("FacebookError",error.toString());
						}

						public void onError(DialogError e) {
							Log.d("FacebookError",e.toString());
						}

						public void onCancel() {
							Log.d("FacebookError","onComplete");
						}
					});
		}
		else if(title != null && subTitle != null && imgUrl != null) {
			authorizedWallPost();
		}
	}
	/**
	 * Method used to logOut the user from facebook and also revoke the publish_stream access. 
	 */
	public void logOut() {
	    // The stored session goes too, so the next authorize asks for a new login.
	    mActivity.getPreferences(Activity.MODE_PRIVATE).edit().remove("access_token").remove("access_expires").commit();
	    // Revokes publish_stream before the logout request, so publishing needs a new grant on the
	    // next login.
	    String method = "DELETE";
	    Bundle params = new Bundle();
	    params.putString("permission", "publish_stream");
	    mAsyncRunner.request("/me/permissions", params, method, new AsyncFacebookRunner.RequestListener() {
			@Override
			public void onComplete(String response, Object state) {
				
			}
			@Override
			public void onIOException(IOException e, Object state) {
				Log.d("IOExcenption",e.toString());
			}
			@Override
			public void onFileNotFoundException(FileNotFoundException e, Object state) {
				Log.d("FileNotFoundException",e.toString());
			}
			@Override
			public void onMalformedURLException(MalformedURLException e, Object state) {
				Log.d("MalformedUrlExpection",e.toString());
			}
			@Override
			public void onFacebookError(FacebookError e, Object state) {
				Log.d("FacebookError",e.toString());
			}
		}, null);
		 
		mAsyncRunner.logout(mActivity, new AsyncFacebookRunner.RequestListener() {
			@Override
			public void onComplete(String response, Object state) {
				
			}
			@Override
			public void onIOException(IOException e, Object state) {
				Log.d("IOExcenption",e.toString());
			}
			@Override
			public void onFileNotFoundException(FileNotFoundException e, Object state) {
				Log.d("FileNotFoundException",e.toString());
			}
			@Override
			public void onMalformedURLException(MalformedURLException e, Object state) {
				Log.d("MalformedUrlExpection",e.toString());
			}
			@Override
			public void onFacebookError(FacebookError e, Object state) {
				Log.d("FacebookError",e.toString());
			}
		});
	}
	
}
