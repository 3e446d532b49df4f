/*
 * Stand-in for the Maps add-on's com.google.android.maps.GeoPoint (the add-on can't be had):
 * a point in microdegrees, latitude first. Called members only.
 */
package com.google.android.maps;

public class GeoPoint {
	private final int latE6, lngE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		latE6 = latitudeE6;
		lngE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latE6;
	}

	public int getLongitudeE6() {
		return lngE6;
	}
}
