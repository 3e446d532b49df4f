package com.telnovik.airquality;

import static com.telnovik.bus.BusRealTimeLocalActivityTest.await;
import static com.telnovik.bus.BusRealTimeLocalActivityTest.infoWindow;
import static com.telnovik.bus.BusRealTimeLocalActivityTest.onCampusWifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.telnovik.main.R;
import com.telnovik.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AirQualityActivityTest {

	/** Taps the map just above a place, where a marker's icon stands. */
	public static void tap(MapView map, double lat, double lng) {
		Point p = map.getMap().getProjection().toScreenLocation(new LatLng(lat, lng));
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
	}

	@Test
	public void sensorsShowScoreAndQualityAndIndoorBoxesToggle() throws Exception {
		StubServer.ensureStarted();
		onCampusWifi("00:1a:2b:3c:4d:02");
		final AirQualityActivity activity = Robolectric.buildActivity(AirQualityActivity.class).setup().get();
		MapView map = (MapView) activity.findViewById(R.id.bus_map_new);
		AMap aMap = map.getMap();
		await(() -> activity.findViewById(R.id.my_pos_btn_amapview).isEnabled());

		activity.sendBroadcast(new Intent("com.telnovik.airquality.alarmReceiver"));
		await(() -> ReflectionHelpers.getField(activity, "pmDataArray") != null);
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.003, 116.33), 17));
		tap(map, 40.0041, 116.3355);
		assertTrue(infoWindow(map), infoWindow(map).startsWith("83(良)|East Gate @"));

		// indoor boxes are only shown once asked for
		tap(map, 40.0045, 116.3302);
		assertNull(infoWindow(map));
		shadowOf(activity).clickMenuItem(R.id.air_quality_indoor);
		ArrayList<Marker> indoor = ReflectionHelpers.getField(activity, "pimiMarkers");
		assertEquals(2, indoor.size());
		tap(map, 40.0045, 116.3302);
		assertTrue(infoWindow(map), infoWindow(map).startsWith("230(差)|[室内PiMi空气盒子] @"));
		shadowOf(activity).clickMenuItem(R.id.air_quality_indoor);
		tap(map, 40.0045, 116.3302);
		assertNull(infoWindow(map));
	}
}
