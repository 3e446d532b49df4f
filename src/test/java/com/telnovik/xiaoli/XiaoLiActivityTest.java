package com.telnovik.xiaoli;

import static com.telnovik.bus.BusRealTimeLocalActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.telnovik.main.R;
import com.telnovik.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class XiaoLiActivityTest {

	private ActivityController<XiaoLiActivity> controller;
	private XiaoLiActivity activity;
	private MyImageView image;

	@Before
	public void setUp() throws Exception {
		StubServer.ensureStarted();
		controller = Robolectric.buildActivity(XiaoLiActivity.class).setup();
		activity = controller.get();
		image = (MyImageView) activity.findViewById(R.id.xiaoli);
	}

	private boolean shows(int width) {
		return image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == width;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void showsTheCalendarAndOpensTheHolidays() throws Exception {
		controller.windowFocusChanged(true);
		// the stand-in draws 7 day columns of 40 pixels and a 2-pixel margin
		await(() -> shows(282));
		assertTrue(new java.io.File(activity.getExternalCacheDir(), "xiaoli.png").exists());
		// opened again, the calendar is read back from that file
		ActivityController<XiaoLiActivity> again = Robolectric.buildActivity(XiaoLiActivity.class).setup();
		again.windowFocusChanged(true);
		MyImageView second = (MyImageView) again.get().findViewById(R.id.xiaoli);
		assertTrue(second.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) second.getDrawable()).getBitmap().getWidth() == 282);

		shadowOf(activity).clickMenuItem(R.id.holiday);
		Intent holidays = shadowOf(activity).getNextStartedActivity();
		assertEquals(HolidayActivity.class.getName(), holidays.getComponent().getClassName());
		HolidayActivity page = Robolectric.buildActivity(HolidayActivity.class, holidays).setup().get();
		WebView web = (WebView) ((LinearLayout) page.findViewById(R.id.bus_linearlayout)).getChildAt(0);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/appserver/get_holiday_info_html"));
	}

	@Test
	public void failedDownloadSaysSo() throws Exception {
		Field url = XiaoLiActivity.class.getDeclaredField("url");
		url.setAccessible(true);
		url.set(activity, ((String) url.get(activity)).replace("xiaoli.jpg", "missing.jpg"));
		controller.windowFocusChanged(true);
		await(() -> activity.getString(R.string.load_failed).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void refreshWithoutWifiAsksFirst() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(activity).clickMenuItem(R.id.refresh);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.offlinemap_wifihint), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> shows(282));
	}
}
