/*
 * Stand-in for AMap's LocationManagerProxy (the AMap location SDK is not served by any registry,
 * and a device location service is not rebuilt): it reports the locations that the device's
 * network provider is given, through the system LocationManager, as AMapLocations.
 */
package com.amap.api.location;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

public class LocationManagerProxy {
	private final LocationManager system;
	private final Map<AMapLocationListener, LocationListener> listeners = new HashMap<AMapLocationListener, LocationListener>();

	private LocationManagerProxy(Context context) {
		system = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	/** The provider name is AMap's; the locations come from the device's network provider. */
	public void requestLocationUpdates(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
		LocationListener forward = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(new AMapLocation(location));
			}
		};
		listeners.put(listener, forward);
		system.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, forward, Looper.getMainLooper());
		Location last = system.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (last != null)
			listener.onLocationChanged(new AMapLocation(last));
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener forward = listeners.remove(listener);
		if (forward != null)
			system.removeUpdates(forward);
	}

	public void destory() {
		for (LocationListener forward : listeners.values())
			system.removeUpdates(forward);
		listeners.clear();
	}
}
