package com.telnovik.myhome;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.main.R;

/**
 * The home grid's "my home" cell: the user's own page, showing the campus account that the app
 * is logged in with (wifi_auth_stub/username), or that none is.
 */
public class HomeActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (DeviceDetection.IS_DEVICE_SAMSUNG) {
			setTheme(R.style.GreenThemeSamsung);
		} else {
			setTheme(R.style.GreenTheme);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myhome);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setIcon(R.drawable.icon_home_n);
			actionBar.setTitle(R.string.myhome_title);
		}
		SharedPreferences sp = getSharedPreferences("wifi_auth_stub", MODE_PRIVATE);
		String username = sp.getString("username", "");
		TextView account = (TextView) findViewById(R.id.myhome_account);
		if (username.equals("")) {
			account.setText(R.string.myhome_no_account);
		} else {
			account.setText(getString(R.string.myhome_account, username));
		}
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
