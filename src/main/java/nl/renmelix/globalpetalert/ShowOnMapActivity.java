/*
 * Builds a map with a marker overlay from the intent. A JSON list of pets gets one marker per pet
 * and is centred on the mean of their positions; a latitude/longitude pair gets a single marker at
 * that point; otherwise the map shows the stored location. MapOverlays holds the markers and is
 * attached to the map only when it has at least one.
 */
package nl.renmelix.globalpetalert;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import nl.renmelix.globalpetalert.util.GlobalPetAlertUtils;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Shows pets on a map. Started with "petsJSONArray" (the loaded list; a tapped marker opens
 * that pet's details) or with "latitude" / "longitude" (one pet). Without either the map is
 * centred on the stored location and has no markers.
 */
public class ShowOnMapActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.map_title);

		MapView mapView = new MapView(this, "YOUR_MAPS_API_KEY");
		mapView.setClickable(true);
		Drawable marker = getResources().getDrawable(R.drawable.marker);
		MapOverlays overlays;
		GeoPoint center;

		String petsJSON = getIntent().getStringExtra("petsJSONArray");
		String latitude = getIntent().getStringExtra("latitude");
		if (petsJSON != null) {
			// The extra holds the list as JSON text. It is parsed back into the JSONArray that
			// MapOverlays keeps for taps.
			JSONArray petsJSONArray = (JSONArray) JSONValue.parse(petsJSON);
			overlays = new MapOverlays(this, marker, petsJSONArray);
			double latSum = 0, lngSum = 0;
			// Added in the array's order: MapOverlays.onTap uses the index into the array.
			for (Object o : petsJSONArray) {
				JSONObject pet = (JSONObject) o;
				// lat and lng may come as strings or numbers, so both go through toString; text
				// that does not parse counts as 0.
				double lat = GlobalPetAlertUtils.getDoubleFromString(pet.get("lat").toString());
				double lng = GlobalPetAlertUtils.getDoubleFromString(pet.get("lng").toString());
				latSum += lat;
				lngSum += lng;
				overlays.addOverlay(new OverlayItem(GlobalPetAlertUtils.getPoint(lat, lng), (String) pet.get("name"), (String) pet.get("description")));
			}
			int count = petsJSONArray.size();
			// The centre is the plain average, e.g. pets at latitudes 52.0 and 52.4 centre at
			// 52.2. An empty list uses the stored location instead, so there is no division by
			// zero.
			center = count == 0 ? GlobalPetAlertUtils.getLocationFromSettings(this) : GlobalPetAlertUtils.getPoint(latSum / count, lngSum / count);
		} else if (latitude != null) {
			overlays = new MapOverlays(this, marker);
			double lat = GlobalPetAlertUtils.getDoubleFromString(latitude);
			// A missing or unreadable longitude becomes 0 through getDoubleFromString.
			double lng = GlobalPetAlertUtils.getDoubleFromString(getIntent().getStringExtra("longitude"));
			center = GlobalPetAlertUtils.getPoint(lat, lng);
			overlays.addOverlay(new OverlayItem(center, "", ""));
		} else {
			overlays = new MapOverlays(this, marker);
			center = GlobalPetAlertUtils.getLocationFromSettings(this);
		}

		if (overlays.size() > 0) {
			mapView.getOverlays().add(overlays);
		}
		mapView.getController().setZoom(12);
		mapView.getController().setCenter(center);
		setContentView(mapView);
	}
}
