/*
 * Stand-in for MPAndroidChart (old 1.x API), which no registry serves: only the members the
 * parking screen calls.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;

/** The x labels and the bar sets of a chart. */
public class BarData {
	final ArrayList<String> xVals;
	final ArrayList<BarDataSet> dataSets;

	public BarData(ArrayList<String> xVals, ArrayList<BarDataSet> dataSets) {
		this.xVals = xVals;
		this.dataSets = dataSets;
	}

	public ArrayList<String> getXVals() {
		return xVals;
	}

	/** The value of the bar at an x index in the first set that has one, or NaN. */
	public float getValue(int xIndex) {
		for (BarDataSet set : dataSets)
			for (BarEntry e : set.entries)
				if (e.xIndex == xIndex)
					return e.value;
		return Float.NaN;
	}

	/** The colour of the bar at an x index in the first set that has one. */
	public int getColor(int xIndex) {
		for (BarDataSet set : dataSets)
			for (int i = 0; i < set.entries.size(); i++)
				if (set.entries.get(i).xIndex == xIndex && set.colors.length > 0)
					return set.colors[i % set.colors.length];
		return 0xFF607D8B;
	}

	public float getBarSpacePercent() {
		return dataSets.isEmpty() ? 0 : dataSets.get(0).barSpacePercent;
	}

	public float getMax() {
		float max = 0;
		for (BarDataSet set : dataSets)
			for (BarEntry e : set.entries)
				max = Math.max(max, e.value);
		return max;
	}
}
