/*
 * Lets the user register or edit a profile. onCreate builds the form and a sorted, localized
 * country spinner, and fills both from the stored profile JSON when one exists. Saving from the
 * action bar runs isValid on the UI thread, then runs editedUserInfo on a worker thread and
 * repeats it while the error handler asks for a retry. It then posts editUserProfile through
 * handler, which finishes with RESULT_OK once the profile is saved. The forgot-password dialog
 * works the same way with forgotPasswordAttempt and finishingForgotPassword, and the push radius
 * seekbar maps its steps to metres through paired conversion methods.
 */
package nl.renmelix.globalpetalert;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import nl.renmelix.globalpetalert.data.DataConstants;
import nl.renmelix.globalpetalert.util.GlobalPetAlertUtils;

import org.json.simple.JSONObject;

public class EditUserProfileActivity extends SherlockActivity {
	  public static final int EDIT_USER_PROFILE = 888;
	  
	  private ArrayAdapter<String> adapter;
	  private Spinner spinner;
	  private ArrayList<String> countries;
	  private ProgressDialog loadingDialog;
	  private EditText nameEditText, passwordEditText, confirmPasswordEditText, adresEditText, cityEditText, emailEditText;
	  private CheckBox receive_newsletter;
	  private TextView pushRadiusDisplay;
	  private SeekBar pushRadius;

	  /**
	   * True while the "country not set" entry is appended to the list and selected; isValid
	   * refuses to save while it is true.
	   */
	  private boolean countryIsNotSetIsActive = false;  
	  /**
	   * Radius in metres. The default 10000 equals seekbar progress 16 (2000 + 16 * 500). It
	   * changes only when the user releases the seekbar or when a stored profile is loaded.
	   */
	  private int radius = 10000;
	  /**
	   * True when a stored profile existed at onCreate; it chooses between register and
	   * changeUserDetails and hides the password fields.
	   */
	  private boolean isRegistered = false;
	  /**
	   * Written by the worker thread in forgotPasswordAttempt and read on the UI thread by
	   * finishingForgotPassword, after handler has posted it.
	   */
	  private boolean forgotPasswordCompleted = false;
	  /**
	   * Written by editedUserInfo on the worker thread and read by editUserProfile once it has
	   * been posted to the UI thread.
	   */
	  private boolean profileSaved = false;
	  /**
	   * Profile loaded in onCreate; null for a first-time user, in which case only the register
	   * path is possible.
	   */
	  JSONObject userProfileJSONObject;
	  
	  // Dismiss the progress dialog and, if forgot password succeeded, return to the login screen
	  final Runnable finishingForgotPassword = new Runnable() {
		      public void run() {
		    	  if(forgotPasswordCompleted){		    		 
		    		  // The stored password is dropped and the profile is written back without it,
		    		  // so the stored copy no longer holds the password that was just replaced by
		    		  // mail.
		    		  userProfileJSONObject.remove("password");
 
		    		  GlobalPetAlertUtils.setUserProfileData(userProfileJSONObject, EditUserProfileActivity.this);
		    		  
		    		  Log.e("test", userProfileJSONObject.toString());
		    		  
		    		  Intent i = new Intent(EditUserProfileActivity.this, LoginActivity.class);
		    		  
		    		    // Closing all the Activities
		    	        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		    	        
		    		    i.putExtra("changedPassword", true);
		    	        startActivity(i);
		    		
		    	  }
		    	  
		    	  // Runs whether or not the request succeeded, so the progress dialog from
		    	  // forgotPassword is always closed.
		    	  loadingDialog.dismiss();
		      };
    };
    // Used to post results from the worker threads back to the UI thread
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) { 	
        	
        }
    };
    
    // Finish the activity if the profile was saved and dismiss the progress dialog
    final Runnable editUserProfile = new Runnable() {
        public void run() {
        	
        	// False when there was no data connection or when the error handler gave up; the
        	// activity then stays open with the form unchanged.
        	if(profileSaved)
	    	{            			
	            setResult(RESULT_OK, null);                		
	            finish();
	    	}
	    	
	    	loadingDialog.dismiss();	        
          };
    };
	    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edituserprofile);	
		getSupportActionBar().setTitle(getResources().getString(R.string.profile_title));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		nameEditText = (EditText) findViewById(R.id.nameEditText);
		passwordEditText = (EditText) findViewById(R.id.passwordEditText);
		confirmPasswordEditText = (EditText) findViewById(R.id.confirmPasswordEditText);
		adresEditText = (EditText) findViewById(R.id.adresEditText);
		cityEditText = (EditText) findViewById(R.id.cityEditText);
		emailEditText = (EditText) findViewById(R.id.emailEditText);
		receive_newsletter = (CheckBox) findViewById(R.id.receive_newsletter);
		pushRadiusDisplay = (TextView) findViewById(R.id.pushRadiusDisplay);
		pushRadius = (SeekBar) findViewById(R.id.pushRadius);		
		
		// The label updates on every change, but radius is only updated when the touch ends, so
		// the value saved is the last released position.
		pushRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			// When value is changing
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
				// Show the selected distance
				pushRadiusDisplay.setText(getDistanceStringByProgressSeekBar(progress));
			}
			// When start select seekbar
			public void onStartTrackingTouch(SeekBar seekBar){

			}
			// When stop select seekbar
			public void onStopTrackingTouch(SeekBar seekBar){
				radius = getDistanceByProgressSeekBar();
			}
			});
		
		// Build a sorted list of localized country names
        String language = Locale.getDefault().getLanguage();      
        countries = new ArrayList<String>();   
        
        // Each entry is read as (region code, value) and then removed from the map that
        // countryLookupMap returned.
        Iterator<Map.Entry<String, String>> it= DataConstants.countryLookupMap().entrySet().iterator();
        while(it.hasNext()) {
        	Map.Entry<String, String> pairs = it.next();
            Locale l = new Locale(language,pairs.getKey());
            countries.add(l.getDisplayCountry());                          
            it.remove();
        }
        
        // Sorted by the String natural order of the display names, so the spinner index of a
        // country depends on the device language.
        Collections.sort(countries);
               
        Log.e("test", "size: " + countries.size());
        
    	// Get default country, this is based on the devices settings, if no data is available
    	String defaultCountry = Locale.getDefault().getDisplayCountry();        	        	
        
        spinner = (Spinner) findViewById(R.id.countrySpinner);
        adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,countries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Preselects the device's own country. getPosition returns -1 when that name is not in the
        // list.
        spinner.setSelection(adapter.getPosition(defaultCountry));
        
        userProfileJSONObject = GlobalPetAlertUtils.getUserProfileData(this);         
   	 	// Null means no saved profile: the fields stay empty, the password fields stay visible and
   	 	// isValid requires a password.
   	 	if(userProfileJSONObject != null)
   	 	{
   	 		isRegistered = true;
            initKnownUserInfo();
            
            // Without a stored country, a placeholder is appended last and selected. countriesSize
            // records the list size with the placeholder included, for example 201 for 200
            // countries.
            if(!userProfileJSONObject.containsKey("country"))
            {	
            	countries.add(getString(R.string.country_not_set));
            	final int countriesSize = countries.size();
            	spinner.setSelection(countriesSize - 1);
            	
            	countryIsNotSetIsActive = true;
            	
            	spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				        // While the placeholder is still last and selected, nothing happens. This
				        // covers the callback that follows the initial setSelection, so the
				        // placeholder survives until another country is picked.
				        if(countriesSize == countries.size() && position == countriesSize - 1) {
				                // country not set is still the last item and selected: it stays until another country is chosen
				        }                           
				        else{
				        	// Picking any other entry removes the placeholder. With 200 countries
				        	// the size drops from 201 to 200, so the first condition can no longer
				        	// hold and later selections only hide the error icon again.
				        	if(countries.remove(getString(R.string.country_not_set))) adapter.notifyDataSetChanged();
				        	countryIsNotSetIsActive = false;    
				        	
				        	ImageView noCountryError = (ImageView) findViewById(R.id.noCountryError); 
							noCountryError.setVisibility(View.GONE);
				        }
				    }

				    public void onNothingSelected(AdapterView<?> parent) {
				    }
				});	            	
            }
   	 	}
	}
	
	/**
	 * Copies the stored profile into the form using the same keys that editedUserInfo writes:
	 * nickname, adres, plaats, email, country, push_radius and receives_newsletter. Missing string
	 * keys leave their field empty; push_radius and receives_newsletter are cast directly to Long
	 * and Boolean.
	 */
	private void initKnownUserInfo() {
		
		if(nameEditText != null)
		{
			String nameText = (String)userProfileJSONObject.get("nickname");
			if(nameText != null)
	            nameEditText.setText(nameText);
		}      
        
        if(adresEditText != null)
        {
	        String streetText = (String)userProfileJSONObject.get("adres");
	        if(streetText != null)
	        	adresEditText.setText(streetText);
        }
        
        if(cityEditText != null)
        {
	        String cityText = (String)userProfileJSONObject.get("plaats");
	        if(cityText != null)
	            cityEditText.setText(cityText);
        }
        
        if(emailEditText != null)
        {
	        String emailText = (String)userProfileJSONObject.get("email");
	        if(emailText != null)
	            emailEditText.setText(emailText);
        }
        
        // The stored country is a display name. When it is not in the current list, for example a
        // name stored while the device used another language, the same placeholder logic as in
        // onCreate is used.
        String country = (String)userProfileJSONObject.get("country");
        if(country != null)
        {
        	Log.e("test", country);
        	if(adapter.getPosition(country) != -1)
        		spinner.setSelection(adapter.getPosition(country));
        	else{
        		countries.add(getString(R.string.country_not_set));
            	final int countriesSize = countries.size();
            	spinner.setSelection(countriesSize - 1);
            	
            	countryIsNotSetIsActive = true;
            	
            	spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				        if(countriesSize == countries.size() && position == countriesSize - 1) {
				                // country not set is still the last item and selected: it stays until another country is chosen
				        }                           
				        else{
				        	if(countries.remove(getString(R.string.country_not_set))) adapter.notifyDataSetChanged();
				        	countryIsNotSetIsActive = false;    
				        	
				        	ImageView noCountryError = (ImageView) findViewById(R.id.noCountryError); 
							noCountryError.setVisibility(View.GONE);
				        }
				    }

				    public void onNothingSelected(AdapterView<?> parent) {
				    }
				});	            	
        	}

        }
        
        // Registered users change their password through the buttons instead of the fields
        if(isRegistered)
        {
        	// Registered users never see the password fields, so isValid and editedUserInfo rely
        	// on the password held in the stored profile.
        	Button changePassword = (Button) findViewById(R.id.changePasswordButton);
        	Button forgotPassword = (Button) findViewById(R.id.forgotPasswordButton);

        	passwordEditText.setVisibility(View.GONE);
        	confirmPasswordEditText.setVisibility(View.GONE);
        	changePassword.setVisibility(View.VISIBLE);
        	forgotPassword.setVisibility(View.VISIBLE);
        }
        
        // The stored radius is a Long and is narrowed by safeLongToInt. For example, 10000 gives
        // progress 16 and 20000 gives progress 18.
        int progress = getProgressByDistance(GlobalPetAlertUtils.safeLongToInt((Long)userProfileJSONObject.get("push_radius")));
        pushRadius.setProgress(progress);
        
        // radius is taken from the stored value, not from the progress, so a stored distance that
        // matches no step is kept exactly as stored.
        radius = GlobalPetAlertUtils.safeLongToInt((Long)userProfileJSONObject.get("push_radius"));

        receive_newsletter.setChecked((Boolean) userProfileJSONObject.get("receives_newsletter"));
	}
	
	/**
	 * Opens ChangePassword with request code 0.
	 */
	public void changePassword(View view) {
		  Intent intent = new Intent(this, ChangePassword.class );
		  startActivityForResult(intent, 0 );
	}
	  
	/**
	 * A password held in the stored profile satisfies both password terms. For a registered user
	 * the hidden fields are both empty and so equal, which means no password error is shown.
	 */
	private boolean isValid(){	
		boolean isValid = false;
		
		String password = null;
		if(userProfileJSONObject != null)
		{
			password = (String)userProfileJSONObject.get("password");
		}
		
        // Register and edit profile has difference validate settings (register will need password), the userProfileJSONObject was saved before so we can check if was registered before (not first time using the app)
        if(    !nameEditText.getText().toString().equals("") && (!passwordEditText.getText().toString().equals("") || password != null)
        	&& (passwordEditText.getText().toString().equals(confirmPasswordEditText.getText().toString()) || password != null) && !adresEditText.getText().toString().equals("")
        	&& !cityEditText.getText().toString().equals("") && !emailEditText.getText().toString().equals("")
        	&& !countryIsNotSetIsActive
      ) {
        	isValid = true;
        }
        else{
        	// Display error messages next to fields
        	
        	if(nameEditText.getText().toString().equals("")) 
        		GlobalPetAlertUtils.setEditTextError(nameEditText,  getString(R.string.empty_inputfield_message));
        	
        	// An empty password is flagged only when no password is stored.
        	if(passwordEditText.getText().toString().equals("") && password == null) 
        		GlobalPetAlertUtils.setEditTextError(passwordEditText,  getString(R.string.empty_inputfield_message));
        	
        	if(adresEditText.getText().toString().equals("")) 
        		GlobalPetAlertUtils.setEditTextError(adresEditText,  getString(R.string.empty_inputfield_message));
        	
        	if(cityEditText.getText().toString().equals("")) 
        		GlobalPetAlertUtils.setEditTextError(cityEditText,  getString(R.string.empty_inputfield_message));
        	
        	if(emailEditText.getText().toString().equals("")) 
        		GlobalPetAlertUtils.setEditTextError(emailEditText,  getString(R.string.empty_inputfield_message));
        	
        	if(countryIsNotSetIsActive)
        	{
        		ImageView noCountryError = (ImageView) findViewById(R.id.noCountryError); 
				noCountryError.setVisibility(View.VISIBLE);
        	}
        	
        	// Checked last, so when the confirmation differs this message replaces any empty-field
        	// error set above on the same field.
        	if(!passwordEditText.getText().toString().equals(confirmPasswordEditText.getText().toString()))
        		GlobalPetAlertUtils.setEditTextError(passwordEditText,  getString(R.string.confirm_password_not_valid));
        }
        
        return isValid;
	}
		
	/**
	 * Runs on the worker thread. It returns false only when the server reported an error and
	 * handleError asked for a retry, and the caller then loops with attempts + 1. It returns true
	 * on success and when giving up.
	 */
	private boolean editedUserInfo(int attempts){
		
		String nickname = nameEditText.getText().toString();
    	String hash = null, password = null;
    	String address = adresEditText.getText().toString();
    	String city = cityEditText.getText().toString();
    	// The display name of the selected country; isValid has already ruled out the placeholder.
    	String country = (String)spinner.getSelectedItem();
    	String email = emailEditText.getText().toString();
    	Long user_id = -1L;
    	JSONObject result = null;
    	
    	// Build data structure, when it's not registered we can't use the changeuserdetails service
    	try {    		    
    		// New users hash the typed password and register. Registered users hash the stored
    		// password and send the session token read fresh from the saved profile data.
    		if(!isRegistered){    		
		    	password = passwordEditText.getText().toString();
		    	hash = GlobalPetAlertUtils.hmacSHA256(password);		    	
		    	
				result = GlobalPetAlertUtils.register(this, nickname, hash, address, city, country, email, receive_newsletter.isChecked(), radius);
    		}
    		else if(isRegistered && userProfileJSONObject != null)
    		{
    			password = (String)userProfileJSONObject.get("password"); 
    			hash = GlobalPetAlertUtils.hmacSHA256(password);
    	    	user_id = (Long) userProfileJSONObject.get("user_id");
    	    	
				result = GlobalPetAlertUtils.changeUserDetails(this, Long.toString(user_id), (String)GlobalPetAlertUtils.getUserProfileData(this).get("session_token"), nickname, hash, null, address, city, country, email, receive_newsletter.isChecked(), radius);
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	Log.e("test", "password set: " + (password != null));
    	
    	if(result != null)
    	{  
	    	// The response object itself becomes the new stored profile, so fields returned by the
	    	// server are kept alongside the form values.
	    	if(result.get("status").toString().equals("ok")){	    			    			    		
	    		// Stored unhashed so that later edits can hash it again in the registered branch.
	    		result.put("password", password);	    	
	    		result.put("nickname", nickname);
	    		result.put("email", email);
	    		result.put("adres", adresEditText.getText().toString());
				result.put("plaats", city);
				result.put("country", country);
				result.put("push_radius", radius);
				result.put("receives_newsletter", receive_newsletter.isChecked());
				// For a new registration, user_id is only present if the response carries it.
				if(isRegistered) result.put("user_id", user_id);
				
		    	GlobalPetAlertUtils.setUserProfileData(result, this);
		    	GlobalPetAlertUtils.setPasswordHashBugStatus(true, this);
		    	profileSaved = true;
	    		
	    		return true;
	    	}
	    	else if(GlobalPetAlertUtils.handleError(this, (Long)result.get("errorcode"), attempts)){
	    		return false;
	    	}
    	}
    	else GlobalPetAlertUtils.handleError(this, null, attempts);
    	
    	return true;
	}
	
	/**
	 * Always returns true and is called once with attempts 0, so there is no retry. It runs on a
	 * worker thread, which is why the toast is posted with runOnUiThread.
	 */
	private boolean forgotPasswordAttempt(int attempts){
		String email = (String)userProfileJSONObject.get("email");
    	
    	JSONObject result = GlobalPetAlertUtils.forgotPassword(this, email);
    	
    	if(result != null)
    	{  
	    	if(result.get("status").toString().equals("ok")){	    			    			    		
	    		runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		                Toast.makeText(EditUserProfileActivity.this, getText(R.string.password_emailed), Toast.LENGTH_LONG).show();
		            }
		        });
	    		
	    		forgotPasswordCompleted = true;
	    	}
	    	else{
	    		GlobalPetAlertUtils.handleError(this, (Long)result.get("errorcode"), attempts);
	    	}
    	}
    	else GlobalPetAlertUtils.handleError(this, null, attempts);
    	
    	return true;
	}
	
    /**
     * After confirmation, the progress dialog is shown on the UI thread and the request runs on a
     * new thread.
     */
    public void forgotPassword(View view) {       
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getText(R.string.alert_text_forgot_password))
               .setTitle(getText(R.string.alert_warning))
               .setCancelable(false)
               .setPositiveButton(getText(R.string.positive_button), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                  		loadingDialog = ProgressDialog.show(EditUserProfileActivity.this, "", "Loading...", true);      
        		    	      		
        		    	Thread t = new Thread( new Runnable() {
        			        public void run() {       		        	
        			        	// Without a connection no request is made, but
        			        	// finishingForgotPassword is still posted so the dialog closes.
        			        	if(GlobalPetAlertUtils.isDataAvailable(EditUserProfileActivity.this))
        			        	{   	        		        			    	
        				        	forgotPasswordAttempt(0);
        			        	}
        			        	
        			        	handler.post(finishingForgotPassword);              		        		
        				    }	          
        		        });       		    	    
        		        t.start();
		               
                   }
               })
               .setNegativeButton(getText(R.string.negative_button), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {    
	    // Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.edituserprofilemenu, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
		{	
		case android.R.id.home:
			// The home button behaves like back and returns no result.
			super.onBackPressed();			
			break;
			
		case R.id.save:
			
			// The dialog is shown before validation and dismissed at once in the invalid branch.
			loadingDialog = ProgressDialog.show(this, "", "Loading...", true);      
	    	      		
	    	if(isValid())
	    	{              		    		
		    	Thread t = new Thread( new Runnable() {
			        public void run() {       		        	
			        	if(GlobalPetAlertUtils.isDataAvailable(EditUserProfileActivity.this))
			        	{   	        		        			    	
				        	// The count of failed attempts is passed to handleError, which decides
				        	// when to stop; the loop has no limit of its own.
				        	int attempts = 0;        				    						    	
				    		
				        	// Retry while the error handler asks for another attempt
				        	while(!editedUserInfo(attempts))
				        	{   						        		
				        		attempts++;
				        	}  
			        	}
			        	
			            // Posted whatever the outcome; editUserProfile checks profileSaved.
			            handler.post(editUserProfile);              		        		
				    }	          
		        });       		    	    
		        t.start();
	    	}
	    	else{
	    		loadingDialog.dismiss();
	    		Toast.makeText(this, getResources().getString(R.string.invalid_profile), Toast.LENGTH_LONG).show();           		
	    	}
	        
			break;
		}
		
		return true;
	}

	/**
	 * Progress 0 to 16 gives 2000 m plus 500 m per step, so progress 4 gives 4000. Progress 17, 18
	 * and 19 jump to 15000, 20000 and 25000. Keep this in line with getDistanceByProgressSeekBar.
	 */
	private String getDistanceStringByProgressSeekBar(int progress){
		int distance = 2000;
		
		if(progress == 17)
			distance = 15000;
		else if(progress == 18)
			distance = 20000;
		else if(progress == 19)
			distance = 25000;
		else
			distance = distance + (progress * 500);  
		
		return GlobalPetAlertUtils.getBeautifiedDistance(distance);
	}
	
	/**
	 * The inverse of the step mapping. Other distances use integer division: 10250 gives (10250 -
	 * 2000) / 500 = 16, and 1000 gives -2, which is clamped to 0.
	 */
	private int getProgressByDistance(int distance){
		int progress = 0;
		
		if(distance == 25000)
			progress = 19;
		else if(distance == 20000)
			progress = 18;
		else if(distance == 15000)
			progress = 17;
		else 
			progress = (distance - 2000) / 500;  
		
		if(progress < 0) progress = 0;
		
		return progress;
	}
	
	/**
	 * Uses the same mapping as getDistanceStringByProgressSeekBar but reads the current seekbar
	 * progress itself. The local radius shadows the field.
	 */
	private int getDistanceByProgressSeekBar(){
		int radius = 2000;
		int progress = pushRadius.getProgress();
		
		if(progress == 17)
			radius = 15000;
		else if(progress == 18)
			radius = 20000;
		else if(progress == 19)
			radius = 25000;
		else
			radius = radius + (progress * 500);  
		
		return radius;
	}



}
