package com.telnovik.heatmap;

import static com.telnovik.bus.BusRealTimeLocalActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.telnovik.main.R;
import com.telnovik.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HeatmapActivityTest {

	@Test
	public void heatOverlayFromCountsThenHistoryAnimation() throws Exception {
		StubServer.ensureStarted();
		final HeatmapActivity activity = Robolectric.buildActivity(HeatmapActivity.class).setup().get();
		final TextView num = (TextView) activity.findViewById(R.id.num);
		final TextView time = (TextView) activity.findViewById(R.id.time);
		final HeatMap1 heat = (HeatMap1) activity.findViewById(R.id.heatmap);
		await(() -> num.getText().length() > 0);
		assertEquals("People in total: 1831", num.getText().toString());
		assertEquals("Updated: 2026-12-18 12:00", time.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// access points named AP…, HuaYe and those without a place are left out
		assertEquals(4, heat.getStore().getHeat().size());
		assertEquals(950, heat.getStore().getMax());

		shadowOf(activity).clickMenuItem(R.id.more);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final SeekBar seek = (SeekBar) activity.findViewById(R.id.seekbar);
		await(() -> seek.getVisibility() == View.VISIBLE);
		assertEquals(2, seek.getMax());
		shadowOf(Looper.getMainLooper()).idle();
		// the first snapshot shown keeps its points
		assertEquals(4, heat.getStore().getHeat().size());
		seek.setProgress(0);
		assertEquals("Updated: 2026-12-18 08:00", time.getText().toString());
		assertEquals("People in total: 928人", num.getText().toString());
		await(() -> heat.getStore().getMax() == 410);
		// and each snapshot draws them on their access points: Canteen 1 had the 410
		Point canteen = ((MapView) activity.findViewById(R.id.map)).getMap().getProjection()
				.toScreenLocation(new LatLng(40.0052, 116.3287));
		boolean onCanteen = false;
		for (Heatpoint p : heat.getStore().getHeat())
			onCanteen |= p.intensity == 410 && p.x == canteen.x && p.y == canteen.y;
		assertTrue(onCanteen);
		activity.finish();
	}
}
