package com.telnovik.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Scanner;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Time;

import com.telnovik.configuration.URLConfigClass;
import com.telnovik.push.others.Constants;
import com.telnovik.push.others.TopAppService;
import com.telnovik.push.receiver.BootReceiver;
import com.telnovik.stubs.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsageStatThreadTest {

	private Context context;
	private SharedPreferences usage;

	@Before
	public void setUp() throws Exception {
		StubServer.ensureStarted();
		context = RuntimeEnvironment.getApplication();
		usage = context.getSharedPreferences("usage_stat", Context.MODE_PRIVATE);
	}

	private static String today() {
		Time t = new Time();
		t.setToNow();
		return t.format3339(true);
	}

	private static JSONArray uploads() throws Exception {
		return uploads("/d/usage_stat_v2/");
	}

	private static JSONArray uploads(String path) throws Exception {
		URL url = new URL("http://" + URLConfigClass.SVR_1 + "/stub/received?path=" + path);
		try (InputStream in = url.openStream(); Scanner s = new Scanner(in, "UTF-8")) {
			return new JSONArray(s.useDelimiter("\\A").next());
		}
	}

	@Test
	public void countsAUseAndUploadsTheDayOnceItIsOver() throws Exception {
		UsageStatThread.setUsageStat(context, "T_0_2_6", "1", "");
		UsageStatThread.setUsageStat(context, "T_0_2_6", "1", "");
		String day = today();
		assertEquals(2, usage.getLong(day + ".T_0_2_6", 0));
		assertEquals(day + "|", usage.getString("day_index", ""));

		int before = uploads().length();
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 24 * 3600 * 1000L);
		new UsageStatThread(context).run();

		JSONArray sent = uploads();
		assertEquals(before + 1, sent.length());
		String form = sent.getString(sent.length() - 1);
		JSONObject data = new JSONObject(URLDecoder.decode(form.substring("data=".length()), "UTF-8"));
		JSONObject stat = data.getJSONArray("usage_stat").getJSONObject(0);
		assertEquals(day, stat.getString("date"));
		assertEquals(2, stat.getLong("T_0_2_6"));
		assertTrue(data.has("install_date"));
		// what was sent is dropped; the index starts again at the new day
		assertEquals(0, usage.getLong(day + ".T_0_2_6", 0));
		assertEquals(today() + "|", usage.getString("day_index", ""));
		// a use on the new day counts into it without naming the day twice
		UsageStatThread.setUsageStat(context, "T_0_2_6", "1", "");
		assertEquals(today() + "|", usage.getString("day_index", ""));
	}

	@Test
	public void sendsNothingWhenNothingWasCounted() throws Exception {
		int before = uploads().length();
		new UsageStatThread(context).run();
		assertEquals(before, uploads().length());
	}

	@Test
	public void uploadsTheLockAndUnlockThatTheBootStartedServiceRecorded() throws Exception {
		new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent started = shadowOf((Application) context).getNextStartedService();
		assertEquals(TopAppService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(TopAppService.class, started).create().startCommand(0, 1);
		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowOf(Looper.getMainLooper()).idle();

		int before = uploads("/telnovik/upload_lock_time").length();
		new UsageStatThread(context).run();

		JSONArray sent = uploads("/telnovik/upload_lock_time");
		assertEquals(before + 1, sent.length());
		String form = URLDecoder.decode(sent.getString(before), "UTF-8");
		assertTrue(form, form.matches("mac=[^&]*&start=\\d+@&end=\\d+@"));
		long lock = Long.parseLong(form.replaceAll(".*start=(\\d+)@.*", "$1"));
		assertTrue(form, Long.parseLong(form.replaceAll(".*end=(\\d+)@", "$1")) >= lock);
		// what was sent is dropped
		assertTrue(Constants.start.isEmpty() && Constants.end.isEmpty());
	}
}
