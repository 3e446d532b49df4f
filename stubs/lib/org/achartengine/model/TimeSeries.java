/* Stand-in for AChartEngine's org.achartengine.model.TimeSeries (no registry serves AChartEngine). */
package org.achartengine.model;

import java.util.Date;

/** A series whose x values are moments in time, kept as milliseconds. */
public class TimeSeries extends XYSeries {

	public TimeSeries(String title) {
		super(title);
	}

	public void add(Date x, double y) {
		add(x.getTime(), y);
	}
}
