/*
 * Builds AChartEngine time charts from parallel arrays of integer samples and millisecond
 * timestamps passed to the constructor. execute2, the path DiagramActivity uses, first runs
 * initValues to thin the samples into the shared fields x and y. It then sets the title and the
 * axis ranges from the first and last raw timestamps, applies the zoom and pan limits in
 * initRenderer, and returns a time chart intent with "HH:mm" labels. initValues must run before x
 * or y is read. execute3 ignores the constructor data and charts a fixed two-point series built
 * from Calendar values.
 */
package com.telnovik.diagram;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint.Align;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.chart.PointStyle;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Line chart demo.
 */
public class Diagram extends AbstractDemoChart {
	/**
	 * Index i of y_points pairs with index i of x_time, so both arrays must have the same length.
	 */
	int[] y_points;
	long[] x_time;

	/**
	 * Each list holds one array, built by initValues and read by buildDateDataset in execute2.
	 */
	List<Date[]> x;
	List<double[]> y;

	public Diagram(int[] y, long[] x) {

		this.y_points = y;
		this.x_time = x;
	}

	/**
	 * Returns the chart name.
	 * 
	 * @return the chart name
	 */
	public String getName() {
		return "Average temperature";
	}

	/**
	 * Returns the chart description.
	 * 
	 * @return the chart description
	 */
	public String getDesc() {
		return "The average temperature in 4 Greek islands (line chart)";
	}

	/**
	 * Styles one blue series with a fixed x range of 0 to 800 and a y range of 0 to 1000, panning
	 * and zooming only horizontally.
	 */
	public Intent execute(Context context) {

		initValues();

		int xMax = 800;

		int[] colors = new int[] { Color.BLUE };
		PointStyle[] styles = new PointStyle[] { PointStyle.CIRCLE };
		XYMultipleSeriesRenderer renderer = buildRenderer(colors, styles);
		int length = renderer.getSeriesRendererCount();
		for (int i = 0; i < length; i++) {
			((XYSeriesRenderer) renderer.getSeriesRendererAt(i))
					.setFillPoints(true);
		}
		setChartSettings(renderer, "\u7f51\u7edc\u4f7f\u7528\u7387", "\u65f6\u95f4", "\u5173\u8054\u4eba\u6570", 0, xMax, 0, 1000,
				Color.LTGRAY, Color.LTGRAY);
		renderer.setYLabels(10);
		renderer.setPointSize(1f);
		renderer.setShowGrid(true);
		renderer.setXLabelsAlign(Align.RIGHT);
		renderer.setYLabelsAlign(Align.RIGHT);
		renderer.setZoomButtonsVisible(true);
		renderer.setPanLimits(new double[] { 0, xMax, -10, 40 });
		renderer.setZoomLimits(new double[] { 0, xMax, 0, 1000 });
		renderer.setZoomEnabled(true, false);

		return null;
	}

	public Intent execute2(Context context) {

		String[] titles = new String[] { "" };

		initValues();
		int[] colors = new int[] { Color.RED };
		PointStyle[] styles = new PointStyle[] { PointStyle.CIRCLE };
		XYMultipleSeriesRenderer renderer = buildRenderer(colors, styles);
		int length = renderer.getSeriesRendererCount();
		for (int i = 0; i < length; i++) {
			((XYSeriesRenderer) renderer.getSeriesRendererAt(i))
					.setFillPoints(true);
		}
		// The x range spans the raw timestamps rather than the filtered ones, so points that
		// filtering dropped at either end still fall inside the axis; an empty x_time throws here.
		setChartSettings(renderer, "\u8054\u7f51\u4eba\u6570\u66f2\u7ebf", "\u65f6\u95f4", "", x_time[0],
				x_time[x_time.length - 1], 0, 1000, Color.LTGRAY, Color.LTGRAY);
		initRenderer(renderer);
		// The single title matches the single date array and single value array that initValues
		// put in x and y.
		Intent intent = ChartFactory.getTimeChartIntent(context,
				buildDateDataset(titles, x, y), renderer, "HH:mm");
		return intent;
	}

	public Intent execute3(Context context) {
		String[] titles = new String[] { "New tickets" };

		// x time
		List<Date[]> dates = new ArrayList<Date[]>();
		List<double[]> values = new ArrayList<double[]>();
		int length = titles.length;

		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();
		int i = 0;
		for (i = 0; i < length; i++) {

			dates.add(new Date[2]);
			long HOUR = 3600 * 1000;
			long DAY = HOUR * 24;
			long day0 = Math.round((new Date().getTime()) / DAY);
			day0 *= DAY;
			cal1.set(2011, 12, 23, 8, 30);
			cal2.set(2011, 12, 23, 9, 30);
			int l = 0;
			do {
				l++;
			} while (l < 2);
			dates.get(i)[0] = new Date(cal1.getTimeInMillis());
			dates.get(i)[1] = new Date(cal2.getTimeInMillis());

		}

		// One value series of two points, matching the two dates added for the one title.
		values.add(new double[] { 100, 100 });

		length = values.get(0).length;

		int[] colors = new int[] { Color.BLUE };
		PointStyle[] styles = new PointStyle[] { PointStyle.POINT };
		XYMultipleSeriesRenderer renderer = buildRenderer(colors, styles);
		cal1.set(2011, 12, 23, 8, 0);
		cal2.set(2011, 12, 23, 22, 0);
		setChartSettings(renderer, "Project work status", "Date", "Tickets",
				cal1.getTimeInMillis(), cal2.getTimeInMillis(), 50, 190,
				Color.GRAY, Color.LTGRAY);
		renderer.setXLabels(12);
		renderer.setYLabels(20);
		renderer.setShowGrid(true);
		renderer.setZoomButtonsVisible(false);
		renderer.setZoomEnabled(false);
		renderer.setPanEnabled(false, false);

		length = renderer.getSeriesRendererCount();
		for (i = 0; i < length; i++) {
			SimpleSeriesRenderer seriesRenderer = renderer
					.getSeriesRendererAt(i);
			seriesRenderer.setDisplayChartValues(true);
		}
		Intent intent = ChartFactory.getTimeChartIntent(context,
				buildDateDataset(titles, dates, values), renderer, "HH:mm");
		return intent;
	}

	/**
	 * Pan and zoom are both bounded to the raw timestamp span on x and to 0 to 1000 on y, and
	 * setZoomEnabled(true, false) allows horizontal zoom only.
	 */
	private void initRenderer(XYMultipleSeriesRenderer renderer) {
		renderer.setXLabels(7);
		renderer.setYLabels(10);
		renderer.setPointSize(1f);
		renderer.setShowGrid(true);
		renderer.setXLabelsAlign(Align.RIGHT);
		renderer.setYLabelsAlign(Align.RIGHT);
		renderer.setZoomButtonsVisible(true);
		renderer.setPanLimits(new double[] { x_time[0], x_time[x_time.length - 1], 0, 1000 });
		renderer.setZoomLimits(new double[] { x_time[0], x_time[x_time.length - 1], 0, 1000 });
		renderer.setZoomEnabled(true, false);
	}

	private void initValues() {
		// keep every frequency-th point that differs from its predecessor by more than dif
		int frequency = 2;
		int dif = 1;
		int size = y_points.length;
		int size_f = size / frequency;
		double yy[] = new double[size_f];
		long xx[] = new long[size_f];
		int i = 0;
		int j = 0;
		// Only even indices from 2 up can qualify, at most (size-1)/2 of them, so j never passes
		// size_f; e.g. y_points [5,5,9,9,3] keeps index 2 (change 4) and index 4 (change 6).
		for (i = 1; i < size; i++) {
			if (i % frequency == 0 && Math.abs(y_points[i] - y_points[i - 1]) > dif) {
				yy[j] = y_points[i];
				xx[j] = x_time[i];
				j++;
			}
		}
		// The number of kept points; zero if nothing was kept.
		int size_ff = j;

		// Copying into exactly sized arrays stops the unused zero-filled tail of xx and yy from
		// becoming chart points.
		long[] a = new long[size_ff];
		double[] b = new double[size_ff];

		for (i = 0; i < size_ff; i++) {
			a[i] = xx[i];
		}
		for (i = 0; i < size_ff; i++) {
			b[i] = yy[i];
		}

		Date[] aa = convert2Date(a);
		x = new ArrayList<Date[]>();
		y = new ArrayList<double[]>();
		x.add(aa);
		y.add(b);
	}

	/**
	 * Each long is read as epoch milliseconds; empty input gives an empty array.
	 */
	private Date[] convert2Date(long[] a) {
		int length = a.length;
		Date[] d = new Date[length];
		int i = 0;
		for (i = 0; i < length; i++) {
			d[i] = new Date(a[i]);
		}
		return d;
	}

	/**
	 * Returns a two-element list: the kept values first, their indices as x values second.
	 */
	private List<double[]> initValuesY(int[] y) {

		// keep every frequency-th point that differs from its predecessor by more than dif
		int frequency = 1;
		int dif = 1;
		int size = y.length;
		int size_f = size / frequency;
		double yy[] = new double[size_f];
		double xx[] = new double[size_f];
		int i = 0;
		int j = 0;
		// With frequency 1 every index from 1 is tested; e.g. y [0,3,3,7] keeps indices 1 and 3,
		// so j is 2.
		for (i = 1; i < size; i++) {
			if (i % frequency == 0 && Math.abs(y[i] - y[i - 1]) > dif) {
				yy[j] = y[i];
				xx[j] = i;
				j++;
			}
		}

		// Here the last kept point is dropped and an empty selection gives a negative
		// array size.
		int size_ff = j - 1;

		double[] a = new double[size_ff];
		double[] b = new double[size_ff];

		for (i = 0; i < size_ff; i++) {
			a[i] = xx[i];
		}
		for (i = 0; i < size_ff; i++) {
			b[i] = yy[i];
		}
		List<double[]> my_y = new ArrayList<double[]>();
		my_y.add(b);
		my_y.add(a);

		return my_y;
	}

	/**
	 * Wraps element 1 of an initValuesY-style list, the index array, in a new list, so the input
	 * needs at least two elements.
	 */
	private List<double[]> initValuesX(List<double[]> y) {

		List<double[]> x = new ArrayList<double[]>();
		double[] xx = y.get(1);

		x.add(xx);

		return x;
	}
}
