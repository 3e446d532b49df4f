/*
 * Shows a map screen in one of two modes chosen by the launch extras. With no extras it restores
 * the last saved center and zoom and offers buttons for nearby search, route search and place
 * search. With extras, the integers "type" and "stype" and the JSON string "rs" choose which
 * results to draw as markers, route lines and a single tip bubble. Marker taps, the tip's click
 * handler and the prev/next buttons share currentTip to step through those results. Location fixes
 * feed showMyLocation, and a background thread re-runs the geocoder when the map center moves,
 * storing the returned locality as "city".
 */
package com.telnovik.campus.map;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.telnovik.campus.college.FavViewOnList;
import com.telnovik.campus.college.TypeSelector;
import com.telnovik.campus.college.ViewOnList;
import com.telnovik.campus.college.ViewPoiDetail;
import com.telnovik.campus.college.ViewService;
import com.telnovik.campus.common.Common;
import com.telnovik.campus.common.GPSFix;
import com.telnovik.campus.common.GeoCode;
import com.telnovik.campus.common.NGNLocation;
import com.telnovik.campus.common.THULocationProvider;
import com.telnovik.main.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampusNavActivity extends MapActivity {
	/**
	 * Ids of options-menu items, matched in onOptionsItemSelected; onCreateOptionsMenu adds only
	 * MENU_REFRESH (conditionally), MENU_CLEAR, MENU_FAV and MENU_EXIT.
	 */
	private static final int MENU_POINT = 0;
	private static final int MENU_LINE = 1;
	private static final int MENU_MYLOCATION = 2;
	private static final int MENU_TRAFFIC = 3;
	private static final int MENU_CLEAR = 4;
	private static final int MENU_HISTORY = 5;
	private static final int MENU_SETTING = 6;
	private static final int MENU_ABOUT = 7;
    private static final int MENU_FAV = 8;
	private static final int MENU_REFRESH = 9;
	private static final int MENU_EXIT = 10;
	
	/**
	 * Wraps the preferences, read through setting.s and written through setting.e followed by
	 * commit; holds "x", "y", "zoom", "city", "traffic" and the location options.
	 */
	protected Setting setting;
	protected MapController mMapController;
	protected NGNMapView mMapView;
	protected ZoomControls mZoomControls;
	/**
	 * Stays null until the first fix is drawn, and MENU_CLEAR sets it back to null so the next fix
	 * builds a new overlay and geocodes again.
	 */
	protected DirectionOverlay mylocationOverlay = null;
	/**
	 * The one tip bubble on the map; showTip, the long-press handler and ocl_start_end each remove
	 * the old bubble before adding a new one.
	 */
	protected ButtonOverlay bOverlay = null;
	/**
	 * Container that receives mPrevBt and mNextBt when a result list is shown; in home mode
	 * nothing is added to it.
	 */
	protected LinearLayout mUtils;
	
	/**
	 * Created in onCreate, but their click handlers are set by whichever show* method matches the
	 * result kind.
	 */
	protected ImageButton mPrevBt, mNextBt, mMyposBt;
	
	protected EditText mSearchTv;
	protected Button mLeftBt;
	protected Button mRightBt;
	protected ImageButton mLeftIBt;
	protected ImageButton mRightIBt;
	protected RelativeLayout mTopColumn;
	
	/**
	 * Live overlay list of mMapView; adding or removing an entry changes what is drawn once the
	 * view is invalidated or moved.
	 */
	protected List<Overlay> mOverlays;
	private SharedPreferences s;
	/**
	 * Intent extras; null means home mode. The activity also writes "defaultTip", "x" and "y" into
	 * it and sends it back as a result.
	 */
	protected Bundle bd;
	/**
	 * Parsed from the "rs" extra; stays null when that extra is missing or unparsable, so the
	 * lookups in the show* methods throw and their catch blocks skip the drawing.
	 */
	protected JSONObject res;
	private DisplayMetrics dm;
	/**
	 * Set by initLocation on first use and cleared in onPause, so the next resume registers for
	 * location updates again.
	 */
	private NGNLocation location = null;
	/**
	 * One thread per resume; onPause flags it to stop and drops the reference.
	 */
	private ListenThread cThread;
	private GeoCode geocode;
	private boolean isOnlyOne = false;	// 是否单独运行本Activity（如果是共享则退出后不需终止程序）

	public Handler mHandler;
	
	/**
	 * Static, so it is shared by every instance in the process; the instance that finds it false
	 * sets it and is the one that clears it in onDestroy.
	 */
	private static boolean isRunning=false;
	/**
	 * True only for the instance whose onCreate found Common.ct unset; the first drawn fix then
	 * shows the location toasts once and clears it.
	 */
	private boolean firstShowMylocation;
	
	/**
	 * Finishes this screen and starts a fresh instance with no extras, so it comes up in home
	 * mode. FLAG_ACTIVITY_CLEAR_TOP also ends any activities above an existing instance in the
	 * task. Both result-mode top bars use this for their 首页 button.
	 */
	private void restart() {
		finish();
		Intent it = new Intent(this,com.telnovik.campus.map.CampusNavActivity.class);
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(it);
	}
	
	/**
	 * Builds the screen in a fixed order. The exit check, Common setup and cookies come first,
	 * then the layout and map view, and then the overlays for a result bundle. The top bar comes
	 * after that because it needs the display metrics, and the long-press, traffic and geocoder
	 * wiring come last. showOnMap runs here, before the top bar exists, so it must only touch the
	 * map, its overlays and mUtils.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bd = this.getIntent().getExtras();
		// MENU_EXIT relaunches this class with exit=true and CLEAR_TOP. This instance then
		// finishes, calls Common.finish and LocalSearch.setns(true), and returns before any view
		// is set up.
		if (bd !=null && bd.getBoolean("exit", false)) {
			finish();
			Common.finish();
			LocalSearch.setns(true);
			return;
		}
		// Only the first activity in the process stores the application context here, which is
		// also what enables the one-time location toasts.
		if(Common.ct==null) {
			Common.ct = getApplicationContext();
			firstShowMylocation = true;
		}
		Common.init();
		s = Common.getSetting(this);
		mHandler = new Handler();
		
        // 读取cookie
        String[] cookiesstr = s.getString("cookies", "").trim().split(";");
        // The "cookies" preference holds "name=value" pairs separated by ';'. For " sid=ab12 ;
        // k=v" the first part becomes name "sid" and value "ab12", while "k=v" is only three
        // characters and is skipped. A part longer than three characters with no '=' makes
        // substring(0, -1) throw, and nothing here catches that. Each cookie is given domain
        // Common.urldomain and path "/" before Common.setCookie.
        for (int i = 0; i < cookiesstr.length; i++) {
        	if (cookiesstr[i].length()>3) {
        		String name = cookiesstr[i].substring(0, cookiesstr[i].indexOf('=')).trim();
        		String value = cookiesstr[i].substring(cookiesstr[i].indexOf('=')+1).trim();
        		BasicClientCookie c = new BasicClientCookie(name,value);
                c.setDomain(Common.urldomain);
                c.setPath("/");
        		Common.setCookie(c);
        	}
        }
		// A second instance created while another is alive gets isOnlyOne false, which makes it
		// finish itself in onPause.
		if (isRunning) {
			isOnlyOne = false;
		} else {
			isRunning = true;
			isOnlyOne = true;
		}
		
		// The layout must be set before any findViewById call below; the map view is then created
		// in code rather than inflated.
		setContentView(R.layout.mapmain);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		mZoomControls = (ZoomControls) findViewById(R.id.zoomcontrols);
		mMyposBt = (ImageButton) findViewById(R.id.mypos);
		mMyposBt.setImageResource(R.drawable.mylocationbutton);
		mMyposBt.setVisibility(View.VISIBLE);
		mMyposBt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				animateToMyLocation();
			}
		});
		mUtils = (LinearLayout) findViewById(R.id.utils);
		mMapView = new NGNMapView(this, Common.mapAPIKey);
		mMapView.setLayoutParams(new ViewGroup.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	    mMapView.setClickable(true);
	    RelativeLayout rl = (RelativeLayout) findViewById(R.id.mainlayout);
	    // Inserted at index 0 of mainlayout so it is drawn first and the zoom controls,
	    // my-location button, top bar and mUtils from the layout stay on top of it.
	    rl.addView(mMapView, 0);
		mMapController = mMapView.getController();
		mOverlays = mMapView.getOverlays();
		
		mZoomControls.setOnZoomInClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				zoomIn();
			}
		});
		mZoomControls.setOnZoomOutClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				zoomOut();
			}
		});
		
		// Created here but only attached to mUtils by the show* methods, so they appear only in
		// result mode.
		mNextBt = new ImageButton(this);
		mPrevBt = new ImageButton(this);
		mNextBt.setImageResource(R.drawable.next);
		mPrevBt.setImageResource(R.drawable.prev);
		
		res = null;
		setting = new Setting(this);
		// Home mode restores the center saved by onStop. The "x" key holds longitude×1E6 and "y"
		// holds latitude×1E6, with fixed defaults when nothing has been saved. GeoPoint takes
		// latitude first, hence (y, x).
		if (bd == null) {
			int x = setting.s.getInt("x", 116397945);
			int y = setting.s.getInt("y", 39908170);
			int zoom = setting.s.getInt("zoom", 11);
			mMapController.setCenter(new GeoPoint(y,x));
			mMapController.setZoom(zoom);
		} else {
			// A "city" extra replaces the stored city. A parse failure leaves res null, and
			// showOnMap still runs so that pick mode (type -1), which needs no res, works.
			if (bd.containsKey("city")) {
				setting.e.putString("city", bd.getString("city"));
				setting.e.commit();
			}
			try {
				res = new JSONObject(bd.getString("rs"));
			} catch (Exception e) {
			}
			showOnMap();
		}
		
		// The screen width is needed to size the centered search field in whichever top bar is
		// built below.
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// Home-mode top bar: a nearby-list button on the left, a route-search button on the right,
		// and a centered, non-focusable search field that acts as a button.
		if (bd==null) {
			mTopColumn = (RelativeLayout) findViewById(R.id.topcolumn);
			mLeftIBt = new ImageButton(this);
			mRightIBt = new ImageButton(this);
			mSearchTv = (EditText) findViewById(R.id.mapsearch);
			mLeftIBt.setImageResource(R.drawable.map);
			mRightIBt.setImageResource(R.drawable.sline);
			// The text is a placeholder label; because the field is not focusable, a tap opens
			// LocalSearch instead of a keyboard.
			mSearchTv.setText("地点、分类......");
			mSearchTv.setFocusable(false);
			mSearchTv.setGravity(Gravity.CENTER);
			// Opens the nearby list with the same extras the my-location tip uses: stype 0, ctype
			// 0, typename 全部建筑 and an empty keyword.
			mLeftIBt.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent it = new Intent();
					it.setClass(CampusNavActivity.this, ViewOnList.class);
					it.putExtra("stype", 0);
					it.putExtra("ctype", 0);
					it.putExtra("typename", "全部建筑");
					it.putExtra("keyword", "");
					it.putExtra("isNearBy", true);
					startActivity(it);
				}
			});
			// Opens DriveSearchForm with type 1 and stype 1, the same bundle that MENU_LINE sends.
			mRightIBt.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent it = new Intent();
					it.setClass(CampusNavActivity.this, DriveSearchForm.class);
					Bundle bd = new Bundle();
					bd.putInt("type",1);
					bd.putInt("stype",1);
					it.putExtras(bd);
					startActivity(it);
				}
			});
			mSearchTv.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// 搜地点
					Intent it = new Intent();
					Bundle bd = new Bundle();
					bd.putInt("stype", 0);
					it.setClass(CampusNavActivity.this, LocalSearch.class);
					it.putExtras(bd);
					startActivity(it);
				}
			});
			RelativeLayout.LayoutParams pLeft = new RelativeLayout.LayoutParams(
			        LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT);
			pLeft.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
			RelativeLayout.LayoutParams pRight = new RelativeLayout.LayoutParams(
			        LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT);
			pRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
			pLeft.addRule(RelativeLayout.LEFT_OF,R.id.mapsearch);
			pRight.addRule(RelativeLayout.RIGHT_OF,R.id.mapsearch);
			// The field is the screen width minus 160 px, centered. For example, a 480 px wide
			// screen gives a 320 px field and leaves 80 px on each side for the two buttons.
			RelativeLayout.LayoutParams pCenter = new RelativeLayout.LayoutParams(
					dm.widthPixels-160,LayoutParams.FILL_PARENT);
			pCenter.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
			pCenter.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
			mSearchTv.setLayoutParams(pCenter);
			mTopColumn.addView(mLeftIBt, pLeft);
			mTopColumn.addView(mRightIBt, pRight);
			mTopColumn.setBackgroundResource(android.R.drawable.bottom_bar);
			// A decorative search icon that is not clickable, laid over the left edge of the
			// search field through ALIGN_LEFT.
			ImageButton pSearch = new ImageButton(this);
			pSearch.setImageResource(R.drawable.search);
			pSearch.setBackgroundColor(Color.TRANSPARENT);
			pSearch.setClickable(false);
			RelativeLayout.LayoutParams pIB = new RelativeLayout.LayoutParams(
			        LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT);
			pIB.addRule(RelativeLayout.ALIGN_LEFT,R.id.mapsearch);
			mTopColumn.addView(pSearch, pIB);
			
		} else {
			// Result-mode top bar. Types 0 and 2 label the field 地点搜索 and types 1 and -1 label it
			// 路径搜索; the two also differ in the placement rules for the buttons. In both, 列表
			// finishes back to the calling list and 首页 restarts in home mode. Any other type value
			// gets no buttons.
			switch (bd.getInt("type")) {
			case 0: // POI
			case 2: // Service
			{
				mTopColumn = (RelativeLayout) findViewById(R.id.topcolumn);
				mLeftBt = new Button(this);
				mRightBt = new Button(this);
				mSearchTv = (EditText) findViewById(R.id.mapsearch);
				mLeftBt.setText("首页");
				mRightBt.setText("列表");
				mSearchTv.setText("地点搜索");
				mSearchTv.setGravity(Gravity.CENTER);
				mSearchTv.setFocusable(false);
				mSearchTv.setClickable(false);
				mRightBt.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// 显示列表
						finish();
					}
				});
				mLeftBt.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						restart();
					}
				});
				RelativeLayout.LayoutParams pLeft = new RelativeLayout.LayoutParams(
				        LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				pLeft.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
				RelativeLayout.LayoutParams pRight = new RelativeLayout.LayoutParams(
				        LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				pRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
				pLeft.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
				pRight.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
				RelativeLayout.LayoutParams pCenter = new RelativeLayout.LayoutParams(
						dm.widthPixels-160,LayoutParams.FILL_PARENT);
				pCenter.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
				pCenter.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
				mSearchTv.setLayoutParams(pCenter);
				mTopColumn.addView(mLeftBt, pLeft);
				mTopColumn.addView(mRightBt, pRight);
				mTopColumn.setBackgroundResource(android.R.drawable.bottom_bar);
				break;
			}
			case 1: // Bus & Drive
			case -1:
			{
				mTopColumn = (RelativeLayout) findViewById(R.id.topcolumn);
				mLeftBt = new Button(this);
				mRightBt = new Button(this);
				mSearchTv = (EditText) findViewById(R.id.mapsearch);
				mLeftBt.setText("首页");
				mRightBt.setText("列表");
				mSearchTv.setText("路径搜索");
				mSearchTv.setGravity(Gravity.CENTER);
				mSearchTv.setFocusable(false);
				mSearchTv.setClickable(false);
				mRightBt.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// 显示列表
						finish();
					}
				});
				mLeftBt.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						restart();
					}
				});
				RelativeLayout.LayoutParams pLeft = new RelativeLayout.LayoutParams(
				        LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				pLeft.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
				RelativeLayout.LayoutParams pRight = new RelativeLayout.LayoutParams(
				        LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				pRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
				pLeft.addRule(RelativeLayout.LEFT_OF,R.id.mapsearch);
				pRight.addRule(RelativeLayout.RIGHT_OF,R.id.mapsearch);
				RelativeLayout.LayoutParams pCenter = new RelativeLayout.LayoutParams(
						dm.widthPixels-160,LayoutParams.FILL_PARENT);
				pCenter.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
				pCenter.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
				mSearchTv.setLayoutParams(pCenter);
				mTopColumn.addView(mLeftBt, pLeft);
				mTopColumn.addView(mRightBt, pRight);
				mTopColumn.setBackgroundResource(android.R.drawable.bottom_bar);
				break;
			}
			}
		}
		
		// A long press anywhere on the map offers a bubble for viewing that spot as a custom
		// place.
		mMapView.setMyOnLongClickListener(olcl_pointDetail);
		mMapView.setTraffic(setting.s.getBoolean("traffic", false));
		
		// The geocoder reports back through this processor. Only RC_SUCCESS is handled: if the
		// JSON has "locality", it is stored as "city". Parse errors and other result codes change
		// nothing.
		geocode = new GeoCode(new com.telnovik.campus.common.ResultProcessor() {
			public void processResult(Bundle rsBundle) {
				switch (rsBundle.getInt("rsCode")) {
				case UrlGet.RC_SUCCESS:
					try {
						JSONObject rs = new JSONObject(rsBundle.getString("rsData"));
						if (rs.has("locality")) {
							setting.e.putString("city", rs.getString("locality"));
							setting.e.commit();
						}
					} catch (Exception e) {
						
					}
					break;
				}
			}
		});
	}
	/**
	 * In home mode with "autoMyLocation" (default true), the map jumps to the current location.
	 * For type 2 results the location is drawn without moving the map, so the result centering
	 * stays. A new ListenThread starts on every resume because onPause stops the previous one.
	 */
	@Override
	protected void onResume() {
		if (this.setting.s.getBoolean("autoMyLocation", true) && bd == null) animateToMyLocation();
		if (bd != null && bd.getInt("type")==2) animateToMyLocation(false);
		cThread = new ListenThread();
		cThread.start();
		super.onResume();
	}
	
	/**
	 * Releases the "map" location registration (passing 60000 to Common.releaseLocation) and
	 * removes the location overlay while keeping the object, so showMyLocation can re-add it
	 * later. The thread's stop flag is only checked after its 2 s sleep. Instances that are not
	 * the first one finish as soon as they are paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (location != null) Common.releaseLocation("map", 60000);
		mOverlays.remove(mylocationOverlay);
		location = null;
		cThread.toStop = true;
		cThread = null;
		if (!isOnlyOne) finish();
	}
	
	/**
	 * Only the instance that set isRunning clears it, so a later instance can again become the
	 * first one.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (isOnlyOne) isRunning = false;
	}
	
	/**
	 * Replaces any bubble with one at the last touched map point. Clicking it runs
	 * showCustomPoint, which reads the position back from bOverlay. Returning true consumes the
	 * long press.
	 */
	private OnLongClickListener olcl_pointDetail = new OnLongClickListener() {
		public boolean onLongClick(View v) {
			mOverlays.remove(bOverlay);
			bOverlay = new ButtonOverlay(CampusNavActivity.this,mMapView.lastTouchPoint,0,getString(R.string.input_custom));
			bOverlay.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showCustomPoint();
				}
			});
			mOverlays.add(bOverlay);
			mMapView.invalidate();
			return true;
		}
	};
	private OnClickListener ocl_wb = new OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};
	/**
	 * Tap handler for markers from showWeibo; the prev/next buttons also call it. currentTip is
	 * set first so the bubble click handler refers to the same entry. The point comes from the
	 * entry's "y" (latitude) and "x" (longitude) strings. A bad index or missing key is swallowed,
	 * leaving the map as it was.
	 */
	private OnTapListener otl_wb = new OnTapListener() {
		public void onTap(int index) {
			try {
				currentTip = index;
				JSONObject p = res.getJSONArray("data").getJSONObject(index);
				GPoint gp = new GPoint(p.getString("y"),p.getString("x"));
				mMapController.animateTo(gp);
				showTip(gp,p.getString("content"),80,ocl_wb);
			} catch (Exception e) {}
		}
	};
	/**
	 * When the map was opened from a detail screen, the bubble just closes the map. Otherwise it
	 * opens the service screen for items[currentTip] through ViewService.getIntent.
	 */
	private OnClickListener ocl_srv = new OnClickListener() {
		public void onClick(View v) {
			try {
				if (bd.getBoolean("fromDetail", false)) {
					finish();
				} else {
					JSONObject p = res.getJSONArray("items").getJSONObject(currentTip);
					Intent it = ViewService.getIntent(p);
					startActivity(it);
				}
			} catch (Exception e) {}
		}
	};
	private OnTapListener otl_srv = new OnTapListener() {
		public void onTap(int index) {
			try {
				currentTip = index;
				JSONObject p = res.getJSONArray("items").getJSONObject(index);
				GPoint gp = new GPoint(p.getString("y"),p.getString("x"));
				mMapController.animateTo(gp);
				showTip(gp,p.getString("name"),80,ocl_srv);
			} catch (Exception e) {}
		}
	};
	/**
	 * When the map was opened from a detail screen, clicking the activity bubble closes the map.
	 */
	private OnClickListener ocl_act = new OnClickListener() {
		public void onClick(View v) {
			try {
				if (bd.getBoolean("fromDetail", false)) {
					finish();
				} else {
					JSONObject p = res.getJSONArray("data").getJSONObject(currentTip);
				}
			} catch (Exception e) {}
		}
	};
	private OnTapListener otl_act = new OnTapListener() {
		public void onTap(int index) {
			try {
				currentTip = index;
				JSONObject p = res.getJSONArray("data").getJSONObject(index);
				GPoint gp = new GPoint(p.getString("y"),p.getString("x"));
				mMapController.animateTo(gp);
				showTip(gp,p.getString("title"),80,ocl_act);
			} catch (Exception e) {}
		}
	};
	
	/**
	 * Opens the detail screen for items[currentTip] by its "poiid" with "frommap" true, unless the
	 * map came from a detail screen, in which case it simply closes.
	 */
	private OnClickListener ocl_poi = new OnClickListener() {
		public void onClick(View v) {
			try {
				if (bd.getBoolean("fromDetail", false)) {
					finish();
				} else {
					JSONObject p = res.getJSONArray("items").getJSONObject(currentTip);
					Intent it = new Intent();
					it.setClass(CampusNavActivity.this, ViewPoiDetail.class);
					it.putExtra("poiid", p.getInt("poiid"));
					it.putExtra("frommap", true);
					startActivity(it);
				}
			} catch (Exception e) {}
		}
	};
	private OnTapListener otl_poi = new OnTapListener() {
		public void onTap(int index) {
			try {
				currentTip = index;
				JSONObject p = res.getJSONArray("items").getJSONObject(index);
				GPoint gp = new GPoint(p.getString("y"),p.getString("x"));
				mMapController.animateTo(gp);
				showTip(gp,p.getString("name"),80,ocl_poi);
			} catch (Exception e) {}
		}
	};

	/**
	 * Index into whichever array the current mode shows; the tap handlers, bubble click handlers
	 * and prev/next buttons all read and write it.
	 */
	private int currentTip;
	/**
	 * Set once a pick bubble is confirmed, so further map clicks in pick mode stop placing new
	 * bubbles.
	 */
	private boolean ocl_start_end_clicked = false;
	private OnClickListener ocl_closeTip = new OnClickListener() {
		public void onClick(View v) {
			mOverlays.remove(bOverlay);
			mMapView.invalidate();
		}
	};
	/**
	 * Bus-route segments keep their points in "coordinateList" as comma-separated
	 * longitude,latitude values, so the first point is (xys[1], xys[0]). For "10.1,20.2,10.3,20.4"
	 * the bubble goes to latitude 20.2, longitude 10.1. Unlike the other handlers, currentTip is
	 * updated before the try.
	 */
	private OnTapListener otl_bus = new OnTapListener() {
		public void onTap(int index) {
			currentTip = index;
			try {
				JSONObject p = res.getJSONArray("segmentList").getJSONObject(index);
				String[] xys = p.getString("coordinateList").split(",");
				GPoint gp = new GPoint(xys[1], xys[0]);
				mMapController.animateTo(gp);
				showTip(gp, getBusTextInfo(p),0,ocl_closeTip);
			} catch (Exception e) {}
		}
	};
	/**
	 * Drive segments use the key "segmengList" and a comma-separated "coor" string. The tapped
	 * segment is redrawn as the green highlight before its "textInfo" bubble is shown.
	 */
	private OnTapListener otl_drive = new OnTapListener() {
		public void onTap(int index) {
			currentTip = index;
			try {
				JSONObject p = res.getJSONArray("segmengList").getJSONObject(index);
				String coor = p.getString("coor");
				String[] xys = coor.split(",");
				GPoint gp = new GPoint(xys[1], xys[0]);
				mMapController.animateTo(gp);
				drawDriveLine(coor);
				showTip(gp, p.getString("textInfo"),0,ocl_closeTip);
			} catch (Exception e) {}
		}
	};
	/**
	 * The highlighted drive segment, kept so drawDriveLine can remove it before drawing the next
	 * one.
	 */
	LinesOverlay mDriveLinesPieceOverlay=null;
	/**
	 * Bus-line stations store "xy_coords" as "longitude;latitude", split on ';' rather than ','.
	 */
	private OnTapListener otl_busLine = new OnTapListener() {
		public void onTap(int index) {
			currentTip = index;
			try {
				JSONObject p = res.getJSONArray("stationdes").getJSONObject(index);
				String[] xys = p.getString("xy_coords").split(";");
				GPoint gp = new GPoint(xys[1], xys[0]);
				mMapController.animateTo(gp);
				showTip(gp, p.getString("name"),0,ocl_closeTip);
			} catch (Exception e) {}
		}
	};
	private OnClickListener ocl_busStop = new OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};
	/**
	 * Local search results live in "poilist". The bubble offset of 20 is smaller than the 80 used
	 * elsewhere, to match the smaller numbered markers that showLocal draws.
	 */
	private OnTapListener otl_local = new OnTapListener() {
		public void onTap(int index) {
			try {
				currentTip = index;
				JSONObject p = res.getJSONArray("poilist").getJSONObject(index);
				GPoint gp = new GPoint(p.getString("y"),p.getString("x"));
				mMapController.animateTo(gp);
				showTip(gp,p.getString("name"),20,ocl_local);
			} catch (Exception e) {}
		}
	};
	private OnClickListener ocl_local = new OnClickListener() {
		public void onClick(View v) {
			try {
				JSONObject p = res.getJSONArray("poilist").getJSONObject(currentTip);
				Intent it = new Intent();
				Bundle sbd = new Bundle();
				String source = p.getString("src");
				// Entries whose "src" is "thu" open the place detail screen by "poiid".
				if ("thu".equals(source)) {
					it.setClass(CampusNavActivity.this, ViewPoiDetail.class);
					it.putExtra("poiid", p.getInt("poiid"));
					it.putExtra("frommap", true);
					startActivity(it);
				} else {
					sbd.putString("name", p.getString("name"));
					sbd.putString("x", p.getString("x"));
					sbd.putString("y", p.getString("y"));
					sbd.putString("info", p.optString("addr"));
					sbd.putString("phone", p.optString("phone"));
					// numbered marker icons follow one another from this resource id
					sbd.putInt("icon", 2130838290+currentTip);
					bd.putInt("defaultTip", currentTip);
					sbd.putBundle("prevbd", bd);
				}
			} catch (Exception e) {}
		}
	};
	/**
	 * Each update redraws the location marker, and moves the map to it only when the
	 * "stickToMyLocation" option is on (default off).
	 */
	private LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			// 处理位置变化	
			showMyLocation(location, setting.s.getBoolean("stickToMyLocation", false));
		}
		public void onProviderDisabled(String provider) {}
		public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};


	/**
	 * Clears every overlay and then draws according to bd's "type" and "stype". Type 0 covers
	 * place searches (0 local, 1 around, 2 bus stop) and type 1 covers routes (0 bus, 1 drive, 2
	 * bus line). Type 2 covers campus lists (0 POI, 1 service, 2 activity, 3 weibo). Type -1 is
	 * pick mode. Any other combination draws nothing. Each list method attaches the prev/next
	 * buttons to mUtils, so this must run only once per instance.
	 */
	protected void showOnMap() {
		mOverlays.clear();
		switch (bd.getInt("type")) {
		case 0:
			switch (bd.getInt("stype")) {
			case 1:
				showAround();
				break;
			case 0:
				showLocal();
				break;
			case 2:
				showBusStop();
				break;
			}
			break;
		case 1:
			switch (bd.getInt("stype")) {
			case 1:
				showDrive();
				break;
			case 0:
				showBus();
				break;
			case 2:
				showBusLine();
				break;
			}
			break;
		case 2:
			switch (bd.getInt("stype")) {
			case 0:
				showPoi();
				break;
			case 1:
				showSrv();
				break;
			case 2:
				showAct();
				break;
			case 3:
				showWeibo();
				break;
			}
			break;
		// Pick mode: a map click shows a bubble labelled for the center (stype 0), start (1) or
		// end (2), and confirming that bubble returns its coordinates to the caller.
		case -1:
			switch (bd.getInt("stype")) {
			case 0:
				mMapView.setMyOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						ocl_start_end(getString(R.string.input_setcenter));
					}
				});
				break;
			case 1:
				mMapView.setMyOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						ocl_start_end(getString(R.string.input_setstart));
					}
				});
				break;
			case 2:
				mMapView.setMyOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						ocl_start_end(getString(R.string.input_setend));
					}
				});
				break;
			}
			break;
		default: break;
		}
		mMapView.invalidate();
	}
	/**
	 * Draws one marker per entry of res "data" and centers at zoom 17 on the entry at
	 * "defaultTip". That index is taken from res here, not from bd, and optInt gives 0 when it is
	 * absent. Each marker is 96×96 px with bounds (-48,-96,48,0), so its bottom center sits on the
	 * coordinate. If parsing stops partway, the markers added so far are still shown, because the
	 * overlay is added after the catch.
	 */
	private void showWeibo() {
		Drawable dr = getResources().getDrawable(R.drawable.point);
		dr.setBounds(-16, -32, 16, 0);
		MarkItemizedOverlay mio = new MarkItemizedOverlay(this,dr);
		mio.otl = otl_wb;
		GPoint cp=null;
		String cname=null;
		try {
			currentTip = res.optInt("defaultTip");
			JSONArray ja = res.getJSONArray("data");
			for (int i=0;i<ja.length();i++) {
				JSONObject p = ja.getJSONObject(i);
				GPoint gp = new GPoint(p.getString("y"),p.getString("x"));
				if (i==currentTip){
					cp = gp;
					cname = p.getString("content"); 
				}
				OverlayItem poi = new OverlayItem(gp,"","");
				dr = getResources().getDrawable(R.drawable.point4);
				dr.setBounds(-48, -96, 48, 0);
				poi.setMarker(dr);
				mio.addItem(poi);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		mOverlays.add(mio);
		
		mMapController.setZoom(17);
		mMapController.setCenter(cp);
		showTip(cp, cname, 80, ocl_wb);
		
		// Wraps using res "count". With count 5, next from index 4 gives 5 % 5 = 0, and prev from
		// 0 gives (-1+5) % 5 = 4. If "count" is missing, the index is not wrapped and the tap
		// handler's out-of-range lookup fails silently.
		mNextBt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				currentTip++;
				try {
					currentTip %= res.getInt("count");
				} catch (Exception e) {}
				otl_wb.onTap(currentTip );
			}
		});
		mPrevBt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				currentTip--;
				try {
					currentTip = (currentTip+res.getInt("count"))%res.getInt("count");
				} catch (Exception e) {}
				otl_wb.onTap(currentTip );
			}
		});
		
		mUtils.addView(mPrevBt);
		mUtils.addView(mNextBt);
	}
	/**
	 * Same flow as showWeibo, over res "items". The start index is bd's "defaultTip" (0 when
	 * absent), and each marker icon comes from LocalSearch.getIcon(1, type, 1).
	 */
	private void showSrv() {
		Drawable dr = getResources().getDrawable(R.drawable.point);
		dr.setBounds(-16, -32, 16, 0);
		MarkItemizedOverlay mio = new MarkItemizedOverlay(this,dr);
		mio.otl = otl_srv;
		GPoint cp=null;
		String cname=null;
		currentTip = bd.getInt("defaultTip");
		try {
			JSONArray ja = res.getJSONArray("items");
			for (int i=0;i<ja.length();i++) {
				JSONObject p = ja.getJSONObject(i);
				GPoint gp = new GPoint(p.getString("y"),p.getString("x"));
				if (i==currentTip){
					cp = gp;
					cname = p.getString("name"); 
				}
				OverlayItem poi = new OverlayItem(gp,"","");
				dr = getResources().getDrawable(LocalSearch.getIcon(1, p.getInt("type"), 1));
				dr.setBounds(-48, -96, 48, 0);
				poi.setMarker(dr);
				mio.addItem(poi);
			}
		} catch (Exception e) {}
		mOverlays.add(mio);
		
		mMapController.setZoom(17);
		mMapController.setCenter(cp);
		showTip(cp, cname, 80, ocl_srv);
		
		mNextBt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				currentTip++;
				try {
					currentTip %= res.getInt("count");
				} catch (Exception e) {}
				otl_srv.onTap(currentTip );
			}
		});
		mPrevBt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				currentTip--;
				try {
					currentTip = (currentTip+res.getInt("count"))%res.getInt("count");
				} catch (Exception e) {}
				otl_srv.onTap(currentTip );
			}
		});
		
		mUtils.addView(mPrevBt);
		mUtils.addView(mNextBt);
	}
	/**
	 * Same flow over res "data", starting at bd's "defaultTip", with icons from
	 * TypeSelector.getIcon(2, tid, 1). The bubble shows each entry's "title".
	 */
	private void showAct() {
		Drawable dr = getResources().getDrawable(R.drawable.point);
		dr.setBounds(-16, -32, 16, 0);
		MarkItemizedOverlay mio = new MarkItemizedOverlay(this,dr);
		mio.otl = otl_act;
		GPoint cp=null;
		String cname=null;
		currentTip = bd.getInt("defaultTip");
		try {			
			JSONArray ja = res.getJSONArray("data");
			for (int i=0;i<ja.length();i++) {
				JSONObject p = ja.getJSONObject(i);
				GPoint gp = new GPoint(p.getString("y"),p.getString("x"));
				if (i==currentTip){
					cp = gp;
					cname = p.getString("title"); 
				}
				OverlayItem poi = new OverlayItem(gp,"","");
				dr = getResources().getDrawable(TypeSelector.getIcon(2, p.getInt("tid"), 1));
				dr.setBounds(-48, -96, 48, 0);
				poi.setMarker(dr);
				mio.addItem(poi);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		mOverlays.add(mio);
		
		mMapController.setZoom(17);
		mMapController.setCenter(cp);
		showTip(cp, cname, 80, ocl_act);
		
		mNextBt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				currentTip++;
				try {
					currentTip %= res.getInt("count");
				} catch (Exception e) {}
				otl_act.onTap(currentTip );
			}
		});
		mPrevBt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				currentTip--;
				try {
					currentTip = (currentTip+res.getInt("count"))%res.getInt("count");
				} catch (Exception e) {}
				otl_act.onTap(currentTip );
			}
		});
		
		mUtils.addView(mPrevBt);
		mUtils.addView(mNextBt);
	}
	/**
	 * Same flow over res "items", with icons from LocalSearch.getIcon(0, tid, 1). When bd has a
	 * "center" string, an extra plain marker is first drawn at "centery"/"centerx" in its own
	 * overlay, added before the results so it is drawn beneath them.
	 */
	private void showPoi() {
		Drawable dr = getResources().getDrawable(R.drawable.point);
		dr.setBounds(-16, -32, 16, 0);
		MarkItemizedOverlay mio = new MarkItemizedOverlay(this,dr);
		mio.otl = otl_poi;
		GPoint cp=null;
		String cname=null;
		currentTip = bd.getInt("defaultTip");
		if (bd !=null && bd.getString("center") != null) {
			try {
				MarkItemizedOverlay pio = new MarkItemizedOverlay(this,dr);
				OverlayItem oi = new OverlayItem(new GPoint(bd.getString("centery"),
						bd.getString("centerx")),"","");
				pio.addItem(oi);
				mOverlays.add(pio);
			} catch (Exception e) {}
		}
		
		try {			
			JSONArray ja = res.getJSONArray("items");
			for (int i=0;i<ja.length();i++) {
				JSONObject p = ja.getJSONObject(i);
				GPoint gp = new GPoint(p.getString("y"),p.getString("x"));
				if (i==currentTip){
					cp = gp;
					cname = p.getString("name"); 
				}
				OverlayItem poi = new OverlayItem(gp,"","");
				int type = p.getInt("tid");
				dr = getResources().getDrawable(LocalSearch.getIcon(0, type, 1));
				dr.setBounds(-48, -96, 48, 0);
				poi.setMarker(dr);
				mio.addItem(poi);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		mOverlays.add(mio);
		
		mMapController.setZoom(17);
		mMapController.setCenter(cp);
		showTip(cp, cname, 80, ocl_poi);
		
		mNextBt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				currentTip++;
				try {
					currentTip %= res.getInt("count");
				} catch (Exception e) {}
				otl_poi.onTap(currentTip );
			}
		});
		mPrevBt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				currentTip--;
				try {
					currentTip = (currentTip+res.getInt("count"))%res.getInt("count");
				} catch (Exception e) {}
				otl_poi.onTap(currentTip );
			}
		});
		
		mUtils.addView(mPrevBt);
		mUtils.addView(mNextBt);
	}
	/**
	 * Puts the pick bubble at the last touched point. Confirming it writes the point in degrees
	 * into bd as strings: a latitude of 31234567 E6 becomes "31.234567". bd is then returned with
	 * RESULT_OK and the screen closes. After that the flag makes further calls do nothing.
	 */
	private void ocl_start_end(String s) {
		if (!ocl_start_end_clicked) {
			mOverlays.remove(bOverlay);
			bOverlay = new ButtonOverlay(CampusNavActivity.this,mMapView.lastTouchPoint,0,s);
			bOverlay.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ocl_start_end_clicked = true;
					bd.putString("x", String.valueOf((double)bOverlay.gp.getLongitudeE6()/1E6));
					bd.putString("y", String.valueOf((double)bOverlay.gp.getLatitudeE6()/1E6));
					Intent it = new Intent();
					it.putExtras(bd);
					setResult(RESULT_OK, it);
					finish();
				}
			});
			mOverlays.add(bOverlay);
			mMapView.invalidate();
		}
	}
	
	/**
	 * Draws start and end markers from bd "y1"/"x1" and "y2"/"x2", then each segment's line with a
	 * bus marker at its first point. The first segment's bubble opens, and the view is fitted to
	 * res "bounds" "lon1;lat1;lon2;lat2". For "10.0;20.0;10.2;20.4" the center is latitude 20.2,
	 * longitude 10.1, with a span of 400000×200000 E6. Prev/next wrap by the segment count. Any
	 * exception skips everything after it, including the buttons.
	 */
	private void showBus() {
		try {
			Drawable dr = getResources().getDrawable(R.drawable.stoppoint);
			dr.setBounds(-15, -15, 15, 15);
			MarkItemizedOverlay mio = new MarkItemizedOverlay(this,dr);
			OverlayItem oi = new OverlayItem(new GPoint(bd.getString("y1"), bd.getString("x1")),"","");
			dr = getResources().getDrawable(R.drawable.start);
			dr.setBounds(-43, -58, 43, 0);
			oi.setMarker(dr);
			mio.addItem(oi);
			OverlayItem oi1 = new OverlayItem(new GPoint(bd.getString("y2"), bd.getString("x2")),"","");
			dr = getResources().getDrawable(R.drawable.end);
			dr.setBounds(-43, -58, 43, 0);
			oi1.setMarker(dr);
			mio.addItem(oi1);
			mOverlays.add(mio);
			JSONArray ja = res.getJSONArray("segmentList");
			dr = getResources().getDrawable(R.drawable.transbus);
			dr.setBounds(-19, -19, 19, 19);
			MarkItemizedOverlay mio1 = new MarkItemizedOverlay(this,dr);
			mio1.otl = otl_bus;
			for (int i=0;i<ja.length();i++) {
				JSONObject p = ja.getJSONObject(i);
				LinesOverlay lo = new LinesOverlay(p.getString("coordinateList"));
				mOverlays.add(lo);
				OverlayItem oi2 = new OverlayItem(lo.mLines.get(0),"","");
				mio1.addItem(oi2);
			}
			mOverlays.add(mio1);
			currentTip = 0;
			JSONObject p =  ja.getJSONObject(currentTip);
			String[] xys = p.getString("coordinateList").split(",");
			GPoint cp = new GPoint(xys[1], xys[0]);
			showTip(cp, getBusTextInfo(p),0,ocl_closeTip);
			xys = res.getString("bounds").split(";");
			GPoint p1 = new GPoint(xys[1], xys[0]);
			GPoint p2 = new GPoint(xys[3], xys[2]);
			mMapController.setCenter(new GPoint((p1.getLatitudeE6()+p2.getLatitudeE6())/2,(p1.getLongitudeE6()+p2.getLongitudeE6())/2));
			mMapController.zoomToSpan(Math.abs(p1.getLatitudeE6()-p2.getLatitudeE6()), Math.abs(p1.getLongitudeE6()-p2.getLongitudeE6()));
			
			mNextBt.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					currentTip++;
					try {
						currentTip %= res.getJSONArray("segmentList").length();
					} catch (Exception e) {}
					otl_bus.onTap(currentTip );
				}
			});
			mPrevBt.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					currentTip--;
					try {
						currentTip = (currentTip+res.getJSONArray("segmentList").length())%res.getJSONArray("segmentList").length();
					} catch (Exception e) {}
					otl_bus.onTap(currentTip );
				}
			});
			
			mUtils.addView(mPrevBt);
			mUtils.addView(mNextBt);
		} catch (Exception e) {}
	}

	/**
	 * Builds the walking-and-riding text for one bus segment: walk the formatted "footLength" to
	 * "startName", ride "busName", pass "passDepotCount"+1 stops, and get off at "endName". With
	 * footLength 350 and passDepotCount 3 the text includes "350米" and "经4站". A missing required
	 * key leaves the whole result as "".
	 */
	public static String getBusTextInfo(JSONObject p) {
		String s = "";
		try {
			s = "步行" + getLength(p.getInt("footLength")) + "到" + p.getString("startName") +
			   "\n乘坐" + p.getString("busName") + "\n经" + (p.optInt("passDepotCount") + 1) + "站，在" + 
			   p.getString("endName") + "下车";
		} catch (Exception e) {}
		return s;
	}

	/**
	 * Replaces the previous highlight with this segment drawn in opaque green (ARGB 0xFF00FF00).
	 */
	private void drawDriveLine(String coor){
		if(mDriveLinesPieceOverlay!=null) mOverlays.remove(mDriveLinesPieceOverlay);
		mDriveLinesPieceOverlay = new LinesOverlay(coor);
		mDriveLinesPieceOverlay.setColor(0xFF00FF00);
		mOverlays.add(mDriveLinesPieceOverlay);
	}

	/**
	 * Draws the whole drive route from res "coors" first, so the markers are drawn above it. It
	 * then adds start and end markers from bd and a turn marker at the first point of each
	 * "segmengList" entry. Segment 0 is highlighted with its "textInfo" bubble, and the view is
	 * fitted to res "bounds" in the same way as showBus. Any exception skips the remaining steps,
	 * including the prev/next buttons.
	 */
	private void showDrive() {
		try {
			LinesOverlay lo = new LinesOverlay(res.getString("coors"));
			mOverlays.add(lo);
			
			Drawable dr = getResources().getDrawable(R.drawable.stoppoint);
			dr.setBounds(-7, -7, 8, 8);
			MarkItemizedOverlay mio = new MarkItemizedOverlay(this,dr);
			OverlayItem oi = new OverlayItem(new GPoint(bd.getString("y1"), bd.getString("x1")),"","");
			dr = getResources().getDrawable(R.drawable.start);
			dr.setBounds(-43, -58, 43, 0);
			oi.setMarker(dr);
			mio.addItem(oi);
			OverlayItem oi1 = new OverlayItem(new GPoint(bd.getString("y2"), bd.getString("x2")),"","");
			dr = getResources().getDrawable(R.drawable.end);
			dr.setBounds(-43, -58, 43, 0);
			oi1.setMarker(dr);
			mio.addItem(oi1);
			mOverlays.add(mio);
			dr = getResources().getDrawable(R.drawable.tp);
			dr.setBounds(-16, -16, 16, 16);
			MarkItemizedOverlay mio1 = new MarkItemizedOverlay(this,dr);
			mio1.otl = otl_drive;
			GPoint gp;
			JSONArray ja = res.getJSONArray("segmengList");
			for (int i=0;i<ja.length();i++) {
				String[] xys = ja.getJSONObject(i).getString("coor").split(",");
				gp = new GPoint(xys[1], xys[0]);
				OverlayItem oiTemp = new OverlayItem(gp,"","");
				mio1.addItem(oiTemp);		
			}
			mOverlays.add(mio1);
			currentTip = 0;
			String[] coor = ja.getJSONObject(currentTip).getString("coor").split(",");
			GPoint cp = new GPoint(coor[1], coor[0]);
			String cname = ja.getJSONObject(currentTip).getString("textInfo");
			drawDriveLine(ja.getJSONObject(currentTip).getString("coor"));
			showTip(cp, cname, 0, ocl_closeTip);
			coor = res.getString("bounds").split(";");
			GPoint p1 = new GPoint(coor[1], coor[0]);
			GPoint p2 = new GPoint(coor[3], coor[2]);
			mMapController.setCenter(new GPoint((p1.getLatitudeE6()+p2.getLatitudeE6())/2,(p1.getLongitudeE6()+p2.getLongitudeE6())/2));
			mMapController.zoomToSpan(Math.abs(p1.getLatitudeE6()-p2.getLatitudeE6()), Math.abs(p1.getLongitudeE6()-p2.getLongitudeE6()));

			mNextBt.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					currentTip++;
					try {
						currentTip %= res.getJSONArray("segmengList").length();
					} catch (Exception e) {}
					otl_drive.onTap(currentTip );
				}
			});
			mPrevBt.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					currentTip--;
					try {
						currentTip = (currentTip+res.getJSONArray("segmengList").length())%res.getJSONArray("segmengList").length();
					} catch (Exception e) {}
					otl_drive.onTap(currentTip );
				}
			});
			
			mUtils.addView(mPrevBt);
			mUtils.addView(mNextBt);
		} catch (Exception e) {}
	}
	/**
	 * Draws the bus line from res "xys" and a marker for each station. The view is fitted between
	 * the first and the last station rather than to a bounds field; with a single station the span
	 * is zero on both axes.
	 */
	private void showBusLine() {
		try {
			LinesOverlay lo = new LinesOverlay(res.getString("xys"));
			mOverlays.add(lo);
			
			Drawable dr = getResources().getDrawable(R.drawable.stoppoint);
			dr.setBounds(-15, -15, 15, 15);
			MarkItemizedOverlay mio = new MarkItemizedOverlay(this,dr);
			mio.otl = otl_busLine;
			GPoint gp;
			JSONArray ja = res.getJSONArray("stationdes");
			for (int i=0;i<ja.length();i++) {
				String[] xys = ja.getJSONObject(i).getString("xy_coords").split(";");
				gp = new GPoint(xys[1], xys[0]);
				OverlayItem oi = new OverlayItem(gp,"","");
				mio.addItem(oi);		
			}
			mOverlays.add(mio);
			currentTip = 0;
			String[] coor = ja.getJSONObject(currentTip).getString("xy_coords").split(";");
			GPoint cp = new GPoint(coor[1], coor[0]);
			String cname = ja.getJSONObject(currentTip).getString("name");
			showTip(cp, cname, 0, ocl_closeTip);
			coor = ja.getJSONObject(0).getString("xy_coords").split(";");
			GPoint p1 = new GPoint(coor[1], coor[0]);
			coor = ja.getJSONObject(ja.length()-1).getString("xy_coords").split(";");
			GPoint p2 = new GPoint(coor[1], coor[0]);
			mMapController.setCenter(new GPoint((p1.getLatitudeE6()+p2.getLatitudeE6())/2,(p1.getLongitudeE6()+p2.getLongitudeE6())/2));
			mMapController.zoomToSpan(Math.abs(p1.getLatitudeE6()-p2.getLatitudeE6()), Math.abs(p1.getLongitudeE6()-p2.getLongitudeE6()));

			mNextBt.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					currentTip++;
					try {
						currentTip %= res.getJSONArray("stationdes").length();
					} catch (Exception e) {}
					otl_busLine.onTap(currentTip );
				}
			});
			mPrevBt.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					currentTip--;
					try {
						currentTip = (currentTip+res.getJSONArray("stationdes").length())%res.getJSONArray("stationdes").length();
					} catch (Exception e) {}
					otl_busLine.onTap(currentTip );
				}
			});
			
			mUtils.addView(mPrevBt);
			mUtils.addView(mNextBt);
		} catch (Exception e) {}
	}
	/**
	 * Shows one stop marker at bd "y"/"x" with zoom 15 and a bubble with bd "name"; clicking the
	 * bubble closes the map.
	 */
	private void showBusStop() {
		Drawable dr = getResources().getDrawable(R.drawable.stoppoint);
		dr.setBounds(-15, -15, 15, 15);
		MarkItemizedOverlay mio = new MarkItemizedOverlay(this,dr);
		try {
			GPoint gp = new GPoint(bd.getString("y"), bd.getString("x"));
			OverlayItem oi = new OverlayItem(gp,"","");
			mio.addItem(oi);
			mOverlays.add(mio);
			mMapController.setZoom(15);
			mMapController.setCenter(gp);
			showTip(gp, bd.getString("name"), 0, ocl_busStop);
		} catch (Exception e) {}
	}
	
	/**
	 * Adds the search center from res "cenpoi" as a plain marker, then draws the result list
	 * through showLocal. If "cenpoi" is missing, only the list is drawn.
	 */
	private void showAround() {
		Drawable dr = getResources().getDrawable(R.drawable.point);
		dr.setBounds(-16, -32, 16, 0);
		MarkItemizedOverlay mio = new MarkItemizedOverlay(this,dr);
		try {
			OverlayItem oi = new OverlayItem(new GPoint(res.getJSONObject("cenpoi").getString("y"),
								res.getJSONObject("cenpoi").getString("x")),"","");
			mio.addItem(oi);
			mOverlays.add(mio);
		} catch (Exception e) {}
		showLocal();
	}
	/**
	 * Same flow as the other lists, over res "poilist", starting at bd's "defaultTip", with zoom
	 * 15. Each marker is a numbered icon 34×44 px anchored at its bottom center.
	 */
	private void showLocal() {
		Drawable dr = getResources().getDrawable(R.drawable.point);
		dr.setBounds(-16, -32, 16, 0);
		MarkItemizedOverlay mio = new MarkItemizedOverlay(this,dr);
		mio.otl = otl_local;
		GPoint cp=null;
		String cname=null;
		currentTip = bd.getInt("defaultTip");
		try {
			JSONArray ja = res.getJSONArray("poilist");
			for (int i=0;i<ja.length();i++) {
				JSONObject p = ja.getJSONObject(i);
				GPoint gp = new GPoint(p.getString("y"),p.getString("x"));
				if (i==currentTip){
					cp = gp;
					cname = p.getString("name"); 
				}
				OverlayItem poi = new OverlayItem(gp,"","");
				// numbered marker icons follow one another from this resource id
				dr = getResources().getDrawable(2130838290+i);
				dr.setBounds(-17, -44, 17, 0);
				poi.setMarker(dr);
				mio.addItem(poi);
			}
			
		} catch (Exception e) {}
		mOverlays.add(mio);
		
		mMapController.setZoom(15);
		mMapController.setCenter(cp);
		showTip(cp, cname, 20, ocl_local);
		
		mNextBt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				currentTip++;
				try {
					currentTip %= res.getInt("count");
				} catch (Exception e) {}
				otl_local.onTap(currentTip );
			}
		});
		mPrevBt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				currentTip--;
				try {
					currentTip = (currentTip+res.getInt("count"))%res.getInt("count");
				} catch (Exception e) {}
				otl_local.onTap(currentTip );
			}
		});
		
		mUtils.addView(mPrevBt);
		mUtils.addView(mNextBt);
	}

	// 显示提示条
	protected void showTip(GPoint gp,String text,int offset_y,OnClickListener ocl) {
		// Keeps at most one bubble: the old one is removed before the new one is added. offset_y
		// is passed to ButtonOverlay and matches the marker in use: 80 for tall markers, 20 for
		// numbered ones, 0 for line points and stops.
		if (bOverlay!=null) mOverlays.remove(bOverlay);
		bOverlay = new ButtonOverlay(CampusNavActivity.this,gp,offset_y,text);
		bOverlay.setOnClickListener(ocl);
		mOverlays.add(bOverlay);
	}
	
	// 视图要关闭时保存当前状态
	@Override
	protected void onStop() {
		// Saves the current center as E6 integers ("y" latitude, "x" longitude) and the zoom
		// level. Home-mode onCreate reads them back. This also runs in result mode, so the next
		// home start opens where the last result view was.
		super.onStop();
		GeoPoint cp = mMapView.getMapCenter();
		setting.e.putInt("y", cp.getLatitudeE6());
		setting.e.putInt("x", cp.getLongitudeE6());
		setting.e.putInt("zoom", mMapView.getZoomLevel());
		setting.e.commit();
	}
	
	/**
	 * MapActivity requires this; false reports that no route is being displayed.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * The refresh item appears only for type 2 results opened as a nearby search and not from a
	 * detail screen; choosing it returns RESULT_OK so the caller can reload.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (bd !=null) {
			if (bd.getInt("type",0)==2 && bd.getBoolean("isNearBy") && !bd.getBoolean("fromDetail")) {
				menu.add(0, MENU_REFRESH, 0, R.string.t_refresh);
			}
		}
		menu.add(0, MENU_CLEAR, 0, R.string.menu_clear).setIcon(R.drawable.clear);
		menu.add(0, MENU_FAV, 0, "收藏").setIcon(R.drawable.fav);
		menu.add(0, MENU_EXIT, 0, "退出").setIcon(R.drawable.exit);
		return true;
	}

	/**
	 * MENU_POINT, MENU_LINE and MENU_EXIT return true; the other cases fall through to false. The
	 * local Bundle named bd hides the field within this method. MENU_CLEAR removes every overlay,
	 * including the bubble and the location marker, and nulls mylocationOverlay so the next fix
	 * rebuilds it. MENU_EXIT finishes and relaunches this class with exit=true, which onCreate
	 * turns into a full shutdown.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent it =null;
		switch (item.getItemId()) {
		case MENU_POINT:
			it = new Intent();
			it.setClass(CampusNavActivity.this, SearchForm.class);
			Bundle bd = new Bundle();
			bd.putInt("type", 0);
			bd.putInt("stype", 0);
			it.putExtras(bd);
			startActivity(it);
			return true;
		case MENU_LINE:
			it = new Intent();
			it.setClass(CampusNavActivity.this, DriveSearchForm.class);
			bd = new Bundle();
			bd.putInt("type",1);
			bd.putInt("stype",1);
			it.putExtras(bd);
			startActivity(it);
			return true;
		case MENU_CLEAR:
			mOverlays.clear();
			mylocationOverlay=null;
			mMapView.invalidate();
			break;
		case MENU_MYLOCATION:
			animateToMyLocation();
			break;
		case MENU_HISTORY:
			it = new Intent();
			it.setClass(this, HistoryResult.class);
			startActivity(it);
			break;
		case MENU_SETTING:
			it = new Intent();
			it.setClass(this, com.telnovik.campus.SettingForm.class);
			startActivity(it);
			break;
		case MENU_TRAFFIC:
			showTraffic();
			break;
		case MENU_ABOUT:
			showAbout();
			break;
		case MENU_REFRESH:
			setResult(RESULT_OK);
			finish();
			break;
		case MENU_EXIT:
			finish();
			it = new Intent(this,com.telnovik.campus.map.CampusNavActivity.class);
			it.putExtra("exit", true);
			it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(it);
			return true;
		case MENU_FAV:
			it = new Intent();
			it.setClass(this, FavViewOnList.class);
			startActivity(it);
			break;
		}
		return false;
	}
	
	/**
	 * Moves the map to the current location, as the my-location button and the home-mode resume
	 * do.
	 */
	private void animateToMyLocation() {
		animateToMyLocation(true);
	}
	/**
	 * Registers for location on first use. If registration reports no usable source, nothing more
	 * happens, apart from the toast shown in initLocation. If a source exists but no fix has
	 * arrived, a wait toast is shown.
	 */
	private void animateToMyLocation(boolean move) {
		if (location==null) initLocation();
		if (location.ok) {
			if (location.lastpos != null) {
				showMyLocation(location.lastpos,move);
			} else {
				Toast.makeText(this, R.string.waitforlocation, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Corrects the raw fix through GPSFix, which takes longitude before latitude. On the first fix
	 * it builds the location overlay, forces the map to move unless type 2 results are shown, and
	 * geocodes the point. Later fixes re-add the overlay if onPause removed it. The marker shows
	 * the bearing icon when the fix has a bearing and the plain dot otherwise.
	 */
	private void showMyLocation(Location location,boolean b) {
		if (location != null) {
			GPoint gp = new GPoint(GPSFix.getLat(location.getLongitude(), location.getLatitude()),
						GPSFix.getLng(location.getLongitude(), location.getLatitude()));
			// 获取到新位置
			if (mylocationOverlay == null) {	// 首次显示
				if (bd==null || bd.getInt("type")!=2) b=true;
				mylocationOverlay = new DirectionOverlay(this,gp,R.drawable.mylocationdirection,0);
				mylocationOverlay.otl = new OnTapListener() {
					public void onTap(int index) {
						// When the fix came from source 2 and its extras carry "poi", the tip
						// names that place and floor ("poif"). Outside type 2 results, clicking
						// the tip opens the nearby list of all buildings and the text gains 搜索附近.
						String tip = "您所在的位置\n";
						if (CampusNavActivity.this.location.lastsrc==2
								&& CampusNavActivity.this.location.lastpos.getExtras().containsKey("poi")) tip = "您在"+CampusNavActivity.this.location.lastpos.getExtras().getString("poi")+" "+CampusNavActivity.this.location.lastpos.getExtras().getString("poif")+"层\n";
						OnClickListener ocl;
						if (bd != null && bd.getInt("type")==2) {
							ocl = ocl_closeTip;
						} else {
							ocl = new OnClickListener() {
								public void onClick(View v) {
									Intent it = new Intent();
									if (CampusNavActivity.this.location.lastsrc==2 
											|| THULocationProvider.inTHU((GPoint)mylocationOverlay.gp)) {
										it.setClass(CampusNavActivity.this, ViewOnList.class);
										it.putExtra("isNearBy", true);
										it.putExtra("stype", 0);
										it.putExtra("isNearBy", true);
										it.putExtra("ctype", 0);
										it.putExtra("typename", "全部建筑");
										it.putExtra("keyword", "");
									} else {
										it.setClass(CampusNavActivity.this, ViewOnList.class);
										it.putExtra("isNearBy", true);
										it.putExtra("stype", 0);
										it.putExtra("isNearBy", true);
										it.putExtra("ctype", 0);
										it.putExtra("typename", "全部建筑");
										it.putExtra("keyword", "");
									}
									startActivity(it);
								}
							};
							tip+="搜索附近";
						}
						showTip((GPoint)mylocationOverlay.gp,tip,0,ocl);
					}
				};
				mOverlays.add(mylocationOverlay);
				geocode.search((double)gp.getLongitudeE6()/1E6,(double)gp.getLatitudeE6()/1E6);
			} else {						// 再次显示
				if (!mOverlays.contains(mylocationOverlay)) mOverlays.add(mylocationOverlay);
			}
			mylocationOverlay.gp = gp;
			mylocationOverlay.acc = location.getAccuracy();
			if (location.hasBearing()) {
				if (this.location!=null) mylocationOverlay.r = this.location.getBearing();
				else mylocationOverlay.r = location.getBearing();
				mylocationOverlay.setDrawable(this,R.drawable.mylocationdirection);
			} else {
				mylocationOverlay.setDrawable(this,R.drawable.mylocationpoint);
			}
			mMapView.invalidate();
			if (b) mMapController.animateTo(gp);
			// Runs once per first instance: the warning toast appears only when both warning flags
			// are set, and both flags are then cleared.
			if (firstShowMylocation) {
				if (this.location.THUWarning&&this.location.GPSWarning) {
					Toast.makeText(this,"警告：Wi-Fi未连接到Tsinghua，且未开启GPS定位",Toast.LENGTH_LONG).show();
					this.location.THUWarning=false;
					this.location.GPSWarning=false;
				}
				Toast.makeText(this,R.string.gotlocation,Toast.LENGTH_LONG).show();
				firstShowMylocation=false;
			}
		}
	}
	/**
	 * Registers under the key "map" with the values 2000 and 0 and this screen's listener; onPause
	 * releases the same key.
	 */
	private void initLocation() {
		location = Common.regLocation(CampusNavActivity.this,"map", 2000, 0, locationListener);
		if (!location.ok) {
			// 无法获得任何位置信息
			Toast.makeText(CampusNavActivity.this, "无法获得位置信息", Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * For request 0 with RESULT_OK, the "setting" extra is a JSON array of commands. Type 0 sets
	 * the center and zoom, and type 1 moves to the current location. A bad entry stops the loop,
	 * but entries before it have already taken effect.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) {
				Bundle s = data.getExtras();
				try {
					JSONArray ja = new JSONArray(s.getString("setting"));
					for (int i = 0; i<ja.length(); i++) {
						JSONObject p = ja.getJSONObject(i);
						switch (p.getInt("type")) {
						case 0:
							mMapController.setCenter(new GPoint(p.getString("y"),p.getString("x")));
							mMapController.setZoom(p.getInt("zoom"));
							break;
						case 1:
							animateToMyLocation();
							break;
						}
					}
				} catch (Exception e) {
					
				}
			}
			break;
		}
	}
	
	/**
	 * Preselects the current state (0 show, 1 hide). Picking an item saves the choice, applies it
	 * to the map at once and closes the dialog.
	 */
	private void showTraffic() {
		final CharSequence[] items = { "显示", "隐藏" };
		int def;
		if (setting.s.getBoolean("traffic", false)) def = 0;
		else def = 1;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("是否显示路况");
		builder.setSingleChoiceItems(items, def, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item==0) {
					setting.e.putBoolean("traffic", true);
					Toast.makeText(CampusNavActivity.this, "拖动地图以更新路况信息", Toast.LENGTH_LONG).show();
				} else {
					setting.e.putBoolean("traffic", false);
				}
				setting.e.commit();
				mMapView.setTraffic(item==0);
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * The dialog cannot be cancelled with the back key; only its button closes it.
	 */
	private void showAbout() {
	     AlertDialog.Builder builder = new AlertDialog.Builder(this);
	     builder.setMessage("NGN手机地图v1.0")
	            .setCancelable(false)
	            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int id) {
	                      return;
	                 }
	            });
	     AlertDialog alert = builder.create();
	     alert.show();
	}
	
	/**
	 * Returns the result of MapController.zoomIn, which is false when the map is already at the
	 * maximum zoom.
	 */
	protected boolean zoomIn() {
		return mMapController.zoomIn();
	}
	
	protected boolean zoomOut() {
		return mMapController.zoomOut();
	}
	
	/**
	 * Every 2 s compares the map center with the point the geocoder last searched (geocode.x,
	 * geocode.y), using NGNLocation.isNear with 20000. When they are not near, it geocodes the new
	 * center, which can update the stored city. Stopping relies on the flag alone, checked after
	 * each sleep; an interrupt is only logged.
	 */
	private class ListenThread extends Thread {
		public boolean toStop = false;
		public void run() {
			while(true) {
				try {
					sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (toStop) return;
				GeoPoint NewMapCenter = mMapView.getMapCenter();
				if (!NGNLocation.isNear(geocode.x, 
								geocode.y, (double)NewMapCenter.getLongitudeE6()/1E6, 
								(double)NewMapCenter.getLatitudeE6()/1E6,20000)) {
					geocode.search((double)NewMapCenter.getLongitudeE6()/1E6,(double)NewMapCenter.getLatitudeE6()/1E6);
				}
			}
		}
	}

	/**
	 * Sends the bubble's point to the detail screen as a one-entry result: "item" holds name
	 * 自定义地点, tid 0 and x/y in degrees, with "count" 1, passed as the "res" string. The local res
	 * hides the field. The point comes from the bubble that the long press created.
	 */
	private void showCustomPoint(){
		Intent it = new Intent();
		Bundle sbd = new Bundle();
		JSONObject item = new JSONObject();
		JSONObject res = new JSONObject();
		try {
			item.put("name","自定义地点");
			item.put("tid",0);
			item.put("x",(double)bOverlay.gp.getLongitudeE6()/1E6);
			item.put("y",(double)bOverlay.gp.getLatitudeE6()/1E6);
			res.put("item", item);
			res.put("count", 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sbd.putString("res", res.toString());
		
		it.setClass(CampusNavActivity.this, ViewPoiDetail.class);
		it.putExtras(sbd);
		startActivity(it);
	}

	/**
	 * Below 1000 the value is shown in whole metres, for example 999 → "999米". Otherwise it is
	 * shown in kilometres rounded to one decimal: 1234 → round(12.34) = 12 → "1.2公里", and 1950 →
	 * round(19.5) = 20 → "2.0公里".
	 */
	public static String getLength(int l) {
		return (l<1000)?(l+"米"):((float)Math.round(l/100f)/10.0+"公里");
	}
}
