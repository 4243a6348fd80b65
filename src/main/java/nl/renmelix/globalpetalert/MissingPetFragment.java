/*
 * Lets the user report one of their own pets as missing or found. A background thread loads the
 * user's pets into two static lists, split by the pet's found flag, and a pair of toggles picks
 * which list fills the spinner. The last-seen moment is set with a date picker followed by a time
 * picker, both checked against a one-day-ahead limit. The location comes from
 * LocationPickerActivity and is shown as a marker on a map view borrowed from MainActivity, with
 * 0,0 standing for no location chosen. Sending runs in an AsyncTask that posts the report, retries
 * once when handleError allows, and stores the renewed session token in the profile.
 */
package nl.renmelix.globalpetalert;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nl.renmelix.globalpetalert.general.Pet;
import nl.renmelix.globalpetalert.util.GlobalPetAlertUtils;
import nl.renmelix.globalpetalert.util.ImageFetcher;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class MissingPetFragment extends SherlockFragment implements CompoundButton.OnCheckedChangeListener{

	/**
	 * Act as a pair of radio buttons: the checked one is disabled so the user can only switch by
	 * checking the other, and it decides both the spinner list and the report type.
	 */
	private ToggleButton myPetsToggle, foundPetsToggle;
	/**
	 * Static, so they are shared by every instance of this fragment and keep their contents across
	 * fragment recreation; filled by userPets on the loader thread and read on the main thread.
	 */
	private static List<Pet> petsList, foundPetsList;
	private Spinner petsSpinner;
	/**
	 * Null until the spinner reports a selection; initSpinnerView clears it on every list switch.
	 */
	private Pet selectedPet;
	private TextView descriptionTextView, speciesTextView, lastSeenTextView;
	private ImageView imageView, genderSymbol;
	private ProgressDialog loadingDialog;
	private int oldPosition;
	/**
	 * Picked location; 0 for both means none chosen, which keeps the send item disabled and makes
	 * send return null.
	 */
	private double latLocationPickerResult, longLocationPickerResult;
	/**
	 * Owned by MainActivity and only attached here, so onDestroy must detach it again.
	 */
	private MapView map = null;
	private MapOverlays itemizedoverlay;
	private RelativeLayout mainRelLayout;
	private ScrollView scrollview;
	/**
	 * True only while the selected pet passes isChecked; combined with a picked location it
	 * decides whether send is enabled.
	 */
	private boolean isValid;
	/**
	 * Null until onCreateOptionsMenu runs, hence the null checks wherever it is toggled.
	 */
	private MenuItem sendButton;
	private Button lastSeenButton;
	private TimePickerDialog timePickerDialog;
	private DatePickerDialog datePickerDialog;
	/**
	 * Indexed by the zero-based Calendar.MONTH value, so index 0 gives "jan." and 11 gives "dec.".
	 */
	static String[] months = {"jan.", "feb.", "mrt.", "apr.", "mei", "jun.", "jul.", "aug.", "sep.", "okt.", "nov.", "dec."};
	/**
	 * Hold the chosen last-seen moment; they start at the current time and change only after
	 * isValidDate accepts a choice.
	 */
	private int mYear, mMonth, mDay, mhour, mminute;
	static final int DATE_DIALOG_ID = 0;
	static final int TIME_DIALOG_ID = 1;
	private AlertDialog invalidDateAlert;
	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		 // Seeds the last-seen fields with now, so the button label and both pickers open at the
		 // current moment.
		 final Calendar c = Calendar.getInstance();
		 mYear = c.get(Calendar.YEAR);
		 mMonth = c.get(Calendar.MONTH);
		 mDay = c.get(Calendar.DAY_OF_MONTH);
		 mhour = c.get(Calendar.HOUR_OF_DAY);
		 mminute = c.get(Calendar.MINUTE);

		// With a connection the pets load on a worker thread, whose finish posts
		// finishedGettingUserPets.
		if(GlobalPetAlertUtils.isDataAvailable(getActivity())){
			getUserPets();
		} else if (!GlobalPetAlertUtils.isDataAvailable(getActivity())){			
			Toast.makeText(getActivity(), getText(R.string.no_data_connection_available), Toast.LENGTH_LONG).show();
			// Nothing is loaded: the dialog that onCreateView shows is dismissed once it is there.
			handler.post(finishedGettingUserPets);
		}	
		
		// Built once and reused; its OK button reopens the date picker so an out-of-range choice
		// leads straight back to picking.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getText(R.string.invalid_pet_info))
			   .setTitle(getText(R.string.warning_alert_title))
		       .setCancelable(false)
		       .setNeutralButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // Skips creating a second picker while one is already on screen.
		        	   if (datePickerDialog == null || !datePickerDialog.isShowing()) {
		        		    // Create a new instance of DatePickerDialog and show it
		        			datePickerDialog = new DatePickerDialog(getActivity(), mDateSetListener, mYear, mMonth, mDay);
		        			datePickerDialog.show();
		        		}
		           }
		       });
		invalidDateAlert = builder.create();
		
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Stays up until finishedGettingUserPets dismisses it after the pet list arrives or fails
		// to load.
		loadingDialog = ProgressDialog.show(getActivity(), "", "Loading...", true);
		View v = inflater.inflate(R.layout.missingpet, container, false);
		bindReferences(v);
		
		// Same label format as updateDate and updatetime; for day 5, month index 2, hour 9 and
		// minute 7 it reads "5 mrt. <year> 09:07".
		lastSeenButton.setText(new StringBuilder()
		.append(mDay).append(" ")
		.append(months[mMonth]).append(" ")
		.append(mYear).append(" ")
		.append(pad(mhour))
		.append(":").append(pad(mminute)));
		lastSeenButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (datePickerDialog == null || !datePickerDialog.isShowing()) {
					// Create a new instance of DatePickerDialog and show it
					datePickerDialog = new DatePickerDialog(getActivity(), mDateSetListener, mYear, mMonth, mDay);
					datePickerDialog.show();
				}
			}
	    });
		
		RelativeLayout mapLayout = (RelativeLayout) v.findViewById(R.id.mapLayout);
		// The same MapView instance is reused across fragments, and a view can have only one
		// parent, so it is added here and removed in onDestroy.
		map = ((MainActivity)getActivity()).mapView();
		
		mapLayout.addView(map);
		
		JSONObject userData = GlobalPetAlertUtils.getUserProfileData(getActivity());
		// The map starts centred on the position stored in the user profile, not on a picked
		// location.
		double lat = GlobalPetAlertUtils.getDoubleFromString(userData.get("lat").toString());
		double lng = GlobalPetAlertUtils.getDoubleFromString(userData.get("lng").toString());
		
		map.getController().setCenter(getPoint(lat, lng));
		
		mapLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {   
				// Clearing first means a cancelled pick leaves 0,0, so onResume disables send
				// instead of keeping the old location.
				resetLocationPickerResult();
				Intent intent = new Intent(getActivity(), LocationPickerActivity.class );
				startActivityForResult(intent, 555);
			}
		});
		
		myPetsToggle.setOnCheckedChangeListener(this);
		foundPetsToggle.setOnCheckedChangeListener(this);
	
		return v;

	}

	private void bindReferences(View v){
		scrollview = (ScrollView) v.findViewById(R.id.scrollview);
		mainRelLayout = (RelativeLayout) v.findViewById(R.id.mainRelLayout);
		lastSeenTextView = (TextView) v.findViewById(R.id.lastSeenLabel);
		lastSeenButton = (Button) v.findViewById(R.id.lastSeenButton);
		myPetsToggle = (ToggleButton) v.findViewById(R.id.myPetsToggle);
		foundPetsToggle = (ToggleButton) v.findViewById(R.id.foundPetsToggle);
		speciesTextView = (TextView) v.findViewById(R.id.speciesText);
		genderSymbol = (ImageView) v.findViewById(R.id.gender);
		descriptionTextView = (TextView) v.findViewById(R.id.descriptionText);
		imageView = (ImageView) v.findViewById(R.id.petImageView);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {  
		super.onActivityResult(requestCode, resultCode, data);  

		// The request code is not checked, so any OK result carrying lat and lng extras replaces
		// the picked location.
		if(resultCode==Activity.RESULT_OK && data != null) {
			latLocationPickerResult = data.getDoubleExtra("lat", 0);
			longLocationPickerResult = data.getDoubleExtra("lng", 0);
		} 
	}
	
	private void initSpinnerView(final List<Pet> pets){

		// Skipped when the fragment is no longer attached, since the runnable that calls this can
		// arrive after detach and getView would then be unusable.
		if(isAdded()){
			selectedPet = null;
			// Send stays disabled until a pet of this list is selected
			isValid = false;
			if (sendButton != null) {
				sendButton.setEnabled(false);
			}
			petsSpinner = (Spinner) getView().findViewById(R.id.petsSpinner);
			if (petsSpinner != null) {
				// A new adapter is made on every call because PetsAdapter ignores data set
				// observers and cannot be told about list changes.
				PetsAdapter petsAdapter = new PetsAdapter(pets);
				petsSpinner.setAdapter(petsAdapter);
				petsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
						//check if spinner returns no valid index -1
						if(petsSpinner.getSelectedItemPosition() != -1){
							selectedPet = pets.get(petsSpinner.getSelectedItemPosition());
							isValid = true;
							
							// An unchecked pet triggers a warning and keeps send disabled even
							// with a location set.
							if(!selectedPet.isChecked()){
								GlobalPetAlertUtils.invalidPetAlert(getActivity());
								isValid = false;
							}
							// Send needs both a checked pet and a location other than 0,0.
							if(isValid && (latLocationPickerResult != 0 || longLocationPickerResult != 0)){
								sendButton.setEnabled(true);	
							} else {
								sendButton.setEnabled(false);	
							}
							
							oldPosition = petsSpinner.getSelectedItemPosition();
							initPetInfo();
						}
					}

					public void onNothingSelected(AdapterView parent) {

					}
				});
			}

			Intent intent = getActivity().getIntent();
			// When started with a "position" extra, the spinner is preselected at that list index.
			if(intent.getIntExtra("position", -1) != -1){
				// setSelection makes the spinner call onItemSelected, which fills selectedPet and
				// the pet details.
				petsSpinner.setSelection(intent.getIntExtra("position", 0));
			}
			// At this point selectedPet is still null, so this only clears the details until the
			// listener fires.
			initPetInfo();			
		}

	}
	
	/**
	 * Runs the network load off the main thread; the list is handed to the UI through handler.
	 */
	public void getUserPets(){
		Thread t = new Thread() {
			public void run() {
				int attempts = 0;
				// userPets returns false only when handleError asks for another try, so the loop
				// repeats with a higher attempt count until it returns true.
				while(!userPets(attempts)){
					attempts++;
				}

				handler.post(finishedGettingUserPets);
			}
		};
		t.start();
	}	
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Calendar date = Calendar.getInstance();
			// The chosen day is tested at 00:00, so any day up to tomorrow passes isValidDate.
			date.set(year, monthOfYear, dayOfMonth,0, 0);    	
			if(isValidDate(date)){
				mYear = year;
				mMonth = monthOfYear;
				mDay = dayOfMonth;
				// Accepting a date opens the time picker through updateDate, so date and time are
				// always picked in that order.
				updateDate();
			} else {
				invalidDateAlert.show();
			}
		}
	};
	
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			Calendar date = Calendar.getInstance();
			// Combines the stored date with the new time before checking, so a time that would put
			// today's moment past the limit is refused.
			date.set(mYear, mMonth, mDay, hourOfDay, minute);  
			if(isValidDate(date)){
				mhour = hourOfDay;
				mminute = minute;
				updatetime();
			} else {
				invalidDateAlert.show();
			}
		}
	};
	
	/**
	 * Clears the details of the previous pet so nothing stale remains when the new pet lacks an
	 * image, gender or species.
	 */
	private void resetPetInfo(){
		imageView.setImageResource(R.drawable.empty_photo);
		genderSymbol.setImageBitmap(null);
		descriptionTextView.setText("");
		speciesTextView.setText("");
	}
	
	/**
	 * Fills image, gender symbol, species and description from selectedPet; with no selection it
	 * leaves the cleared state from resetPetInfo.
	 */
	private void initPetInfo(){
		resetPetInfo();

		if(selectedPet != null){
			int mImageSize = getResources().getDimensionPixelSize(R.dimen.image_size);
			ImageFetcher mImageFetcher = GlobalPetAlertUtils.getImageFetcher(getActivity(), mImageSize, getActivity().getSupportFragmentManager());	
			
			String imageUrl = selectedPet.getImage_url();
			
			// Spaces are encoded as %20 before loading, for example "my cat.jpg" becomes
			// "my%20cat.jpg".
			if(imageUrl != null && imageUrl.contains(" ")){
				try {
					imageUrl = imageUrl.replace(" ", "%20");
					mImageFetcher.loadImage(imageUrl, imageView);
				} catch (Exception e){
					e.printStackTrace();
				}
			} else if(imageUrl != null){
				mImageFetcher.loadImage(imageUrl, imageView);
			} else if (imageUrl == null) {
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.empty_photo));
			}
			
			// A gender other than these three leaves the symbol empty from resetPetInfo.
			if (selectedPet.getGender().equals("male")) {
				genderSymbol.setImageResource(R.drawable.male_symbol);
			} else if (selectedPet.getGender().equals("female")) {
				genderSymbol.setImageResource(R.drawable.female_symbol);
			}  else if (selectedPet.getGender().equals("unknown")) {
				genderSymbol.setImageResource(R.drawable.unknown_animal);
			}
			
			if (speciesTextView != null) {
				Map<String, String> species = GlobalPetAlertUtils.getSpecies(getActivity());
				if(species != null){
					// Scans every species entry; the last one whose key equals the pet's type key
					// sets the text, and no match leaves it empty.
					Iterator<Map.Entry<String, String>> it = species.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<String, String> pairs = it.next();
						if (selectedPet.getType_key().equals(pairs.getKey())) {
							String specie = pairs.getValue();
							speciesTextView.setText(specie);
						}
					}
				}
			}
			
			if (descriptionTextView != null) {
				if (selectedPet.getDescription() != null) {
					descriptionTextView.setText(selectedPet.getDescription());
				} else {
					descriptionTextView.setText("");
				}

			}

		}
	}
	
	/**
	 * Called after a valid date is set; refreshes the label and then opens the time picker unless
	 * one is already showing.
	 */
	private void updateDate() {
		
		lastSeenButton.setText(new StringBuilder()
		.append(mDay).append(" ")
		.append(months[mMonth]).append(" ")
		.append(mYear).append(" ")
		.append(pad(mhour))
		.append(":").append(pad(mminute)));
	
		if (timePickerDialog == null || !timePickerDialog.isShowing()) {
			 // Create a new instance of TimePickerDialog and show it
			 timePickerDialog = new TimePickerDialog(getActivity(), mTimeSetListener, mhour, mminute, false);
			 timePickerDialog.show();	
		}
	}
	
	public void updatetime(){

		lastSeenButton.setText(new StringBuilder()
				.append(mDay).append(" ")
				.append(months[mMonth]).append(" ")
				.append(mYear).append(" ")
				.append(pad(mhour))
				.append(":").append(pad(mminute)));
	}
	
	/**
	 * Pads to two digits, for example 7 gives "07" and 12 stays "12".
	 */
	private static String pad(int c) {
		return c >= 10 ? String.valueOf(c) : "0" + String.valueOf(c);
	}
	
	/**
	 * Accepts any moment earlier than exactly one day from now; if it is now 14:00, tomorrow at
	 * 13:59 passes and tomorrow at 14:00 fails.
	 */
	private boolean isValidDate(Calendar date) {
		Calendar currentDate = Calendar.getInstance();
		currentDate.add(Calendar.DATE, 1);
		return date.before(currentDate);          
	}
	
	/**
	 * Builds the report from the profile and the form and returns the server reply, or null when
	 * the profile or any required value is missing.
	 */
	private JSONObject send(int attempts){
		JSONObject userProfileJSONObject = GlobalPetAlertUtils.getUserProfileData(getActivity());
		if(userProfileJSONObject != null){
			
			Long user_id = (Long) userProfileJSONObject.get("user_id");
			String session_token = (String) userProfileJSONObject.get("session_token");
			String password = null;
			
			String pet_id = selectedPet.getPet_id();
			String type;
			// The checked toggle sets the report type: "missing" for the user's own pets, "found"
			// for the found list.
			if (myPetsToggle.isChecked()) {
				type = "missing";
			} else {
				type = "found";
			}
			// This Date constructor counts years from 1900, hence the subtraction; the formatted
			// result looks like "yyyy-MM-dd HH:mm:ss" with seconds always 00.
			Date date = new Date(mYear - 1900, mMonth, mDay, mhour, mminute);
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String dateStr = fmt.format(date);
			
			String lat = null, lng = null;
			// Only a real location is sent; with 0,0 lat and lng stay null and the check below
			// makes send return null.
			if(! (latLocationPickerResult == 0 && longLocationPickerResult == 0)){
				lat =  Double.toString(latLocationPickerResult);
				lng = Double.toString(longLocationPickerResult);
			} 
			
			try {
				password = GlobalPetAlertUtils.hmacSHA256((String) userProfileJSONObject.get("password"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if(user_id != null && session_token != null && password != null && pet_id != null && lat != null && lng != null){
				return GlobalPetAlertUtils.addMissingPet(getActivity(), Long.toString(user_id), password ,session_token, pet_id, type, dateStr, lat, lng);
			}			
		}
		return null;
	}
	
	public void finish(View view){
		getActivity().finish();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Runs after returning from LocationPickerActivity, so a picked location shows its marker
		// and can enable send at once.
		if(latLocationPickerResult != 0 || longLocationPickerResult != 0) {

			Drawable drawable = getResources().getDrawable(R.drawable.marker);
			// A fresh overlay each time keeps markers from earlier resumes from piling up.
			itemizedoverlay = new MapOverlays(getActivity(), drawable);
			
			Log.e("test", "lat:"+latLocationPickerResult + " long:" + longLocationPickerResult);
			createMarker(latLocationPickerResult, longLocationPickerResult);
			
			if(sendButton != null && isValid){
				sendButton.setEnabled(true);
			}	
		} else {
			if(sendButton != null){
				sendButton.setEnabled(false);
			}	
		}
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onDestroy() {
		// Detaching the shared MapView lets MainActivity hand it to a later fragment without the
		// one-parent error.
		RelativeLayout parentView = (RelativeLayout) map.getParent();
		parentView.removeView(map);
		super.onDestroy();
	}
	
	private void resetLocationPickerResult(){
		latLocationPickerResult = 0;
		longLocationPickerResult = 0;
	}
	
	private GeoPoint getPoint(double lat, double lon) {
		// GeoPoint takes microdegrees, so 52.37 becomes 52370000; the cast truncates any remaining
		// fraction.
		return(new GeoPoint((int)(lat*1000000.0), (int)(lon*1000000.0)));
	}
	
	/**
	 * Bound to the looper of the thread that builds the fragment, so runnables posted from the
	 * loader thread run there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
		}
	};

	/**
	 * Fills the spinner from the list that matches the checked toggle and ends the loading dialog;
	 * it also runs when nothing was loaded, in which case the list may be null and the spinner
	 * shows no items.
	 */
	final Runnable finishedGettingUserPets = new Runnable() {
		public void run() {
			if(myPetsToggle.isChecked()){
				initSpinnerView(petsList);
			} else {
				initSpinnerView(foundPetsList);
			}	
			loadingDialog.dismiss();
		}
	};

	/**
	 * Returns true when done, including when the profile or the reply is null, and false only when
	 * handleError asks for another attempt.
	 */
	private boolean userPets(int attempts){
		JSONObject userProfileJSONObject = GlobalPetAlertUtils.getUserProfileData(getActivity());
		if(userProfileJSONObject != null){
			Long user_id, errorcode;
			JSONObject result;

			user_id = (Long) userProfileJSONObject.get("user_id");
			String session_token = (String) userProfileJSONObject.get("session_token");
			String password = null;
			try {
				password = GlobalPetAlertUtils.hmacSHA256((String) userProfileJSONObject.get("password"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			result = GlobalPetAlertUtils.userPets(getActivity(), Long.toString(user_id), session_token, password);	

			if(result != null){
				// On success the server sends a renewed session token, which must be saved for the
				// next call.
				if(result.get("status").equals("ok")){
					userProfileJSONObject.put("session_token", result.get("session_token"));
					GlobalPetAlertUtils.setUserProfileData(userProfileJSONObject, getActivity());

					// A fresh pet list invalidates any earlier location and marker, on the main thread.
					handler.post(new Runnable() {
						public void run() {
							resetLocationPickerResult();

							if (map != null) {
								map.getOverlays().clear();
							}
						}
					});

					if(result.containsKey("pets")){
						JSONArray petsJSONArray = (JSONArray) result.get("pets");
						// Both lists are replaced only when the reply has a "pets" key; otherwise
						// they keep their earlier contents.
						foundPetsList = new ArrayList<Pet>();
						petsList = new ArrayList<Pet>();

						if (petsJSONArray != null && petsJSONArray.size()>0) {
							for (Object n : petsJSONArray) {
								JSONObject petData = (JSONObject)n;
								Pet pet = new Pet(petData, user_id.toString());	
								
								// Each pet goes to exactly one list depending on its found flag.
								if(pet.isFound()) {
									foundPetsList.add(pet);
								} else {
									petsList.add(pet);
								}					
							}

						} 
					}

				} else {
					errorcode = (Long) result.get("errorcode");

					boolean mustReturn = GlobalPetAlertUtils.handleError(getActivity(), errorcode, attempts);
					if(mustReturn){
						return false;
					}
				}
			}
		}
		return true;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecking the other toggle fires this listener again with isChecked false, which
		// matches neither branch and does nothing.
		if(buttonView.equals(myPetsToggle) && isChecked) {
			initSpinnerView(petsList);	
			lastSeenTextView.setText(R.string.last_seen_label);
			foundPetsToggle.setChecked(false);
			myPetsToggle.setEnabled(false);
			foundPetsToggle.setEnabled(true);
			
		} else if(buttonView.equals(foundPetsToggle) && isChecked) {
			initSpinnerView(foundPetsList);	
			lastSeenTextView.setText(R.string.found_on);
			myPetsToggle.setChecked(false);
			myPetsToggle.setEnabled(true);
			foundPetsToggle.setEnabled(false);
		}
	}

	/**
	 * Shows at most one marker: all overlays are cleared before the new item is added and the map
	 * pans to it.
	 */
	private void createMarker(double latitude, double longitude){   	
		map.getOverlays().clear();	

		GeoPoint p = GlobalPetAlertUtils.getPoint(latitude, longitude);	

		OverlayItem overlayitem = new OverlayItem(p, "", "");
		itemizedoverlay.addOverlay(overlayitem);

		if(itemizedoverlay.size() > 0)
		{
			map.getOverlays().add(itemizedoverlay); 
			map.getController().animateTo(p); 
		}
	}
	
	/**
	 * Send starts disabled; onResume and the spinner listener enable it once a checked pet and a
	 * location are both present.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.missingpetmenu, menu);
		sendButton = menu.findItem(R.id.send);
		sendButton.setEnabled(false);
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.send:
			// The report is sent in the background so the network call stays off the main thread.
			new addMissingPetAsyncTask().execute("");
			break;
	
		default:
			break;
		}
		// Returns true for every item, so no selection is passed on.
		return true;
	}
	
	/**
	 * Shows a loading dialog, sends the report once or twice, and shows a confirmation only on
	 * success.
	 */
	private class addMissingPetAsyncTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Replaces the loadingDialog field, so the dialog from onCreateView must already be
			// dismissed by then.
			loadingDialog = ProgressDialog.show(getActivity(), "", "Loading...", true);
		}

		@Override
		protected String doInBackground(String... params) {

			if(GlobalPetAlertUtils.isDataAvailable(getActivity())){
				
				JSONObject result;
				Long errorcode;

				JSONObject userProfileJSONObject = GlobalPetAlertUtils.getUserProfileData(getActivity());
				
				int attempts = 0;
				// The first try uses attempt 0, so handleError can tell it from the retry.
				result = send(attempts);

				if(result != null){
					if(result.get("status").equals("ok")){
						userProfileJSONObject.put("session_token", result.get("session_token"));
						GlobalPetAlertUtils.setUserProfileData(userProfileJSONObject, getActivity());
						return "Executed";
					} else {
						errorcode = (Long) result.get("errorcode");
						// A true result allows exactly one more try with attempt 1; the result of
						// the second try is not retried.
						boolean repeatable = GlobalPetAlertUtils.handleError(getActivity(), errorcode, attempts);
						if (repeatable) {
							attempts++;
							result = send(attempts);
							if(result != null){
								if(result.get("status").equals("ok")){
									userProfileJSONObject.put("session_token", result.get("session_token"));
									GlobalPetAlertUtils.setUserProfileData(userProfileJSONObject, getActivity());
									return "Executed";
								} else {
									errorcode = (Long) result.get("errorcode");
									GlobalPetAlertUtils.handleError(getActivity(), errorcode, attempts);
								}
							} 
						}						
					}
				}		
			} 
			// Also returned when no connection is available, in which case nothing is sent.
			return "error";
		}

		@Override
		protected void onPostExecute(String result){
			loadingDialog.dismiss();
				
				// Only success shows a dialog here; on an error the user sees only what
				// handleError showed.
				if(result.equals("Executed")){
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(getResources().getString(R.string.sent_alert_text))
					.setCancelable(false)
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
		}
	}

	/**
	 * Builds each row from scratch and ignores convertView and observers, so a new list needs a
	 * new adapter.
	 */
	private class PetsAdapter implements SpinnerAdapter{
		List<Pet> pets;  

		public PetsAdapter (List<Pet> pets){
			this.pets = pets;
		}

		public int getCount() {
			// A list that was never loaded counts as empty, so the spinner shows no rows.
			return pets == null ? 0 : pets.size();
		}

		public Object getItem(int position) {
			return pets.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public int getItemViewType(int position) {
			return 0;
		}
		/**
		 * Uses the pet's name when not empty, otherwise the species name for its type key,
		 * otherwise null.
		 */
		private String getTitle(Pet pet){
			String title = null;
			if (!(pet.getName() == null) && !pet.getName().equals("")) {
				title = pet.getName();
			} else { 
				Map<String, String> species = GlobalPetAlertUtils.getSpecies(getActivity());
				if(species != null){
					Iterator<Map.Entry<String, String>> it = species.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<String, String> pairs = it.next();
						if (pet.getType_key().equals(pairs.getKey())) {
							title = pairs.getValue();
						}
					}
				} else {
					return title;
				}
			} 
			return title;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView v = new TextView(getActivity());
			v.setTextColor(Color.BLACK);
			v.setText(getTitle(pets.get(position)));
			return v;
		}

		public View getListView(int position, View convertView, ViewGroup parent) {
			TextView v = new TextView(getActivity());
			v.setTextColor(Color.BLACK);
			v.setText(getTitle(pets.get(position)));
			v.setHeight(GlobalPetAlertUtils.convertDipsToPixels(getActivity(), 50));
			v.setGravity(Gravity.CENTER_VERTICAL);
			v.setTextSize(16);
			v.setPadding(5, 0, 0, 0);

			return v;
		}

		public int getViewTypeCount() {
			return 1;
		}

		public boolean hasStableIds() {
			return false;
		}

		/**
		 * Always reports non-empty, even when getCount is 0.
		 */
		public boolean isEmpty() {
			return false;
		}

		public void registerDataSetObserver(DataSetObserver observer) {		
		}

		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

		/**
		 * Dropdown rows come from getListView, which adds a 50 dp height, centred text and left
		 * padding to the plain row.
		 */
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			return getListView(position, convertView, parent);
		}	
	}
}
