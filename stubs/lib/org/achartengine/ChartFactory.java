/* Stand-in for AChartEngine's org.achartengine.ChartFactory (no registry serves AChartEngine). */
package org.achartengine;

import android.content.Context;
import android.content.Intent;

import org.achartengine.chart.TimeChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/** Builds time charts, as a view or as an Intent of GraphicalActivity. */
public class ChartFactory {
	/** The Intent extra that carries the chart. */
	public static final String CHART = "chart";

	public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, String format) {
		return new GraphicalView(context, new TimeChart(dataset, renderer, format));
	}

	public static Intent getTimeChartIntent(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, String format) {
		return new Intent(context, GraphicalActivity.class).putExtra(CHART, new TimeChart(dataset, renderer, format));
	}
}
