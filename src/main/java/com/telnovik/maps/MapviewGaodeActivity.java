package com.telnovik.maps;

import android.database.Cursor;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.main.R;
import com.telnovik.main.TelnoVikApp;

/**
 * The building map: one marker per building of the DBHelper database, framed by the camera. The
 * "<package>.default" extra names a building whose marker is opened first.
 */
public class MapviewGaodeActivity extends SherlockActivity {

	private MapView mapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (DeviceDetection.IS_DEVICE_SAMSUNG)
			setTheme(R.style.GreenThemeSamsung);
		else
			setTheme(R.style.GreenTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maps_gaode);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setIcon(R.drawable.icon_maps_small);
			actionBar.setTitle(getResources().getString(R.string.my_location));
		}
		mapView = (MapView) findViewById(R.id.maps_map);
		mapView.onCreate(savedInstanceState);
		final AMap aMap = mapView.getMap();
		String selected = getIntent().getStringExtra(getPackageName() + ".default");
		Marker shown = null;
		LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		Cursor c = ((TelnoVikApp) getApplication()).getDbHelper(1).getBuildings();
		final boolean any = c.getCount() > 0;
		try {
			while (c.moveToNext()) {
				LatLng at = new LatLng(c.getDouble(1), c.getDouble(2));
				Marker m = aMap.addMarker(new MarkerOptions().position(at).title(c.getString(0)));
				bounds.include(at);
				if (c.getString(0).equals(selected))
					shown = m;
			}
		} finally {
			c.close();
		}
		final Marker first = shown;
		final LatLngBounds all = any ? bounds.build() : null;
		mapView.post(new Runnable() {
			public void run() {
				if (all != null)
					aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(all, 40));
				if (first != null)
					first.showInfoWindow();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}
}
