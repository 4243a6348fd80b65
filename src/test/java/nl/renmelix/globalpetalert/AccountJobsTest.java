/*
 * Drives the account screens end to end against the stub server. Each test starts from the splash
 * screen or the new-user screen, types into fields and taps labels, then follows each started
 * screen with next. Accounts are made per test with signedIn or a unique email. Results are
 * checked in the stored profile, on the server and in the shown toasts.
 */
package nl.renmelix.globalpetalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.google.android.gcm.GCMRegistrar;

import nl.renmelix.globalpetalert.util.GlobalPetAlertUtils;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Starting the app, registering, logging in and the forgotten password. */
public class AccountJobsTest extends AppTestBase {

	@Test
	public void startWithoutProfileRegistersForPushAndOpensNewUser() throws Exception {
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// The splash screen asks for push registration by starting the service; the test runs that
		// service itself, since Robolectric only records the start.
		Intent registration = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
		Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
		// Waits until the service has stored a registration id, then checks that the splash screen
		// without a profile goes to the new-user screen.
		waitFor(() -> !GCMRegistrar.getRegistrationId(app).equals(""));
		next(splash, NewUserActivity.class);
	}

	@Test
	public void startWithProfileLogsInAndLoadsOwnPets() throws Exception {
		JSONObject profile = signedIn("Anna", "secret");
		// A pet stored on the server under the account lets the test see the splash screen reload
		// the pet list; the changed session token shows that it logged in again rather than
		// reusing the stored token.
		GlobalPetAlertUtils.addNewPet(app, null, profile.get("user_id").toString(), (String) profile.get("session_token"),
				GlobalPetAlertUtils.hmacSHA256("secret"), "Rex", "dog", 0, "brown", "male");
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		next(splash, MainActivity.class);
		assertNotEquals(profile.get("session_token"), GlobalPetAlertUtils.getUserProfileData(app).get("session_token"));
		assertEquals(1, GlobalPetAlertUtils.getPetsData(app).size());
	}

	@Test
	public void startWithProfileWithoutPasswordOpensLogin() throws Exception {
		JSONObject profile = signedIn("Bert", "secret");
		// A profile without a stored password makes the splash screen ask for a login.
		profile.remove("password");
		GlobalPetAlertUtils.setUserProfileData(profile, app);
		next(Robolectric.buildActivity(SplashScreenActivity.class).setup().get(), LoginActivity.class);
	}

	@Test
	public void startBeforeHashFixResetsPasswordSoTheNextStartAsksForIt() throws Exception {
		JSONObject profile = signedIn("Cor", "secret");
		// False marks the stored password as hashed the old way. The start still opens the main
		// screen and the server logs the account's email, but the stored password is dropped, so
		// the second start opens login.
		GlobalPetAlertUtils.setPasswordHashBugStatus(false, app);
		next(Robolectric.buildActivity(SplashScreenActivity.class).setup().get(), MainActivity.class);
		waitFor(() -> log(SERVER_LOG).contains((String) profile.get("email")));
		assertFalse(GlobalPetAlertUtils.getUserProfileData(app).containsKey("password"));
		next(Robolectric.buildActivity(SplashScreenActivity.class).setup().get(), LoginActivity.class);
	}

	/**
	 * Saves without waiting for the result, so callers can check either a finished save or a
	 * refused one.
	 */
	EditUserProfileActivity fillRegistration(NewUserActivity newUser, String email, String password, String confirm) throws Exception {
		tap(newUser, R.string.register_button);
		EditUserProfileActivity edit = next(newUser, EditUserProfileActivity.class);
		type(edit, R.id.nameEditText, "Dora");
		type(edit, R.id.passwordEditText, password);
		type(edit, R.id.confirmPasswordEditText, confirm);
		type(edit, R.id.adresEditText, "Damrak 1");
		type(edit, R.id.cityEditText, "Amsterdam");
		type(edit, R.id.emailEditText, email);
		shadowOf(edit).clickMenuItem(R.id.save);
		return edit;
	}

	@Test
	public void registerStoresProfileAndOpensMain() throws Exception {
		NewUserActivity newUser = Robolectric.buildActivity(NewUserActivity.class).setup().get();
		String email = uniqueEmail("dora");
		EditUserProfileActivity edit = fillRegistration(newUser, email, "pw1", "pw1");
		waitFor(edit::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		assertEquals(email, GlobalPetAlertUtils.getUserProfileData(app).get("email"));
		// A login with the HMAC of the typed password shows that the server account was made with
		// that password.
		assertEquals("ok", GlobalPetAlertUtils.login(app, GlobalPetAlertUtils.hmacSHA256("pw1"), email).get("status"));
		// Robolectric does not deliver activity results itself; handing the result over makes the
		// new-user screen go on to the main screen.
		returnResult(edit, newUser);
		next(newUser, MainActivity.class);
	}

	@Test
	public void registerRefusesDifferingPasswords() throws Exception {
		NewUserActivity newUser = Robolectric.buildActivity(NewUserActivity.class).setup().get();
		EditUserProfileActivity edit = fillRegistration(newUser, uniqueEmail("dora"), "pw1", "pw2");
		assertFalse(edit.isFinishing());
		assertNotNull(((EditText) edit.findViewById(R.id.passwordEditText)).getError());
		// Nothing was signed in before, so a missing profile shows that the refused save stored
		// nothing.
		assertNull(GlobalPetAlertUtils.getUserProfileData(app));
	}

	@Test
	public void loginStoresProfileAndPetsThenOpensMain() throws Exception {
		JSONObject profile = signedIn("Eva", "secret");
		// Clears the stored profile so the app acts signed out, while the account stays on the
		// server.
		GlobalPetAlertUtils.setUserProfileData(null, app);
		NewUserActivity newUser = Robolectric.buildActivity(NewUserActivity.class).setup().get();
		tap(newUser, R.string.existing_account_button);
		LoginActivity login = next(newUser, LoginActivity.class);
		type(login, R.id.emailEditText, (String) profile.get("email"));
		type(login, R.id.passwordEditText, "wrong");
		tap(login, R.string.login_button);
		// A wrong password gives this toast and keeps the login screen open.
		waitFor(() -> getString(R.string.error_wrong_login).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		type(login, R.id.passwordEditText, "secret");
		tap(login, R.string.login_button);
		waitFor(login::isFinishing);
		// The profile keeps the password as typed, not its hash.
		assertEquals("secret", GlobalPetAlertUtils.getUserProfileData(app).get("password"));
		assertNotNull(GlobalPetAlertUtils.getPetsData(app));
		returnResult(login, newUser);
		next(newUser, MainActivity.class);
	}

	String getString(int id) {
		return app.getString(id);
	}

	void forgotPasswordOnNewUser(String email) throws Exception {
		NewUserActivity newUser = Robolectric.buildActivity(NewUserActivity.class).setup().get();
		tap(newUser, R.string.forgot_password_button);
		// The forgotten-password dialog's content view is the EditText for the email.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText(email);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void forgotPasswordMailsNewPassword() throws Exception {
		JSONObject profile = signedIn("Fred", "secret");
		forgotPasswordOnNewUser((String) profile.get("email"));
		waitFor(() -> getString(R.string.password_emailed).equals(ShadowToast.getTextOfLatestToast()));
		// The server log holding the email shows that the request reached the server.
		assertTrue(log(SERVER_LOG).contains((String) profile.get("email")));
	}

	@Test
	public void forgotPasswordForUnknownEmailSaysSo() throws Exception {
		forgotPasswordOnNewUser(uniqueEmail("nobody"));
		waitFor(() -> getString(R.string.error_email_unknown).equals(ShadowToast.getTextOfLatestToast()));
	}
}
