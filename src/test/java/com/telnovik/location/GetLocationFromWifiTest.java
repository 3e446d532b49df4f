package com.telnovik.location;

import static com.telnovik.bus.BusRealTimeLocalActivityTest.onCampusWifi;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.telnovik.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GetLocationFromWifiTest {

	@Test
	public void offCampusAndUnknownAccessPointsFail() throws Exception {
		StubServer.ensureStarted();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		onCampusWifi("00:1a:2b:3c:4d:99");
		Bundle unknown = new GetLocationFromWifi(activity).main();
		assertEquals("NO_DATA_FAILURE", unknown.getString("retCode"));
		assertEquals("39.996910", unknown.getString("lat"));

		WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi.getConnectionInfo()).setSSID("HomeNet");
		assertEquals("WIFI_NOT_CONNECTED_TO_TSINGHUA_FAILED", new GetLocationFromWifi(activity).main().getString("retCode"));
	}
}
