/*
 * Shows a bus route on an AMap map, with station markers, live bus markers and the user's own
 * position. onCreate draws the route line and station markers, then starts a background Wi-Fi
 * locating thread whose result comes back through mHandler on the UI thread. If that locating
 * fails, the map's own location layer takes over, fed by activate and onLocationChanged. Live
 * buses are refreshed by an alarm that rearms itself: onResume registers AlarmReceiver and fires
 * the first broadcast at once, each broadcast starts a RetrieveData task with task1_cb and sets
 * the next alarm five seconds later, and onStop cancels it. The overflow popup jumps to the user's
 * position, the nearest station, or a station picked in BusStationInfoActivity.
 */
package com.telnovik.bus;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.format.Time;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMap.InfoWindowAdapter;
import com.amap.api.maps.AMap.OnMapClickListener;
import com.amap.api.maps.AMap.OnMarkerClickListener;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.customizedui.CustomizedAlertDialog;
import com.telnovik.location.GetLocationFromWifi;
import com.telnovik.main.R;
import com.telnovik.main.UsageStatThread;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the map's location source, info window adapter and marker and map click listener, so
 * all of these map callbacks come back to this activity.
 */
public class BusRealTimeLocalActivity extends SherlockFragmentActivity
		implements LocationSource, AMapLocationListener, InfoWindowAdapter,OnMarkerClickListener, OnMapClickListener{

	/**
	 * Request code for BusStationInfoActivity; onActivityResult only acts on results that carry
	 * it.
	 */
	public static final int BUSSTATIONINFO_ACTIVITY_RESULT_REQUEST_CODE=0;
	
	/**
	 * Non-null only between onResume and onStop; onResume registers a new receiver only when this
	 * is null, so onStop must reset it.
	 */
	private AlarmReceiver alarmReceiver;
	/**
	 * The same action string builds the alarm intent and the receiver's filter, so the two must
	 * match for refreshes to arrive.
	 */
	private String receiverString="com.telnovik.bus.alarmReceiver";
	/**
	 * Created once in onCreate and reused both to set and to cancel the alarm; AlarmManager.cancel
	 * only removes alarms whose PendingIntent matches.
	 */
	private PendingIntent pendingIntent;
	
	private Handler mHandler = null;
	private Context ctx;
	/**
	 * Message code that GetLocationThread sets and handleMessage checks.
	 */
	private static int GET_LOCATION_FROM_WIFI = 1;
	private AMap aMap;
	private LocationSource.OnLocationChangedListener mListener;
	private LocationManagerProxy mAMapLocationManager;
	private MapView mapView;
	/**
	 * Bus markers from the latest refresh, removed and replaced as a whole on each response; slots
	 * can stay null when parsing stops early.
	 */
	private Marker [] buslocation;
	/**
	 * Station markers in the order addMarker adds them, skipping names equal to "x";
	 * getNearestStationIdx and onActivityResult index into this list, not into STATION_NAME.
	 */
	private ArrayList<Marker> stationMarklist;
	/**
	 * Starts true, turns false when Wi-Fi locating reports failure and true again on success;
	 * getNearestStationIdx uses it to choose between the map's position and currentLocation.
	 */
	private boolean mCampusWiFiLocatingAvailable = true;
	/**
	 * Latitude at index 0 and longitude at index 1 of the last successful Wi-Fi result.
	 */
	private double [] currentLocation=new double[2]; 
	/**
	 * Last marker whose info window this activity opened, so a map click can close it.
	 */
	private Marker currentMarker;
	/**
	 * Star marker of the last Wi-Fi result; when it exists, getNearestStationIdx knows
	 * currentLocation holds a position.
	 */
	private Marker myPositionMarker;
	private Dialog popupDialog;
	private Boolean popupState=false;
	/**
	 * Stays 0 until the first position arrives, then becomes 1, so only later positions move the
	 * camera and the first leaves the view set in onCreate.
	 */
	private int locationTime;
	
	//定时刷新公交位置的回调，定时广播在onResume中设置
	private CallbackOfNetworkOperation task1_cb=new CallbackOfNetworkOperation(){
		// Turns a JSON array of bus objects, each with Direction, Longitude and Latitude as
		// strings, into rotated arrow markers. Old markers are removed first so buses from the
		// previous refresh don't linger.
		@Override
		public void parseJSON(String result, Context ctx) {
			try{
				JSONArray jArray=new JSONArray(result);
				// Each refresh drops the last JSON element, so an array of N entries yields N-1
				// bus markers. The array is sized again on every response, so the count may change
				// between refreshes.
				if(buslocation==null){
					// Math.max keeps the size at 0 for an empty array; a negative length would
					// throw.
					buslocation=new Marker[Math.max(jArray.length()-1,0)];//最后一项不显示
				}
				else{
					// The removal skips null slots, which are left when an earlier response threw
					// partway through the loop.
					for(int i=0;i<buslocation.length;i++){
						if(buslocation[i]!=null){
							buslocation[i].remove();
						}
					}
					buslocation=new Marker[Math.max(jArray.length()-1,0)];
				}
				for(int i=0;i<jArray.length()-1;i++){
					JSONObject jo=(JSONObject)jArray.get(i);
					Matrix matrix=new Matrix();
					// Direction must be a whole number of degrees; postRotate turns the arrow
					// clockwise by that much, so "90" is a quarter turn, while "45.5" throws
					// NumberFormatException and ends the loop.
					int rotate=Integer.parseInt(jo.getString("Direction"));
					matrix.postRotate(rotate);
					Bitmap originbBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.map_jiantou_small);
					// The rotated bitmap is built with filtering on, and its bounds grow to hold
					// the turned image.
					Bitmap rotateBitmap=Bitmap.createBitmap(originbBitmap, 0, 0, originbBitmap.getWidth(), originbBitmap.getHeight(),matrix,true);
					Double longtitude=Double.parseDouble(jo.getString("Longitude"));
					Double latitude=Double.parseDouble(jo.getString("Latitude"));
					// Buses are numbered from 1 in the title, so slot 0 shows as "第 1 辆车".
					buslocation[i]=aMap.addMarker(new MarkerOptions().title("第 "+(i+1)+" 辆车").position(new LatLng(latitude, longtitude)).icon(BitmapDescriptorFactory.fromBitmap(rotateBitmap)));
				}
			}catch(JSONException e){
				// A malformed element stops the loop; markers already added stay on the map and
				// the remaining slots stay null.
				e.printStackTrace();
			}catch(NumberFormatException e){
				e.printStackTrace();
			}
		}
		// Writes the local time of the call into the update label; %k pads the hour with a space,
		// e.g. " 9:05:07".
		@Override
		public void execute(){
			//显示数据更新时间
			Time time=new Time(Time.getCurrentTimezone());
			time.setToNow();
			TextView tv=(TextView)findViewById(R.id.bus_updateTime);
			tv.setText(getResources().getString(R.string.UpdateTime)+time.format("%k:%M:%S"));		
		}
		@Override
		public Bundle getExtra() {
			return null;
		}
		@Override
		public void onNetworkFailure() {
			
		}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getSupportMenuInflater().inflate(R.menu.general_menu_more, menu);
		return true;
	}
	
	/**
	 * Home closes the activity; the more item toggles the popup, building a new one when none
	 * exists or when the old one is hidden.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean returnValue=true;
	    // Handle item selection
	    switch (item.getItemId()) {
	    
	    case android.R.id.home:
        	this.finish();
            break;
        case R.id.general_menu_more:
        	if(popupDialog!=null){
        		if(!popupDialog.isShowing()){
        			showPop();
        		}
        		else{
        			popupDialog.dismiss();
        		}
        	}
        	else{
        		showPop();
        	}
        	break;
	    default:
	    	returnValue= super.onOptionsItemSelected(item);
	    }
	    return returnValue;
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// MapView needs the activity lifecycle calls passed on to it; onPause, onResume and
		// onSaveInstanceState do the same.
		mapView.onDestroy();
	}

	@Override
	protected void onPause(){
		super.onPause();
		mapView.onPause();
		// Stops AMap location updates and clears mListener while the activity is not in front.
		deactivate();

	}

	@Override
	protected void onStop(){
		Log.v(this.getClass().toString(),"on stop called");
		super.onStop();
		unregisterReceiver(alarmReceiver);
		// Reset so that onResume registers a fresh receiver.
		alarmReceiver=null;
		AlarmManager am = (AlarmManager) this.getSystemService(ALARM_SERVICE);
		// Cancels the pending refresh, so buses stop updating while the activity is stopped;
		// onResume sets the alarm again.
		am.cancel(pendingIntent);
	}
	
	

	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstance){
		super.onCreate(savedInstance);
		
		// The theme is set before setContentView so the layout inflates with it.
		if(DeviceDetection.IS_DEVICE_SAMSUNG){
			setTheme(R.style.GreenThemeSamsung);
		}
		else{
			setTheme(R.style.GreenTheme);
		}
		
		ctx=this;
		setContentView(R.layout.bus_mapview_new);
		stationMarklist=new ArrayList<Marker>();
		// Collects every coordinate pair so the route line can be drawn in one call.
		ArrayList<LatLng> polypoints=new ArrayList<LatLng>();
		locationTime=0;
		//强制显示溢出菜单按钮
		if(Build.VERSION.SDK_INT>=11){
			Log.v("WifiAuth", "系统SDK版本高于honeycomb");
			try{
				ViewConfiguration config = ViewConfiguration.get(this);   
				// sHasPermanentMenuKey is a private field of ViewConfiguration; setting it to
				// false makes the action bar show its overflow button even when a hardware menu
				// key exists. Any reflection failure is ignored and the default stays.
				Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");                    
				if(menuKeyField != null)
				{ 
					menuKeyField.setAccessible(true);                    
					menuKeyField.setBoolean(config, false);                
				}
			}catch(Exception e){}
		}
		else{
			Log.v("WifiAuth", "系统SDK版本低于honeycomb");
		}
    	ActionBar  actionBar=getSupportActionBar();
        if(actionBar!=null){
        	actionBar.setDisplayHomeAsUpEnabled(true);
        	actionBar.setDisplayShowTitleEnabled(true);
        	actionBar.setTitle(getResources().getString(R.string.bus));
        	actionBar.setIcon(R.drawable.icon_bus_small);
        }
		// Created on the UI thread, so results posted by GetLocationThread are handled there and
		// can touch views and the map.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Drops results that arrive once the activity has started finishing.
				if (BusRealTimeLocalActivity.this.isFinishing()) {
					return;
				}

				if (msg.what == GET_LOCATION_FROM_WIFI) {
					Button btn = (Button) findViewById(R.id.my_pos_btn_amapview);
					// Re-enables the locate button, which was disabled while the thread ran.
					btn.setEnabled(true);

					Bundle indexData = msg.getData();
					String retCode = indexData.getString("retCode");
					// Splits retCode at its last underscore: for "no_wifi_FAILED" the status is
					// "FAILED" and the description "no_wifi".
					int index = retCode.lastIndexOf('_');
					String ret_code = retCode.substring(index + 1);
					String ret_des = retCode.substring(0, index);
					Log.d("MainActivity", "[MapviewActivity] retCode: "+ ret_des + " " + ret_code);

					if(ret_code.equalsIgnoreCase("FAILED") || ret_code.equalsIgnoreCase("FAILURE")) {
						// On failure the map's location layer takes over, with positions arriving
						// through activate and onLocationChanged; its built-in button stays hidden
						// because the layout's own button handles locating.
						mCampusWiFiLocatingAvailable = false;
						askUserToOpenGPS();
						
						aMap.setMyLocationEnabled(true); 
						aMap.getUiSettings().setMyLocationButtonEnabled(false);
						
						// When the map has no position yet, this result shows no toast and moves
						// nothing.
						Location current = aMap.getMyLocation();
						if(current != null) {
							Toast.makeText(getApplicationContext(),getResources().getString(R.string.bus_getposition_success),Toast.LENGTH_SHORT).show();
							
							//设置地图中心为我的位置
							if(locationTime==0){
								locationTime+=1;
							}
							else{
								aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(current.getLatitude(),current.getLongitude()), 15));
							}
						}

						

					} else {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.bus_getposition_success), Toast.LENGTH_SHORT).show();
						// After a Wi-Fi fix, the map's own location layer is turned off so that
						// only the star marker shows the position. Each successful fix replaces
						// the earlier star marker.
						aMap.setMyLocationEnabled(false);
						mCampusWiFiLocatingAvailable = true;

						// The bundle carries lat and lng as decimal strings; they are kept in
						// currentLocation for getNearestStationIdx.
						currentLocation[0]=Double.valueOf(indexData.getString("lat"));
						currentLocation[1]=Double.valueOf(indexData.getString("lng"));
						Log.v("BusMapNew", "lat "+currentLocation[0]+" lng "+currentLocation[1]);
						if(myPositionMarker!=null){
							myPositionMarker.remove();
						}
						// The snippet joins the building name and floor from the bundle with label
						// strings.
						Marker myposition=aMap.addMarker(new MarkerOptions().position(new LatLng(currentLocation[0],currentLocation[1])).title(getResources().getString(R.string.bus_my_position))
								.snippet(getResources().getString(R.string.bus_building)+indexData.getString("building_name")+getResources().getString(R.string.bus_floor)+
										indexData.getString("building_floor")).icon(BitmapDescriptorFactory.fromResource(R.drawable.star)));
						myPositionMarker=myposition;
						//设置marker可见
						myposition.showInfoWindow();
						//让地图移到我的位置
						if(locationTime==0){
							locationTime+=1;
						}
						else{
							aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation[0],currentLocation[1]), 15));
						}
					}
				}
			}
		};
		
		mapView = (MapView) findViewById(R.id.bus_map_new);
		// mapView.onCreate must run before init reads the map from it.
		mapView.onCreate(savedInstance);
		init();
		//设置定位的资源
		aMap.setLocationSource(this);
		// The route line passes through every coordinate pair, including points whose name is "x"
		// and so get no station marker.
		for(int i=0;i<STATION_LAT.length;i++){
			LatLng latlng=new LatLng(STATION_LAT[i], STATION_LNG[i]);
			polypoints.add(latlng);
		}
		//添加线路
		aMap.addPolyline(new PolylineOptions().addAll(polypoints).color(Color.GRAY).width(8));
		//添加站点标注
		addMarker();
		//自定义标记点图文
		aMap.setInfoWindowAdapter(this);
		//设置点击事件
		aMap.setOnMarkerClickListener(this);
		aMap.setOnMapClickListener(this);
		// Opens on a fixed center at zoom 15 before any position is known; locationTime keeps the
		// first result from moving the view away.
		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.002253,116.327844), 15));
		
		// Hides the map's location button; the layout's button runs Wi-Fi locating instead.
		aMap.getUiSettings().setMyLocationButtonEnabled(false);
		//如果点击我的位置
		Button myPosBtn = (Button) findViewById(R.id.my_pos_btn_amapview);
		myPosBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stays disabled until handleMessage gets this thread's result, so taps can't
				// start overlapping lookups.
				v.setEnabled(false);
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.bus_get_myposition), Toast.LENGTH_SHORT).show();
				
				GetLocationThread getLocationThread = new GetLocationThread(BusRealTimeLocalActivity.this, BusRealTimeLocalActivity.this.mHandler);
				getLocationThread.start();
				
			}
		});
		Button myPosButton=(Button)findViewById(R.id.my_pos_btn_amapview);
		// Locating also starts once on open, with the button disabled the same way as after a tap.
		myPosButton.setEnabled(false);
		GetLocationThread getLocationThread = new GetLocationThread(BusRealTimeLocalActivity.this, BusRealTimeLocalActivity.this.mHandler);
		getLocationThread.start();
		Toast.makeText(getApplicationContext(), getResources().getString(R.string.bus_positioning), Toast.LENGTH_SHORT).show();
		//设置自动刷新地图的定时广播
		
		Intent intent=new Intent(receiverString);
		pendingIntent=PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

	}
	
		/**
		 * 初始化AMap对象
		 */
		private void init() {
			// Reads the map only once, so later calls keep the same AMap instance.
			if (aMap == null) {
				aMap = mapView.getMap();
			}
		}

		@Override
		protected void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			mapView.onSaveInstanceState(outState);
		}

		@Override
		protected void onResume() {
			super.onResume();
	        mapView.onResume();
			if(alarmReceiver==null){
				alarmReceiver=new AlarmReceiver();
				registerReceiver(alarmReceiver, new IntentFilter(receiverString));
			}
			AlarmManager am=(AlarmManager)this.getSystemService(ALARM_SERVICE);
			// Fires the first refresh at once; each broadcast then sets the next one.
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), pendingIntent);
			
			
		}
		
		
		/**
		 * 实现激活定位
		 */
		@Override
		public void activate(LocationSource.OnLocationChangedListener listener) {
			Log.v("BusMapNew", "activate()");
			mListener = listener;
			// Builds the location manager only when none exists, so repeated activate calls don't
			// add more update requests. Updates come from the network provider with a minimum
			// interval of 60 s and a minimum distance of 10 m.
			if (mAMapLocationManager == null) {
				mAMapLocationManager = LocationManagerProxy.getInstance(this);
				mAMapLocationManager.requestLocationUpdates(LocationProviderProxy.AMapNetwork, 60*1000, 10,this);
			}
		}

		/**
		 * 实现停止定位
		 */
		@Override
		public void deactivate() {
			Log.v("BusMapNew", "deactivate()");
			mListener = null;
			if (mAMapLocationManager != null) {
				mAMapLocationManager.removeUpdates(this);
				// Removes the callbacks and destroys the manager; nulling the field lets the next
				// activate build a new one.
				mAMapLocationManager.destory();
			}
			mAMapLocationManager = null;
		}
		
		//给站点添加mark
		public static String [] STATION_NAME;
		/**
		 * Route points in drawing order; STATION_LAT[i] and STATION_LNG[i] form point i, and
		 * STATION_NAME[i] names it, so the three arrays are read with the same index.
		 */
		private final static double[] STATION_LAT={39.99989, 39.999767,39.999906,40.000042,39.997453,39.997541,39.997652,39.998063,39.998082,39.998141,
			39.99740,39.997453,39.997560,39.997564,39.997605,39.997677,39.997761,39.997905,40.000017,40.001369,40.001373,40.003757,40.006765,
			40.006654,40.009086,40.010043,40.010146,40.012233,40.012012,40.010516,40.009357,40.009246,40.008577,40.006000,40.005680,40.003514,
			40.003132,40.002549,40.002355,40.001119,40.000831,40.000206,39.999915};
		private final static double[] STATION_LNG={116.316032,116.316268,116.318865,116.321869,116.322024,116.323172,116.323980,116.326783,116.327166,116.328365,
			116.328470,116.330774,116.331798,116.332710,116.333110,116.335068,116.335301,116.335382,116.335285,116.335216,
			116.334411,116.334320,116.334180,116.330397,116.330301,116.330210,116.333010,116.330699,116.326620,116.325043,
			116.325193,116.323837,116.323832,116.323966,116.318414,116.318586,116.318763,116.318827,116.318693,116.318457,
			116.318468,116.318843,116.318870};
		
		private void addMarker(){
			// Loaded here, so getNearestStationIdx relies on addMarker having run first.
			STATION_NAME=getResources().getStringArray(R.array.bus_station_names);
			for(int i =0;i<STATION_NAME.length;i++){
				// Names equal to "x" mark points with no stop: names {A, x, B} give two markers,
				// for points 0 and 2, at list indices 0 and 1.
				if(!STATION_NAME[i].equals("x")){
				//因为 STATION_NAME的元素与STATION_LAT数组元素并不是一一对应
				Marker mark=aMap.addMarker(new MarkerOptions().position(new LatLng(STATION_LAT[i], STATION_LNG[i])).title(this.getResources().getString(R.string.bus_station))
						.snippet(STATION_NAME[i]).icon(BitmapDescriptorFactory.fromResource(R.drawable.bus_station_marker)));
				stationMarklist.add(mark);
				Log.v("bus", "lat "+STATION_LAT[i]+" lng "+STATION_LNG[i]);
				}
			}
		}
		
		/**
		 * 定位成功后回调函数
		 */
		@Override
		public void onLocationChanged(AMapLocation aLocation) {
			
			// Passes AMap positions to the map's listener only while activated; after deactivate
			// mListener is null and positions are dropped.
			if (mListener != null) {
				mListener.onLocationChanged(aLocation);
			}
		}

		@Override
		public void onLocationChanged(Location location) {
			
			Log.v("BusMapNew", "onLocationChanged(location)");
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		
		
		@Override
		public View getInfoContents(Marker marker) {
			Log.v("BusMapView", "infocontents");
			View infoContent=getLayoutInflater().inflate(R.layout.custom_info_contents, null);
			render(marker,infoContent);
			return infoContent;
		}

		/**
		 * Both info window callbacks fill their layout through render, so each layout must contain
		 * title and snippet TextViews.
		 */
		@Override
		public View getInfoWindow(Marker marker) {
			Log.v("BusMapView", "infowindow");
			View infoWindow=getLayoutInflater().inflate(R.layout.custom_info_window, null);
			render(marker, infoWindow);
			return infoWindow;
		}
		
		public void render(Marker marker,View view){
			String title=marker.getTitle();
			TextView titleUi=((TextView)view.findViewById(R.id.title));
			// A null title clears the text, while a null snippet hides its view instead.
			if(title!=null){
				SpannableString titleText=new SpannableString(title);
				titleText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, titleText.length(), 0);
				titleUi.setTextSize(15);
				titleUi.setText(titleText);
			}
			else{
				titleUi.setText("");
			}
			String snippet=marker.getSnippet();
			TextView snippetUi=((TextView)view.findViewById(R.id.snippet));
			if(snippet!=null){
				SpannableString snippetText=new SpannableString(snippet);
				snippetText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, snippetText.length(), 0);
				snippetUi.setTextSize(15);
				snippetUi.setText(snippetText);
			}
			else{
				snippetUi.setVisibility(View.GONE);
			}
		}

		@Override
		public boolean onMarkerClick(Marker marker) {
			Log.v("BusMapNew", "onMarkerClick");
			UsageStatThread.setUsageStat(ctx, "T_0_8_6", "1", "");
			marker.showInfoWindow();
			currentMarker=marker;
			// Returning true marks the click as handled, which is why the info window is opened
			// here.
			return true;
		}

		@Override
		public void onMapClick(LatLng point) {
			// Only the last window opened through this activity is hidden; currentMarker keeps its
			// value afterwards.
			if(currentMarker!=null){
				currentMarker.hideInfoWindow();
			}
		}
		/**
		 * Set by getView each time a row is bound.
		 */
		private ViewHolder holder;
		/**
		 * Feeds plain strings into the popup list, one row per entry, and reuses row views through
		 * a ViewHolder tag.
		 */
		class mSimpleAdapter extends BaseAdapter{
			Context mContext;
			LayoutInflater mInflater;
			List<String> mData;
			int count;
			
			public mSimpleAdapter(Context context,List<String> detailList){
				this.mContext=context;
				this.mData=detailList;
				mInflater=(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			
			@Override
			public int getCount() {
				return mData.size();
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// New rows are inflated and tagged with a holder; recycled rows take theirs from
				// the tag, so findViewById runs once per row view.
				if(convertView==null){
					convertView=mInflater.inflate(R.layout.main_popup_listitem, null);
					if(convertView==null){
						System.out.print("s");
					}
					holder=new ViewHolder();
					holder.itemName=(TextView)convertView.findViewById(R.id.itemname);
					convertView.setTag(holder);
				}
				else{
					holder=(ViewHolder)convertView.getTag();
				}
				holder.itemName.setText(mData.get(position).toString());
				return convertView;
			}
		}
		
		/**
		 * Prompts only when the GPS provider is off; the positive button opens the system location
		 * settings and the negative one just closes the dialog.
		 */
		private void  askUserToOpenGPS() {
			LocationManager locationManager=(LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
			if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				//弹出Dialog
				final CustomizedAlertDialog dialog=new CustomizedAlertDialog(this);
				dialog.setTitle(getResources().getString(R.string.bus_improve_precision)).setMessage(getResources().getString(R.string.bus_gps_hint));
				dialog.setPositiveButton(getResources().getString(R.string.bus_gps_setting), new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent=new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
						dialog.dismiss();
					}
				});
				dialog.setNegativeButton(getResources().getString(R.string.bus_gps_pass), new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.create_2();
				// Avoids showing the dialog on an activity that is already finishing.
				if(!isFinishing()){
					dialog.show();

				}
			}
		}
		
		
		class ViewHolder{
			TextView itemName;
		}
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			// The index from BusStationInfoActivity is used as a stationMarklist position, counted
			// over named stations only; a missing extra gives 0, the first station.
			if(requestCode==BUSSTATIONINFO_ACTIVITY_RESULT_REQUEST_CODE){
				if(resultCode!=RESULT_CANCELED){
					if(data!=null){
						int busStationIdx=data.getIntExtra("clicked_station_index", 0);
						aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(stationMarklist.get(busStationIdx).getPosition(), 15));
						currentMarker=stationMarklist.get(busStationIdx);
						currentMarker.showInfoWindow();
					}
				}
			}
		}
		
		/**
		 * 描述：返回距离当前坐标最近的站点的index，该index是 stationMarklist中的index  
		 */
		private int getNearestStationIdx(){
			// When several stations are equally near, the last one counted wins, because the
			// comparison uses <=. The result is -1 when no named station exists or no position
			// is known: measured from the map's own fix once campus Wi-Fi locating has failed,
			// else from the last Wi-Fi fix (the star marker).
			Location current=mCampusWiFiLocatingAvailable?null:aMap.getMyLocation();
			if(current==null&&myPositionMarker==null){
				return -1;
			}
			// When the map has no position, the star marker exists, so currentLocation holds the
			// last Wi-Fi result.
			double lat=current!=null?current.getLatitude():currentLocation[0];
			double lng=current!=null?current.getLongitude():currentLocation[1];
			int nearestId=-1;
			double shortestDistance=Double.MAX_VALUE;
			int id=-1;
			for(int i=0;i<STATION_NAME.length;i++){
				if(!STATION_NAME[i].equals("x")){
					// id counts named stations only, the same way addMarker fills stationMarklist,
					// so nearestId indexes that list.
					id++;
					double lat_diff=Double.valueOf(STATION_LAT[i])-lat;
					double lng_diff=Double.valueOf(STATION_LNG[i])-lng;
					// Squared difference in degrees, with no square root since only the order
					// matters: offsets 0.003 and 0.004 give 0.000025.
					double distance=lat_diff*lat_diff+lng_diff*lng_diff;
					if(distance<=shortestDistance){
						shortestDistance=distance;
						nearestId=id;
					}
				}
			}
			return nearestId;
		}
		
		/**
		 * 定位线程
		 */
		class GetLocationThread extends Thread {

			private Handler mHandler = null;
			private BusRealTimeLocalActivity mContext = null;

			public GetLocationThread(BusRealTimeLocalActivity mapviewActivity, Handler handler) {
				mContext = mapviewActivity;
				mHandler = handler;
			}

			/**
			 * Runs the Wi-Fi lookup off the UI thread and posts its Bundle to the handler tagged
			 * GET_LOCATION_FROM_WIFI; handleMessage reads retCode, lat, lng, building_name and
			 * building_floor from it.
			 */
			public void run() {
				GetLocationFromWifi getLocation = new GetLocationFromWifi(mContext);
				Bundle indexData = getLocation.main();

				Message msg=Message.obtain();
				msg.setData(indexData);
				msg.what = GET_LOCATION_FROM_WIFI;
				mHandler.sendMessage(msg);

				super.run();
			}
		}
		
		/**
		 * Builds a new popup on each call and stores it in popupDialog, which the item handlers
		 * and onOptionsItemSelected use to close it.
		 */
		private void showPop(){
			View view=((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
					inflate(R.layout.main_popup_dialog, null);
			
			ListView listView=(ListView)view.findViewById(R.id.main_popup_listview);
			ArrayList<String> dataArray=new ArrayList<String>();
			// Row order sets the positions the click handler switches on: 0 my position, 1 nearest
			// station, 2 station info, 3 data source.
			dataArray.add(getResources().getString(R.string.bus_my_position));
			dataArray.add(getResources().getString(R.string.bus_nearest_station));
			dataArray.add(getResources().getString(R.string.bus_station_info));
			dataArray.add("数据来源");
			listView.setAdapter(new mSimpleAdapter(BusRealTimeLocalActivity.this,dataArray));
			AdapterView.OnItemClickListener listener=new AdapterView.OnItemClickListener() {

				@SuppressLint("ShowToast")
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					switch(position){
					case 0://我的位置
						UsageStatThread.setUsageStat(ctx, "T_0_8_2", "1", "");
						Button myLocationButton=(Button)BusRealTimeLocalActivity.this.findViewById(R.id.my_pos_btn_amapview);
						// Runs the locate button's own listener, so this takes the same Wi-Fi
						// locating path.
						myLocationButton.performClick();
						popupDialog.dismiss();
						break;
					case 1://最近的站
						UsageStatThread.setUsageStat(ctx, "T_0_8_1", "1", "");
						// While no position is known yet, no station is picked.
						int nearestIdx=getNearestStationIdx();
						if(nearestIdx>=0){
							aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(stationMarklist.get(nearestIdx).getPosition(), 15));
							currentMarker=stationMarklist.get(nearestIdx);
							currentMarker.showInfoWindow();
						}
						popupDialog.dismiss();
						break;
					case 2://站点信息
						UsageStatThread.setUsageStat(ctx, "T_0_8_7", "1", "");
						Intent intent=new Intent(getApplicationContext(),BusStationInfoActivity.class);
						// The result comes back to onActivityResult under this request code.
						startActivityForResult(intent, BUSSTATIONINFO_ACTIVITY_RESULT_REQUEST_CODE);
						popupDialog.dismiss();
						break;
					case 3:
						// Shows a fixed text dialog naming the data source.
						final CustomizedAlertDialog dialog=new CustomizedAlertDialog(BusRealTimeLocalActivity.this);
						dialog.setTitle("数据来源");
						dialog.setMessage("接待服务中心 工业工程系 摇摇公交 ");
						dialog.setPositiveButton("确定", new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						dialog.create_2();
						dialog.show();
						popupDialog.dismiss();
						break;
					default:
					}
				}
				
			};
			listView.setOnItemClickListener(listener);
			popupDialog=new Dialog(this);
			popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
			// Clears the dim so the map stays fully visible behind the popup.
			popupDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			popupDialog.setContentView(view);
			popupDialog.setCanceledOnTouchOutside(true);
			TypedValue tv = new TypedValue();
			ActionBar maActionBar=getSupportActionBar();
			// Starts from the action bar's current height; when the theme defines actionBarSize,
			// that value in pixels is used instead.
			int actionBarHeight = maActionBar.getHeight();
			if (this.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			{
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
			}
			WindowManager.LayoutParams wmlp=popupDialog.getWindow().getAttributes();
			// Anchors the popup at the top right, 12 px in from the right edge and just below the
			// action bar.
			wmlp.gravity=Gravity.RIGHT|Gravity.TOP;
			wmlp.x+=12;
			wmlp.y+=actionBarHeight;
			popupDialog.getWindow().setAttributes(wmlp); 
			popupDialog.show();
		}
		/**
		 * Each broadcast starts one RetrieveData task with task1_cb and sets the next alarm five
		 * seconds later, so refreshes go on until onStop cancels the pending alarm.
		 */
		private class AlarmReceiver extends BroadcastReceiver
		{
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.v("bus","receiver中收到定时消息");
				RetrieveData task1=new RetrieveData(BusRealTimeLocalActivity.this);
				task1.initTopListTask(task1_cb);
				AlarmManager am=(AlarmManager)BusRealTimeLocalActivity.this.getSystemService(ALARM_SERVICE);
				// ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and can wake
				// the device to deliver the broadcast.
				am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+5*1000, pendingIntent);

			}
		}

}
