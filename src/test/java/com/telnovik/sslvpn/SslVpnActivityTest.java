package com.telnovik.sslvpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telnovik.configuration.URLConfigClass;
import com.telnovik.main.R;
import com.telnovik.stubs.StubServer;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SslVpnActivityTest {

	@Test
	public void beginOpensTheVpnAddressInTheBrowser() throws Exception {
		SslVpnActivity activity = Robolectric.buildActivity(SslVpnActivity.class).setup().get();
		activity.findViewById(R.id.sslvpn_begin_btn).performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(URLConfigClass.SSL_VPN, view.getDataString());
		StubServer.ensureStarted();
		HttpURLConnection page = (HttpURLConnection) new URL(view.getDataString()).openConnection();
		page.setReadTimeout(5000);
		assertEquals(200, page.getResponseCode());
	}
}
