/* Stand-in for AChartEngine's org.achartengine.chart.AbstractChart (no registry serves AChartEngine). */
package org.achartengine.chart;

import java.io.Serializable;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.renderer.SimpleSeriesRenderer;

/** A chart that draws itself into a rectangle of a canvas. */
public abstract class AbstractChart implements Serializable {

	public abstract void draw(Canvas canvas, int left, int top, int width, int height, Paint paint);

	public abstract void drawLegendShape(Canvas canvas, SimpleSeriesRenderer renderer, float x, float y,
			int seriesIndex, Paint paint);

	public abstract int getLegendShapeWidth(int seriesIndex);
}
