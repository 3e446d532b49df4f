package com.telnovik.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Scanner;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.format.Time;

import com.telnovik.configuration.URLConfigClass;
import com.telnovik.stubs.StubServer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {

	private Application app;
	private SharedPreferences usage;

	@Before
	public void setUp() throws Exception {
		StubServer.ensureStarted();
		app = RuntimeEnvironment.getApplication();
		usage = app.getSharedPreferences("usage_stat", Context.MODE_PRIVATE);
	}

	private static JSONArray received(String path) throws Exception {
		java.net.URLConnection c = new URL("http://" + URLConfigClass.SVR_1 + "/stub/received?path=" + path).openConnection();
		c.setRequestProperty("Connection", "close");
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			return new JSONArray(s.useDelimiter("\\A").next());
		}
	}

	private static int waitFor(String path, int more) throws Exception {
		int n = 0;
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			n = received(path).length();
			if (n >= more)
				break;
		}
		return n;
	}

	private static String today() {
		Time t = new Time();
		t.setToNow();
		return t.format3339(true);
	}

	private void setProcess(int importance) {
		RunningAppProcessInfo p = new RunningAppProcessInfo(app.getPackageName(), 1, null);
		p.importance = importance;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(p));
	}

	private long waitForCount(String key, long count) throws InterruptedException {
		long n = 0;
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			n = usage.getLong(today() + "." + key, 0);
			if (n >= count)
				break;
		}
		return n;
	}

	@Test
	public void appStatusRecordsGoingToTheBackgroundAndComingBack() throws Exception {
		setProcess(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		ServiceController<AppStatusService> service = Robolectric.buildService(AppStatusService.class).create().startCommand(0, 1);
		setProcess(RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
		assertEquals(1, waitForCount("T_0_0_2", 1));
		setProcess(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		assertEquals(1, waitForCount("T_0_0_1", 1));
		service.destroy();
		assertEquals(1, usage.getLong(today() + ".T_0_0_2", 0));
	}

	private void connect(int type, NetworkInfo.DetailedState state) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(state, type, 0, true,
				state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	@Test
	public void aConnectionStartsTheUsageUpload() throws Exception {
		UsageStatThread.setUsageStat(app, "T_0_2_6", "1", "");
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 24 * 3600 * 1000L);
		int before = received("/d/usage_stat_v2/").length();
		ConnChangeBroadcastReceiver receiver = new ConnChangeBroadcastReceiver();

		connect(ConnectivityManager.TYPE_WIFI, NetworkInfo.DetailedState.DISCONNECTED);
		receiver.onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Thread.sleep(500);
		assertEquals(before, received("/d/usage_stat_v2/").length());

		connect(ConnectivityManager.TYPE_MOBILE, NetworkInfo.DetailedState.CONNECTED);
		receiver.onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(before + 1, waitFor("/d/usage_stat_v2/", before + 1));
	}

	@Test
	public void theNotificationsScreenCancelsThemAndCloses() throws Exception {
		android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(4389, new android.app.Notification());
		EmptyActivity screen = Robolectric.buildActivity(EmptyActivity.class).create().get();
		assertTrue(screen.isFinishing());
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void offlineServicePostsTheLogoutAndStops() throws Exception {
		int before = received("/cgi-bin/cisco_auth").length();
		ServiceController<OfflineService> service = Robolectric.buildService(OfflineService.class).create().startCommand(0, 7);
		assertEquals(before + 1, waitFor("/cgi-bin/cisco_auth", before + 1));
		String form = received("/cgi-bin/cisco_auth").getString(before);
		assertTrue(form, form.contains("action=logout") && form.contains("uid=0"));
		for (long end = System.currentTimeMillis() + 5000; !shadowOf(service.get()).isStoppedBySelf()
				&& System.currentTimeMillis() < end;)
			Thread.sleep(20);
		assertEquals(7, shadowOf(service.get()).getStopSelfId());
	}
}
