package com.telnovik.pushmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.telnovik.Poll;
import com.telnovik.main.R;
import com.telnovik.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushMailTest {

	@Test
	public void loginKeepsTheAccountForTheMailListAndRefusesEmptyFields() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.pushmail_login).performClick();
		assertEquals(login.getString(R.string.pushmail_empty_account), ShadowToast.getTextOfLatestToast());
		assertTrue(!login.isFinishing());

		((EditText) login.findViewById(R.id.pushmail_username)).setText("alice");
		((EditText) login.findViewById(R.id.pushmail_password)).setText("secret");
		login.findViewById(R.id.pushmail_login).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(login.isFinishing());
		assertEquals("alice", login.getSharedPreferences("pushmail_auth_stub", Context.MODE_PRIVATE).getString("username", ""));
		assertEquals("secret", login.getSharedPreferences("pushmail_auth_stub", Context.MODE_PRIVATE).getString("password", ""));
	}

	/** The subjects the mail list shows, newest first (its first and last rows are the header and the load-more footer). */
	private static String subjects(RefreshListView list) {
		StringBuilder shown = new StringBuilder();
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++)
			shown.append(((PushMailModel) list.getAdapter().getItem(i)).getSubject()).append(';');
		return shown.toString();
	}

	@Test
	public void pullingDownTheMailListLoadsItAgainFromTheNewestMail() throws Exception {
		StubServer.ensureStarted();
		RuntimeEnvironment.getApplication().getSharedPreferences("pushmail_auth_stub", Context.MODE_PRIVATE).edit()
				.putString("username", "alice").putString("password", "secret").commit();
		PushMailActivity a = Robolectric.buildActivity(PushMailActivity.class).setup().get();
		final RefreshListView list = (RefreshListView) a.findViewById(R.id.refreshlistview);
		Poll.until(() -> list.getAdapter().getCount() - 2 == 10, 200, 25);

		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 150, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 200, 0));
		// the shown mails are dropped and the first page of alice's 12 is asked for again, not appended
		assertEquals("", subjects(list));
		Poll.until(() -> list.getAdapter().getCount() - 2 > 0, 200, 25);
		assertEquals("Notice 12;Notice 11;Notice 10;Notice 9;Notice 8;Notice 7;Notice 6;Notice 5;Notice 4;Notice 3;", subjects(list));
	}

	@Test
	public void aMailListThatCannotBeFetchedSaysSo() throws Exception {
		String saved = com.telnovik.configuration.URLConfigClass.PLAT_SVR, user = PushMailActivity.userName, password = PushMailActivity.password;
		com.telnovik.configuration.URLConfigClass.PLAT_SVR = "127.0.0.1:1";
		try {
			RuntimeEnvironment.getApplication().getSharedPreferences("pushmail_auth_stub", Context.MODE_PRIVATE).edit()
					.putString("username", "alice").putString("password", "secret").commit();
			final PushMailActivity a = Robolectric.buildActivity(PushMailActivity.class).setup().get();
			Poll.until(() -> a.getString(R.string.push_connection_error).equals(ShadowToast.getTextOfLatestToast()), 200, 25);
		} finally {
			com.telnovik.configuration.URLConfigClass.PLAT_SVR = saved;
			PushMailActivity.userName = user;
			PushMailActivity.password = password;
		}
	}
}
