/*
 * Tests of sharing a pet's alert from PetDetailsActivity on Facebook and Twitter, and of push
 * messages becoming notifications. missingPet creates another user's missing pet and alert, then
 * clears the stored profile and searches at the alert's place, so the JSON handed to
 * PetDetailsActivity is what a viewer without a profile gets from a search. Sharing picks a
 * service from the share menu by its label. The Facebook tests check the URL the feed dialog's
 * WebView loads. The Twitter test follows the authorize redirect and hands the callback back
 * through newIntent, then reads TWITTER_LOG. Push tests send a broadcast and run the service it
 * starts themselves before reading the notification manager.
 */
package nl.renmelix.globalpetalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import nl.renmelix.globalpetalert.util.GlobalPetAlertUtils;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sharing a pet's alert on Facebook and Twitter, and push alerts. */
public class ShareAndPushTest extends AppTestBase {

	/**
	 * Another user's missing pet with a photo, reported at a far-away place of its own, as a search
	 * there returns it; the viewer has no profile.
	 */
	JSONObject missingPet(String name) throws Exception {
		JSONObject owner = signedIn("Owner", "secret");
		String id = owner.get("user_id").toString(), hash = GlobalPetAlertUtils.hmacSHA256("secret");
		File photo = new File(app.getCacheDir(), "pet.jpg");
		// ImageIO runs on the test JVM, so it can write a small valid JPEG without Android's
		// Bitmap.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		JSONObject pet = GlobalPetAlertUtils.addNewPet(app, photo.getPath(), id, (String) owner.get("session_token"), hash, name, "dog", 0,
				"Brown with a white paw", "male");
		// Latitude lies between -60 and -40 and longitude between -170 and -130, chosen at random
		// so that alerts left by earlier tests are unlikely to be nearer than this one.
		double lat = -60 + 20 * Math.random(), lng = -170 + 40 * Math.random();
		// The session token passed here is the one addNewPet's response returned, not the owner's
		// sign-in token.
		JSONObject alert = GlobalPetAlertUtils.addMissingPet(app, id, hash, (String) pet.get("session_token"), (String) pet.get("pet_id"),
				"missing", "2024-05-01 14:30:00", Double.toString(lat), Double.toString(lng));
		assertEquals("ok", alert.get("status"));
		// Clearing the profile data makes the search below run as a viewer without a profile.
		GlobalPetAlertUtils.setUserProfileData(null, app);
		// Searching at the alert's exact place makes this pet the first result; the callers'
		// nanoTime suffix makes the name check unique.
		JSONArray found = (JSONArray) GlobalPetAlertUtils.searchPets(app, 0, "-1", null, null, "missing", null, lat, lng, null).get("search_results");
		assertEquals(name, ((JSONObject) found.get(0)).get("name"));
		return (JSONObject) found.get(0);
	}

	ActivityController<PetDetailsActivity> details(JSONObject pet) {
		// The pet goes in as a JSON string under petJSON, with petViewType 0.
		Intent intent = new Intent(app, PetDetailsActivity.class).putExtra("petViewType", 0).putExtra("petJSON", pet.toJSONString());
		return Robolectric.buildActivity(PetDetailsActivity.class, intent).setup();
	}

	/** Taps share and picks the given service from the context menu. */
	static void share(PetDetailsActivity details, int service) {
		tap(details, R.string.share);
		// The share button opens a menu dialog, which is the latest dialog at this point.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			// The item is matched by its label text, so a change in the menu's order does not
			// break the lookup.
			if (details.getString(service).equals(menu.getListView().getAdapter().getItem(i).toString())) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		// A missing service fails the test with its label instead of silently doing nothing.
		throw new AssertionError("no menu item " + details.getString(service));
	}

	static WebView webView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		// The search is depth-first through the child views and returns the first WebView found,
		// or null when there is none.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void shareOnFacebookOpensFeedDialogWithThePet() throws Exception {
		String name = "Rex" + System.nanoTime();
		JSONObject pet = missingPet(name);
		PetDetailsActivity details = details(pet).get();
		share(details, R.string.facebook_label);
		Dialog feed = ShadowDialog.getLatestDialog();
		assertEquals("com.facebook.android.FbDialog", feed.getClass().getName());
		assertTrue(feed.isShowing());
		// The feed dialog's parameters are read from the URL its WebView last loaded.
		Uri url = Uri.parse(shadowOf(webView(feed.getWindow().getDecorView())).getLastLoadedUrl());
		assertEquals("stream.publish", url.getLastPathSegment());
		assertEquals(name + " " + app.getString(R.string.is_lost_facebook), url.getQueryParameter("name"));
		// The caption shows the alert's last-seen time as day-month-year and hours:minutes,
		// without seconds.
		assertEquals(app.getString(R.string.last_seen_label) + ": 01-05-2024 14:30 " + app.getString(R.string.share_facebook),
				url.getQueryParameter("caption"));
		// The link is a maps query for the pet's name at the alert's coordinates, with zoom 15.
		assertEquals("https://maps.google.com/?q=GlobalPetAlert:%20" + name + "%40" + pet.get("lat") + "," + pet.get("lng") + "&z=15",
				url.getQueryParameter("link"));
		assertEquals(pet.get("image_url"), url.getQueryParameter("picture"));
		assertEquals("Brown with a white paw", url.getQueryParameter("description"));
	}

	/** A device without a geocoder backend: a lookup gives null. */
	@Implements(Geocoder.class)
	public static class NoGeocoderBackend {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			return null;
		}
	}

	@Test
	@Config(shadows = NoGeocoderBackend.class)
	public void withoutGeocoderBackendBothSharesGoOnWithoutCity() throws Exception {
		JSONObject pet = missingPet("Rex" + System.nanoTime());
		PetDetailsActivity details = details(pet).get();
		share(details, R.string.facebook_label);
		assertEquals("com.facebook.android.FbDialog", ShadowDialog.getLatestDialog().getClass().getName());
		// Twitter goes on without a city too: the compose dialog's text still holds the map link
		// with the pet's name and latitude.
		share(details, R.string.twitter_label);
		String tweet = ((EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).getText().toString();
		assertTrue(tweet, tweet.contains("https://maps.google.com/?q=GlobalPetAlert:%20" + pet.get("name") + "%40" + pet.get("lat")));
	}

	@Test
	public void shareOnFacebookWithoutConnectionSaysSoAndOpensNoDialog() throws Exception {
		JSONObject pet = missingPet("Rex" + System.nanoTime());
		PetDetailsActivity details = details(pet).get();
		// The network is removed only after the activity is set up, so only the share itself meets
		// the missing connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		share(details, R.string.facebook_label);
		assertEquals(app.getString(R.string.no_data_connection_available), ShadowToast.getTextOfLatestToast());
		// The latest dialog is still the share menu, not a Facebook dialog.
		assertFalse(ShadowDialog.getLatestDialog().getClass().getName().startsWith("com.facebook"));
	}

	@Test
	public void shareOnTwitterAuthorizesInTheBrowserThenTweets() throws Exception {
		String name = "Max" + System.nanoTime();
		JSONObject pet = missingPet(name);
		ActivityController<PetDetailsActivity> controller = details(pet);
		PetDetailsActivity details = controller.get();
		tweet(details);
		// The browser: the authorize address answers with a redirect to the app's callback.
		Intent[] browser = new Intent[1];
		// The first share has no stored access token, so it starts a browser intent; the loop
		// polls until one is recorded.
		waitFor(() -> (browser[0] = shadowOf(details).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
		HttpURLConnection authorize = (HttpURLConnection) new URL(browser[0].getDataString()).openConnection();
		// Redirects are not followed, so the 302 and its Location header can be read directly.
		authorize.setInstanceFollowRedirects(false);
		assertEquals(302, authorize.getResponseCode());
		Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(authorize.getHeaderField("Location")));
		// The callback URI must resolve to PetDetailsActivity through the app's manifest, or the
		// browser could not return to it.
		assertEquals(PetDetailsActivity.class.getName(), app.getPackageManager().resolveActivity(callback, 0).activityInfo.name);
		// The callback is delivered as a new intent to the same activity, as it is when the
		// browser hands control back.
		controller.newIntent(callback);
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(app.getString(R.string.twitter_message_sent_success_text), ShadowToast.getTextOfLatestToast());
		// After the callback the access token is stored in the default shared preferences under
		// oauth_token.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("oauth_token", "").length() > 0);
		String sent = "TWEET: #Dog " + name + " " + app.getString(R.string.is_lost_twitter) + " https://maps.google.com/?q=GlobalPetAlert:%20" + name
				+ "%40" + pet.get("lat") + "," + pet.get("lng") + "&z=15 " + pet.get("image_url") + " " + app.getString(R.string.retweet_twitter) + "\n";
		assertTrue(log(TWITTER_LOG).contains(sent));
		// With the access token stored, the next share tweets at once, without the browser.
		tweet(details);
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertNull(shadowOf(details).getNextStartedActivity());
		// Splitting with limit -1 keeps trailing empty pieces, so the number of pieces minus one
		// is exactly how many times the tweet was logged: here two.
		assertEquals(2, log(TWITTER_LOG).split(Pattern.quote(sent), -1).length - 1);
	}

	static void tweet(PetDetailsActivity details) {
		share(details, R.string.twitter_label);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** A push message as the push service sends it, handled by the service the app's receiver starts. */
	Notification push(String name, String type) throws Exception {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling first makes the wait for exactly one notification see only this push.
		manager.cancelAll();
		// The RECEIVE action with the app's package as category is the form of message the push
		// service delivers.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtra("name", name);
		// Without a type the extra is left out entirely, which is the case
		// pushMessageTitleFollowsItsType checks.
		app.sendBroadcast(type == null ? message : message.putExtra("type", type));
		Intent[] started = new Intent[1];
		// The receiver only records a service start, so the test waits for it and then creates and
		// starts GCMIntentService itself with that intent.
		waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
		Robolectric.buildService(GCMIntentService.class, started[0]).create().startCommand(0, 1);
		waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);
		return shadowOf(manager).getAllNotifications().get(0);
	}

	@Test
	public void pushMessageShowsNotificationThatOpensTheApp() throws Exception {
		Notification notification = push("Bello", "missing");
		// The text is the type's title, a colon and the pet's name.
		assertEquals(app.getString(R.string.search_title) + ": Bello", shadowOf(notification).getContentText());
		// Auto-cancel makes the notification go away once it is tapped.
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		notification.contentIntent.send();
		// Tapping the notification opens SplashScreenActivity.
		assertEquals(SplashScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pushMessageTitleFollowsItsType() throws Exception {
		// A found message takes found_title, and a message without a type shows only the name.
		assertEquals(app.getString(R.string.found_title) + ": Minoes", shadowOf(push("Minoes", "found")).getContentText());
		assertEquals("Minoes", shadowOf(push("Minoes", null)).getContentText());
	}
}
