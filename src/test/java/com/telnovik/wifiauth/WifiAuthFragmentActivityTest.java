package com.telnovik.wifiauth;

import com.telnovik.Poll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvevio.view.MonitorItemView;
import com.telnovik.configuration.URLConfigClass;
import com.telnovik.main.R;
import com.telnovik.stubs.StubServer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiAuthFragmentActivityTest {
	private Context context;
	private SharedPreferences stub;

	@Before
	public void setUp() throws Exception {
		StubServer.ensureStarted();
		context = RuntimeEnvironment.getApplication();
		stub = context.getSharedPreferences("wifi_auth_stub", Context.MODE_PRIVATE);
	}

	public static void waitFor(Callable<Boolean> done) throws Exception {
		Poll.until(done, 250, 20);
	}

	public static JSONArray received(String path) throws Exception {
		URL url = new URL("http://" + URLConfigClass.SVR_1 + "/stub/received?path=" + path);
		try (InputStream in = url.openStream(); Scanner s = new Scanner(in, "UTF-8")) {
			return new JSONArray(s.useDelimiter("\\A").next());
		}
	}

	private void storeAccount(String password) {
		stub.edit().putString("username", "student1").putString("password", password).commit();
	}

	private void wifiConnected(String ssid, String ip) throws Exception {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setInetAddress(InetAddress.getByName(ip));
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	private WifiAuthFragmentActivity open() {
		return Robolectric.buildActivity(WifiAuthFragmentActivity.class).setup().get();
	}

	private static View page(WifiAuthFragmentActivity a, int pos) {
		Fragment f = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pos);
		return f.getView();
	}

	private static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText() + "|";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	private static String row(ListView list, int i) {
		return texts(list.getAdapter().getView(i, null, list));
	}

	@Test
	public void loginFormChecksItsFieldsAndNetwork() throws Exception {
		WifiAuthFragmentActivity a = open();
		TextView tips = (TextView) a.findViewById(R.id.wifiauth_text_tips);
		assertTrue(tips.getText().toString().endsWith(a.getString(R.string.wifiauth_input_blank)));

		((EditText) a.findViewById(R.id.wifiauth_username)).setText("student1");
		((EditText) a.findViewById(R.id.wifiauth_password)).setText("campus123");
		a.findViewById(R.id.wifiauth_connect).performClick();
		assertTrue(tips.getText().toString().endsWith(a.getString(R.string.wifiauth_wifi_unconnected)));

		wifiConnected("\"OtherNet\"", "10.0.2.15");
		a.findViewById(R.id.wifiauth_connect).performClick();
		assertTrue(tips.getText().toString().endsWith("未连接到可以认证的WIFI"));
	}

	@Test
	public void portalLoginPostsTheEncipheredFormAndStoresTheAccount() throws Exception {
		wifiConnected("\"tsinghua-secure\"", "10.0.2.15");
		WifiAuthFragmentActivity a = open();
		final int before = received("/cgi-bin/srun_portal").length();
		((EditText) a.findViewById(R.id.wifiauth_username)).setText("student1");
		((EditText) a.findViewById(R.id.wifiauth_password)).setText("campus123");
		a.findViewById(R.id.wifiauth_connect).performClick();
		assertEquals(a.getString(R.string.wifiauth_connecting),
				((TextView) a.findViewById(R.id.wifiauth_textstate)).getText().toString());
		waitFor(() -> received("/cgi-bin/srun_portal").length() > before);
		String form = URLDecoder.decode(received("/cgi-bin/srun_portal").getString(before), "UTF-8");
		assertTrue(form, form.contains("action=elogin") && form.contains("username=student1")
				&& form.contains("password={SRUN_B2}") && form.contains("=22&"));
		assertEquals("student1", stub.getString("username", ""));
		assertEquals("campus123", stub.getString("password", ""));
	}

	@Test
	public void theIpv6NetworkLogsInAtTheIpv6Portal() throws Exception {
		wifiConnected("\"Tsinghua-IPV6\"", "10.0.2.15");
		String saved = URLConfigClass.WIFI_LOGIN_URL_IPV4;
		// only the IPv6 portal answers
		URLConfigClass.WIFI_LOGIN_URL_IPV4 = "http://127.0.0.1:1/cgi-bin/srun_portal?";
		try {
			WifiAuthFragmentActivity a = open();
			final int before = received("/cgi-bin/srun_portal").length();
			((EditText) a.findViewById(R.id.wifiauth_username)).setText("student1");
			((EditText) a.findViewById(R.id.wifiauth_password)).setText("campus123");
			a.findViewById(R.id.wifiauth_connect).performClick();
			waitFor(() -> received("/cgi-bin/srun_portal").length() > before);
		} finally {
			URLConfigClass.WIFI_LOGIN_URL_IPV4 = saved;
		}
	}

	@Test
	public void leavingWhileTheLoginRunsDoesNotCrashTheLoginThread() throws Exception {
		wifiConnected("\"tsinghua-secure\"", "10.0.2.15");
		final ServerSocket portal = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		final CountDownLatch asked = new CountDownLatch(1), left = new CountDownLatch(1);
		// the ac_id page answers once the screen is left; the login reply then breaks off mid-body
		Thread server = new Thread(() -> {
			try (Socket page = portal.accept()) {
				asked.countDown();
				left.await();
				page.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n<a href=\"" + URLConfigClass.WIFI_AC_INDEX_MATCH_URL
						+ "22.html\">").getBytes("UTF-8"));
				page.shutdownOutput();
				Socket reply = portal.accept();
				reply.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\nlogin".getBytes("UTF-8"));
				Thread.sleep(500);
				reply.setSoLinger(true, 0);
				reply.close();
			} catch (Exception e) {
			}
		});
		server.start();
		String savedIndex = URLConfigClass.WIFI_AC_INDEX_URL, savedLogin = URLConfigClass.WIFI_LOGIN_URL_IPV4;
		URLConfigClass.WIFI_AC_INDEX_URL = "http://127.0.0.1:" + portal.getLocalPort() + "/login.html";
		URLConfigClass.WIFI_LOGIN_URL_IPV4 = "http://127.0.0.1:" + portal.getLocalPort() + "/cgi-bin/srun_portal?";
		try {
			org.robolectric.android.controller.ActivityController<WifiAuthFragmentActivity> c =
					Robolectric.buildActivity(WifiAuthFragmentActivity.class).setup();
			WifiAuthFragmentActivity a = c.get();
			((EditText) a.findViewById(R.id.wifiauth_username)).setText("student1");
			((EditText) a.findViewById(R.id.wifiauth_password)).setText("campus123");
			a.findViewById(R.id.wifiauth_connect).performClick();
			waitFor(() -> asked.getCount() == 0);
			Thread login = null;
			for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
				for (StackTraceElement e : t.getValue())
					if (e.getMethodName().equals("authenticate_ip"))
						login = t.getKey();
			final Throwable[] crash = new Throwable[1];
			login.setUncaughtExceptionHandler((t, e) -> crash[0] = e);
			c.pause().stop().destroy();
			left.countDown();
			login.join(10000);
			assertFalse(login.isAlive());
			assertEquals(null, crash[0]);
		} finally {
			URLConfigClass.WIFI_AC_INDEX_URL = savedIndex;
			URLConfigClass.WIFI_LOGIN_URL_IPV4 = savedLogin;
			left.countDown();
			portal.close();
		}
	}

	@Test
	public void accountPageShowsGroupAndWallet() throws Exception {
		storeAccount("campus123");
		final WifiAuthFragmentActivity a = open();
		a.findViewById(R.id.social).performClick();
		final ListView list = (ListView) page(a, 1).findViewById(R.id.wifi_data_list);
		waitFor(() -> list.getAdapter().getCount() == 4 && row(list, 1).equals("Group|Student 20G|"));
		assertEquals("Wallet|12.50|", row(list, 3));
		assertTrue(context.getSharedPreferences("wifi_auth_login_data", 0).getString("login_data", "").contains("total_ipv4_flow"));
	}

	@Test
	public void accountPageKeepsItsRowsWhenTheServerRefusesTheAccount() throws Exception {
		// first launch, nothing cached, and the server refuses the account
		storeAccount("changed1");
		WifiAuthFragmentActivity first = open();
		first.findViewById(R.id.social).performClick();
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("wrong username or password"));
		assertEquals("Group||", row((ListView) page(first, 1).findViewById(R.id.wifi_data_list), 1));

		storeAccount("campus123");
		WifiAuthFragmentActivity second = open();
		second.findViewById(R.id.social).performClick();
		final ListView shown = (ListView) page(second, 1).findViewById(R.id.wifi_data_list);
		waitFor(() -> row(shown, 1).equals("Group|Student 20G|"));
		// the password was changed elsewhere: the next launch is refused
		storeAccount("changed1");
		final int toasts = ShadowToast.shownToastCount();
		final WifiAuthFragmentActivity a = open();
		a.findViewById(R.id.social).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("wrong username or password"));
		ListView list = (ListView) page(a, 1).findViewById(R.id.wifi_data_list);
		assertEquals("Group|Student 20G|", row(list, 1));
		assertEquals("Wallet|12.50|", row(list, 3));
	}

	@Test
	public void pagesRefuseWithoutStoredAccount() throws Exception {
		WifiAuthFragmentActivity a = open();
		a.findViewById(R.id.life).performClick();
		assertEquals("用户名或密码为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void onlineDevicesListOwnIpFirstAndLongPressDropsOne() throws Exception {
		wifiConnected("\"OtherNet\"", "10.0.5.77");
		storeAccount("campus123");
		final WifiAuthFragmentActivity a = open();
		a.findViewById(R.id.monitor).performClick();
		final ListView list = (ListView) page(a, 2).findViewById(R.id.list);
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertTrue(row(list, 0), row(list, 0).contains("10.0.5.77 (this device)|Client: Windows|"));

		View first = list.getAdapter().getView(0, null, list);
		new android.widget.FrameLayout(a).addView(first);
		MonitorItemView item = first instanceof MonitorItemView ? (MonitorItemView) first
				: (MonitorItemView) ((ViewGroup) first).getChildAt(0);
		// an online device has no history: its bars and axes are hidden with their box
		boolean bars = true;
		for (View v = item.findViewById(R.id.recList); v != item; v = (View) v.getParent())
			bars &= v.getVisibility() == View.VISIBLE;
		assertFalse(bars);
		item.performLongClick();
		waitFor(() -> a.getString(R.string.wifiauth_logout_ok).equals(ShadowToast.getTextOfLatestToast()));
		String form = URLDecoder.decode(received("/app/drop_ip/").getString(received("/app/drop_ip/").length() - 1), "UTF-8");
		assertTrue(form, form.contains("user_ip=10.0.5.77") && form.contains("drop_key=k77"));

		// the same row view, reused for a traffic-history row, drops nothing on a long press
		page(a, 2).findViewById(R.id.offline_btn).performClick();
		waitFor(() -> row(list, 0).contains("phone"));
		list.getAdapter().getView(0, item, list);
		android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		item.performLongClick();
		// dropping a device shows its progress dialog first, then posts drop_ip
		assertTrue(shown == org.robolectric.shadows.ShadowDialog.getLatestDialog());
	}

	@Test
	public void onlineCheckFindsThisDeviceInTheServersList() throws Exception {
		wifiConnected("\"OtherNet\"", "10.0.2.15");
		final android.os.Bundle[] result = new android.os.Bundle[1];
		new CheckOnlineState(context, "student1", "campus123", new android.os.Handler(android.os.Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				result[0] = msg.getData();
			}
		}).check_state();
		waitFor(() -> result[0] != null);
		assertTrue(result[0].getBoolean("retDesp"));
	}

	@Test
	public void historyShowsMonthlyTrafficPerDeviceType() throws Exception {
		storeAccount("campus123");
		final WifiAuthFragmentActivity a = open();
		a.findViewById(R.id.monitor).performClick();
		final ListView list = (ListView) page(a, 2).findViewById(R.id.list);
		page(a, 2).findViewById(R.id.offline_btn).performClick();
		waitFor(() -> list.getAdapter().getCount() == 2 && row(list, 0).contains("phone"));
		assertTrue(row(list, 0), row(list, 0).contains("1.80G") && row(list, 0).contains("2026-12"));
		assertTrue(stub.getString("wifi_auth_history_cache", "").contains("device_type"));
	}

	@Test
	public void wifiLifeShowsTopPlacesAndTimePerBuilding() throws Exception {
		storeAccount("campus123");
		final WifiAuthFragmentActivity a = open();
		a.findViewById(R.id.life).performClick();
		final View life = page(a, 3);
		waitFor(() -> "42%".equals(((TextView) life.findViewById(R.id.big_top)).getText().toString()));
		assertEquals(a.getString(R.string.life_location0), ((TextView) life.findViewById(R.id.big_bottom)).getText().toString());
		assertEquals("31%", ((TextView) life.findViewById(R.id.small_top)).getText().toString());
		ListView list = (ListView) life.findViewById(R.id.list);
		assertEquals(3, list.getAdapter().getCount());
		assertTrue(row(list, 0), row(list, 0).contains("Main Building") && row(list, 0).contains("10.00"));
	}

	@Test
	public void qrScreenShowsThisDevicesAddressAsACode() throws Exception {
		wifiConnected("\"OtherNet\"", "10.0.2.15");
		WifiAuthGetQRActivity a = Robolectric.buildActivity(WifiAuthGetQRActivity.class).setup().get();
		ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("10.0.2.15|", texts(root));
		android.graphics.Bitmap code = ((android.graphics.drawable.BitmapDrawable)
				((android.widget.ImageView) root.getChildAt(0)).getDrawable()).getBitmap();
		int[] pixels = new int[code.getWidth() * code.getHeight()];
		code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
		assertEquals("10.0.2.15", new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(
				new com.google.zxing.common.HybridBinarizer(new com.google.zxing.RGBLuminanceSource(code.getWidth(),
						code.getHeight(), pixels)))).getText());
	}
}
