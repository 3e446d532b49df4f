package com.telnovik.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.telnovik.main.R;
import com.telnovik.push.db.DatabaseHelper;
import com.telnovik.push.external.PullToRefreshListView;
import com.telnovik.push.models.News;
import com.telnovik.push.news.CollectNewsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushContentTest {

	@Test
	public void pullingUpTheCollectedNewsLoadsTheNextPageFromTheStore() {
		// eleven collected stories in the push store, story 11 the newest
		DatabaseHelper store = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
		try {
			for (int i = 1; i <= 11; i++) {
				News story = new News();
				story.setMyID(String.valueOf(6000 + i));
				story.settitle("Story " + i);
				story.setdate("2026-12-06");
				story.seturl("http://news.campus.example/publish/news/toutiao/" + (6000 + i) + ".html");
				store.insertNews(story);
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
		} finally {
			// the test and the favourites screen keep the store's helper for the process: drop it, as
			// the other push tests do, so later tests open their own store
			OpenHelperManager.setHelper(null);
		}
	}

	/** The title of the story at a list position (position 0 is the pull-to-refresh header), read as the screen's tap reads it. */
	private static String title(ListView list, int position) {
		ListAdapter stories = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		return ((News) stories.getItem(position)).gettitle();
	}
}
