package com.telnovik.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.format.Time;

import com.telnovik.configuration.URLConfigClass;
import com.telnovik.stubs.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
		URL url = new URL("http://" + URLConfigClass.SVR_1 + "/stub/received?path=/d/usage_stat_v2/");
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
		JSONObject data = new JSONObject(java.net.URLDecoder.decode(form.substring("data=".length()), "UTF-8"));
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
}
