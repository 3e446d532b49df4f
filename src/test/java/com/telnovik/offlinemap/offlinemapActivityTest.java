package com.telnovik.offlinemap;

import static com.telnovik.bus.BusRealTimeLocalActivityTest.await;
import static com.telnovik.bus.BusRealTimeLocalActivityTest.onCampusWifi;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ListView;

import com.telnovik.main.R;
import com.telnovik.stubs.StubServer;
import com.telnovik.xiaoli.MyImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class offlinemapActivityTest {

	@Test
	public void downloadsTheLargeMapAndOpensTheRoute() throws Exception {
		StubServer.ensureStarted();
		onCampusWifi("00:1a:2b:3c:4d:01");
		ActivityController<offlinemapActivity> c = Robolectric.buildActivity(offlinemapActivity.class).setup();
		c.windowFocusChanged(true);
		final offlinemapActivity activity = c.get();
		final MyImageView image = (MyImageView) activity.findViewById(R.id.offline_map);
		assertEquals(48, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		shadowOf(activity).clickMenuItem(R.id.get_jpg);
		await(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 400);
		assertEquals(true, new java.io.File(activity.getExternalCacheDir(), "THU_map.jpg").exists());

		shadowOf(activity).clickMenuItem(R.id.route);
		Intent route = shadowOf(activity).getNextStartedActivity();
		assertEquals(RouteinfoActivity.class.getName(), route.getComponent().getClassName());
		RouteinfoActivity info = Robolectric.buildActivity(RouteinfoActivity.class, route).setup().get();
		ListView stations = (ListView) info.findViewById(R.id.bus_station_listview);
		// the stations in order, without the route points named "x"
		assertEquals("Main Gate|Library", stations.getAdapter().getItem(0) + "|" + stations.getAdapter().getItem(1));
	}
}
