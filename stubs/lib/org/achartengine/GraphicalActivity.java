/* Stand-in for AChartEngine's org.achartengine.GraphicalActivity (no registry serves AChartEngine). */
package org.achartengine;

import android.app.Activity;
import android.os.Bundle;

import org.achartengine.chart.AbstractChart;

/** Shows the chart that ChartFactory put in its Intent. */
public class GraphicalActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new GraphicalView(this, (AbstractChart) getIntent().getSerializableExtra(ChartFactory.CHART)));
	}
}
