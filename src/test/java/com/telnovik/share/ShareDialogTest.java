package com.telnovik.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.telnovik.main.R;
import com.telnovik.push.news.NewsDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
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

	@Test
	public void aNewsIsSharedWithItsTitleAndLink() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsDetailActivity.class)
				.putExtra("NEWS_FROM", "NewsMainActivity").putExtra("NEWS_ID", "5001").putExtra("NEWS_TITLE", "Story one")
				.putExtra("NEWS_DATE", "2026-12-06").putExtra("NEWS_AUTHOR", "News office").putExtra("NEWS_CONTENT", "<p>Text</p>")
				.putExtra("NEWS_URI", "http://news.campus.example/publish/news/toutiao/5001.html").putExtra("NEWS_ABSTRACT", "Short");
		Activity news = Robolectric.buildActivity(NewsDetailActivity.class, intent).setup().get();
		shadowOf(news).clickMenuItem(R.id.share);
		ShareDialog dialog = (ShareDialog) ShadowDialog.getLatestDialog();
		((ListView) dialog.findViewById(R.id.dialogList)).performItemClick(null, 3, 3);
		Intent send = shadowOf(news).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Story one") && text.contains("http://news.campus.example/publish/news/toutiao/5001.html"));
	}

	@Test
	public void nothingToShareGivesTheMessage() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertNull(pick(activity, ShareDialog.initialShare(activity), 0));
		assertEquals(activity.getString(R.string.share_isempty), ShadowToast.getTextOfLatestToast());
	}
}
