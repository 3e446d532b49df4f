package com.telnovik.timecapsule;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.configuration.URLConfigClass;
import com.telnovik.main.R;
import com.telnovik.push.models.Track;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where a device was on one day: the positions the server keeps for the device (extra "mac"; all
 * of the account's devices when absent) on the date (extra "time", yyMMdd; today when absent),
 * as markers joined in time order on the map, with the track list below it.
 */
public class TimeCapsuleMapActivity extends SherlockActivity {

	private ListView listView;
	private MapView mapView;
	private List<Track> list = new ArrayList<Track>();

	private CallbackOfNetworkOperation tracks_cb = new CallbackOfNetworkOperation() {
		public void parseJSON(String json) {
			try {
				list = new Gson().fromJson(new JSONObject(json).getJSONArray("data").toString(),
						new TypeToken<List<Track>>() {
						}.getType());
			} catch (JSONException e) {
				list = new ArrayList<Track>();
			}
			if (list.size() == 0)
				Toast.makeText(TimeCapsuleMapActivity.this, R.string.timecapsule_NoTrack, Toast.LENGTH_SHORT).show();
		}

		public void execute() {
			listView.setAdapter(new TrackAdapter(TimeCapsuleMapActivity.this, list, listView));
			AMap aMap = mapView.getMap();
			aMap.clear();
			List<LatLng> points = new ArrayList<LatLng>();
			LatLngBounds.Builder bounds = new LatLngBounds.Builder();
			for (Track track : list) {
				if (!"yes".equalsIgnoreCase(track.getHave()))
					continue;
				LatLng point = new LatLng(Double.parseDouble(track.getLat()), Double.parseDouble(track.getLng()));
				points.add(point);
				bounds.include(point);
				aMap.addMarker(new MarkerOptions().position(point).title(track.getAp())
						.snippet(track.getFrom() + "-" + track.getTo()));
			}
			if (points.size() > 1)
				aMap.addPolyline(new PolylineOptions().addAll(points).color(0xFF3F51B5).width(6));
			if (!points.isEmpty())
				aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 48));
		}

		public void onNetworkFailure() {
			Toast.makeText(TimeCapsuleMapActivity.this, R.string.get_info_fail, Toast.LENGTH_SHORT).show();
		}

		public Bundle getExtra() {
			return null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (DeviceDetection.IS_DEVICE_SAMSUNG)
			setTheme(R.style.GreenThemeSamsung);
		else
			setTheme(R.style.GreenTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capsule_map);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setIcon(R.drawable.icon_timecapsule_small);
			actionBar.setTitle(R.string.timecapsule);
		}
		String time = getIntent().getStringExtra("time");
		if (time == null)
			time = new SimpleDateFormat("yyMMdd").format(new Date());
		String mac = getIntent().getStringExtra("mac");
		SharedPreferences wifi_auth_sp = getSharedPreferences("wifi_auth_stub", MODE_PRIVATE);
		((TextView) findViewById(R.id.capsule_map_date)).setText(time);
		listView = (ListView) findViewById(R.id.capsule_map_list);
		mapView = (MapView) findViewById(R.id.capsule_map_view);
		mapView.onCreate(savedInstanceState);
		String url;
		try {
			url = "http://" + URLConfigClass.SVR_10 + "/telnovik/get_time_machine_track/?user_id="
					+ URLEncoder.encode(wifi_auth_sp.getString("username", ""), "UTF-8") + "&time=" + time
					+ (mac == null ? "" : "&mac=" + URLEncoder.encode(mac, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		new RetrieveData(this).initTopListTask(tracks_cb, url);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mapView.onDestroy();
		super.onDestroy();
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
