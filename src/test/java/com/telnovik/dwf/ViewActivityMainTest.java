package com.telnovik.dwf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetAddress;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.TextView;

import com.telnovik.main.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class ViewActivityMainTest {

	private WifiManager wifi;

	@Before
	public void setUp() {
		wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	private ViewActivityMain open() {
		return Robolectric.buildActivity(ViewActivityMain.class).setup().get();
	}

	private static String report(ViewActivityMain activity) {
		return ((TextView) activity.findViewById(R.id.dwf_report)).getText().toString();
	}

	@Test
	public void findsWifiOffAndLeadsToTheSettings() {
		wifi.setWifiEnabled(false);
		ViewActivityMain activity = open();
		assertEquals(activity.getString(R.string.dwf_wifi_off), report(activity));
		activity.findViewById(R.id.dwf_wifi_settings).performClick();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void reportsTheConnectionAndAMissingCampusLogin() throws Exception {
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("campus");
		shadowOf(info).setNetworkId(3);
		shadowOf(info).setRssi(-50);
		shadowOf(info).setInetAddress(InetAddress.getByName("10.1.2.3"));
		shadowOf(wifi).setConnectionInfo(info);

		String report = report(open());
		assertTrue(report, report.contains("campus") && report.contains("IP address: 10.1.2.3") && report.contains("Signal: 4 of 4"));
		assertTrue(report, report.contains("log in to the campus Wi-Fi"));

		RuntimeEnvironment.getApplication().getSharedPreferences("wifi_auth_stub", Context.MODE_PRIVATE)
				.edit().putBoolean("connected", true).commit();
		assertTrue(!report(open()).contains("log in"));
	}

	@Test
	public void saysWhenWifiIsOnButNotConnected() {
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setNetworkId(-1);
		shadowOf(wifi).setConnectionInfo(info);
		ViewActivityMain activity = open();
		assertEquals(activity.getString(R.string.dwf_not_connected), report(activity));
	}
}
