/*
 * Drives the main screen's lists, filter panel and map against alerts that an owner account makes
 * on the stub server, while a second, viewer account looks at them. Each test places its alerts
 * north of a random point, opens the main screen with the phone's location simulated, and waits
 * with loaded until the list is done before reading rows. Geocoder lookups answer from
 * KnownPlaces. Every alert made is closed after the test, so later tests on the same server do not
 * see it.
 */
package nl.renmelix.globalpetalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import nl.renmelix.globalpetalert.util.GlobalPetAlertUtils;

import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Browsing the missing and found lists, filtering them, showing them on a map. */
@Config(shadows = ListJobsTest.KnownPlaces.class)
public class ListJobsTest extends AppTestBase {

	/** The device's geocoder: every name resolves to the places set here (none by default). */
	@Implements(Geocoder.class)
	public static class KnownPlaces {
		/**
		 * Static so that the shadow, which Robolectric builds, sees what a test adds; reset before
		 * each test.
		 */
		static List<Address> places = new ArrayList<>();

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			return places;
		}
	}

	static final String SEEN = "2020-01-01 10:00:00";
	JSONObject owner;
	final List<String> alerts = new ArrayList<>();
	double lat, lng;

	/** Alerts are placed at a random far-away place, made by another user than the viewer. */
	@Before
	public void placeAlertsFarAway() throws Exception {
		Random r = new Random();
		// Latitude between -50 and 50 and longitude between -170 and 170 keep away from the poles
		// and the 180th meridian, and make it unlikely that alerts from other tests or runs lie
		// near.
		lat = -50 + 100 * r.nextDouble();
		lng = -170 + 340 * r.nextDouble();
		// The owner signs in first; openMain later signs in a viewer, and this field keeps the
		// owner's user id and token for making and closing alerts.
		owner = signedIn("Owner", "secret");
		KnownPlaces.places = new ArrayList<>();
	}

	@After
	public void closeAlerts() {
		for (String id : alerts) {
			// Marks each alert as recovered so it no longer shows in the lists of later tests.
			GlobalPetAlertUtils.recoveredPet(app, owner.get("user_id").toString(), GlobalPetAlertUtils.hmacSHA256("secret"),
					(String) owner.get("session_token"), id, null, "other", "missing");
		}
	}

	/** An open alert the given degrees north of the test's place. */
	void alert(String name, String species, String type, double north, String date) throws Exception {
		String uid = owner.get("user_id").toString(), token = (String) owner.get("session_token");
		String pw = GlobalPetAlertUtils.hmacSHA256("secret");
		// Found pets are added with 1 and missing pets with 0; the description "about" plus the
		// name is what the details tests look for.
		JSONObject pet = GlobalPetAlertUtils.addNewPet(app, null, uid, token, pw, name, species, type.equals("found") ? 1 : 0, "about " + name, "male");
		// All alerts share the test's longitude, so north alone sets their distance: 0.001 degrees
		// is about 111 m.
		JSONObject alert = GlobalPetAlertUtils.addMissingPet(app, uid, pw, token, (String) pet.get("pet_id"), type, date,
				Double.toString(lat + north), Double.toString(lng));
		assertEquals("ok", alert.get("status"));
		alerts.add((String) alert.get("alert_id"));
	}

	/** Main screen (missing tab) of a signed-in viewer whose phone stands at the given place. */
	MainActivity openMain(double atLat, double atLng) throws Exception {
		signedIn("Viewer", "secret");
		// The viewer's phone stands where the list's distances are measured from, unless a place
		// filter is set.
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location(atLat, atLng));
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The shown list, once its last load is done and laid out. */
	static ListView loaded(Activity main) throws Exception {
		// Waits until the latest dialog is closed and the list has laid out its rows, so rows are
		// read from the finished load.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && !main.findViewById(android.R.id.list).isLayoutRequested());
		return main.findViewById(android.R.id.list);
	}

	static String row(ListView list, int position, int id) {
		// A ListView keeps children only for visible rows, so the list position is turned into a
		// child index counted from the first visible row.
		return ((TextView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id)).getText().toString();
	}

	static void tab(Activity main, int label) {
		View text = find(main.getWindow().getDecorView(), main.getString(label));
		// The label's parent is the tab that takes the click.
		assertNotNull(text);
		((View) text.getParent()).performClick();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void ok(Dialog dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs what the click posted, so the dialog's choice is applied before the test
		// goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void pickPlace(Activity main, String name) {
		tap(main, R.string.choose_location);
		((EditText) shadowOf(dialog()).getView()).setText(name);
		ok(dialog());
	}

	static void closePanel(Activity main) {
		// A tap on the dark layer closes the filter panel; the tests then wait with loaded for the
		// filtered list.
		main.findViewById(R.id.darkLayer).performClick();
	}

	@Test
	public void missingAndFoundTabsListOpenAlertsNearestFirstWithDistance() throws Exception {
		alert("Far", "dog", "missing", 0.01, SEEN);
		alert("Near", "dog", "missing", 0.002, SEEN);
		alert("Stray", "cat", "found", 0.003, SEEN);
		MainActivity main = openMain(lat, lng);
		ListView list = loaded(main);
		// Nearest first: Near, at 0.002 degrees, is about 222 m away, and Far, at 0.01, is about
		// 1.1 km.
		assertEquals("Near", row(list, 0, R.id.title));
		assertTrue(row(list, 0, R.id.distance).matches("22\\d m"));
		assertEquals("Far", row(list, 1, R.id.title));
		assertEquals("1.1 km", row(list, 1, R.id.distance));
		tab(main, R.string.found_title);
		// The found tab brings its own list view, so waiting for a different view waits for the
		// switch.
		waitFor(() -> main.findViewById(android.R.id.list) != list);
		// Found rows are titled by species and city instead of the pet's name.
		assertEquals("Cat, Amsterdam", row(loaded(main), 0, R.id.title));
	}

	@Test
	public void withoutDataConnectionNothingIsAskedUntilItIsBack() throws Exception {
		alert("Rex", "dog", "missing", 0.001, SEEN);
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// A null active network makes the app see no data connection.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		MainActivity main = openMain(lat, lng);
		ListView list = loaded(main);
		assertEquals(0, list.getCount());
		shadowOf(connectivity).setActiveNetworkInfo(network);
		// Asks for a new layout so that loaded waits for another layout pass before the row is
		// read.
		list.requestLayout();
		assertEquals("Rex", row(loaded(main), 0, R.id.title));
	}

	/**
	 * Date filter 31-12-2100 (sent as 2100-12-31) leaves 21 alerts: page 0 holds 20, the scroll
	 * asks page 20 / 20 = 1, which starts at P20 and is short, so a further scroll asks nothing.
	 */
	@Test
	public void scrollingLoadsTheNextPageUntilAPageIsShort() throws Exception {
		// Nearer than all the others but dated a day before the filter date, so it is filtered out
		// and P0 comes first.
		alert("Old", "dog", "missing", 0.0005, "2100-12-30 12:00:00");
		for (int i = 0; i < 21; i++) {
			alert("P" + i, "dog", "missing", 0.001 * (i + 1), "2100-12-31 12:00:00");
		}
		MainActivity main = openMain(lat, lng);
		loaded(main);
		shadowOf(main).clickMenuItem(R.id.search_filter);
		tap(main, R.string.choose_period);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months count from 0, so 11 is December.
		picker.updateDate(2100, 11, 31);
		ok(picker);
		closePanel(main);
		ListView list = loaded(main);
		assertEquals("31-12-2100", ((TextView) main.findViewById(R.id.dateFilterTV)).getText().toString());
		assertEquals(20, list.getCount());
		assertEquals("P0", row(list, 0, R.id.title));
		// offline, a scroll brings no page and adds nothing
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// Scrolling to the last row asks for the next page, here while offline.
		list.setSelection(19);
		assertEquals(20, loaded(main).getCount());
		shadowOf(connectivity).setActiveNetworkInfo(network);
		// Moves off the end and back so that the scroll to the last row happens again, this time
		// online.
		list.setSelection(18);
		list.setSelection(19);
		int shown = loaded(main).getCount();
		assertTrue(shown > 20);
		list.setSelection(20);
		assertEquals("P20", row(loaded(main), 20, R.id.title));
		// The short page ended the paging, so scrolling to the end leaves the count as it was.
		list.setSelection(shown - 1);
		assertEquals(shown, loaded(main).getCount());
	}

	@Test
	public void filterPanelFiltersBySpeciesAndPlaceAndDeleteClearsAFilter() throws Exception {
		alert("Rex", "dog", "missing", 0.001, SEEN);
		alert("Tom", "cat", "missing", 0.002, SEEN);
		// The phone stands far from the alerts; the place filter moves the centre to them.
		MainActivity main = openMain(52.37, 4.89);
		loaded(main);
		shadowOf(main).clickMenuItem(R.id.search_filter);
		tap(main, R.string.choose_species);
		// Item 0 is the species that the header later shows as Dog.
		shadowOf(dialog()).clickOnItem(0);
		ok(dialog());
		Address place = new Address(Locale.US);
		place.setLatitude(lat);
		place.setLongitude(lng);
		place.setLocality("Pville");
		place.setCountryName("Nowhere");
		KnownPlaces.places.add(place);
		pickPlace(main, "Pville");
		closePanel(main);
		ListView list = loaded(main);
		assertEquals("Rex", row(list, 0, R.id.title));
		// The distance is measured from the chosen place: Rex is 0.001 degrees north of it, about
		// 111 m.
		assertTrue(row(list, 0, R.id.distance).matches("11\\d m"));
		assertFalse(texts(list).contains("Tom\n"));
		assertTrue(texts(main.findViewById(R.id.filterListHeader)).contains("Dog\nPville, Nowhere"));
		// the phone moves: the filtered list stays as it is
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location(52.38, 4.9));
		assertEquals(1, loaded(main).getCount());
		shadowOf(main).clickMenuItem(R.id.search_filter);
		main.findViewById(R.id.filterSpeciesDeleteButton).performClick();
		closePanel(main);
		list = loaded(main);
		assertEquals("Rex", row(list, 0, R.id.title));
		assertEquals("Tom", row(list, 1, R.id.title));
		// the map gets the pets of the last reload only
		shadowOf(main).clickMenuItem(R.id.map);
		MapView mapView = (MapView) ((ViewGroup) next(main, ShowOnMapActivity.class).findViewById(android.R.id.content)).getChildAt(0);
		// One overlay item for each row of the last reloaded list.
		assertEquals(list.getCount(), ((MapOverlays) mapView.getOverlays().get(0)).size());
	}

	@Test
	public void unknownAddressSaysSoAndSetsNoFilter() throws Exception {
		MainActivity main = openMain(lat, lng);
		loaded(main);
		shadowOf(main).clickMenuItem(R.id.search_filter);
		pickPlace(main, "Atlantis");
		// The empty geocoder answer gives this toast.
		assertEquals(app.getString(R.string.error_address_not_found), ShadowToast.getTextOfLatestToast());
		closePanel(main);
		loaded(main);
		// No load was started, so the latest dialog is not a progress dialog.
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(main.findViewById(R.id.filterListHeader).isShown());
	}

	@Test
	public void aListLoadedAfterTheSessionEndedElsewhereShowsItsRows() throws Exception {
		alert("Rex", "dog", "missing", 0.001, SEEN);
		JSONObject viewer = signedIn("Viewer", "secret");
		// a login with the same account elsewhere ends the stored session
		GlobalPetAlertUtils.login(app, GlobalPetAlertUtils.hmacSHA256("secret"), (String) viewer.get("email"));
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location(lat, lng));
		// Built directly, the screen uses the stored profile, whose session has ended.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("Rex", row(loaded(main), 0, R.id.title));
	}

	/** Opens the map of the shown list, one marker a pet, and taps the marker the given degrees north. */
	PetDetailsActivity tapOnMap(MainActivity main, double north) throws Exception {
		ListView list = loaded(main);
		shadowOf(main).clickMenuItem(R.id.map);
		ShowOnMapActivity map = next(main, ShowOnMapActivity.class);
		MapView mapView = (MapView) ((ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(list.getCount(), ((MapOverlays) mapView.getOverlays().get(0)).size());
		Point pet = mapView.toPixels(GlobalPetAlertUtils.getPoint(lat + north, lng));
		long now = SystemClock.uptimeMillis();
		// A tap 3 pixels above the pet's projected point, with down and up at the same time.
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pet.x, pet.y - 3, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, pet.x, pet.y - 3, 0));
		return next(map, PetDetailsActivity.class);
	}

	@Test
	public void mapShowsAMarkerPerLoadedPetAndTappingOneOpensItsDetailsAsMissingOrFound() throws Exception {
		alert("Rex", "dog", "missing", 0.001, SEEN);
		alert("Tom", "cat", "missing", 0.05, SEEN);
		alert("Stray", "cat", "found", 0.03, SEEN);
		MainActivity main = openMain(lat, lng);
		ListView list = loaded(main);
		PetDetailsActivity details = tapOnMap(main, 0.05);
		assertTrue(texts(details.getWindow().getDecorView()).contains("about Tom"));
		// 0 marks a pet opened as missing.
		assertEquals(0, details.getIntent().getIntExtra("petViewType", -1));
		tab(main, R.string.found_title);
		waitFor(() -> main.findViewById(android.R.id.list) != list);
		// After the tab switch, the map holds the found list's pets.
		details = tapOnMap(main, 0.03);
		assertTrue(texts(details.getWindow().getDecorView()).contains("about Stray"));
		// opened as a found pet: contact and recovery send type found
		assertEquals(1, details.getIntent().getIntExtra("petViewType", -1));
	}
}
