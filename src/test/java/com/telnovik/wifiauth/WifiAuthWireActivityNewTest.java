package com.telnovik.wifiauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;

import com.telnovik.configuration.URLConfigClass;
import com.telnovik.main.R;
import com.telnovik.stubs.StubServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The older Wi-Fi screen: log out, Wi-Fi off, its QR menu, and its connection-management tab. */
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

	/** The connection-management tab's request thread, once the held portal has taken its request. */
	private static Thread refreshing(WifiAuthWireActivityNew a, ServerSocket portal, Socket[] held) throws Exception {
		a.openTab(1);
		held[0] = portal.accept();
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement e : t.getValue())
				if (e.getClassName().startsWith(WifiIPMgmtFragment.class.getName() + "$"))
					return t.getKey();
		throw new AssertionError("no request thread");
	}

	@Test
	public void theOnlineListLeftDuringARefreshStaysClearedAndQuiet() throws Exception {
		ServerSocket portal = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		portal.setSoTimeout(5000);
		Socket[] held = new Socket[1];
		String saved = URLConfigClass.WIFI_ONLINE_IP_LIST_URL;
		URLConfigClass.WIFI_ONLINE_IP_LIST_URL = "http://127.0.0.1:" + portal.getLocalPort() + "/app/get_wifi_online_ip_list/";
		try {
			ActivityController<WifiAuthWireActivityNew> c = Robolectric.buildActivity(WifiAuthWireActivityNew.class).setup();
			WifiAuthWireActivityNew a = c.get();
			// stored after the login tab opened, so that only the refresh asks the portal
			context.getSharedPreferences("wifi_auth_stub", 0).edit().putString("username", "student1")
					.putString("password", "campus123").commit();
			ListView list = (ListView) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView();
			// back on the login tab, the list is cleared and the aborted request adds nothing to it
			Thread request = refreshing(a, portal, held);
			a.openTab(0);
			request.join(5000);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(0, list.getAdapter().getCount());
			// a request whose screen is gone ends quietly
			request = refreshing(a, portal, held);
			final Throwable[] crash = new Throwable[1];
			request.setUncaughtExceptionHandler((t, e) -> crash[0] = e);
			c.pause().stop().destroy();
			portal.close();
			held[0].close();
			request.join(5000);
			assertFalse(request.isAlive());
			assertNull(crash[0]);
		} finally {
			URLConfigClass.WIFI_ONLINE_IP_LIST_URL = saved;
			portal.close();
		}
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
