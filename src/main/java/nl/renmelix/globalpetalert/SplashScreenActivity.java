/*
 * Startup screen that registers the device for push messages if it has no registration id. When a
 * stored profile exists, it logs in and refreshes the user's pets on a background thread. A second
 * thread waits up to two seconds for that work, checking the volatile loginFinished flag every 100
 * ms, then picks the next screen from the stored profile and finishes this one. The login and pets
 * requests each retry while the shared error handler reports that the error was handled, passing
 * the attempt count along.
 */
package nl.renmelix.globalpetalert;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.android.gcm.GCMRegistrar;

import nl.renmelix.globalpetalert.util.GlobalPetAlertUtils;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SplashScreenActivity extends SherlockActivity {
	private volatile boolean loginFinished;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		GCMRegistrar.checkDevice(this);
	    GCMRegistrar.checkManifest(this);
	    final String regId = GCMRegistrar.getRegistrationId(this);
	    if (regId.equals("")) {
	      // Automatically registers application on startup.
	      GCMRegistrar.register(this, GCMIntentService.SENDER_ID);
	    }
		
	    JSONObject userProfileJSONObject = GlobalPetAlertUtils.getUserProfileData(this);
	    
		if(userProfileJSONObject!=null){
			// login reads the profile without a null check, so it is only started when a profile
			// exists.
			autoLogin();
		}
		
		Thread welcomeThread = new Thread() {

			int wait = 0;

			@Override
			public void run() {
				try {
					super.run();
					
					// Wait up to two seconds for the auto login to finish
					while (wait < 2000 && !loginFinished) {
						sleep(100);
						wait += 100;
					}
				} catch (Exception e) {
					System.out.println("Exception: " + e);
				} finally {
					// Read again because the login started above may have changed the stored
					// profile.
					JSONObject userProfileJSONObject = GlobalPetAlertUtils.getUserProfileData(SplashScreenActivity.this);
				    
					// No profile goes to sign-up and a profile without a password goes to login;
					// when passwordHashBugFixed reports false, the password is reset before the
					// main screen opens.
					if(userProfileJSONObject==null){
					    Intent intent = new Intent(SplashScreenActivity.this, NewUserActivity.class);
				        startActivity(intent);
					} else if(!userProfileJSONObject.containsKey("password")) {
						Intent intent = new Intent(SplashScreenActivity.this, LoginActivity.class);
				        startActivity(intent);
					} else if(!GlobalPetAlertUtils.passwordHashBugFixed(SplashScreenActivity.this)){
						GlobalPetAlertUtils.resetPassword(SplashScreenActivity.this);		
						Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
					    startActivity(intent);
					} else {
					    Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
					    startActivity(intent);
					}
					SplashScreenActivity.this.finish();
				}
			}
		};
		welcomeThread.start();
	}
	
	private void autoLogin(){	  
			Thread t = new Thread() {

				public void run() {
					if(GlobalPetAlertUtils.isDataAvailable(SplashScreenActivity.this)){
						int loginAttempts = 0;
						while(!login(loginAttempts)){
							loginAttempts++;
						}
						
						// The pets are fetched only if a profile is still stored after login.
						if(GlobalPetAlertUtils.getUserProfileData(SplashScreenActivity.this)!=null){
					    	int getUserPetsAttempts = 0;
					    	while(!getUserPets(getUserPetsAttempts)){
								getUserPetsAttempts++;
							}
					    }
						
					}
					// Set even when no data is available, so the splash screen stops waiting at
					// once.
					loginFinished = true;
				}
			};
			
			t.start();		
	}
	
	private boolean login(int attempts){
		
		JSONObject userProfileJSONObject = GlobalPetAlertUtils.getUserProfileData(this);
		String email = (String)userProfileJSONObject.get("email");
		String password = (String)userProfileJSONObject.get("password"); 
		JSONObject result = null;
		
		try{
			// The stored password is sent as an HMAC-SHA256 hash; an exception here or in the
			// request leaves result null, which ends the loop without retrying.
			String passwordHash = GlobalPetAlertUtils.hmacSHA256(password);
			result = GlobalPetAlertUtils.login(this,passwordHash, email);
		} catch(Exception e){
			e.printStackTrace();
		}
		
		if(result!=null){	
			if(result.get("status").toString().equals("ok")){
				// The response is handed on together with the email and the unhashed password.
				GlobalPetAlertUtils.setLoginProfileData(result, email, password, this);
			} else {
				Long errorCode = (Long) result.get("errorcode");
				// A handled error means another attempt should be made
				if(GlobalPetAlertUtils.handleError(this, errorCode, attempts)){
					return false;
				}
				return true;
			}
		}
		return true;	
		
	}
	
	private boolean getUserPets(int attempts){
		
		JSONObject userProfileJSONObject = GlobalPetAlertUtils.getUserProfileData(this);
		if(userProfileJSONObject==null){
			return true;
		}
		Long user_id = (Long) userProfileJSONObject.get("user_id");
		String session_token = (String) userProfileJSONObject.get("session_token");
		JSONObject result = null;
		
		try{
			String passwordHash = GlobalPetAlertUtils.hmacSHA256((String)userProfileJSONObject.get("password"));
			// A missing id, token or hash skips the request, which also counts as done.
			if(user_id != null && session_token != null && passwordHash != null){
				result = GlobalPetAlertUtils.userPets(this,Long.toString(user_id), session_token, passwordHash);
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		
		if(result!=null){	
			if(result.get("status").toString().equals("ok")){
				JSONArray petsJSONArray = (JSONArray) result.get("pets");
				GlobalPetAlertUtils.setPetsData(petsJSONArray, this);
				// The session token from the response replaces the stored one before the updated
				// profile is saved.
				userProfileJSONObject.put("session_token", result.get("session_token"));
				GlobalPetAlertUtils.setUserProfileData(userProfileJSONObject, this);
			} else {
				Long errorCode = (Long) result.get("errorcode");
				// A handled error means another attempt should be made
				if(GlobalPetAlertUtils.handleError(this, errorCode, attempts)){
					return false;
				}
				return true;
			}
		}
		return true;
		
	}
}
