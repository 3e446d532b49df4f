/*
 * Stand-in for MPAndroidChart (old 1.x API), which no registry serves: only the members the
 * parking screen calls.
 */
package com.github.mikephil.charting.utils;

public class XLabels {
	public enum XLabelPosition { BOTTOM }

	XLabelPosition position = XLabelPosition.BOTTOM;
	boolean adjust;
	boolean center;
	int spaceBetweenLabels = 1;

	public void setAdjustXLabels(boolean adjust) {
		this.adjust = adjust;
	}

	public void setPosition(XLabelPosition position) {
		this.position = position;
	}

	public void setCenterXLabelText(boolean center) {
		this.center = center;
	}

	public void setSpaceBetweenLabels(int characters) {
		spaceBetweenLabels = characters;
	}
}
