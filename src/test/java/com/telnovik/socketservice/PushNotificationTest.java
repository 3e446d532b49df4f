package com.telnovik.socketservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.telnovik.WallClock;
import com.telnovik.main.R;
import com.telnovik.push.external2.PullToRefreshListView;
import com.telnovik.push.history.MessageMainActivity;
import com.telnovik.push.models.Message;
import com.telnovik.push.news.NewsAbstractActivity;
import com.telnovik.push.news.NewsDetailActivity;
import com.telnovik.stubs.StubServer;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Job 2 to its end: the manifest's GlobalPushMsgBroadcastReceiver turns a pushed message into a notification, which opens it. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

	private WallClock clock;

	@Before
	public void setUp() {
		clock = new WallClock(Calendar.TUESDAY, 16, 35);
	}

	/** The screens keep the push store's helper open for the process: drop it, so later tests open their own. */
	@After
	public void tearDown() {
		clock.close();
		OpenHelperManager.setHelper(null);
	}

	@Test
	public void pushedMessageBecomesANotification() throws Exception {
		StubServer.ensureStarted();
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<SocketService> c = Robolectric.buildService(SocketService.class).create();
		SocketService service = ((SocketService.LocalBinder) c.get().onBind(new Intent(app, SocketService.class))).getService();
		SocketServiceTest.signedIn(service);
		final SocketServiceTest.Result r = new SocketServiceTest.Result();
		service.getPushServiceDeviceToken(new Handler(Looper.getMainLooper()), r);
		SocketServiceTest.waitFor(() -> r.value != null, 20);
		String[] tmp = r.value.split(":");
		String token = tmp[tmp.length - 1].split("\"")[1];

		// a news item of a type the push server sends (头条新闻, headlines)
		SocketServiceTest.stub("/stub/push?type=%E5%A4%B4%E6%9D%A1%E6%96%B0%E9%97%BB&title=Concert+tonight&message=Main+hall+at+eight"
				+ "&author=hall&uri=http%3A%2F%2Fx%2F2&token=" + token);
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		SocketServiceTest.waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 10);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Concert tonight", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// a show, pushed under the type the receiver names shows by (清华演出)
		SocketServiceTest.stub("/stub/push?type=%E6%B8%85%E5%8D%8E%E6%BC%94%E5%87%BA&title=Winter+gala&message=Tickets+on+sale"
				+ "&author=hall&uri=http%3A%2F%2Fx%2F3&token=" + token);
		SocketServiceTest.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 2, 10);
		Notification show = null;
		for (Notification each : shadowOf(nm).getAllNotifications()) {
			if ("Winter gala".equals(each.extras.getCharSequence(Notification.EXTRA_TITLE).toString())) show = each;
		}
		c.destroy();

		// it opens the news screens, stamped with the afternoon time it came at ...
		Activity summary = Robolectric.buildActivity(NewsAbstractActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
		assertTrue(((TextView) summary.findViewById(R.id.newsdate)).getText().toString().endsWith(" 16:35"));
		summary.findViewById(R.id.newsdetail).performClick();
		assertEquals(NewsDetailActivity.class.getName(), shadowOf(summary).getNextStartedActivity().getComponent().getClassName());
		// ... and is listed under History > News
		MessageMainActivity history = Robolectric.buildActivity(MessageMainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView news = ((PullToRefreshListView) history.findViewById(R.id.message_listview)).getRefreshableView();
		Message listed = (Message) ((HeaderViewListAdapter) news.getAdapter()).getWrappedAdapter().getItem(1);
		assertEquals("Concert tonight", listed.gettitle());
		assertTrue(listed.getdate(), listed.getdate().endsWith(" 16:35"));

		// the show opens as a show ...
		NewsAbstractActivity showSummary = Robolectric.buildActivity(NewsAbstractActivity.class,
				shadowOf(show.contentIntent).getSavedIntent()).setup().get();
		assertEquals(app.getString(R.string.push_show_information), showSummary.getSupportActionBar().getTitle().toString());
		// ... and is listed under History > the show tab
		history.getSupportActionBar().setSelectedNavigationItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		ListView shows = ((PullToRefreshListView) history.getSupportFragmentManager().findFragmentByTag("tab1").getView()
				.findViewById(R.id.message_listview)).getRefreshableView();
		assertEquals("Winter gala", ((Message) ((HeaderViewListAdapter) shows.getAdapter()).getWrappedAdapter().getItem(1)).gettitle());
	}
}
