package com.telnovik.classroom;

import com.telnovik.Poll;
import com.telnovik.WallClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.telnovik.classroom.utils.JsonParser;
import com.telnovik.configuration.URLConfigClass;
import com.telnovik.main.R;
import com.telnovik.stubs.StubServer;

import org.achartengine.GraphicalView;
import org.achartengine.chart.TimeChart;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ClassroomJobsTest {

	private WallClock clock;

	@Before
	public void setUp() throws Exception {
		StubServer.ensureStarted();
		clock = new WallClock(Calendar.MONDAY, 10, 5);
	}

	@After
	public void tearDown() {
		clock.close();
	}

	static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		Poll.until(done, 200, 50);
	}

	private TopBuildingListActivity list() throws InterruptedException {
		final TopBuildingListActivity a = Robolectric.buildActivity(TopBuildingListActivity.class).setup().get();
		waitFor(() -> a.getListAdapter() != null);
		return a;
	}

	/** Taps the row of a building code and returns the Intent the list started. */
	private Intent open(TopBuildingListActivity a, String code) throws Exception {
		JSONObject top = new JSONObject(get(URLConfigClass.CLASSROOM_TOP_LIST_URL));
		for (int i = 1; i <= top.getInt("entry_num"); i++)
			if (top.getJSONObject(Integer.toString(i)).getString("name").equals(code))
				a.getListView().performItemClick(null, i - 1, i - 1);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void listShowsBusyRateAndStudentsEstimatedFromComputersInUse() throws Exception {
		TopBuildingListActivity a = list();
		// Monday 10:05 in the stand-in's data: computers in use 5/60 of the way from the 10:00 to the
		// 11:00 count, rounded; busy rate = in use / seats; students = in use / the building's
		// computer usage, cut to a whole number. Least busy first.
		String[][] rows = {
				{ "第四教学楼", "23%", "92" },       // 4Jiao: 36.5 -> 37 of 160 seats; 37 / 0.4 = 92.5
				{ "第一教学楼", "24%", "120" },      // 1Jiao: 48.3 -> 48 of 200; 48 / 0.4
				{ "第三教学楼", "26%", "124" },      // 3Jiao: 62.1 -> 62 of 240; 62 / 0.5
				{ "人文社科图书馆", "28%", "121" },  // RenWenG: 72.9 -> 73 of 260; 73 / 0.6 = 121.7
				{ "新水利馆", "29%", "70" },         // XinShuiLiG: 34.5 -> 35 of 120; 35 / 0.5
				{ "第二教学楼", "33%", "150" },      // 2Jiao: 60.2 -> 60 of 180; 60 / 0.4
				{ "第五教学楼", "34%", "148" },      // 5Jiao: 74 of 220; 74 / 0.5
				{ "图书馆新馆", "46%", "227" },      // XTuShuG: 182.4 -> 182 of 400 = 45.5%; 182 / 0.8 = 227.5
				{ "图书馆老馆", "47%", "100" },      // JTuShuG: 70 of 150; 70 / 0.7
				{ "第六教学楼", "51%", "253" } };    // 6Jiao: 151.8 -> 152 of 300; 152 / 0.6 = 253.3
		ListAdapter adapter = a.getListAdapter();
		assertEquals(rows.length, adapter.getCount());
		for (int i = 0; i < rows.length; i++) {
			View row = adapter.getView(i, null, a.getListView());
			assertEquals((i + 1) + ".", ((TextView) row.findViewById(R.id.textView4)).getText().toString());
			assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.textView1)).getText().toString());
			assertEquals("Busy rate：" + rows[i][1], ((TextView) row.findViewById(R.id.textView2)).getText().toString());
			assertEquals("Estimated students：" + rows[i][2], ((TextView) row.findViewById(R.id.textView3)).getText().toString());
		}
	}

	@Test
	public void failedListRequestShowsTheLinkFailDialogWhichClosesTheScreen() throws Exception {
		String url = URLConfigClass.CLASSROOM_TOP_LIST_URL;
		URLConfigClass.CLASSROOM_TOP_LIST_URL = "http://127.0.0.1:1/app/getTopBuildingList/";
		try {
			TopBuildingListActivity a = Robolectric.buildActivity(TopBuildingListActivity.class).setup().get();
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(a.getString(R.string.classroom_link_fail),
					shadowOf(dialog).getMessage().toString());
			dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(a.isFinishing());
		} finally {
			URLConfigClass.CLASSROOM_TOP_LIST_URL = url;
		}
	}

	@Test
	public void libraryRowOpensTheOccupancyCurve() throws Exception {
		TopBuildingListActivity a = list();
		Intent intent = open(a, "RenWenG");
		assertEquals(BuildingCurveChartShellActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(9, intent.getIntExtra("BuildingOrder", -1));

		final BuildingCurveChartShellActivity shell = Robolectric.buildActivity(BuildingCurveChartShellActivity.class, intent).setup().get();
		final FrameLayout frame = (FrameLayout) shell.findViewById(R.id.frameLayout1);
		waitFor(() -> frame.getChildCount() > 0);
		assertTrue(frame.getChildAt(0) instanceof GraphicalView);
		assertEquals("Humanities Library" + shell.getString(R.string.classroom_people_number),
				((TextView) shell.findViewById(R.id.textView_diagramtitle1)).getText().toString());
		assertTrue(((TextView) shell.findViewById(R.id.textView_diagramdetail1)).getText().toString().endsWith("： 121"));
		// the curve asks for today from 05:00 and runs one point a minute up to now (10:05)
		Calendar five = Calendar.getInstance();
		five.set(Calendar.HOUR_OF_DAY, 5);
		five.set(Calendar.MINUTE, 0);
		five.set(Calendar.SECOND, 0);
		five.set(Calendar.MILLISECOND, 0);
		long[] x = JsonParser.getX();
		assertEquals(five.getTimeInMillis(), x[0]);
		assertEquals(five.getTimeInMillis() + (5 * 60 + 5) * 60000L, x[x.length - 1]);
		// x from 07:30 to 22:30 of the day; y up to 300 above the most students: the busiest minutes
		// (09:45, 09:50) have 76 computers in use, 76 / 0.6 = 126.67 students
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 7);
		c.set(Calendar.MINUTE, 30);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		double[] range = ((TimeChart) ((GraphicalView) frame.getChildAt(0)).getChart()).range();
		assertEquals(c.getTimeInMillis(), range[0], 0);
		c.set(Calendar.HOUR_OF_DAY, 22);
		assertEquals(c.getTimeInMillis(), range[1], 0);
		assertEquals(426.667, range[3], 1e-3);
	}

	private static void assertRowsMatch(ListView lv, String reply) throws Exception {
		JSONArray entries = new JSONObject(reply).getJSONArray("entries");
		ListAdapter adapter = lv.getAdapter();
		assertEquals(entries.length(), adapter.getCount());
		for (int i = 0; i < entries.length(); i++) {
			JSONArray e = entries.getJSONArray(i);
			View row = adapter.getView(i, null, lv);
			assertEquals(e.getString(0), ((TextView) row.findViewById(R.id.classroom_schedule_list_item_classroom_name)).getText().toString());
			for (int p = 1; p <= 6; p++) {
				char c = e.getString(2).charAt(p - 1);
				String want = c == '1' ? lv.getResources().getString(R.string.classroom_class)
						: c == '2' ? lv.getResources().getString(R.string.classroom_borrow) : "";
				assertEquals(want, ((TextView) row.findViewWithTag(String.valueOf(p))).getText().toString());
			}
		}
	}

	@Test
	public void teachingBuildingRowOpensTheScheduleDayByDay() throws Exception {
		TopBuildingListActivity a = list();
		Intent intent = open(a, "6Jiao");
		assertEquals(BuildingIntegratedActivity.class.getName(), intent.getComponent().getClassName());
		final BuildingIntegratedActivity s = Robolectric.buildActivity(BuildingIntegratedActivity.class, intent).setup().get();
		final ListView lv = (ListView) s.findViewById(R.id.classroom_schedule_listview);
		waitFor(() -> lv.getVisibility() == View.VISIBLE);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		Calendar day = Calendar.getInstance();
		String url = URLConfigClass.CLASSROOM_BUILDING_SCHEDULE + "?building_name=6Jiao&date=";
		assertRowsMatch(lv, get(url + f.format(day.getTime())));

		Button next = (Button) s.findViewById(R.id.classroom_schedule_next_day_btn);
		next.performClick();
		assertFalse(next.isEnabled());
		day.add(Calendar.DAY_OF_YEAR, 1);
		String tomorrow = f.format(day.getTime());
		assertEquals(tomorrow, ((TextView) s.findViewById(R.id.classroom_schedule_date_tv)).getText().toString());
		waitFor(() -> lv.getVisibility() == View.VISIBLE && next.isEnabled());
		assertRowsMatch(lv, get(url + tomorrow));
	}

	@Test
	public void unreadableScheduleShowsTheFailMessage() throws Exception {
		TopBuildingListActivity a = list();
		Intent intent = open(a, "6Jiao");
		String url = URLConfigClass.CLASSROOM_BUILDING_SCHEDULE;
		URLConfigClass.CLASSROOM_BUILDING_SCHEDULE = "http://" + URLConfigClass.PLAT_SVR + "/app/noSuchRoute/";
		try {
			final BuildingIntegratedActivity s = Robolectric.buildActivity(BuildingIntegratedActivity.class, intent).setup().get();
			final Button next = (Button) s.findViewById(R.id.classroom_schedule_next_day_btn);
			waitFor(() -> next.isEnabled());
			assertEquals(s.getString(R.string.classroom_fail),
					((TextView) s.findViewById(R.id.loading_layout_textview)).getText().toString());
			assertEquals(View.INVISIBLE, s.findViewById(R.id.classroom_schedule_listview).getVisibility());
		} finally {
			URLConfigClass.CLASSROOM_BUILDING_SCHEDULE = url;
		}
	}

	@Test
	public void menuOpensTheLibraryPage() throws Exception {
		TopBuildingListActivity a = list();
		shadowOf(a).clickMenuItem(R.id.general_menu_more);
		Dialog popup = ShadowDialog.getLatestDialog();
		ListView items = (ListView) popup.findViewById(R.id.main_popup_listview);
		items.performItemClick(null, 0, 0);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(RenwenActivity.class.getName(), intent.getComponent().getClassName());

		RenwenActivity renwen = Robolectric.buildActivity(RenwenActivity.class, intent).setup().get();
		ViewGroup layout = (ViewGroup) renwen.findViewById(R.id.bus_linearlayout);
		WebView web = (WebView) layout.getChildAt(0);
		assertEquals("http://" + URLConfigClass.PLAT_SVR + "/telnovik/get_library_info_html/",
				shadowOf(web).getLastLoadedUrl());
	}
}
