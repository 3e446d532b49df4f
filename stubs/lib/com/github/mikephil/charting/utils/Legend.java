/*
 * Stand-in for MPAndroidChart (old 1.x API), which no registry serves: only the members the
 * parking screen calls.
 */
package com.github.mikephil.charting.utils;

public class Legend {
	public enum LegendPosition { BELOW_CHART_LEFT }

	LegendPosition position = LegendPosition.BELOW_CHART_LEFT;
	float formSize = 8f;
	float xEntrySpace = 6f;

	public void setPosition(LegendPosition position) {
		this.position = position;
	}

	public void setFormSize(float size) {
		formSize = size;
	}

	public void setXEntrySpace(float space) {
		xEntrySpace = space;
	}
}
