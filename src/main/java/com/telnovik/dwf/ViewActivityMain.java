package com.telnovik.dwf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.main.R;

/**
 * The grid's Wi-Fi doctor: looks at the Wi-Fi state (on, connected, address, signal, campus
 * login) and says what is wrong, with a way to the Wi-Fi settings.
 */
public class ViewActivityMain extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (DeviceDetection.IS_DEVICE_SAMSUNG) {
			setTheme(R.style.GreenThemeSamsung);
		} else {
			setTheme(R.style.GreenTheme);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dwf_main);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.dwf_title);
		}
		Button settings = (Button) findViewById(R.id.dwf_wifi_settings);
		settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		((TextView) findViewById(R.id.dwf_report)).setText(diagnose());
	}

	private String diagnose() {
		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (!wm.isWifiEnabled()) {
			return getString(R.string.dwf_wifi_off);
		}
		WifiInfo info = wm.getConnectionInfo();
		if (info == null || info.getNetworkId() == -1) {
			return getString(R.string.dwf_not_connected);
		}
		int ip = info.getIpAddress();
		String address = (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
		String report = getString(R.string.dwf_connected, info.getSSID(), address,
				WifiManager.calculateSignalLevel(info.getRssi(), 5));
		if (!getSharedPreferences("wifi_auth_stub", MODE_PRIVATE).getBoolean("connected", false)) {
			report += "\n" + getString(R.string.dwf_no_internet);
		}
		return report;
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
