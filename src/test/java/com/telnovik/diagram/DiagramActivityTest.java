package com.telnovik.diagram;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Scanner;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.telnovik.configuration.URLConfigClass;
import com.telnovik.stubs.StubServer;

import org.achartengine.GraphicalActivity;
import org.achartengine.GraphicalView;
import org.achartengine.chart.TimeChart;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiagramActivityTest {

	@Test
	public void diagramOpensTheOnlineHistoryChart() throws Exception {
		StubServer.ensureStarted();
		DiagramActivity a = Robolectric.buildActivity(DiagramActivity.class).setup().get();
		Intent chart = null;
		for (int i = 0; i < 200 && chart == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			chart = shadowOf(a).getNextStartedActivity();
			Thread.sleep(50);
		}
		assertNotNull(chart);
		assertEquals(GraphicalActivity.class.getName(), chart.getComponent().getClassName());

		GraphicalActivity shown = Robolectric.buildActivity(GraphicalActivity.class, chart).setup().get();
		GraphicalView view = (GraphicalView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
		// x spans the samples of 2012-01-03 from 08:00; y is fixed at 0..1000
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		assertArrayEquals(new double[] { f.parse("2012-01-03 08:00").getTime(), f.parse("2012-01-03 22:30").getTime(), 0, 1000 },
				((TimeChart) view.getChart()).range(), 0);
	}

	@Test
	public void aBuildingWithNoHistoryOpensNoChart() throws Exception {
		StubServer.ensureStarted();
		// the stand-in has no samples for this building, so its data list is empty
		Intent start = new Intent(RuntimeEnvironment.getApplication(), DiagramActivity.class).putExtra("buildingName", "Gym");
		DiagramActivity a = Robolectric.buildActivity(DiagramActivity.class, start).setup().get();
		URL asked = new URL("http://" + URLConfigClass.PLAT_SVR + "/stub/received?path=/app/getBuildingOnlineHist/");
		for (int i = 0; i < 200; i++) {
			try (InputStream in = asked.openStream()) {
				if (new Scanner(in).nextLine().contains("buildingName=Gym"))
					break;
			}
			Thread.sleep(50);
		}
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
