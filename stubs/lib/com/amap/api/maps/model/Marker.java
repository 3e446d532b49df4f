/*
 * Stand-in for AMap's Marker: a point on the map with a title, a snippet and an icon. Its map
 * (Owner) draws it, removes it and shows its info window.
 */
package com.amap.api.maps.model;

public class Marker {

	/** What a marker needs from the map that holds it. */
	public interface Owner {
		void remove(Marker m);

		void showInfoWindow(Marker m);

		void hideInfoWindow(Marker m);
	}

	private final Owner owner;
	private final MarkerOptions options;
	private boolean visible = true;

	public Marker(Owner owner, MarkerOptions options) {
		this.owner = owner;
		this.options = options;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public String getTitle() {
		return options.title;
	}

	public String getSnippet() {
		return options.snippet;
	}

	public BitmapDescriptor getIcon() {
		return options.icon;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		if (!visible)
			owner.hideInfoWindow(this);
	}

	public void remove() {
		owner.remove(this);
	}

	public void showInfoWindow() {
		owner.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		owner.hideInfoWindow(this);
	}
}
