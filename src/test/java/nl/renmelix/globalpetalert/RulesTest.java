/*
 * Tests of the rules behind the app's screens, called directly without any activity: the password
 * hash, handleError's choice between logging in again and showing a message, Pet's ordering and
 * flags, and the distance text. handleError is checked with a real stale session: a second login
 * makes the first token invalid, and the test then compares the refreshed token with the old one.
 */
package nl.renmelix.globalpetalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import nl.renmelix.globalpetalert.general.Pet;
import nl.renmelix.globalpetalert.util.GlobalPetAlertUtils;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The rules the app's screens rest on: the password hash, handleError's retry, Pet, the distance text. */
public class RulesTest extends AppTestBase {

	@Test
	public void passwordHashIsHmacSha256WithTheSharedKeyInLowercaseHex() {
		// A fixed expected value pins the hash, so any change to the key, the algorithm or the hex
		// casing fails this test.
		assertEquals("76c970af951689fd7278d4ef6bba87802ac8ba90771b14d81b1028837b5daa9e", GlobalPetAlertUtils.hmacSHA256("secret"));
	}

	@Test
	public void invalidSessionLogsInAgainAndRetriesOnlyWhileAttemptsAreBelowThree() throws Exception {
		JSONObject profile = signedIn("Gijs", "secret");
		String staleToken = (String) profile.get("session_token");
		// another login makes the stored token stale
		GlobalPetAlertUtils.login(app, GlobalPetAlertUtils.hmacSHA256("secret"), (String) profile.get("email"));
		String userId = profile.get("user_id").toString();
		JSONObject refused = GlobalPetAlertUtils.userPets(app, userId, staleToken, GlobalPetAlertUtils.hmacSHA256("secret"));
		// Error code 100 is the server's answer to an invalid session, and it is the code whose
		// message is error_session_invalid below.
		assertEquals(100L, refused.get("errorcode"));

		// Below three attempts handleError logs in again, stores the new session token in the
		// profile data and returns true, which tells the caller to retry.
		assertTrue(GlobalPetAlertUtils.handleError(app, 100L, 2));
		String fresh = (String) GlobalPetAlertUtils.getUserProfileData(app).get("session_token");
		assertNotEquals(staleToken, fresh);
		// The retried call with the fresh token succeeds where the stale one was refused.
		assertEquals("ok", GlobalPetAlertUtils.userPets(app, userId, fresh, GlobalPetAlertUtils.hmacSHA256("secret")).get("status"));

		// At three attempts it gives up: it returns false and shows the session-invalid toast,
		// which the wait allows to arrive later.
		assertFalse(GlobalPetAlertUtils.handleError(app, 100L, 3));
		waitFor(() -> app.getString(R.string.error_session_invalid).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void otherErrorsShowTheirMessageWithoutRetry() throws Exception {
		// Code 302 maps to the alert-not-found message, and no retry is offered.
		assertFalse(GlobalPetAlertUtils.handleError(app, 302L, 0));
		waitFor(() -> app.getString(R.string.error_alert_not_found).equals(ShadowToast.getTextOfLatestToast()));
		// A null code shows the unknown-error message, also without retry.
		assertFalse(GlobalPetAlertUtils.handleError(app, null, 0));
		waitFor(() -> app.getString(R.string.error_unknown).equals(ShadowToast.getTextOfLatestToast()));
	}

	static Pet pet(String json, int metres) {
		// The second argument is compared with the pet's user_id: "7" matches the far pet's
		// user_id, so isMyPet is true for it and false for the pet of user 8.
		Pet pet = new Pet((JSONObject) JSONValue.parse(json), "7");
		pet.setAfstandInMeters(metres);
		return pet;
	}

	@Test
	public void petsSortNearestFirstAndReadTheirFlags() {
		Pet far = pet("{\"pet_id\":\"1\",\"user_id\":\"7\",\"is_found\":\"1\",\"checked\":\"0\"}", 5000);
		Pet near = pet("{\"pet_id\":\"2\",\"user_id\":\"8\",\"is_found\":\"0\",\"checked\":\"1\"}", 40);
		List<Pet> pets = new ArrayList<Pet>(Arrays.asList(far, near));
		// A Pet built without arguments is the comparator, ordering by distance ascending, so 40 m
		// comes before 5000 m.
		Collections.sort(pets, new Pet());
		assertEquals(Arrays.asList(near, far), pets);
		// The flags are read from the "1" and "0" strings in the JSON.
		assertTrue(far.isMyPet() && far.isFound() && !far.isChecked());
		assertTrue(!near.isMyPet() && !near.isFound() && near.isChecked());
	}

	@Test
	public void distanceTextSwitchesToKilometresAtOneKilometre() {
		// Below 1000 metres the text is whole metres with " m"; from 1000 it is kilometres with
		// one decimal, so 2500 gives "2.5 km".
		assertEquals("850 m", GlobalPetAlertUtils.getBeautifiedDistance(850));
		assertEquals("1.0 km", GlobalPetAlertUtils.getBeautifiedDistance(1000));
		assertEquals("2.5 km", GlobalPetAlertUtils.getBeautifiedDistance(2500));
	}
}
