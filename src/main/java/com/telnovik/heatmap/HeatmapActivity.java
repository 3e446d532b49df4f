/*
 * Shows a map whose overlay is a heat map of per-site people counts, with a seek bar to step
 * through past snapshots. Once the map has loaded, a background thread fetches the latest snapshot
 * with send and parses it into allData with getDataList. It then posts GET_DATA_OK to mHandler,
 * which fits the camera to the points and, 500 ms later, projects them to screen pixels in that
 * snapshot's Store for the HeatMap1 view. The history menu action needs the projection captured by
 * that step: it fetches all snapshots with httpget, projects them the same way and replaces
 * allData. The detail button toggles per-site markers for the snapshot at currentPosition.
 */
package com.telnovik.heatmap;

import com.telnovik.configuration.URLConfigClass;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.main.R;
import com.telnovik.main.UsageStatThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeatmapActivity extends SherlockActivity implements
		AMap.OnMapLoadedListener, AMap.OnMarkerClickListener, AMap.InfoWindowAdapter {

	private MapView mapView;
	private AMap aMap;
	private HeatMap1 heatmap;
	private TextView detail;
	/**
	 * True while the per-site markers of the current snapshot are shown; the detail button toggles
	 * it and moving the seek bar resets it to false.
	 */
	private boolean isDetail = false;
	/**
	 * Index into allData of the snapshot on screen; it is set by the seek bar and by GET_HIS_OK,
	 * and it stays 0 after the first load.
	 */
	private int currentPosition = 0;
	
	private TextView num;
	private TextView time;
	private SeekBar seekBar;
	
	/**
	 * One entry per time snapshot; the heat view, the markers, the labels and the seek bar all
	 * read from it by index.
	 */
	private ArrayList<OneTimeData> allData = new ArrayList<OneTimeData>();
	/**
	 * The marker whose info window is open, or null when none is open.
	 */
	private Marker marker;
	/**
	 * Markers built for the current snapshot; the detail button compares their count with the
	 * snapshot's point count to decide whether to rebuild them.
	 */
	private ArrayList<Marker> markers = new ArrayList<Marker>();
	private Handler handler;

	private Context ctx;
	private Handler mHandler;
	/**
	 * Holds every point of the snapshot loaded at startup; the detail button builds it again to
	 * return the camera to the heat view's framing.
	 */
	private LatLngBounds.Builder bounds;
	private ProgressDialog waitingDialog = null;
	/**
	 * The history download is offered only while this is false; otherwise the menu item just shows
	 * a toast.
	 */
	private boolean isGetHistory = false;
	/**
	 * Captured after the camera has been fitted to the first snapshot; history parsing projects
	 * every point through it and reports failure while it is still null.
	 */
	private Projection projection;

	// 服务器
	private String target1 = "http://"+URLConfigClass.SVR_10+"/hotmap/get_map_list/";
	/**
	 * target1 is fetched with send for the latest snapshot, and this one with httpget for the full
	 * history.
	 */
	private String target2 = "http://"+URLConfigClass.SVR_10+"/hotmap/get_map_list_history/";

	/**
	 * One site in a snapshot: its name, its count and its map position.
	 */
	class nameVolume {
		public String name;
		public int value;
		public LatLng latlng;

	}

	/**
	 * One snapshot: the time and total as the server sent them, the kept sites, and a Store of
	 * heat points in screen pixels that is filled after projection.
	 */
	class OneTimeData {
		public String time;
		public String num;
		public ArrayList<nameVolume> data = new ArrayList<nameVolume>();
		public Store store = new Store();
	}

	/**
	 * Values of Message.what passed from the worker threads to mHandler on the main thread.
	 */
	public static final int GET_DATA_OK = 100;
	public static final int GET_HIS_OK = 101;
	public static final int GET_DATA_FAIL = 102;
	public static final int GET_HIS_FAIL = 103;

	/**
	 * Returns the response body with the platform line separator after each line. The connection
	 * timeout is 10 s and the read timeout 20 s. result is set only after the whole body is read,
	 * so any exception during the request or the read is caught here and yields null. The finally
	 * block closes the reader and shuts down the client's connection manager on every path.
	 */
	private String httpget(final String url) throws SocketTimeoutException, ConnectTimeoutException {
		
		Log.i("mee",url);
		String result = null;
		int timeoutConnection = 10000;
		int timeoutSocket = 20000;
		BufferedReader in = null;
		HttpClient client = null;
		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			client = new DefaultHttpClient(httpParameters);
			HttpGet request = new HttpGet();
			request.setURI(new URI(url));
			HttpResponse response = client.execute(request);
			in = new BufferedReader(new InputStreamReader(response.getEntity()
					.getContent()));
			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();
			result = sb.toString();
			Log.i("test", result);
			return result;
		} catch (RuntimeException e) {
			Log.d("exception", "RuntimeException");
			e.printStackTrace();
			return result;
		} catch (Exception e) {
			Log.d("exception", "Other Exception");
			e.printStackTrace();
			return result;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * Returns the body as UTF-8 with "\n" after each line, with connect and read timeouts of 10 s.
	 * Any failure leaves Re empty, and an empty body is treated the same way, so both come back as
	 * null.
	 */
	private String send(String target) {
		String Re = "";
		InputStreamReader in = null;
		HttpURLConnection urlConn = null;
		try {
			URL url = new URL(target);

			System.out.println("0");
			urlConn = (HttpURLConnection) url
					.openConnection();
			urlConn.setRequestMethod("GET"); 
			urlConn.setDoInput(true); 
			urlConn.setConnectTimeout(10000); 
			urlConn.setReadTimeout(10000); 
			urlConn.connect(); 

			in = new InputStreamReader(urlConn.getInputStream(), "UTF-8"); 
			BufferedReader buffer = new BufferedReader(in); 
			String inputLine = null; 
			StringBuilder resultBuffer = new StringBuilder(); 

			while ((inputLine = buffer.readLine()) != null) {
				resultBuffer.append(inputLine+"\n");
			} 
			if (inputLine == null) {
				System.out.println("inputLine is null");
			}
			Re = resultBuffer.toString();

			in.close(); 
			urlConn.disconnect(); 
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			// any other failure is treated as an empty response
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (urlConn != null) {
				urlConn.disconnect();
			}
		}
		// Mapping "" to null lets getDataList treat an empty reply and a failed request alike and
		// return false.
		if (Re.equals("")) {
			Re = null;
		}
		return Re;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme has to be set before setContentView inflates the layout for it to take effect.
		if(DeviceDetection.IS_DEVICE_SAMSUNG)
			this.setTheme(R.style.GreenThemeSamsung);
		else
			this.setTheme(R.style.GreenTheme);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setIcon(R.drawable.icon_air_small);
			actionBar.setTitle(R.string.heatmap);
		}

		setContentView(R.layout.activity_heatmap);
		ctx = this;

		mapView = (MapView) findViewById(R.id.map);
		detail = (TextView) findViewById(R.id.detail);
		heatmap=(HeatMap1) findViewById(R.id.heatmap);
		// Disabled while it runs and re-enabled at the end; with no data loaded it does nothing.
		detail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UsageStatThread.setUsageStat(ctx, "T_0_30_1", "1", "");
				detail.setEnabled(false);
				if (allData.size() == 0) {
					detail.setEnabled(true);
					return;
				}
				if (isDetail) {
					if(marker != null)
						marker.hideInfoWindow();
					heatmap.setVisibility(View.VISIBLE);
					isDetail = false;
					for (int i = 0; i < markers.size(); i++) {
						markers.get(i).setVisible(false);
					}
					aMap.moveCamera(CameraUpdateFactory
							.newLatLngBounds(bounds.build(), 1));
				} else {
					isDetail = true;
					// aMap.clear() also removes the old markers from the map, so the list is
					// emptied to match. After a seek-bar move the list is empty, so a snapshot
					// with 12 sites gets all 12 markers rebuilt.
					if (markers.size() != allData.get(currentPosition).data.size()) {
						
						// 清除mark
						markers.clear();
						aMap.clear();
						
						// 添加新
						for (int i = 0; i < allData.get(currentPosition).data.size(); i++) {
							nameVolume tmp = allData.get(currentPosition).data.get(i);
							
							MarkerOptions marker = new MarkerOptions()
									.position(tmp.latlng)
									.title(tmp.name)
									.snippet(
											getResources().getString(R.string.heatmap_CurrentNumber)
													+ tmp.value)
									.icon(BitmapDescriptorFactory
											.defaultMarker(240));
							Marker s = aMap.addMarker(marker);
							s.setVisible(true);
							markers.add(s);
						}
					} else {
						// Counts match, so the markers already built for this snapshot are shown
						// again instead of being recreated.
						for (int i = 0; i < allData.get(currentPosition).data.size(); i++) {
							markers.get(i).setVisible(true);
						}
					}
				}
				detail.setEnabled(true);
			}
		});

		num = (TextView) findViewById(R.id.num);
		time = (TextView) findViewById(R.id.time);

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			// progress is used directly as an index into allData, so the seek bar's max must be
			// allData.size() - 1, as GET_HIS_OK sets it. Markers are dropped so the next detail
			// view rebuilds them, and the snapshot's Store was already filled while the history
			// was parsed.
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				markers.clear();
				aMap.clear();
				isDetail = false;
				time.setText(getResources().getString(R.string.UpdateTime)
						+ allData.get(progress).time);
				num.setText(getResources().getString(R.string.heatmap_TotalNumber)
						+ allData.get(progress).num + "人");
				heatmap.setStore(allData.get(progress).store);
				currentPosition = progress;
			}
		});

		// Created on the main thread, so handleMessage runs there and can touch views, while the
		// fetch threads only send messages.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case GET_DATA_OK:
					time.setText(getResources().getString(R.string.UpdateTime)
							+ allData.get(currentPosition).time);
					num.setText(getResources().getString(
							R.string.heatmap_TotalNumber)
							+ allData.get(currentPosition).num);

					bounds = new LatLngBounds.Builder();
					for (int i = 0; i < allData.get(currentPosition).data.size(); i++) {
						nameVolume tmp = allData.get(currentPosition).data
								.get(i);
						bounds.include(tmp.latlng);
					}
					aMap.moveCamera(CameraUpdateFactory
							.newLatLngBounds(bounds.build(), 1));
					
					// wait for the camera move before projecting points to the screen
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							if (aMap != null) {
								
								projection = aMap.getProjection();

								Store store = allData.get(currentPosition).store;
								for (int i = 0; i < allData.get(currentPosition).data.size(); i++) {
									nameVolume tmp = allData.get(currentPosition).data.get(i);

									Point point = projection.toScreenLocation(tmp.latlng);
									// Coordinates are screen pixels for the current camera, not
									// map coordinates, so the heat layer matches the map only
									// while the camera stays put.
									store.addHeatPoint(point.x, point.y, tmp.value);
								}

								if (heatmap != null) {
									heatmap.setStore(allData.get(currentPosition).store);
								}
							}
						}
					}, 500);
					
					break;
				case GET_HIS_OK:
					// Selects the last index; after the reversed insert in the history parser,
					// that holds the first snapshot in the server's list.
					currentPosition = allData.size() - 1;
					seekBar.setMax(currentPosition);
					seekBar.setProgress(currentPosition);
					seekBar.setVisibility(View.VISIBLE);
					// The progress dialog is always created before the history thread starts, so
					// it exists here.
					waitingDialog.dismiss();
					break;

				case GET_DATA_FAIL:
				case GET_HIS_FAIL:
					// The first-load failure has no progress dialog, so it is dismissed only if
					// one is showing.
					if (waitingDialog != null && waitingDialog.isShowing()) {
						waitingDialog.dismiss();
					}
					Toast.makeText(ctx, getResources().getString(R.string.load_failed), Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};

		// The MapView has to receive onCreate before init asks it for the AMap instance.
		mapView.onCreate(savedInstanceState);
		init();

	}

	/**
	 * A null response or a JSONException returns false and adds nothing. A
	 * reply whose "error" is not "0" adds an entry that has no time, no num and no points.
	 */
	private boolean getDataList(String content) {
		if (content == null) {
			return false;
		}
		OneTimeData thisdata = new OneTimeData();
		try {
			JSONObject jo = new JSONObject(content);
			if (jo.getString("error").equals("0")) {
				thisdata.time = jo.getString("time");
				thisdata.num = jo.getString("num");

				JSONArray ja = jo.getJSONArray("data");
				for (int i = 0; i < ja.length(); i++) {

					JSONObject joo = ja.getJSONObject(i);

					// Sites without a latitude are skipped, and so is any name containing "AP" or
					// equal to "HuaYe" or "ZJ14". A non-numeric value, lat or lng makes getInt or
					// getDouble throw, which drops the whole snapshot.
					if (joo.getString("lat").equals(""))
						continue;
					if (joo.getString("name").contains("AP"))
						continue;
					if (joo.getString("name").equals("HuaYe"))
						continue;
					if (joo.getString("name").equals("AP11"))
						continue;
					if (joo.getString("name").equals("ZJ14"))
						continue;

					nameVolume dataPoint = new nameVolume();
					dataPoint.name = joo.getString("name");
					dataPoint.value = joo.getInt("value");
					dataPoint.latlng = new LatLng(joo.getDouble("lat"),
							joo.getDouble("lng"));
					thisdata.data.add(dataPoint);

				}
			}

			// The Store is left empty here; it is filled in GET_DATA_OK once a projection exists.
			// On first load the list is empty, so this entry sits at index 0, matching
			// currentPosition.
			allData.add(thisdata);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.heatmap, menu);
				
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.more:
			if (isGetHistory == false) {
				
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setTitle(getResources().getString(R.string.download)).setIcon(R.drawable.dialog_info)
						.setMessage(getResources().getString(R.string.heatmap_hint))
						.setPositiveButton(getResources().getString(R.string.optin_yes),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Shown on the main thread before the worker starts;
										// GET_HIS_OK or GET_HIS_FAIL closes it.
										waitingDialog = ProgressDialog.show(ctx, "",
												getResources().getString(R.string.loading_data));
										UsageStatThread.setUsageStat(ctx,
												"T_0_30_2", "1", "");
										new Thread(new Runnable() {
											@Override
											public void run() {
												String httpresult = null;
												try {
													httpresult = httpget(target2);
												} catch (SocketTimeoutException e1) {
													e1.printStackTrace();
												} catch (ConnectTimeoutException e1) {
													e1.printStackTrace();
												} catch(NullPointerException e){
													e.printStackTrace();
												}
												
												//如果获取不到数据
												if (httpresult == null || projection == null) {
													Message msg = mHandler.obtainMessage();
													msg.what = GET_HIS_FAIL;
													mHandler.sendMessage(msg);
												}
												//如果成功获取
												else {
													try {
														JSONObject jo = new JSONObject(
																httpresult);
														JSONArray ja = jo
																.getJSONArray("data");

														// The snapshot loaded at startup is discarded; the
														// history response replaces the whole list.
														allData.clear();
														for (int i = 0; i < ja.length(); i++) {
															OneTimeData onedata = new OneTimeData();
															JSONObject jo1 = ja
																	.getJSONObject(i);
															onedata.time = jo1
																	.getString("time");
															onedata.num = jo1
																	.getString("num");

															JSONArray jaa = jo1
																	.getJSONArray("data");
															for (int j = 0; j < jaa
																	.length(); j++) {
																JSONObject joo = jaa
																		.getJSONObject(j);

																// Same site filter as getDataList, so the history
																// and the live snapshot show the same sites.
																if (joo.getString("lat").equals(""))
																	continue;
																if (joo.getString("name").contains("AP"))
																	continue;
																if (joo.getString("name").equals("HuaYe"))
																	continue;
																if (joo.getString("name").equals("AP11"))
																	continue;
																if (joo.getString("name").equals("ZJ14"))
																	continue;

																nameVolume dataPoint = new nameVolume();
																dataPoint.name = joo
																		.getString("name");
																dataPoint.value = joo
																		.getInt("value");
																dataPoint.latlng = new LatLng(
																		joo.getDouble("lat"),
																		joo.getDouble("lng"));
																onedata.data
																		.add(dataPoint);

																Point point = projection.toScreenLocation(dataPoint.latlng);
																onedata.store.addHeatPoint(point.x, point.y, dataPoint.value);
															}
															// Inserting at 0 reverses the server order: for a
															// response [A, B, C] the list ends as [C, B, A], and
															// index 2 holds A.
															allData.add(0, onedata);
														}
														Message msg = mHandler
																.obtainMessage();
														msg.what = GET_HIS_OK;
														mHandler.sendMessage(msg);

													} catch (JSONException e) {
														e.printStackTrace();
														Message msg = mHandler
																.obtainMessage();
														msg.what = GET_HIS_FAIL;
														mHandler.sendMessage(msg);
													}
												}
											}
										}).start();
									}
								}).setNegativeButton(getResources().getString(R.string.optin_no), null).show();
			} else {
				Toast.makeText(ctx, getResources().getString(R.string.hint_succeed), Toast.LENGTH_SHORT).show();
				return super.onOptionsItemSelected(item);
			}
			return true;
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * 初始化AMap对象
	 */
	private void init() {
		// Heat points are stored as fixed screen pixels, so pan and zoom gestures and controls are
		// turned off; moving the map would leave the heat layer out of place.
		if (aMap == null) {
			aMap = mapView.getMap();
			aMap.setOnMapLoadedListener(this);
			aMap.setInfoWindowAdapter(this);
			aMap.setOnMarkerClickListener(this);

			UiSettings mUiSettings = aMap.getUiSettings();// 实例化UiSettings类对象
			mUiSettings.setZoomGesturesEnabled(false);
			mUiSettings.setScrollGesturesEnabled(false);
			mUiSettings.setZoomControlsEnabled(false);
			mUiSettings.setMyLocationButtonEnabled(false);

		}
	}

	/**
	 * These lifecycle methods forward each event to the MapView, which needs them to manage its
	 * rendering.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	/**
	 * The first fetch starts only after the map has loaded, so the camera fit and the projection
	 * in GET_DATA_OK work on a ready map.
	 */
	@Override
	public void onMapLoaded() {
		new Thread(new Runnable() {
			@Override
			public void run() {

				String httpresponse = send(target1);
				if (getDataList(httpresponse)) {
					Message msg = mHandler.obtainMessage();
					msg.what = GET_DATA_OK;
					mHandler.sendMessage(msg);
				} else {
					Message msg = mHandler.obtainMessage();
					msg.what = GET_DATA_FAIL;
					mHandler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * Clicking the open marker closes its window and clears the field; clicking another marker
	 * moves the window to it. Returning true consumes the click, so the map's default click
	 * handling does not run.
	 */
	@Override
	public boolean onMarkerClick(Marker arg0) {
		if (marker != null) {
			marker.hideInfoWindow();
		}
		if (marker != arg0) {
			marker = arg0;
			marker.showInfoWindow();
		} else {
			marker.hideInfoWindow();
			marker = null;
		}
		return true;
	}

	@Override
	public View getInfoContents(Marker arg0) {
		Log.v("BusMapView", "infocontents");
		View infocontent = getLayoutInflater().inflate(
				R.layout.custom_info_contents, null);
		render(marker, infocontent);
		return infocontent;

	}

	@Override
	public View getInfoWindow(Marker marker) {
		Log.v("BusMapView", "infowindow");
		View infowindow = getLayoutInflater().inflate(
				R.layout.custom_info_window, null);

		render(marker, infowindow);
		return infowindow;
	}

	/**
	 * A null title leaves an empty title line and a null snippet hides the snippet view. Text is
	 * drawn black at size 15 over the full length of each string.
	 */
	public void render(Marker marker, View view) {

		String title = marker.getTitle();
		TextView titleUi = ((TextView) view.findViewById(R.id.title));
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
	
	@Override
	public void finish() {
		super.finish();
		// The heat view is released after the activity has been told to finish.
		heatmap.release();
	}
}
