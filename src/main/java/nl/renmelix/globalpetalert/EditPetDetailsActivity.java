/*
 * Lets the user create or edit one pet record and either save it to the server and the local pet
 * list, or remove it from both. onCreate fills the form from the "petJSON" extra and the species
 * map, while the image is replaced through a camera or gallery pick followed by a square crop.
 * Saving and removal each run on a background thread that retries the server call until it reports
 * done. They then post a Runnable through handler that dismisses the progress dialog and closes
 * the screen only if the matching petSaved or petRemoved flag was set. The caller receives
 * RESULT_OK with the updated JSON, DELETE_PET, or RESULT_CANCELED.
 */
package nl.renmelix.globalpetalert;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import nl.renmelix.globalpetalert.util.Callbacks;
import nl.renmelix.globalpetalert.util.GlobalPetAlertUtils;
import nl.renmelix.globalpetalert.util.ImageFetcher;
import nl.renmelix.globalpetalert.util.IntentUtilities;
import nl.renmelix.globalpetalert.util.MyCallback;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class EditPetDetailsActivity extends SherlockFragmentActivity {
	/**
	 * The pet being edited; it is never null after onCreate, collects the form values in save, and
	 * is returned as the "petJSON" result.
	 */
	JSONObject petJSONObject;
	public final static int DELETE_PET = 999;
	public final static int EDIT_PET = 999;

	private EditText descriptionEditText;
	private EditText nameEditText;
	private RadioButton femaleRadio;
	private RadioButton maleRadio;
	private RadioButton unknownRadio;
	/**
	 * A value of 1 makes the name optional in isValid and is sent as isFound=1; any other value
	 * sends 0. It stays 0 when the intent has no "petType" extra.
	 */
	private int petType;
	private ProgressDialog loadingDialog;
	private Spinner speciesSpinner;
	private JSONArray speciesJSONArray;
	/**
	 * Set only by a completed crop; save uploads it, and a null bitmap leaves the pet's image
	 * unchanged because no file path is sent.
	 */
	private Bitmap imgBitmap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editpetdetails);

		// Show the Up button in the action bar.
		getSupportActionBar().setTitle(getText(R.string.petDetails_title));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Intent intent = getIntent();
		// The default of 2 is used only if the extra exists but is not an int.
		if (intent.hasExtra("petType"))
			this.petType = intent.getIntExtra("petType", 2);
		if (intent.hasExtra("petJSON"))
			petJSONObject = (JSONObject) JSONValue.parse(intent.getStringExtra("petJSON"));
		if (petJSONObject == null)
			petJSONObject = new JSONObject();

		// Index of this pet in the stored pet list, or -1 for a new pet; it decides between
		// replacing and appending when saving, and which entry removal deletes.
		position = intent.getIntExtra("position", -1);

		speciesJSONArray = new JSONArray();
		Map<String, String> species = GlobalPetAlertUtils.getSpecies(this);
		String type_key = null;
		// Index of the stored type_key in the map's iteration order, e.g. entries dog, cat, bird
		// with type_key "cat" give 1; with no match it stays 0, the first species.
		int spinnerPosition = 0;
		if (petJSONObject.get("type_key") != null) {
			type_key = (String) petJSONObject.get("type_key");
		}
		if (species != null) {
			Iterator it = species.entrySet().iterator();
			int i = 0;
			while (it.hasNext()) {
				Map.Entry pairs = (Map.Entry) it.next();
				JSONObject specie = new JSONObject();
				specie.put("type_key", pairs.getKey());
				specie.put("value", pairs.getValue());
				if (type_key != null) {
					if (type_key.equals(pairs.getKey())) {
						spinnerPosition = i;
					}
				}
				speciesJSONArray.add(specie);
				i++;
			}
		}

		speciesSpinner = (Spinner) findViewById(R.id.speciesSpinner);

		if (speciesSpinner != null) {

			SpeciesAdapter speciesAdapter = new SpeciesAdapter(speciesJSONArray);
			speciesSpinner.setAdapter(speciesAdapter);
			speciesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				}

				@Override
				public void onNothingSelected(AdapterView parent) {

				}

			});
		}

		// Must run after setAdapter so the index refers to the speciesJSONArray entries built
		// above.
		speciesSpinner.setSelection(spinnerPosition);

		maleRadio = (RadioButton) findViewById(R.id.radio1);
		femaleRadio = (RadioButton) findViewById(R.id.radio2);
		unknownRadio = (RadioButton) findViewById(R.id.radio3);

		// The stored gender is pre-checked. A new pet leaves the radio buttons as the layout sets
		// them.
		if (petJSONObject.get("gender") != null) {
			if (petJSONObject.get("gender").equals("female"))
				femaleRadio.setChecked(true);
			else if (petJSONObject.get("gender").equals("male"))
				maleRadio.setChecked(true);
			else if (petJSONObject.get("gender").equals("unknown"))
				unknownRadio.setChecked(true);
		}

		nameEditText = (EditText) findViewById(R.id.nameEditText);

		if (nameEditText != null) {
			String nameText = (String) petJSONObject.get("name");
			if (nameText != null)
				nameEditText.setText(nameText);
		}

		descriptionEditText = (EditText) findViewById(R.id.descriptionEditText);

		if (descriptionEditText != null) {
			// Caps the description at 300 characters as it is typed.
			descriptionEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(300) });
			String descriptionText = (String) petJSONObject.get("description");
			if (descriptionText != null)
				descriptionEditText.setText(descriptionText);
		}

		ImageView petImageView = (ImageView) findViewById(R.id.petImageView);

		if (petImageView != null) {
			int mImageSize = getResources().getDimensionPixelSize(R.dimen.image_size);
			ImageFetcher mImageFetcher = GlobalPetAlertUtils.getImageFetcher(this, mImageSize, getSupportFragmentManager());
			String imageUrl = (String) petJSONObject.get("image_url");

			// Spaces are escaped as %20 before loading, e.g. "my pet.jpg" becomes "my%20pet.jpg".
			if (imageUrl != null && imageUrl.contains(" ")) {
				try {
					imageUrl = imageUrl.replace(" ", "%20");
					mImageFetcher.loadImage(imageUrl, petImageView);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (imageUrl != null) {

				mImageFetcher.loadImage(imageUrl, petImageView);
			} else {
				// With no stored image URL, the "select image" label is shown instead.
				TextView addPictureLabel = (TextView) findViewById(R.id.select_image);
				addPictureLabel.setVisibility(View.VISIBLE);
			}
			petImageView.setFocusable(true);
			// A long press on the image opens the menu built in onCreateContextMenu.
			registerForContextMenu(petImageView); // register the image view for a context menu
		}

	}

	private static final int PICK_FROM_CAMERA = 1;
	private static final int PICK_FROM_GALLERY = 2;
	private static final int RESULT_FROM_CROPIMAGE = 3;
	/**
	 * These two request codes route results in onActivityResult; they must differ from each other.
	 */
	private final int requestCodePickGalleryCamera = 998;
	private final int requestCodeImageCrop = 999;
	private boolean cropIntentRunning;
	private ProgressDialog progressDialog;

	private Uri mImageCaptureUri;
	private Uri imgUri;
	/**
	 * Kept so that, when the camera returns no data, the photo can be read from its outputFile.
	 */
	private IntentUtilities.ExtraOutputIntent cameraIntent;
	private IntentUtilities.ExtraOutputIntent cropIntent;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled or failed pick or crop leaves the current image and imgBitmap as they were.
		if (resultCode != RESULT_OK) {
			return;
		}
		String destinationDir;
		switch (requestCode) {
		case requestCodePickGalleryCamera: // returning from get gallery/camera
			destinationDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
			// No data URI means the camera wrote the photo straight to cameraIntent.outputFile, so
			// that file is cropped directly.
			if (data == null || data.getData() == null) // image path returned
														// from camera
			{
				Log.e("start ", "cropIntent");
				imgUri = Uri.fromFile(cameraIntent.outputFile);
				// Requests a 615 by 615 crop with a 1:1 aspect ratio, written to a temporary file
				// under the "GlobalPetAlert" name; the crop result arrives under
				// requestCodeImageCrop.
				cropIntent = IntentUtilities.getCropIntent(EditPetDetailsActivity.this, imgUri, "GlobalPetAlert", "globalPetAlertCropTempPhoto.jpg", true, 615, 615, 1, 1);
				startActivityForResult(cropIntent.intent, requestCodeImageCrop);
				cropIntentRunning = true;
			} else { // image path returned from gallery
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage("Loading...");
				progressDialog.show();

				// A gallery URI is first resolved to a real file path asynchronously; the callback
				// may run off the UI thread, so its work is moved onto it with runOnUiThread.
				MyCallback myCallback = new MyCallback();
				myCallback.callback = new Callbacks() {
					@Override
					public void result(final String sourcePath) {
						EditPetDetailsActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								progressDialog.hide();
								if (sourcePath == null) {
									Toast.makeText(EditPetDetailsActivity.this, "error", Toast.LENGTH_LONG).show();
								} else {
									try {
										// The picked image is copied into the public Pictures
										// directory before cropping; a null path or a failed copy
										// shows an "error" toast and no crop is started.
										File copyFile = GlobalPetAlertUtils.copyFile(sourcePath, destinationDir, "globalPetAlertTempPhoto.jpg");
										imgUri = Uri.fromFile(copyFile);
										Log.e("start ", "cropIntent");
										cropIntent = IntentUtilities.getCropIntent(EditPetDetailsActivity.this, imgUri, "GlobalPetAlert", "globalPetAlertCropTempPhoto.jpg", true, 615, 615, 1,
												1);
										startActivityForResult(cropIntent.intent, requestCodeImageCrop);
										cropIntentRunning = true;

									} catch (IOException e) {
										e.printStackTrace();
										Toast.makeText(EditPetDetailsActivity.this, "error", Toast.LENGTH_LONG).show();
									}
								}
							}
						});
					}
				};
				GlobalPetAlertUtils.getRealPathFromURI(EditPetDetailsActivity.this.getContentResolver(), EditPetDetailsActivity.this.getCacheDir(), data.getData(), myCallback.callback);
			}
			break;
		case requestCodeImageCrop: // returning from crop image
			try {
				// Reads the cropped file named by the crop intent that was just started, so
				// cropIntent must have been set by one of the two branches above.
				imgUri = Uri.fromFile(cropIntent.outputFile);
				// The bitmap is kept for the next save and shown in place of the old image; the
				// "no image" marker and the "select image" label are hidden.
				imgBitmap = MediaStore.Images.Media.getBitmap(EditPetDetailsActivity.this.getContentResolver(), imgUri);

				ImageView noImageError = (ImageView) findViewById(R.id.noImageError);
				noImageError.setVisibility(View.GONE);

				ImageView imageView = (ImageView) findViewById(R.id.petImageView);
				if (imgBitmap != null && imageView != null) {
					imageView.setImageBitmap(imgBitmap);
					TextView addPictureLabel = (TextView) findViewById(R.id.select_image);
					addPictureLabel.setVisibility(View.GONE);
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			break;

		default: // not expected any other request codes
			break;
		}

	}

	/**
	 * Description is always required and name is required unless petType is 1, but the name error
	 * marker is drawn only when petType is 2; any failure returns false after marking the fields.
	 */
	private boolean isValid() {
		if (descriptionEditText.getText().toString().equals("") || (nameEditText.getText().toString().equals("") && petType != 1)) {
			if (nameEditText.getText().toString().equals("") && petType == 2) {
				GlobalPetAlertUtils.setEditTextError(nameEditText, getString(R.string.empty_inputfield_message));
			}
			if (descriptionEditText.getText().toString().equals("")) {
				GlobalPetAlertUtils.setEditTextError(descriptionEditText, getString(R.string.empty_inputfield_message));
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Saves the pet remotely and then in local storage. It returns false only when handleError
	 * asks for another attempt. It also returns true when the profile, credentials or response are
	 * missing, which ends the caller's retry loop; petSaved then stays false.
	 */
	private boolean editedPetsDetail(JSONObject petJSON, int attempts, Bitmap img) {
		String filePath = null;
		String name = (String) petJSON.get("name");
		String description = (String) petJSON.get("description");
		String species = (String) petJSON.get("type_key");
		String gender = (String) petJSON.get("gender");
		if (img != null) {
			Random r1 = new Random();
			int random = r1.nextInt(99999);
			// The upload file name is the URL-encoded name plus a random number from 0 to 99998
			// with every non-alphanumeric character removed, e.g. "Rex Jr" and 42 give "Rex+Jr42"
			// and then RexJr42.jpg.
			String filename = URLEncoder.encode(name) + Integer.toString(random);

			filename = filename.replaceAll("[^A-Za-z0-9]", "");
			filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/nl.renmelix.globalpetalert/cache/" + filename + ".jpg";
			GlobalPetAlertUtils.saveImage(img, filePath);
			petJSON.put("filePath", filePath);
		}
		JSONObject result = null;
		// The stored pet list, or a new empty one, receives the saved pet once the server accepts
		// it.
		JSONArray petsJSONArray = GlobalPetAlertUtils.getPetsData(this);
		if (petsJSONArray == null) {
			petsJSONArray = new JSONArray();
		}
		JSONObject userProfileJSONObject = GlobalPetAlertUtils.getUserProfileData(this);

		if (userProfileJSONObject != null) {

			Long user_id = (Long) userProfileJSONObject.get("user_id");
			String session_token = (String) userProfileJSONObject.get("session_token");
			String password = null;
			int isFound = 0;
			// The server receives isFound as an int flag derived from petType.
			if (petType == 1)
				isFound = 1;
			else
				isFound = 0;
			try {
				// The stored password is sent only as its HMAC-SHA256 value; if hashing throws,
				// password stays null and no request is made.
				password = GlobalPetAlertUtils.hmacSHA256((String) userProfileJSONObject.get("password"));
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (user_id != null && session_token != null && password != null) {
				// A pet_id already in the JSON means an existing server record, which is edited;
				// otherwise a new pet is added.
				if (petJSON.containsKey("pet_id"))
					result = GlobalPetAlertUtils.editPet(EditPetDetailsActivity.this, filePath, Long.toString(user_id), session_token, password, name, species, description, isFound, gender,
							(String) petJSON.get("pet_id"));
				else
					result = GlobalPetAlertUtils.addNewPet(EditPetDetailsActivity.this, filePath, Long.toString(user_id), session_token, password, name, species, isFound, description, gender);
				if (result != null) {
					if (result.get("status").equals("ok")) {

						// A new pet takes its id and image URLs from the response, so the returned
						// JSON can be edited or removed later.
						if (!petJSON.containsKey("pet_id")) {
							petJSON.put("pet_id", result.get("pet_id"));
							petJSON.put("image_url", result.get("image_url"));
							petJSON.put("thumb_url", result.get("thumb_url"));
						}
						// An existing list entry is replaced in place; a new pet is appended to
						// the end.
						if (position != -1 && petJSON != null)
							petsJSONArray.set(position, petJSON);
						else if (petJSON != null) {
							petsJSONArray.add(petJSON);
						}

						GlobalPetAlertUtils.setPetsData(petsJSONArray, EditPetDetailsActivity.this);
						// The response's session_token replaces the stored one so the next request
						// uses it.
						userProfileJSONObject.put("session_token", result.get("session_token"));
						GlobalPetAlertUtils.setUserProfileData(userProfileJSONObject, EditPetDetailsActivity.this);
						petSaved = true;
						return true;
					} else {
						if (GlobalPetAlertUtils.handleError(this, (Long) result.get("errorcode"), attempts)) {
							return false;
						}
					}
				}
				else GlobalPetAlertUtils.handleError(this, null, attempts);
			}
		}
		return true;
	}

	/**
	 * Defaults to -1 until onCreate reads the "position" extra.
	 */
	private int position = -1;
	// Set once the server has saved or removed the pet; only then does this screen close with it.
	private boolean petSaved, petRemoved;
	/**
	 * Created on the thread that builds the activity; the background threads post their finishing
	 * Runnables through it, and handleMessage does nothing because no messages are sent.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	private void remove() {
		loadingDialog = ProgressDialog.show(this, "", "Loading...", true);

		// Runs off the UI thread so the network call does not block the screen while the progress
		// dialog is shown.
		Thread t = new Thread() {
			public void run() {

				if (GlobalPetAlertUtils.isDataAvailable(EditPetDetailsActivity.this)) {
					int attempts = 0;
					// removePet(int) returns false only when handleError asks for a retry, so
					// attempts counts the retries it is given. With no data connection nothing is
					// sent and petRemoved stays false.
					while (!removePet(attempts))
						attempts++;
				}
				// Posts the removePet Runnable field, not the method of the same name; it runs
				// after the loop whatever the outcome.
				handler.post(removePet);
			}
		};

		t.start();

	}

	private boolean removePet(int attempts) {
		JSONObject result = null;
		JSONObject userProfileJSONObject = GlobalPetAlertUtils.getUserProfileData(this);

		if (userProfileJSONObject != null) {

			Long user_id = (Long) userProfileJSONObject.get("user_id");
			String session_token = (String) userProfileJSONObject.get("session_token");
			String password = null;
			String pet_id = (String) petJSONObject.get("pet_id");
			try {
				password = GlobalPetAlertUtils.hmacSHA256((String) userProfileJSONObject.get("password"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (user_id != null && session_token != null && password != null && pet_id != null) {
				result = GlobalPetAlertUtils.removePet(this, Long.toString(user_id), password, session_token, pet_id);
				if (result != null) {
					// Error code 301 is accepted as a successful removal too. json-simple gives
					// integer values as Long, so the comparison uses 301L.
					if (result.get("status").equals("ok") || result.get("errorcode").equals(301L)) {
						userProfileJSONObject.put("session_token", result.get("session_token"));
						GlobalPetAlertUtils.setUserProfileData(userProfileJSONObject, this);
						JSONArray petsJSONArray = GlobalPetAlertUtils.getPetsData(this);
						// Drops the entry at this screen's position from the stored list.
						petsJSONArray.remove(position);
						GlobalPetAlertUtils.setPetsData(petsJSONArray, this);
						petRemoved = true;
						return true;
					} else {
						if (GlobalPetAlertUtils.handleError(EditPetDetailsActivity.this, (Long) result.get("errorcode"), attempts)) {
							return false;
						}
					}
				}
				else GlobalPetAlertUtils.handleError(this, null, attempts);
			}
		}
		return true;
	}

	/**
	 * Starts a chooser for camera or gallery; the chosen image comes back to onActivityResult
	 * under requestCodePickGalleryCamera.
	 */
	public void addPicture(View view) {
		Log.e("start ", "camera gallery intent");
		cameraIntent = IntentUtilities.getGalleryCameraIntent(this);
		startActivityForResult(cameraIntent.intent, requestCodePickGalleryCamera);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.choosePhotoMenuLabel);
		menu.add(R.string.newPhotoMenuLabel);
		menu.add(R.string.savedPhotoMenuLabel);
	}

	private void save() {
		// The dialog is shown before validation, so the invalid path must dismiss it itself.
		loadingDialog = ProgressDialog.show(this, "", "Loading...", true);
		if (isValid()) {

			Thread t = new Thread() {
				public void run() {

					// The selected spinner index maps directly into speciesJSONArray because the
					// adapter serves that array by position.
					int selectedItem = speciesSpinner.getSelectedItemPosition();
					petJSONObject.put("name", nameEditText.getText().toString());
					petJSONObject.put("description", descriptionEditText.getText().toString());
					petJSONObject.put("type_key", ((JSONObject) speciesJSONArray.get(selectedItem)).get("type_key").toString());

					String gender = null;
					// When no radio button is checked, any stored gender is left as it was.
					if (maleRadio.isChecked()) {

						gender = "male";
					} else if (femaleRadio.isChecked()) {
						gender = "female";
					} else if (unknownRadio.isChecked()) {
						gender = "unknown";
					}
					if (gender != null) {
						petJSONObject.put("gender", gender);
					}
					if (GlobalPetAlertUtils.isDataAvailable(EditPetDetailsActivity.this)) {
						int attempts = 0;
						// Retries while editedPetsDetail asks for another attempt, passing the
						// growing attempt count to handleError.
						while (!editedPetsDetail(petJSONObject, attempts, imgBitmap)) {
							attempts++;
						}
					}
					// Always posts the finishing Runnable, which closes the screen only if
					// petSaved was set.
					handler.post(editPetDetails);
				}
			};
			t.start();
		} else {
			loadingDialog.dismiss();
			Toast.makeText(EditPetDetailsActivity.this, getResources().getString(R.string.invalid_pet_info), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Click handler that closes the screen as cancelled.
	 */
	public void finish(View view) {
		setResult(RESULT_CANCELED, null);
		finish();
	}

	final Runnable editPetDetails = new Runnable() {
		@Override
		public void run() {
			Intent intent = new Intent();
			// The result carries the full pet JSON, including any pet_id and image URLs the server
			// returned.
			intent.putExtra("petJSON", petJSONObject.toString());
			loadingDialog.dismiss();
			// On a failed save the dialog is dismissed but the screen stays open, so the user can
			// try again.
			if (!petSaved)
				return;
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	final Runnable removePet = new Runnable() {
		@Override
		public void run() {
			// Removal reports result code DELETE_PET with no data. The dialog stays up until the
			// removal is done, so it can't be started twice.
			loadingDialog.dismiss();
			if (!petRemoved)
				return;
			setResult(DELETE_PET, null);
			finish();
		}
	};

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED, null);
		finish();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Removal is offered only for a pet that already has a place in the stored list.
		if (petJSONObject != null && position != -1) {
			menu.findItem(R.id.remove).setVisible(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.editpetdetailsmenu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) { // Respond to the action bar's Up/Home
									// button
		case android.R.id.home:
			// Up goes straight to the superclass's back handling, so the onBackPressed override
			// above is not run.
			super.onBackPressed();
			break;
		case R.id.save:
			save();
			break;
		case R.id.remove:
			remove();
			break;
		}
		return true;
	}

	/**
	 * Serves speciesJSONArray entries of the form {type_key, value} to the spinner by position,
	 * showing each entry's value.
	 */
	private class SpeciesAdapter implements SpinnerAdapter {
		JSONArray data;

		public SpeciesAdapter(JSONArray data) {
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {

			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, which is why hasStableIds reports false.
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new TextView is built for each call and convertView is never reused.
			TextView v = new TextView(getApplicationContext());
			v.setTextColor(Color.BLACK);
			v.setText(((JSONObject) (data.get(position))).get("value").toString());
			return v;
		}

		public View getListView(int position, View convertView, ViewGroup parent) {

			TextView v = new TextView(getApplicationContext());

			v.setTextColor(Color.BLACK);
			v.setText(((JSONObject) (data.get(position))).get("value").toString());
			// Drop-down rows are 50dp high with 16-size, vertically centred text.
			v.setHeight(GlobalPetAlertUtils.convertDipsToPixels(EditPetDetailsActivity.this, 50));
			v.setGravity(Gravity.CENTER_VERTICAL);
			v.setTextSize(16);
			v.setPadding(5, 0, 0, 0);
			return v;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		/**
		 * Observers are not kept, so changes to the array after setAdapter are never announced to
		 * the spinner.
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {

		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {

		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// Both the drop-down list and the collapsed spinner show the same value text; only the
			// drop-down rows get the taller styling.
			return getListView(position, convertView, parent);
		}

	}

}
