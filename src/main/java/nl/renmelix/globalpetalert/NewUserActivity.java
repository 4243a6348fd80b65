/*
 * Start screen for someone without a profile: it sends the user to registration or login and
 * closes itself once either reports success, opening the main list instead. It also offers a
 * password reminder: a dialog takes an email address, and a background thread sends the request
 * while a progress dialog shows. The result appears as a toast or goes to the shared error
 * handling. After the thread ends, the progress dialog is dismissed on the UI thread through the
 * handler.
 */
package nl.renmelix.globalpetalert;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import nl.renmelix.globalpetalert.util.GlobalPetAlertUtils;

import org.json.simple.JSONObject;

public class NewUserActivity extends SherlockActivity {
	
	private ProgressDialog loadingDialog;

	// Need handler for messages from threads.
	private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg)
        {
        }

    };

	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newuser);
		getSupportActionBar().setTitle(getText(R.string.profile_title));
	}
	
	public void register(View view){
        Intent intent = new Intent(this, EditUserProfileActivity.class);
        startActivityForResult(intent, EditUserProfileActivity.EDIT_USER_PROFILE);
	}
	
	public void login(View view){
        Intent intent = new Intent(this, LoginActivity.class);
        startActivityForResult(intent, 878);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	  super.onActivityResult(requestCode, resultCode, data);
	  
	  // Any successful child result, whether from registration or login, opens the main screen
	  // with list type 0 and ends this activity so back does not return here.
	  if(resultCode==RESULT_OK){
		  Intent intent = new Intent(this, MainActivity.class);
	      intent.putExtra("listType", 0);
	      startActivity(intent);
	      finish();
	  }
	}
	
	final Runnable finishingForgotPassword = new Runnable() {
        public void run() {
        	loadingDialog.dismiss();
        }
    };
    
    /**
     * Runs on the worker thread, so the success toast is posted to the UI thread; a missing
     * response goes to the error handler with a null code.
     */
    private boolean forgotPasswordAttempt(String email, int attempts){
		
		JSONObject result = GlobalPetAlertUtils.forgotPassword(this,email);
		if(result!=null){		
			if(result.get("status").toString().equals("ok")){
				runOnUiThread(new Runnable() {
				     public void run() {
				          Toast.makeText(NewUserActivity.this, getText(R.string.password_emailed), Toast.LENGTH_LONG).show();
				     }
				});
			} else {
				Long errorCode = (Long) result.get("errorcode");
				GlobalPetAlertUtils.handleError(this, errorCode, attempts);
			}
		}
		else GlobalPetAlertUtils.handleError(this, null, attempts);
		return true;
		
	}

	public void forgotPassword(View view){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getText(R.string.enter_email));

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		alert.setView(input);
		input.setHint(getText(R.string.email_label_profile));
		
		alert.setPositiveButton(getText(R.string.positive_button_forgot_password), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  final String email = input.getText().toString();
		  
		  // Kept in the field so that finishingForgotPassword can dismiss this dialog later.
		  loadingDialog = ProgressDialog.show(NewUserActivity.this, "", "Loading...", true);
		  Thread t = new Thread() {

			    public void run() {
				    // Without data access no request is made, but the progress dialog is still
				    // dismissed below.
				    if(GlobalPetAlertUtils.isDataAvailable(NewUserActivity.this)){
					    int forgotPasswordAttempts = 0;
				  		while(!forgotPasswordAttempt(email, forgotPasswordAttempts)){
				  			forgotPasswordAttempts++;
				  		}
			  		}
				  	// The handler was created with the activity on the UI thread, so the dismissal
				  	// runs there.
				  	handler.post(finishingForgotPassword);
			    }
		  };
		  t.start();
		}
		});

		alert.setNegativeButton(getText(R.string.negative_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});

		alert.show();
		
	}
}
