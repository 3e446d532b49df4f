/*
 * Stand-in for the Maps add-on's com.google.android.maps.OverlayItem: a marked point with a title,
 * a snippet and its own marker. Called members only.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	final GeoPoint point;
	final String title, snippet;
	Drawable marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}
}
