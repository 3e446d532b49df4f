package com.telnovik.curriculum;

import com.telnovik.Poll;
import com.telnovik.WallClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Calendar;

import com.telnovik.main.MainActivity;
import com.telnovik.main.R;
import com.telnovik.main.StartTest;
import com.telnovik.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CurriculumActivityTest {

	private Context context;
	private WallClock clock;

	@Before
	public void setUp() throws Exception {
		StubServer.ensureStarted();
		context = RuntimeEnvironment.getApplication();
		clock = new WallClock(Calendar.MONDAY, 10, 5);
	}

	@After
	public void tearDown() {
		clock.close();
		NotifyUtils.AlarmNotifyInfo.clear();
	}

	private void account(String user, String password) {
		context.getSharedPreferences("wifi_auth_stub", Context.MODE_PRIVATE).edit().putString("username", user)
				.putString("password", password).commit();
	}

	static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		Poll.until(condition, 200, 25);
	}

	private static String rowText(ListView list, int row) {
		View v = list.getAdapter().getView(row, null, list);
		return ((TextView) v.findViewById(R.id.curriculum_list_item_class_info)).getText().toString();
	}

	private static ListView day(CurriculumActivity activity, int page) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
		return (ListView) ((android.support.v4.app.Fragment) ((android.support.v4.app.FragmentPagerAdapter) pager
				.getAdapter()).getItem(page)).getView().findViewById(R.id.curriculum_listview);
	}

	/** Opens the curriculum with this Intent and waits for the classes from the server. */
	private static CurriculumActivity open(Intent intent) throws Exception {
		ActivityController<CurriculumActivity> controller = Robolectric.buildActivity(CurriculumActivity.class, intent).setup();
		final CurriculumActivity activity = controller.get();
		controller.windowFocusChanged(true);
		waitFor(() -> ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter() != null);
		return activity;
	}

	/** Opens the curriculum as the user does, from the home grid's cell, with this Wi-Fi account. */
	private CurriculumActivity openFromHome(String user, String password) throws Exception {
		account(user, password);
		StartTest.bindPushService();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager home = (ViewPager) main.findViewById(R.id.viewPager);
		for (int i = 0; i < home.getChildCount(); i++) {
			GridView cells = (GridView) home.getChildAt(i).findViewById(R.id.gridview);
			if (cells != null && cells.getCount() == 12)
				cells.performItemClick(null, 2, 2);
		}
		return open(shadowOf(main).getNextStartedActivity());
	}

	private static CurriculumActivity weekGrid(CurriculumActivity activity) {
		shadowOf(activity).clickMenuItem(R.id.curriculum_allweek);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static void refresh(CurriculumActivity activity) throws Exception {
		shadowOf(activity).clickMenuItem(R.id.curriculum_menu_refresh);
		waitFor(() -> activity.findViewById(R.id.curriculum_loading_view).getVisibility() == View.GONE);
	}

	/** Opens the curriculum, waits for the classes from the server and switches to the week grid. */
	private CurriculumActivity openWeekGrid() throws Exception {
		account("student1", "campus123");
		return weekGrid(open(null));
	}

	@Test
	public void refreshShowsTheClassesPerDayAndInTheWeekGrid() throws Exception {
		CurriculumActivity activity = openWeekGrid();
		// the day pages: Monday (page 0) holds Calculus in period 1 and Linear Algebra in period 2
		ListView monday = day(activity, 0);
		assertEquals("Calculus(全周)\n", rowText(monday, 0));
		assertEquals("Linear Algebra(前八周)\n", rowText(monday, 1));
		assertEquals("", rowText(monday, 2));
		// the week grid: a header row, then cell period*7 + day - 1
		GridView grid = (GridView) activity.findViewById(R.id.gridview);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.allWeekFragment).getVisibility());
		assertEquals(49, grid.getAdapter().getCount());
		assertEquals("Physics(单周)", ((ClassInfo) grid.getAdapter().getItem(3 * 7 + 3 - 1)).getTitle()
				+ ((ClassInfo) grid.getAdapter().getItem(3 * 7 + 3 - 1)).getMsg());
		assertEquals("Programming", ((ClassInfo) grid.getAdapter().getItem(6 * 7 + 2 - 1)).getTitle());
	}

	@Test
	public void aRefreshOnAMondayShowsTheNewListOnTheDayPagesBuiltAndNot() throws Exception {
		CurriculumActivity activity = openFromHome("student1", "campus123");
		assertEquals("Calculus(全周)\n", rowText(day(activity, 0), 0));
		// the server's list changes (another Wi-Fi account's): Statistics on Monday, Chemistry on Saturday
		account("student2", "campus456");
		refresh(activity);
		assertEquals("", rowText(day(activity, 0), 0));
		assertEquals("Statistics(全周)\n", rowText(day(activity, 0), 1));
		// Saturday's page, five from today's, is built when it opens
		((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(5);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Chemistry(双周)\n", rowText(day(activity, 5), 4));
	}

	@Test
	public void aRefreshInTheWeekGridShowsOnlyTheNewList() throws Exception {
		CurriculumActivity activity = weekGrid(openFromHome("student1", "campus123"));
		account("student2", "campus456");
		refresh(activity);
		GridView grid = (GridView) activity.findViewById(R.id.gridview);
		assertEquals("", ((ClassInfo) grid.getAdapter().getItem(3 * 7 + 3 - 1)).getTitle()); // Physics dropped
		assertEquals("Statistics", ((ClassInfo) grid.getAdapter().getItem(2 * 7 + 1 - 1)).getTitle());
	}

	@Test
	public void withoutAWifiAccountTheCodesMessageShows() throws Exception {
		account("", "");
		Robolectric.buildActivity(CurriculumActivity.class).setup();
		assertEquals(context.getString(R.string.no_user), ShadowToast.getTextOfLatestToast());
	}

	private static void remind(GridView grid, int cell, int button) {
		grid.performItemClick(grid.getAdapter().getView(cell, null, grid), cell, cell);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(button).performClick();
	}

	@Test
	public void remindersAreSetFireReArmForNextWeekAndAreRemoved() throws Exception {
		CurriculumActivity activity = openWeekGrid();
		GridView grid = (GridView) activity.findViewById(R.id.gridview);
		remind(grid, 3 * 7 + 3 - 1, R.id.btn_add_notify); // Physics, Wednesday period 3
		remind(grid, 1 * 7 + 1 - 1, R.id.btn_add_notify); // Calculus, Monday period 1
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Calculus"));

		// one alarm per class, each at most a week ahead and carrying its class
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		assertEquals(2, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = null;
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			long lead = a.triggerAtTime - System.currentTimeMillis();
			assertTrue(lead >= -60000 && lead <= 7 * 24 * 3600 * 1000L);
			if (title(a).equals("Calculus"))
				alarm = a;
		}

		// the alarm fires a week on, in a new run of the app where the first PendingIntent is gone:
		// a notification, and the same class again a week later
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		alarm.operation.cancel();
		alarms.getScheduledAlarms().remove(alarm);
		new AlarmReceiver().onReceive(context, fired);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		assertEquals(2, alarms.getScheduledAlarms().size());
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
			if (title(a).equals("Calculus"))
				assertTrue(Math.abs(a.triggerAtTime - System.currentTimeMillis() - 7 * 24 * 3600 * 1000L) < 60000);

		remind(grid, 1 * 7 + 1 - 1, R.id.btn_removeall_notify);
		assertEquals(0, alarms.getScheduledAlarms().size());
		assertTrue(NotifyUtils.AlarmNotifyInfo.isEmpty());
	}

	@Test
	public void aPeriodFiveReminderIsSetAQuarterBeforeFiveOFive() throws Exception {
		CurriculumActivity activity = weekGrid(openFromHome("student2", "campus456"));
		remind((GridView) activity.findViewById(R.id.gridview), 5 * 7 + 6 - 1, R.id.btn_add_notify); // Chemistry, Saturday period 5
		Calendar at = Calendar.getInstance();
		at.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
		at.set(Calendar.HOUR_OF_DAY, 16);
		at.set(Calendar.MINUTE, 50);
		long reminder = 0; // the class reminders are on the wall clock, the push heartbeat is not
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms())
			if (a.type == AlarmManager.RTC_WAKEUP)
				reminder = a.triggerAtTime;
		assertEquals(at.getTimeInMillis(), reminder, 60000);
	}

	private static String title(ShadowAlarmManager.ScheduledAlarm a) {
		return ((ClassNotifyInfo) shadowOf(a.operation).getSavedIntent().getBundleExtra("alarm")
				.getSerializable("ClassNotifyInfo")).getTitle();
	}
}
