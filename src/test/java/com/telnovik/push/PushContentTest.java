package com.telnovik.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.telnovik.configuration.URLConfigClass;
import com.telnovik.main.R;
import com.telnovik.push.db.DatabaseHelper;
import com.telnovik.push.external.PullToRefreshBase;
import com.telnovik.push.external.PullToRefreshListView;
import com.telnovik.push.history.MessageAdapter;
import com.telnovik.push.models.Message;
import com.telnovik.push.models.Show;
import com.telnovik.push.others.Constants;
import com.telnovik.push.others.Notifier;
import com.telnovik.push.show.CallbackOfNetworkOperation;
import com.telnovik.push.show.RetrieveData;
import com.telnovik.push.show.ShowAdapter;
import com.telnovik.stubs.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPendingIntent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushContentTest {

	private Activity activity;

	@Before
	public void setUp() throws Exception {
		StubServer.ensureStarted();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Runs a push.show.RetrieveData request to its end and returns what it handed on. */
	private String fetchShows(String query) throws Exception {
		final String[] got = new String[1];
		new RetrieveData(activity).initTopListTask2(new CallbackOfNetworkOperation() {
			public void execute() {
			}

			public void onNetworkFailure() {
				got[0] = "failure";
			}

			public android.os.Bundle getExtra() {
				return null;
			}

			public void parseJSON(String result) {
				got[0] = result;
			}
		}, "http://" + URLConfigClass.SVR_10 + "/telnovik/getShows/?" + query);
		for (int i = 0; i < 100 && got[0] == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return got[0];
	}

	private static void drag(View view, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void showsOnSaleLoadMoreAfterTheLastIdAndShowTheirPosters() throws Exception {
		JSONObject first = new JSONObject(fetchShows("status=售票中"));
		JSONArray entries = first.getJSONArray("entries");
		assertEquals(entries.length(), first.getInt("entry_num"));
		List<Show> shows = new ArrayList<Show>();
		for (int i = 0; i < entries.length(); i++) {
			assertEquals("售票中", entries.getJSONArray(i).getString(5));
			Show show = new Show();
			show.setMyID(entries.getJSONArray(i).getString(0));
			show.settitle(entries.getJSONArray(i).getString(3));
			String image = entries.getJSONArray(i).getString(7);
			show.setImageName(image.substring(image.indexOf("image/") + 6));
			shows.add(show);
		}
		String last = shows.get(shows.size() - 1).getMyID();
		JSONArray more = new JSONObject(fetchShows("id=" + last + "&status=售票中")).getJSONArray("entries");
		for (int i = 0; i < more.length(); i++)
			assertTrue(Long.parseLong(more.getJSONArray(i).getString(0)) < Long.parseLong(last));

		activity.setContentView(R.layout.push_news_fragment);
		ListView list = ((PullToRefreshListView) activity.findViewById(R.id.message_listview)).getRefreshableView();
		ShowAdapter adapter = new ShowAdapter(activity, shows, list);
		list.setAdapter(adapter);
		assertSame(shows.get(0), adapter.getItem(1));
		View row = adapter.getView(0, null, list);
		assertEquals(shows.get(0).gettitle(), ((TextView) row.findViewById(R.id.clipHeader)).getText().toString());
		File poster = new File(activity.getExternalCacheDir(), shows.get(0).getImageName());
		for (int i = 0; i < 100 && !poster.exists(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(poster.exists());
		// the next time the row is drawn, the poster is read back from that file
		android.widget.ImageView image = (android.widget.ImageView) adapter.getView(0, null, list).findViewById(R.id.showImage);
		assertTrue(image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
	}

	@Test
	public void anUnreachableShowServerIsReportedAsAFailure() throws Exception {
		String saved = URLConfigClass.SVR_10;
		URLConfigClass.SVR_10 = "127.0.0.1:1";
		try {
			assertEquals("failure", fetchShows(""));
		} finally {
			URLConfigClass.SVR_10 = saved;
		}
	}

	@Test
	public void pullingUpAtTheEndAsksForMoreUntilTheRefreshCompletes() {
		activity.setContentView(R.layout.push_news_fragment);
		PullToRefreshListView view = (PullToRefreshListView) activity.findViewById(R.id.message_listview);
		view.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		final int[] calls = new int[2];
		view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
			public void onPullDownToRefresh() {
				calls[0]++;
			}

			public void onPullUpToRefresh() {
				calls[1]++;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		drag(view, 300, 280);
		assertEquals(0, calls[1]);
		drag(view, 300, 100);
		assertEquals(1, calls[1]);
		drag(view, 300, 100);
		assertEquals("no second request while one runs", 1, calls[1]);
		view.onRefreshComplete();
		drag(view, 100, 300);
		assertEquals("pulling down is not this mode", 0, calls[0]);
		drag(view, 300, 100);
		assertEquals(2, calls[1]);
	}

	@Test
	public void aPushIsKeptInTheHistoryAndItsNotificationOpensTheAbstract() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		int before = Constants.push_count;
		new Notifier(context).notify("1700000000001", "News", "k", "Exam week", "Rooms have changed", "",
				"Office", "p1", "Office", "2026-12-18 10:00");
		assertEquals(before + 1, Constants.push_count);

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		ShadowPendingIntent pi = shadowOf(n.contentIntent);
		Intent intent = pi.getSavedIntent();
		assertEquals("com.telnovik.push.news.NewsAbstractActivity", intent.getComponent().getClassName());
		assertEquals("Exam week", intent.getStringExtra("NEWS_TITLE"));
		assertEquals("Rooms have changed", intent.getStringExtra("NEWS_CONTENT"));
		assertEquals("News", intent.getStringExtra("NEWS_TYPE"));

		DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		List<Message> stored = helper.getMessageDao().queryForEq("type", "News");
		OpenHelperManager.releaseHelper();
		assertEquals(1, stored.size());
		MessageAdapter adapter = new MessageAdapter(activity, stored, new ListView(activity));
		assertNull("row 0 is the header", adapter.getItem(0));
		assertEquals("Exam week", ((Message) adapter.getItem(1)).gettitle());
	}
}
