package com.telnovik.timecapsule;

import com.telnovik.Poll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.telnovik.main.R;
import com.telnovik.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TimeCapsuleMapActivityTest {

	@Before
	public void setUp() throws Exception {
		StubServer.ensureStarted();
		RuntimeEnvironment.getApplication().getSharedPreferences("wifi_auth_stub", Context.MODE_PRIVATE).edit()
				.putString("username", "student1").putString("password", "campus123").commit();
	}

	/** Idles the main looper until the condition holds, while background tasks run for real. */
	static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		Poll.until(condition, 200, 25);
	}

	private TimeCapsuleMapActivity open(String mac, String time) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TimeCapsuleMapActivity.class);
		intent.putExtra("time", time);
		intent.putExtra("mac", mac);
		return Robolectric.buildActivity(TimeCapsuleMapActivity.class, intent).setup().get();
	}

	@Test
	public void showsWhereTheDeviceWasOnTheChosenDay() throws Exception {
		TimeCapsuleMapActivity activity = open("a4:5e:60:11:22:33", "261218");
		final ListView list = (ListView) activity.findViewById(R.id.capsule_map_list);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Library-2F-AP03", ((TextView) first.findViewById(R.id.ap)).getText().toString());
		assertTrue(((TextView) first.findViewById(R.id.time)).getText().toString().contains("08:05-10:40"));
		assertTrue(((TextView) first.findViewById(R.id.more)).getText().toString().contains("116.3263"));
		// the one position with coordinates is where the map looks
		LatLng target = ((MapView) activity.findViewById(R.id.capsule_map_view)).getMap().getCameraPosition().target;
		assertEquals(40.0017, target.latitude, 1e-6);
		assertEquals(116.3263, target.longitude, 1e-6);
	}

	@Test
	public void aDeviceNotRegisteredToTheAccountShowsNoPositions() throws Exception {
		TimeCapsuleMapActivity activity = open("3c:22:fb:44:55:66", "261218");
		final ListView list = (ListView) activity.findViewById(R.id.capsule_map_list);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(0, list.getAdapter().getCount());
		assertNotNull(ShadowToast.getLatestToast());
		assertEquals(activity.getString(R.string.timecapsule_NoTrack), ShadowToast.getTextOfLatestToast());
	}
}
