/* Stand-in for AChartEngine's org.achartengine.GraphicalView (no registry serves AChartEngine). */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.chart.AbstractChart;

/** A view that draws one chart over its whole area. */
public class GraphicalView extends View {
	private final AbstractChart chart;
	private final Paint paint = new Paint();

	public GraphicalView(Context context, AbstractChart chart) {
		super(context);
		this.chart = chart;
	}

	public AbstractChart getChart() {
		return chart;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		chart.draw(canvas, 0, 0, getWidth(), getHeight(), paint);
	}
}
