/*
 * Stand-in for MPAndroidChart (old 1.x API), which no registry serves: only the members the
 * parking screen calls.
 */
package com.github.mikephil.charting.utils;

public class YLabels {
	public enum YLabelPosition { BOTH_SIDED }

	YLabelPosition position = YLabelPosition.BOTH_SIDED;
	int labelCount = 6;

	public void setLabelCount(int count) {
		labelCount = count;
	}

	public int getLabelCount() {
		return labelCount;
	}

	public void setPosition(YLabelPosition position) {
		this.position = position;
	}
}
