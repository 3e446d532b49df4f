/* Stand-in for AMap's Polyline: a line drawn on the map through its points. */
package com.amap.api.maps.model;

import java.util.List;

public class Polyline {
	private final PolylineOptions options;

	public Polyline(PolylineOptions options) {
		this.options = options;
	}

	public List<LatLng> getPoints() {
		return options.points;
	}

	public int getColor() {
		return options.color;
	}

	public float getWidth() {
		return options.width;
	}
}
