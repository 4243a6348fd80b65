/*
 * Lets the user choose a position by tapping a map centred on the stored location at zoom 14. An
 * anonymous overlay catches the first tap, turns the point's microdegrees back into degrees, and
 * ends the activity with them as its result.
 */
package nl.renmelix.globalpetalert;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import nl.renmelix.globalpetalert.util.GlobalPetAlertUtils;

/**
 * Lets the user tap a place on the map. Returns RESULT_OK with the double extras "lat" and
 * "lng" in degrees.
 */
public class LocationPickerActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.choose_location);

		MapView mapView = new MapView(this, "YOUR_MAPS_API_KEY");
		mapView.setClickable(true);
		mapView.getController().setZoom(14);
		mapView.getController().setCenter(GlobalPetAlertUtils.getLocationFromSettings(this));
		mapView.getOverlays().add(new Overlay() {
			@Override
			public boolean onTap(GeoPoint point, MapView mapView) {
				Intent data = new Intent();
				// Microdegrees become degrees, e.g. a latitude of 52370216 becomes 52.370216.
				data.putExtra("lat", point.getLatitudeE6() / 1E6);
				data.putExtra("lng", point.getLongitudeE6() / 1E6);
				setResult(RESULT_OK, data);
				finish();
				// Returning true marks the tap as handled by this overlay.
				return true;
			}
		});
		setContentView(mapView);
	}
}
