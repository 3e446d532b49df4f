/*
 * Shows one building's occupancy curve for the day. onCreate reads the building and the estimated
 * current user count from the intent, starts the download and fills in the title texts. When the
 * response arrives, the callback saves it to a private file, has JsonParser read and parse that
 * file, and draws the resulting points with MyXYChart2 into the frame layout. A network failure
 * shows a dialog that closes the activity.
 */
package com.telnovik.classroom.old;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnovik.classroom.net.CallbackOfNetworkOperation;
import com.telnovik.classroom.net.RetrieveData;
import com.telnovik.classroom.utils.JsonParser;
import com.telnovik.classroom.utils.MyXYChart2;
import com.telnovik.classroom.utils.Utils;
import com.telnovik.main.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.achartengine.GraphicalView;

/**
 * Activity to display historical Online data
 *
 */
public class CurveChartActivity extends Activity {

	/**
	 * Static, so the value is shared by every instance and can be read through getBuildingID
	 * without a reference to the activity.
	 */
	private static int buildingID;
	private static String nUsers;
	private Activity act;
	private Context ctx;

	public static int getBuildingID() {
		return buildingID;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		// Must be set before initBuildingCurveTask below, which asks task2_cb.getExtra for it at
		// once; a missing extra gives building 0.
		buildingID = i.getIntExtra("BuildingOrder", 0);
		nUsers = i.getStringExtra("nUsers");
		act = this;
		ctx = this;
		setContentView(R.layout.classroom_chart);
		RetrieveData data = new RetrieveData(ctx);
		data.initBuildingCurveTask(task2_cb);

		// format title info
		TextView tv = (TextView) act.findViewById(R.id.textView_diagramtitle1);
		String title = Utils.getBuildingName(buildingID);
		title += "教室人数";
		tv.setText(title);

		String date = Utils.getDateChinese();
		tv = (TextView) act.findViewById(R.id.textView_diagramtitle2);
		tv.setText(date);

		tv = (TextView) act.findViewById(R.id.textView_diagramdetail1);
		title = "当前时间：" + Utils.getCurrentTime() + "\t当前人数(估计)： " + nUsers;
		tv.setText(title);
	}

	private CallbackOfNetworkOperation task2_cb = new CallbackOfNetworkOperation() {
		String jsonstring;

		@Override
		public void execute() {
			String FILENAME = Utils.getBuildingCode(buildingID);
			FILENAME += ".txt";
			FileOutputStream fos;
			try {
				// The name is the building code plus .txt, so each building keeps one file that is
				// replaced on every download.
				fos = ctx.openFileOutput(FILENAME, Context.MODE_PRIVATE);
				try {
					fos.write(jsonstring.getBytes());
				} finally {
					fos.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// These steps still run if the write above failed, since those exceptions are only
			// printed.
			JsonParser.setFilename(FILENAME);
			JsonParser.setBuildingID(buildingID);
			JsonParser.read(ctx);

			// A parse failure leaves the chart frame empty and shows a short message to the user.
			try {
				JsonParser.parse();
			} catch (RuntimeException e) {
				e.printStackTrace();
				Toast.makeText(ctx, "数据解析失败，请稍后重试", Toast.LENGTH_LONG).show();
				return;
			}

			long[] x;
			double[] y;

			x = JsonParser.getX();
			y = JsonParser.getY();

			MyXYChart2 chart = new MyXYChart2(buildingID);
			chart.passPoints(x, y);
			chart.setBeginEnd();

			double ymax = JsonParser.getMaxY();
			chart.setMaxY(ymax);

			GraphicalView mView = chart.createView(ctx);

			FrameLayout fl = (FrameLayout) act
					.findViewById(R.id.frameLayout1);
			fl.addView(mView);
		}

		@Override
		public void parseJSON(String s) {
			this.jsonstring = s;
		}

		@Override
		public void onNetworkFailure() {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			// Not cancelable, so the only way out is the OK button, which finishes the activity.
			builder.setMessage("连接错误。请重新检查网络是否连接，然后重试")
					.setCancelable(false)
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							CurveChartActivity.this
									.finish();
						}
					});
			final AlertDialog alert = builder.create();
			alert.show();
		}

		@Override
		public Bundle getExtra() {
			// Supplies the key BuildingID that RetrieveData.initBuildingCurveTask reads to build
			// the request URL.
			Bundle b = new Bundle();
			b.putInt("BuildingID", buildingID);
			return b;
		}
	};
}
