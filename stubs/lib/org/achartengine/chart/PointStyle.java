/* Stand-in for AChartEngine's org.achartengine.chart.PointStyle (no registry serves AChartEngine). */
package org.achartengine.chart;

/** How the points of a series are marked. */
public enum PointStyle {
	CIRCLE, POINT
}
