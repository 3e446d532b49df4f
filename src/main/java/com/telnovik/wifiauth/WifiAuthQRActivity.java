package com.telnovik.wifiauth;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.telnovik.main.R;

/**
 * Scan-to-log-in: a barcode scanner app reads the code that WifiAuthGetQRActivity shows on the
 * other device; the account to use comes in the extras "username" and "password".
 */
public class WifiAuthQRActivity extends SherlockActivity {
	static final String SCAN = "com.google.zxing.client.android.SCAN";
	private TextView mText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.GreenTheme);
		super.onCreate(savedInstanceState);
		mText = new TextView(this);
		mText.setText(getIntent().getStringExtra("username"));
		setContentView(mText);
		if (savedInstanceState == null)
			try {
				startActivityForResult(new Intent(SCAN).putExtra("SCAN_MODE", "QR_CODE_MODE"), 0);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, R.string.wifiauth_no_scanner, Toast.LENGTH_SHORT).show();
				finish();
			}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null) {
			finish();
			return;
		}
		mText.setText(getIntent().getStringExtra("username") + " @ " + data.getStringExtra("SCAN_RESULT"));
	}
}
