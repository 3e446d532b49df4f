/*
 * Stand-in for the Maps add-on's com.google.android.maps.MapController: moves and zooms its
 * MapView (without animation). Called members only.
 */
package com.google.android.maps;

public class MapController {
	private final MapView view;

	MapController(MapView view) {
		this.view = view;
	}

	public void setCenter(GeoPoint p) {
		view.center = p;
		view.invalidate();
	}

	public void animateTo(GeoPoint p) {
		setCenter(p);
	}

	public int setZoom(int level) {
		view.zoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, level));
		view.invalidate();
		return view.zoom;
	}

	public boolean zoomIn() {
		int before = view.zoom;
		return setZoom(before + 1) != before;
	}

	public boolean zoomOut() {
		int before = view.zoom;
		return setZoom(before - 1) != before;
	}

	/** Zooms in one level keeping the point under pixel (x, y) where it is. */
	public boolean zoomInFixing(int x, int y) {
		GeoPoint fixed = view.getProjection().fromPixels(x, y);
		int before = view.zoom;
		if (setZoom(before + 1) == before)
			return false;
		GeoPoint now = view.getProjection().fromPixels(x, y);
		setCenter(new GeoPoint(view.center.getLatitudeE6() + fixed.getLatitudeE6() - now.getLatitudeE6(),
				view.center.getLongitudeE6() + fixed.getLongitudeE6() - now.getLongitudeE6()));
		return true;
	}

	/** Takes the largest zoom at which the given spans (microdegrees) fit in the view. */
	public void zoomToSpan(int latSpanE6, int lngSpanE6) {
		int w = Math.max(view.getWidth(), 256), h = Math.max(view.getHeight(), 256);
		int z = MapView.MAX_ZOOM;
		while (z > MapView.MIN_ZOOM && (Math.abs(lngSpanE6) / 1e6 * 256 * Math.pow(2, z) / 360 > w
				|| Math.abs(latSpanE6) / 1e6 * 256 * Math.pow(2, z) / 360 > h))
			z--;
		setZoom(z);
	}
}
