/*
 * Shows the details of one pet alert and offers actions that depend on a view type passed in the
 * launching intent: contact the owner, mark one's own pet as recovered, edit, show on a map, or
 * share on Facebook or Twitter. onCreate parses the pet from a JSON extra and may promote the view
 * type to an own-pet value; initPetInfo then fills the views, and it runs again after a successful
 * edit. One context menu serves both recovering and sharing, so openContextMenuRequest must be set
 * before openContextMenu is called. Twitter sharing goes through TwitterTask: with stored
 * credentials it tweets on a background thread, otherwise it starts OAuth. The browser callback
 * arrives in onNewIntent, where RetrieveAccessTokenTask stores the tokens and sends the saved
 * tweetMsg.
 */
package nl.renmelix.globalpetalert;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.renmelix.globalpetalert.general.Pet;
import nl.renmelix.globalpetalert.socialmedia.FacebookHandlerNew;
import nl.renmelix.globalpetalert.socialmedia.OAuthRequestTokenTask;
import nl.renmelix.globalpetalert.socialmedia.TwitterUtils;
import nl.renmelix.globalpetalert.util.GlobalPetAlertUtils;
import nl.renmelix.globalpetalert.util.ImageFetcher;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * This activity shows the details of a pet
 */
public class PetDetailsActivity extends SherlockFragmentActivity {
	/**
	 * Null when the intent carries no "petJSON" extra; initPetInfo then leaves every view
	 * untouched. Replaced by a fresh Pet after a successful edit.
	 */
	private Pet pet;
	/**
	 * List index supplied by the caller, or -1 when absent; it is passed unchanged to MainActivity
	 * and EditPetDetailsActivity.
	 */
	private int position;
	private SharedPreferences prefs;
	/**
	 * Filled from the confirmation dialog in shareOnTwitter and read later by sendTweet or handed
	 * to RetrieveAccessTokenTask, so it must outlive the browser round trip of the OAuth login.
	 */
	private String tweetMsg;
	/**
	 * Kept as a field because shareOnTwitter builds its species hashtag from this view's text.
	 */
	private TextView speciesTextView;
	/**
	 * Shown in RecoverMissingPetAsyncTask.onPreExecute and dismissed in its onPostExecute.
	 */
	private ProgressDialog loadingDialog;
	private String specie;
	/**
	 * String form of the profile's numeric id, or null without a profile; both places that build a
	 * Pet pass it in.
	 */
	private String user_id;
	private String imageUrl;
	private String imagefilePath;
	
    public final static int PET_DETAILS = 222;

    /**
     * Values 3 and 4 are never read from the intent here; onCreate derives them from 0 and 1 when
     * the pet belongs to the user.
     */
    private int petViewType = 0; // 0 => list missingPets item 1 => list foundPets item (and both are clickable)
                                 // 2 => 'Manage missingPets pet', 3 => own missing pet and 4 => own found pet - see the implementation
    
    private static int recoverPet = 0; 
    /**
     * Both values are only tags compared with openContextMenuRequest. The field recoverPet and the
     * method recoverPet can coexist because Java keeps fields and methods in separate namespaces.
     */
    private static int share = 1;    
    /**
     * Starts at 0, the recoverPet tag, until statusUpdate or share sets it.
     */
    private int openContextMenuRequest;
    
    final String TAG = getClass().getName();
    /**
     * Created during construction on the main thread, so Runnables posted from worker threads run
     * on the UI thread.
     */
    private final Handler mTwitterHandler = new Handler();

    /**
     * Created only in TwitterTask's unauthenticated branch and read again in onNewIntent, so both
     * exist only after that branch has run in this instance.
     */
    private OAuthConsumer consumer;
    private OAuthProvider provider;
    
	/**
	 * Success toast for a sent tweet; both sendTweet's thread and RetrieveAccessTokenTask post it
	 * through mTwitterHandler.
	 */
	final Runnable mUpdateTwitterNotification = new Runnable() {
        public void run() {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.twitter_message_sent_success_text), Toast.LENGTH_LONG).show();
        }
    };
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.petdetails);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		Intent intent = getIntent();
		// Defaults to 0, the missing-pets list item, when the extra is absent.
		petViewType = intent.getIntExtra("petViewType", 0);
		
		// Null when no profile is stored; user_id then stays null.
		JSONObject userProfileJSONObject = GlobalPetAlertUtils.getUserProfileData(this);
		if(userProfileJSONObject != null){
			// The cast relies on the parser having produced a Long for the numeric id.
			user_id = Long.toString((Long) userProfileJSONObject.get("user_id"));
		}
		
		if(intent.hasExtra("petJSON")){
			pet = new Pet((JSONObject) JSONValue.parse(intent.getStringExtra("petJSON")), user_id);
		}
		position = intent.getIntExtra("position", -1);
		
        /*
         * Initialising the shared preference utility, which we will use 
         * to fetch the shared preferences for the oauth token and secret
         */
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        //change the footer depending on the list viewType
        if(	petViewType == 0 ||
        	petViewType == 1){
            
        	// Only list items (types 0 and 1) get the footer with the status button.
        	RelativeLayout footerLayout = (RelativeLayout) findViewById(R.id.footerLayout);
        	if(footerLayout != null){
	        	footerLayout.setVisibility(View.VISIBLE);
        	}

        	if(pet != null && pet.isMyPet()){
        		// Promotes the type for the user's own pet, e.g. 0 becomes 3 and 1 becomes 4.
        		// statusUpdate then opens the recover menu instead of the contact screen, and the
        		// button text changes to match.
        		petViewType = (petViewType == 0 ? 3 : 4);

        		Button footerButton = (Button) findViewById(R.id.statusUpdateButton);
        		if(footerButton != null){
        			footerButton.setText( getResources().getString(R.string.recoveredPetButText) );
        		}

        	}
        	
        }else if(petViewType == 2){
        	
        	// The footer is hidden for type 2, yet its button is still relabelled.
        	RelativeLayout footerLayout = (RelativeLayout) findViewById(R.id.footerLayout);
        	if(footerLayout != null){
	        	footerLayout.setVisibility(View.GONE);
        	}
        	
        	Button missingButton = (Button) findViewById(R.id.statusUpdateButton);
        	missingButton.setText( getResources().getString(R.string.missingButText) );
        	
        }

		// Must run after petViewType is final, because the visibility of the last-seen row depends
		// on it.
		initPetInfo();
	}
	
	/**
	 * Initializes the pet detail information
	 */
	private void initPetInfo(){

		if(pet != null){
		    //setting image
	        int mImageSize = getResources().getDimensionPixelSize(R.dimen.image_size);
	        // Requests images at the dimension-resource size; loading goes through this fetcher.
	        ImageFetcher mImageFetcher = GlobalPetAlertUtils.getImageFetcher(this, mImageSize, getSupportFragmentManager());
	    	ImageView imageView = (ImageView) findViewById(R.id.petImageView);
	    	if(imageView != null){
				//encode spaces in the image url before loading it
                imageUrl = pet.getImage_url();
                // Only spaces are encoded, e.g. "a b.jpg" becomes "a%20b.jpg". The field keeps the
                // encoded form, which zoomImage reuses.
                if(imageUrl != null && imageUrl.contains(" ")){
                    try{
                        imageUrl = imageUrl.replace(" ", "%20");
	    	    		mImageFetcher.loadImage(imageUrl, imageView);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }else if(imageUrl != null){
                    mImageFetcher.loadImage(imageUrl, imageView);
                }
	    	}

		    // Setting name
            if(pet.getName() != null){
                getSupportActionBar().setTitle(pet.getName());
            }
            
            // Setting species
            speciesTextView = (TextView) findViewById(R.id.speciesText);
            if(speciesTextView != null){
            	Map<String, String> species = GlobalPetAlertUtils.getSpecies(this);

            	if(species != null){
            		// A linear scan of the species map; each key occurs once in the map, so at
            		// most one entry matches. Without a match, specie and the text view keep their
            		// previous values.
            		Iterator<?> it = species.entrySet().iterator();
            		while(it.hasNext()){
            			Map.Entry<String, String> pairs = (Map.Entry<String, String>)it.next();
            			if(pet.getType_key().equals(pairs.getKey())){
            				specie = pairs.getValue();
            				speciesTextView.setText(specie);
            			}
            		}
            	}
            }
            
            //Setting gender 
            ImageView genderSymbol = (ImageView) findViewById(R.id.gender);
            // Exact, case-sensitive comparison; any other gender value leaves the layout's default
            // image.
            if(pet.getGender().equals("male")){
                genderSymbol.setImageDrawable(getResources().getDrawable(R.drawable.male_symbol));
            }else if(pet.getGender().equals("female")){
                genderSymbol.setImageDrawable(getResources().getDrawable(R.drawable.female_symbol));
            }else if(pet.getGender().equals("unknown")){
                genderSymbol.setImageDrawable(getResources().getDrawable(R.drawable.unknown_animal));
            }
            
			// setting last seen date
            if(    	petViewType == 0 || 
            		petViewType == 3 ||
            		petViewType == 1 || 
            		petViewType == 4  ){
            	
            	TextView lastSeenLabel = (TextView) findViewById(R.id.lastSeenLabel);
            	TextView lastSeenTextView = (TextView) findViewById(R.id.lastSeenText);
            	if(lastSeenTextView != null && lastSeenLabel != null){
            		lastSeenTextView.setVisibility(View.VISIBLE);
            		lastSeenLabel.setVisibility(View.VISIBLE);
            		String lastSeenText = pet.getLast_seen();
            		if(lastSeenText != null){
            			// Converts the ISO timestamp to day-month-year with dashes; if parsing
            			// yields null, the raw string is shown unchanged.
            			SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
            			Date date = GlobalPetAlertUtils.getDateFromISODateString(lastSeenText);
            			if(date != null){
            				lastSeenText = dateFormat.format(date);
            			}
            			if(lastSeenText != null){
            				lastSeenTextView.setText(lastSeenText);
            			}
            		}
            	}
            	
            }

		    //Setting Description
		    TextView descriptionTextView = (TextView) findViewById(R.id.descriptionText);
		    if(descriptionTextView != null && pet.getDescription() != null){
		            descriptionTextView.setText(pet.getDescription());
		    }
			
		}
		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Items are added without ids, so onContextItemSelected tells them apart by comparing
		// title text.
		if(openContextMenuRequest == recoverPet){
			menu.setHeaderTitle(R.string.recoveredPetDialogTitle);
			menu.add(R.string.recover_typen1);
			menu.add(R.string.recover_typen2);
		}else if(openContextMenuRequest == share){
			menu.setHeaderTitle(R.string.sharePetDialogTitle);
			menu.add(R.string.facebook_label);
			menu.add(R.string.twitter_label);
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		// Connectivity is checked before any network action; every outcome returns true, consuming
		// the selection.
		if(GlobalPetAlertUtils.isDataAvailable(this)){
			
			if(openContextMenuRequest == recoverPet){
				// The menu item goes along so recoverPet can map its title to a recover_type.
				new RecoverMissingPetAsyncTask(menuItem).execute();
			}else if(openContextMenuRequest == share){
				if(menuItem.getTitle().equals(getText(R.string.facebook_label).toString())){
					shareOnFacebook();
				}else if(menuItem.getTitle().equals(getText(R.string.twitter_label).toString())){
					shareOnTwitter();
				}
			}
			
		}else if (!GlobalPetAlertUtils.isDataAvailable(this)){
			Toast.makeText(this, getText(R.string.no_data_connection_available), Toast.LENGTH_LONG).show();
		}
		return true;
	}
	
	/**
	 * This method is called when the statusUpdate button at the bottom is pressed 
	 * @param view
	 */
	public void statusUpdate(View view){
		// Type 2 hands off to MainActivity with listType 2; onActivityResult handles only
		// EDIT_PET, so request code 0 has no result handling here.
		if(petViewType == 2){
			// this is a missing pet of the current user
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("listType", 2);
			intent.putExtra("position", position);
			startActivityForResult(intent,0);
		}else if(petViewType == 3 || petViewType == 4){
            //open the recover context menu
            this.openContextMenuRequest = recoverPet;
            // Registering this activity as the listener makes openContextMenu call
            // onCreateContextMenu above, which reads the tag set just before.
            view.setOnCreateContextMenuListener(this);
            openContextMenu(view);
		}else if(petViewType == 0 || petViewType == 1){
			// Another person's alert: opens the contact screen with the alert id and the list
			// type.
			Intent intent = new Intent(this, ContactPetOwnerActivity.class);
			intent.putExtra("alert_id", pet.getAlert_id());
			intent.putExtra("petViewType", petViewType);
			startActivity(intent);			
		}
	}
	
	/**
	 * Allow the user to edit a pet
	 */
	private void edit(){
		// A non-cancelable confirmation; the positive button opens EditPetDetailsActivity with the
		// current pet JSON, and its result comes back to onActivityResult.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage( getResources().getString(R.string.edit_pet_alert_text) )
		.setTitle( getResources().getString(R.string.edit_pet_alert_title) )
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.positiveButText), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				 Intent intent = new Intent(PetDetailsActivity.this, EditPetDetailsActivity.class);
				 intent.putExtra("position", position);
				 intent.putExtra("petJSON", pet.getPetJSON().toString());
				 startActivityForResult(intent, EditPetDetailsActivity.EDIT_PET);
			}
		})
		.setNegativeButton(getResources().getString(R.string.negativeButText), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/* Start sharing on social media section */
	/**
	 * Share info about pet on Facebook
	 */
	private void shareOnFacebook(){
		FacebookHandlerNew fbHandler = new FacebookHandlerNew(this);
		// The post title is the name plus a lost-pet text; the subtitle becomes "<last seen
		// label>: <date time> <city>. <share text>".
		String title = pet.getName() + " " + getResources().getString(R.string.is_lost_facebook);
		String subTitle = getResources().getString(R.string.last_seen_label) + ": ";
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		Date date = GlobalPetAlertUtils.getDateFromISODateString(pet.getLast_seen());
		if(date != null){
			subTitle = subTitle + dateFormat.format(date);
		}
		double lat = Double.parseDouble(pet.getLatitude());
		double lng = Double.parseDouble(pet.getLongitude());
		Geocoder geocoder = new Geocoder(this, Locale.getDefault());
		try {
		    // Asks for at most one address and uses only its locality; on IOException the city
		    // part is simply left out.
		    List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
		    // null without a geocoder backend on the device
		    if(addresses != null && addresses.size() > 0){
			String city = addresses.get(0).getLocality();
			subTitle = subTitle + " " + city + ".";
		    }
		} catch (IOException e) {
		    e.printStackTrace();
		}
		subTitle = subTitle + " " + getText(R.string.share_facebook);
		// Builds a map query labelled with the pet name at latitude,longitude with zoom 15; %20
		// and %40 are an escaped space and '@', while the pet name is inserted unescaped.
		String locUrl = "https://maps.google.com/?q=GlobalPetAlert:%20" + pet.getName() + "%40" + pet.getLatitude() + "," + pet.getLongitude() + "&z=15" ;
		fbHandler.postOnWall(title, subTitle, pet.getDescription(), pet.getImage_url(), locUrl);
	}
	
	/**
	 * Share the pet info on Twitter
	 */
	private void shareOnTwitter(){
		// city and locUrl are alternatives: the city when reverse geocoding finds an address,
		// otherwise the map link.
		String city = null;
        String locUrl = null;
		//obtain twitter message
		try {
		    double lat = Double.parseDouble(pet.getLatitude());
		    double lng = Double.parseDouble(pet.getLongitude());
		    Geocoder geocoder = new Geocoder(this, Locale.getDefault());
		    List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
		    // null without a geocoder backend on the device, which gets the map link too
		    if(addresses != null && addresses.size() > 0){
		        city = addresses.get(0).getLocality();
		    }else{
                locUrl = "https://maps.google.com/?q=GlobalPetAlert:%20" + pet.getName() + "%40" + pet.getLatitude() + "," + pet.getLongitude() + "&z=15" ;
		    }
		} catch (IOException e) {
		    e.printStackTrace();
            // A failed lookup also falls back to the map link.
            locUrl = "https://maps.google.com/?q=GlobalPetAlert:%20" + pet.getName() + "%40" + pet.getLatitude() + "," + pet.getLongitude() + "&z=15" ;
		}
		String imgUrl = pet.getImage_url();
        String title;
        // The "other" type gets no species hashtag; otherwise species "Cat", name "Tom" and city
        // "Leiden" give "#Cat Tom <in-city text> #Leiden <image url> <retweet text>".
        if(pet.getType_key().equals("other")){
            if(city != null){
                title = pet.getName() + " " + getText(R.string.is_lost_twitter_in_city) + " #" + city + " " + imgUrl + " " + getText(R.string.retweet_twitter);
            }else{
                title = pet.getName() + " " + getText(R.string.is_lost_twitter) + " " + locUrl + " " + imgUrl + " " + getText(R.string.retweet_twitter);
            }
        }else{
            if(city != null){
                title = "#"+speciesTextView.getText() + " " + pet.getName() + " " +getText(R.string.is_lost_twitter_in_city) + " #" + city + " " + imgUrl + " " + getText(R.string.retweet_twitter);
            }else{
                title = "#"+speciesTextView.getText() + " " + pet.getName() + " " +getText(R.string.is_lost_twitter) + " " + locUrl + " " + imgUrl + " " + getText(R.string.retweet_twitter);
            }
        }

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.share_on_twitter_alert));
		final EditText input = new EditText(this);
		// The disabled field shows the tweet without letting it be edited; the text is still read
		// back on OK.
		input.setEnabled(false);
		input.setText(title);
		alert.setView(input);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Log.e("input", "input: " + input.getText());
				// Saved before TwitterTask starts, so the message is there for both the direct
				// send and the post-OAuth send.
				tweetMsg = input.getText().toString();
				new TwitterTask().execute("");
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});

		alert.show();
	}
	
	public void share(View view){         
         //open the share context menu
         this.openContextMenuRequest = share;
         // Same context-menu mechanism as statusUpdate, but with the share tag, so the Facebook
         // and Twitter items appear.
         view.setOnCreateContextMenuListener(this);
         openContextMenu(view);
	}

	public void sendTweet(){        
        // The network call runs on a plain thread; only the success toast returns to the UI thread
        // through the handler.
        Thread t = new Thread() {	
            public void run() {
                try {
                    TwitterUtils.sendTweet(prefs, tweetMsg);
                    mTwitterHandler.post(mUpdateTwitterNotification);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Failures go to handleError with no error code and zero attempts.
                    GlobalPetAlertUtils.handleError(PetDetailsActivity.this, null, 0);
                }
            }
        };
        t.start();
	}
	/* End sharing on social media section */
    
    private void clearCredentials(){
    	// Removes the two keys RetrieveAccessTokenTask writes, so TwitterUtils.isAuthenticated
    	// sees no stored token. commit writes synchronously.
    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor edit = prefs.edit();
        edit.remove("oauth_token");
        edit.remove("oauth_token_secret");
        edit.commit();
    }
	
	public void finish(View view) {
		// Click target for a layout button; ends the activity without setting a result.
		finish();
	}
	
    @Override
    public void onBackPressed() {
    	// Ends the activity without setResult, so the caller receives RESULT_CANCELED.
    	finish();
    }
    
    public void zoomImage(View view){
    	Intent intent = new Intent(this, ImageZoomActivity.class);
    	if(imagefilePath != null){
    		intent.putExtra("filePath",imageUrl);
    	}
    	// Passes the space-encoded URL that initPetInfo stored, when there is one.
    	if(imageUrl != null){
    		intent.putExtra("url",imageUrl);
    	}
    	startActivity(intent);		
    }
   
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case EditPetDetailsActivity.EDIT_PET:
			// A successful edit rebuilds the pet from the returned JSON and refills the views in
			// place.
			if(resultCode == Activity.RESULT_OK){
				//get the new pet information in JSON format
				pet = new Pet((JSONObject) JSONValue.parse(data.getStringExtra("petJSON")), user_id);
				initPetInfo();
			}else if(resultCode == Activity.RESULT_CANCELED){

			}else if(resultCode == EditPetDetailsActivity.DELETE_PET){
				//pass an OK result on to the caller and close
				setResult(Activity.RESULT_OK, null);
				finish();
			}
			break;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Items are only ever made visible here, never hidden: edit appears for type 2, the map
		// for every other known type.
		if(petViewType == 2){
			com.actionbarsherlock.view.MenuItem menuItem = menu.findItem(R.id.edit);
			menuItem.setVisible(true);
		}
		if(petViewType == 0 || petViewType == 1 || petViewType == 3 || petViewType == 4){
			com.actionbarsherlock.view.MenuItem menuItem = menu.findItem(R.id.map);
			menuItem.setVisible(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	  getSupportMenuInflater().inflate(R.menu.petdetailsmenu, menu);
	  return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId())
		{
			// Respond to the action bar's Up/Home button
		case android.R.id.home:
			// The home button uses the superclass back handling, bypassing the override above;
			// both end the activity.
			super.onBackPressed();
			break;
		case R.id.map:
			Intent intent = new Intent(this, ShowOnMapActivity.class);
			// Coordinates are passed on as the pet's raw strings.
			intent.putExtra("latitude", pet.getLatitude());
			intent.putExtra("longitude", pet.getLongitude());
			startActivity(intent);
			break;
		case R.id.edit:
			edit();
			break;
		}
		return true;
	}
	
    /*
     * The onNewIntent() triggered by the task activity launching the twitter 
     * authentication process calls this to retrieve the access token, and 
     * store it in our shared preferences. We can then use our OAuth
     * credentials to access protected resources.
     */
    @Override
    public void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      Log.i(TAG, "OnNewIntent");
      final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      final Uri uri = intent.getData();
      // Acts only on the custom scheme that TwitterTask stores as the OAuth callback; other
      // intents are ignored.
      if (uri != null && uri.getScheme().equals("x-nl-renmelix-globalpetalert-twitter")) {
          Log.i(TAG, "Callback received : " + uri);
          Log.i(TAG, "Retrieving Access Token");
          // Hands over the consumer and provider from the unauthenticated TwitterTask branch, plus
          // the saved tweet text.
          new RetrieveAccessTokenTask(this,consumer,provider,prefs,tweetMsg).execute(uri);
      }
    }
    
    /**
	 * Recover a missing pet
	 * @param attempts
	 * @param item
	 * @return the web service result
	 */
	private JSONObject recoverPet(int attempts, MenuItem item){
		
		JSONObject userProfileJSONObject = GlobalPetAlertUtils.getUserProfileData(this);
		// Reads the id, session token and password from the profile stored on the device.
		Long user_id = (Long) userProfileJSONObject.get("user_id");
		String session_token = (String) userProfileJSONObject.get("session_token");
		String password = null;
		String alert_id = pet.getAlert_id();
		String pet_id = pet.getPet_id();
		String type = "";
		// The alert type follows the view type: 0 or 3 gives "missing", 1 or 4 gives "found", and
		// any other value sends an empty string.
		if(petViewType == 0 || petViewType == 3){
			type = "missing";
		}
		if(petViewType == 1 || petViewType == 4){
			type = "found";
		}
		String recover_type = "";
		// The first recover option maps to "found", the second to "other", and any other title
		// leaves it empty.
		if(item.getTitle().equals(getText(R.string.recover_typen1).toString())){
			recover_type = "found";
		}else if(item.getTitle().equals(getText(R.string.recover_typen2).toString())){
			recover_type = "other";
		}
		
		try {
			// The stored password is sent hashed; if hashing throws, password stays null and is
			// still sent.
			password = GlobalPetAlertUtils.hmacSHA256((String) userProfileJSONObject.get("password"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Returns the service's JSON reply, which the async task checks for a null value and the
		// "status" field.
		return GlobalPetAlertUtils.recoveredPet(this, 
															Long.toString(user_id), 
															password, 
															session_token, 
															alert_id, 
															pet_id,
															recover_type, 
															type);
		
	}
	
	/**
	 * Recover missing pet asynctask
	 *
	 */
	private class RecoverMissingPetAsyncTask extends AsyncTask<String, Void, String>{

		/**
		 * The selected recover option, passed to recoverPet on each attempt.
		 */
		MenuItem menuItem;
		public RecoverMissingPetAsyncTask(MenuItem menuItem){
			super();
			this.menuItem = menuItem;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = ProgressDialog.show(PetDetailsActivity.this, "", "Loading...", true);
		}
		
		@Override
		protected String doInBackground(String... params) {
			// Connectivity is checked again on the worker thread; without it the task reports
			// "error".
			if (GlobalPetAlertUtils.isDataAvailable(PetDetailsActivity.this)){

				JSONObject userProfileJSONObject = GlobalPetAlertUtils.getUserProfileData(PetDetailsActivity.this);
				
				int attempts = 0;

				//call the webservice
				JSONObject result = recoverPet(attempts, menuItem);
				if(result != null){
					// On success the reply carries a session token that is written back to the
					// profile so later calls use it.
					if(result.get("status").equals("ok")){
						
						userProfileJSONObject.put("session_token", result.get("session_token"));
						GlobalPetAlertUtils.setUserProfileData(userProfileJSONObject, PetDetailsActivity.this);
						
						return "Executed";
					}else{
						// Retries at most once: only when handleError returns true is recoverPet
						// called again, and a second failure is reported without a further retry.
						if(GlobalPetAlertUtils.handleError(PetDetailsActivity.this, (Long) result.get("errorcode"), attempts)){
							attempts++;
							result = recoverPet(attempts, menuItem);
							if(result != null){
								if(result.get("status").equals("ok")){

									userProfileJSONObject.put("session_token", result.get("session_token"));
									GlobalPetAlertUtils.setUserProfileData(userProfileJSONObject, PetDetailsActivity.this);
									
									return "Executed";
								}else{
									GlobalPetAlertUtils.handleError(PetDetailsActivity.this, (Long) result.get("errorcode"), attempts);
								}
							}
						}
					}
				}
			}
			return "error";
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Dismisses the dialog on every outcome; only success flags the list for refresh and
			// closes this screen, while on error the screen stays open.
			loadingDialog.dismiss();
			if(result.equals("Executed")){
				((GlobalPetAlertApplication) getApplication()).refreshList = true;
				finish();
			}
		}
		
	}
	
    /**
     * Checks whether the user is authenticated at Twitter before sending a tweet
     *
     */
    private class TwitterTask extends AsyncTask<String, Void, Boolean> {
    	
    	@Override
		protected Boolean doInBackground(String... params) {
			// The stored-token check runs off the main thread; its result decides between tweeting
			// and starting OAuth.
			return TwitterUtils.isAuthenticated(prefs);
		}
        	
        /**
         * Sends the tweet if the user is logged in, otherwise starts
         * the OAuth authentication
         * @param loggedIn Boolean: Is the user logged in
         */
    	@Override
        protected void onPostExecute(Boolean loggedIn){
            if(loggedIn){
            	sendTweet();
            } else {
            	try {
        			// New consumer and provider objects for each unauthenticated attempt;
        			// onNewIntent later reuses these same objects.
        			consumer = new CommonsHttpOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
        			provider = new CommonsHttpOAuthProvider("http://api.twitter.com/oauth/request_token", "http://api.twitter.com/oauth/access_token", "http://api.twitter.com/oauth/authorize");
        		} catch (Exception e) {
        			Log.e(TAG, "Error creating consumer / provider",e);
        		}
                final GlobalPetAlertApplication appState = (GlobalPetAlertApplication) getApplication();
                // Callback URI stored on the application object; its scheme is the one onNewIntent
                // checks for.
                appState.oAuthCallBack = "x-nl-renmelix-globalpetalert-twitter://oauth-response";
    			//start the request token task
    			Log.i(TAG, "Starting task to retrieve request token.");
    			// Starts the request-token step; the flow resumes in onNewIntent when the browser
    			// redirects back.
    			new OAuthRequestTokenTask(PetDetailsActivity.this,consumer,provider).execute();
            }
        }
    }

    /**
     * Created when a user is sent back from the browser
     */
    public class RetrieveAccessTokenTask extends AsyncTask<Uri, Void, Void> {

        /**
         * Copies of the activity's state taken at construction, so later changes to the fields do
         * not affect this task.
         */
        private Context context;
        private OAuthProvider provider;
        private OAuthConsumer consumer;
        private SharedPreferences prefs;
        private String tweetMessage;

        public RetrieveAccessTokenTask(Context context, OAuthConsumer consumer, OAuthProvider provider, SharedPreferences prefs, String tweetMsg) {
            this.context = context;
            this.consumer = consumer;
            this.provider = provider;
            this.prefs = prefs;
            this.tweetMessage = tweetMsg;
        }

        /**
         * Retrieve the oauth_verifier, and store the oauth and oauth_token_secret
         * for future API calls.
         */
        @Override
        protected Void doInBackground(Uri... params) {
            final Uri uri = params[0];
            // The verifier comes from the callback URI's query and completes the exchange with the
            // request token held in consumer.
            final String oauth_verifier = uri.getQueryParameter("oauth_verifier");

            try {
                // Exchanges the request token for an access token, which fills consumer's token
                // and secret.
                provider.retrieveAccessToken(consumer, oauth_verifier);

                final SharedPreferences.Editor edit = prefs.edit();
                // Persisting the token and secret lets TwitterTask's isAuthenticated check succeed
                // next time, so later tweets skip the browser.
                edit.putString("oauth_token", consumer.getToken());
                edit.putString("oauth_token_secret", consumer.getTokenSecret());
                edit.commit();

                String token = prefs.getString("oauth_token", "");
                String secret = prefs.getString("oauth_token_secret", "");

                // Sets the consumer's token again to the values just read back from preferences.
                consumer.setTokenWithSecret(token, secret);

                // Sends the pending tweet on this same worker thread once the tokens are stored.
                executeAfterAccessTokenRetrieval();

                Log.i(TAG, "OAuth - Access Token Retrieved");

            } catch (Exception e) {
                Log.e(TAG, "OAuth - Access Token Retrieval Error", e);
            }

            return null;
        }

        private void executeAfterAccessTokenRetrieval() {
            try {
                TwitterUtils.sendTweet(prefs, tweetMessage);
                // The success toast returns to the UI thread through the activity's handler.
                mTwitterHandler.post(mUpdateTwitterNotification);
            } catch (Exception e) {
                Log.e(TAG, "OAuth - Error sending to Twitter", e);
                GlobalPetAlertUtils.handleError(context, null, 0);
            }
        }
    }
    
}
