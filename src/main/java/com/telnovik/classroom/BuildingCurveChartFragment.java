package com.telnovik.classroom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.telnovik.classroom.net.CallbackOfNetworkOperation;
import com.telnovik.classroom.net.RetrieveData;
import com.telnovik.classroom.utils.JsonParser;
import com.telnovik.classroom.utils.MyXYChart2;
import com.telnovik.classroom.utils.Utils;
import com.telnovik.main.R;
import com.telnovik.main.UsageStatThread;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.achartengine.GraphicalView;

/**
 * The Building related curve chart.
 * 
 */
public class BuildingCurveChartFragment extends SherlockFragment {
	
	/**
	 * Context, building id and user count are static, so they are shared by every instance and
	 * hold the values from the last onCreateView.
	 */
	private View mFragmentView;
	private static Context mContext;
	private static int mBuildingId;
	private static String mUserNumber;
	
	// retrieve data of students stays in the specific building 
	private CallbackOfNetworkOperation task2_cb = new CallbackOfNetworkOperation(){

		@Override
		public void execute() {
			// back up json data into files
			String FILENAME = Utils.getBuildingCode(mBuildingId);
			// The cache file name is the building code plus ".txt", for example a code "ABC" gives
			// "ABC.txt"; JsonParser reads that same file back below.
			FILENAME += ".txt";
			FileOutputStream fos;
			try {
				fos = mContext.openFileOutput(FILENAME, Context.MODE_PRIVATE);
				try {
					fos.write(jsonstring.getBytes());
				} finally {
					fos.close();
				}
			} catch (FileNotFoundException e2) {
				e2.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}	
			
			// Read the data present each minute of current day of the specific building 
			JsonParser.setFilename(FILENAME);
			JsonParser.setBuildingID(mBuildingId);
			JsonParser.read(mContext);
			// On a parse failure the chart is skipped, the frame stays empty and a short message
			// tells the user.
			try {
				JsonParser.parse();
			} catch (RuntimeException e1) {
				e1.printStackTrace();
				Toast.makeText(mContext, R.string.classroom_chart_fail, Toast.LENGTH_LONG).show();
				return ;
			}
			// begin plotting
			long [] x = JsonParser.getX();
			double [] y = JsonParser.getY();				
			MyXYChart2 chart = new MyXYChart2(mBuildingId);
			chart.passPoints(x, y);
			chart.setBeginEnd();
			double ymax = JsonParser.getMaxY();
			chart.setMaxY(ymax);
			GraphicalView mView = chart.createView(mContext);
			FrameLayout fl = (FrameLayout)mFragmentView.findViewById(R.id.frameLayout1);
			fl.addView(mView);
		}
		
		String jsonstring;
		@Override
		public void parseJSON(String str) {
			jsonstring = str;
		}
		
		@Override
		public void onNetworkFailure() {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setMessage(getResources().getString(R.string.classroom_link_fail))
			.setCancelable(false)
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					BuildingCurveChartFragment.this.getActivity().finish();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		// used to pass buidingID to RetrieveData
		@Override
		public Bundle getExtra() {
			Bundle bundle = new Bundle();
			bundle.putInt("BuildingID", mBuildingId);
			return bundle;
		}
		
	};
	
	public static int getBuildingID(){ return mBuildingId; }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
								Bundle savedInstanceState) {
		if (container == null) {
			// We have different layouts, and in one of them this fragment's containing frame doesn't exist.  
			// The fragment may still be created from its saved state, but there is no reason to try to create its view hierarchy because it isn't displayed.  
			// Note this is needed even though we are returning null.
			return null;
		}
		
		Bundle argument = getArguments();
		// A missing "BuildingOrder" falls back to building 0.
		mBuildingId = argument.getInt("BuildingOrder", 0);
		mUserNumber = argument.getString("nUsers");

		
		mContext = this.getActivity();
		
		mFragmentView = inflater.inflate(R.layout.classroom_chart, container, false);
		// usage statistics
		UsageStatThread.setUsageStat(mContext, "T_0_3_4", "1", "");
		RetrieveData task2 = new RetrieveData(mContext);
		// Starts the fetch; task2_cb reads mBuildingId and mContext, so both must be set before
		// this call.
		task2.initBuildingCurveTask(task2_cb);
		// setup the title of image
		TextView tv = (TextView) mFragmentView.findViewById(R.id.textView_diagramtitle1);
		String title = Utils.getBuildingName(mBuildingId);
		title += getResources().getString(R.string.classroom_people_number);
		tv.setText(title);
		// setup the date
		String date = Utils.getDateChinese();
		TextView tv2 = (TextView) mFragmentView.findViewById(R.id.textView_diagramtitle2);
		tv2.setText(date);
		
		TextView tv3  = (TextView) mFragmentView.findViewById(R.id.textView_diagramdetail1);
		title = getResources().getString(R.string.classroom_current_time)+ "\uff1a" + Utils.getCurrentTime() + "\t" + getResources().getString(R.string.classroom_current_time_guess) + "\uff1a " + mUserNumber;
		tv3.setText(title);
		
		return mFragmentView;
	}

}
