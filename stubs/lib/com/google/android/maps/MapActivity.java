/*
 * Stand-in for the Maps add-on's com.google.android.maps.MapActivity: a plain Activity base that
 * asks its subclass whether a route is shown. Called members only.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
