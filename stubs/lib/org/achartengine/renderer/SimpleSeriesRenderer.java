/* Stand-in for AChartEngine's org.achartengine.renderer.SimpleSeriesRenderer (no registry serves AChartEngine). */
package org.achartengine.renderer;

import java.io.Serializable;

import android.graphics.Color;
import android.graphics.Paint;

/** How one series is drawn: its colour and whether its values are written beside the points. */
public class SimpleSeriesRenderer implements Serializable {
	private int color = Color.BLUE;
	private boolean displayChartValues;
	private float chartValuesTextSize = 10;
	private Paint.Align chartValuesTextAlign = Paint.Align.CENTER;

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public boolean isDisplayChartValues() {
		return displayChartValues;
	}

	public void setDisplayChartValues(boolean display) {
		displayChartValues = display;
	}

	public float getChartValuesTextSize() {
		return chartValuesTextSize;
	}

	public void setChartValuesTextSize(float size) {
		chartValuesTextSize = size;
	}

	public Paint.Align getChartValuesTextAlign() {
		return chartValuesTextAlign;
	}

	public void setChartValuesTextAlign(Paint.Align align) {
		chartValuesTextAlign = align;
	}
}
