package com.telnovik.location;

import static com.telnovik.bus.BusRealTimeLocalActivityTest.onCampusWifi;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Bundle;

import com.telnovik.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GetLocationFromWifiTest {

	@Test
	public void unknownAccessPointsFail() throws Exception {
		StubServer.ensureStarted();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		onCampusWifi("00:1a:2b:3c:4d:99");
		Bundle unknown = new GetLocationFromWifi(activity).main();
		assertEquals("NO_DATA_FAILURE", unknown.getString("retCode"));
		assertEquals("39.996910", unknown.getString("lat"));
	}
}
