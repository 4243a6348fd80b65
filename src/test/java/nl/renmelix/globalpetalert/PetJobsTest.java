/*
 * Drives the pet screens end to end against the server: helpers create accounts, pets and open
 * alerts through the util calls, then build activities with Robolectric and follow each screen
 * into the next one it starts. Each test instance picks a random spot, so the alerts it posts are
 * the nearest in searches around that spot and can be found among other tests' data. The pet list
 * stored on the phone through setPetsData and getPetsData is shared with the screens, so tests
 * fill it from the server before opening an own pet and compare it after saving or removing. Photo
 * tests register a media store and photo apps before the tap, because the chooser and crop intents
 * depend on what the package manager can resolve.
 */
package nl.renmelix.globalpetalert;

import static nl.renmelix.globalpetalert.util.GlobalPetAlertUtils.*;
import static org.junit.Assert.*;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.*;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ThreadLocalRandom;

import javax.imageio.ImageIO;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A pet's details, contacting its owner, closing its alert, adding, editing and removing a pet. */
public class PetJobsTest extends AppTestBase {
	// This test's own far-away place: its alerts are the nearest there.
	final double lat = ThreadLocalRandom.current().nextDouble(-60, 60), lng = ThreadLocalRandom.current().nextDouble(-170, 170);

	/**
	 * The view must be a TextView, or the cast fails.
	 */
	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static File jpeg(File file) throws Exception {
		// The folder is created first because writing the image fails when its folder is missing.
		file.getParentFile().mkdirs();
		// A blank 64x48 RGB picture saved as JPEG is enough wherever the screens need a file that
		// decodes as an image.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	/**
	 * The hashed form of the plain secret that signedIn and the screens use; the direct server
	 * calls below take this form.
	 */
	static final String PASSWORD = hmacSHA256("secret");

	static String id(JSONObject user) {
		// toString gives the string form the helpers pass on, whatever type the parsed id has.
		return user.get("user_id").toString();
	}

	static String token(JSONObject user) {
		return (String) user.get("session_token");
	}

	JSONObject account(String nickname) {
		// uniqueEmail keeps each registration from colliding with an address already registered by
		// another test or run.
		return register(app, nickname, PASSWORD, "Damrak 1", "Amsterdam", "Netherlands", uniqueEmail(nickname), true, 10000);
	}

	String petOf(JSONObject user, String name, int isFound, String photo) {
		// Returns the server's pet id; isFound 1 flags a found pet, 0 one the user owns.
		return (String) addNewPet(app, photo, id(user), token(user), PASSWORD, name, "dog", isFound, "Brown with white paws", "male").get("pet_id");
	}

	/** A pet of the user with an open alert here, as a list row has it. */
	JSONObject alerted(JSONObject user, String name, String type, String photo) {
		// A found alert needs a pet flagged found, so "found" gives isFound 1 and any other type
		// 0.
		String petId = petOf(user, name, type.equals("found") ? 1 : 0, photo);
		// The alert is posted at this instance's spot, which is what lets the search below return
		// it.
		addMissingPet(app, id(user), PASSWORD, token(user), petId, type, "2024-05-01 10:30:00", "" + lat, "" + lng);
		// Searching the same type around the same spot returns full list rows, so the matching one
		// carries alert_id and image_url as a list would show them.
		for (Object pet : (JSONArray) searchPets(app, 0, "-1", null, null, type, null, lat, lng, null).get("search_results")) {
			if (petId.equals(((JSONObject) pet).get("pet_id")))
				return (JSONObject) pet;
		}
		// Reached only when no search result near the spot has the new pet's id.
		throw new AssertionError("no alert");
	}

	JSONArray serverPets(JSONObject user) {
		return (JSONArray) userPets(app, id(user), token(user), PASSWORD).get("pets");
	}

	PetDetailsActivity details(JSONObject pet, int petViewType, int position) {
		// The extras are what a list click passes; the tests use petViewType 0 for a missing pet,
		// 1 for a found one and 2 for an own pet, and position -1 when the pet is not in the
		// stored list.
		return Robolectric.buildActivity(PetDetailsActivity.class, new Intent(app, PetDetailsActivity.class).putExtra("petViewType", petViewType)
				.putExtra("position", position).putExtra("petJSON", pet.toJSONString())).setup().get();
	}

	/** The user's only pet, as its row in the profile opens it. */
	PetDetailsActivity ownPetDetails(JSONObject user, String name) {
		// The stored list is copied from the server after the pet exists; index 0 is this pet only
		// because the user has no other.
		petOf(user, name, 0, null);
		setPetsData(serverPets(user), app);
		return details((JSONObject) getPetsData(app).get(0), 2, 0);
	}

	EditPetDetailsActivity edit(PetDetailsActivity details) throws Exception {
		// The edit menu item opens a confirm dialog, and the editor starts only after its positive
		// button is clicked.
		shadowOf(details).clickMenuItem(R.id.edit);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return next(details, EditPetDetailsActivity.class);
	}

	@Test
	public void listRowShowsDetailsWithPhotoPlaceAndZoom() throws Exception {
		JSONObject pet = alerted(account("Gijs"), "Bello", "missing", jpeg(new File(app.getCacheDir(), "bello.jpg")).getPath());
		// The alert is viewed by a second user, not its owner.
		signedIn("Hanna", "secret");
		// Setting the saved location to the alert's spot makes the main list search there, so the
		// new alert is row 0.
		setLocationToSettings(app, getPoint(lat, lng));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = ((ListFragment) main.getSupportFragmentManager().findFragmentById(android.R.id.content)).getListView();
		// The list fills in the background, so the click waits until at least one row is there.
		waitFor(() -> list.getAdapter().getCount() > 0);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		PetDetailsActivity details = next(main, PetDetailsActivity.class);
		assertEquals("Bello", details.getSupportActionBar().getTitle());
		assertEquals("Dog", text(details, R.id.speciesText));
		// The server's year-month-day time shows as day-month-year, without the clock part.
		assertEquals("01-05-2024", text(details, R.id.lastSeenText));
		assertEquals("Brown with white paws", text(details, R.id.descriptionText));
		assertEquals(R.drawable.male_symbol, shadowOf(((ImageView) details.findViewById(R.id.gender)).getDrawable()).getCreatedFromResId());
		ImageView photo = (ImageView) details.findViewById(R.id.petImageView);
		// The photo loads in the background; the placeholder stays until the JPEG written above
		// arrives.
		waitFor(() -> shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.empty_photo);

		shadowOf(details).clickMenuItem(R.id.map);
		// The map activity's content holds the MapView as its first child.
		ViewGroup map = (ViewGroup) next(details, ShowOnMapActivity.class).findViewById(android.R.id.content);
		GeoPoint center = ((MapView) map.getChildAt(0)).getMapCenter();
		// Both points go through getPoint, so they round the same way; comparing the microdegree
		// pairs as one string shows both coordinates on a mismatch.
		assertEquals(getPoint(lat, lng).getLatitudeE6() + "," + getPoint(lat, lng).getLongitudeE6(), center.getLatitudeE6() + "," + center.getLongitudeE6());
		photo.performClick();
		// Tapping the photo opens the zoom screen with the same image_url the search returned.
		assertEquals(pet.get("image_url"), next(details, ImageZoomActivity.class).getIntent().getStringExtra("url"));
	}

	ContactPetOwnerActivity contact(JSONObject pet, int petViewType, String email, String message) throws Exception {
		// Returns without waiting for the send, so each caller checks whether the contact screen
		// closes.
		PetDetailsActivity details = details(pet, petViewType, -1);
		tap(details, R.string.contact_button);
		ContactPetOwnerActivity contact = next(details, ContactPetOwnerActivity.class);
		type(contact, R.id.emailEditText, email);
		type(contact, R.id.contactTextEditText, message);
		shadowOf(contact).clickMenuItem(R.id.send);
		return contact;
	}

	@Test
	public void contactAboutMissingOrFoundPetMailsTheOwner() throws Exception {
		JSONObject owner = account("Ivo");
		JSONObject[] pets = { alerted(owner, "Pluis", "missing", null), alerted(owner, "Zwerver", "found", null) };
		signedIn("Jan", "secret");
		// viewType 0 picks the missing pet and 1 the found one, matching the order of the pets
		// array.
		for (int viewType = 0; viewType < 2; viewType++) {
			// nanoTime makes each message unique, so it can be found in the shared server log.
			String message = "Seen at the station " + System.nanoTime();
			// The contact screen finishing means the send went through.
			waitFor(contact(pets[viewType], viewType, "jan@example.com", message)::isFinishing);
			String log = log(SERVER_LOG);
			// Starts at the last mail header before the message, the header of the mail that
			// carries it; for a log holding mails A then B with the message in B, the substring
			// begins at B's header.
			String mail = log.substring(log.lastIndexOf("---- mail ----", log.indexOf(message)));
			// The subject names the pet and whether it is missing or found.
			assertTrue(mail.startsWith("---- mail ----\nTo: " + owner.get("email") + "\nSubject: About your " + (viewType == 0 ? "missing pet Pluis" : "found pet Zwerver")));
			assertTrue(mail.contains("From: jan@example.com"));
		}
	}

	@Test
	public void contactRefusesEmptyEmailOrMessage() throws Exception {
		JSONObject pet = alerted(account("Karel"), "Snuf", "missing", null);
		signedIn("Lies", "secret");
		// Each pair leaves one field empty: first the email, then the message.
		for (String[] fields : new String[][] { { "", "Seen him" }, { "lies@example.com", "" } }) {
			// Reset so the check sees this try's toast and not the one left from the previous
			// pass.
			ShadowToast.reset();
			assertFalse(contact(pet, 0, fields[0], fields[1]).isFinishing());
			assertEquals(app.getString(R.string.invalid_pet_info), ShadowToast.getTextOfLatestToast());
		}
	}

	/** Taps the status button of the details and chooses the labelled item of the menu it opens. */
	void closeAlert(PetDetailsActivity details, int label) {
		tap(details, R.string.recoveredPetButText);
		// The status button opens a menu dialog whose items are matched by title, not by position.
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			// Every item whose title equals the label is clicked; if none matches, no choice is
			// made.
			if (app.getString(label).equals(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString()))
				menu.clickOnItem(i);
		}
	}

	@Test
	public void markOwnAlertRecoveredClosesItAndRefreshesLists() throws Exception {
		// signedIn returns the profile, so the alert belongs to the signed-in user and details let
		// them close it.
		JSONObject pet = alerted(signedIn("Kees", "secret"), "Minoes", "missing", null);
		PetDetailsActivity details = details(pet, 0, -1);
		closeAlert(details, R.string.recover_typen1);
		waitFor(details::isFinishing);
		// The application flag is set so the lists reload after the alert closed.
		assertTrue(((GlobalPetAlertApplication) app).refreshList);
		// The alert's id must be missing from a search at the same spot.
		assertFalse(searchPets(app, 0, "-1", null, null, "missing", null, lat, lng, null).toJSONString().contains("\"alert_id\":\"" + pet.get("alert_id") + "\""));
	}

	@Test
	public void closingOwnFoundAlertClosedMeanwhileSaysSoAndStays() throws Exception {
		JSONObject me = signedIn("Loes", "secret");
		JSONObject pet = alerted(me, "Tijger", "found", null);
		PetDetailsActivity details = details(pet, 1, -1);
		// The alert is closed on the server first, so the tap meets an alert that is already
		// closed.
		recoveredPet(app, id(me), PASSWORD, token(me), (String) pet.get("alert_id"), (String) pet.get("pet_id"), "other", "found");
		closeAlert(details, R.string.recover_typen2);
		waitFor(() -> app.getString(R.string.error_alert_not_found).equals(ShadowToast.getTextOfLatestToast()));
		// Details stay open and no refresh is flagged, since nothing changed on the phone.
		assertFalse(details.isFinishing() || ((GlobalPetAlertApplication) app).refreshList);
	}

	/** The phone's media store (a scanned file keeps its file uri). */
	public static class MediaStoreApp extends ContentProvider {
		/**
		 * Any method is answered the same way: the given path comes back as a file uri under
		 * EXTRA_STREAM.
		 */
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String where, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	/** With the phone's media store and photo apps: taps the photo, answers the chooser (gallery: picked; camera: none, a shot) and the crop (the image it got). */
	void choosePhoto(EditPetDetailsActivity edit, Uri picked) throws Exception {
		// Registering under the media store authority sends the app's media store calls to
		// MediaStoreApp.
		Robolectric.setupContentProvider(MediaStoreApp.class, MediaStore.AUTHORITY);
		// Each action gets an activity in one package, so the pick, capture and crop intents all
		// resolve.
		for (String action : new String[] { Intent.ACTION_PICK, MediaStore.ACTION_IMAGE_CAPTURE, "com.android.camera.action.CROP" }) {
			ComponentName component = new ComponentName("com.example.photos", action);
			IntentFilter filter = new IntentFilter(action);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			if (!action.equals(MediaStore.ACTION_IMAGE_CAPTURE))
				filter.addDataType("image/*");
			shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
		}
		edit.findViewById(R.id.petImageView).performClick();
		Intent chooser = shadowOf(edit).getNextStartedActivity();
		if (picked == null)
			jpeg(new File(((Uri) ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		// A gallery result carries the picked uri as data; a camera result carries no intent.
		shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, picked == null ? null : new Intent().setData(picked));
		Intent[] crop = new Intent[1];
		// The crop starts only after the result is handled in the background, so the test polls;
		// the one-element array lets the lambda keep the intent it found.
		waitFor(() -> (crop[0] = shadowOf(edit).getNextStartedActivity()) != null);
		assertEquals("com.android.camera.action.CROP", crop[0].getComponent().getClassName());
		// Copying the input image to the output uri answers the crop as a crop app would, leaving
		// a file where the screen expects it.
		Files.copy(Paths.get(crop[0].getData().getPath()), Paths.get(((Uri) crop[0].getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), REPLACE_EXISTING);
		shadowOf(edit).receiveResult(crop[0], Activity.RESULT_OK, new Intent());
		// The select-image hint hides once a photo is set.
		assertFalse(edit.findViewById(R.id.select_image).isShown());
	}

	EditPetDetailsActivity save(EditPetDetailsActivity edit, String name, String description) {
		// Returns right after tapping save, so each caller decides whether to wait for the screen
		// to close.
		type(edit, R.id.nameEditText, name);
		type(edit, R.id.descriptionEditText, description);
		shadowOf(edit).clickMenuItem(R.id.save);
		return edit;
	}

	EditPetDetailsActivity newPet(int petType) {
		// The tests use petType 1 to add a found pet and 2 to add one of the user's own.
		return Robolectric.buildActivity(EditPetDetailsActivity.class, new Intent(app, EditPetDetailsActivity.class).putExtra("petType", petType)).setup().get();
	}

	@Test
	public void addPetWithGalleryPhotoFromProfileStoresItOnServerAndPhone() throws Exception {
		JSONObject me = signedIn("Mila", "secret");
		// listType 3 opens the profile tab, whose first row in the pet list starts adding a pet.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("listType", 3)).setup().get();
		ListView myPets = (ListView) main.findViewById(R.id.list1);
		myPets.performItemClick(myPets.getAdapter().getView(0, null, myPets), 0, 0);
		EditPetDetailsActivity edit = next(main, EditPetDetailsActivity.class);
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// The gallery uri has nothing behind it, so the resolver is told to serve a real JPEG for
		// it.
		shadowOf(app.getContentResolver()).registerInputStream(picked, new FileInputStream(jpeg(new File(app.getCacheDir(), "picked.jpg"))));
		choosePhoto(edit, picked);
		waitFor(save(edit, "Pip Jr.", "Small grey cat")::isFinishing);
		JSONObject stored = (JSONObject) serverPets(me).get(0);
		assertEquals("Pip Jr.", stored.get("name"));
		assertEquals("1", stored.get("checked"));
		JSONObject local = (JSONObject) getPetsData(app).get(0);
		// The phone's stored list holds the same pet as the server, with the typed description.
		assertEquals(stored.get("pet_id"), local.get("pet_id"));
		assertEquals("Small grey cat", local.get("description"));
	}

	@Test
	public void addPetWithCameraPhotoStoresThePhoto() throws Exception {
		JSONObject me = signedIn("Noor", "secret");
		EditPetDetailsActivity edit = newPet(2);
		choosePhoto(edit, null);
		waitFor(save(edit, "Kiki", "Black cat")::isFinishing);
		assertEquals("1", ((JSONObject) serverPets(me).get(0)).get("checked"));
	}

	@Test
	public void withoutCameraAppThePhotoTapOffersTheGallery() throws Exception {
		signedIn("Nina", "secret");
		EditPetDetailsActivity edit = newPet(2);
		// No photo apps are registered in this test, so only what the platform resolves by itself
		// is offered.
		edit.findViewById(R.id.petImageView).performClick();
		Intent chooser = shadowOf(edit).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// With no initial intents the chooser holds just the gallery pick.
		assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
	}

	@Test
	public void ownPetNeedsNameAndDescriptionFoundPetOnlyDescription() throws Exception {
		JSONObject me = signedIn("Olga", "secret");
		// An own pet without a name is refused on the name field.
		EditPetDetailsActivity noName = save(newPet(2), "", "Grey cat");
		assertNotNull(((EditText) noName.findViewById(R.id.nameEditText)).getError());
		// A found pet without a description is refused on the description field.
		EditPetDetailsActivity noDescription = save(newPet(1), "Pip", "");
		assertNotNull(((EditText) noDescription.findViewById(R.id.descriptionEditText)).getError());
		assertEquals(app.getString(R.string.invalid_pet_info), ShadowToast.getTextOfLatestToast());
		assertFalse(noName.isFinishing() || noDescription.isFinishing());
		// Neither refused save stored anything on the phone, so the pet list is still null.
		assertNull(getPetsData(app));

		// A found pet saves with no name at all.
		waitFor(save(newPet(1), "", "Found near the park")::isFinishing);
		JSONObject stored = (JSONObject) serverPets(me).get(0);
		assertEquals("Found near the park", stored.get("description"));
		assertEquals("1", stored.get("is_found"));
	}

	@Test
	public void editOwnPetFromDetailsShowsTheChange() throws Exception {
		JSONObject me = signedIn("Piet", "secret");
		PetDetailsActivity details = ownPetDetails(me, "Rex");
		EditPetDetailsActivity edit = edit(details);
		assertEquals("Rex", text(edit, R.id.nameEditText));
		assertTrue(((RadioButton) edit.findViewById(R.id.radio1)).isChecked());
		waitFor(save(edit, "Rexie", "Brown with white paws")::isFinishing);
		// The editor's result is handed back to details, which then shows the new name.
		returnResult(edit, details);
		assertEquals("Rexie", details.getSupportActionBar().getTitle());
		assertEquals("Rexie", ((JSONObject) serverPets(me).get(0)).get("name"));
		assertEquals("Rexie", ((JSONObject) getPetsData(app).get(0)).get("name"));
	}

	@Test
	public void editingAPetRemovedElsewhereSaysSoAndStays() throws Exception {
		JSONObject me = signedIn("Tom", "secret");
		EditPetDetailsActivity edit = edit(ownPetDetails(me, "Joep"));
		// The pet is removed on the server while the editor is still open.
		removePet(app, id(me), PASSWORD, token(me), (String) ((JSONObject) getPetsData(app).get(0)).get("pet_id"));
		save(edit, "Joepie", "Brown with white paws");
		// The progress dialog closing means the save's answer was handled.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(app.getString(R.string.error_pet_not_found), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
	}

	@Test
	public void removePetWhenTheConnectionDropsSaysSoAndKeepsIt() throws Exception {
		JSONObject me = signedIn("Ugo", "secret");
		EditPetDetailsActivity edit = edit(ownPetDetails(me, "Kwik"));
		// The remove tap and the wait for its dialog both happen while connections are dropped.
		withConnectionsDropped(() -> {
			shadowOf(edit).clickMenuItem(R.id.remove);
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			return null;
		});
		assertEquals(app.getString(R.string.error_unknown), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		// The pet is still on the server after connections work again.
		assertEquals(1, serverPets(me).size());
	}

	@Test
	public void removePetFromEditScreenDeletesItAndClosesDetails() throws Exception {
		JSONObject me = signedIn("Roos", "secret");
		PetDetailsActivity details = ownPetDetails(me, "Bobbie");
		EditPetDetailsActivity edit = edit(details);
		shadowOf(edit).clickMenuItem(R.id.remove);
		// the dialog stays until the pet is gone, so remove can't be tapped twice
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitFor(edit::isFinishing);
		// Details receive the editor's result and close with RESULT_OK.
		returnResult(edit, details);
		assertTrue(details.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
		assertEquals(0, serverPets(me).size());
		assertEquals(0, getPetsData(app).size());
	}

	@Test
	public void removePetGoneFromServerAlreadyStillRemovesItHere() throws Exception {
		JSONObject me = signedIn("Sem", "secret");
		EditPetDetailsActivity edit = edit(ownPetDetails(me, "Flip"));
		// The pet is gone on the server before the remove tap, yet the phone's list still ends
		// empty.
		removePet(app, id(me), PASSWORD, token(me), (String) ((JSONObject) getPetsData(app).get(0)).get("pet_id"));
		shadowOf(edit).clickMenuItem(R.id.remove);
		waitFor(edit::isFinishing);
		assertEquals(0, getPetsData(app).size());
	}
}
