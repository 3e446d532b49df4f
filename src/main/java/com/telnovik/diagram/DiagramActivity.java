/*
 * Shows the diagram layout and requests a building's usage history over HTTP through
 * RetrieveData_Usage. Once the download and parsing succeed, the callback builds a Diagram from
 * the value and time arrays and starts the chart intent from execute2.
 */
package com.telnovik.diagram;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.telnovik.configuration.URLConfigClass;
import com.telnovik.main.R;

public class DiagramActivity extends Activity {
	/**
	 * Set in onCreate before the download starts; the callback reads it later to build the chart.
	 */
	private static Context ctx;

	/**
	 * action runs only after the download parsed to a non-empty time array.
	 */
	final MyCB cb = new MyCB() {
		@Override
		public void action(int y_points[], long x_time[]) {
			Diagram diagram = new Diagram(y_points, x_time);
			Intent intent = diagram.execute2(ctx);
			startActivity(intent);
		}

		public void setTable() {

		};
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ctx = this;

		setContentView(R.layout.classroom_diagram);

		// Used when the launching intent carries no buildingName extra.
		String buildingName = "6Jiao";
		Intent intent = getIntent();
		if (intent.hasExtra("buildingName"))
			buildingName = intent.getExtras().getString("buildingName");

		// The building name is URL encoded before it is appended and the time stamp is fixed.
		String url = URLConfigClass.CLASSROOM_ONLINE_HIST + "?buildingName="
				+ Uri.encode(buildingName) + "&timeStamp=2012-01-03%2008:00";

		(new RetrieveData_Usage()).download(url, cb);
	}

}
