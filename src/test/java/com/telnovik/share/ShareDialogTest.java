package com.telnovik.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ListView;

import com.telnovik.main.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {

	/** The dialog keeps its share helpers in static fields: each test's activity gets new ones. */
	@Before
	public void freshHelpers() {
		for (String helper : new String[] { "shareWeibo", "shareWeChat", "shareQQ" })
			ReflectionHelpers.setStaticField(ShareDialog.class, helper, null);
	}

	private static Intent pick(Activity activity, ShareDialog dialog, int row) {
		dialog.show();
		((ListView) dialog.findViewById(R.id.dialogList)).performItemClick(null, row, row);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** As the settings tab shares the app: text, title, description, link and a thumbnail. */
	private static ShareDialog appShare(Activity activity) {
		ShareDialog dialog = ShareDialog.initialShare(activity);
		dialog.setShareMsg("Hi! Try the campus app", null, "TelnoVik", "Campus life on the phone",
				"http://mobileapp.campus.example/", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), null);
		return dialog;
	}

	@Test
	public void sharingTheAppHandsTheLinkToAndroid() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Intent started = pick(activity, appShare(activity), 3);
		assertEquals(Intent.ACTION_CHOOSER, started.getAction());
		Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("TelnoVik\nCampus life on the phone\nhttp://mobileapp.campus.example/",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void momentsGoToTheChatAppWhenItIsInstalled() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ComponentName moments = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(moments);
		Intent started = pick(activity, appShare(activity), 1);
		assertEquals(moments, started.getComponent());
		assertTrue(started.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://mobileapp.campus.example/"));
	}

	@Test
	public void nothingToShareGivesTheMessage() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertNull(pick(activity, ShareDialog.initialShare(activity), 0));
		assertEquals(activity.getString(R.string.share_isempty), ShadowToast.getTextOfLatestToast());
	}
}
