package com.telnovik.classroom;

import com.telnovik.Poll;
import com.telnovik.WallClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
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
		JSONObject top = new JSONObject(get(URLConfigClass.CLASSROOM_TOP_LIST_URL));
		ListAdapter adapter = a.getListAdapter();
		assertEquals(10, adapter.getCount());
		String[] codes = a.getResources().getStringArray(R.array.Building_code);
		String[] usage = a.getResources().getStringArray(R.array.Building_computerusage);
		for (int i = 0; i < adapter.getCount(); i++) {
			JSONObject entry = top.getJSONObject(Integer.toString(i + 1));
			int id = java.util.Arrays.asList(codes).indexOf(entry.getString("name"));
			int students = (int) (Integer.parseInt(entry.getString("num")) / Float.parseFloat(usage[id]));
			View row = adapter.getView(i, null, a.getListView());
			assertEquals((i + 1) + ".", ((TextView) row.findViewById(R.id.textView4)).getText().toString());
			assertEquals(a.getString(R.string.classroom_classroom_use) + "：" + entry.getString("busyrate"),
					((TextView) row.findViewById(R.id.textView2)).getText().toString());
			assertEquals(a.getString(R.string.classroom_people_guess) + "：" + students,
					((TextView) row.findViewById(R.id.textView3)).getText().toString());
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
		assertTrue(((TextView) shell.findViewById(R.id.textView_diagramdetail1)).getText().toString()
				.endsWith("： " + intent.getStringExtra("nUsers")));
		// the reply is kept in <code>.txt: 05:00 to now (10:05), one value a minute; the curve ends now
		String cached = new String(java.nio.file.Files.readAllBytes(new File(shell.getFilesDir(), "RenWenG.txt").toPath()));
		JSONObject hist = new JSONObject(cached);
		assertEquals(5 * 60 + 5 + 1, hist.getInt("dataNum"));
		assertEquals(System.currentTimeMillis(), JsonParser.getX()[hist.getInt("dataNum") - 1], 60000);
		// x from 07:30 to 22:30 of the day, y up to 300 above the most students (RenWenG usage 0.6)
		double most = 0;
		for (int i = 0; i < hist.getJSONArray("dataList").length(); i++)
			most = Math.max(most, hist.getJSONArray("dataList").getDouble(i) / 0.6f);
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 7);
		c.set(Calendar.MINUTE, 30);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		double[] range = ((TimeChart) ((GraphicalView) frame.getChildAt(0)).getChart()).range();
		assertEquals(c.getTimeInMillis(), range[0], 0);
		c.set(Calendar.HOUR_OF_DAY, 22);
		assertEquals(c.getTimeInMillis(), range[1], 0);
		assertEquals(most + 300, range[3], 1e-3);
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
