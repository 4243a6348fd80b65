/*
 * Sends a contact message to the owner of an alert. onCreate reads the alert id and view type from
 * the launching intent, and the send menu item validates the form and starts
 * ContactOwnerAsyncTask. The task copies the fields on the UI thread and calls contactPetOwner in
 * the background with at most one retry. On success it stores the returned session token and
 * finishes with RESULT_OK.
 */
package nl.renmelix.globalpetalert;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import nl.renmelix.globalpetalert.util.GlobalPetAlertUtils;

import org.json.simple.JSONObject;

/**
 * The activity that is shown when the user wants to contact a pet owner. Allows filling in
 * the email, phonenr and message. Email and message are required.
 */
public class ContactPetOwnerActivity extends SherlockActivity {

	private EditText emailEditText;
	private EditText messageEditText;
	private EditText phoneEditText;
	/**
	 * Taken from the alert_id intent extra; a null value makes isValid fail, so nothing is sent.
	 */
	private String alert_id;
	private ProgressDialog loadingDialog;
	/**
	 * 0, the default when the extra is absent, sends type "missing", 1 sends "found", and any
	 * other value sends an empty type.
	 */
	private int petViewType;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.contactpetowner);

		getSupportActionBar().setTitle(getText(R.string.info_title));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		alert_id = getIntent().getStringExtra("alert_id");
		petViewType = getIntent().getIntExtra("petViewType", 0);

		emailEditText = (EditText) findViewById(R.id.emailEditText);
		phoneEditText = (EditText) findViewById(R.id.phoneEditText);
		messageEditText = (EditText) findViewById(R.id.contactTextEditText);
	}

	/**
	 * Validates the email and message fields and the presence of an alert id
	 * 
	 * @return true if valid
	 */
	private boolean isValid() {

		// Phone is optional; only email, message and alert id are required.
		return !emailEditText.getText().toString().equals("") && !messageEditText.getText().toString().equals("") && alert_id != null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.contactpetownermenu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// This uses the imported MenuItem from ActionBarSherlock
		switch (item.getItemId()) {
			case R.id.send:
				if (isValid()) {
					new ContactOwnerAsyncTask().execute();
				}
				else {
					Toast.makeText(ContactPetOwnerActivity.this, getResources().getString(R.string.invalid_pet_info), Toast.LENGTH_LONG).show();
				}
				break;
			case android.R.id.home:
				// app icon in action bar clicked; go back
				super.onBackPressed();
				break;
			default:
				break;
		}

		// Every item is reported as handled, including unknown ids.
		return true;
	}

	/**
	 * The async task that performs the REST request
	 * 
	 */
	private class ContactOwnerAsyncTask extends AsyncTask<String, Void, String> {
		String email;
		String message;
		String phoneNr;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Field values are read here on the UI thread, so doInBackground never touches the
			// views.
			email = emailEditText.getText().toString();
			phoneNr = phoneEditText.getText().toString();
			message = messageEditText.getText().toString();
			loadingDialog = ProgressDialog.show(ContactPetOwnerActivity.this, "", "Loading...", true);
		}

		@Override
		protected String doInBackground(String... params) {
			if (GlobalPetAlertUtils.isDataAvailable(ContactPetOwnerActivity.this)) {
				JSONObject userProfileJSONObject = GlobalPetAlertUtils.getUserProfileData(ContactPetOwnerActivity.this);
				int attempts = 0;
				String type = "";
				if (petViewType == 0) {
					type = "missing";
				}
				if (petViewType == 1) {
					type = "found";
				}
				JSONObject result = GlobalPetAlertUtils.contactPetOwner(ContactPetOwnerActivity.this, alert_id, email, message, phoneNr, type);
				if (result != null) {
					// On "ok", the session token in the reply replaces the one in the stored
					// profile before the result is returned.
					if (result.get("status").equals("ok")) {
						// Session token to store
						userProfileJSONObject.put("session_token", result.get("session_token"));
						// Save the new session token
						GlobalPetAlertUtils.setUserProfileData(userProfileJSONObject, ContactPetOwnerActivity.this);
						return "Executed";
					}
					// Only one retry is made: if handleError asks for it, the request is sent once
					// more with attempts 1, and a second failure is just passed to handleError.
					if (GlobalPetAlertUtils.handleError(ContactPetOwnerActivity.this, (Long) result.get("errorcode"), attempts)) {
						attempts++;
						result = GlobalPetAlertUtils.contactPetOwner(ContactPetOwnerActivity.this, alert_id, email, message, phoneNr, type);
						if (result != null) {
							if (result.get("status").equals("ok")) {
								// Session token to store
								userProfileJSONObject.put("session_token", result.get("session_token"));
								// Save the new session token
								GlobalPetAlertUtils.setUserProfileData(userProfileJSONObject, ContactPetOwnerActivity.this);
								return "Executed";
							}
							else {
								GlobalPetAlertUtils.handleError(ContactPetOwnerActivity.this, (Long) result.get("errorcode"), attempts);
							}
						}
					}
				}
			}
			// Reached when there is no data connection, no reply, or both attempts fail; each of
			// these leaves the activity open.
			return "error";
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog opened in onPreExecute is always closed, whatever the outcome.
			loadingDialog.dismiss();
			
			// Only "Executed" finishes the activity; "error" leaves the form filled in for another
			// try.
			if (result.equals("Executed")) {
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();//finishing activity
			}
		}
	}
}
