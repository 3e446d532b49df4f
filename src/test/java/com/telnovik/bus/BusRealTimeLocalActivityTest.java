package com.telnovik.bus;

import com.telnovik.Poll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.telnovik.main.R;
import com.telnovik.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BusRealTimeLocalActivityTest {

	/** Puts the device on the campus Wi-Fi through the given access point. */
	public static void onCampusWifi(String bssid) {
		Context ctx = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Tsinghua");
		shadowOf(info).setBSSID(bssid);
		shadowOf(info).setMacAddress("aa:bb:cc:dd:ee:ff");
		shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	public static void await(BooleanSupplier done) throws InterruptedException {
		Poll.until(done, 200, 50);
	}

	/** The text of the info window the map shows, or null. */
	public static String infoWindow(MapView map) {
		for (int i = 0; i < map.getChildCount(); i++) {
			TextView title = (TextView) map.getChildAt(i).findViewById(R.id.title);
			TextView snippet = (TextView) map.getChildAt(i).findViewById(R.id.snippet);
			if (title != null)
				return title.getText() + "|" + snippet.getText();
		}
		return null;
	}

	@Before
	public void server() throws Exception {
		StubServer.ensureStarted();
	}

	@Test
	public void busScreenLocatesMeShowsBusesAndStations() throws Exception {
		onCampusWifi("00:1a:2b:3c:4d:01");
		final BusRealTimeLocalActivity activity = Robolectric.buildActivity(BusRealTimeLocalActivity.class).setup().get();
		final MapView map = (MapView) activity.findViewById(R.id.bus_map_new);
		await(() -> activity.findViewById(R.id.my_pos_btn_amapview).isEnabled());
		assertEquals("My position|Building: Library, floor: 2", infoWindow(map));

		// the 5 s alarm: bus positions from the server, one arrow per bus
		activity.sendBroadcast(new Intent("com.telnovik.bus.alarmReceiver"));
		await(() -> ((TextView) activity.findViewById(R.id.bus_updateTime)).getText().length() > 0);
		Marker[] buses = ReflectionHelpers.getField(activity, "buslocation");
		assertEquals(3, buses.length);
		assertNotNull(buses[2]);

		// a later refresh with a fourth bus on the road: one arrow each again
		CallbackOfNetworkOperation refresh = ReflectionHelpers.getField(activity, "task1_cb");
		String bus = "{\"Direction\":\"90\",\"Longitude\":\"116.3241\",\"Latitude\":\"40.0021\"},";
		refresh.parseJSON("[" + bus + bus + bus + bus + "{\"UpdateTime\":\"08:00:05\"}]", activity);
		buses = ReflectionHelpers.getField(activity, "buslocation");
		assertEquals(4, buses.length);
		assertNotNull(buses[3]);

		// nearest station to the Library (40.0021, 116.3241): Teaching Building (40.000042, 116.321869)
		ReflectionHelpers.callInstanceMethod(activity, "showPop");
		android.app.Dialog pop = ReflectionHelpers.getField(activity, "popupDialog");
		android.widget.ListView list = (android.widget.ListView) pop.findViewById(R.id.main_popup_listview);
		list.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Bus station|Teaching Building", infoWindow(map));

		// the station list (Main Gate, Library, Teaching Building, Stadium, East Gate) returns the chosen station
		ReflectionHelpers.callInstanceMethod(activity, "showPop");
		pop = ReflectionHelpers.getField(activity, "popupDialog");
		((android.widget.ListView) pop.findViewById(R.id.main_popup_listview)).performItemClick(null, 2, 2);
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BusStationInfoActivity.class.getName(), started.getComponent().getClassName());
		BusStationInfoActivity info = Robolectric.buildActivity(BusStationInfoActivity.class, started).setup().get();
		android.widget.ListView rows = (android.widget.ListView) info.findViewById(R.id.bus_station_listview);
		shadowOf(rows).performItemClick(1);
		Intent result = shadowOf(info).getResultIntent();
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result);
		assertEquals("Bus station|Library", infoWindow(map));
	}

	@Test
	public void offCampusTheMapLocatesThroughTheNetworkProvider() throws Exception {
		onCampusWifi("00:1a:2b:3c:4d:01");
		Context ctx = RuntimeEnvironment.getApplication();
		shadowOf(((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()).setSSID("HomeNet");
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		final BusRealTimeLocalActivity activity = Robolectric.buildActivity(BusRealTimeLocalActivity.class).setup().get();
		await(() -> activity.findViewById(R.id.my_pos_btn_amapview).isEnabled());
		assertEquals(ctx.getString(R.string.bus_improve_precision), ((TextView) ShadowDialog.getLatestDialog()
				.findViewById(R.id.customized_alert_dialog_title)).getText().toString());

		MapView map = (MapView) activity.findViewById(R.id.bus_map_new);
		// no position yet: no station is named the nearest
		pickNearestStation(activity);
		assertNull(infoWindow(map));

		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(40.0068);
		here.setLongitude(116.3218);
		shadowOf(lm).simulateLocation(here);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(40.0068, map.getMap().getMyLocation().getLatitude(), 1e-9);
		// the nearest station is measured from the map's fix
		pickNearestStation(activity);
		assertEquals("Bus station|Teaching Building", infoWindow(map));
	}

	private static void pickNearestStation(BusRealTimeLocalActivity activity) {
		ReflectionHelpers.callInstanceMethod(activity, "showPop");
		android.app.Dialog pop = ReflectionHelpers.getField(activity, "popupDialog");
		((android.widget.ListView) pop.findViewById(R.id.main_popup_listview)).performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
