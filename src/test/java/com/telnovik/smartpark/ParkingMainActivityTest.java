package com.telnovik.smartpark;

import com.telnovik.Poll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.telnovik.main.R;
import com.telnovik.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ParkingMainActivityTest {

	private ParkingMainActivity activity;

	@Before
	public void setUp() throws Exception {
		StubServer.ensureStarted();
		activity = Robolectric.buildActivity(ParkingMainActivity.class).setup().get();
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		Poll.until(done, 250, 20);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void logIn(String user, String password) {
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.user_name)).setText(user);
		((EditText) dialog.findViewById(R.id.password)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void showsFreeSpacesAndTheirHistory() throws Exception {
		waitFor(() -> text(R.id.s_num).contains("/"));
		assertEquals("420", text(R.id.total_num));
		assertTrue(text(R.id.s_num).matches("\\d+/120"));
		assertTrue(text(R.id.x_num).matches("\\d+/300"));
		final BarChart chart = (BarChart) activity.findViewById(R.id.chart1);
		waitFor(() -> chart.getVisibility() == View.VISIBLE);
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		logIn("parkadmin", "guess");
		waitFor(() -> activity.getString(R.string.authentication_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void administratorChangesTheSpaceCounts() throws Exception {
		logIn("parkadmin", "spaces42");
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(AlterActivity.class.getName(), next.getComponent().getClassName());

		AlterActivity alter = Robolectric.buildActivity(AlterActivity.class, next).setup().get();
		((EditText) alter.findViewById(R.id.sNewData)).setText("7");
		((EditText) alter.findViewById(R.id.xNewData)).setText("99");
		((EditText) alter.findViewById(R.id.sTotalData)).setText("120");
		((EditText) alter.findViewById(R.id.xTotalData)).setText("300");
		alter.findViewById(R.id.commit).performClick();
		waitFor(() -> alter.isFinishing());
		assertEquals(alter.getString(R.string.alter_suc), ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.refresh).performClick();
		waitFor(() -> text(R.id.s_num).equals("7/120"));
		assertEquals("99/300", text(R.id.x_num));
	}
}
