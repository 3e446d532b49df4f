package com.telnovik.wifiauth;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.telnovik.main.R;

/** Shows this device's Wi-Fi address as a QR code, for a phone with an account to scan. */
public class WifiAuthGetQRActivity extends SherlockActivity {
	static final int SIZE = 400;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.GreenTheme);
		super.onCreate(savedInstanceState);
		int ip = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress();
		if (ip == 0) {
			Toast.makeText(this, R.string.wifiauth_wifi_unconnected, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		String address = (ip & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip >> 16 & 0xFF) + "." + (ip >> 24 & 0xFF);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		TextView text = new TextView(this);
		text.setText(address);
		text.setGravity(Gravity.CENTER);
		ImageView image = new ImageView(this);
		try {
			BitMatrix m = new QRCodeWriter().encode(address, BarcodeFormat.QR_CODE, SIZE, SIZE);
			int[] pixels = new int[SIZE * SIZE];
			for (int y = 0; y < SIZE; y++)
				for (int x = 0; x < SIZE; x++)
					pixels[y * SIZE + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
			image.setImageBitmap(Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888));
		} catch (WriterException e) {
			text.setText(R.string.wifiauth_system_busy);
		}
		layout.addView(image);
		layout.addView(text);
		setContentView(layout);
	}
}
