package com.telnovik.wifiauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.ListView;

import com.telnovik.main.R;
import com.telnovik.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The older Wi-Fi screen: log out, Wi-Fi off, and its QR menu. */
@RunWith(RobolectricTestRunner.class)
public class WifiAuthWireActivityNewTest {
	private Context context;

	@Before
	public void setUp() throws Exception {
		StubServer.ensureStarted();
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void turnOffLogsOutThenSwitchesWifiOff() throws Exception {
		context.getSharedPreferences("wifi_auth_stub", 0).edit().putBoolean("connected", true).commit();
		final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		shadowOf((android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				android.net.ConnectivityManager.TYPE_WIFI, org.robolectric.shadows.ShadowNetworkInfo.newInstance(
						android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0,
						true, android.net.NetworkInfo.State.CONNECTED));
		final int before = WifiAuthFragmentActivityTest.received("/cgi-bin/srun_portal").length();
		WifiAuthWireActivityNew a = Robolectric.buildActivity(WifiAuthWireActivityNew.class).setup().get();
		shadowOf(a).clickMenuItem(R.id.wifi_auth_menu_wifi_turnoff);
		WifiAuthFragmentActivityTest.waitFor(() -> !wifi.isWifiEnabled());
		assertEquals(before + 1, WifiAuthFragmentActivityTest.received("/cgi-bin/srun_portal").length());
		assertFalse(context.getSharedPreferences("wifi_auth_stub", 0).getBoolean("connected", true));
	}

	@Test
	public void qrMenuOpensTheCodeScreen() {
		WifiAuthWireActivityNew a = Robolectric.buildActivity(WifiAuthWireActivityNew.class).setup().get();
		shadowOf(a).clickMenuItem(R.id.wifi_auth_menu_wifi_qr);
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.main_popup_listview);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(WifiAuthGetQRActivity.class.getName(), next.getComponent().getClassName());
	}
}
