package com.telnovik.timecapsule;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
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
 * Where a device was on one day: the positions the server keeps for the device (extra "mac") on
 * the date (extra "time", yyMMdd; today when absent). The map of the map screens has not landed
 * here, so the positions are shown as the track list.
 */
public class TimeCapsuleMapActivity extends SherlockActivity {

	private ListView listView;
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
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
