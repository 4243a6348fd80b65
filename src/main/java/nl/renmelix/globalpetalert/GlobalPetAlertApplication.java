/*
 * Application-wide state: a list refresh flag and the Twitter OAuth callback URI.
 */
package nl.renmelix.globalpetalert;

import android.app.Application;

public class GlobalPetAlertApplication extends Application {	

	public boolean refreshList;
	
	public String oAuthCallBack = "x-nl-renmelix-globalpetalert-twitter-info://oauth-response";
	
}
