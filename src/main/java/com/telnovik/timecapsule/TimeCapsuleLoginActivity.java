/*
 * Gates TimeCapsuleMapActivity behind a login form whose entries must match the username and
 * password stored in the "wifi_auth_stub" preferences. onCreate reads those values once; if either
 * is empty it shows a dialog that closes the activity, otherwise it caches them and marks the
 * activity authenticated. The login button compares the typed text against the cached values,
 * ignoring case, and starts the map activity only on a match.
 */
package com.telnovik.timecapsule;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.customizedui.CustomizedAlertDialog;
import com.telnovik.main.R;

public class TimeCapsuleLoginActivity extends SherlockFragmentActivity {
	private EditText username;
	private EditText password;
	private String usernameString;
	private String passwordString;
	private Context ctx;
	private String TAG = TimeCapsuleLoginActivity.class.getName();
	private boolean authenticated = false;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "now in timecapsuleActivity");
		// The theme must be chosen before super.onCreate so the layout is inflated with it.
		if (DeviceDetection.IS_DEVICE_SAMSUNG)
			this.setTheme(R.style.GreenThemeSamsung);
		else
			this.setTheme(R.style.GreenTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.time_capsule_login);

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setIcon(R.drawable.icon_timecapsule_small);
			actionBar.setTitle(R.string.timecapsule);
		}

		ctx = this;
		SharedPreferences wifi_auth_sp = getSharedPreferences("wifi_auth_stub",
		Context.MODE_PRIVATE);	
		// An empty username or password counts as missing, and confirming the dialog closes the
		// activity.
		if ((wifi_auth_sp.getString("username", "")
						  .equalsIgnoreCase(""))
			|| (wifi_auth_sp.getString("password", "")
							.equalsIgnoreCase(""))){
			final CustomizedAlertDialog dialog = new CustomizedAlertDialog(this);
			String msgtoshow = "尚未通过Wi-Fi认证存储完整的登录信息，请先进行Wi-Fi认证以确认身份";
			dialog.setMessage(msgtoshow);
			dialog.setTitle("认证信息缺失");
			dialog.setPositiveButton(
					getResources().getString(R.string.push_confirm),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							finish();
						}
					});
			dialog.create_2();
			dialog.show();				
		}
		else{
			// Cached once here, so the button compares against the values stored at creation time.
			usernameString = wifi_auth_sp.getString("username", "");
			passwordString = wifi_auth_sp.getString("password", "");
			authenticated = true;
		}
		// The form is wired up even when credentials are missing, since the dialog only closes the
		// activity when confirmed.
		username = (EditText) findViewById(R.id.campus_im_username);
		password = (EditText) findViewById(R.id.campus_im_password);
		final Button loginButton = (Button) findViewById(R.id.campus_im_login);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String musername = username.getText().toString();
				final String mpassword = password.getText().toString();
				// When credentials were missing the cached strings stay null, and
				// equalsIgnoreCase(null) returns false, so the button then does nothing. Case is
				// ignored in both the username and the password.
				if ((musername.equalsIgnoreCase(usernameString))
						&& (mpassword.equalsIgnoreCase(passwordString))) {
					// Starts the map activity with no extras, unlike the list screen, which passes
					// "time" and "mac".
					Intent intentTimeCapsule = new Intent(ctx,
							TimeCapsuleMapActivity.class);
					startActivity(intentTimeCapsule);
				}

			}
		});
	}
}
