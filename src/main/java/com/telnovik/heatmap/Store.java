package com.telnovik.heatmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The heat points of one snapshot for HeatMap1: the list it draws (also its lock), the largest
 * count that scales the drawing, and the point added last.
 */
public class Store {

	/** Asks a view to redraw; isChange means the points' range changed. */
	public interface OnRedrawListener {
		void onReqRedraw(boolean isChange);
	}

	// synchronized: HeatMap1 clears it on the UI thread while its drawing thread walks it
	private final List<Heatpoint> heat = Collections.synchronizedList(new ArrayList<Heatpoint>());
	private int max;
	private Heatpoint newPoint;

	public List<Heatpoint> getHeat() {
		return heat;
	}

	public int getMax() {
		return max;
	}

	public Heatpoint getNewPoint() {
		return newPoint;
	}

	public void addHeatPoint(int x, int y, int value) {
		Heatpoint h = new Heatpoint(x, y, value);
		synchronized (heat) {
			heat.add(h);
			max = Math.max(max, value);
			newPoint = h;
		}
	}
}
