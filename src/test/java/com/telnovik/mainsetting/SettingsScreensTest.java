package com.telnovik.mainsetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;

import com.telnovik.fileexplorer.FileViewActivity;
import com.telnovik.main.MainActivity;
import com.telnovik.main.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	private static View row(ListView list, int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		return list.getChildAt(position);
	}

	@Test
	public void aChosenLanguageIsStoredAndTheMainScreenRestarts() {
		LanguageActivity activity = Robolectric.buildActivity(LanguageActivity.class).setup().get();
		SharedPreferences sp = activity.getSharedPreferences("mainsetting", 0);
		assertEquals("zh", sp.getString("language", ""));
		ListView list = (ListView) activity.findViewById(R.id.language_list);
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(((RadioButton) row(list, 0).findViewById(R.id.language_radio)).isChecked());

		list.performItemClick(row(list, 1), 1, 1);
		assertEquals("en", sp.getString("language", ""));
		assertTrue(sp.getBoolean("language_changed", false));
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void theOlderSettingsScreenOpensItsRowsAndKeepsTheWifiSwitches() {
		MainSettingActivity activity = Robolectric.buildActivity(MainSettingActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.setting_list);
		assertEquals(7, list.getAdapter().getCount());
		list.performItemClick(row(list, 2), 2, 2);
		assertEquals(FileViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		list.performItemClick(row(list, 0), 0, 0);
		assertEquals(LanguageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		list.performItemClick(row(list, 3), 3, 3);
		assertEquals(FeedBackActivityNew.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		list.performItemClick(row(list, 6), 6, 6);
		assertEquals(AllRightsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		ListView wifi = (ListView) activity.findViewById(R.id.setting_list_for_wifiauth);
		View autoLogin = row(wifi, 0);
		assertTrue(((CheckBox) autoLogin.findViewById(R.id.itemflag)).isChecked());
		wifi.performItemClick(autoLogin, 0, 0);
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("wifi_auth_stub", Context.MODE_PRIVATE);
		assertFalse(sp.getBoolean("auto_login", true));
		assertFalse(((CheckBox) autoLogin.findViewById(R.id.itemflag)).isChecked());
	}
}
