/* Stand-in for AChartEngine's org.achartengine.renderer.XYSeriesRenderer (no registry serves AChartEngine). */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/** How one XY series is drawn: line width, point marks and the fill below the line. */
public class XYSeriesRenderer extends SimpleSeriesRenderer {
	private PointStyle pointStyle = PointStyle.POINT;
	private boolean fillPoints;
	private float lineWidth = 1;
	private boolean fillBelowLine;
	private int fillBelowLineColor;

	public PointStyle getPointStyle() {
		return pointStyle;
	}

	public void setPointStyle(PointStyle style) {
		pointStyle = style;
	}

	public boolean isFillPoints() {
		return fillPoints;
	}

	public void setFillPoints(boolean fill) {
		fillPoints = fill;
	}

	public float getLineWidth() {
		return lineWidth;
	}

	public void setLineWidth(float width) {
		lineWidth = width;
	}

	public boolean isFillBelowLine() {
		return fillBelowLine;
	}

	public void setFillBelowLine(boolean fill) {
		fillBelowLine = fill;
	}

	public int getFillBelowLineColor() {
		return fillBelowLineColor;
	}

	public void setFillBelowLineColor(int color) {
		fillBelowLineColor = color;
	}
}
