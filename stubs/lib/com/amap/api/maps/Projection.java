/*
 * Stand-in for AMap's Projection: Web Mercator between coordinates and the pixels of a view of
 * the given size whose centre shows the camera target at the camera zoom (256 px world at zoom 0).
 */
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.LatLng;

public class Projection {
	private final LatLng target;
	private final double scale;
	private final int width, height;

	Projection(LatLng target, float zoom, int width, int height) {
		this.target = target;
		this.scale = 256 * Math.pow(2, zoom);
		this.width = width;
		this.height = height;
	}

	static double x(double lng) {
		return (lng + 180) / 360;
	}

	static double y(double lat) {
		double s = Math.sin(Math.toRadians(lat));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	public Point toScreenLocation(LatLng p) {
		return new Point((int) Math.round((x(p.longitude) - x(target.longitude)) * scale + width / 2.0),
				(int) Math.round((y(p.latitude) - y(target.latitude)) * scale + height / 2.0));
	}

	public LatLng fromScreenLocation(Point p) {
		double wx = x(target.longitude) + (p.x - width / 2.0) / scale;
		double wy = y(target.latitude) + (p.y - height / 2.0) / scale;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
		return new LatLng(lat, wx * 360 - 180);
	}
}
