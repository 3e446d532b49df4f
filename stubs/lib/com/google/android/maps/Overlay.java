/*
 * Stand-in for the Maps add-on's com.google.android.maps.Overlay: something the MapView draws over
 * the map and offers touches and taps to. Called members only.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;

public abstract class Overlay {
	public interface Snappable {
		boolean onSnapToItem(int x, int y, Point snapPoint, MapView mapView);
	}

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}

	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}
}
