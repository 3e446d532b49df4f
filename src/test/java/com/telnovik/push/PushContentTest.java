package com.telnovik.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.telnovik.main.R;
import com.telnovik.push.external.PullToRefreshBase;
import com.telnovik.push.external.PullToRefreshListView;
import com.telnovik.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushContentTest {

	private Activity activity;

	@Before
	public void setUp() throws Exception {
		StubServer.ensureStarted();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static void drag(View view, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, toY, 0));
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
}
