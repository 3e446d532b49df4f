package com.telnovik.push.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.URLDecoder;

import android.app.NotificationManager;
import android.content.Context;
import android.preference.CheckBoxPreference;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.telnovik.push.db.DatabaseHelper;
import com.telnovik.push.others.Notifier;
import com.telnovik.stubs.StubServer;
import com.telnovik.wifiauth.WifiAuthFragmentActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsActivityTest {
	private Context context;

	@Before
	public void setUp() throws Exception {
		StubServer.ensureStarted();
		context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("client_preferences", 0).edit().putString("TOKEN", "tok1").commit();
	}

	private CheckBoxPreference toggle(String password, String key) {
		context.getSharedPreferences("wifi_auth_stub", 0).edit()
				.putString("username", "student1").putString("password", password).commit();
		NotificationSettingsActivity a = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
		CheckBoxPreference p = (CheckBoxPreference) a.findPreference(key);
		p.setChecked(!p.isChecked());
		if (p.getOnPreferenceClickListener() != null)
			p.getOnPreferenceClickListener().onPreferenceClick(p);
		return p;
	}

	@Test
	public void flowNotificationRegistersWithTheServer() throws Exception {
		final int before = WifiAuthFragmentActivityTest.received("/telnovik/add_flow_notification/").length();
		CheckBoxPreference p = toggle("campus123", "SETTINGS_FLOW_NOTIFICATION_ENABLED");
		WifiAuthFragmentActivityTest.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("flow_notification on", ShadowToast.getTextOfLatestToast());
		assertEquals("1", context.getSharedPreferences("wifi_setting", 0).getString("wifi_setting_flow_notification", ""));
		assertTrue(p.isChecked());
		String form = URLDecoder.decode(WifiAuthFragmentActivityTest.received("/telnovik/add_flow_notification/").getString(before), "UTF-8");
		assertTrue(form, form.contains("notify=1") && form.contains("token=tok1"));
	}

	@Test
	public void refusedLifeDataRegistrationTurnsTheSwitchBack() throws Exception {
		CheckBoxPreference p = toggle("wrong", "SETTINGS_LIFE_DATA_ENABLED");
		WifiAuthFragmentActivityTest.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("wrong username or password", ShadowToast.getTextOfLatestToast());
		assertFalse(p.isChecked());
		assertEquals("", context.getSharedPreferences("wifi_setting", 0).getString("wifi_setting_life_data", ""));
	}

	@Test
	public void withTheStatusBarOffAPushIsKeptInTheHistoryWithoutANotification() throws Exception {
		assertFalse(toggle("campus123", "SETTINGS_STATUSBAR_ENABLED").isChecked());
		new Notifier(context).notify("1700000000003", "News", "k", "Quiet", "No status bar", "", "Office", "p3",
				"Office", "2026-12-18 11:00");
		DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		assertEquals(1, helper.getMessageDao().queryForEq("title", "Quiet").size());
		OpenHelperManager.releaseHelper();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void soundSwitchIsSavedWhereMessagesReadIt() {
		toggle("campus123", "SETTINGS_SOUND_ENABLED");
		assertFalse(context.getSharedPreferences("com.telnovik.main_preferences", 0).getBoolean("SETTINGS_SOUND_ENABLED", true));
	}
}
