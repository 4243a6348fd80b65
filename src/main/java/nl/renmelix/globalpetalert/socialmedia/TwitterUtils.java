/*
 * Posts Twitter status updates using the access token and secret kept under oauth_token and
 * oauth_token_secret in the given preferences. isAuthenticated checks that both are present.
 * sendTweet signs a form POST with them and the app's consumer key, and reports failure by
 * throwing.
 */
package nl.renmelix.globalpetalert.socialmedia;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * Sends tweets with the OAuth access token stored in the preferences.
 */
public class TwitterUtils {
	private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	private static final String UPDATE_URL = "http://api.twitter.com/1.1/statuses/update.json";

	/**
	 * @return whether an access token and its secret are stored
	 */
	public static boolean isAuthenticated(SharedPreferences prefs) {
		String token = prefs.getString("oauth_token", "");
		String secret = prefs.getString("oauth_token_secret", "");
		// A missing key falls back to the default and fails the length check, so both values must
		// have been saved.
		return token.length() > 0 && secret.length() > 0;
	}

	/**
	 * Posts the message as a status update; throws when Twitter does not answer 200.
	 */
	public static void sendTweet(SharedPreferences prefs, String message) throws Exception {
		CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
		consumer.setTokenWithSecret(prefs.getString("oauth_token", ""), prefs.getString("oauth_token_secret", ""));

		HttpPost post = new HttpPost(UPDATE_URL);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("status", message));
		post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		// Signed after the entity is set, so the form-encoded status can be part of the OAuth
		// signature.
		consumer.sign(post);

		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(post);
			// Any status other than 200 throws, with the status line in the message, e.g. "Tweet
			// not sent: HTTP/1.1 401 Unauthorized".
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new Exception("Tweet not sent: " + response.getStatusLine());
			}
		} finally {
			// A new client is made for each call, and its connections are shut down even when
			// sending throws.
			client.getConnectionManager().shutdown();
		}
	}
}
