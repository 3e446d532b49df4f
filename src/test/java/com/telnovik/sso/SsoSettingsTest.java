package com.telnovik.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.telnovik.main.R;
import com.telnovik.sso.webpagetemplate.SSOUtilClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SsoSettingsTest {

	private static boolean choose(ListPreference pref, String value) {
		if (!pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value))
			return false;
		pref.setValue(value);
		return true;
	}

	@Test
	public void hubMenuOpensTheSettingsWhereWifiNeedsAStoredAccount() {
		Context context = RuntimeEnvironment.getApplication();
		SsoMainActivity hub = Robolectric.buildActivity(SsoMainActivity.class).setup().get();
		shadowOf(hub).clickMenuItem(R.id.general_menu_more);
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.main_popup_listview);
		list.performItemClick(null, 0, 0);
		Intent opened = shadowOf(hub).getNextStartedActivity();
		assertEquals(SSOPreferenceActivity.class.getName(), opened.getComponent().getClassName());

		SSOPreferenceActivity settings = Robolectric.buildActivity(SSOPreferenceActivity.class, opened).setup().get();
		ListPreference from = (ListPreference) settings.findPreference("sso_pref_pin_from");
		assertFalse(choose(from, "from_wifi"));
		assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);

		assertTrue(choose(from, "from_input"));
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sso_pref_input_username", "teacher07")
				.putString("sso_pref_input_password", "t07-secret").commit();
		assertEquals(0x30, SSOUtilClass.checkPreferences(context).getInt("ret_code"));
		assertEquals("teacher07", SSOUtilClass.checkPreferences(context).getString("username"));

		context.getSharedPreferences("wifi_auth_stub", 0).edit().putString("username", "2019011234")
				.putString("password", "campus pass&1").commit();
		assertTrue(choose(from, "from_wifi"));
		assertEquals("2019011234", SSOUtilClass.checkPreferences(context).getString("username"));
	}
}
