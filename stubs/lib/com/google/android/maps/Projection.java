/*
 * Stand-in for the Maps add-on's com.google.android.maps.Projection: turns points into pixels of
 * a MapView and back, in the Web Mercator projection (256 px tiles) around the view's centre and
 * zoom. Called members only.
 */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private final MapView view;

	Projection(MapView view) {
		this.view = view;
	}

	/** Pixels a degree of longitude takes at the view's zoom. */
	private double scale() {
		return 256 * Math.pow(2, view.zoom) / 360.0;
	}

	private static double mercY(double lat) {
		return Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)));
	}

	public Point toPixels(GeoPoint g, Point out) {
		if (out == null)
			out = new Point();
		GeoPoint c = view.center;
		out.x = (int) Math.round(view.getWidth() / 2.0 + (g.getLongitudeE6() - c.getLongitudeE6()) / 1e6 * scale());
		out.y = (int) Math.round(view.getHeight() / 2.0
				- (mercY(g.getLatitudeE6() / 1e6) - mercY(c.getLatitudeE6() / 1e6)) * scale());
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint c = view.center;
		double lng = c.getLongitudeE6() / 1e6 + (x - view.getWidth() / 2.0) / scale();
		double my = mercY(c.getLatitudeE6() / 1e6) - (y - view.getHeight() / 2.0) / scale();
		double lat = Math.toDegrees(2 * Math.atan(Math.exp(Math.toRadians(my))) - Math.PI / 2);
		return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lng * 1e6));
	}

	public float metersToEquatorPixels(float meters) {
		return (float) (meters / 40075016.686 * 360 * scale());
	}
}
