/* Stand-in for AChartEngine's org.achartengine.model.XYMultipleSeriesDataset (no registry serves AChartEngine). */
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The series of one chart. */
public class XYMultipleSeriesDataset implements Serializable {
	private final List<XYSeries> series = new ArrayList<XYSeries>();

	public synchronized void addSeries(XYSeries s) {
		series.add(s);
	}

	public synchronized int getSeriesCount() {
		return series.size();
	}

	public synchronized XYSeries getSeriesAt(int index) {
		return series.get(index);
	}
}
