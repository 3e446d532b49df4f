package com.telnovik.campus;

import com.telnovik.Poll;
import com.telnovik.WallClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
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
import com.telnovik.campus.map.ButtonOverlay;
import com.telnovik.campus.map.CampusNavActivity;
import com.telnovik.campus.map.DirectionOverlay;
import com.telnovik.campus.map.DriveResult;
import com.telnovik.campus.map.DriveSearchForm;
import com.telnovik.campus.college.FavViewOnList;
import com.telnovik.campus.college.TypeSelector;
import com.telnovik.campus.college.ViewOnList;
import com.telnovik.campus.college.ViewPoiDetail;
import com.telnovik.campus.college.ViewService;
import com.telnovik.campus.common.IconItem;
import com.telnovik.campus.common.MockLocation;
import com.telnovik.campus.map.GPoint;
import com.telnovik.configuration.URLConfigClass;
import com.telnovik.campus.map.History;
import com.telnovik.campus.map.HistoryResult;
import com.telnovik.campus.map.LocalSearch;
import com.telnovik.campus.map.LinesOverlay;
import com.telnovik.campus.map.SearchForm;
import com.telnovik.main.R;
import com.telnovik.stubs.StubServer;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowNotificationManager;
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

	/**
	 * As leaving the navigator does: stops the report and lets go of the location sources; and, as
	 * a new process, drops the report with its last sending time, so the next test's report isn't held back.
	 */
	@After
	public void tearDown() throws Exception {
		Common.finish();
		java.lang.reflect.Field postPos = Common.class.getDeclaredField("postPos");
		postPos.setAccessible(true);
		postPos.set(null, null);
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

	/** With the extras that the map's MENU_POINT handler gives the place search (its menu adds no such item). */
	private static Intent pointSearch() {
		return new Intent().putExtra("type", 0).putExtra("stype", 0);
	}

	private static MapView mapOf(Activity a) {
		return (MapView) ((ViewGroup) a.findViewById(R.id.mainlayout)).getChildAt(0);
	}

	/** A finger's tap on the map: down and up at one point. */
	private static void tap(MapView map, int x, int y) {
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The tip (the button a map shows above a point), topmost. */
	private static ButtonOverlay tipOf(MapView map) {
		ButtonOverlay tip = null;
		for (Overlay o : map.getOverlays())
			if (o instanceof ButtonOverlay)
				tip = (ButtonOverlay) o;
		return tip;
	}

	/** Taps the map's tip where the map has drawn it, just above its point. */
	private static void tapTip(MapView map) {
		ButtonOverlay tip = tipOf(map);
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
		Point p = map.getProjection().toPixels(tip.gp, null);
		tap(map, p.x, p.y - tip.offset_y - 4);
	}

	/** GPS on, its last fix just now at the point. */
	private static void gpsFix(double lng, double lat) {
		LocationManager lm = (LocationManager) Common.ct.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled("gps", true);
		Location fix = new Location("gps");
		fix.setLongitude(lng);
		fix.setLatitude(lat);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation("gps", fix);
	}

	private static boolean near(GeoPoint p, double lat, double lng) {
		return Math.abs(p.getLatitudeE6() - lat * 1e6) + Math.abs(p.getLongitudeE6() - lng * 1e6) < 200;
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
		gpsFix(116.3175, 40.0023);

		CampusNavActivity home = Robolectric.buildActivity(CampusNavActivity.class).setup().get();
		ViewGroup top = home.findViewById(R.id.topcolumn);
		top.getChildAt(1).performClick();
		ViewOnList asking = Robolectric.buildActivity(ViewOnList.class, shadowOf(home).getNextStartedActivity()).setup().get();
		await(() -> shadowOf(asking).peekNextStartedActivity() != null);
		ViewOnList list = Robolectric.buildActivity(ViewOnList.class, shadowOf(asking).getNextStartedActivity()).setup().get();
		String rows = rows(list.getListView());
		assertTrue(rows, rows.contains("Main Library|") && !rows.contains("Gymnasium"));

		// the row opens the map for a result, centred on its place with the place's tip, which opens the details
		// (then it starts an empty Intent, which finds no activity on a device and is passed over here)
		list.getListView().performItemClick(null, 1, 1);
		IntentForResult shown;
		while ((shown = shadowOf(list).getNextStartedActivityForResult()).requestCode != 0)
			;
		CampusNavActivity map = Robolectric.buildActivity(CampusNavActivity.class, shown.intent).setup().get();
		assertTrue(near(mapOf(map).getMapCenter(), 40.0036, 116.3236));
		assertTrue(near(tipOf(mapOf(map)).gp, 40.0036, 116.3236));
		tapTip(mapOf(map));
		Intent details = shadowOf(map).getNextStartedActivity();
		assertEquals(ViewPoiDetail.class.getName(), details.getComponent().getClassName());
		assertEquals(1, details.getIntExtra("poiid", 0));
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

	/** The route form for a bus route (type 1, stype 0): its two ends are looked up by name, then the route. */
	@Test
	public void busRouteIsShownOnTheMapAndReopenedFromTheHistory() throws Exception {
		SearchForm f = Robolectric.buildActivity(SearchForm.class, new Intent().putExtra("type", 1).putExtra("stype", 0)).setup().get();
		field(f, 0).setText("library");
		field(f, 1).setText("post office");
		f.findViewById(R.id.searchbutton).performClick();
		await(() -> shadowOf(f).peekNextStartedActivity() != null);
		Intent it = shadowOf(f).getNextStartedActivity();
		assertEquals(new ComponentName(f, CampusNavActivity.class), it.getComponent());
		// the shuttle's leg drawn, its tip at the stop it leaves from, with the buttons that step through the legs
		ActivityController<CampusNavActivity> c = Robolectric.buildActivity(CampusNavActivity.class, it).setup();
		boolean line = false;
		for (Overlay o : mapOf(c.get()).getOverlays())
			line |= o instanceof LinesOverlay;
		assertTrue(line);
		assertTrue(near(tipOf(mapOf(c.get())).gp, 40.0036, 116.3236));
		assertEquals(2, ((ViewGroup) c.get().findViewById(R.id.utils)).getChildCount());
		c.pause().stop().destroy();

		HistoryResult h = Robolectric.buildActivity(HistoryResult.class).setup().get();
		ListView l = h.getListView();
		l.performItemClick(null, 1, l.getAdapter().getItemId(1));
		Intent again = shadowOf(h).getNextStartedActivity();
		assertEquals(new ComponentName(h, CampusNavActivity.class), again.getComponent());
		assertEquals(it.getStringExtra("rs"), again.getStringExtra("rs"));
	}

	@Test
	public void busLineIsShownOnTheMapAndReopenedFromTheHistory() throws Exception {
		SearchForm f = Robolectric.buildActivity(SearchForm.class, new Intent().putExtra("type", 1).putExtra("stype", 2)).setup().get();
		field(f, 0).setText("campus shuttle");
		f.findViewById(R.id.searchbutton).performClick();
		await(() -> shadowOf(f).peekNextStartedActivity() != null);
		Intent it = shadowOf(f).getNextStartedActivity();
		assertEquals(new ComponentName(f, CampusNavActivity.class), it.getComponent());
		// the line drawn through its stops, the tip at its first (westmost) stop, the Gymnasium
		ActivityController<CampusNavActivity> c = Robolectric.buildActivity(CampusNavActivity.class, it).setup();
		LinesOverlay line = null;
		for (Overlay o : mapOf(c.get()).getOverlays())
			if (o instanceof LinesOverlay)
				line = (LinesOverlay) o;
		assertEquals(6, line.mLines.size());
		assertTrue(near(tipOf(mapOf(c.get())).gp, 40.0047, 116.3189));
		c.pause().stop().destroy();

		HistoryResult h = Robolectric.buildActivity(HistoryResult.class).setup().get();
		ListView l = h.getListView();
		l.performItemClick(null, 1, l.getAdapter().getItemId(1));
		assertEquals(new ComponentName(h, CampusNavActivity.class), shadowOf(h).getNextStartedActivity().getComponent());
	}

	@Test
	public void busRoutesAndLinesFromTheDriveFormOpenTheMap() throws Exception {
		assertTrue(driveFormSearch(0, "library", "post office").contains("segmentList"));
		assertTrue(driveFormSearch(2, null, "campus shuttle").contains("stationdes"));
	}

	/** Searches in the drive form and returns the reply that it hands to the map. */
	private String driveFormSearch(int stype, String start, String end) throws Exception {
		DriveSearchForm f = Robolectric.buildActivity(DriveSearchForm.class, new Intent().putExtra("type", 1).putExtra("stype", stype)).setup().get();
		if (start != null)
			((EditText) f.findViewById(R.id.edt_start)).setText(start);
		((EditText) f.findViewById(R.id.edt_end)).setText(end);
		f.findViewById(R.id.drivesearch).performClick();
		await(() -> shadowOf(f).peekNextStartedActivity() != null);
		Intent it = shadowOf(f).getNextStartedActivity();
		assertEquals(new ComponentName(f, CampusNavActivity.class), it.getComponent());
		return it.getStringExtra("rs");
	}

	@Test
	public void routeGoesFromAHallToAPointPickedOnTheMap() throws Exception {
		CampusNavActivity home = Robolectric.buildActivity(CampusNavActivity.class).setup().get();
		((ViewGroup) home.findViewById(R.id.topcolumn)).getChildAt(2).performClick();
		DriveSearchForm f = Robolectric.buildActivity(DriveSearchForm.class, shadowOf(home).getNextStartedActivity()).setup().get();
		f.findViewById(R.id.startexpander).performClick();
		f.onContextItemSelected(new RoboMenuItem(0));
		IntentForResult pick = shadowOf(f).getNextStartedActivityForResult();
		CampusNavActivity picker = Robolectric.buildActivity(CampusNavActivity.class, pick.intent).setup().get();
		// as the user moves the map to the campus, taps a point and confirms it
		MapView map = mapOf(picker);
		map.getController().setCenter(new GeoPoint(40001000, 116330000));
		map.getController().setZoom(16);
		tap(map, map.getWidth() / 2, map.getHeight() / 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 10));
		tapTip(map);
		shadowOf(f).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		((EditText) f.findViewById(R.id.edt_end)).setText("teaching");
		f.findViewById(R.id.exchange).performClick();
		shadowOf(f).clearNextStartedActivities();
		f.findViewById(R.id.drivesearch).performClick();
		await(() -> shadowOf(f).peekNextStartedActivity() != null);
		Intent route = shadowOf(f).getNextStartedActivity();
		assertEquals(DriveResult.class.getName(), route.getComponent().getClassName());
		assertEquals("116.3268", route.getStringExtra("x1")); // Teaching Building 3
		assertTrue(near(new GPoint(route.getStringExtra("y2"), route.getStringExtra("x2")), 40.001, 116.33));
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
		// with the extras that the place list's option 2 gives the type grid (its menu adds no such item)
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
		// a long press on the service alone saves it, before any tap on it
		l.showContextMenuForChild(l.getChildAt(seat));
		d.onContextItemSelected(new RoboMenuItem(0));
		l.performItemClick(null, seat, 10001);
		Intent service = shadowOf(d).getNextStartedActivity();
		assertEquals(ViewService.class.getName(), service.getComponent().getClassName());
		assertEquals(Common.urldb + "service/seat?poiid=1", service.getStringExtra("url"));
		// a service that names no parameters
		JSONObject bare = new JSONObject("{\"name\":\"Seat map\",\"data\":{\"url\":\"SRV_PATH/seatmap\",\"params\":[]}}");
		assertEquals(Common.urldb + "service/seatmap?", ViewService.getIntent(bare).getStringExtra("url"));

		d.onContextItemSelected(new RoboMenuItem(1));
		// the map's favourites open the saved service's page
		CampusNavActivity home = Robolectric.buildActivity(CampusNavActivity.class).setup().get();
		shadowOf(home).clickMenuItem(8);
		FavViewOnList fav = Robolectric.buildActivity(FavViewOnList.class, shadowOf(home).getNextStartedActivity()).setup().get();
		assertTrue(rows(fav.getListView()), rows(fav.getListView()).contains("Main Library|Seat booking"));
		fav.getListView().performItemClick(null, 1, 0);
		assertEquals(Common.urldb + "service/seat?poiid=1", shadowOf(fav).getNextStartedActivity().getStringExtra("url"));
	}

	private static String received(String path) throws Exception {
		try (java.util.Scanner in = new java.util.Scanner(new java.net.URL("http://" + URLConfigClass.server("")
				+ "/stub/received?path=" + path).openStream(), "UTF-8")) {
			return in.useDelimiter("\\A").next();
		}
	}

	@Test
	public void positionReportStartsFromTheSettingsWithTheLastFix() throws Exception {
		gpsFix(116.3268, 40.0021);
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
	public void positionReportOnOpeningTheMapRemindsOfTheNextEventBeforeIt() throws Exception {
		try (WallClock clock = new WallClock(10, 5)) {
			Common.getSetting(Common.ct).edit().remove("canPostPos").commit();
			gpsFix(116.3268, 40.0021);

			Robolectric.buildActivity(CampusNavActivity.class).setup();
			await(() -> Common.getSetting(Common.ct).contains("nexttime"));
			// at 10:05 the next event is lunch at 11:30 in the Student Canteen, reminded 10 minutes before: 11:20
			ShadowNotificationManager nm = shadowOf((NotificationManager) Common.ct.getSystemService(Context.NOTIFICATION_SERVICE));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(74));
			assertNull(nm.getNotification(103003));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
			assertEquals("Lunch, Student Canteen", nm.getNotification(103003).extras.getString(Notification.EXTRA_TITLE));
		}
	}

	@Test
	public void campusWifiLocatesAKnownAccessPointAtItsPlaceAndAnUnknownNowhere() throws Exception {
		WifiManager wifi = (WifiManager) Common.ct.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Tsinghua-5G");
		shadowOf(info).setBSSID("00:1a:2b:3c:5e:99");
		shadowOf(wifi).setConnectionInfo(info);
		ActivityController<CampusNavActivity> unknown = Robolectric.buildActivity(CampusNavActivity.class).setup();
		// the answer to the locating call it asks for gives no position
		Poll.until((Callable<Boolean>) () -> received("/db/").contains("00%3A1a%3A2b%3A3c%3A5e%3A99"), 200, 25);
		Thread.sleep(500); // its answer comes back meanwhile
		shadowOf(Looper.getMainLooper()).idle();
		ShadowToast.reset();
		unknown.get().findViewById(R.id.mypos).performClick();
		assertEquals(unknown.get().getString(R.string.waitforlocation), ShadowToast.getTextOfLatestToast());
		unknown.pause().stop().destroy();
		Common.finish();

		shadowOf(info).setBSSID("00:1A:2B:3C:5E:03");
		shadowOf(wifi).setConnectionInfo(info);
		CampusNavActivity a = Robolectric.buildActivity(CampusNavActivity.class).setup().get();
		await(() -> mapOf(a).getOverlays().stream().anyMatch(o -> o instanceof DirectionOverlay));
		a.findViewById(R.id.mypos).performClick();
		assertTrue(near(mapOf(a).getMapCenter(), 40.0047, 116.3189));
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
