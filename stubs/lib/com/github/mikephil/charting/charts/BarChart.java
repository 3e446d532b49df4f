/*
 * Stand-in for MPAndroidChart (old 1.x API), which no registry serves: only the members the
 * parking screen calls.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.utils.Legend;
import com.github.mikephil.charting.utils.XLabels;
import com.github.mikephil.charting.utils.YLabels;

/** Draws the bars it is given, each in its colour, with the x labels below and the values above. */
public class BarChart extends View {

	private BarData data;
	private final XLabels xLabels = new XLabels();
	private final YLabels yLabels = new YLabels();
	private final Legend legend = new Legend();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean drawYValues = true;
	private boolean horizontalGrid = true;
	private String unit = "";
	private float valueTextSize = 10f;

	public BarChart(Context context) {
		super(context);
	}

	public BarChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setData(BarData data) {
		this.data = data;
		invalidate();
	}

	public XLabels getXLabels() {
		return xLabels;
	}

	public YLabels getYLabels() {
		return yLabels;
	}

	public Legend getLegend() {
		return legend;
	}

	public void setDrawYValues(boolean draw) {
		drawYValues = draw;
	}

	public void setDrawValueAboveBar(boolean above) {
	}

	public void setDescription(String description) {
	}

	public void setMaxVisibleValueCount(int count) {
	}

	public void set3DEnabled(boolean enabled) {
	}

	public void setDrawUnitsInChart(boolean draw) {
	}

	public void setPinchZoom(boolean enabled) {
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public void setDrawGridBackground(boolean draw) {
	}

	public void setDrawHorizontalGrid(boolean draw) {
		horizontalGrid = draw;
	}

	public void setDrawVerticalGrid(boolean draw) {
	}

	public void setValueTextSize(float size) {
		valueTextSize = size;
	}

	public void setDrawBorder(boolean draw) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (data == null || data.getXVals().isEmpty())
			return;
		float density = getResources().getDisplayMetrics().density;
		float text = valueTextSize * density;
		float left = 4 * density, top = text * 2, bottom = getHeight() - text * 2, width = getWidth() - 2 * left;
		float max = data.getMax() <= 0 ? 1 : data.getMax();
		paint.setTextSize(text);
		paint.setTextAlign(Paint.Align.CENTER);
		if (horizontalGrid) {
			paint.setColor(Color.LTGRAY);
			for (int i = 0; i <= yLabels.getLabelCount(); i++) {
				float y = bottom - (bottom - top) * i / yLabels.getLabelCount();
				canvas.drawLine(left, y, left + width, y, paint);
			}
		}
		int n = data.getXVals().size();
		float slot = width / n, bar = slot * (1 - data.getBarSpacePercent() / 100f);
		for (int i = 0; i < n; i++) {
			float cx = left + slot * i + slot / 2;
			float value = data.getValue(i);
			if (!Float.isNaN(value)) {
				float y = bottom - (bottom - top) * value / max;
				paint.setColor(data.getColor(i));
				canvas.drawRect(cx - bar / 2, y, cx + bar / 2, bottom, paint);
				if (drawYValues) {
					paint.setColor(Color.DKGRAY);
					canvas.drawText((int) value + unit, cx, y - text / 3, paint);
				}
			}
			paint.setColor(Color.DKGRAY);
			canvas.drawText(data.getXVals().get(i), cx, bottom + text * 1.2f, paint);
		}
	}
}
