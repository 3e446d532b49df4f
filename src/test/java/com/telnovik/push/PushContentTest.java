package com.telnovik.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telnovik.main.R;
import com.telnovik.push.external.PullToRefreshListView;
import com.telnovik.push.models.News;
import com.telnovik.push.news.CollectNewsActivity;
import com.telnovik.push.news.NewsDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushContentTest {

	@Test
	public void pullingUpTheCollectedNewsLoadsTheNextPageFromTheStore() {
		// eleven stories collected from their detail screens, story 11 the newest
		for (int i = 1; i <= 11; i++) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsDetailActivity.class)
					.putExtra("NEWS_FROM", "NewsMainActivity").putExtra("NEWS_ID", String.valueOf(6000 + i))
					.putExtra("NEWS_TITLE", "Story " + i).putExtra("NEWS_DATE", "2026-12-06").putExtra("NEWS_AUTHOR", "News office")
					.putExtra("NEWS_CONTENT", "<p>Text</p>").putExtra("NEWS_URI", "http://news.campus.example/publish/news/toutiao/" + (6000 + i) + ".html")
					.putExtra("NEWS_ABSTRACT", "Short");
			Activity detail = Robolectric.buildActivity(NewsDetailActivity.class, intent).setup().get();
			shadowOf(detail).clickMenuItem(R.id.collect);
		}

		Activity favourites = Robolectric.buildActivity(CollectNewsActivity.class).setup().get();
		PullToRefreshListView view = (PullToRefreshListView) favourites.findViewById(R.id.message_listview);
		ListView list = view.getRefreshableView();
		shadowOf(Looper.getMainLooper()).idle();
		// a page of ten, newest first: stories 11 to 2
		assertEquals(10, PushScreensTest.rows(list));
		assertEquals("Story 11", title(list, 1));
		assertEquals("Story 2", title(list, 10));
		PushScreensTest.pullUp(view);
		shadowOf(Looper.getMainLooper()).idle();
		// the next page holds the one left
		assertEquals(11, PushScreensTest.rows(list));
		assertEquals("Story 1", title(list, 11));
	}

	/** The title of the story at a list position (position 0 is the pull-to-refresh header), read as the screen's tap reads it. */
	private static String title(ListView list, int position) {
		ListAdapter stories = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		return ((News) stories.getItem(position)).gettitle();
	}
}
