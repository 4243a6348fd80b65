/*
 * Lets a logged-in user change their password. save validates the three fields on the UI thread,
 * then a worker thread calls editedUserInfo until it reports done, then posts editUserProfile back
 * to either finish the activity or just close the progress dialog. editedUserInfo resends the
 * whole stored profile with the old and new passwords hashed, and on success writes the reply back
 * as the stored profile. passwordChanged is the only state handed from the worker thread to the UI
 * step.
 */
package nl.renmelix.globalpetalert;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import nl.renmelix.globalpetalert.util.GlobalPetAlertUtils;

import org.json.simple.JSONObject;

/**
 * Activity for changing the password of the user.
 */
public class ChangePassword extends Activity {
	
	private ProgressDialog loadingDialog;
	/**
	 * Set only by editedUserInfo on an "ok" reply; editUserProfile reads it to decide whether to
	 * finish.
	 */
	private boolean passwordChanged = false;
	/**
	 * Stored profile read once in onCreate; editedUserInfo takes the unchanged fields from it, so
	 * the request resends the current nickname, address, email and settings.
	 */
	private JSONObject userProfileJSONObject;

	private EditText newPassword;
	private EditText confirmNewPassword;
	private EditText currentPassword;
	
	/**
	 * No messages are handled; the handler exists only to run posted Runnables on the thread that
	 * created the activity, the UI thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.changepassword);
		
		currentPassword = (EditText) findViewById(R.id.currentPassword);
		newPassword = (EditText) findViewById(R.id.newPassword);
		confirmNewPassword = (EditText) findViewById(R.id.confirmNewPassword);

		userProfileJSONObject = GlobalPetAlertUtils.getUserProfileData(this);
	
	}

	/**
	 * Saves the new password.
	 * @param view
	 */
	public void save(View view) {
		loadingDialog = ProgressDialog.show(ChangePassword.this, "", "Loading...", true);
		if (isValid()) {
			Thread t = new Thread() {

				public void run() {
					if (GlobalPetAlertUtils.isDataAvailable(ChangePassword.this)) {
						int attempts = 0;
						// Each false return means handleError asked for a retry, and attempts
						// counts them: an error on the first try calls again with 1. Without a
						// data connection the loop is skipped and passwordChanged stays false.
						while(!editedUserInfo(attempts)){
							attempts++;
						}
					}
					// Posted on every path, so the dialog opened in save is always dismissed on
					// the UI thread.
					handler.post(editUserProfile);
				}

			};
			t.start();
		}
		else {
			loadingDialog.dismiss();
			Toast.makeText(ChangePassword.this, getResources().getString(R.string.invalid_profile), Toast.LENGTH_LONG).show();
		}
	}

	final Runnable editUserProfile = new Runnable() {
		public void run() {
			// When the change failed, the activity stays open for another try and only the dialog
			// closes.
			if (passwordChanged) {
				Toast.makeText(ChangePassword.this, getResources().getString(R.string.password_changed_text), Toast.LENGTH_LONG).show();
				setResult(RESULT_OK, null);
				finish();
			}
			loadingDialog.dismiss();

		}
	};
	
	/**
	 * Cancels the change password action.
	 * @param view
	 */
	public void cancel(View view) {
		finish();
	}

	/**
	 * Checks if the entered passwords are valid
	 * @return True if it was successfully validated, otherwise false is returned.
	 */ 
	private boolean isValid () {
		
		boolean isValid = true;
		
		// Fails on any empty field or a mismatch, and every failing field gets its own error. For
		// example, new "abc", confirm "abd" and current "x" flag only the mismatch on newPassword.
		if (newPassword.getText().toString().equals("") || confirmNewPassword.getText().toString().equals("") || currentPassword.getText().toString().equals("")
				|| !newPassword.getText().toString().equals(confirmNewPassword.getText().toString())) {
			isValid = false;
			
			if (newPassword.getText().toString().equals("")) {
				GlobalPetAlertUtils.setEditTextError(newPassword, getString(R.string.empty_inputfield_message));
			}
			if (confirmNewPassword.getText().toString().equals("")) {
				GlobalPetAlertUtils.setEditTextError(confirmNewPassword, getString(R.string.empty_inputfield_message));
			}
			if (currentPassword.getText().toString().equals("")) {
				GlobalPetAlertUtils.setEditTextError(currentPassword, getString(R.string.empty_inputfield_message));
			}
			// The mismatch error also goes on newPassword, set after its empty-field error when
			// both apply.
			if(!newPassword.getText().toString().equals(confirmNewPassword.getText().toString()))
				GlobalPetAlertUtils.setEditTextError(newPassword, getString(R.string.confirm_password_not_valid));
		}
		
		return isValid;
	}

	/**
	 * Changes the password by sending a HTTP request with the user details and the new password.
	 * 
	 * @return True if done, False if the request should be retried
	 */
	private boolean editedUserInfo (int attempts) {
		JSONObject editedUserInfo = null;
		String nickname = (String) userProfileJSONObject.get("nickname");
		String new_password = newPassword.getText().toString();
		String password = currentPassword.getText().toString();
		String address = (String) userProfileJSONObject.get("adres");
		String city = (String) userProfileJSONObject.get("plaats");
		String country = (String) userProfileJSONObject.get("country");
		String email = (String) userProfileJSONObject.get("email");
		int radius = GlobalPetAlertUtils.safeLongToInt((Long) userProfileJSONObject.get("push_radius"));
		boolean receive_newsletter = (Boolean) userProfileJSONObject.get("receives_newsletter");
		Long user_id = (Long)userProfileJSONObject.get("user_id");

		try {
			// Both passwords are hashed with hmacSHA256 before sending; any exception leaves
			// editedUserInfo null and falls through to the no-answer path.
			String hash = GlobalPetAlertUtils.hmacSHA256(password);
			String newPassHash = GlobalPetAlertUtils.hmacSHA256(new_password);
			editedUserInfo = GlobalPetAlertUtils.changeUserDetails(this, Long.toString(user_id), (String) GlobalPetAlertUtils.getUserProfileData(this).get("session_token"), nickname, hash, newPassHash, address, city, country, email, receive_newsletter, radius);
		} catch (Exception e) {

			e.printStackTrace();
		}

		if (editedUserInfo != null) {
			if (editedUserInfo.get("status").toString().equals("ok")) {
				passwordChanged = true;
				// The reply is extended with the values just sent, plain new password included,
				// and then replaces the stored profile, so later reads of the profile see the new
				// password.
				editedUserInfo.put("password", new_password);
				editedUserInfo.put("nickname", nickname);
				editedUserInfo.put("email", email);
				editedUserInfo.put("adres", address);
				editedUserInfo.put("plaats", city);
				editedUserInfo.put("country", country);
				editedUserInfo.put("push_radius", radius);
				editedUserInfo.put("receives_newsletter", receive_newsletter);
				editedUserInfo.put("user_id", user_id);
				GlobalPetAlertUtils.setUserProfileData(editedUserInfo, this);
				return true;
			}
			else {
				// A true from handleError means retry, so returning false keeps the loop in save
				// going; any other error ends it.
				if (GlobalPetAlertUtils.handleError(this, (Long) editedUserInfo.get("errorcode"), attempts)) {
					return false;
				}
				
				return true;
			}
		}
		// No answer, so nothing was changed: the user is told so.
		GlobalPetAlertUtils.handleError(this, null, attempts);
		return true;
	}
}
