/* Stand-in for AMap's AMapLocation (the AMap location SDK is not served by any registry): a Location. */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	public AMapLocation(Location location) {
		super(location);
	}
}
