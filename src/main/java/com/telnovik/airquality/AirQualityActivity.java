/*
 * Shows a map of air-quality readings next to the user's position, using the AMap map library. On
 * create, a worker thread asks for a Wi-Fi location and posts the result to mHandler. The handler
 * either drops a star marker or falls back to the map's own location layer. An alarm broadcast is
 * armed on each resume and cancelled on stop; it starts a fetch whose reply reaches the same
 * handler as a JSON "data" array, drawn at once as outdoor markers, while the menu toggles
 * indoor-box markers from that array. A marker click opens a custom info window, and a map click
 * hides it.
 */
package com.telnovik.airquality;

import com.telnovik.configuration.URLConfigClass;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.customizedui.CustomizedAlertDialog;
import com.telnovik.location.GetLocationFromWifi;
import com.telnovik.main.R;
import com.telnovik.main.UsageStatThread;
import com.telnovik.utils.FetchData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirQualityActivity extends SherlockFragmentActivity implements LocationSource,
		AMapLocationListener,AMap.InfoWindowAdapter,AMap.OnMarkerClickListener, AMap.OnMapClickListener {
	private String TAG = AirQualityActivity.class.getName();
	private Handler mHandler = null;
	/**
	 * The what codes of messages posted to mHandler: 1 carries GetLocationThread's location
	 * bundle, 2 the air-quality fetch started by AlarmReceiver.
	 */
	private int GET_LOCATION_FROM_WIFI = 1;
	private int GET_AIR_QUALITY = 2;
	private MapView mapView;
	private AMap aMap;
	private String[] jsonKey1 = {"pm2_5", "area", "quality",
			"pos", "time_point", "pm2_5_24h", "position_name", "aqi"};
    /**
     * Latitude at index 0, longitude at index 1, filled only by a successful location result.
     */
    private double currentLocation[] = new double[2];
    private float currentZoom ;
    /**
     * The last marker the user clicked, kept so onMapClick can hide its info window.
     */
    private Marker currentMarker;
	private LocationManagerProxy mAMapLocationManager;
	private LocationSource.OnLocationChangedListener mListener;
	/**
	 * Toggled by the indoor menu item; when true, pimiMarkers are meant to be on the map.
	 */
	private boolean showPiMi = false;
	/**
	 * The newest "data" array from the fetch, and null until one parses; show_marker reads every
	 * entry from it.
	 */
	private JSONArray pmDataArray;
	private AlarmReceiver alarmReceiver;
	/**
	 * Stays 0 until the first location result arrives. That result only bumps it to 1 and leaves
	 * the camera on the onCreate start view; later results animate the camera.
	 */
	private int locationTime;
	/**
	 * The same action is used by the PendingIntent's Intent and by the receiver's IntentFilter,
	 * which is how the alarm reaches AlarmReceiver.
	 */
	private String receiverString = "com.telnovik.airquality.alarmReceiver";
	private PendingIntent pendingIntent;
	/**
	 * 20*60*1000 = 1,200,000 ms, so fetches after the first come 20 minutes apart.
	 */
	private int cycle_interval = 20*60*1000;
	private ArrayList<Marker> pimiMarkers;
	/**
	 * Emptied and refilled on every successful fetch, so only one set of outdoor markers is on the
	 * map.
	 */
	private ArrayList<Marker> outdoorMarkers = new ArrayList<Marker>();

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		getSupportMenuInflater().inflate(R.menu.airquality_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.air_quality_indoor:
			UsageStatThread.setUsageStat(getApplicationContext(), "T_0_18_2", "1", "");
			// Turning the item on with no data yet draws nothing now, and the next fetch draws
			// only outdoor markers, so the item must be toggled again to see indoor ones.
			showPiMi = !showPiMi;
			//删除所有室内空气盒子Marker 或者重新插入
			if (showPiMi) {
				if (pmDataArray != null) {
					show_marker(true);
				}
			}
			else {
				for(int i = 0;i < pimiMarkers.size();i++){
					pimiMarkers.get(i).remove();
				}
			}
			break;
		case R.id.air_quality_declare:
			UsageStatThread.setUsageStat(getApplicationContext(), "T_0_18_1", "1", "");
			// Declared final so the button's listener can dismiss this same dialog.
			final CustomizedAlertDialog alertDialog = new CustomizedAlertDialog(this);
			alertDialog.setTitle(getResources().getString(R.string.aqi_DataResourse));
			alertDialog.setMessage(getResources().getString(R.string.aqi_DataMessage));
			alertDialog.setPositiveButton(getResources().getString(R.string.optin_yes), new
					View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
				}
			});
			alertDialog.create_2();
			alertDialog.show();
			break;
		default:
			return super.onOptionsItemSelected(menuItem);
		}
		return true;

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		// Releases the AMap location manager so no location updates arrive while paused; a later
		// activate builds a new one.
		deactivate();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the registration in onResume: the first resume after a stop registers a
		// receiver and each resume re-arms the alarm, and stopping undoes both so no fetch starts
		// while the screen is not visible.
		unregisterReceiver(alarmReceiver);
		alarmReceiver = null;
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.cancel(pendingIntent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		// The theme is chosen before setContentView so the inflated layout picks it up.
		if (DeviceDetection.IS_DEVICE_SAMSUNG) {
            setTheme(R.style.GreenThemeSamsung);
        }
        else {
            setTheme(R.style.GreenTheme);
        }

		setContentView(R.layout.bus_mapview_new);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(R.string.airquality);
			actionBar.setIcon(R.drawable.icon_air_small);
		}
		//从其他线程传回获取的定位信息以及空气质量数据的结果
		mHandler = new Handler() {
			// The handler is built on the main thread, so marker, camera and toast work from both
			// worker results runs here rather than on the workers.
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Results can arrive after the user has left; returning here keeps them away from
				// a finishing activity's views.
				if (AirQualityActivity.this.isFinishing()) {
					return;
				}
				if (msg.what == GET_LOCATION_FROM_WIFI){
					Button mypos_btn = (Button) findViewById(R.id.my_pos_btn_amapview);
					mypos_btn.setEnabled(true);
					Bundle data = msg.getData();
					String retCode = data.getString("retCode");
					// retCode must hold an underscore: the text after the last one is the status
					// and the text before it is the description, so "abc_FAILED" gives status
					// "FAILED" and description "abc".
					int index = retCode.lastIndexOf('_');
					String ret_code = retCode.substring(index+1);
					String ret_des = retCode.substring(0, index);
					Log.d("MainActivity", "[MapviewActivity] retCode: "+ ret_des +" "+ ret_code);
					// On failure the map's own location layer is switched on, which makes AMap
					// call activate(); if the map already has a location, it is used as the
					// position instead of a star marker.
					if(ret_code.equalsIgnoreCase("FAILED")||ret_code.equalsIgnoreCase("FAILURE")){
						//定位失败时提醒用户打开GPS，并改用地图自带的定位层
						askUserToOpenGPS();
						aMap.setMyLocationEnabled(true);//设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位
						aMap.getUiSettings().setMyLocationButtonEnabled(false);//设置默认定位按钮是否显示，非必需设置。
						Location current = aMap.getMyLocation();
						if(current!=null){
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.bus_getposition_success), Toast.LENGTH_SHORT).show();
							if(locationTime==0){
								locationTime++;
							} else {
								aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
										new LatLng(current.getLatitude(), current.getLongitude()), currentZoom));
							}
						}
						return;
					} else {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.bus_getposition_success), Toast.LENGTH_SHORT).show();
					}
					// On success the AMap layer is hidden so the star marker alone shows the
					// position.
					aMap.setMyLocationEnabled(false);
					currentLocation[0] = Double.valueOf(data.getString("lat"));
					currentLocation[1] = Double.valueOf(data.getString("lng"));
					Log.v(TAG, "lat "+currentLocation[0]+" lng "+currentLocation[1]);
					Marker myposition = aMap.addMarker(new MarkerOptions().
							position(new LatLng(currentLocation[0], currentLocation[1])).
							title(getResources().getString(R.string.bus_my_position)).
							snippet(getResources().getString(R.string.bus_building)+data.getString("building_name")+getResources().getString(R.string.bus_floor) +
									data.getString("building_floor")).
							icon(BitmapDescriptorFactory.fromResource(R.drawable.star)));
					myposition.showInfoWindow();
					if(locationTime==0){
						locationTime++;
					} else {
						// The zoom of 15 is closer than the currentZoom used for the start view
						// and the fallback.
						aMap.animateCamera(CameraUpdateFactory.newLatLngZoom( 
								new LatLng(currentLocation[0],currentLocation[1]), 15));
					}
				} else if(msg.what == GET_AIR_QUALITY){
					Bundle data = msg.getData();
					String result = data.getString("result");
					try {
						JSONObject jsonObject = new JSONObject(result);
						// If the reply does not parse or has no "data", the catch leaves the
						// previous array and markers in place; otherwise the old outdoor markers
						// are removed before the new ones are drawn.
						pmDataArray = (JSONArray) jsonObject.get("data");
						//添加Marker
						for (Marker m : outdoorMarkers) {
							m.remove();
						}
						outdoorMarkers.clear();
						show_marker(false);
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
		};
		// The starting zoom, also reused when the fallback location moves the camera.
		currentZoom = (float) 11.712092;
		mapView = (MapView) findViewById(R.id.bus_map_new);
		mapView.onCreate(savedInstance);
		// aMap must be set before any of the listener and camera calls below.
		init();
		// Making this activity the location source means enabling the location layer drives
		// activate and deactivate here.
		aMap.setLocationSource(this);// 设置定位监听
		aMap.setInfoWindowAdapter(this);
		aMap.setOnMarkerClickListener(this);
		aMap.setOnMapClickListener(this);
		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom( 
				new LatLng(39.954525,116.379206), currentZoom));//设置显示的地图空间 					
		aMap.getUiSettings().setMyLocationButtonEnabled(false);//设置默认定位按钮是否显示，非必需设置。

		//开始定位
        GetLocationThread thread = new GetLocationThread(this, mHandler);
        // The thread posts exactly one message, with what set to GET_LOCATION_FROM_WIFI.
        thread.start();   
        pimiMarkers = new ArrayList<Marker>();
		//准备定时获取空气质量数据的闹钟广播
		Intent intent = new Intent(receiverString);
		// onResume, AlarmReceiver and onStop all use this one PendingIntent, so each set replaces
		// the pending alarm and onStop's cancel matches it.
		pendingIntent = 
				PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		//在onResume的时候加载
		Toast.makeText(getApplicationContext(), getResources().getString(R.string.aqi_loading), Toast.LENGTH_SHORT).show();
	}
	
	private void init() {
		// Fetches the map only once; later calls keep the same instance.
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
		// The receiver is registered only when the field is null, which onStop restores, so a
		// resume does not register a second copy.
		if (alarmReceiver == null) {
			alarmReceiver = new AlarmReceiver();
			this.registerReceiver(alarmReceiver, new IntentFilter(receiverString));
		}
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		// The alarm time is the current elapsed time, so a fetch fires right away on every resume,
		// and the receiver then re-arms it.
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), pendingIntent);
	}	

	/*
	 * 当activity处于onPause()状态时，定位源会被释放停止定位。
	 */

	/**
	 * 激活定位
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		Log.v(TAG, "activate()");
		mListener = listener;
		// The null check stops a repeated activate from requesting updates twice; deactivate
		// clears the field so the next activate starts fresh.
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy.getInstance(this);
			/*
			 * 第一个参数是定位provider，第二个参数是时间间隔（毫秒），第三个参数距离间隔单位是米，第四个参数是定位监听者
			 */
			mAMapLocationManager.requestLocationUpdates(LocationProviderProxy.AMapNetwork, 60 * 1000, 10, this);
		}
	}

	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		Log.v(TAG, "deactivate()");
		mListener = null;
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destory();
		}
		mAMapLocationManager = null;

	}

	@Override
	public void onLocationChanged(Location location) {
		// Only logs; AMap fixes arrive through the AMapLocation overload below.
		Log.v(TAG, "onLocationChanged(location)");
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

	/**
	 * 定位成功后回调函数
	 */
	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		// Fixes are passed to the map only while it is active; after deactivate, mListener is null
		// and late fixes are dropped.
		if (mListener != null) {
			mListener.onLocationChanged(aLocation);
		}

	}

	@Override
	public View getInfoContents(Marker marker) {
		Log.v(TAG, "infocontents");
		// Both info callbacks inflate their own layout and fill the same title and snippet ids
		// through render.
		View infocontent = getLayoutInflater().inflate(R.layout.custom_info_contents, null);
		render(marker, infocontent);
		return infocontent;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		Log.v(TAG, "infowindow");
		View infowindow = getLayoutInflater().inflate(R.layout.custom_info_window, null);
		render(marker, infowindow);
		return infowindow;
	}

	public void render(Marker marker, View view) {
		String title = marker.getTitle();
		TextView titleUi = ((TextView) view.findViewById(R.id.title));
		// A null title blanks the text, while a null snippet hides its view; each view is freshly
		// inflated, so GONE never carries over to another marker.
		if (title != null) {
			SpannableString titleText = new SpannableString(title);
			titleText.setSpan(new ForegroundColorSpan(Color.BLACK), 0,
					titleText.length(), 0);
			titleUi.setTextSize(15);
			titleUi.setText(titleText);

		} else {
			titleUi.setText("");
		}
		String snippet = marker.getSnippet();
		TextView snippetUi = ((TextView) view.findViewById(R.id.snippet));
		if (snippet != null) {
			SpannableString snippetText = new SpannableString(snippet);
			snippetText.setSpan(new ForegroundColorSpan(Color.BLACK), 0,
					snippetText.length(), 0);
			snippetUi.setTextSize(15);
			snippetUi.setText(snippetText);
		} else {
			snippetUi.setVisibility(View.GONE);
		}
	}

	/**
	 * 监听marker的点击事件
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		Log.v(TAG, "onMarkerClick");
		marker.showInfoWindow();
		currentMarker = marker;
		// Returning true marks the click as handled after opening the window and remembering the
		// marker.
		return true;
	}
	@Override
	public void onMapClick(LatLng arg0) {
		// Only a clicked marker is tracked, so the star marker's window, opened by the handler,
		// stays open on a map click until a marker is clicked.
		if(currentMarker!=null)
			currentMarker.hideInfoWindow();
	}

    /**
     * When activity begins, does GPS is enabled on this devices?
     * If "NO", please ask them to open the GPS.
     */
    private void askUserToOpenGPS() {
        boolean enabledGPS = ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);

        // The dialog appears only when the GPS provider is off; otherwise nothing is shown.
        if (!enabledGPS) {
            final CustomizedAlertDialog dialog = new CustomizedAlertDialog(this);
            dialog.setTitle(getResources().getString(R.string.bus_improve_precision)).setMessage(getResources().getString(R.string.bus_gps_hint));
            dialog.setPositiveButton(getResources().getString(R.string.bus_gps_setting), new View.OnClickListener() {
                public void onClick(View v) {
                    Intent ii = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(ii);
                    dialog.dismiss();
                }
            });
            dialog.setNegativeButton(getResources().getString(R.string.bus_gps_pass), new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.create_2();
            // The isFinishing check keeps the dialog from being shown over an activity that is
            // closing.
            if (!AirQualityActivity.this.isFinishing()) dialog.show();
        }
    }
    class GetLocationThread extends Thread {
		private Handler mHandler = null;
		private AirQualityActivity mContext = null;
		public GetLocationThread( AirQualityActivity mapviewActivity, Handler handler){
			mContext = mapviewActivity;
			mHandler = handler;
		}
		@Override
		public void run() {
	       	// The location lookup runs on this worker thread; the handler reads retCode, lat, lng,
	       	// building_name and building_floor from the bundle it returns.
	       	GetLocationFromWifi getLocation = new GetLocationFromWifi(mContext);
	    	Message msg = Message.obtain();
	    	msg.setData(getLocation.main());
	       	msg.what = GET_LOCATION_FROM_WIFI;
	    	mHandler.sendMessage(msg);
			// No Runnable was passed to this Thread, so super.run() does nothing.
			super.run();
		}
	}
    
    /**
     * AlarmReceiver接收到定时事件
     * 从网络获取空气质量数据，并再次设定闹钟
     */
    private class AlarmReceiver extends BroadcastReceiver {

    	@Override
    	public void onReceive(Context arg0, Intent arg1) {
    		Log.v(TAG, "receiver中收到定时消息");
    		// The query asks the platform server for readings with is_user=1; the GET_AIR_QUALITY
    		// branch of the handler reads a "result" string from the reply message.
    		String urlString = "http://"+URLConfigClass.PLAT_SVR+"/" +
    		"telnovik/get_pimi/?is_user="+1;
    		String failureMessage = "获取空气质量信息遇到问题，请检查联网情况";
    		FetchData fd = new FetchData(AirQualityActivity.this, urlString, mHandler, GET_AIR_QUALITY, failureMessage);
    		fd.start();

    		//再次设定时间
    		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
    		// Re-arms 20 minutes from now; with onResume's immediate alarm, this means a fetch on
    		// each resume and then every cycle_interval until onStop cancels it.
    		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
    				SystemClock.elapsedRealtime() + cycle_interval, pendingIntent);
    	}
    	
    }
    /**
     * 将文字Bitmap化
     */
	public Bitmap drawTextToBitmap(int gResId, String gText) {
		Resources resources = getResources();
		float scale = resources.getDisplayMetrics().density;
		Bitmap bitmap = BitmapFactory.decodeResource(resources, gResId);

		// A bitmap may report no config, in which case ARGB_8888 is used for the mutable copy.
		android.graphics.Bitmap.Config bitmapConfig = bitmap.getConfig();
		// set default bitmap config if none
		if (bitmapConfig == null) {
			bitmapConfig = android.graphics.Bitmap.Config.ARGB_8888;
		}
		// resource bitmaps are imutable,
		// so we need to convert it to mutable one
		bitmap = bitmap.copy(bitmapConfig, true);

		Canvas canvas = new Canvas(bitmap);
		// new antialised Paint
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		// text color - #3D3D3D
		paint.setColor(Color.rgb(61, 61, 61));
		// text size in pixels
		paint.setTextSize((int) (14 * scale));
		// text shadow
		paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);

		// draw text to the Canvas center
		Rect bounds = new Rect();
		paint.getTextBounds(gText, 0, gText.length(), bounds);
		// Centers the text, with y as the baseline: on a 100x60 bitmap with bounds 40x14, x =
		// (100-40)/2 = 30 and y = (60+14)/2 = 37.
		int x = (bitmap.getWidth() - bounds.width())/2;
		int y = (bitmap.getHeight() + bounds.height())/2;

		canvas.drawText(gText, x, y, paint);

		return bitmap;
	}
	/**
	 * 展示Marker，如果是PIMI RELOAD or INSERT
	 */
	private void show_marker(boolean show_pimi){
		try {
			// Every entry needs score, lat, lng and name, and drawn entries also need quality and
			// time. A bad entry ends the loop in the catch, and markers already added stay on the
			// map.
			for (int i = 0; i < pmDataArray.length(); i++) {
				JSONObject aqiQualityInfo = (JSONObject) (pmDataArray.get(i));
				String aqi = aqiQualityInfo.getString("score");
				Double lat = Double.parseDouble(aqiQualityInfo.getString("lat"));
				Double lng = Double.parseDouble(aqiQualityInfo.getString("lng"));
				// The indoor pass draws only entries whose name equals the box literal, and the
				// outdoor pass draws all others, so each entry lands in at most one list.
				if (show_pimi) {
					if(aqiQualityInfo.getString("name").equals("[室内PiMi空气盒子]")){
						Marker marker = aMap.addMarker(new MarkerOptions().
							position(new LatLng(lat, lng)).
							title(aqi+"("+aqiQualityInfo.getString("quality")+")").
							snippet(aqiQualityInfo.getString("name") + " @" +aqiQualityInfo.getString("time")).
							icon(BitmapDescriptorFactory.fromResource(choose_pic_resource(aqiQualityInfo.getString("quality")))));
						pimiMarkers.add(marker);
					}
		        }
			else {
				//显示非室内PIMI数据
				if(!aqiQualityInfo.getString("name").equals("[室内PiMi空气盒子]")){
					outdoorMarkers.add(aMap.addMarker(new MarkerOptions().
						position(new LatLng(lat, lng)).
						title(aqi+"("+aqiQualityInfo.getString("quality")+")").
						snippet(aqiQualityInfo.getString("name") + " @" +
								aqiQualityInfo.getString("time")).
						icon(BitmapDescriptorFactory.
								fromResource(choose_pic_resource(aqiQualityInfo.
										getString("quality"))))));
	        		}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 获取地图中心坐标以及zoom缩放级别
	 */
	private void acquire_map_center(){
		 // Only logs the camera's target and zoom; nothing on the map changes.
		 LatLng mTarget = aMap.getCameraPosition().target;
	     float mZoom = aMap.getCameraPosition().zoom;
	     Log.d(TAG, "地图当前的中心和缩放级别分别是:"+mTarget.latitude+", "+mTarget.longitude+","+mZoom);
	}
	/**
	 * 根据空气质量选择图片显示
	 */
	private int choose_pic_resource(String airquality_level){
		// Each of the three listed level strings maps to its own drawable, and any other level
		// string falls through to airquality_poor.
		return  airquality_level.equals("优") ? 
				R.drawable.airquality_nice:
				airquality_level.equals("良") ?
						R.drawable.airquality_normal:
						airquality_level.equals("中")?
								R.drawable.airquality_pollution:
									R.drawable.airquality_poor;
	}
}
