package com.telnovik.iptv;

import static com.telnovik.bus.BusRealTimeLocalActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telnovik.configuration.URLConfigClass;
import com.telnovik.main.R;
import com.telnovik.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class Iptv_MainActivityTest {

	private Iptv_MainActivity activity;
	private ViewPager pager;

	@Before
	public void setUp() throws Exception {
		StubServer.ensureStarted();
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("wifi_auth_stub", 0).edit()
				.putString("username", "student01").commit();
		activity = Robolectric.buildActivity(Iptv_MainActivity.class).setup().get();
		pager = (ViewPager) activity.findViewById(R.id.pager);
		await(() -> pager.getAdapter() != null && channels(0) != null);
	}

	private ListView channels(int section) {
		return (ListView) ((Iptv_MainActivity.MyPagerAdapter) pager.getAdapter()).getItem(section).getView();
	}

	private String row(int section, int i) {
		View row = channels(section).getAdapter().getView(i, null, channels(section));
		return ((TextView) row.findViewById(R.id.iptv_channel_name)).getText() + " "
				+ ((TextView) row.findViewById(R.id.iptv_channel_count)).getText();
	}

	private TextView tab(int i) {
		PagerSlidingTabStrip strip = (PagerSlidingTabStrip) activity.findViewById(R.id.tabs);
		return (TextView) ((ViewGroup) strip.getChildAt(0)).getChildAt(i);
	}

	@Test
	public void showsSectionsAsTabsAndPlaysAChannel() throws Exception {
		try (InputStream in = new URL("http://" + URLConfigClass.PLAT_SVR + "/stub/received?path=/telnovik/getIptvList/").openStream()) {
			// MD5 of "student01", worked out with md5sum
			assertTrue(new Scanner(in).nextLine().contains("b0f272966386057c96b4e0bc3b2ebc0d"));
		}
		assertEquals("News|Sports|Lectures", tab(0).getText() + "|" + tab(1).getText() + "|" + tab(2).getText());
		assertEquals(1, pager.getCurrentItem());
		assertEquals(0xFF9013FE, tab(1).getCurrentTextColor());
		assertEquals("Football 980 plays", row(1, 0));

		tab(0).performClick();
		assertEquals(0, pager.getCurrentItem());
		assertEquals(0xFF9013FE, tab(0).getCurrentTextColor());
		assertEquals(0xFF000000, tab(1).getCurrentTextColor());
		assertEquals("Campus News 320 plays", row(0, 0));
		await(() -> {
			ImageView picture = (ImageView) channels(0).getAdapter().getView(0, null, channels(0)).findViewById(R.id.iptv_channel_img);
			return picture.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 64;
		});

		channels(0).performItemClick(null, 1, 1);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/*", play.getType());
		assertEquals("http://127.0.0.1:" + System.getProperty("telnovik.server").split(":")[1] + "/iptv/live/n2.m3u8",
				play.getDataString());
	}

	@Test
	public void withoutAWifiUserThePromptShows() {
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("wifi_auth_stub", 0).edit().clear().commit();
		Robolectric.buildActivity(Iptv_MainActivity.class).setup();
		assertEquals("请登录", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sortsChannelsByPlayCount() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.iptv_general_more);
		Dialog menu = ShadowDialog.getLatestDialog();
		ListView items = (ListView) menu.findViewById(R.id.main_popup_listview);
		items.performItemClick(null, 0, 0);
		assertEquals("World News 1250 plays|Campus News 320 plays|City News 75 plays",
				row(0, 0) + "|" + row(0, 1) + "|" + row(0, 2));

		shadowOf(activity).clickMenuItem(R.id.iptv_general_more);
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.main_popup_listview)).performItemClick(null, 1, 1);
		assertEquals("Campus News 320 plays", row(0, 0));
	}

	@Test
	public void sortingBeforeTheChannelsArriveAppliesOnceTheyDo() throws Exception {
		// the channel list is fetched only after the sort is picked
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		activity = Robolectric.buildActivity(Iptv_MainActivity.class).setup().get();
		pager = (ViewPager) activity.findViewById(R.id.pager);
		shadowOf(activity).clickMenuItem(R.id.iptv_general_more);
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.main_popup_listview)).performItemClick(null, 0, 0);
		ShadowPausedAsyncTask.overrideExecutor(null);
		for (Runnable r : held)
			r.run();
		await(() -> pager.getAdapter() != null && channels(0) != null);
		assertEquals("World News 1250 plays", row(0, 0));
	}
}
