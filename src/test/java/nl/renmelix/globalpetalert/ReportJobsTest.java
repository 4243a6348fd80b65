/*
 * Robolectric tests that drive MainActivity's report tab (listType 2) and profile tab (listType 3)
 * through GlobalPetAlertUtils' client calls and then read the outcome back from the server.
 * Helpers create a signed-in user's pets, start MainActivity on a tab and wait until the pet
 * spinner has loaded. They step through the date, time and place pickers by pressing buttons on
 * the latest dialog and idling the main looper so that the click's follow-up work runs. Results
 * are checked against the server's own pet records, looked up by the pet_id that addPet returned.
 * The place picker round trip pauses and stops the activity before the result is delivered and
 * restarts it afterwards, following the lifecycle of an activity that gets a result.
 */
package nl.renmelix.globalpetalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import nl.renmelix.globalpetalert.util.GlobalPetAlertUtils;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Reporting a pet missing or found, the own profile, reporting from own pet details. */
public class ReportJobsTest extends AppTestBase {
	/** Adds a pet through the app's client; with a photo the server marks it checked. */
	String addPet(JSONObject profile, String name, int isFound, boolean withPhoto) throws Exception {
		// Without a photo the path stays null, so the pet is never checked;
		// uncheckedPetRaisesNotCheckedAndKeepsSendDisabled depends on this.
		String photo = null;
		if (withPhoto) {
			// The nanoTime suffix keeps two photos for pets of the same name apart in the shared
			// cache directory.
			photo = new File(app.getCacheDir(), name + System.nanoTime() + ".jpg").getPath();
			try (FileOutputStream out = new FileOutputStream(photo)) {
				// An 8x8 bitmap compressed to JPEG at quality 80 is enough to give the upload a
				// valid image file.
				Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
			}
		}
		// isFound is passed through unchanged: the tests use 0 for an own missing pet and 1 for a
		// found pet, which decides the list the pet appears in.
		JSONObject r = GlobalPetAlertUtils.addNewPet(app, photo, profile.get("user_id").toString(), (String) profile.get("session_token"),
				GlobalPetAlertUtils.hmacSHA256("secret"), name, "dog", isFound, name + " text", "male");
		// Failing here, on the add, points at the real cause instead of at a later lookup.
		assertEquals("ok", r.get("status"));
		// The returned pet_id is the key that pet() uses to find this pet in serverPets.
		return (String) r.get("pet_id");
	}

	/**
	 * The listType extra picks the tab, and setup() runs create, start, resume and makes the
	 * activity visible before the tests touch its views.
	 */
	static ActivityController<MainActivity> mainOnTab(int tab) {
		return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("listType", tab)).setup();
	}

	static Spinner loadedSpinner(MainActivity main, int count) throws Exception {
		Spinner spinner = (Spinner) main.findViewById(R.id.petsSpinner);
		// The adapter is only set after an asynchronous load, so this polls until it exists and
		// has exactly count items; count 0 waits for a loaded but empty list.
		waitFor(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == count);
		return spinner;
	}

	static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Idling runs whatever the click posted, such as the next picker, before the caller looks
		// for the latest dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Calendar.MONTH is zero-based, like DatePickerDialog's month, so it is passed through without
	 * adjusting.
	 */
	static void pickDate(Calendar day) {
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		// In the tests the positive button on the date picker is followed by a time picker, except
		// when the date itself is refused.
		press(DialogInterface.BUTTON_POSITIVE);
	}

	static void pickTime(int hour, int minute) {
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(hour, minute);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** Taps the map, taps the middle of the picker's map, and comes back to the report screen with the result. */
	static void pickPlace(ActivityController<MainActivity> c) throws Exception {
		MainActivity main = c.get();
		main.findViewById(R.id.mapLayout).performClick();
		LocationPickerActivity picker = next(main, LocationPickerActivity.class);
		((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0).performClick();
		// The picker must have finished with its result already, or there would be nothing to
		// deliver.
		assertTrue(picker.isFinishing());
		// Stopping first and restarting after receiveResult makes onActivityResult arrive while
		// the activity is in the background, as it does on a device.
		c.pause().stop();
		shadowOf(main).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		c.restart().start().resume();
	}

	JSONArray serverPets(JSONObject profile) {
		// The server's current view of all of this user's pets, used to check what a report
		// actually stored.
		return (JSONArray) GlobalPetAlertUtils.userPets(app, profile.get("user_id").toString(), (String) profile.get("session_token"),
				GlobalPetAlertUtils.hmacSHA256("secret")).get("pets");
	}

	static JSONObject pet(JSONArray pets, String petId) {
		// Linear search by pet_id, because the server list's order is not relied on.
		for (Object p : pets) {
			if (petId.equals(((JSONObject) p).get("pet_id"))) {
				return (JSONObject) p;
			}
		}
		// An AssertionError naming the id gives a clear test failure instead of a
		// NullPointerException later.
		throw new AssertionError("no pet " + petId);
	}

	void sendAndAwaitConfirmation(MainActivity main) throws Exception {
		// The dialog that is showing before the click is kept so that the wait below only accepts
		// a newer one; without this, a second send would match the first send's confirmation.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// The click only counts as a send if the button is enabled, so a disabled button fails
		// here rather than timing out.
		assertTrue(main.findViewById(R.id.send).isEnabled());
		main.findViewById(R.id.send).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& app.getString(R.string.sent_alert_text).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	@Test
	public void reportFoundThenMissingMakesAlertsOfEachTypeAtThePickedPlace() throws Exception {
		JSONObject profile = signedIn("Hans", "secret");
		// Rex is an own missing pet (0) and Stray a found pet (1); both have photos and so are
		// checked.
		String rex = addPet(profile, "Rex", 0, true);
		String stray = addPet(profile, "Stray", 1, true);
		ActivityController<MainActivity> c = mainOnTab(2);
		MainActivity main = c.get();
		// The report tab starts on the own missing pets, so only Rex is listed.
		Spinner spinner = loadedSpinner(main, 1);
		// Send stays off until a place has been picked.
		assertFalse(main.findViewById(R.id.send).isEnabled());

		// Switching to the found list shows Stray's description and the "found on" label in place
		// of the last-seen wording.
		main.findViewById(R.id.foundPetsToggle).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Stray text", ((TextView) main.findViewById(R.id.descriptionText)).getText().toString());
		assertTrue(texts(main.findViewById(R.id.scrollview)).contains(app.getString(R.string.found_on)));
		main.findViewById(R.id.lastSeenButton).performClick();
		Calendar day = Calendar.getInstance();
		day.set(2024, Calendar.MARCH, 5);
		pickDate(day);
		pickTime(9, 7);
		// The button shows the day, the month's short name, the year and a zero-padded time, so
		// 9:07 appears as 09:07.
		assertEquals("5 mrt. 2024 09:07", ((TextView) main.findViewById(R.id.lastSeenButton)).getText().toString());
		// a place of its own, not the profile's
		GlobalPetAlertUtils.setLocationToSettings(app, GlobalPetAlertUtils.getPoint(-33.9, 18.4));
		// The picker's map is centred on the location stored in settings, so tapping its middle
		// picks those coordinates, as the lat and lng checks below confirm.
		pickPlace(c);
		sendAndAwaitConfirmation(main);

		main.findViewById(R.id.myPetsToggle).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Going back to the own pets reselects Rex, and the date and place picked earlier are
		// kept, so his alert gets the same time and place.
		assertEquals("Rex", ((TextView) spinner.getSelectedView()).getText().toString());
		sendAndAwaitConfirmation(main);

		JSONArray pets = serverPets(profile);
		JSONObject found = pet(pets, stray), missing = pet(pets, rex);
		// The server stores the picked time with seconds set to zero.
		assertEquals("2024-03-05 09:07:00", found.get("date_found"));
		assertEquals(-33.9, Double.parseDouble((String) found.get("lat")), 1e-5);
		assertEquals(18.4, Double.parseDouble((String) found.get("lng")), 1e-5);
		assertEquals("2024-03-05 09:07:00", missing.get("last_seen"));
		// A missing alert sets last_seen but leaves date_found empty.
		assertNull(missing.get("date_found"));
		assertEquals(-33.9, Double.parseDouble((String) missing.get("lat")), 1e-5);
	}

	@Test
	public void switchingToAnEmptyListDisablesSend() throws Exception {
		// The only pet is a missing one, so the found list will be empty.
		addPet(signedIn("Nora", "secret"), "Rex", 0, true);
		ActivityController<MainActivity> c = mainOnTab(2);
		MainActivity main = c.get();
		loadedSpinner(main, 1);
		pickPlace(c);
		// With a pet selected and a place picked, send is enabled.
		assertTrue(main.findViewById(R.id.send).isEnabled());
		main.findViewById(R.id.foundPetsToggle).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The empty found list turns send off again, although the place stays picked.
		assertFalse(main.findViewById(R.id.send).isEnabled());
	}

	@Test
	public void reportScreenWithoutDataConnectionSaysSoAndIsNotLeftLoading() throws Exception {
		signedIn("Olaf", "secret");
		// A null active network is how the app sees no data connection.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		mainOnTab(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.no_data_connection_available), ShadowToast.getTextOfLatestToast());
		// The latest dialog is the loading dialog, which must be dismissed and not left spinning.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void uncheckedPetRaisesNotCheckedAndKeepsSendDisabled() throws Exception {
		JSONObject profile = signedIn("Ida", "secret");
		// Without a photo Pip is not checked.
		String pip = addPet(profile, "Pip", 0, false);
		ActivityController<MainActivity> c = mainOnTab(2);
		MainActivity main = c.get();
		loadedSpinner(main, 1);
		// Loading an unchecked pet opens a dialog titled with pet_not_checked_title straight away.
		AlertDialog notChecked = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notChecked.isShowing());
		assertEquals(app.getString(R.string.pet_not_checked_title), shadowOf(notChecked).getTitle().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		pickPlace(c);
		// Even after a place is picked, send stays disabled for an unchecked pet.
		assertFalse(main.findViewById(R.id.send).isEnabled());
		main.findViewById(R.id.send).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The click on the disabled button reaches the server with nothing, so the pet has no
		// alert_id.
		assertNull(pet(serverPets(profile), pip).get("alert_id"));
	}

	@Test
	public void lastSeenIsRefusedFromTwentyFourHoursAheadAndTheWarningReopensThePicker() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// a zone where it is now noon, so that tomorrow has times on both sides of 24 hours from now
		TimeZone.setDefault(new SimpleTimeZone((int) (12 * 3600000L - System.currentTimeMillis() % (24 * 3600000L)), "noon"));
		// The finally block restores the default zone so that the other tests are not affected.
		try {
			signedIn("Jet", "secret");
			MainActivity main = mainOnTab(2).get();
			// This user has no pets, so the wait is for an empty loaded spinner; the last-seen
			// button still works.
			loadedSpinner(main, 0);
			TextView lastSeen = (TextView) main.findViewById(R.id.lastSeenButton);
			// The button starts with the current time, and a refused pick must leave it unchanged.
			String now = lastSeen.getText().toString();
			Calendar day = Calendar.getInstance();
			// Two days ahead is refused as soon as the date is set, before any time picker opens.
			day.add(Calendar.DATE, 2);
			lastSeen.performClick();
			Dialog firstPicker = ShadowDialog.getLatestDialog();
			pickDate(day);
			AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(app.getString(R.string.invalid_pet_info), shadowOf(warning).getMessage().toString());
			assertEquals(now, lastSeen.getText().toString());

			// The warning's neutral button opens a new date picker, not the one used before.
			press(DialogInterface.BUTTON_NEUTRAL);
			assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
			assertNotSame(firstPicker, ShadowDialog.getLatestDialog());
			day.add(Calendar.DATE, -1);
			pickDate(day);
			// 13:00 tomorrow is 25 hours ahead here, so the same warning dialog shows again and
			// the time is not taken.
			pickTime(13, 0);
			assertTrue(warning.isShowing());
			assertFalse(lastSeen.getText().toString().endsWith("13:00"));

			press(DialogInterface.BUTTON_NEUTRAL);
			pickDate(day);
			// 11:00 tomorrow is 23 hours ahead, so it is taken and the warning closes.
			pickTime(11, 0);
			assertFalse(warning.isShowing());
			// The expected text is built from MissingPetFragment.months, the same month table the
			// screen uses.
			assertEquals(day.get(Calendar.DAY_OF_MONTH) + " " + MissingPetFragment.months[day.get(Calendar.MONTH)] + " " + day.get(Calendar.YEAR)
					+ " 11:00", lastSeen.getText().toString());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void profileShowsOwnDataAndBothPetListsWithAnAddRowThatOpensTheEditor() throws Exception {
		JSONObject profile = signedIn("Kees", "secret");
		// Saving professional as "1" in the stored profile makes the name icon the professional
		// drawable.
		profile.put("professional", "1");
		GlobalPetAlertUtils.setUserProfileData(profile, app);
		// Bello is missing without a photo (unchecked), Rex is missing with a photo (checked) and
		// Stray is found without a photo.
		addPet(profile, "Bello", 0, false);
		addPet(profile, "Rex", 0, true);
		addPet(profile, "Stray", 1, false);
		MainActivity main = mainOnTab(3).get();
		ListView mine = (ListView) main.findViewById(R.id.list1), found = (ListView) main.findViewById(R.id.list2);
		// Each list has its pets plus one add row: three rows for two missing pets and two rows
		// for the one found pet.
		waitFor(() -> mine.getAdapter().getCount() == 3 && found.getAdapter().getCount() == 2);
		String shown = texts(main.findViewById(android.R.id.content));
		assertTrue(shown, shown.contains("Kees\n" + profile.get("email")));
		// Unchecked pets carry the not_validated line under their name, and Rex, being checked,
		// has none.
		assertTrue(shown, shown.contains("Bello\n" + app.getString(R.string.not_validated) + "\nRex\n" + app.getString(R.string.add_new_pet)));
		// Rex's row, once it shows his photo, reused for Bello (no photo) as the list does on scrolling
		ImageView rexPhoto = (ImageView) mine.getChildAt(1).findViewById(R.id.thumb);
		// The photo loads asynchronously, so the wait is for the row's drawable to change from the
		// empty_photo placeholder.
		waitFor(() -> shadowOf(rexPhoto.getDrawable()).getCreatedFromResId() != R.drawable.empty_photo);
		// Passing Rex's row as convertView rebinds it to Bello at position 0, as ListView does on
		// scrolling.
		mine.getAdapter().getView(0, mine.getChildAt(1), mine);
		shadowOf(Looper.getMainLooper()).idle();
		// The rebound row must go back to the placeholder instead of keeping Rex's photo.
		assertEquals(R.drawable.empty_photo, shadowOf(rexPhoto.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.professional, shadowOf(((ImageView) main.findViewById(R.id.nameIcon)).getDrawable()).getCreatedFromResId());

		main.findViewById(R.id.foundPetsToggle).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shown = texts(main.findViewById(android.R.id.content));
		assertTrue(shown, shown.contains("Stray\n" + app.getString(R.string.not_validated) + "\n" + app.getString(R.string.add_found_pet)));
		// In the found list Stray is at position 0, so position 1 is the add row.
		found.performItemClick(found.getChildAt(1), 1, found.getItemIdAtPosition(1));
		EditPetDetailsActivity edit = next(main, EditPetDetailsActivity.class);
		// The editor opened from the found list's add row gets petType 1, the found type.
		assertEquals(1, edit.getIntent().getIntExtra("petType", 0));
	}

	@Test
	public void reportFromOwnPetDetailsOpensTheReportScreenWithThatPet() throws Exception {
		JSONObject profile = signedIn("Lot", "secret");
		// Alpha and Beta are both checked missing pets; Beta is second, so it sits at row 1.
		addPet(profile, "Alpha", 0, true);
		addPet(profile, "Beta", 0, true);
		MainActivity profileScreen = mainOnTab(3).get();
		ListView mine = (ListView) profileScreen.findViewById(R.id.list1);
		waitFor(() -> mine.getAdapter().getCount() == 3);
		mine.performItemClick(mine.getChildAt(1), 1, mine.getItemIdAtPosition(1));
		PetDetailsActivity details = next(profileScreen, PetDetailsActivity.class);
		// The missing button on the details screen starts a new MainActivity on the report screen.
		tap(details, R.string.missingButText);
		MainActivity report = next(details, MainActivity.class);
		Spinner spinner = loadedSpinner(report, 2);
		// The spinner's selection is set after loading, so this waits for a selected view before
		// reading it.
		waitFor(() -> spinner.getSelectedView() != null);
		assertEquals("Beta", ((TextView) spinner.getSelectedView()).getText().toString());
		// The description follows the preselected pet, so the report screen has loaded Beta's
		// details as well as its name.
		assertEquals("Beta text", ((TextView) report.findViewById(R.id.descriptionText)).getText().toString());
	}
}
