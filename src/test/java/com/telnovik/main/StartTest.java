package com.telnovik.main;

import com.telnovik.Poll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.telnovik.configuration.URLConfigClass;
import com.telnovik.share.ShareDialog;
import com.telnovik.socketservice.SocketService;
import com.telnovik.socketservice.SocketServiceTest;
import com.telnovik.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: the launcher entry's boot pages, the main screen's tabs, and every home button,
 * grid cell and settings row once, with a screenshot of each screen it passes (target/screens,
 * or the folder named by the system property telnovik.screens).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	private static final File SCREENS = new File(System.getProperty("telnovik.screens", "target/screens"));

	@Before
	public void startServerAndPushService() throws Exception {
		StubServer.ensureStarted();
		bindPushService();
	}

	/** The host's part: bindService reaches the real push service, as the system would. */
	public static void bindPushService() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, SocketService.class);
		SocketService service = Robolectric.buildService(SocketService.class).create().get();
		IBinder binder = service.onBind(intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, SocketService.class), binder);
		// the main screen asks it for the push token at once: it signs in first
		SocketServiceTest.signedIn(service);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void shot(Activity activity, String name) throws IOException {
		idle();
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		SCREENS.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(SCREENS, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The screen the last action started, opened as the program would open it. */
	private static String opens(Activity from) throws Exception {
		idle();
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull(next);
		String screen = next.getComponent().getClassName();
		Activity opened = Robolectric.buildActivity(Class.forName(screen).asSubclass(Activity.class), next)
				.setup().get();
		assertNotNull(opened);
		return screen.substring(screen.lastIndexOf('.') + 1);
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		Poll.until(done, 300, 20);
	}

	private static String received(String path) throws Exception {
		return stub("/stub/received?path=" + path);
	}

	private static String stub(String pathAndQuery) throws Exception {
		URL url = new URL("http://" + URLConfigClass.PLAT_SVR + pathAndQuery);
		try (InputStream in = url.openStream(); Scanner s = new Scanner(in, "UTF-8")) {
			return s.useDelimiter("\\A").next();
		}
	}

	private static <T extends View> T find(View root, Class<T> type, int id) {
		View v = root.findViewById(id);
		assertTrue(type.isInstance(v));
		return type.cast(v);
	}

	private static void clickItem(AdapterView<?> list, int position) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		if (row == null)
			row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** The main screen that the Language row's choice restarts, as the program restarts it. */
	private static MainActivity pickLanguage(MainActivity main, int row) throws Exception {
		((ViewGroup) main.findViewById(R.id.bottom_bar)).getChildAt(1).performClick();
		idle();
		clickItem(find(main.getWindow().getDecorView(), ListView.class, R.id.setting_list), 0);
		Activity languages = Robolectric.buildActivity(com.telnovik.mainsetting.LanguageActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		clickItem(find(languages.getWindow().getDecorView(), ListView.class, R.id.language_list), row);
		MainActivity back = Robolectric.buildActivity(MainActivity.class, shadowOf(languages).getNextStartedActivity()).setup().get();
		assertTrue(back.isFinishing());
		MainActivity restarted = Robolectric.buildActivity(MainActivity.class, shadowOf(back).getNextStartedActivity()).setup().get();
		((ViewGroup) restarted.findViewById(R.id.bottom_bar)).getChildAt(1).performClick();
		idle();
		return restarted;
	}

	private static String settingsRow(MainActivity main, int row) {
		ListView rows = find(main.getWindow().getDecorView(), ListView.class, R.id.setting_list);
		return ((android.widget.TextView) rows.getAdapter().getView(row, null, rows).findViewById(R.id.itemname)).getText().toString();
	}

	@Test
	public void theLanguageRowShowsTheScreensInEnglishOrChinese() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainActivity english = pickLanguage(main, 1);
		assertEquals("Language", settingsRow(english, 0));
		assertEquals("Home", ((android.widget.TextView) ((ViewGroup) ((ViewGroup) english.findViewById(R.id.bottom_bar))
				.getChildAt(0)).getChildAt(1)).getText().toString());
		shot(english, "5-settings-tab-english");
		MainActivity chinese = pickLanguage(english, 0);
		assertEquals("语言", settingsRow(chinese, 0));
		shot(chinese, "5-settings-tab-chinese");
	}

	@Test
	public void theThirdGridPageShowsParkingChatAndTheWifiDoctor() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		android.content.pm.PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		String version = info.versionName;
		// the third page's cells show only in a build whose version has an odd middle number
		info.versionName = "2.3.0";
		try {
			android.support.v4.app.FragmentActivity host = Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).setup().get();
			host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, MainFragment.newInstance(2, 1080)).commit();
			idle();
			AdapterView<?> cells = find(host.getWindow().getDecorView(), AdapterView.class, R.id.gridview);
			String[] labels = { "Parking", "Campus chat", "Wi-Fi doctor" };
			for (int cell = 0; cell < labels.length; cell++)
				assertEquals(labels[cell], ((android.widget.TextView) cells.getAdapter().getView(cell, null, cells)
						.findViewById(R.id.ItemText)).getText().toString());
		} finally {
			info.versionName = version;
		}
	}

	@Test
	public void aLaterStartOnASmallDeviceOpensTheMainScreenOnce() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("BootActivity", Context.MODE_PRIVATE).edit().putString("FirstStart", "NO").commit();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Robolectric's memory class, 16, is below the 32 that skips the boot pages
		BootActivity boot = Robolectric.buildActivity(BootActivity.class, launch).setup().get();
		assertTrue(boot.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(boot).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(boot).getNextStartedActivity());
		assertNull(boot.findViewById(R.id.boot_viewpager));
	}

	@Test
	public void startWalksBootPagesTabsAndEveryEntry() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(BootActivity.class.getName(), launch.getComponent().getClassName());

		// boot pages: swipe the three; the last one's picture opens the main screen. Robolectric's
		// memory class is 16, below the 32 that skips the pages, so give it a phone's.
		ActivityController<BootActivity> bootController = Robolectric.buildActivity(BootActivity.class, launch);
		shadowOf((ActivityManager) bootController.get().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(64);
		BootActivity boot = bootController.setup().get();
		ViewPager bootPager = (ViewPager) boot.findViewById(R.id.boot_viewpager);
		for (int page = 0; page < 3; page++) {
			bootPager.setCurrentItem(page, false);
			shot(boot, "1-boot-page-" + (page + 1));
		}
		View enter = null;
		for (int i = 0; i < bootPager.getChildCount(); i++) {
			View pic = bootPager.getChildAt(i).findViewById(R.id.boot_pic);
			if (pic != null && pic.hasOnClickListeners())
				enter = pic;
		}
		assertNotNull(enter);
		enter.performClick();
		Intent toMain = shadowOf(boot).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());

		// main screen: the push token from the socket service, then the registrations with the server
		app.getSharedPreferences("wifi_auth_stub", Context.MODE_PRIVATE).edit()
				.putString("username", "student1").putString("password", "campus123").commit();
		app.getSharedPreferences("pushmail_auth_stub", Context.MODE_PRIVATE).edit()
				.putString("username", "alice").putString("password", "secret").commit();
		ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class, toMain).setup();
		final MainActivity main = mainController.get();
		waitFor(() -> !main.getSharedPreferences("client_preferences", 0).getString("TOKEN", "").isEmpty());
		final String token = main.getSharedPreferences("client_preferences", 0).getString("TOKEN", "");
		waitFor(() -> received("/telnovik/postAndroidPushInfo").contains(token)
				&& received("/telnovik/add_flow_notification/").contains("student1")
				&& received("/telnovik/add_life_collect/").contains("student1")
				&& stub("/stub/push_mail/tokens").contains("\"alice\":\"" + token + "\""));

		// home tab: three buttons and two grid pages
		shot(main, "2-home-tab");
		main.findViewById(R.id.main_btn1).performClick();
		assertEquals("TopBuildingListActivity", opens(main));
		main.findViewById(R.id.main_btn2).performClick();
		assertEquals("WifiAuthFragmentActivity", opens(main));
		main.findViewById(R.id.main_btn3).performClick();
		assertEquals("SSOActionBarTabActivity", opens(main));

		String[][] grid = {
				{ "SingleWebPageActivity", "SsoMainActivity", "CurriculumActivity", "PushMailActivity",
						"SingleWebPageActivity", "ShowMainActivity", "Iptv_MainActivity", "WaitingActivity",
						"SingleWebPageActivity", "HomeActivity", "XiaoLiActivity", "BusRealTimeLocalActivity" },
				{ "SingleWebPageActivity", "MessageMainActivity", "EasyIPv6Activity", "SslVpnActivity",
						"offlinemapActivity", "HeatmapActivity", "AirQualityActivity", "TimeCapsuleListActivity" } };
		ViewPager homePager = (ViewPager) main.findViewById(R.id.viewPager);
		for (int page = 0; page < grid.length; page++) {
			homePager.setCurrentItem(page, false);
			idle();
			AdapterView<?> cells = null;
			for (int i = 0; i < homePager.getChildCount(); i++) {
				View g = homePager.getChildAt(i).findViewById(R.id.gridview);
				if (g != null && g.getTag(R.id.gridview) == null && ((AdapterView<?>) g).getCount() == grid[page].length)
					cells = (AdapterView<?>) g;
			}
			assertNotNull(cells);
			cells.setTag(R.id.gridview, page);
			for (int cell = 0; cell < grid[page].length; cell++) {
				clickItem(cells, cell);
				assertEquals("page " + page + " cell " + cell, grid[page][cell], opens(main));
				if (grid[page][cell].equals("WaitingActivity")) {
					// the waiting screen opens the map from its worker thread, before the next cell is tapped
					waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
					assertEquals("com.telnovik.maps.MapviewGaodeActivity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
				}
			}
		}

		// settings tab: every row
		ViewGroup tabs = (ViewGroup) main.findViewById(R.id.bottom_bar);
		tabs.getChildAt(1).performClick();
		shot(main, "3-settings-tab");
		ListView rows = find(main.getWindow().getDecorView(), ListView.class, R.id.setting_list);
		String[] settings = { "LanguageActivity", "NotificationSettingsActivity", "FileViewActivity", null,
				"UpdateActivity", "AllRightsActivity" };
		for (int row = 0; row < settings.length; row++) {
			clickItem(rows, row);
			if (settings[row] != null)
				assertEquals(settings[row], opens(main));
			else
				assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog && ShadowDialog.getLatestDialog().isShowing());
		}
		ListView checks = find(main.getWindow().getDecorView(), ListView.class, R.id.setting_list_for_wifiauth);
		android.content.SharedPreferences wifi = main.getSharedPreferences("wifi_auth_stub", Context.MODE_PRIVATE);
		boolean autoLogin = wifi.getBoolean("auto_login", true);
		boolean campusOnly = wifi.getBoolean("auth_tsinghua_only", true);
		clickItem(checks, 0);
		clickItem(checks, 1);
		assertEquals(!autoLogin, wifi.getBoolean("auto_login", true));
		assertEquals(!campusOnly, wifi.getBoolean("auth_tsinghua_only", true));

		// feedback tab: send a message and see it in the list
		tabs.getChildAt(2).performClick();
		idle();
		View feedback = main.getWindow().getDecorView();
		find(feedback, EditText.class, R.id.activity_main_edittext_input).setText("The bus map is great");
		feedback.findViewById(R.id.chat_main_button_send).performClick();
		ListView chat = find(feedback, ListView.class, R.id.chat_main_listview);
		idle();
		assertTrue(chat.getAdapter().getCount() > 0);
		// a developer's reply comes back through the push channel: the open tab lists it
		String mac = ((android.net.wifi.WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
		final String me = java.net.URLEncoder.encode(token + "mac:" + (mac == null ? "" : mac), "UTF-8");
		waitFor(() -> received("/telnovik/social_send_msg/").contains("Thebusmapisgreat"));
		// an ampersand is sent as part of the text
		find(feedback, EditText.class, R.id.activity_main_edittext_input).setText("Fish & chips");
		feedback.findViewById(R.id.chat_main_button_send).performClick();
		waitFor(() -> received("/telnovik/social_send_msg/").contains("Fish%26chips"));
		final int shown = chat.getAdapter().getCount();
		stub("/stub/feedback/reply?to=" + me + "&msg=We+are+on+it");
		waitFor(() -> chat.getAdapter().getCount() == shown + 1);
		shot(main, "4-feedback-tab");

		// usage statistics: counted on each entry, uploaded once their day is over
		final android.content.SharedPreferences usage = main.getSharedPreferences("usage_stat", Context.MODE_PRIVATE);
		String day = usage.getString("today", "");
		assertTrue(usage.getLong(day + ".T_0_0_0", 0) > 0);
		assertTrue(usage.getLong(day + ".T_0_2_6", 0) > 0);
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 24 * 3600 * 1000L);
		mainController.pause().stop().destroy();
		waitFor(() -> received("/d/usage_stat_v2/").contains("T_0_2_6"));

		// with the app closed, the next reply is stored and notified, and the notification opens the chat
		stub("/stub/feedback/reply?to=" + me + "&msg=Fixed+now");
		final android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).getNotification(1004) != null);
		Intent open = shadowOf(shadowOf(nm).getNotification(1004).contentIntent).getSavedIntent();
		Activity chatScreen = Robolectric.buildActivity(com.telnovik.mainsetting.FeedBackActivityNew.class, open).setup().get();
		assertEquals(shown + 2, ((ListView) chatScreen.findViewById(R.id.chat_main_listview)).getAdapter().getCount());
	}
}
