package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Stand-in for Google's map Overlay (the map library is not served): something drawn on a
 * MapView that may answer taps.
 */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true when this overlay handled the tap. */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
