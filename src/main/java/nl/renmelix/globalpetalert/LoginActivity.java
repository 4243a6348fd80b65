/*
 * Logs the user in on a background thread and, on success, fetches the user's own pets before the
 * screen closes. login checks the fields, shows a progress dialog and starts a thread that runs
 * loginAttempt and then userPets, repeating each while it reports a retry; both store the server's
 * answers through GlobalPetAlertUtils. The thread then posts finishingLogin to the main thread
 * through handler, which dismisses the dialog and closes the screen only when loggedIn was set.
 */
package nl.renmelix.globalpetalert;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import nl.renmelix.globalpetalert.util.GlobalPetAlertUtils;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Logs in with e-mail and password, stores the profile and the own pets, then returns RESULT_OK
 * to a caller that asked for a result, or opens MainActivity.
 */
public class LoginActivity extends SherlockActivity {

	private EditText emailEditText, passwordEditText;
	private ProgressDialog loadingDialog;
	/**
	 * Set by loginAttempt on the worker thread and read by finishingLogin after the handler post.
	 * It stays false after a failed login, which keeps the screen open for another try.
	 */
	private boolean loggedIn;
	private Handler handler = new Handler();

	/**
	 * Runs on the main thread. A caller that used startActivityForResult gets RESULT_OK; a plain
	 * start opens MainActivity instead.
	 */
	final Runnable finishingLogin = new Runnable() {
		public void run() {
			loadingDialog.dismiss();
			if (loggedIn) {
				if (getCallingActivity() != null) {
					setResult(RESULT_OK);
				} else {
					startActivity(new Intent(LoginActivity.this, MainActivity.class));
				}
				finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		getSupportActionBar().setTitle(getText(R.string.login_title));

		emailEditText = (EditText) findViewById(R.id.emailEditText);
		passwordEditText = (EditText) findViewById(R.id.passwordEditText);

		// Prefills the e-mail from a stored profile, so only the password has to be typed.
		JSONObject userProfileJSONObject = GlobalPetAlertUtils.getUserProfileData(this);
		if (userProfileJSONObject != null && userProfileJSONObject.get("email") != null) {
			emailEditText.setText((String) userProfileJSONObject.get("email"));
		}
		if (getIntent().getBooleanExtra("changedPassword", false)) {
			Toast.makeText(this, getText(R.string.password_emailed), Toast.LENGTH_LONG).show();
		}
	}

	public void login(View view) {
		final String email = emailEditText.getText().toString();
		final String password = passwordEditText.getText().toString();
		// Every empty field gets an error mark before the return, so the user sees all missing
		// fields at once; no request is made.
		if (email.equals("") || password.equals("")) {
			if (email.equals("")) {
				GlobalPetAlertUtils.setEditTextError(emailEditText, getString(R.string.empty_inputfield_message));
			}
			if (password.equals("")) {
				GlobalPetAlertUtils.setEditTextError(passwordEditText, getString(R.string.empty_inputfield_message));
			}
			return;
		}
		loadingDialog = ProgressDialog.show(this, "", "Loading...", true);
		Thread t = new Thread() {
			public void run() {
				// Without a network, both calls are skipped and only the dialog is dismissed, so
				// the screen stays open with loggedIn false.
				if (GlobalPetAlertUtils.isDataAvailable(LoginActivity.this)) {
					int attempts = 0;
					// loginAttempt returns false only while handleError asks for a retry, which
					// happens for error 100 on attempts 0, 1 and 2. The loop therefore ends after
					// at most four calls.
					while (!loginAttempt(email, password, attempts)) {
						attempts++;
					}
					// Pets are fetched only after a successful login, because userPets reads
					// user_id and session_token from the profile that login just stored.
					if (loggedIn) {
						attempts = 0;
						while (!userPets(attempts)) {
							attempts++;
						}
					}
				}
				// Posted on every path, so the dialog is always dismissed.
				handler.post(finishingLogin);
			}
		};
		t.start();
	}

	/**
	 * Stores the answer as the profile.
	 * @return false if the request should be retried
	 */
	private boolean loginAttempt(String email, String password, int attempts) {
		JSONObject result = null;
		try {
			// The server gets the HMAC of the typed password, not the plain text. A null answer
			// (no connection, or no JSON object) falls through to true and ends the loop without
			// logging in.
			result = GlobalPetAlertUtils.login(this, GlobalPetAlertUtils.hmacSHA256(password), email);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (result != null) {
			if (result.get("status").toString().equals("ok")) {
				// The plain password is kept in the profile because later calls, and handleError's
				// re-login, hash it again from there.
				GlobalPetAlertUtils.setLoginProfileData(result, email, password, this);
				GlobalPetAlertUtils.setPasswordHashBugStatus(true, this);
				loggedIn = true;
			} else if (GlobalPetAlertUtils.handleError(this, (Long) result.get("errorcode"), attempts)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Stores the user's own pets.
	 * @return false if the request should be retried
	 */
	private boolean userPets(int attempts) {
		// Reads the profile that loginAttempt just stored; its plain password is hashed again for
		// this call.
		JSONObject userProfileJSONObject = GlobalPetAlertUtils.getUserProfileData(this);
		JSONObject result = null;
		try {
			result = GlobalPetAlertUtils.userPets(this, Long.toString((Long) userProfileJSONObject.get("user_id")),
					(String) userProfileJSONObject.get("session_token"), GlobalPetAlertUtils.hmacSHA256((String) userProfileJSONObject.get("password")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (result != null) {
			if (result.get("status").toString().equals("ok")) {
				GlobalPetAlertUtils.setPetsData((JSONArray) result.get("pets"), this);
				// An ok answer carries the next session token, which replaces the old one in the
				// stored profile.
				userProfileJSONObject.put("session_token", result.get("session_token"));
				GlobalPetAlertUtils.setUserProfileData(userProfileJSONObject, this);
			} else if (GlobalPetAlertUtils.handleError(this, (Long) result.get("errorcode"), attempts)) {
				return false;
			}
		}
		return true;
	}
}
