package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google's map MapView (the map library is not served; no tiles are drawn): a
 * plain background with the overlays on it. Positions and pixels are related linearly around
 * the centre, at 256 * 2^zoom pixels for 360 degrees. A tap (when the view is clickable) or a
 * performClick (at the view's centre) is offered to the overlays, last added first.
 */
public class MapView extends View {
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 12;
	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();

	public MapView(Context context, String apiKey) {
		super(context);
		setBackgroundColor(0xFFE5E3DF);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	private double microDegreesPerPixel() {
		return 360e6 / (256 * Math.pow(2, zoom));
	}

	public Point toPixels(GeoPoint point) {
		double scale = microDegreesPerPixel();
		int x = getWidth() / 2 + (int) Math.round((point.getLongitudeE6() - center.getLongitudeE6()) / scale);
		int y = getHeight() / 2 - (int) Math.round((point.getLatitudeE6() - center.getLatitudeE6()) / scale);
		return new Point(x, y);
	}

	public GeoPoint fromPixels(int x, int y) {
		double scale = microDegreesPerPixel();
		int lat = center.getLatitudeE6() - (int) Math.round((y - getHeight() / 2) * scale);
		int lng = center.getLongitudeE6() + (int) Math.round((x - getWidth() / 2) * scale);
		return new GeoPoint(lat, lng);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isClickable()) {
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			tap((int) event.getX(), (int) event.getY());
		}
		return true;
	}

	@Override
	public boolean performClick() {
		boolean handled = super.performClick();
		return tap(getWidth() / 2, getHeight() / 2) || handled;
	}

	private boolean tap(int x, int y) {
		GeoPoint point = fromPixels(x, y);
		List<Overlay> current = new ArrayList<Overlay>(overlays);
		for (int i = current.size() - 1; i >= 0; i--) {
			if (current.get(i).onTap(point, this)) {
				return true;
			}
		}
		return false;
	}
}
