/* Stand-in for AMap's UiSettings: the map's control switches, kept as set. */
package com.amap.api.maps;

public class UiSettings {
	boolean myLocationButton = true, scrollGestures = true, zoomControls = true, zoomGestures = true;

	public void setMyLocationButtonEnabled(boolean b) {
		myLocationButton = b;
	}

	public void setScrollGesturesEnabled(boolean b) {
		scrollGestures = b;
	}

	public void setZoomControlsEnabled(boolean b) {
		zoomControls = b;
	}

	public void setZoomGesturesEnabled(boolean b) {
		zoomGestures = b;
	}
}
