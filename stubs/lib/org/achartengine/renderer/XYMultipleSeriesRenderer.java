/* Stand-in for AChartEngine's org.achartengine.renderer.XYMultipleSeriesRenderer (no registry serves AChartEngine). */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * The settings of an XY chart: axis ranges (NaN = taken from the data), titles, label counts,
 * alignment and colours.
 */
public class XYMultipleSeriesRenderer extends DefaultRenderer {
	private String xTitle = "";
	private String yTitle = "";
	private float axisTitleTextSize = 12;
	private double xMin = Double.NaN, xMax = Double.NaN, yMin = Double.NaN, yMax = Double.NaN;
	private int xLabels = 5;
	private int yLabels = 5;
	private Paint.Align xLabelsAlign = Paint.Align.CENTER;
	private Paint.Align yLabelsAlign = Paint.Align.CENTER;
	private int xLabelsColor = Color.LTGRAY;
	private int yLabelsColor = Color.LTGRAY;
	private int gridColor = Color.argb(75, 200, 200, 200);
	private int marginsColor = Color.TRANSPARENT;
	/** Pan and zoom are gestures of the real library; the stand-in keeps them and draws a fixed view. */
	private double[] panLimits, zoomLimits;
	private boolean panX = true, panY = true, zoomX = true, zoomY = true;

	public String getXTitle() {
		return xTitle;
	}

	public void setXTitle(String title) {
		xTitle = title;
	}

	public String getYTitle() {
		return yTitle;
	}

	public void setYTitle(String title) {
		yTitle = title;
	}

	public float getAxisTitleTextSize() {
		return axisTitleTextSize;
	}

	public void setAxisTitleTextSize(float size) {
		axisTitleTextSize = size;
	}

	public double getXAxisMin() {
		return xMin;
	}

	public void setXAxisMin(double min) {
		xMin = min;
	}

	public double getXAxisMax() {
		return xMax;
	}

	public void setXAxisMax(double max) {
		xMax = max;
	}

	public double getYAxisMin() {
		return yMin;
	}

	public void setYAxisMin(double min) {
		yMin = min;
	}

	public double getYAxisMax() {
		return yMax;
	}

	public void setYAxisMax(double max) {
		yMax = max;
	}

	public int getXLabels() {
		return xLabels;
	}

	public void setXLabels(int n) {
		xLabels = n;
	}

	public int getYLabels() {
		return yLabels;
	}

	public void setYLabels(int n) {
		yLabels = n;
	}

	public Paint.Align getXLabelsAlign() {
		return xLabelsAlign;
	}

	public void setXLabelsAlign(Paint.Align align) {
		xLabelsAlign = align;
	}

	public Paint.Align getYLabelsAlign() {
		return yLabelsAlign;
	}

	public void setYLabelsAlign(Paint.Align align) {
		yLabelsAlign = align;
	}

	public int getXLabelsColor() {
		return xLabelsColor;
	}

	public void setXLabelsColor(int color) {
		xLabelsColor = color;
	}

	public int getYLabelsColor(int scale) {
		return yLabelsColor;
	}

	/** One y scale only: the scale index is not used. */
	public void setYLabelsColor(int scale, int color) {
		yLabelsColor = color;
	}

	public int getGridColor() {
		return gridColor;
	}

	public void setGridColor(int color) {
		gridColor = color;
	}

	public int getMarginsColor() {
		return marginsColor;
	}

	public void setMarginsColor(int color) {
		marginsColor = color;
	}

	public void setPanLimits(double[] limits) {
		panLimits = limits;
	}

	public void setZoomLimits(double[] limits) {
		zoomLimits = limits;
	}

	public void setPanEnabled(boolean x, boolean y) {
		panX = x;
		panY = y;
	}

	public void setZoomEnabled(boolean x, boolean y) {
		zoomX = x;
		zoomY = y;
	}
}
