/*
 * Shows the signed-in user's profile: a header filled from the stored profile JSON, and two pet
 * lists (own pets and found pets) that a pair of toggles switch between on a view flipper.
 * onCreate sets up empty shared lists and animations, and onCreateView binds the adapters to those
 * lists. onResume fills the header and, when a data connection exists, starts a background load.
 * That load retries userPets, splits the returned pets into the two lists, and posts updateList to
 * the main thread, which swaps in the lists and dismisses the loading dialog.
 */
package nl.renmelix.globalpetalert;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import nl.renmelix.globalpetalert.general.Pet;
import nl.renmelix.globalpetalert.util.GlobalPetAlertUtils;
import nl.renmelix.globalpetalert.util.ImageFetcher;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class UserProfileFragment extends SherlockFragment implements
		CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener {

	private ViewFlipper viewFlipper;
	private ToggleButton myPetsToggle;
	private ToggleButton foundPetsToggle;
	private ListView myPets;
	private ListView foundPets;
	private PetsArrayAdapter myPetsArrayAdapter;
	private PetsArrayAdapter foundPetsArrayAdapter;
	private ProgressDialog loadingDialog;

	/**
	 * Created with the fragment on the main thread, so post(updateList) runs the runnable there.
	 * handleMessage does nothing because this handler is only used for post.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	/**
	 * Static, so every instance shares them. The background thread fills new lists, and updateList
	 * puts them here and hands them to the adapters.
	 */
	private static List<Pet> petsList;
	private static List<Pet> foundPetsList;
	private Animation slide_in_left, slide_in_right, slide_out_left,
			slide_out_right;
	private boolean fragmentStart;

	/**
	 * Written by userPets on the loader thread and read afterwards by that same thread. When a
	 * response has no "pets" key, the array from any earlier load stays in place.
	 */
	private JSONArray petsJSONArray;
	/**
	 * Set by the loader thread just before it posts updateList, which reads them. They carry the
	 * results across the hop to the main thread.
	 */
	private List<Pet> loadedPetsList, loadedFoundPetsList;
	// The application, which the loader thread uses also after the user has left this screen
	private Context context;

	JSONObject userProfileJSONObject;
	/**
	 * Must be posted only after both loaded lists are set. It passes them to the adapters and
	 * dismisses loadingDialog, so the dialog must already exist from onResume.
	 */
	final Runnable updateList = new Runnable() {
		public void run() {
			petsList = loadedPetsList;
			foundPetsList = loadedFoundPetsList;
			myPetsArrayAdapter.updatedData(petsList);
			foundPetsArrayAdapter.updatedData(foundPetsList);

			loadingDialog.dismiss();
		}
	};
	private ImageFetcher mImageFetcher;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
		// Makes onResume show the loading dialog only on the first resume after creation.
		fragmentStart = true;
		context = getActivity().getApplicationContext();
		int mImageThumbSize = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_size);

		mImageFetcher = GlobalPetAlertUtils.getImageFetcher(getActivity(),
				mImageThumbSize, getActivity().getSupportFragmentManager());

		// Replaces whatever an earlier instance left in the static fields, so the adapters built
		// in onCreateView start empty.
		petsList = new ArrayList<Pet>();
		foundPetsList = new ArrayList<Pet>();
		slide_in_left = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slide_in_left);
		slide_in_right = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slide_in_right);
		slide_out_left = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slide_out_left);
		slide_out_right = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slide_out_right);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.userprofile, container, false);

		viewFlipper = (ViewFlipper) v.findViewById(R.id.petsListsViewFlipper);
		myPetsToggle = (ToggleButton) v.findViewById(R.id.myPetsToggle);
		foundPetsToggle = (ToggleButton) v.findViewById(R.id.foundPetsToggle);

		myPets = ((ListView) v.findViewById(R.id.list1));
		foundPets = ((ListView) v.findViewById(R.id.list2));

		myPetsToggle.setOnCheckedChangeListener(this);
		foundPetsToggle.setOnCheckedChangeListener(this);

		myPetsArrayAdapter = new PetsArrayAdapter(getActivity(), petsList, 2,
				mImageFetcher);
		myPets.setAdapter(myPetsArrayAdapter);
		
		foundPetsArrayAdapter = new PetsArrayAdapter(getActivity(),
				foundPetsList, 3, mImageFetcher);
		foundPets.setAdapter(foundPetsArrayAdapter);
		

		myPets.setOnItemClickListener(this);
		foundPets.setOnItemClickListener(this);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Later resumes reuse the existing loadingDialog, which updateList or the no-data branch
		// below dismisses again.
		if (fragmentStart) {
			loadingDialog = ProgressDialog.show(getActivity(), "", "Loading...", true);
			fragmentStart = false;
		}

		initUserProfileInfo(getView());

		if (GlobalPetAlertUtils.isDataAvailable(getActivity())) {
			updatePetsArrayList();

		} else if (!GlobalPetAlertUtils.isDataAvailable(getActivity())) {
			Toast.makeText(getActivity(),
					getText(R.string.no_data_connection_available),
					Toast.LENGTH_LONG).show();
			loadingDialog.dismiss();
		}
	}

	@SuppressWarnings({ "unchecked" })
	private boolean userPets(int attempts) {
		JSONObject userProfileJSONObject = GlobalPetAlertUtils
				.getUserProfileData(context);
		if (userProfileJSONObject != null) {

			Long user_id = (Long) userProfileJSONObject.get("user_id");
			String session_token = (String) userProfileJSONObject
					.get("session_token");
			String password = null;
			// If hashing throws, password stays null and the request is still sent with it.
			try {
				password = GlobalPetAlertUtils
						.hmacSHA256((String) userProfileJSONObject
								.get("password"));
			} catch (Exception e) {
				e.printStackTrace();
			}

			JSONObject result = GlobalPetAlertUtils.userPets(context,
					Long.toString(user_id), session_token, password);
			if (result != null) {
				if (result.get("status").equals("ok")) {
					// The session token from the response is written back to the stored profile so
					// later requests use the newer one.
					userProfileJSONObject.put("session_token",
							result.get("session_token"));
					GlobalPetAlertUtils.setUserProfileData(userProfileJSONObject, context);
					if (result.containsKey("pets")) {
						petsJSONArray = (JSONArray) result.get("pets");

					}

				} else if (GlobalPetAlertUtils.handleError(context,
						(Long) result.get("errorcode"), attempts)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Fills the profile header with the stored user data.
	 */
	@SuppressWarnings({ "unchecked" })
	private void initUserProfileInfo(View v) {
		userProfileJSONObject = GlobalPetAlertUtils
				.getUserProfileData(getActivity());
		if (userProfileJSONObject != null) {

			TextView nameTextView = (TextView) v.findViewById(R.id.nameText);
			if (nameTextView != null) {
				String nameText = (String) userProfileJSONObject
						.get("nickname");
				if (nameText != null) {
					nameTextView.setText(nameText);
				}
			}
			TextView emailTextView = (TextView) v.findViewById(R.id.emailText);
			if (emailTextView != null) {
				String emailText = (String) userProfileJSONObject.get("email");
				if (emailText != null) {
					emailTextView.setText(emailText);
				}
			}
			//Check professional status
			if(userProfileJSONObject.containsKey("professional")){
				// The icon changes only when the key exists and its value is "1"; otherwise the
				// layout's default icon stays.
				if(userProfileJSONObject.get("professional").equals("1")){ //Professional	
					ImageView nameIcon = (ImageView) v.findViewById(R.id.nameIcon);
					nameIcon.setImageResource(R.drawable.professional);
				}
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		List<Pet> listItems;
		// The checked toggle tells which list the clicked position indexes; myPetsToggle checked
		// means own pets are shown.
		if (myPetsToggle.isChecked()) {
			listItems = petsList;
		} else {
			listItems = foundPetsList;
		}

		// A position at or beyond the list size has no pet behind it. With 3 pets, position 3
		// opens the editor for a new pet, with petType 2 for own pets and 1 for found pets.
		if (position < listItems.size()) {
			JSONObject petJSON = listItems.get(position).getPetJSON();

			Intent intent = new Intent(getActivity(),
					PetDetailsActivity.class);
			intent.putExtra("petViewType", 2);
			intent.putExtra("position", position);
			intent.putExtra("petJSON", petJSON.toString());

			startActivityForResult(intent, EditPetDetailsActivity.EDIT_PET);
		} else {
			Intent intent = new Intent(getActivity(),
					EditPetDetailsActivity.class);
			intent.putExtra("petType",
					(myPetsToggle.isChecked() ? 2 : 1));

			// Started from the activity rather than the fragment, so the result reaches the
			// activity's onActivityResult and not this fragment's.
			getActivity().startActivityForResult(intent, EditPetDetailsActivity.EDIT_PET);
		}
	}

	public void updatePetsArrayList() {

		Thread t = new Thread() {

			@Override
			public void run() {
				// These locals shadow the static fields, so the shared lists the adapters show are
				// not touched off the main thread; updateList swaps the new lists in.
				List<Pet> foundPetsList = new ArrayList<Pet>();
				List<Pet> petsList = new ArrayList<Pet>();

				int attempts = 0;
				// attempts counts the earlier failed calls and is handed to handleError. The loop
				// ends only when a call returns true.
				while (!userPets(attempts)) {
					attempts++;
				}

				JSONObject userProfileJSONObject = GlobalPetAlertUtils
						.getUserProfileData(context);
				// With no stored profile, each Pet gets an empty user id.
				String user_id = "";
				if (userProfileJSONObject != null) {
					user_id = ((Long) userProfileJSONObject.get("user_id"))
							.toString();
				}

				if ((petsJSONArray != null) && (petsJSONArray.size() > 0)) {
					for (Object n : petsJSONArray) {
						JSONObject petData = (JSONObject) n;
						Pet pet = new Pet(petData, user_id);
						// isFound decides which of the two lists each pet joins.
						if (pet.isFound()) {
							foundPetsList.add(pet);
						} else {
							petsList.add(pet);
						}

					}
				}
				loadedPetsList = petsList;
				loadedFoundPetsList = foundPetsList;
				handler.post(updateList);
			}
		};
		t.start();
	}

	public void finish(View view) {
		getActivity().finish();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.userprofilemenu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.edit:
			Intent intent = new Intent(getActivity(), EditUserProfileActivity.class);

			startActivityForResult(intent, EditUserProfileActivity.EDIT_USER_PROFILE);
			break;
		}
		// Returns true for every item, including ids this switch does not handle.
		return true;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Reacts only to a toggle becoming checked. Unchecking the other toggle inside this call
		// re-enters with isChecked false and does nothing. Disabling the toggle just checked means
		// the user can't uncheck the shown list's toggle by tapping it.
		if (buttonView.equals(myPetsToggle) && isChecked) {
			viewFlipper.setInAnimation(slide_in_left);
			viewFlipper.setOutAnimation(slide_out_right);
			// Own pets are reached with showPrevious and found pets with showNext. The animation
			// pairs slide the views to match that direction.
			viewFlipper.showPrevious();
			foundPetsToggle.setChecked(false);
			myPetsToggle.setEnabled(false);
			foundPetsToggle.setEnabled(true);
		} else if (buttonView.equals(foundPetsToggle) && isChecked) {
			viewFlipper.setInAnimation(slide_in_right);
			viewFlipper.setOutAnimation(slide_out_left);
			viewFlipper.showNext();
			myPetsToggle.setChecked(false);
			myPetsToggle.setEnabled(true);
			foundPetsToggle.setEnabled(false);
		}
	}
}
