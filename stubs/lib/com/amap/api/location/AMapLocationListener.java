/* Stand-in for AMap's AMapLocationListener: a LocationListener that is also told AMapLocations. */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
	void onLocationChanged(AMapLocation location);
}
