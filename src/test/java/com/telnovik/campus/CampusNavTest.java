package com.telnovik.campus;

import com.telnovik.Poll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.telnovik.campus.common.Common;
import com.telnovik.campus.map.CampusNavActivity;
import com.telnovik.campus.map.DriveResult;
import com.telnovik.campus.map.DriveSearchForm;
import com.telnovik.campus.college.FavViewOnList;
import com.telnovik.campus.college.TypeSelector;
import com.telnovik.campus.college.ViewOnList;
import com.telnovik.campus.college.ViewPoiDetail;
import com.telnovik.campus.college.ViewService;
import com.telnovik.campus.common.IconItem;
import com.telnovik.campus.common.MockLocation;
import com.telnovik.campus.common.THULocationProvider;
import com.telnovik.campus.map.GPoint;
import com.telnovik.configuration.URLConfigClass;
import com.telnovik.campus.map.History;
import com.telnovik.campus.map.HistoryResult;
import com.telnovik.campus.map.LocalSearch;
import com.telnovik.campus.map.LinesOverlay;
import com.telnovik.campus.map.SearchForm;
import com.telnovik.main.R;
import com.telnovik.stubs.StubServer;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class CampusNavTest {

	@Before
	public void setUp() throws Exception {
		StubServer.ensureStarted();
		Common.ct = RuntimeEnvironment.getApplication();
		Common.setUrl(false);
		Common.getSetting(Common.ct).edit().putBoolean("canPostPos", false).commit();
	}

	/** As leaving the navigator does: stops the report and lets go of the location sources. */
	@After
	public void tearDown() {
		Common.finish();
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		Poll.until(done, 200, 25);
	}

	private static EditText field(Activity a, int n) {
		ViewGroup bar = a.findViewById(R.id.inputbar);
		for (int i = 0, seen = 0; i < bar.getChildCount(); i++)
			if (bar.getChildAt(i) instanceof EditText && seen++ == n)
				return (EditText) bar.getChildAt(i);
		return null;
	}

	/** As the map's menu opens the place search. */
	private static Intent pointSearch() {
		return new Intent().putExtra("type", 0).putExtra("stype", 0);
	}

	private static MapView mapOf(Activity a) {
		return (MapView) ((ViewGroup) a.findViewById(R.id.mainlayout)).getChildAt(0);
	}

	@Test
	public void mapOpensOnTheSavedCentreWithItsButtons() {
		CampusNavActivity a = Robolectric.buildActivity(CampusNavActivity.class).setup().get();
		MapView map = mapOf(a);
		assertEquals(39908170, map.getMapCenter().getLatitudeE6());
		assertEquals(116397945, map.getMapCenter().getLongitudeE6());
		assertEquals(11, map.getZoomLevel());
		assertEquals(View.VISIBLE, a.findViewById(R.id.mypos).getVisibility());
		ViewGroup zoom = a.findViewById(R.id.zoomcontrols);
		zoom.getChildAt(1).performClick();
		assertEquals(12, map.getZoomLevel());
	}

	/** The map's search box opens the place search; its keyword goes to the place list. */
	private static ViewOnList placeList(String keyword) throws Exception {
		LocalSearch.setns(true);
		LocalSearch first = Robolectric.buildActivity(LocalSearch.class, new Intent().putExtra("stype", 0)).setup().get();
		await(() -> shadowOf(first).peekNextStartedActivity() != null);
		LocalSearch ls = Robolectric.buildActivity(LocalSearch.class, shadowOf(first).getNextStartedActivity()).setup().get();
		((EditText) ls.findViewById(R.id.LocalKeyword)).setText(keyword);
		ls.findViewById(R.id.LocalSearchButton).performClick();
		ViewOnList asking = Robolectric.buildActivity(ViewOnList.class, shadowOf(ls).getNextStartedActivity()).setup().get();
		await(() -> shadowOf(asking).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(ViewOnList.class, shadowOf(asking).getNextStartedActivity()).setup().get();
	}

	private static String rows(ListView l) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			Object o = l.getAdapter().getItem(i);
			sb.append(o instanceof IconItem ? ((IconItem) o).getCaption() : String.valueOf(o)).append('|');
		}
		for (int i = 0; i < l.getChildCount(); i++)
			if (l.getChildAt(i) instanceof TextView)
				sb.append(((TextView) l.getChildAt(i)).getText()).append('|');
		return sb.toString();
	}

	@Test
	public void keywordSearchListsThePlacesOrSaysThereAreNone() throws Exception {
		ViewOnList found = placeList("library");
		assertTrue(rows(found.getListView()), rows(found.getListView()).contains("Main Library"));

		ViewOnList none = placeList("observatory");
		assertTrue(rows(none.getListView()), rows(none.getListView()).contains(none.getString(R.string.rs_noresult)));
	}

	@Test
	public void placesAroundMyPositionAreListedAndShownOnTheMap() throws Exception {
		LocationManager lm = (LocationManager) Common.ct.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled("gps", true);
		Location fix = new Location("gps");
		fix.setLongitude(116.3175);
		fix.setLatitude(40.0023);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation("gps", fix);

		CampusNavActivity home = Robolectric.buildActivity(CampusNavActivity.class).setup().get();
		ViewGroup top = home.findViewById(R.id.topcolumn);
		top.getChildAt(1).performClick();
		ViewOnList asking = Robolectric.buildActivity(ViewOnList.class, shadowOf(home).getNextStartedActivity()).setup().get();
		await(() -> shadowOf(asking).peekNextStartedActivity() != null);
		ViewOnList list = Robolectric.buildActivity(ViewOnList.class, shadowOf(asking).getNextStartedActivity()).setup().get();
		String rows = rows(list.getListView());
		assertTrue(rows, rows.contains("Main Library|") && !rows.contains("Gymnasium"));

		list.getListView().performItemClick(null, 1, 1);
		CampusNavActivity map = Robolectric.buildActivity(CampusNavActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		GeoPoint c = mapOf(map).getMapCenter();
		assertTrue(Math.abs(c.getLatitudeE6() - 40003600) + Math.abs(c.getLongitudeE6() - 116323600) < 200);
	}

	@Test
	public void driveRouteIsListedDrawnAndKeptInTheHistory() throws Exception {
		// as the map's route button opens the route form
		Intent in = new Intent().putExtra("type", 1).putExtra("stype", 1);
		DriveSearchForm f = Robolectric.buildActivity(DriveSearchForm.class, in).setup().get();
		((EditText) f.findViewById(R.id.edt_start)).setText("library");
		((EditText) f.findViewById(R.id.edt_end)).setText("post office");
		f.findViewById(R.id.drivesearch).performClick();
		await(() -> shadowOf(f).peekNextStartedActivity() != null);
		Intent it = shadowOf(f).getNextStartedActivity();
		assertEquals(DriveResult.class.getName(), it.getComponent().getClassName());
		JSONObject rs = new JSONObject(it.getStringExtra("rs"));
		assertEquals("Go 989 m east", rs.getJSONArray("segmengList").getJSONObject(0).getString("textInfo"));

		DriveResult r = Robolectric.buildActivity(DriveResult.class, it).setup().get();
		ViewGroup top = r.findViewById(R.id.topdrive);
		top.getChildAt(top.getChildCount() - 1).performClick();
		CampusNavActivity map = Robolectric.buildActivity(CampusNavActivity.class, shadowOf(r).getNextStartedActivity()).setup().get();
		boolean line = false;
		for (Overlay o : mapOf(map).getOverlays())
			line |= o instanceof LinesOverlay;
		assertTrue(line);
		// centred on the route, with the buttons that step through its directions
		GeoPoint c = mapOf(map).getMapCenter();
		assertTrue(Math.abs(c.getLatitudeE6() - 40002400) + Math.abs(c.getLongitudeE6() - 116329400) < 200);
		assertEquals(2, ((ViewGroup) map.findViewById(R.id.utils)).getChildCount());

		HistoryResult h = Robolectric.buildActivity(HistoryResult.class).setup().get();
		ListView l = h.getListView();
		assertTrue(rows(l), rows(l).contains("Main Library"));
	}

	@Test
	public void historyKeepsTheLastTenSearches() {
		History h = new History(Common.ct);
		h.clear();
		for (int i = 1; i <= 11; i++) {
			Bundle b = new Bundle();
			b.putInt("type", 0);
			b.putInt("stype", 0);
			b.putString("keyword", "k" + i);
			h.recordHistory(b);
		}
		String[] kept = new History(Common.ct).getHistoryInfos();
		assertEquals(10, kept.length);
		assertTrue(kept[0], kept[0].endsWith("k11"));
		assertTrue(kept[9], kept[9].endsWith("k2"));
	}

	@Test
	public void placesOfATypeOpenTheirDetailsServicesAndFavourites() throws Exception {
		Common.cleanFav();
		// as the place list's menu opens the type grid
		TypeSelector t = Robolectric.buildActivity(TypeSelector.class, new Intent().putExtra("stype", 0)).setup().get();
		GridView grid = t.findViewById(R.id.gridview);
		int library = 0;
		while (grid.getAdapter().getItemId(library) != 6)
			library++;
		grid.performItemClick(null, library, 6);
		ViewOnList asking = Robolectric.buildActivity(ViewOnList.class, shadowOf(t).getNextStartedActivity()).setup().get();
		await(() -> shadowOf(asking).peekNextStartedActivity() != null);
		ViewOnList list = Robolectric.buildActivity(ViewOnList.class, shadowOf(asking).getNextStartedActivity()).setup().get();
		assertTrue(rows(list.getListView()), rows(list.getListView()).contains("Main Library|"));
		assertFalse(rows(list.getListView()), rows(list.getListView()).contains("Gymnasium"));

		// as the map's place tip opens the details
		Intent open = new Intent().putExtra("poiid", 1).putExtra("frommap", true);
		ViewPoiDetail asked = Robolectric.buildActivity(ViewPoiDetail.class, open).setup().get();
		await(() -> shadowOf(asked).peekNextStartedActivity() != null);
		ViewPoiDetail d = Robolectric.buildActivity(ViewPoiDetail.class, shadowOf(asked).getNextStartedActivity()).setup().get();
		ListView l = d.getListView();
		assertTrue(rows(l), rows(l).contains("Seat booking"));
		int seat = 0;
		while (l.getAdapter().getItemId(seat) != 10001)
			seat++;
		l.performItemClick(null, seat, 10001);
		Intent service = shadowOf(d).getNextStartedActivity();
		assertEquals(ViewService.class.getName(), service.getComponent().getClassName());
		assertEquals(Common.urldb + "service/seat?poiid=1", service.getStringExtra("url"));

		d.onContextItemSelected(new RoboMenuItem(1));
		FavViewOnList fav = Robolectric.buildActivity(FavViewOnList.class).setup().get();
		assertTrue(rows(fav.getListView()), rows(fav.getListView()).contains("Main Library"));
	}

	private static String received(String path) throws Exception {
		try (java.util.Scanner in = new java.util.Scanner(new java.net.URL("http://" + URLConfigClass.server("")
				+ "/stub/received?path=" + path).openStream(), "UTF-8")) {
			return in.useDelimiter("\\A").next();
		}
	}

	@Test
	public void positionReportStartsFromTheSettingsWithTheLastFix() throws Exception {
		LocationManager lm = (LocationManager) Common.ct.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled("gps", true);
		Location fix = new Location("gps");
		fix.setLongitude(116.3268);
		fix.setLatitude(40.0021);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation("gps", fix);
		String before = received("/db/");

		// as the settings list opens the basic settings
		SettingForm f = Robolectric.buildActivity(SettingForm.class).setup().get();
		((CheckBox) f.findViewById(R.id.c_canpostpos)).setChecked(true);
		assertTrue(Common.getSetting(f).getBoolean("canPostPos", false));
		await(() -> {
			try {
				return received("/db/").length() > before.length();
			} catch (Exception e) {
				return false;
			}
		});
		String sent = received("/db/");
		assertTrue(sent, sent.substring(before.length() - 1).contains("103003"));
	}

	@Test
	public void campusWifiGivesThePositionOfItsAccessPoint() throws Exception {
		WifiManager wifi = (WifiManager) Common.ct.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Tsinghua-5G");
		shadowOf(info).setBSSID("00:11:22:33:44:55");
		shadowOf(wifi).setConnectionInfo(info);
		Location[] got = new Location[1];
		LocationListener l = new LocationListener() {
			public void onLocationChanged(Location loc) {
				got[0] = loc;
			}
			public void onStatusChanged(String p, int s, Bundle b) {
			}
			public void onProviderEnabled(String p) {
			}
			public void onProviderDisabled(String p) {
			}
		};
		THULocationProvider.reg(l);
		await(() -> got[0] != null);
		THULocationProvider.release(l);
		assertTrue(got[0].getExtras().getString("poi").length() > 0);
		assertTrue(THULocationProvider.inTHU(new GPoint(got[0].getLatitude(), got[0].getLongitude())));
	}

	@Test
	public void mockLocationReplayStartsAndStopsWithItsSwitch() {
		HiSettings h = Robolectric.buildActivity(HiSettings.class).setup().get();
		CheckBox mock = (CheckBox) ((ViewGroup) h.findViewById(R.id.linear)).getChildAt(0);
		mock.setChecked(true);
		assertTrue(MockLocation.isRunning());
		assertTrue(Common.getSetting(h).getBoolean("canMockLocation", false));
		mock.setChecked(false);
		assertFalse(MockLocation.isRunning());
	}

	@Test
	public void unknownPlaceAndUnreachableServerGiveTheCodesMessages() throws Exception {
		ViewPoiDetail d = Robolectric.buildActivity(ViewPoiDetail.class, new Intent().putExtra("poiid", 99)).setup().get();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("异常错误", ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		Common.urldb = Common.urldb.replace("/db/", "/gone/");
		Intent in = new Intent().putExtra("stype", 0).putExtra("ctype", 0).putExtra("keyword", "");
		ViewOnList l = Robolectric.buildActivity(ViewOnList.class, in).setup().get();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(l.getString(R.string.rc_neterror), ShadowToast.getTextOfLatestToast());
		assertTrue(l.isFinishing());
	}

	@Test
	public void changedSearchServerIsUsedByTheNextSearch() throws Exception {
		HiSettings s = Robolectric.buildActivity(HiSettings.class).setup().get();
		ViewGroup ll = s.findViewById(R.id.linear);
		EditText search = null;
		for (int i = 0; i < ll.getChildCount() && search == null; i++)
			if (ll.getChildAt(i) instanceof EditText && ((EditText) ll.getChildAt(i)).getText().toString().equals(Common.urlsearch))
				search = (EditText) ll.getChildAt(i);
		assertNotNull(search);
		search.setText(Common.urlsearch.replace("/search/", "/moved/"));
		ViewGroup buttons = (ViewGroup) ll.getChildAt(ll.getChildCount() - 1);
		// the settings stand one below the other, each as wide as the screen
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(ll.getWidth(), search.getWidth());
		assertTrue(buttons.getTop() > search.getBottom());
		buttons.getChildAt(0).performClick();
		assertTrue(Common.urlsearch.endsWith("/moved/"));

		SearchForm f = Robolectric.buildActivity(SearchForm.class, pointSearch()).setup().get();
		field(f, 0).setText("library");
		f.findViewById(R.id.searchbutton).performClick();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(f.getString(R.string.rc_neterror), ShadowToast.getTextOfLatestToast());
	}
}
