/*
 * Receives GCM push messages for SENDER_ID and turns each into a status-bar notification;
 * registration and error callbacks only log. onMessage builds the text from the name and type
 * extras, and generateNotification posts a notification that opens SplashScreenActivity when
 * tapped.
 */
package nl.renmelix.globalpetalert;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Passed to the base class in the constructor, so it must hold the sender ID before the
	 * service is created.
	 */
	public static String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String TAG = "GCMIntentService";
	
	public GCMIntentService() {
		super(SENDER_ID);
		Log.d(TAG, "[GCMIntentService] start");
	}

	
	@Override
	protected void onError(Context context, String errorId) {
		Log.d(TAG, "onError" + errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.d(TAG, "onMessage" + intent);
		
		String name = intent.getStringExtra("name");
		String type = intent.getStringExtra("type");
		
		String message = name;
		
		// The types "missing" and "found" get a localized title prefix; any other or null type
		// shows only the name.
		if(type != null)
		{
			if(type.equals("missing")) 
				message = context.getString(R.string.search_title) + ": " + name;
			if(type.equals("found"))
				message = context.getString(R.string.found_title) + ": " + name;			
		}

		generateNotification(context, message);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.d(TAG, "onRegistrered" + registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.d(TAG, "onUnregistrered" + registrationId);
	}
	
	private static void generateNotification(Context context, String message){
		int icon = R.drawable.pootje_icon;
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager)
				context.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification(icon, message, when);
		
		Intent notificationIntent = new Intent(context, SplashScreenActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 and no flags are used, so every notification shares one PendingIntent.
		PendingIntent intent = 
				PendingIntent.getActivity(context, 0, 
						notificationIntent, 0);
		
		notification.setLatestEventInfo(context, context.getString(R.string.app_name), message, intent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		// The fixed id 0 makes each new alert replace the previous one, and FLAG_AUTO_CANCEL
		// removes it when tapped.
		notificationManager.notify(0, notification);
		
	}
}
