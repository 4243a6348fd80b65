/*
 * Drives the profile editor and the password screens against the server, then checks both the
 * profile stored on the phone and what a fresh login returns. onServer logs in again, which ends
 * the session the screens hold, so one test uses it to make the next save meet an ended session.
 * Inputs go through view events: the radius bar by a touch at a fraction of its width and the
 * country spinner by list position, with the main looper run so the screen sees the choice.
 * Failure cases check that the screen stays open and the stored values stay as they were.
 */
package nl.renmelix.globalpetalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import nl.renmelix.globalpetalert.util.GlobalPetAlertUtils;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Editing the profile, changing the password and having a new one mailed. */
public class ProfileJobsTest extends AppTestBase {

	/** The account as the server has it now (a login: it ends the stored session). */
	JSONObject onServer(String email, String password) {
		// The plain password is hashed before the login, so the answer is the account's current
		// data or an error with an errorcode.
		return GlobalPetAlertUtils.login(app, GlobalPetAlertUtils.hmacSHA256(password), email);
	}

	/** Taps the bar where the user's finger lands, at the given fraction of its width. */
	static void slide(SeekBar bar, float fraction) {
		long now = SystemClock.uptimeMillis();
		// Maps the fraction onto the track between the paddings; with width 200 and paddings of
		// 10, fraction 1 lands at x 190 and 0 at x 10.
		float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		// A down and an up at the same point make the bar jump there, as a tap does.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
	}

	static void pick(Spinner spinner, String item) {
		@SuppressWarnings("unchecked")
		int position = ((ArrayAdapter<String>) spinner.getAdapter()).getPosition(item);
		assertTrue(position >= 0);
		spinner.setSelection(position);
		// Selection listeners run on the main looper, so it is idled before the screen is checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void editProfileFromProfileTabUpdatesServerAndStoredProfile() throws Exception {
		JSONObject profile = signedIn("Gijs", "secret");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("listType", 3)).setup().get();
		// The profile tab, opened by listType 3, has the edit menu item that starts the editor.
		shadowOf(main).clickMenuItem(R.id.edit);
		EditUserProfileActivity edit = next(main, EditUserProfileActivity.class);
		type(edit, R.id.nameEditText, "Gijsbert");
		// Sliding to the far right end gives the largest radius, 25000 as checked below.
		slide((SeekBar) edit.findViewById(R.id.pushRadius), 1f);
		pick((Spinner) edit.findViewById(R.id.countrySpinner), "Belgium");
		((CheckBox) edit.findViewById(R.id.receive_newsletter)).performClick();
		shadowOf(edit).clickMenuItem(R.id.save);
		waitFor(edit::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		JSONObject stored = GlobalPetAlertUtils.getUserProfileData(app);
		assertEquals("Gijsbert", stored.get("nickname"));
		// The phone stores numbers and booleans as JSON types, while the server returns them as
		// strings.
		assertEquals(25000L, stored.get("push_radius"));
		assertEquals("Belgium", stored.get("country"));
		assertEquals(false, stored.get("receives_newsletter"));
		JSONObject server = onServer((String) profile.get("email"), "secret");
		assertEquals("Gijsbert", server.get("nickname"));
		assertEquals("25000", server.get("push_radius"));
		assertEquals("Belgium", server.get("country"));
		assertEquals("0", server.get("receives_newsletter"));
	}

	@Test
	public void editProfileRefusesEmptyFieldAndUnsetCountry() throws Exception {
		JSONObject profile = signedIn("Hanna", "secret");
		// A country that is not in the spinner's list leaves the country unset in the editor.
		profile.put("country", "Atlantis");
		GlobalPetAlertUtils.setUserProfileData(profile, app);
		EditUserProfileActivity edit = Robolectric.buildActivity(EditUserProfileActivity.class).setup().get();
		type(edit, R.id.nameEditText, "");
		shadowOf(edit).clickMenuItem(R.id.save);
		assertEquals(app.getString(R.string.invalid_profile), ShadowToast.getTextOfLatestToast());
		assertNotNull(((EditText) edit.findViewById(R.id.nameEditText)).getError());
		// A country that is not in the list must be chosen again before the profile is saved.
		type(edit, R.id.nameEditText, "Hanneke");
		shadowOf(edit).clickMenuItem(R.id.save);
		// Two toasts by now: one for the empty name and one for the unset country.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.noCountryError).getVisibility());
		assertFalse(edit.isFinishing());
		pick((Spinner) edit.findViewById(R.id.countrySpinner), "Belgium");
		shadowOf(edit).clickMenuItem(R.id.save);
		waitFor(edit::isFinishing);
		JSONObject server = onServer((String) profile.get("email"), "secret");
		assertEquals("Hanneke", server.get("nickname"));
		assertEquals("Belgium", server.get("country"));
	}

	@Test
	public void editProfileAfterTheSessionEndedElsewhereLogsInAgainAndSaves() throws Exception {
		JSONObject profile = signedIn("Lies", "secret");
		EditUserProfileActivity edit = Robolectric.buildActivity(EditUserProfileActivity.class).setup().get();
		// Logging in from outside ends the editor's session before it saves.
		onServer((String) profile.get("email"), "secret");
		type(edit, R.id.nameEditText, "Liesbeth");
		shadowOf(edit).clickMenuItem(R.id.save);
		waitFor(edit::isFinishing);
		// The save still reached the server after the ended session.
		assertEquals("Liesbeth", onServer((String) profile.get("email"), "secret").get("nickname"));
	}

	@Test
	public void editProfileWithAnotherAccountsEmailSaysSoAndStays() throws Exception {
		JSONObject other = signedIn("Mia", "secret");
		JSONObject profile = signedIn("Mees", "secret");
		EditUserProfileActivity edit = Robolectric.buildActivity(EditUserProfileActivity.class).setup().get();
		// The email already belongs to the other account.
		type(edit, R.id.emailEditText, (String) other.get("email"));
		shadowOf(edit).clickMenuItem(R.id.save);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(app.getString(R.string.error_email_registered), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		// The stored profile keeps its own email after the refusal.
		assertEquals(profile.get("email"), GlobalPetAlertUtils.getUserProfileData(app).get("email"));
	}

	ChangePassword changePassword(String current, String password, String confirm) throws Exception {
		// The password screen is reached through the profile editor's button.
		EditUserProfileActivity edit = Robolectric.buildActivity(EditUserProfileActivity.class).setup().get();
		tap(edit, R.string.change_password_button);
		ChangePassword change = next(edit, ChangePassword.class);
		type(change, R.id.currentPassword, current);
		type(change, R.id.newPassword, password);
		type(change, R.id.confirmNewPassword, confirm);
		tap(change, R.string.save);
		return change;
	}

	@Test
	public void changePasswordPutsNewPasswordInForce() throws Exception {
		JSONObject profile = signedIn("Ida", "secret");
		ChangePassword change = changePassword("secret", "geheim", "geheim");
		waitFor(change::isFinishing);
		assertEquals(app.getString(R.string.password_changed_text), ShadowToast.getTextOfLatestToast());
		// The phone stores the new password as typed.
		assertEquals("geheim", GlobalPetAlertUtils.getUserProfileData(app).get("password"));
		assertEquals("ok", onServer((String) profile.get("email"), "geheim").get("status"));
		// Logging in with the old password now returns an errorcode instead of the account.
		assertEquals(101L, onServer((String) profile.get("email"), "secret").get("errorcode"));
	}

	@Test
	public void changePasswordRefusesDifferingEmptyOrWrongCurrentPassword() throws Exception {
		JSONObject profile = signedIn("Joop", "secret");
		ChangePassword differ = changePassword("secret", "geheim", "geheime");
		// A confirmation that differs is flagged on the new password field.
		assertEquals(app.getString(R.string.confirm_password_not_valid), ((EditText) differ.findViewById(R.id.newPassword)).getError().toString());
		assertFalse(differ.isFinishing());
		ChangePassword empty = changePassword("secret", "", "");
		assertEquals(app.getString(R.string.empty_inputfield_message), ((EditText) empty.findViewById(R.id.newPassword)).getError().toString());
		assertFalse(empty.isFinishing());
		ChangePassword wrong = changePassword("wrong", "geheim", "geheim");
		// A wrong current password is answered with the session-invalid toast.
		waitFor(() -> app.getString(R.string.error_session_invalid).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(wrong.isFinishing());
		assertEquals("secret", GlobalPetAlertUtils.getUserProfileData(app).get("password"));
		assertEquals("ok", onServer((String) profile.get("email"), "secret").get("status"));
	}

	@Test
	public void changePasswordWhenTheConnectionDropsSaysSoAndStays() throws Exception {
		signedIn("Nel", "secret");
		withConnectionsDropped(() -> {
			ChangePassword change = changePassword("secret", "geheim", "geheim");
			waitFor(() -> app.getString(R.string.error_unknown).equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(change.isFinishing());
			return null;
		});
		// The stored password is unchanged after the failed attempt.
		assertEquals("secret", GlobalPetAlertUtils.getUserProfileData(app).get("password"));
	}

	@Test
	public void forgotPasswordMailsNewOneDropsStoredOneAndOpensLogin() throws Exception {
		JSONObject profile = signedIn("Kees", "secret");
		EditUserProfileActivity edit = Robolectric.buildActivity(EditUserProfileActivity.class).setup().get();
		tap(edit, R.string.forgot_password_button);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		next(edit, LoginActivity.class);
		assertTrue(log(SERVER_LOG).contains("To: " + profile.get("email") + "\nSubject: Your new password"));
		// The stored password is dropped, so the login screen asks for the mailed one.
		assertFalse(GlobalPetAlertUtils.getUserProfileData(app).containsKey("password"));
		assertEquals(101L, onServer((String) profile.get("email"), "secret").get("errorcode"));
		assertEquals(app.getString(R.string.password_emailed), ShadowToast.getTextOfLatestToast());
	}
}
