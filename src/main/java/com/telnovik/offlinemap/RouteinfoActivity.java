package com.telnovik.offlinemap;

import java.util.ArrayList;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.main.R;

/**
 * The offline map's route entry: the campus bus route, its stations in order ("x" entries are
 * route points only).
 */
public class RouteinfoActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (DeviceDetection.IS_DEVICE_SAMSUNG)
			setTheme(R.style.GreenThemeSamsung);
		else
			setTheme(R.style.GreenTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bus_station_list_layout);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setIcon(R.drawable.icon_offline_map_small);
			actionBar.setTitle(getResources().getString(R.string.offlinemap_route));
		}
		ArrayList<String> stations = new ArrayList<String>();
		for (String name : getResources().getStringArray(R.array.bus_station_names))
			if (!name.equals("x"))
				stations.add(name);
		((ListView) findViewById(R.id.bus_station_listview))
				.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, stations));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
