package com.telnovik.push;

import com.telnovik.Poll;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.telnovik.main.R;
import com.telnovik.push.external.PullToRefreshListView;
import com.telnovik.push.history.MessageDetail2Activity;
import com.telnovik.push.history.MessageMainActivity;
import com.telnovik.push.news.CollectNewsActivity;
import com.telnovik.push.news.NewsAbstractActivity;
import com.telnovik.push.news.NewsDetailActivity;
import com.telnovik.push.news.NewsMainActivity;
import com.telnovik.push.others.Notifier;
import com.telnovik.push.models.Show;
import com.telnovik.push.show.ShowAdapter;
import com.telnovik.push.show.ShowMainActivity;
import com.telnovik.push.show.SingleWebPageActivity;
import com.telnovik.pushmail.LoginActivity;
import com.telnovik.pushmail.Mail_content;
import com.telnovik.pushmail.PushMailActivity;
import com.telnovik.pushmail.RefreshListView;
import com.telnovik.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * The push screens as the program opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class PushScreensTest {

	@Before
	public void setUp() throws Exception {
		StubServer.ensureStarted();
	}

	/** The screens hold the push store's helper until they are destroyed: drop it, so later tests open their own. */
	@After
	public void tearDown() {
		OpenHelperManager.setHelper(null);
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		Poll.until(done, 200, 25);
	}

	/** Scrolls the list to its end, then pulls up. */
	static void pullUp(PullToRefreshListView view) {
		ListView list = view.getRefreshableView();
		list.setSelection(list.getAdapter().getCount() - 2);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 300, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 50, 100, 0));
	}

	/** Rows of a list whose header and footer are the pull-to-refresh loading views. */
	static int rows(ListView list) {
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount() - 2;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void showsLoadMoreOnPullUpAndATapOpensTheShowsPage() throws Exception {
		Activity a = Robolectric.buildActivity(ShowMainActivity.class).setup().get();
		final PullToRefreshListView view = (PullToRefreshListView) a.findViewById(R.id.message_listview);
		final ListView list = view.getRefreshableView();
		waitFor(() -> rows(list) == 10);
		// a row's poster is fetched into the cache, and the row drawn again reads it from there
		ShowAdapter shows = (ShowAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		final java.io.File poster = new java.io.File(a.getExternalCacheDir(), ((Show) shows.getItem(1)).getImageName());
		shows.getView(0, null, list);
		waitFor(() -> poster.exists());
		assertTrue(((android.widget.ImageView) shows.getView(0, null, list).findViewById(R.id.showImage)).getDrawable()
				instanceof android.graphics.drawable.BitmapDrawable);
		pullUp(view);
		waitFor(() -> rows(list) == 14);
		list.performItemClick(null, 1, 1);
		Intent page = shadowOf(a).getNextStartedActivity();
		assertEquals(SingleWebPageActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://www.hall.campus.example/show/114.html", page.getStringExtra("site_url"));

		SingleWebPageActivity web = Robolectric.buildActivity(SingleWebPageActivity.class, page).setup().get();
		android.webkit.WebView webView = (android.webkit.WebView) web.getSupportFragmentManager().findFragmentByTag("0").getView();
		assertEquals("http://www.hall.campus.example/show/114.html", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void anUnreachableShowServerGivesTheConnectionErrorDialog() throws Exception {
		String saved = com.telnovik.configuration.URLConfigClass.SVR_10;
		com.telnovik.configuration.URLConfigClass.SVR_10 = "127.0.0.1:1";
		try {
			final Activity a = Robolectric.buildActivity(ShowMainActivity.class).setup().get();
			waitFor(() -> ShadowDialog.getLatestDialog() instanceof com.telnovik.customizedui.CustomizedAlertDialog);
			assertEquals(a.getString(R.string.push_connection_error), ((TextView) ShadowDialog.getLatestDialog()
					.findViewById(R.id.customized_alert_dialog_message)).getText().toString());
		} finally {
			com.telnovik.configuration.URLConfigClass.SVR_10 = saved;
		}
	}

	@Test
	public void newsTabsLoadMoreOnPullUpAndATapOpensTheDetail() throws Exception {
		Activity a = Robolectric.buildActivity(NewsMainActivity.class).setup().get();
		final PullToRefreshListView view = (PullToRefreshListView) a.findViewById(R.id.message_listview);
		final ListView list = view.getRefreshableView();
		waitFor(() -> rows(list) == 10);
		pullUp(view);
		waitFor(() -> rows(list) == 12);
		list.performItemClick(null, 1, 1);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("Toutiao story 12", detail.getStringExtra("NEWS_TITLE"));
	}

	@Test
	public void aFirstPageThatComesWhileAnotherTabIsShownStaysWithItsTab() throws Exception {
		// the tab host makes every tab's content at once, so the other tabs' first pages come while the first tab is shown
		android.app.TabActivity a = Robolectric.buildActivity(com.telnovik.push.news.NewsMainActivityOld.class).setup().get();
		final ListView list = ((PullToRefreshListView) a.findViewById(R.id.message_listview)).getRefreshableView();
		final Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(() -> !loading.isShowing());
		assertEquals(10, rows(list));
		a.getTabHost().setCurrentTab(2);
		assertEquals(2, rows(list));
		// the second tab is the general news
		a.getTabHost().setCurrentTab(1);
		assertEquals(3, rows(list));
	}

	@Test
	public void aNextPageThatComesAfterItsTabIsLeftStaysWithItsTab() throws Exception {
		android.app.TabActivity a = Robolectric.buildActivity(com.telnovik.push.news.NewsMainActivityOld.class).setup().get();
		final PullToRefreshListView view = (PullToRefreshListView) a.findViewById(R.id.message_listview);
		final ListView list = view.getRefreshableView();
		final Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(() -> !loading.isShowing());
		// the pull's loading label, hidden again when the page is handled
		final View label = ((android.view.ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).getChildAt(0);
		pullUp(view);
		a.getTabHost().setCurrentTab(2);
		waitFor(() -> label.getVisibility() == View.GONE);
		assertEquals(2, rows(list));
		a.getTabHost().setCurrentTab(0);
		assertEquals(12, rows(list));
	}

	/** Opens the More tab's first type and reselects the tab before the type's first reply is handled, then lets it come. */
	private static NewsMainActivity reselectMoreWhileATypeLoads() throws Exception {
		NewsMainActivity a = Robolectric.buildActivity(NewsMainActivity.class).setup().get();
		a.getSupportActionBar().setSelectedNavigationItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		((ListView) a.findViewById(R.id.newslist)).performItemClick(null, 0, 0);
		a.getSupportFragmentManager().executePendingTransactions();
		final Dialog loading = ShadowDialog.getLatestDialog();
		a.getSupportActionBar().selectTab(a.getSupportActionBar().getTabAt(3));
		a.getSupportFragmentManager().executePendingTransactions();
		waitFor(() -> !loading.isShowing());
		return a;
	}

	@Test
	public void reselectingTheMoreTabShowsItsListAlone() throws Exception {
		// the type has no news, and its reply comes after it is gone
		NewsMainActivity a = reselectMoreWhileATypeLoads();
		assertEquals(1, shownFragments(a).size());
		assertTrue(shownFragments(a).get(0) instanceof com.telnovik.push.news.NewsListFragment);
	}

	@Test
	public void aTypeLeftBeforeItsServerFailsLeavesTheMoreTabsList() throws Exception {
		String saved = com.telnovik.configuration.URLConfigClass.SVR_10;
		com.telnovik.configuration.URLConfigClass.SVR_10 = "127.0.0.1:1";
		try {
			NewsMainActivity a = reselectMoreWhileATypeLoads();
			assertEquals(1, shownFragments(a).size());
			assertTrue(shownFragments(a).get(0) instanceof com.telnovik.push.news.NewsListFragment);
		} finally {
			com.telnovik.configuration.URLConfigClass.SVR_10 = saved;
		}
	}

	private static java.util.List<android.support.v4.app.Fragment> shownFragments(NewsMainActivity a) {
		java.util.List<android.support.v4.app.Fragment> shown = new java.util.ArrayList<android.support.v4.app.Fragment>();
		for (android.support.v4.app.Fragment f : a.getSupportFragmentManager().getFragments())
			if (f != null && f.isAdded()) shown.add(f);
		return shown;
	}

	@Test
	public void aNewsTypeOpenedInTheMoreTabLeavesWithItAndComesBack() throws Exception {
		NewsMainActivity a = Robolectric.buildActivity(NewsMainActivity.class).setup().get();
		a.getSupportActionBar().setSelectedNavigationItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		((ListView) a.findViewById(R.id.newslist)).performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		android.support.v4.app.Fragment news = a.getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertTrue(news instanceof com.telnovik.push.news.NewsFragment);
		a.getSupportActionBar().setSelectedNavigationItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shownFragments(a).size());
		assertTrue(!news.isAdded());
		a.getSupportActionBar().setSelectedNavigationItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(java.util.Collections.singletonList(news), shownFragments(a));
	}

	@Test
	public void aCollectedNewsIsListedOpenedAndDeleted() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsDetailActivity.class)
				.putExtra("NEWS_FROM", "NewsMainActivity").putExtra("NEWS_ID", "5001").putExtra("NEWS_TITLE", "Story one")
				.putExtra("NEWS_DATE", "2026-12-06").putExtra("NEWS_AUTHOR", "News office")
				.putExtra("NEWS_CONTENT", "<p>Text</p>").putExtra("NEWS_URI", "http://news.campus.example/publish/news/toutiao/5001.html")
				.putExtra("NEWS_ABSTRACT", "Short");
		Activity detail = Robolectric.buildActivity(NewsDetailActivity.class, intent).setup().get();
		shadowOf(detail).clickMenuItem(R.id.collect);
		assertEquals("已收藏本条新闻消息！", ShadowToast.getTextOfLatestToast());

		Activity favourites = Robolectric.buildActivity(CollectNewsActivity.class).setup().get();
		final ListView list = ((PullToRefreshListView) favourites.findViewById(R.id.message_listview)).getRefreshableView();
		waitFor(() -> rows(list) == 1);
		list.performItemClick(null, 1, 1);
		assertEquals("Story one", shadowOf(favourites).getNextStartedActivity().getStringExtra("NEWS_TITLE"));

		shadowOf(favourites).clickMenuItem(R.id.deleteallcollection);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Activity again = Robolectric.buildActivity(CollectNewsActivity.class).setup().get();
		final ListView after = ((PullToRefreshListView) again.findViewById(R.id.message_listview)).getRefreshableView();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, rows(after));
	}

	@Test
	public void aPushedShowOpensItsAbstractAndThenItsPage() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		new Notifier(context).notify("1700000000002", context.getString(R.string.push_show), "k", "Winter gala",
				"Tickets on sale", "http://www.hall.campus.example/show/120.html", "Hall", "p2", "Hall", "2026-12-18 11:00");
		Intent open = shadowOf(shadowOf((android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0).contentIntent).getSavedIntent();
		Activity summary = Robolectric.buildActivity(NewsAbstractActivity.class, open).setup().get();
		assertEquals("Winter gala", ((TextView) summary.findViewById(R.id.newstitle)).getText().toString());
		assertEquals("Tickets on sale", ((TextView) summary.findViewById(R.id.newsabstract)).getText().toString());
		summary.findViewById(R.id.newsdetail).performClick();
		Intent page = shadowOf(summary).getNextStartedActivity();
		assertEquals(SingleWebPageActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://www.hall.campus.example/show/120.html", page.getStringExtra("site_url"));
	}

	@Test
	public void theHistoryListsStoredPushesOpensOneAndDeletesOnLongPress() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Notifier notifier = new Notifier(context);
		notifier.notify("1700000000003", "头条新闻", "k", "Library hours", "<p>Open late</p>", "", "Library", "p3", "Library", "2026-12-18 09:00");
		notifier.notify("1700000000004", "清华演出", "k", "Winter gala", "On sale", "", "Hall", "p4", "Hall", "2026-12-18 10:00");
		notifier.notify("1700000000005", "清华演出", "k", "Spring gala", "Pending", "", "Hall", "p5", "Hall", "2026-12-18 11:00");

		MessageMainActivity a = Robolectric.buildActivity(MessageMainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView news = ((com.telnovik.push.external2.PullToRefreshListView) a.findViewById(R.id.message_listview)).getRefreshableView();
		assertEquals(1, rows(news));
		news.performItemClick(null, 1, 1);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(MessageDetail2Activity.class.getName(), detail.getComponent().getClassName());
		assertEquals("Library hours", detail.getStringExtra("NOTIFICATION_TITLE"));
		// the news was pushed without a link, and its detail still opens
		Activity opened = Robolectric.buildActivity(MessageDetail2Activity.class, detail).setup().get();
		assertEquals("Library hours", ((TextView) opened.findViewById(R.id.newstitle)).getText().toString());

		a.getSupportActionBar().setSelectedNavigationItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		ListView shows = ((com.telnovik.push.external2.PullToRefreshListView) a.getSupportFragmentManager()
				.findFragmentByTag("tab1").getView().findViewById(R.id.message_listview)).getRefreshableView();
		assertEquals(2, rows(shows));
		shows.getOnItemLongClickListener().onItemLongClick(shows, null, 1, 1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.customized_alert_dialog_positive).performClick();
		assertEquals(1, rows(shows));
		assertEquals("Winter gala", ((com.telnovik.push.models.Message) ((android.widget.HeaderViewListAdapter) shows.getAdapter()).getWrappedAdapter().getItem(1)).gettitle());
	}

	@Test
	public void pushMailLoadsTheUsersMailsMoreOnDemandAndOpensTheMailbox() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("pushmail_auth_stub", Context.MODE_PRIVATE).edit()
				.putString("username", "alice").putString("password", "secret").commit();
		PushMailActivity a = Robolectric.buildActivity(PushMailActivity.class).setup().get();
		final RefreshListView list = (RefreshListView) a.findViewById(R.id.refreshlistview);
		waitFor(() -> list.getAdapter().getCount() - 2 == 10);
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		waitFor(() -> list.getAdapter().getCount() - 2 == 12);

		list.performItemClick(null, 1, 1);
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals(Mail_content.class.getName(), mail.getComponent().getClassName());
		assertArrayEquals(new String[] { "alice", "secret" }, mail.getStringArrayExtra("key"));

		shadowOf(a).clickMenuItem(R.id.action_settings);
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
