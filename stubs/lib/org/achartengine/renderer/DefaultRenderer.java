/* Stand-in for AChartEngine's org.achartengine.renderer.DefaultRenderer (no registry serves AChartEngine). */
package org.achartengine.renderer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import android.graphics.Color;
import android.graphics.Typeface;

/** The settings a whole chart shares: colours, text, margins, grid, and its series renderers. */
public class DefaultRenderer implements Serializable {
	private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();
	private String chartTitle = "";
	private boolean applyBackgroundColor;
	private int backgroundColor = Color.BLACK;
	private int axesColor = Color.LTGRAY;
	private int labelsColor = Color.LTGRAY;
	private float labelsTextSize = 10;
	private int[] margins = { 20, 30, 10, 20 };
	private float pointSize = 3;
	private boolean showGrid;
	private boolean showLegend = true;
	private String typefaceName = "sans_serif";
	private int typefaceStyle = Typeface.NORMAL;
	/** Zoom and pan are gestures of the real library; the stand-in keeps the flags and draws a fixed view. */
	private boolean zoomButtonsVisible;
	private boolean zoomEnabled = true;

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		renderers.add(renderer);
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return renderers.get(index);
	}

	public int getSeriesRendererCount() {
		return renderers.size();
	}

	public String getChartTitle() {
		return chartTitle;
	}

	public void setChartTitle(String title) {
		chartTitle = title;
	}

	public boolean isApplyBackgroundColor() {
		return applyBackgroundColor;
	}

	public void setApplyBackgroundColor(boolean apply) {
		applyBackgroundColor = apply;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public int getAxesColor() {
		return axesColor;
	}

	public void setAxesColor(int color) {
		axesColor = color;
	}

	public int getLabelsColor() {
		return labelsColor;
	}

	public void setLabelsColor(int color) {
		labelsColor = color;
	}

	public float getLabelsTextSize() {
		return labelsTextSize;
	}

	public void setLabelsTextSize(float size) {
		labelsTextSize = size;
	}

	/** Top, left, bottom and right, in pixels. */
	public int[] getMargins() {
		return margins;
	}

	public void setMargins(int[] margins) {
		this.margins = margins;
	}

	public float getPointSize() {
		return pointSize;
	}

	public void setPointSize(float size) {
		pointSize = size;
	}

	public boolean isShowGrid() {
		return showGrid;
	}

	public void setShowGrid(boolean show) {
		showGrid = show;
	}

	public boolean isShowLegend() {
		return showLegend;
	}

	public void setShowLegend(boolean show) {
		showLegend = show;
	}

	public Typeface getTextTypeface() {
		return Typeface.create(typefaceName, typefaceStyle);
	}

	public void setTextTypeface(String name, int style) {
		typefaceName = name;
		typefaceStyle = style;
	}

	public void setZoomButtonsVisible(boolean visible) {
		zoomButtonsVisible = visible;
	}

	public void setZoomEnabled(boolean enabled) {
		zoomEnabled = enabled;
	}
}
