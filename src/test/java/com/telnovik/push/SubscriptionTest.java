package com.telnovik.push;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;
import android.widget.ListView;

import com.telnovik.configuration.URLConfigClass;
import com.telnovik.main.R;
import com.telnovik.push.news.SubscribeActivity;
import com.telnovik.stubs.StubServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

	@Test
	public void leavingTheSubscriptionPostsTheChosenTypes() throws Exception {
		StubServer.ensureStarted();
		RuntimeEnvironment.getApplication().getSharedPreferences("client_preferences", Context.MODE_PRIVATE)
				.edit().putString("TOKEN", "tok-1").commit();
		SubscribeActivity activity = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.subscriptionlist);
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		activity.onBackPressed();
		String posted = "";
		for (int i = 0; i < 100 && !posted.contains("tok-1"); i++) {
			Thread.sleep(50);
			URL url = new URL("http://" + URLConfigClass.PLAT_SVR + "/stub/received?path=/telnovik/postAndroidPushInfo");
			try (InputStream in = url.openStream(); Scanner s = new Scanner(in, "UTF-8")) {
				posted = new JSONArray(s.useDelimiter("\\A").next()).toString();
			}
		}
		// one bit per type, as many as MainActivity posts at the start
		assertTrue(posted, posted.contains("token=tok-1&info=01111111111111111\""));
		// the ticked types from the third on are news types the push server sends
		String news = activity.getSharedPreferences("SUBSCRIPTION", Context.MODE_PRIVATE).getString("newssubscription", "");
		java.util.List<String> types = java.util.Arrays.asList(activity.getResources().getStringArray(R.array.push_news_type));
		assertTrue(news, types.containsAll(java.util.Arrays.asList(news.split("\\*"))));
		for (int i = 0; i < 100 && !activity.getSharedPreferences("SUBSCRIPTION", Context.MODE_PRIVATE).getBoolean("subscripted", false); i++)
			Thread.sleep(50);
		assertTrue(activity.getSharedPreferences("SUBSCRIPTION", Context.MODE_PRIVATE).getBoolean("subscripted", false));
	}
}
