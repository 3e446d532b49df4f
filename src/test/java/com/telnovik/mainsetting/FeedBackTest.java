package com.telnovik.mainsetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.telnovik.IMcampus.DatabaseHelper;
import com.telnovik.configuration.URLConfigClass;
import com.telnovik.main.MainActivity;
import com.telnovik.main.MainFeedbackFragment;
import com.telnovik.main.R;
import com.telnovik.stubs.StubServer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedBackTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		StubServer.ensureStarted();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		app.getSharedPreferences("client_preferences", Context.MODE_PRIVATE).edit().putString("TOKEN", "tok42").commit();
	}

	private static String get(String pathAndQuery) throws Exception {
		java.net.URLConnection c = new URL("http://" + URLConfigClass.PLAT_SVR + pathAndQuery).openConnection();
		c.setRequestProperty("Connection", "close");
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			return s.useDelimiter("\\A").next();
		}
	}

	private static JSONArray sent() throws Exception {
		return new JSONArray(get("/stub/received?path=/telnovik/social_send_msg/"));
	}

	private int rows(String fromDeveloper) {
		SQLiteDatabase db = new DatabaseHelper(app, "feed_back").getReadableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM feed_back_message WHERE from_developer = ?", new String[] {fromDeveloper});
		int n = c.getCount();
		c.close();
		return n;
	}

	/** A developer's reply, as the push side hands it on (the way there: StartTest). */
	private void developerReplies(String msg) {
		Intent intent = new Intent("com.telnovik.mainsetting.feed_back_message_received");
		intent.putExtra("feed_back_message", msg);
		app.sendOrderedBroadcast(intent, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aMessageIsSentAndTheReplyIsStoredShownAndNotified() throws Exception {
		ActivityController<FeedBackActivityNew> screen = Robolectric.buildActivity(FeedBackActivityNew.class).setup();
		FeedBackActivityNew activity = screen.get();
		ListView list = (ListView) activity.findViewById(R.id.chat_main_listview);
		int before = sent().length();

		((EditText) activity.findViewById(R.id.activity_main_edittext_input)).setText("wifi is slow & flaky");
		activity.findViewById(R.id.chat_main_button_send).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, rows("false"));
		for (long end = System.currentTimeMillis() + 10000; sent().length() == before && System.currentTimeMillis() < end;)
			Thread.sleep(50);
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : sent().getString(before).split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(kv[0], java.net.URLDecoder.decode(kv[1], "UTF-8"));
		}
		assertEquals("wifi is slow & flaky", form.get("msg"));
		assertEquals("10000000002", form.get("group_id"));
		String me = form.get("from_name");
		assertTrue(me, me.startsWith("tok42mac:"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", ((EditText) activity.findViewById(R.id.activity_main_edittext_input)).getText().toString());

		// while the chat is open, it takes the reply itself
		developerReplies("We are on it");
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("We are on it", ((FeedBackMessage) list.getAdapter().getItem(1)).mText);
		assertEquals(1, rows("true"));

		// with the chat closed, the receiver stores it and raises the notification that opens the chat
		screen.pause().stop().destroy();
		developerReplies("Fixed now");
		assertEquals(2, rows("true"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(1004);
		assertEquals("Fixed now", shadowOf(n).getContentText());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(FeedBackActivityNew.class.getName(), open.getComponent().getClassName());
		assertEquals("notification", open.getStringExtra("open_from"));

		// opened from the notification, the chat shows both replies and leads back to the main screen
		FeedBackActivityNew again = Robolectric.buildActivity(FeedBackActivityNew.class, open).setup().get();
		assertEquals(3, ((ListView) again.findViewById(R.id.chat_main_listview)).getAdapter().getCount());
		again.onBackPressed();
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anEmptyMessageIsRefused() throws Exception {
		FeedBackActivityNew activity = Robolectric.buildActivity(FeedBackActivityNew.class).setup().get();
		int before = sent().length();
		activity.findViewById(R.id.chat_main_button_send).performClick();
		assertEquals("反馈消息为空，请输入反馈消息", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ListView) activity.findViewById(R.id.chat_main_listview)).getAdapter().getCount());
		Thread.sleep(300);
		assertEquals(before, sent().length());
	}

	@Test
	public void laterRepliesAreCountedInOneNotification() {
		FeedBackReceiver.feed_back_unread = 0;
		for (String m : new String[] {"one", "two", "three"})
			developerReplies(m);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
		assertEquals("有 3 条未读", shadowOf(shadowOf(nm).getNotification(1004)).getContentText());
		assertEquals(3, rows("true"));
	}

	/** Types a message, sends it and waits up to 10 s for the send to show a toast. */
	private static void sendAndWaitForToast(View screen, String text) throws Exception {
		int toasts = ShadowToast.shownToastCount();
		((EditText) screen.findViewById(R.id.activity_main_edittext_input)).setText(text);
		screen.findViewById(R.id.chat_main_button_send).performClick();
		for (long end = System.currentTimeMillis() + 10000; ShadowToast.shownToastCount() == toasts && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void aMessageThatDoesNotGetThroughIsReportedAsNotSent() throws Exception {
		FeedBackActivityNew activity = Robolectric.buildActivity(FeedBackActivityNew.class).setup().get();
		String given = URLConfigClass.PLAT_SVR;
		try {
			URLConfigClass.PLAT_SVR = "127.0.0.1:1"; // no server there
			sendAndWaitForToast(activity.getWindow().getDecorView(), "hello?");
			assertEquals(activity.getString(R.string.feedback_send_failed), ShadowToast.getTextOfLatestToast());
			URLConfigClass.PLAT_SVR = given + "/none"; // the server answers 404
			sendAndWaitForToast(activity.getWindow().getDecorView(), "hello again?");
			assertEquals(2, ShadowToast.shownToastCount());
		} finally {
			URLConfigClass.PLAT_SVR = given;
		}
	}

	@Test
	public void theFeedbackTabReportsAMessageThatDoesNotGetThrough() throws Exception {
		android.support.v4.app.FragmentActivity host = Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MainFeedbackFragment()).commit();
		shadowOf(Looper.getMainLooper()).idle();
		String given = URLConfigClass.SVR_10;
		try {
			URLConfigClass.SVR_10 = "127.0.0.1:1"; // no server there
			sendAndWaitForToast(host.getWindow().getDecorView(), "hello?");
			assertEquals(host.getString(R.string.feedback_send_failed), ShadowToast.getTextOfLatestToast());
		} finally {
			URLConfigClass.SVR_10 = given;
		}
	}

	private void replyAt(int year, int month, int day, int hour, String msg) {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.set(year, month - 1, day, hour, 0, 0);
		android.os.SystemClock.setCurrentTimeMillis(c.getTimeInMillis());
		developerReplies(msg);
	}

	@Test
	public void aReplyOnANewDayShowsItsDate() {
		replyAt(2030, 3, 9, 23, "late");
		replyAt(2030, 3, 9, 23, "later");
		replyAt(2030, 3, 10, 8, "morning");
		Cursor c = new DatabaseHelper(app, "feed_back").getReadableDatabase()
				.rawQuery("SELECT message_content, show_timestamp FROM feed_back_message", null);
		StringBuilder shown = new StringBuilder();
		while (c.moveToNext())
			shown.append(c.getString(0)).append('=').append(c.getString(1)).append(' ');
		c.close();
		assertEquals("late= later=false morning=true ", shown.toString());
	}

	private static void at(int year, int month, int day, int hour) {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.set(year, month - 1, day, hour, 0, 0);
		android.os.SystemClock.setCurrentTimeMillis(c.getTimeInMillis());
	}

	@Test
	public void messagesFromSeptemberAndOctoberLoadInTheOrderTheyCame() throws Exception {
		// as an earlier version stored a message on 29 September
		new DatabaseHelper(app, "feed_back").getWritableDatabase().execSQL("create table feed_back_message (local_time text,"
				+ "message_content text,from_developer text,show_timestamp text)");
		new DatabaseHelper(app, "feed_back").getWritableDatabase().execSQL("insert into feed_back_message values (?, ?, ?, ?)",
				new Object[] {"2030-9-29|10:00", "stored", "false", ""});
		ActivityController<FeedBackActivityNew> screen = Robolectric.buildActivity(FeedBackActivityNew.class).setup();
		at(2030, 9, 30, 10);
		developerReplies("september");
		at(2030, 10, 1, 9);
		((EditText) screen.get().findViewById(R.id.activity_main_edittext_input)).setText("october");
		screen.get().findViewById(R.id.chat_main_button_send).performClick();
		screen.pause().stop().destroy();

		FeedBackActivityNew again = Robolectric.buildActivity(FeedBackActivityNew.class).setup().get();
		at(2030, 10, 1, 11);
		((EditText) again.findViewById(R.id.activity_main_edittext_input)).setText("same day");
		again.findViewById(R.id.chat_main_button_send).performClick();
		android.widget.Adapter list = ((ListView) again.findViewById(R.id.chat_main_listview)).getAdapter();
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++)
			shown.append(((FeedBackMessage) list.getItem(i)).mText).append(' ');
		assertEquals("stored september october same day ", shown.toString());
		// on the day of the message before it, the new one shows no date again
		assertEquals("false", ((FeedBackMessage) list.getItem(3)).mshowTimeStamp);
	}
}
