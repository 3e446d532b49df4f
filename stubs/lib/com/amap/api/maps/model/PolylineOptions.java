/* Stand-in for AMap's PolylineOptions: the points, colour and width of a line. */
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions {
	final List<LatLng> points = new ArrayList<LatLng>();
	int color = 0xFF000000;
	float width = 10;

	public PolylineOptions addAll(Iterable<LatLng> points) {
		for (LatLng p : points)
			this.points.add(p);
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}
}
