package com.telnovik.maps;

import static com.telnovik.airquality.AirQualityActivityTest.tap;
import static com.telnovik.bus.BusRealTimeLocalActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.telnovik.main.R;
import com.telnovik.main.TelnoVikApp;
import com.telnovik.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WaitingActivityTest {

	@Test
	public void buildingsLoadThenTheMapShowsThem() throws Exception {
		StubServer.ensureStarted();
		ReflectionHelpers.setStaticField(TelnoVikApp.class, "dbHelper", null);
		Intent open = new Intent(RuntimeEnvironment.getApplication(), WaitingActivity.class)
				.putExtra("com.telnovik.main.default", "");
		final WaitingActivity waiting = Robolectric.buildActivity(WaitingActivity.class, open).setup().get();
		await(() -> shadowOf(waiting).peekNextStartedActivity() != null);
		Intent intent = shadowOf(waiting).getNextStartedActivity();
		assertEquals(MapviewGaodeActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("", intent.getStringExtra("com.telnovik.main.default"));

		MapviewGaodeActivity map = Robolectric.buildActivity(MapviewGaodeActivity.class, intent).setup().get();
		MapView view = (MapView) map.findViewById(R.id.maps_map);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(0, view.getChildCount());
		tap(view, 40.0021, 116.3241);
		assertEquals("Library", ((TextView) view.getChildAt(0)).getText().toString());
	}

	@Test
	public void noNetworkGivesTheMessageAndCloses() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		final WaitingActivity waiting = Robolectric.buildActivity(WaitingActivity.class).setup().get();
		await(() -> "No network connection, the map cannot be opened".equals(
				String.valueOf(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage())));
		await(() -> waiting.isFinishing());
		assertNull(shadowOf(waiting).getNextStartedActivity());
	}

	@Test
	public void anOutdatedBuildingListIsReloaded() throws Exception {
		StubServer.ensureStarted();
		TelnoVikApp app = (TelnoVikApp) RuntimeEnvironment.getApplication();
		ReflectionHelpers.setStaticField(TelnoVikApp.class, "dbHelper", null);
		// a database left by an earlier run of the app, with no version stored
		new DBHelper(app).getWritableDatabase().execSQL("insert into building values ('Old Hall', 40.0, 116.3)");
		final DBHelper opened = app.getDbHelper();
		assertEquals(1, opened.getBuildings().getCount());
		app.getDbHelper();
		await(() -> ReflectionHelpers.getStaticField(TelnoVikApp.class, "dbHelper") != opened);
		await(() -> app.getSharedPreferences(TelnoVikApp.JSON_DATA_SHARED_PREFERENCE, Context.MODE_PRIVATE)
				.getInt(TelnoVikApp.JSON_DATA_VERSION, 0) == 3);
		assertEquals(4, ((DBHelper) ReflectionHelpers.getStaticField(TelnoVikApp.class, "dbHelper")).getBuildings().getCount());
	}
}
