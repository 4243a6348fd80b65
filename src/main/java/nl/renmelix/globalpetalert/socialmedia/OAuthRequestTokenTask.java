/*
 * Runs the first step of Twitter's OAuth sign-in off the main thread. The provider fetches a
 * request token for the consumer, using the callback address held by the application object, and
 * the authorize address it returns is opened in a browser. The consumer keeps the request token it
 * received, for the step that follows the callback.
 */
package nl.renmelix.globalpetalert.socialmedia;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import nl.renmelix.globalpetalert.GlobalPetAlertApplication;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;

/**
 * Gets a request token from Twitter and opens its authorize page in the browser, which
 * comes back to the app's OAuth callback address.
 */
public class OAuthRequestTokenTask extends AsyncTask<Void, Void, Void> {
	final String TAG = getClass().getName();
	private Context context;
	private OAuthConsumer consumer;
	private OAuthProvider provider;

	public OAuthRequestTokenTask(Context context, OAuthConsumer consumer, OAuthProvider provider) {
		this.context = context;
		this.consumer = consumer;
		this.provider = provider;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			String callback = ((GlobalPetAlertApplication) context.getApplicationContext()).oAuthCallBack;
			String url = provider.retrieveRequestToken(consumer, callback);
			Log.i(TAG, "Opening the authorize address " + url);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// NEW_TASK is needed because the context may not be an activity. NO_HISTORY keeps the
			// browser page out of the back stack once the user leaves it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_FROM_BACKGROUND | Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			// Any failure is only logged, so no browser opens and the caller is not told.
			Log.e(TAG, "Error retrieving the request token", e);
		}
		return null;
	}
}
