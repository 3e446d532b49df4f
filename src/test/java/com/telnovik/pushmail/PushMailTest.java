package com.telnovik.pushmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.telnovik.main.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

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

	@Test
	public void pullingDownRefreshes() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(R.layout.pushmail_activity_push_mail);
		RefreshListView list = (RefreshListView) activity.findViewById(R.id.refreshlistview);
		final int[] calls = new int[1];
		list.setPullLoadEnable(true);
		list.setXListViewListener(new RefreshListView.IRefreshListViewListener() {
			public void onRefresh() {
				calls[0]++;
			}

			public void onLoadMore() {
			}
		});
		ArrayList<PushMailModel> mails = new ArrayList<PushMailModel>();
		PushMailModel mail = new PushMailModel();
		mail.setSubject("Notice 1");
		mails.add(mail);
		list.setAdapter(new MailListAdapter(activity, mails));
		shadowOf(Looper.getMainLooper()).idle();

		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 150, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 200, 0));
		assertEquals(1, calls[0]);
	}
}
