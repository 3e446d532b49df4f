package com.telnovik.timecapsule;

import static com.telnovik.timecapsule.TimeCapsuleMapActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telnovik.configuration.URLConfigClass;
import com.telnovik.main.R;
import com.telnovik.push.external2.PullToRefreshListView;
import com.telnovik.stubs.StubServer;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TimeCapsuleJobsTest {

	private Context context;

	@Before
	public void setUp() throws Exception {
		StubServer.ensureStarted();
		context = RuntimeEnvironment.getApplication();
		account("student1", "campus123");
	}

	private void account(String user, String password) {
		context.getSharedPreferences("wifi_auth_stub", Context.MODE_PRIVATE).edit().putString("username", user)
				.putString("password", password).commit();
	}

	private static String registered(String user) throws Exception {
		URL url = new URL("http://" + URLConfigClass.SVR_10 + "/telnovik/get_time_machine/?user_id=" + user);
		try (InputStream in = url.openStream(); Scanner s = new Scanner(in, "UTF-8")) {
			return s.useDelimiter("\\A").next();
		}
	}

	private static ListView list(android.app.Activity activity) {
		return ((PullToRefreshListView) activity.findViewById(R.id.message_listview)).getRefreshableView();
	}

	private static String text(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/** Opens the device list; position 0 is the list's loading row, devices start at 1. */
	private TimeCapsuleListActivity openList(final int devices) throws Exception {
		final TimeCapsuleListActivity activity = Robolectric.buildActivity(TimeCapsuleListActivity.class).setup().get();
		waitFor(() -> list(activity).getCount() == devices + 2);
		return activity;
	}

	private void pickDayAndPassword(TimeCapsuleListActivity activity, String password) {
		ListView list = list(activity);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		MyDatePickerDialog picker = (MyDatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2026, 11, 18);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog auth = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) auth.findViewById(R.id.name_edit)).setText(password);
		auth.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aDeviceIsListedAndItsDayOpensAfterThePassword() throws Exception {
		TimeCapsuleListActivity activity = openList(1);
		assertEquals("My phone", text(list(activity), 1, R.id.name));
		pickDayAndPassword(activity, "campus123");
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(TimeCapsuleMapActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("261218", next.getStringExtra("time"));
		assertEquals("a4:5e:60:11:22:33", next.getStringExtra("mac"));
	}

	@Test
	public void aWrongPasswordKeepsTheDayClosed() throws Exception {
		TimeCapsuleListActivity activity = openList(1);
		pickDayAndPassword(activity, "guess");
		assertEquals(context.getString(R.string.timecapsule_WrongPassword), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void withoutAWifiAccountTheListAsksForWifiLogin() {
		account("", "");
		TimeCapsuleListActivity activity = Robolectric.buildActivity(TimeCapsuleListActivity.class).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) dialog.findViewById(R.id.customized_alert_dialog_message)).getText().toString()
				.contains("Wi-Fi"));
		dialog.findViewById(R.id.customized_alert_dialog_positive).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void anOnlineDeviceIsAddedByNameAndDeletedByLongPress() throws Exception {
		final TimeCapsuleAddActivity add = Robolectric.buildActivity(TimeCapsuleAddActivity.class).setup().get();
		final ListView online = list(add);
		// the online IPs, then their type and MAC from the IP details
		waitFor(() -> online.getCount() > 2 && text(online, 1, R.id.more).contains("3c:22:fb:44:55:66"));
		assertEquals("10.0.2.15", text(online, 1, R.id.ip));
		online.performItemClick(online.getAdapter().getView(1, null, online), 1, 1);
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) name.findViewById(R.id.name_edit)).setText("Lab laptop");
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> registered("student1").contains("Lab laptop"));
		assertTrue(registered("student1").contains("\"type\":\"Laptop\""));

		TimeCapsuleListActivity activity = openList(2);
		ListView list = list(activity);
		assertEquals("Lab laptop", text(list, 2, R.id.name));
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(2, null, list), 2, 2);
		ShadowDialog.getLatestDialog().findViewById(R.id.customized_alert_dialog_positive).performClick();
		waitFor(() -> !registered("student1").contains("3c:22:fb:44:55:66"));
		assertEquals(3, list.getCount());
	}

	private static String dialogMessage() {
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.customized_alert_dialog_message);
		return message == null ? "" : message.getText().toString();
	}

	@Test
	public void anAccountWithNothingRegisteredOrARefusedPasswordIsToldSo() throws Exception {
		account("student2", "campus456");
		Robolectric.buildActivity(TimeCapsuleListActivity.class).setup();
		waitFor(() -> context.getString(R.string.timecapsule_NoDevice).equals(ShadowToast.getTextOfLatestToast()));
		// a stored password that the server refuses
		account("student2", "stale");
		Robolectric.buildActivity(TimeCapsuleAddActivity.class).setup();
		waitFor(() -> dialogMessage().contains("操作失败"));
	}

	@Test
	public void theLoginScreenOpensTheDayForTheStoredAccountOnly() {
		TimeCapsuleLoginActivity activity = Robolectric.buildActivity(TimeCapsuleLoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.campus_im_username)).setText("student1");
		((EditText) activity.findViewById(R.id.campus_im_password)).setText("wrong");
		activity.findViewById(R.id.campus_im_login).performClick();
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		((EditText) activity.findViewById(R.id.campus_im_password)).setText("campus123");
		activity.findViewById(R.id.campus_im_login).performClick();
		assertEquals(TimeCapsuleMapActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	private TimeCapsuleTracklistActivity trackList(String day) {
		Intent intent = new Intent(context, TimeCapsuleTracklistActivity.class).putExtra("baseurl",
				"http://" + URLConfigClass.SVR_10 + "/telnovik/get_time_machine_track/?user_id=student1&time=" + day);
		return Robolectric.buildActivity(TimeCapsuleTracklistActivity.class, intent).setup().get();
	}

	@Test
	public void theTrackListShowsTheTracksOfTheGivenAddress() throws Exception {
		final TimeCapsuleTracklistActivity activity = trackList("261217");
		waitFor(() -> list(activity).getCount() == 3);
		assertEquals("Dorm-12-AP07", text(list(activity), 1, R.id.ap));
	}

	@Test
	public void aRecycledTrackRowOfATrackWithoutPositionShowsNoCoordinates() throws Exception {
		final TimeCapsuleTracklistActivity activity = trackList("261218");
		waitFor(() -> list(activity).getCount() == 4);
		ListView list = list(activity);
		android.view.View row = list.getAdapter().getView(1, null, list);
		assertTrue(((TextView) row.findViewById(R.id.more)).getText().toString().contains("116.3263"));
		row = list.getAdapter().getView(2, row, list);
		assertEquals("Canteen-1F-AP01", ((TextView) row.findViewById(R.id.ap)).getText().toString());
		assertEquals("", ((TextView) row.findViewById(R.id.more)).getText().toString());
	}

	@Test
	public void anUnreachableTrackServerGivesTheConnectionError() throws Exception {
		Intent intent = new Intent(context, TimeCapsuleTracklistActivity.class).putExtra("baseurl", "http://127.0.0.1:1/");
		Robolectric.buildActivity(TimeCapsuleTracklistActivity.class, intent).setup();
		waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.customized_alert_dialog_message) != null);
		assertEquals(context.getString(R.string.push_connection_error), ((TextView) ShadowDialog.getLatestDialog()
				.findViewById(R.id.customized_alert_dialog_message)).getText().toString());
		for (Dialog shown : ShadowDialog.getShownDialogs())
			if (shown instanceof android.app.ProgressDialog)
				assertFalse(shown.isShowing());
	}
}
