/*
 * Geo point built from degrees, given as strings or doubles, and stored as microdegrees by
 * multiplying by 1,000,000 and rounding.
 */
package com.telnovik.campus.map;

import com.google.android.maps.GeoPoint;

public class GPoint extends GeoPoint {

	public GPoint(int latitudeE6, int longitudeE6) {
		super(latitudeE6, longitudeE6);
	}
	
	public GPoint(String lat, String lng) {
		// For example, "116.3263" becomes 116326300. Non-numeric text throws
		// NumberFormatException.
		super((int)Math.round(Double.parseDouble(lat) * 1000000), (int)Math.round(Double.parseDouble(lng) * 1000000));
	}
	
	public GPoint(double lat, double lng) {
		super((int)Math.round(lat * 1000000), (int)Math.round(lng * 1000000));
	}
	
	public double getLng() {
		return this.getLongitudeE6()/1000000d;
	}

	public double getLat() {
		return this.getLatitudeE6()/1000000d;
	}

}
