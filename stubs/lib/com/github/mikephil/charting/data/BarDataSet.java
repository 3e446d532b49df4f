/*
 * Stand-in for MPAndroidChart (old 1.x API), which no registry serves: only the members the
 * parking screen calls.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;

/** A labelled set of bars with their colours (cycled) and the gap between bars. */
public class BarDataSet {
	final ArrayList<BarEntry> entries;
	final String label;
	float barSpacePercent = 15f;
	int[] colors = new int[] { 0xFF607D8B };

	public BarDataSet(ArrayList<BarEntry> entries, String label) {
		this.entries = entries;
		this.label = label;
	}

	public void setBarSpacePercent(float percent) {
		barSpacePercent = percent;
	}

	public void setColors(int[] colors) {
		this.colors = colors;
	}
}
