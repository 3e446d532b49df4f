/* Stand-in for AChartEngine's org.achartengine.chart.TimeChart (no registry serves AChartEngine). */
package org.achartengine.chart;

import java.text.SimpleDateFormat;
import java.util.Date;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/** Draws time series as lines and points over a grid, with time labels on the x axis. */
public class TimeChart extends AbstractChart {
	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	private final String format;

	public TimeChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String format) {
		this.dataset = dataset;
		this.renderer = renderer;
		this.format = format;
	}

	/** The range drawn: {xMin, xMax, yMin, yMax}, each set bound kept, the others taken from the data. */
	public double[] range() {
		double[] r = { renderer.getXAxisMin(), renderer.getXAxisMax(), renderer.getYAxisMin(), renderer.getYAxisMax() };
		double[] d = { Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE };
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				d[0] = Math.min(d[0], series.getX(i));
				d[1] = Math.max(d[1], series.getX(i));
				d[2] = Math.min(d[2], series.getY(i));
				d[3] = Math.max(d[3], series.getY(i));
			}
		}
		for (int i = 0; i < 4; i++)
			if (Double.isNaN(r[i]))
				r[i] = d[0] > d[1] ? i % 2 : d[i];
		if (r[1] == r[0])
			r[1] = r[0] + 1;
		if (r[3] == r[2])
			r[3] = r[2] + 1;
		return r;
	}

	@Override
	public void draw(Canvas canvas, int left, int top, int width, int height, Paint paint) {
		paint.setAntiAlias(true);
		paint.setTypeface(renderer.getTextTypeface());
		int[] m = renderer.getMargins();
		float text = renderer.getLabelsTextSize();
		float titleSize = renderer.getAxisTitleTextSize();
		RectF plot = new RectF(left + m[1] + text * 3, top + m[0] + titleSize * 1.5f,
				left + width - m[3], top + height - m[2] - text * 1.5f - titleSize * 1.5f);
		paint.setStyle(Paint.Style.FILL);
		if (renderer.isApplyBackgroundColor()) {
			paint.setColor(renderer.getMarginsColor());
			canvas.drawRect(left, top, left + width, top + height, paint);
			paint.setColor(renderer.getBackgroundColor());
			canvas.drawRect(plot, paint);
		}
		double[] r = range();
		double sx = plot.width() / (r[1] - r[0]), sy = plot.height() / (r[3] - r[2]);
		SimpleDateFormat dates = new SimpleDateFormat(format);

		// grid and labels
		paint.setTextSize(text);
		int nx = Math.max(1, renderer.getXLabels()), ny = Math.max(1, renderer.getYLabels());
		for (int i = 0; i <= nx; i++) {
			float x = plot.left + plot.width() * i / nx;
			if (renderer.isShowGrid()) {
				paint.setColor(renderer.getGridColor());
				canvas.drawLine(x, plot.top, x, plot.bottom, paint);
			}
			paint.setColor(renderer.getXLabelsColor());
			paint.setTextAlign(renderer.getXLabelsAlign());
			canvas.drawText(dates.format(new Date((long) (r[0] + (r[1] - r[0]) * i / nx))), x, plot.bottom + text * 1.2f, paint);
		}
		for (int i = 0; i <= ny; i++) {
			float y = plot.bottom - plot.height() * i / ny;
			if (renderer.isShowGrid()) {
				paint.setColor(renderer.getGridColor());
				canvas.drawLine(plot.left, y, plot.right, y, paint);
			}
			paint.setColor(renderer.getYLabelsColor(0));
			paint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(label(r[2] + (r[3] - r[2]) * i / ny), plot.left - 4, y + text / 3, paint);
		}
		paint.setColor(renderer.getAxesColor());
		canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
		canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);

		// titles
		paint.setColor(renderer.getLabelsColor());
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(titleSize);
		canvas.drawText(renderer.getChartTitle(), plot.centerX(), top + m[0] + titleSize, paint);
		canvas.drawText(renderer.getXTitle(), plot.centerX(), top + height - m[2] - titleSize / 3, paint);
		canvas.save();
		canvas.rotate(-90, left + m[1] + titleSize, plot.centerY());
		canvas.drawText(renderer.getYTitle(), left + m[1] + titleSize, plot.centerY(), paint);
		canvas.restore();

		// series
		canvas.save();
		canvas.clipRect(plot);
		int count = Math.min(dataset.getSeriesCount(), renderer.getSeriesRendererCount());
		for (int s = 0; s < count; s++) {
			XYSeries series = dataset.getSeriesAt(s);
			XYSeriesRenderer sr = (XYSeriesRenderer) renderer.getSeriesRendererAt(s);
			int n = series.getItemCount();
			if (n == 0)
				continue;
			float[] px = new float[n], py = new float[n];
			Path line = new Path();
			for (int i = 0; i < n; i++) {
				px[i] = (float) (plot.left + (series.getX(i) - r[0]) * sx);
				py[i] = (float) (plot.bottom - (series.getY(i) - r[2]) * sy);
				if (i == 0)
					line.moveTo(px[i], py[i]);
				else
					line.lineTo(px[i], py[i]);
			}
			if (sr.isFillBelowLine()) {
				Path fill = new Path(line);
				fill.lineTo(px[n - 1], plot.bottom);
				fill.lineTo(px[0], plot.bottom);
				fill.close();
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(sr.getFillBelowLineColor());
				canvas.drawPath(fill, paint);
			}
			paint.setColor(sr.getColor());
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(sr.getLineWidth());
			canvas.drawPath(line, paint);
			paint.setStrokeWidth(0);
			paint.setStyle(sr.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
			for (int i = 0; i < n; i++) {
				if (sr.getPointStyle() == PointStyle.CIRCLE)
					canvas.drawCircle(px[i], py[i], renderer.getPointSize(), paint);
				else
					canvas.drawPoint(px[i], py[i], paint);
				if (sr.isDisplayChartValues()) {
					paint.setTextSize(sr.getChartValuesTextSize());
					paint.setTextAlign(sr.getChartValuesTextAlign());
					canvas.drawText(label(series.getY(i)), px[i], py[i] - renderer.getPointSize() - 2, paint);
				}
			}
		}
		canvas.restore();
	}

	private static String label(double v) {
		return v == Math.rint(v) ? Long.toString((long) v) : String.format("%.1f", v);
	}

	@Override
	public void drawLegendShape(Canvas canvas, SimpleSeriesRenderer renderer, float x, float y, int seriesIndex,
			Paint paint) {
		paint.setColor(renderer.getColor());
		canvas.drawLine(x, y, x + getLegendShapeWidth(seriesIndex), y, paint);
	}

	@Override
	public int getLegendShapeWidth(int seriesIndex) {
		return 30;
	}
}
