/*
 * Shows current parking figures and a bar chart of recent history, and opens an administrator
 * login. onCreate and each onResume ask RetrieveData for current data (type 0, handled by cb1),
 * and onCreate also asks for history (type 2, handled by cb2). Each callback parses JSON into
 * ParkData objects, then its execute updates the views, or shows a toast if parsing failed. A
 * successful login (type 1, handled by cb3) stores the credentials that AlterActivity later reads,
 * then starts that screen.
 */
package com.telnovik.smartpark;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.main.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.Legend;
import com.github.mikephil.charting.utils.XLabels;
import com.github.mikephil.charting.utils.YLabels;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParkingMainActivity extends SherlockActivity {

	private Context ctx;
	private TextView totalNum,sNum,xNum,refreshTime,refreshBtn;
	/**
	 * Cleared and refilled by cb2.parseJSON, then read by cb2.execute.
	 */
	private ArrayList<ParkData> hisDatas = new ArrayList<ParkData>();
	/**
	 * A single instance reused for every current-data reply; cb1 overwrites its fields in place.
	 */
	private ParkData currentData = new ParkData();
	private EditText userName,passWord;
	private BarChart mChart;
	private SharedPreferences mSharedPreferences;
	private RetrieveData getData;
	/**
	 * Starts empty, so the first chart has no colors; cb2.execute replaces it with one color per
	 * history entry.
	 */
	private int[] mBarColors = new int[] {};
	/**
	 * Shared between cb2.execute, which fills them, and setData, which wraps them in chart data;
	 * index i in each list matches history entry i.
	 */
	ArrayList<String> xVals = new ArrayList<String>();
	ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
	/**
	 * Shows the loading text while a current-data request is pending; cb1.execute replaces it on
	 * success, and on failure the loading text stays.
	 */
	private void setRefreshing(){
		totalNum.setText(getResources().getString(R.string.loadingstring));
		sNum.setText(getResources().getString(R.string.loadingstring));
		xNum.setText(getResources().getString(R.string.loadingstring));
		refreshTime.setText(getResources().getString(R.string.loadingstring));
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.GreenTheme);
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null){
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setIcon(R.drawable.icon_parking_small);
			actionBar.setTitle(R.string.app_name);
		}
		setContentView(R.layout.activity_main);
		ctx = this;
		mSharedPreferences = ctx.getSharedPreferences("main_smartpark", Context.MODE_PRIVATE);
		totalNum = (TextView) this.findViewById(R.id.total_num);
		sNum = (TextView) this.findViewById(R.id.s_num);
		xNum = (TextView) this.findViewById(R.id.x_num);
		refreshTime = (TextView) this.findViewById(R.id.refresh_time);
		refreshBtn = (TextView) this.findViewById(R.id.refresh);		
		getData = new RetrieveData(ctx);
		// task type 0: current park data
		getData.initTask(0, cb1,null);
		refreshBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRefreshing();
				getData.initTask(0, cb1,null);
			}			
		});
		// The chart is created with empty data before the history request, so mChart is already
		// set when the handler refreshes it.
		createBarChat();
		getHistoryData();
	}
	/**
	 * Created while the activity is constructed, so it is bound to that thread's looper.
	 * refreshBarChart therefore runs there whichever thread calls cb2.execute. The message content
	 * is ignored.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			refreshBarChart();
		}
	};
	//获得最近6次的停车数据
	private void getHistoryData(){
		String[] params = new String[]{"-1","6"};
		// task type 2: park history
		getData.initTask(2, cb2,params);
	}
	//create bar chart
	private void createBarChat(){
		mChart = (BarChart) findViewById(R.id.chart1);		
		mChart.setDrawYValues(true);
		mChart.setDrawValueAboveBar(true);
		mChart.setDescription("");
		mChart.setMaxVisibleValueCount(60);
		mChart.set3DEnabled(false);
		mChart.setDrawUnitsInChart(false);
		mChart.setPinchZoom(false);
		mChart.setUnit(" %");
		mChart.setDrawGridBackground(false);
		mChart.setDrawHorizontalGrid(true);
		mChart.setDrawVerticalGrid(false);
		mChart.setValueTextSize(10);//设置图标字体大小
		mChart.setDrawBorder(false);
		XLabels xl = mChart.getXLabels();
		xl.setAdjustXLabels(true);
		xl.setPosition(XLabels.XLabelPosition.BOTTOM);
		xl.setCenterXLabelText(true);
		xl.setSpaceBetweenLabels(3);//可以调节两个xlabel的间隔
		YLabels yl = mChart.getYLabels();
		yl.setLabelCount(8);
		yl.setPosition(YLabels.YLabelPosition.BOTH_SIDED);
		setData();

		Legend l = mChart.getLegend();
		l.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
		l.setFormSize(8f);
		l.setXEntrySpace(4f);
	}
	private void setData() {

		// A new data set is built from the lists on every call, so changes to xVals, yVals1 and
		// mBarColors appear only after setData runs again.
		BarDataSet set1 = new BarDataSet(yVals1, "DataSet");
		set1.setBarSpacePercent(35f);
		set1.setColors(mBarColors);
		ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
		dataSets.add(set1);
		BarData data = new BarData(xVals, dataSets);

		mChart.setData(data);
	}
	private void refreshBarChart(){
		setData();
		mChart.invalidate();
		mChart.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Simulates a refresh click, so each return to this screen shows the loading text and
		// requests current data again.
		refreshBtn.performClick();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.parking_administrator, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_settings:
			// The login layout is inflated anew each time; userName and passWord point to the
			// latest dialog's fields, and cb3 reads them after the reply.
			LinearLayout linear = (LinearLayout) getLayoutInflater().inflate(R.layout.login_layout, null);
			userName = (EditText) linear.findViewById(R.id.user_name);
			passWord = (EditText) linear.findViewById(R.id.password);
			// Prefilled from the last successful login, or empty if there was none.
			userName.setText(mSharedPreferences.getString("userName", ""));
			passWord.setText(mSharedPreferences.getString("passWord", ""));
			new AlertDialog.Builder(ctx).setTitle("管理员登陆").setView(linear).setPositiveButton("确定",  
					new DialogInterface.OnClickListener() {  
						@Override  
						public void onClick(DialogInterface dialog, int which) {
							String[] params = new String[]{
									userName.getEditableText().toString(),
									passWord.getEditableText().toString()
							};
							// task type 1: login
							getData.initTask(1, cb3, params);
						}  
					}).setNegativeButton("取消", null).show();  
			return super.onOptionsItemSelected(item);
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	private CallbackOfNetworkOperation cb1 = new CallbackOfNetworkOperation(){
		private boolean parsed;

		@Override
		public void parseJSON(String json, Context ctx, int dataType) {
			parsed = false;
			try {
				JSONObject jo = new JSONObject(json);
				// A missing key or non-numeric text throws and leaves parsed false, so execute
				// shows the failure toast; fields set before the throw stay changed in
				// currentData.
				currentData.setRTime(jo.getString("rTime"));
				currentData.setZCheWei(jo.getString("zCheWei"));
				currentData.setSCheWei(jo.getString("sCheWei"));
				currentData.setXCheWei(jo.getString("xCheWei"));
				// The S figure shown is sCheWei minus the reply's sCheNum: 120 and 45 give 75,
				// displayed as "75/120".
				currentData.setSCheNum(String.valueOf(
						Integer.parseInt(currentData.getSCheWei())-Integer.parseInt(jo.getString("sCheNum"))));
				currentData.setXCheNum(String.valueOf(
						Integer.parseInt(currentData.getXCheWei())-Integer.parseInt(jo.getString("xCheNum"))));
				parsed = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public Bundle getExtra() {
			return null;
		}

		@Override
		public void execute() {
			if(!parsed){
				onNetworkFailure();
				return;
			}
			totalNum.setText(currentData.getZCheWei());
			sNum.setText(currentData.getSCheNum()+"/"+currentData.getSCheWei());
			xNum.setText(currentData.getXCheNum()+"/"+currentData.getXCheWei());
			refreshTime.setText(currentData.getRTime());
		}

		@Override
		public void onNetworkFailure() {
			Toast.makeText(ctx, getResources().getString(R.string.get_currentdata_fail), Toast.LENGTH_SHORT).show();
		}

	};
	private CallbackOfNetworkOperation cb2 = new CallbackOfNetworkOperation(){
		private boolean parsed;

		@Override
		public void parseJSON(String json, Context ctx, int dataType) {
			parsed = false;
			try {
				JSONObject jo = new JSONObject(json);
				// A reply without a "data" array throws before hisDatas is cleared, so the old
				// list is kept; a throw inside the loop leaves a partial list.
				JSONArray jsonArray = (JSONArray) jo.get("data");
				hisDatas.clear();
				for(int i = 0;i<jsonArray.length();i++){
					JSONObject jj = (JSONObject) jsonArray.get(i);
					ParkData h = new ParkData();
					h.setId(jj.getString("id"));
					h.setRTime(jj.getString("rTime"));
					h.setSCheWei(jj.getString("sCheWei"));
					h.setXCheWei(jj.getString("xCheWei"));
					h.setSCheNum(String.valueOf(
							Integer.parseInt(h.getSCheWei())-Integer.parseInt(jj.getString("sCheNum"))));
					h.setXCheNum(String.valueOf(
							Integer.parseInt(h.getXCheWei())-Integer.parseInt(jj.getString("xCheNum"))));
					hisDatas.add(h);
				}
				parsed = true;
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}

		@Override
		public Bundle getExtra() {
			return null;
		}

		@Override
		public void execute() {
			if(!parsed){
				onNetworkFailure();
				return;
			}
			xVals.clear();
			yVals1.clear();
			mBarColors = new int[hisDatas.size()];
			for(int i=0;i<hisDatas.size();i++){
				ParkData h = hisDatas.get(i);
				// Characters 11 to 15 of rTime label each bar; an rTime shorter than 16 characters
				// throws here, outside parseJSON's try.
				xVals.add(h.getRTime().substring(11, 16));
				// Totals across both areas, for example capacity 50+70=120 and derived figure
				// 30+45=75.
				float zcw = Integer.parseInt(h.getSCheWei())+Integer.parseInt(h.getXCheWei());
				float zcn = Integer.parseInt(h.getSCheNum())+Integer.parseInt(h.getXCheNum());
				yVals1.add(new BarEntry((int)(zcn),i));
				// per is zcn as a percentage of zcw: 75/120 gives 62.5, so the bar is yellow.
				// Below 27 is red, and 70 or more is green. If zcw is 0, per is NaN or infinite
				// and the bar is green, unless zcn is negative.
				float per = (zcn)/zcw*100;
				if(per<(float)27.0)mBarColors[i]=getResources().getColor(R.color.red);
				else if(per<(float)70.0)mBarColors[i] = getResources().getColor(R.color.yellow);
				else mBarColors[i]=getResources().getColor(R.color.green);
			}
			handler.sendEmptyMessage(0);
		}

		@Override
		public void onNetworkFailure() {
			Toast.makeText(ctx, getResources().getString(R.string.get_historydata_fail), Toast.LENGTH_SHORT).show();
		}
	};
	private CallbackOfNetworkOperation cb3 = new CallbackOfNetworkOperation(){
		private String result;

		@Override
		public void parseJSON(String json, Context ctx, int dataType) {
			try{
				JSONObject jo = new JSONObject(json);
				// As in AlterActivity, an unparseable reply becomes "1" and counts as an
				// authentication failure.
				result = jo.getString("error");
			}
			catch(Exception e){
				e.printStackTrace();
				result = "1";
			}
		}

		@Override
		public Bundle getExtra() {
			return null;
		}

		@Override
		public void execute() {
			if(result.equals("0")){
				// Credentials are saved only after a "0" reply, taken from the dialog's current
				// text; AlterActivity then sends the saved user name.
				mSharedPreferences.edit().putString("userName", userName.getEditableText().toString()).commit();
				mSharedPreferences.edit().putString("passWord", passWord.getEditableText().toString()).commit();
				Intent intent = new Intent();
				intent.setClass(ctx, AlterActivity.class);
				startActivity(intent);
			}
			else Toast.makeText(ctx, getResources().getString(R.string.authentication_fail), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onNetworkFailure() {
			Toast.makeText(ctx, getResources().getString(R.string.login_fail), Toast.LENGTH_SHORT).show();
		}
	};
}
