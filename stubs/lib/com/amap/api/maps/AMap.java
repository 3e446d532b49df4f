/*
 * Stand-in for AMap's map controller (the AMap SDK is not served by any registry, and a map
 * renderer is not rebuilt): it keeps the camera, markers, polylines, listeners and the
 * my-location layer that the app sets, and its MapView draws them on a plain background.
 */
package com.amap.api.maps;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

import android.graphics.Point;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

public class AMap implements Marker.Owner {

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLoadedListener {
		void onMapLoaded();
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private static final float MAX_ZOOM = 20;

	private final MapView view;
	final List<Marker> markers = new CopyOnWriteArrayList<Marker>();
	final List<Polyline> polylines = new CopyOnWriteArrayList<Polyline>();
	private final UiSettings uiSettings = new UiSettings();
	private LatLng target = new LatLng(39.9, 116.4);
	private float zoom = 10;
	private InfoWindowAdapter infoWindowAdapter;
	private OnMapClickListener mapClickListener;
	OnMapLoadedListener mapLoadedListener;
	private OnMarkerClickListener markerClickListener;
	private LocationSource locationSource;
	private boolean myLocationEnabled;
	Location myLocation;
	Marker infoWindowMarker;

	AMap(MapView view) {
		this.view = view;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker m = new Marker(this, options);
		markers.add(m);
		view.postInvalidate();
		return m;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline p = new Polyline(options);
		polylines.add(p);
		view.postInvalidate();
		return p;
	}

	public void clear() {
		hideInfoWindow(infoWindowMarker);
		markers.clear();
		polylines.clear();
		view.postInvalidate();
	}

	public CameraPosition getCameraPosition() {
		return new CameraPosition(target, zoom);
	}

	public Projection getProjection() {
		return new Projection(target, zoom, view.getWidth(), view.getHeight());
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void moveCamera(CameraUpdate update) {
		if (update.bounds == null) {
			target = update.target;
			zoom = update.zoom;
		} else {
			LatLngBounds b = update.bounds;
			target = new LatLng((b.southwest.latitude + b.northeast.latitude) / 2,
					(b.southwest.longitude + b.northeast.longitude) / 2);
			double dx = Projection.x(b.northeast.longitude) - Projection.x(b.southwest.longitude);
			double dy = Projection.y(b.southwest.latitude) - Projection.y(b.northeast.latitude);
			double w = Math.max(1, view.getWidth() - 2 * update.padding);
			double h = Math.max(1, view.getHeight() - 2 * update.padding);
			double scale = Math.min(dx > 0 ? w / dx : Double.MAX_VALUE, dy > 0 ? h / dy : Double.MAX_VALUE);
			zoom = (float) Math.min(MAX_ZOOM, Math.log(scale / 256) / Math.log(2));
		}
		view.placeInfoWindow();
		view.postInvalidate();
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMapLoadedListener(OnMapLoadedListener listener) {
		mapLoadedListener = listener;
		view.fireLoadedWhenLaidOut();
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setLocationSource(LocationSource source) {
		locationSource = source;
	}

	/** Turning the layer on activates the location source, which then feeds getMyLocation(). */
	public void setMyLocationEnabled(boolean enabled) {
		if (enabled == myLocationEnabled || locationSource == null) {
			myLocationEnabled = enabled;
			return;
		}
		myLocationEnabled = enabled;
		if (enabled) {
			locationSource.activate(new LocationSource.OnLocationChangedListener() {
				@Override
				public void onLocationChanged(Location location) {
					myLocation = location;
					view.postInvalidate();
				}
			});
		} else {
			locationSource.deactivate();
			myLocation = null;
		}
	}

	public Location getMyLocation() {
		return myLocationEnabled ? myLocation : null;
	}

	@Override
	public void remove(Marker m) {
		hideInfoWindow(m);
		markers.remove(m);
		view.postInvalidate();
	}

	@Override
	public void showInfoWindow(Marker m) {
		if (!markers.contains(m) || !m.isVisible())
			return;
		View window = null;
		if (infoWindowAdapter != null) {
			window = infoWindowAdapter.getInfoWindow(m);
			if (window == null)
				window = infoWindowAdapter.getInfoContents(m);
		}
		if (window == null) {
			TextView text = new TextView(view.getContext());
			text.setBackgroundColor(0xFFFFFFFF);
			text.setTextColor(0xFF000000);
			text.setText(m.getSnippet() == null ? m.getTitle() : m.getTitle() + "\n" + m.getSnippet());
			window = text;
		}
		infoWindowMarker = m;
		view.showInfoWindow(window);
	}

	@Override
	public void hideInfoWindow(Marker m) {
		if (m != null && m == infoWindowMarker) {
			infoWindowMarker = null;
			view.showInfoWindow(null);
		}
	}

	/** A tap at (x, y): the topmost visible marker under it, else the map itself. */
	void tap(int x, int y) {
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker m = markers.get(i);
			if (m.isVisible() && view.iconBounds(m).contains(x, y)) {
				if (markerClickListener == null || !markerClickListener.onMarkerClick(m))
					m.showInfoWindow();
				return;
			}
		}
		if (mapClickListener != null)
			mapClickListener.onMapClick(getProjection().fromScreenLocation(new Point(x, y)));
	}
}
